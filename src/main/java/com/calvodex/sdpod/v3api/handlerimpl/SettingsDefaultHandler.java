/*
 * Reads and saves one settings bean built from its settings table, filtered by the request's
 * parent when navigation info names one. saveSettings loads the current data and merges the input
 * into a copy of the old bean, or builds a new bean. It then validates, computes a field diff and
 * fires before-DB listeners. Inside a transaction it converts and writes, reads the result again,
 * recomputes the diff and queues events before commit. getEntityDO and applyCriteria supply the
 * row filter for the reads in this class.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.SettingsAPIHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SettingsDefaultHandler extends SettingsAPIHandler
{
	public SettingsDefaultHandler(SettingsEntity entity)
	{
		super(entity);
	}

	protected static final Logger LOGGER = Logger.getLogger(SettingsDefaultHandler.class.getName());
	
	/**
	 * Converts the loaded object through JSONDOConverter, then passes the bean to the
	 * transformJSON hook, which does nothing in this class.
	 */
	@Override
	protected EntityBeanObject convertToJSON(DataObject dobj) throws Exception
	{
		EntityBeanObject entityJSON = convertToJSON(dobj,entity);
		
		// Apply transformations required on the settingsJSON from the correspondent Handler.
		transformJSON(entityJSON, dobj);
		
		return entityJSON;
	}

    @Deprecated
	protected void transformJSON(JSONObject settingsJSON, DataObject dobj) throws Exception
	{
		/* This method can be overridden by the Handler extending this SettingsDefaultHandler Class to apply transformations onto the settingsJSON, if required.*/				
	}

	/**
	 * Starts with no criterion, so the only filter is the parent restriction added by
	 * applyCriteria. Without parent navigation, a null criterion is passed to the read.
	 */
	@Override
	protected DataObject getEntityDO() throws Exception 
	{
		Criteria crit = null;
		crit = applyCriteria(crit);
		
		DataObject dobj = DataAccessUtil.getInstance().get(entity.getSettingsTableName(), crit);
		
		return dobj;
	}
	
	 /**
	  * Loads the stored data again before converting, so the result is built on a fresh object and
	  * not on the frozen one that saveSettings holds. saveSettings passes its merged bean here,
	  * which works because EntityBeanObject is a JSONObject.
	  */
	 protected DataObject convertToDO(JSONObject inputJSON) throws Exception
	{	
		DataObject dobj = getEntityDO();
		return convertToDO(dobj, inputJSON);
	}
	
    protected DataObject convertToDO(DataObject dobj, JSONObject inputJSON) throws Exception
	 {
		 return JSONDOConverter.convertToSettingsDO(dobj, inputJSON, entity);
	 }

    @Deprecated
	protected void validateInputData(JSONObject inputJSON, DataObject newDO, DataObject oldDO) throws Exception
	{
		/* This method can be overridden by the Handler extending this SettingsDefaultHandler Class to validate the input data, if required.*/
	}

	@Override
	public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception 
	{
		EntityMessages messages = new EntityMessages();
		APIRequest apiRequest = APIContext.getAPIRequest();
		try
		{
			EntityBeanObject oldBean = null, withChanges = null;
			JSONObject inputJSON = inputData.getInputJSON();
			
			// Get setting DO
			DataObject oldDO = getEntityDO();
			((WritableDataObject)oldDO).makeImmutable();
			// An existing settings row gives an old bean. Otherwise the save creates the record
			// and oldBean stays null.
			if(oldDO.containsTable(entity.getSettingsTableName())) 
			{	
				oldBean = convertToJSON(oldDO);
			}
			
			// Merging into a clone keeps the stored values in oldBean for the diff, and oldBean is
			// then made read-only. In the create branch, getJSONObject throws if the input has no
			// object under the entity name. The merge branch uses optJSONObject instead.
			if (oldBean != null) {
				//merge old bean with new input
				withChanges = (EntityBeanObject) oldBean.clone();
				withChanges.merge(inputJSON.optJSONObject(entity.getName()));
				oldBean.markreadonly(true);
			} else {
				withChanges = EntityBeanObject.getNewBeanObject(entity, inputJSON.getJSONObject(entity.getName()));
			}
			
			// Entity level Validation
			EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(oldBean, withChanges);
			
			// diff Map construction
			Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean, withChanges);
			
			// Before-DB listeners are skipped for imports, and they run before the transaction
			// begins.
			if (!apiRequest.requestPolicy.isImport) {
				EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, oldBean, withChanges, fieldDiff, messages);
				EntityListenerUtil.beforeDBEventListeners(evt);
			}
			
			// The transaction covers conversion, the validation hook, the write, the read-back and
			// event queuing.
			apiRequest.beginTxn();
			
			// Transform incoming JSON
			DataObject newDO = convertToDO(withChanges);
			
			// Validate the input data
			validateInputData(inputJSON, newDO, oldDO);
			
			// DO -> DB
			DataAccessUtil.getInstance().update(newDO);

			// DO -> Rest API response
			EntityBeanObject resultJson = getSettings();

			// For an update, the final diff compares against the stored result. For a create,
			// withChanges keeps the input bean and the diff is taken against a null old bean.
			if (oldBean != null) {
				withChanges = resultJson;
			}
			
			fieldDiff = EntityBeanUtil.getDiff(oldBean, withChanges);
			
			// Both events are appended while the transaction is still open and use the final diff.
			apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, withChanges, fieldDiff, messages));
                        apiRequest.appendQEvent(QEvent.getQEvent(apiRequest, oldBean, withChanges, EventType.getEventType(apiRequest)));
			
			apiRequest.commitTxn();

			// System logs are written after commit, always with the UPDATE operation, even when
			// the record was new.
			populateSystemLogs(resultJson, EntityOperation.UPDATE, fieldDiff);
			
			er.setData(resultJson);
		} 
		catch (Exception apiex)
		{
			// Failures are logged and recorded instead of thrown, and commit is skipped. finally
			// ends the transaction and attaches the messages in every case.
			LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
			messages.addFailure(apiex);
		}
		finally
		{
			apiRequest.endTxn();
			// Add Message to APIResponseMessage
			er.addMessages(messages);
		}
	}

	/**
	 * Sends the single settings bean. A failed read is reported through the messages instead of an
	 * exception.
	 */
	@Override
	public void getSettings(EntityOrRelationshipResponse er) throws Exception
	{
		EntityMessages messages = new EntityMessages();
		try
		{
			er.setData(getSettings());
			er.addMessages(messages);
		}
		catch (Exception apiex)
		{
			messages.addFailure(apiex);
			er.addMessages(messages);
		}
	}
        
        protected EntityBeanObject convertToJSON(DataObject dobj,SettingsEntity entity) throws Exception{
            return JSONDOConverter.convertToSettingsJSON(dobj, entity);
        }
        
        /**
         * Checks run in a fixed order and the first match wins. Null becomes JSONObject.NULL, and
         * a reference field's value is parsed as an id and returns partial data. After that, dates
         * are formatted, Longs become strings, criteria text is parsed as a JSON object and
         * passwords are decrypted; anything else is returned unchanged. For example, a Long 42 on
         * a reference field gives partial data for id 42, but on a plain field it gives "42". A
         * non-numeric reference value makes Long.valueOf throw.
         */
        @Deprecated
	protected Object getTransformedValue(Field field, Object value) throws Exception
	{
		Entity refEntity = field.getRefEntity();
		if(value == null)
		{
			return JSONObject.NULL;
		}
		if(refEntity != null)
		{
	    	Long refEntityId = Long.valueOf(value.toString());
			return APIFrameworkUtil.getRefEntityPartialData(refEntity, refEntityId);
		}
		if(value instanceof Date)
		{
			return FieldType.DATETIME.getValueToDisplay(value, field);
		}
		else if(value instanceof Long) {
			return String.valueOf(value);
		}
		else if(field.getFieldType()==FieldType.CRITERIA)
		{
			return new JSONObject(value.toString());
		}
		else if(field.getFieldType() == FieldType.PASSWORD)
		{
			return ApiInterfaceUtil.getApiInterfaceImpl().decrypt((String) value, field);
		}
		else
		{
			return value;
		}
	}

	@Override
	public void deleteSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception 
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
    
	/**
	 * Ignores the bean and returns this handler's entity.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj) {
		return entity;
	}
	
    /**
     * Each APIRequest overload creates a response named after the request's entity, or unnamed if
     * there is none. It delegates to the public method and stores the response on the request. The
     * delete delegate throws, so request.er stays unset for deletes.
     */
    @Override
    protected void saveSettings(APIRequest request) throws Exception
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(request.entity != null ? request.entity.getName() : null);
		saveSettings(request.inputData, er);
		request.er = er;
	}

	@Override
	protected void getSettings(APIRequest request) throws Exception 
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(request.entity != null ? request.entity.getName() : null);
		getSettings(request.inputData, er);
		request.er = er;
	}
	
	@Override
	protected void deleteSettings(APIRequest request) throws Exception 
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(request.entity != null ? request.entity.getName() : null);
		deleteSettings(request.inputData, er);
		request.er = er;
	}
        
        /**
         * Acts only when navigation info names both a parent entity and a parent id. It then adds
         * an equality on the reference field's table and column; for example, parent id 5 gives
         * column = 5. This is ANDed with the incoming criterion, or used alone if that is null. It
         * never calls the base implementation, so in every other case the incoming criterion is
         * returned unchanged.
         */
        @Override
	protected Criteria applyCriteria(Criteria origCriteria)
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.navigationInfo != null)
		{
			Entity parent = apiRequest.navigationInfo.getParentEntity();
			Long parentID = apiRequest.navigationInfo.getParentId();
			if(parent !=null && parentID != null)
			{
				Field field = apiRequest.navigationInfo.getRefField();
				String tableName = field.getTableName();
				String columnName = field.getColumnName();
				Criteria refSettingsCrit = new Criteria(new Column(tableName,columnName),parentID,QueryConstants.EQUAL);
				origCriteria = origCriteria !=null ? origCriteria.and(refSettingsCrit) : refSettingsCrit; 
			}
		}
		return origCriteria;
	}	        
}
