/*
 * Declares the host services the API framework calls through one registered implementation,
 * reached via ApiInterfaceUtil.getApiInterfaceImpl(). These cover credentials, i18n messages,
 * encryption, file and HTML content storage, caching, persistence and connections, dynamic fields
 * and entities, validation, translation and portal data. Abstract methods must be supplied by the
 * implementation. Default methods give fallbacks, most of them no-ops, nulls or fixed values, so
 * an implementation overrides only what its deployment needs. UDFValueHandler and QueryOptimizer
 * null-check the implementation and fall back when none is registered.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.io.APIFile;
import com.calvodex.sdpod.v3api.io.APIFileWriteStream;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeatureInterface;
import com.calvodex.sdpod.v3api.utils.TranslationKey;
import com.calvodex.sdpod.v3api.xpath.XPathEvaluator;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ApiInterface
{
    ApiCredential getApiCredential();

    boolean isModuleEnabled(String moduleName);

    boolean isDevelopmentBuild();

    String extractTextFromHTML(String html)throws Exception;

    Object getPlaceHolderReplaceValue(String placeHolder,Field field,EntityOperation operation)throws Exception;

    String getI18nMsg(String key);

    String getI18nMsg(String key,Object[] data);

    Object getFileObject(Object id, Entity entity);

    Object getDateOrDateTimeObject(Object value, Field field)throws Exception;

    Object getDoubleObject(Object value);

    Object getTimeDiffObject(Object value);

	void storeStringContentInFile(String olderName, String content, Long entityId, String fieldName)throws Exception;

	void deleteStringFile(String contentName,Long entityId,String field)throws Exception;

	String getStringContentFromFile(String fieldValue, Long entityID, String fieldName)throws Exception;

	String getDescriptionFromFile(DataObject dataObject , Field field, String contentName, String fileName, Long entityId)throws Exception;

	String getHTMLContentFromFile(Entity entity, Long idValue, Field field)throws Exception;

	void storeHTMLContentInFile(APIRequest apiRequest, Entity entity, Long idValue, Field field,EntityBeanObject eBean,DataObject dataObject)throws Exception;

	long getHTMLTrimSize(Field field);

	void deleteHTMLFile(APIRequest apiRequest, Entity entity, Long idValue, Field field,ArrayList<Long> oldFileList,ArrayList<File> filesDelete)throws Exception;

	JSONObject getDateTimeObject(Object value) throws Exception;

	void addNotiticationJob(HashMap jobContext);

	void handleCache(Entity entity,Object eBean,Long entityId,EntityOperation operation)throws Exception;
	
	Object getFromCache(Entity entity,Long entityId);

	String encrypt(String oldValue, Field field) throws Exception;

	String decrypt(String oldValue, Field field)throws Exception;

	String encrypt(String oldValue) throws Exception;

	String decrypt(String oldValue)throws Exception;

	Persistence getPersistence() throws Exception;
	ReadOnlyPersistence getReadOnlyPersistence() throws Exception;
	Persistence getSecondaryDBPersistence() throws Exception;

    ReadOnlyPersistence getCachedPersistence() throws Exception;

	/**
	 * Creates a new DButilities on each call unless overridden.
	 */
	default DButilities getDBUtilitiesInstance()
	{
		return new DButilities();
	}

	/**
	 * Connections come from RelationalAPI's shared instance. The secondary-database variant falls
	 * back to the same primary source unless overridden, so callers asking for the secondary
	 * database get the primary one by default.
	 */
	default Connection getConnection() throws SQLException
	{
		return RelationalAPI.getInstance().getConnection();
	}
	default Connection getConnectionFromSecondaryDB() throws SQLException
	{
		return getConnection();
	}

	DynamicField getDynamicField(Field udfHolder,EntityBeanObject eBean);
	
	String longdateToString(long dateValue,String dateFormat);
	
	Object getFromDOCache(Object id,String cacheName);
	
	void addToCache(Object dobj,Object key,String field,List selectColumns)throws Exception;
	
	public Long getMandatoryUserID()  throws Exception;
	
	boolean hasValueForOperation(String fieldName,EntityOperation entityOperation,Object value);
	
	boolean hasValueForOperation(String fieldName,EntityOperation entityOperation);

	FileObject getFileObject(Field field,Object value)throws Exception;

	String getDisplayValue(Field field,Object value)throws Exception;
	
	/**
	 * Parses the value's string form as a long. Columns that SDPMetaDataUtil reports as date
	 * columns get a java.util.Date of that many epoch milliseconds; others get the raw long. So
	 * "5000" becomes new Date(5000) or 5000L. A non-numeric string throws NumberFormatException,
	 * and a null value fails on toString.
	 */
	default Object getDateTimeValueToStore(Field field,Object value) throws Exception
	{
		if(SDPMetaDataUtil.isDateInDBColumn(field))
		{
			return new Date(Long.parseLong(value.toString()));
		}
		return Long.parseLong(value.toString());
	}

	String getContextSpecificSequenceName(String str);

	/**
	 * UDFValueHandler routes every dynamic-field lookup through here and looks fields up in the
	 * returned map by field name.
	 */
	Map<String,Field> getDynamicFields(Field udfHolder) throws Exception;

	Map<String, Field> getTranslationFields(Field field) throws Exception;

	/**
	 * The portal type is the fixed "fw_default" unless overridden.
	 */
	default String getCurrentPortalType()
	{
		return "fw_default";
	}

	/**
	 * Returns -1 whatever the arguments, unless overridden.
	 */
	default long getTupleLimit(TupleProperty tupleProperty, Entity parentEntity,Field field)
	{
		return -1;
	}

	Object getFormattedValueForValidation(Field field, Object value, Object object) throws SDPAPIException;

	Map<String, Constraint> getFieldConstraints(Field field);

	Entity getEntityByName(String moduleName);

	Entity getEntityByPath(String path);

	Entity getDynamicEntity(String entityName, Entity entity) ;

	void validateDynamicFieldValue(DynamicField dField, Object value, Object object) throws Exception;

	/**
	 * By default the security filter context is null and authorization does nothing, so no
	 * operation is rejected unless these are overridden.
	 */
	default String getSecurityFilterContext() throws Exception
	{
		return null;
	}

	default void authorizeOperation(APIRequest apiRequest) throws Exception
	{
	}

	/**
	 * QueryOptimizer.isEnabledForEntity asks here, so with this default every optimizer reports
	 * itself disabled. getNumericValue likewise hands back the caller's default.
	 */
	default boolean isExperimentalFeatureEnabled(ExperimentalFeatureInterface plugIn,Entity entity)
	{
		return false;
	}
	
	default int getNumericValue(ExperimentalFeatureInterface plugIn,Entity entity, int defaultValue)
	{
		return defaultValue;
	}

	default XPathEvaluator getDefaultXPathEvaluator()
	{
		return new XPathEvaluator();
	}

	default void broadcast(QEvent qEvent)
	{	
	}

	String getMessageForErrorCode(int errorCode);

	default void transformInputUDFPickListValue(Field field, JSONObject value) throws Exception
	{

	}

	default void transformOutputUDFPickListValue(Field field, JSONObject object)
	{

	}

	JSONObject getCostFieldObject(Double tableBytesValue) throws Exception;

	Double getCostFieldValueInBaseCurrency(Double costValue,APIRequest apiRequest)throws Exception;
	
	/**
	 * A null result means no custom validator unless overridden.
	 */
	default APIFieldCustomValidator getCustomFieldValidatorInstance(String className)
	{
		return null;
	}

	JSONArray getAllowedValuesForField(Field field) throws Exception;

	default void setTranslatedValues(List<TranslationKey> translationKeys)
	{

	}
	
	/**
	 * Every edition type is allowed by default.
	 */
	default boolean isEditionAllowed(String editionType)
	{
		return true;
	}

	/**
	 * By default, file streaming gives null, file protection is off, and zipping does nothing.
	 */
	default APIFileWriteStream getFileWriteStream(APIFile fileObject) throws Exception
	{
		return null;
	}

	default FileObject getFileObject(APIRequest apiRequest,APIFile fileObject) throws Exception
	{
		return null;
	}

	default boolean isFileProtectionNeeded()
    {
        return false;
    }

	default void zipFile(APIFile zipAPIFile, List<APIFile> csvApiFiles) throws Exception
	{
	
	}

	/**
	 * Falls back to the JVM default time zone.
	 */
	default TimeZone getTimeZone()
	{
		return TimeZone.getDefault();
	}

	Entity getOptionEntityByUDFField(Field field);

	Entity getOptionEntityByUDFFieldId(Long udfFieldId);

	int getMaxOptionsAllowedToSelect(String entityName, String fieldName);

	Long getMemoryValueToStore(Object value, Field field) throws Exception;

	JSONObject getMemoryFieldObject(Object value,Field field)throws Exception;

	void checkAndUpdateCustomFields(EntityBeanObject entityBean, EntityBeanObject oldBean, APIRequest apiRequest, Entity entity) throws Exception;
	
	boolean isInlineImageSupported(DynamicField dField);

	List<String> getPortals();

	void initDynamicEntities() throws Exception;

	String getPortalShortName(String portal) throws Exception;

	Object getFieldGroupValue(DynamicField dField, Object object);

	boolean retainEntityJson(Entity entity);

	String getTranslatedValue(String value, Long id);

	boolean canPerformTranslation(String portalName, String locale) throws Exception;
	
	/**
	 * By default, both dynamic-entity JSON format conversions leave the object untouched.
	 */
	default void transformToDynamicEntityNewFormat(JSONObject obj, Entity entity) throws Exception
	{
	}

	default void  transformToDynamicEntityOldFormat(JSONObject obj,Entity entity)
	{
	}

	boolean isUdfHolderBackwardCompatible(URIParseResult result,HttpServletRequest request) throws Exception;

	boolean allowOnlySortableFields();
}
