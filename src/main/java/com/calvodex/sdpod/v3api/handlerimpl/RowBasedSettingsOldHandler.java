/*
 * Reads and updates settings kept as several rows of one settings table, selected by a list of
 * keys. getEntityDO loads the rows whose key column matches that list, and convertToJSONList turns
 * each row into a bean. convertToDO writes input values onto the loaded row with the same
 * identifier. saveSettings loads, validates, converts and updates inside a transaction, then reads
 * the rows again for the response. getSettings only reads.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.SettingsAPIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class RowBasedSettingsOldHandler extends SettingsAPIHandler
{
	public RowBasedSettingsOldHandler(SettingsEntity entity)
	{
		super(entity);
	}
	
	protected static final Logger LOGGER = Logger.getLogger(RowBasedSettingsOldHandler.class.getName());

	@Override
	protected EntityBeanObject convertToJSON(DataObject dobj) throws Exception 
	{
		return null;
	}
	
	/**
	 * Builds one bean per row of the settings table, in the row iterator's order. Every entity
	 * field goes to the transformer, null values included. An object with no rows in that table
	 * gives an empty list.
	 */
	protected List<EntityBeanObject> convertToJSONList(DataObject dobj) throws Exception 
	{
		List<EntityBeanObject> entityJSONs = new ArrayList<EntityBeanObject>();
		List<Field> fields = EntityFields.getFields(entity);
		EntityTransformer transformer = entity.getTransformer();
		for(Iterator iter=dobj.getRows(entity.getSettingsTableName());iter.hasNext();) {
			EntityBeanObject entityJSON = EntityBeanObject.getNewBeanObject(entity);
			Row row = (Row)iter.next();
			for(Field field:fields) {
				Object value = row.get(field.getColumnName());
				if(value != null) {
					transformer.putInJSONObject(entityJSON, field, value, null);
				} else {
					transformer.putInJSONObject(entityJSON, field, null, null);
				}	
			}
			entityJSONs.add(entityJSON);
		}		
		return entityJSONs;
	}
	
	/**
	 * Expects an array under the entity name, and each element must carry the identifier field
	 * plus the fields to change. Each element is matched to a loaded row by identifier equality,
	 * and the identifier itself is never written. If no row has that identifier, this throws 4001
	 * with the value. If the identifier key is missing, JSONObject.get throws. saveSettings calls
	 * this before writing, so any exception here stops the update and the commit.
	 */
	protected DataObject convertToDO(DataObject dobj, JSONObject inputJSON) throws Exception 
	{
		JSONArray arr = inputJSON.optJSONArray(entity.getName());
		if(arr != null)
		{
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject obj = arr.getJSONObject(i);
				Field identifierField = EntityFields.getIdentifierField(entity);
				Criteria searchCriteria = new Criteria(Column.getColumn(entity.getSettingsTableName(),
													identifierField.getColumnName()), obj.get(identifierField.getName()), QueryConstants.EQUAL);
				Row searchRow = dobj.getRow(entity.getSettingsTableName(), searchCriteria);
				if (searchRow == null)
				{
					throw new SDPAPIException(4001, obj.get(identifierField.getName()).toString());
				}
				Iterator<String> keys = obj.keys();
				while (keys.hasNext())
				{
					String fieldName = keys.next();
					Field field = EntityFields.getFieldByName(entity, fieldName);
					if(! field.isIdentifier())
					{
						Object valueToSet = obj.get(field.getName());
						// Converts the raw JSON value to the field's type before it is set on the
						// row.
						valueToSet = FieldTypes.valueOf(field, valueToSet);
						searchRow.set(field.getColumnName(), valueToSet);
					}
				}
				dobj.updateRow(searchRow);
			}//ends loop arr
		}		
		else// when no records to edit are given (in update)
		{
		   // With no array under the entity name, the error carries the input's first key instead
		   // of an identifier value.
		   throw new SDPAPIException(4001, inputJSON.keys().next());
		}
		return dobj;
	}	
	
	protected void validateInputData(JSONObject inputJSON, DataObject newDO, DataObject oldDO) throws Exception
	{
		// no validation for row based settings
	}
	
	/**
	 * The entity's settings name is cast to a JSONArray of key strings. Each string becomes a
	 * value of an IN criterion on the key column, and applyCriteria can narrow that criterion
	 * before the table is read.
	 */
	@Override
	protected DataObject getEntityDO() throws Exception 
	{
		JSONArray settingArray=(JSONArray) entity.getSettingsName();// keys of the row based records to fetch
		List<String>	settingList=new ArrayList<String>();
		 
                if(settingArray != null)
		    {
			  for(int i=0;i<settingArray.length();i++)
			    {
				String criteriaValue=settingArray.getString(i);
				settingList.add(criteriaValue);
			    }
		    }
		
		Criteria crit = new Criteria(Column.getColumn(entity.getSettingsTableName(), 
																												entity.getKeyColumnName()), 
																												settingList.toArray(new String[settingList.size()]), QueryConstants.IN);
		crit = applyCriteria(crit);
		return DataAccessUtil.getInstance().get(entity.getSettingsTableName(),crit);
	}

	/**
	 * Edits a clone while the original is frozen. validateInputData gets both before any input is
	 * applied. The transaction starts only after validation. Every exception is logged and
	 * recorded as a failure instead of being thrown. commitTxn runs only if all steps succeed, and
	 * finally ends the transaction and attaches the messages.
	 */
	@Override
	public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception 
	{
		EntityMessages messages = new EntityMessages();
		APIRequest apiRequest = APIContext.getAPIRequest();
		try
		{
			JSONObject inputJSON = inputData.getInputJSON();
			
			// Get settings DO
			DataObject oldDO = getEntityDO(); 
			// Clone the old DO for processing
			DataObject newDO =  (DataObject) oldDO.clone();
			((WritableDataObject)oldDO).makeImmutable();
			
			// Validate the input data
			validateInputData(inputJSON, newDO, oldDO);
			
			apiRequest.beginTxn();
			
			// Input -> settings DO
			convertToDO(newDO, inputJSON);
			
			// DO -> DB
			DataAccessUtil.getInstance().update(newDO);

			// DO -> Rest API response
			Iterator<EntityBeanObject> iter = getSettingsList().iterator();
			// Each bean comes from a fresh read of the table, so the response shows what was
			// stored rather than the input.
			while (iter.hasNext())
			{
				er.setData(iter.next());
			}
			
			apiRequest.commitTxn();
		} 
		catch (Exception apiex)
		{
			LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
			messages.addFailure(apiex);
		}
		finally
		{
			apiRequest.endTxn();
			er.addMessages(messages);
		}
		
	}
	
	/**
	 * Opens no transaction and logs nothing, and the messages are attached whether the read
	 * succeeds or fails.
	 */
	@Override
	public void getSettings(EntityOrRelationshipResponse er) throws Exception
	{
		EntityMessages messages = new EntityMessages();
		
		try
		{
			Iterator<EntityBeanObject> iter = getSettingsList().iterator();
			while (iter.hasNext())
			{
				er.setData(iter.next());
			}
			er.addMessages(messages);
		}
		catch (Exception apiex)
		{
			messages.addFailure(apiex);
			er.addMessages(messages);
		}
	}

	@Override
	public void deleteSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception 
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
    /**
     * Reads the database on every call instead of reusing a loaded object.
     */
    private List<EntityBeanObject> getSettingsList() throws Exception 
	{
		DataObject dobj = getEntityDO(); 
		return convertToJSONList(dobj);
	}

        /**
         * Each APIRequest overload creates a response named after the request's entity, or unnamed
         * if there is none. It then delegates and stores the response on the request. The delete
         * delegate throws, so request.er is not set for deletes.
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

}
