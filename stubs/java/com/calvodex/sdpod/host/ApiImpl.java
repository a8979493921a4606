// Stand-in for the host application (its ApiInterface implementation); see the class comment.
package com.calvodex.sdpod.host;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.io.APIFile;
import com.calvodex.sdpod.v3api.io.APIFileWriteStream;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeatureInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the host application's ApiInterface implementation, found through the
 * handler_directory and api_interface keys of api-conf-app.json. It serves one local user on the
 * fw_default portal over the H2 persistence stand-in; the messages for error codes come from the
 * ERRORMESSAGE table of conf/schema.sql. No licence is held, so every module check is refused.
 * Members that no job reaches throw UnsupportedOperationException.
 */
public class ApiImpl implements ApiInterface
{
	static final Long LOCAL_USER_ID = 1L;
	private static final String CURRENT_TIME = "$current_time";
	/**
	 * The system property that names the folder file content is kept in; "data" under the working
	 * directory when it is not set.
	 */
	public static final String DATA_DIR = "sdpod.data.dir";
	private static final ApiCredential LOCAL_USER = new LocalCredential();
	private final Map<String, Map<Object, CacheEntry>> caches = new ConcurrentHashMap<>();
	private final List<HashMap> notificationJobs = new CopyOnWriteArrayList<>();
	private final List<QEvent> broadcastEvents = new CopyOnWriteArrayList<>();

	@Override
	public ApiCredential getApiCredential()
	{
		return LOCAL_USER;
	}

	@Override
	public Long getMandatoryUserID() throws Exception
	{
		return LOCAL_USER_ID;
	}

	@Override
	public boolean isModuleEnabled(String moduleName)
	{
		return false;
	}

	@Override
	public List<String> getPortals()
	{
		return Collections.singletonList("fw_default");
	}

	@Override
	public Persistence getPersistence() throws Exception
	{
		return DataAccess.getPersistence();
	}

	@Override
	public ReadOnlyPersistence getReadOnlyPersistence() throws Exception
	{
		return getPersistence();
	}

