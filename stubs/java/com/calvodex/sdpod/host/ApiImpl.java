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
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
	private static final ApiCredential LOCAL_USER = new LocalCredential();
	private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<>();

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

	@Override
	public Object getPlaceHolderReplaceValue(String placeHolder, Field field, EntityOperation operation) throws Exception
	{
		throw new UnsupportedOperationException("getPlaceHolderReplaceValue");
	}

	@Override
	public String getI18nMsg(String key)
	{
		throw new UnsupportedOperationException("getI18nMsg");
	}

	@Override
	public String getI18nMsg(String key, Object[] data)
	{
		throw new UnsupportedOperationException("getI18nMsg");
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

	@Override
	public JSONObject getDateTimeObject(Object value) throws Exception
	{
		throw new UnsupportedOperationException("getDateTimeObject");
	}

	@Override
	public void addNotiticationJob(HashMap jobContext)
	{
		throw new UnsupportedOperationException("addNotiticationJob");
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
	 * (key, value, cacheName, tables) to addToCache. No table change is watched, so the tables
	 * are not kept.
	 */
	@Override
	public Object getFromDOCache(Object id, String cacheName)
	{
		Map<Object, Object> cache = caches.get(cacheName);
		return cache == null ? null : cache.get(id);
	}

	@Override
	public void addToCache(Object dobj, Object key, String field, List selectColumns) throws Exception
	{
		caches.computeIfAbsent(field, name -> new ConcurrentHashMap<>()).put(dobj, key);
	}

	@Override
	public boolean hasValueForOperation(String fieldName, EntityOperation entityOperation, Object value)
	{
		throw new UnsupportedOperationException("hasValueForOperation");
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

	@Override
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception
	{
		throw new UnsupportedOperationException("getDynamicFields");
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

	@Override
	public void validateDynamicFieldValue(DynamicField dField, Object value, Object object) throws Exception
	{
		throw new UnsupportedOperationException("validateDynamicFieldValue");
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
		throw new UnsupportedOperationException("getOptionEntityByUDFField");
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
	 * This host defines no entities at run time.
	 */
	@Override
	public void initDynamicEntities() throws Exception
	{
	}

	@Override
	public String getPortalShortName(String portal) throws Exception
	{
		throw new UnsupportedOperationException("getPortalShortName");
	}

	@Override
	public Object getFieldGroupValue(DynamicField dField, Object object)
	{
		throw new UnsupportedOperationException("getFieldGroupValue");
	}

	@Override
	public boolean retainEntityJson(Entity entity)
	{
		throw new UnsupportedOperationException("retainEntityJson");
	}

	@Override
	public String getTranslatedValue(String value, Long id)
	{
		throw new UnsupportedOperationException("getTranslatedValue");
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
