package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler
{
	protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());
	
	
	
	/**
	 * Returns value from the given entity object after traversing path
	 * 
	 * @param path array of path
	 * @param pos current index of path
	 * @param field entity field
	 * @param obj entity bean object
	 * @return value to replace
	 */
	protected Object traverse(String[] path, int pos, Field field, JSONObject obj)
	{
		Object toRet = null;
		if(path.length > pos)
		{
			// The post-increment means each recursive call reads the next path segment.
			toRet = obj.opt( path[pos++] );
			if(toRet != null)
			{
				// An array ends the walk for this level. If path segments remain, each element is
				// walked with the same remaining path and must be a JSONObject. The collected
				// results are returned as a JSON string, or null when the array is empty.
				if(toRet instanceof JSONArray)
				{
					JSONArray tempArr = (JSONArray)toRet;
					if(path.length > pos)
					{
						JSONArray retArr = new JSONArray();
						for(Object tempObj : tempArr)
						{
							retArr.put( traverse(path, pos, field, (JSONObject)tempObj) );
						}
						return (retArr.length() > 0) ? retArr.toString() : null;
					}
					return (tempArr.length() > 0) ? tempArr.toString() : null;
				}
				// If segments remain but the value is neither an array nor an object, that value
				// is returned as is.
				if(path.length > pos)
				{
					if( toRet instanceof JSONObject )
					{
						toRet = traverse(path, pos, field, (JSONObject)toRet);
					}
				}
			}
		}
		return toRet;
	}
	
	/**
	 * Generates link for given id, field name and associated entity object
	 * 
	 * @param id field id
	 * @param fieldName name of field for which link has to be generated
	 * @param entityObj entity object
	 * @return generated link
	 */
	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj)
	{
		return "";
	}
	
	/**
	 * Returns value need to be replaced for a given column name and entity object
	 * 
	 * @param colName column name
	 * @param entityObj entity object
	 * @param encode whether the value has to be HTML encoded
	 * @return value to replace
	 */
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception
	{
        // A column name may be prefixed with this entity's name. For example, with entity
        // "request", "request.requester.name" is traversed as "requester", then "name".
        String[] cols = colName.split("\\.");
        int pos = 0;
        if( cols[0].equals(this.entity.getName()) )
        {
            pos++;
        }
        // The field is looked up by the full dotted name, prefix included. It may be null, and
        // then transforming and the html checks are skipped.
        Field field = EntityFields.getFieldByAbsoluteName(this.entity, colName);
        
        Object value = traverse(cols, pos, field, entityObj);
        
        // JSONObject.NULL counts as missing, like Java null, so both produce an empty string.
        if(value != null && value != JSONObject.NULL)
		{
            if(field != null)
            {
                value = entity.getTransformer().getTransformedValueForMail(field, value);
            }
            // A value that is still an object after transforming is reduced to its "name" member,
            // or "" if there is none.
            if(value instanceof JSONObject)
            {
                value = ((JSONObject) value).optString("name");
            }

            // When encoding, html fields keep their markup and every other type is HTML-encoded.
            // When not encoding, html fields are reduced to their plain text.
            if(encode)
			{
                if( field != null && "html".equals(field.getType()) )
                {

                }
				else
                {
                    value = APIFrameworkUtil.encodeHTML(value);
                }
			}
			else if(field != null && "html".equals(field.getType()))
            {
				value = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML( String.valueOf(value) );
			}
        }
        else
        {
            value = "";
        }
		return String.valueOf(value);
	}

	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation)
	{
		populateSystemLog(resultJSON, operation, null);
	}

	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff)
	{
	}

	/**
	 * generate generic syslog information
	 *
	 *
	 * @param resultJSON
	 * @param operation
	 * @param fieldDiff
	 * @return HashMap
	 */
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff)
	{
		// A null result gives a null map, not an empty one.
		if(resultJSON == null)
		{
			return null;
		}

		HashMap<String, String> sysLogInfo = new HashMap<String, String>();
		sysLogInfo.put("module", this.entity.getSysLogModule());
		sysLogInfo.put("sub_module", this.entity.getName());
		if(fieldDiff == null)
		{
			sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON));
		}
		else
		{
			sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON, fieldDiff));
		}

		// The message becomes "marked as deleted" or "marked as active" only when exactly one
		// field changed and it is the entity's inactive field. That overrides the default message
		// set above.
		if(fieldDiff != null && fieldDiff.size() == 1)
		{
			Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
			if(inactiveField != null && fieldDiff.containsKey(inactiveField.getName()))
			{
				FieldDiff diff = fieldDiff.get(inactiveField.getName());
				boolean inactiveValue = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
				if(diff.getNewValue().equals(inactiveValue))
				{
					sysLogInfo.put("message", this.entity.getName() + " with id " + resultJSON.getId() +" has been marked as deleted.");
				}
				else
				{
					sysLogInfo.put("message", this.entity.getName() + " with id " + resultJSON.getId() +" has been marked as active.");
				}
			}
		}

		return sysLogInfo;

	}

	@Override
	protected boolean isTrashable()
	{
		return false;
	}

	/**
	 * Checks whether the given entity object is that of a trashed record or not
	 * 
	 * @param ebo EntityBeanObject
	 * 
	 * @return Boolean true it represents a trashed record
	 */
	@Override
	public boolean isTrashedInstance(EntityBeanObject ebo)
	{
		return false;
	}

	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> messages, APIRequest request, boolean moveToTrash) throws Exception
	{
	}

	private void doTrashOperation(APIRequest request, boolean moveToTrash)
	{
		EntityMessages messages = null;
		DataObject entityDO = null;
		Field idField = EntityFields.getIdentifierField(this.entity);
		NavigationInfo navigationInfo = request.navigationInfo;

		EntityBeanObject beanObj = null;
		Long[] ids = null;
		if(request.isBulkOperation())
		{
			ids = request.inputData.getEntityIDs();
		}
		else
		{
			ids = new Long[] { request.inputData.getEntityId() };
		}
		// Only ids that passed every check are added here, in input order. Only these reach
		// handleTrash and the later steps.
		Map<Long,Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<>();//This map will hold the ebo and it's corresponding DO for entities which had been validated
		Map<Long, EntityMessages> entityMessages = new LinkedHashMap<>();//This map will hold the EntityMessages for all the entities
		for(Long id : ids)
		{
			messages = new EntityMessages(id);
			try
			{
				request.inputData.setCurrentEntityID(id);
				entityDO = getEntityDO(id);
				if(entityDO.isEmpty()){
					// An id with no stored record fails with 4001 and is left out of the
					// transaction.
					throw new SDPAPIException(4001,idField.getName());
				}
				navigationInfo = modifyNavigationInfo(id, navigationInfo);
				beanObj = convertToJSON(request, entityDO);
				boolean trashedInstance = isTrashedInstance(beanObj);

				if(!(trashedInstance^moveToTrash) ) //^ is called as xor operator. It should be only (T,F) or (F,T)
				{
					// 4016 means the record is already trashed and a move was requested. 4017
					// means a restore was requested for a record that is not trashed.
					int errorCode = (moveToTrash)?4016:4017;
					throw new SDPAPIException(errorCode);
				}

				AuthInfo authInfo = new AuthInfo(entity, request.operation);
				authInfo.parentInfo = navigationInfo;
				authInfo.referringField = (navigationInfo != null) ? navigationInfo.getRefField() : null;
				authInfo.operationName = request.convenienceOperationName;
				if(!isAuthorized(authInfo, null, beanObj, request))
				{
					throw new SDPAPIException(4002);
				}
				// Before-DB listeners run per id, outside the transaction. An exception here marks
				// only that id as failed.
				EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(request, null, beanObj, null, messages));
				entityData.put(id,Pair.of(beanObj, entityDO));
			}
			catch (Exception apiex)
			{
				messages.addFailure(apiex);
				LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
			}
			finally{
				// Every requested id gets an entry, whether it passed or failed, so each one is
				// reported.
				entityMessages.put(id, messages);
			}
		}
		try{
			// All validated ids share one transaction, so a single failure marks all of them as
			// failed.
			request.beginTxn();
			handleTrash(entityData,entityMessages,request, moveToTrash);
			
			for(Long id : entityData.keySet())
			{
				request.appendEvent(EntityListenerUtil.getEntityEvent(request, null, entityData.get(id).getLeft(), null, messages));
				request.appendQEvent(QEvent.getQEvent(request, null, entityData.get(id).getLeft(),EventType.OPERATION));
			}
			request.commitTxn();
		}
		catch (Exception e){
			for(Long id : entityData.keySet())
			{
				EntityMessages msg = entityMessages.get(id);
				msg.addFailure(e);
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		finally{
			// The transaction is ended whether it committed or failed.
			request.endTxn();
		}
		for(Long id : entityData.keySet())
		{
			EntityMessages msg = entityMessages.get(id);
			try{
				// Only ids still marked successful after the commit are re-read and merged into
				// their bean.
				if(msg.getFinalStatus().equals(MessageType.SUCCESS))
				{
					EntityBeanObject resultJSON = get(id);
					beanObj = entityData.get(id).getLeft();
					beanObj.merge(resultJSON);
					request.er.setData(resultJSON);
				}
			}
			catch(Exception ex){
				msg.addFailure(ex);
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
		// Messages for every requested id, failed ones included, are added in input order.
		for(Map.Entry<Long, EntityMessages> entry : entityMessages.entrySet())
		{
			EntityMessages msg = entry.getValue();
			if(msg != null)
			{
				request.er.addMessages(msg);
			}
		}
	} 

	@Override
	protected void moveToTrash(APIRequest request)
	{
		doTrashOperation(request, true);
	}

	@Override
	protected void restoreFromTrash(APIRequest request)
	{
		doTrashOperation(request, false);
	}

	@Override
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria)
	{
		return null;
	}

	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		Criteria toRet = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		// The extra criteria apply only when no new values are given and the record already holds
		// some. If the entity has an inactive field, its current ids are combined with the
		// inherited criteria.
		if( (thisEntityJSON == null || thisEntityJSON.isEmpty()) && currentValueInDB != null && !currentValueInDB.isEmpty() )
		{
			Field deleted = APIFrameworkUtil.getInactiveField(this.entity);
			if (deleted != null)
			{
				Field identifierField = EntityFields.getIdentifierField(this.entity);
				// 8: IN comparison on the identifier column
				Criteria crit2 = new Criteria( Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), currentValueInDB.toArray(), 8);
				toRet = APIFrameworkUtil.mergeCriteria(toRet, crit2, false);
			}
		}
		return toRet;
	}
	
	private void TransformFieldCriteria(JSONArray criteriaJSON)
	{
		for(Object obj: criteriaJSON)
		{
			JSONObject critObj = (JSONObject) obj;
			JSONArray valuesArr = critObj.optJSONArray("values");
			JSONArray parsedArray = new JSONArray();
			if(valuesArr!=null && valuesArr.length()>0)
			{
				for(Object valueObj : valuesArr)
				{
					if(valueObj instanceof JSONObject)
					{
						JSONObject valueJSON = (JSONObject)valueObj;
						if(valueJSON.has("id") && APIFrameworkUtil.isVariableRepresentation(valueJSON.getString("id")))
						{
							parsedArray.put(valueJSON.getString("id"));
						}
						else
						{
							parsedArray.put(valueJSON);
						}
					}
					else
					{
						parsedArray.put(valueObj);
					}
				}
				critObj.put("values", parsedArray );
			}
		}
	}
	
	public Entity getRefferedEntity(EntityBeanObject beanObj)
	{
		return entity;
	}

	/**
	 * Returns the filter to be retained for trash/restore operations.
	 * entities which needs restriction for the trash/restore operation must override this method to return the required filter
	 *
	 * @return filter name
	 *
	 */
	public String getTrashFilterName()
	{
		return "trash";
	}

	//To be overriden by entities for requiring tables to be included
	public List<String> getPreRequisiteTables(String tableName)
	{
		// Returns a new empty list each time.
		return new ArrayList<>();
	}

}