	@Override
	public String getMessageForErrorCode(int errorCode)
	{
		try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT MESSAGE FROM ERRORMESSAGE WHERE ERRORCODE = ?"))
		{
			statement.setInt(1, errorCode);
			try (ResultSet resultSet = statement.executeQuery())
			{
				return resultSet.next() ? resultSet.getString(1) : null;
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Could not read the message for error code " + errorCode, e);
		}
	}

	/**
	 * Dates are kept as epoch milliseconds and shown in the host's time zone; other values as
	 * their text.
	 */
	@Override
	public String getDisplayValue(Field field, Object value) throws Exception
	{
		if (value == null || value == JSONObject.NULL)
		{
			return null;
		}
		FieldType type = field.getFieldType();
		if (type == FieldType.DATE || type == FieldType.DATETIME)
		{
			long time = value instanceof Date ? ((Date) value).getTime() : Long.parseLong(value.toString());
			return longdateToString(time, type == FieldType.DATE ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss");
		}
		return value.toString();
	}

	@Override
	public String longdateToString(long dateValue, String dateFormat)
	{
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		format.setTimeZone(getTimeZone());
		return format.format(new Date(dateValue));
	}

	/**
	 * The host keeps no formats of its own, so the framework's conversion stands.
	 */
	@Override
	public Object getFormattedValueForValidation(Field field, Object value, Object object) throws SDPAPIException
	{
		return object;
	}

	/**
	 * The host keeps no rules of its own for custom fields.
	 */
	@Override
	public void checkAndUpdateCustomFields(EntityBeanObject entityBean, EntityBeanObject oldBean, APIRequest apiRequest, Entity entity) throws Exception
	{
	}

	/**
	 * One installation, so a sequence is not scoped to any context.
	 */
	@Override
	public String getContextSpecificSequenceName(String str)
	{
		return str;
	}

	@Override
	public boolean allowOnlySortableFields()
	{
		return false;
	}

	@Override
	public boolean isDevelopmentBuild()
	{
		throw new UnsupportedOperationException("isDevelopmentBuild");
	}

	@Override
	public String extractTextFromHTML(String html) throws Exception
	{
		throw new UnsupportedOperationException("extractTextFromHTML");
	}

	/**
	 * A default that starts with "$" names a value of this host: $current_time is the time of the
	 * call in epoch milliseconds. Any other default is the value itself.
	 */
	@Override
	public Object getPlaceHolderReplaceValue(String placeHolder, Field field, EntityOperation operation) throws Exception
	{
		if (CURRENT_TIME.equals(placeHolder))
		{
			return System.currentTimeMillis();
		}
		if (placeHolder.startsWith("$"))
		{
			throw new IllegalArgumentException("Unknown placeholder " + placeHolder);
		}
		return placeHolder;
	}

	@Override
	public String getI18nMsg(String key)
	{
		return getI18nMsg(key, null);
	}

	/**
	 * The text of the key in the I18NMESSAGE table with the arguments put in its {0}, {1}...; a
	 * key the table does not hold is its own text.
	 */
	@Override
	public String getI18nMsg(String key, Object[] data)
	{
		try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT MESSAGE FROM I18NMESSAGE WHERE MSGKEY = ?"))
		{
			statement.setString(1, key);
			try (ResultSet resultSet = statement.executeQuery())
			{
				return resultSet.next() ? MessageFormat.format(resultSet.getString(1), data) : key;
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Could not read the message for " + key, e);
		}
	}

	@Override
	public Object getFileObject(Object id, Entity entity)
	{
		throw new UnsupportedOperationException("getFileObject");
	}

	@Override
	public Object getDateOrDateTimeObject(Object value, Field field) throws Exception
	{
		throw new UnsupportedOperationException("getDateOrDateTimeObject");
	}

	@Override
	public Object getDoubleObject(Object value)
	{
		throw new UnsupportedOperationException("getDoubleObject");
	}

	@Override
	public Object getTimeDiffObject(Object value)
	{
		throw new UnsupportedOperationException("getTimeDiffObject");
	}

	@Override
	public void storeStringContentInFile(String olderName, String content, Long entityId, String fieldName) throws Exception
	{
		throw new UnsupportedOperationException("storeStringContentInFile");
	}

	@Override
	public void deleteStringFile(String contentName, Long entityId, String field) throws Exception
	{
		throw new UnsupportedOperationException("deleteStringFile");
	}

	@Override
	public String getStringContentFromFile(String fieldValue, Long entityID, String fieldName) throws Exception
	{
		throw new UnsupportedOperationException("getStringContentFromFile");
	}

	@Override
	public String getDescriptionFromFile(DataObject dataObject, Field field, String contentName, String fileName, Long entityId) throws Exception
	{
		throw new UnsupportedOperationException("getDescriptionFromFile");
	}

	@Override
	public String getHTMLContentFromFile(Entity entity, Long idValue, Field field) throws Exception
	{
		throw new UnsupportedOperationException("getHTMLContentFromFile");
	}

	@Override
	public void storeHTMLContentInFile(APIRequest apiRequest, Entity entity, Long idValue, Field field, EntityBeanObject eBean, DataObject dataObject) throws Exception
	{
		throw new UnsupportedOperationException("storeHTMLContentInFile");
	}

	@Override
	public long getHTMLTrimSize(Field field)
	{
		throw new UnsupportedOperationException("getHTMLTrimSize");
	}

	@Override
	public void deleteHTMLFile(APIRequest apiRequest, Entity entity, Long idValue, Field field, ArrayList<Long> oldFileList, ArrayList<File> filesDelete) throws Exception
	{
		throw new UnsupportedOperationException("deleteHTMLFile");
	}

	/**
	 * The same shape as a datetime field's value: the epoch milliseconds as text and the display
	 * value.
	 */
	@Override
	public JSONObject getDateTimeObject(Object value) throws Exception
	{
		long time = value instanceof Date ? ((Date) value).getTime() : Long.parseLong(value.toString());
		return new JSONObject().put("value", String.valueOf(time)).put("display_value", longdateToString(time, "yyyy-MM-dd HH:mm:ss"));
	}

	@Override
	public void addNotiticationJob(HashMap jobContext)
	{
		notificationJobs.add(jobContext);
	}

	/**
	 * This host sends no notifications: the jobs stay queued here, in order.
	 */
	public List<HashMap> getNotificationJobs()
	{
		return notificationJobs;
	}

	/**
	 * This host has no subscribers: the published events stay here, in order.
	 */
	@Override
	public void broadcast(QEvent qEvent)
	{
		broadcastEvents.add(qEvent);
	}

	public List<QEvent> getBroadcastEvents()
	{
		return broadcastEvents;
	}

	/**
	 * A feature is on for the entities named, comma separated, in the system property
	 * "sdpod.experimental.<feature name>"; every feature is off by default.
	 */
	@Override
	public boolean isExperimentalFeatureEnabled(ExperimentalFeatureInterface plugIn, Entity entity)
	{
		String entityNames = System.getProperty("sdpod.experimental." + plugIn.getName());
		return entityNames != null && entity != null && Arrays.asList(entityNames.split(",")).contains(entity.getName());
	}

	@Override
	public void handleCache(Entity entity, Object eBean, Long entityId, EntityOperation operation) throws Exception
	{
		throw new UnsupportedOperationException("handleCache");
	}

	@Override
	public Object getFromCache(Entity entity, Long entityId)
	{
		throw new UnsupportedOperationException("getFromCache");
	}

	@Override
	public String encrypt(String oldValue, Field field) throws Exception
	{
		throw new UnsupportedOperationException("encrypt");
	}

	@Override
	public String decrypt(String oldValue, Field field) throws Exception
	{
		throw new UnsupportedOperationException("decrypt");
	}

	@Override
	public String encrypt(String oldValue) throws Exception
	{
		throw new UnsupportedOperationException("encrypt");
	}

	@Override
	public String decrypt(String oldValue) throws Exception
	{
		throw new UnsupportedOperationException("decrypt");
	}

	@Override
	public Persistence getSecondaryDBPersistence() throws Exception
	{
		throw new UnsupportedOperationException("getSecondaryDBPersistence");
	}

	@Override
	public ReadOnlyPersistence getCachedPersistence() throws Exception
	{
		throw new UnsupportedOperationException("getCachedPersistence");
	}

	@Override
	public DynamicField getDynamicField(Field udfHolder, EntityBeanObject eBean)
	{
		throw new UnsupportedOperationException("getDynamicField");
	}

	/**
	 * One in-memory map per cache name; the callers (ETagStore) pass (key, cacheName) here and
	 * (key, value, cacheName, tables) to addToCache. An entry is dropped once one of its tables
	 * has changed since it was added.
	 */
	@Override
	public Object getFromDOCache(Object id, String cacheName)
	{
		Map<Object, CacheEntry> cache = caches.get(cacheName);
		CacheEntry entry = cache == null ? null : cache.get(id);
		if (entry == null)
		{
			return null;
		}
		if (entry.modification != getLastModification(entry.tables))
		{
			cache.remove(id, entry);
			return null;
		}
		return entry.value;
	}

	@Override
	public void addToCache(Object dobj, Object key, String field, List selectColumns) throws Exception
	{
		List<String> tables = new ArrayList<>(selectColumns);
		caches.computeIfAbsent(field, name -> new ConcurrentHashMap<>()).put(dobj, new CacheEntry(key, tables, getLastModification(tables)));
	}

	/**
	 * The sum of H2's modification counters of the tables, which grows with every change to any
	 * of them.
	 */
	private long getLastModification(List<String> tables)
	{
		if (tables.isEmpty())
		{
			return 0;
		}
		String sql = "SELECT COALESCE(SUM(LAST_MODIFICATION), 0) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_SCHEMA AND UPPER(TABLE_NAME) IN (" + "?, ".repeat(tables.size() - 1) + "?)";
		try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
		{
			for (int i = 0; i < tables.size(); i++)
			{
				statement.setString(i + 1, tables.get(i).toUpperCase(Locale.ROOT));
			}
			try (ResultSet resultSet = statement.executeQuery())
			{
				resultSet.next();
				return resultSet.getLong(1);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Could not read the changes of " + tables, e);
		}
	}

	/**
	 * Defaults are filled on add only; of the placeholders, only those getPlaceHolderReplaceValue
	 * knows.
	 */
	@Override
	public boolean hasValueForOperation(String fieldName, EntityOperation entityOperation, Object value)
	{
		return entityOperation == EntityOperation.ADD && (!fieldName.startsWith("$") || CURRENT_TIME.equals(fieldName));
	}

	@Override
	public boolean hasValueForOperation(String fieldName, EntityOperation entityOperation)
	{
		throw new UnsupportedOperationException("hasValueForOperation");
	}

	@Override
	public FileObject getFileObject(Field field, Object value) throws Exception
	{
		throw new UnsupportedOperationException("getFileObject");
	}

	/**
	 * The custom fields of each udf holder, keyed "entity.holder", and the option entity of each
	 * pick-list custom field by field id; both built by initDynamicEntities.
	 */
	private final Map<String, Map<String, Field>> dynamicFields = new ConcurrentHashMap<>();
	private final Map<Long, Entity> optionEntities = new ConcurrentHashMap<>();

	@Override
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception
	{
		Map<String, Field> fields = dynamicFields.get(udfHolder.getEntity().getName() + "." + udfHolder.getName());
		return fields != null ? fields : Collections.emptyMap();
	}

	@Override
	public Map<String, Field> getTranslationFields(Field field) throws Exception
	{
		throw new UnsupportedOperationException("getTranslationFields");
	}

	@Override
	public Map<String, Constraint> getFieldConstraints(Field field)
	{
		throw new UnsupportedOperationException("getFieldConstraints");
	}

	@Override
	public Entity getEntityByName(String moduleName)
	{
		throw new UnsupportedOperationException("getEntityByName");
	}

	@Override
	public Entity getEntityByPath(String path)
	{
		throw new UnsupportedOperationException("getEntityByPath");
	}

	@Override
	public Entity getDynamicEntity(String entityName, Entity entity)
	{
		throw new UnsupportedOperationException("getDynamicEntity");
	}

	/**
	 * The framework checks the type and the constraints; the host checks that the value of a
	 * pick-list field is one of its options.
	 */
	@Override
	public void validateDynamicFieldValue(DynamicField dField, Object value, Object object) throws Exception
	{
		if (!dField.isSelectable())
		{
			return;
		}
		try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM UDFOPTION WHERE FIELDID = ? AND NAME = ?"))
		{
			statement.setLong(1, dField.getId());
			statement.setString(2, value.toString());
			try (ResultSet resultSet = statement.executeQuery())
			{
				if (!resultSet.next())
				{
					throw new SDPAPIException(4001, dField.getName());
				}
			}
		}
	}

	@Override
	public JSONObject getCostFieldObject(Double tableBytesValue) throws Exception
	{
		throw new UnsupportedOperationException("getCostFieldObject");
	}

	@Override
	public Double getCostFieldValueInBaseCurrency(Double costValue, APIRequest apiRequest) throws Exception
	{
		throw new UnsupportedOperationException("getCostFieldValueInBaseCurrency");
	}

	@Override
	public JSONArray getAllowedValuesForField(Field field) throws Exception
	{
		throw new UnsupportedOperationException("getAllowedValuesForField");
	}

	@Override
	public Entity getOptionEntityByUDFField(Field field)
	{
		return field.getId() != null ? optionEntities.get(field.getId()) : null;
	}

	@Override
	public Entity getOptionEntityByUDFFieldId(Long udfFieldId)
	{
		throw new UnsupportedOperationException("getOptionEntityByUDFFieldId");
	}

	@Override
	public int getMaxOptionsAllowedToSelect(String entityName, String fieldName)
	{
		throw new UnsupportedOperationException("getMaxOptionsAllowedToSelect");
	}

	@Override
	public Long getMemoryValueToStore(Object value, Field field) throws Exception
	{
		throw new UnsupportedOperationException("getMemoryValueToStore");
	}

	@Override
	public JSONObject getMemoryFieldObject(Object value, Field field) throws Exception
	{
		throw new UnsupportedOperationException("getMemoryFieldObject");
	}

	@Override
	public boolean isInlineImageSupported(DynamicField dField)
	{
		throw new UnsupportedOperationException("isInlineImageSupported");
	}

	/**
	 * Reads the custom field definitions from the UDFFIELD table of conf/schema.sql. A pick-list
	 * field gets an entity of its own for its options, made from the template entity "option",
	 * and criteria that keep its allowed values to the options of that field.
	 */
	@Override
	public void initDynamicEntities() throws Exception
	{
		dynamicFields.clear();
		optionEntities.clear();
		try (Connection connection = getConnection();
				PreparedStatement statement = connection.prepareStatement("SELECT FIELDID, ENTITYNAME, HOLDERNAME, FIELDNAME, DISPLAYNAME, FIELDTYPE, TABLENAME, COLUMNNAME, MAXLENGTH, ISPICKLIST FROM UDFFIELD ORDER BY FIELDID");
				ResultSet resultSet = statement.executeQuery())
		{
			while (resultSet.next())
			{
				long fieldId = resultSet.getLong("FIELDID");
				Field holder = Entity.getByName(resultSet.getString("ENTITYNAME")).getFieldByName(resultSet.getString("HOLDERNAME"));
				JSONObject constraints = new JSONObject();
				if (resultSet.getObject("MAXLENGTH") != null)
				{
					constraints.put("max-len", resultSet.getInt("MAXLENGTH"));
				}
				JSONObject fieldJSON = new JSONObject().put("name", resultSet.getString("FIELDNAME")).put("display_name", resultSet.getString("DISPLAYNAME"))
						.put("type", resultSet.getString("FIELDTYPE")).put("relational_mapping", resultSet.getString("TABLENAME") + "." + resultSet.getString("COLUMNNAME"))
						.put("constraints", constraints);
				if (resultSet.getBoolean("ISPICKLIST"))
				{
					fieldJSON.put("selectable", true);
					fieldJSON.put("criteria", new JSONObject().put("field", "udf_field").put("condition", "is").put("values", new JSONArray().put(fieldId)).toString());
					optionEntities.put(fieldId, buildOptionEntity(Entity.getByName("option"), fieldId));
				}
				dynamicFields.computeIfAbsent(holder.getEntity().getName() + "." + holder.getName(), key -> new LinkedHashMap<>())
						.put(fieldJSON.getString("name"), new DynamicField(holder, fieldJSON, fieldId));
			}
		}
	}

	/**
	 * The options entity of one pick-list field: the template's fields and handler under the name
	 * "<template>_<field id>".
	 */
	private static DynamicEntity buildOptionEntity(Entity template, long fieldId) throws Exception
	{
		JSONArray fields = new JSONArray();
		for (Field field : template.getFields())
		{
			fields.put(new JSONObject().put("name", field.getName()).put("type", field.getType()).put("entity", field.getRefEntityName())
					.put("relational_mapping", field.getTableName() + "." + field.getColumnName()).put("identifier", field.isIdentifier())
					.put("partial_field", field.isPartialField()).put("listview_default", field.isDefaultFieldInListView()));
		}
		JSONObject entityJSON = new JSONObject().put("entity_name", template.getName() + "_" + fieldId).put("plural_name", template.getPluralName() + "_" + fieldId)
				.put("handler", template.getHandler()).put("fields", fields);
		DynamicEntity optionEntity = new DynamicEntity(template, entityJSON);
		DynamicEntity.register(optionEntity);
		return optionEntity;
	}

	@Override
	public String getPortalShortName(String portal) throws Exception
	{
		throw new UnsupportedOperationException("getPortalShortName");
	}

	/**
	 * The host keeps no field groups of its own, so the group a definition names is shown as it is.
	 */
	@Override
	public Object getFieldGroupValue(DynamicField dField, Object object)
	{
		return object;
	}

	@Override
	public boolean retainEntityJson(Entity entity)
	{
		throw new UnsupportedOperationException("retainEntityJson");
	}

	/**
	 * The host keeps no translated labels, so a custom field shows its own.
	 */
	@Override
	public String getTranslatedValue(String value, Long id)
	{
		return null;
	}

	@Override
	public boolean canPerformTranslation(String portalName, String locale) throws Exception
	{
		throw new UnsupportedOperationException("canPerformTranslation");
	}

	@Override
	public boolean isUdfHolderBackwardCompatible(URIParseResult result, HttpServletRequest request) throws Exception
	{
		throw new UnsupportedOperationException("isUdfHolderBackwardCompatible");
	}

	private static final class CacheEntry
	{
		final Object value;
		final List<String> tables;
		final long modification;

		CacheEntry(Object value, List<String> tables, long modification)
		{
			this.value = value;
			this.tables = tables;
			this.modification = modification;
		}
	}

	/**
	 * Each file gets a new id and is written to <data folder>/<file id>/<file name>.
	 */
	@Override
	public APIFileWriteStream getFileWriteStream(APIFile fileObject) throws Exception
	{
		fileObject.setFileId(UUID.randomUUID().toString());
		File file = getFile(fileObject);
		Files.createDirectories(file.getParentFile().toPath());
		return new FileWriteStream(fileObject, new FileOutputStream(file));
	}

	@Override
	public FileObject getFileObject(APIRequest apiRequest, APIFile fileObject) throws Exception
	{
		FileObject result = new FileObject(fileObject.getFileName(), fileObject.getFileId());
		result.setContentType(fileObject.getContentType());
		result.setSize(getFile(fileObject).length());
		return result;
	}

	private static File getFile(APIFile apiFile)
	{
		return new File(new File(System.getProperty(DATA_DIR, "data"), apiFile.getFileId()), apiFile.getFileName());
	}

	/**
	 * Passes the bytes written on to the file of its APIFile.
	 */
	private static final class FileWriteStream extends APIFileWriteStream
	{
		private final OutputStream out;

		FileWriteStream(APIFile apiFile, OutputStream out)
		{
			super(apiFile);
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException
		{
			out.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			out.write(b, off, len);
		}

		@Override
		public void flush() throws IOException
		{
			out.flush();
		}

		@Override
		public void close() throws IOException
		{
			out.close();
		}
	}

	/**
	 * The one local user of this host. It holds no roles, so entities that name roles refuse it.
	 */
	private static final class LocalCredential implements ApiCredential
	{
		@Override
		public Long getUserId()
		{
			return LOCAL_USER_ID;
		}

		@Override
		public String getUserType()
		{
			return "local";
		}

		@Override
		public List getRoles()
		{
			return Collections.emptyList();
		}

		@Override
		public boolean isUserInRole(String roleName)
		{
			return false;
		}

		@Override
		public boolean isUserContainsPermission(Long portalId, String permissionName)
		{
			throw new UnsupportedOperationException("isUserContainsPermission");
		}
	}
}
