/*
 * Base for streaming an entity's records into an export format: the caller runs startConversion
 * once, convertBeanObject for each record, and endConversion once to finish and close output. Each
 * record first has fields the user may not see or edit stripped, then the subclass writes it.
 * Helpers resolve dotted field paths through custom-field holders, groups and referenced entities
 * to a display string, logging errors and returning empty text rather than throwing.
 */
package com.calvodex.sdpod.v3api.exim.converter;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JSON2NConverter {
	
	protected Entity entity;
	protected OutputStream outputStream;
	protected List<String> fields;
	protected static final Logger LOGGER = Logger.getLogger(JSON2NConverter.class.getName());
	
	
	public JSON2NConverter(Entity entity, OutputStream outputStream,List<String> fields ) { 
		this.outputStream = Objects.requireNonNull(outputStream);
		this.entity = entity;
		// With no field list given, every field of the entity except those marked standalone CRUD
		// is exported, in the order EntityFields returns them.
		if(fields == null || fields.isEmpty()) {
			this.fields = new ArrayList<>();
			for(Field field : EntityFields.getFields(this.entity)) {
				if(!field.isStandaloneCRUD()) {
					this.fields.add(field.getName());
				}
			}
		}
		else {
			this.fields = fields;
		}
	}
	
	public abstract void startConversion() throws IOException;
	
	public void convertBeanObject(EntityBeanObject beanObject) {
		// Passing false strips internal and user-forbidden fields, as well as fields not permitted
		// for edition, before the subclass sees the record.
		removeInternalFields(beanObject, entity, false);
		convertJSON(beanObject);
	}
	
	public abstract void convertJSON(EntityBeanObject beanObject);
	
	public void endConversion() throws IOException {
		outputStream.close();
	}
	
	protected String getDisplayNameForField(String fieldName) {
		String toReturn = fieldName;
		try {
			// Any failure, including a handler that is not a PreDefaultEntityHandler, is logged
			// and the raw field name is used.
			PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entity.getHandlerInstance();
			toReturn = handler.getDisplayNameForField(fieldName);
			if(toReturn == null || toReturn.isEmpty()) {
				toReturn = fieldName;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "error while get field display name ", e);
		}
		return toReturn;
	}
	
	protected String getValueToExport(Field field, EntityBeanObject beanObject) {
		Object value;
		switch(field.getFieldType()) {
		// These types hold an object whose display_value is exported instead of the raw value.
		case DATE :
		case DATETIME : 
		case COST : 
		case TIMEDIFF : 
		case SEQUENCE_NUMBER : 
		case DATESTAMP : 
		case ENUM : 
			value = beanObject.optJSONObject(field);
			if(value != null) {
				value = ((JSONObject)value).optString("display_value");
			}
			break;
			default : 
				value = beanObject.opt(field);
		}
		// A JSON null value exports as an empty string.
		if (JSONObject.NULL.equals(value)) {
			return "";
		}
		return String.valueOf(value);
		
	}
	
	protected String getValueFromJSON(Entity entity ,EntityBeanObject beanObject, String fieldName) {
		String[] tokens;

		String toReturn = "";
		try {
			// A path such as requester.name splits into the first field and the rest. Custom-field
			// holders and groups consume one more token to pick the inner field. A remaining token
			// on a field with a referenced entity recurses into that record.
			tokens = fieldName.split("\\.",2);

			Field field = EntityFields.getFieldByName(entity, tokens[0]);
			if(field.isUDFFieldHolder()) {
				tokens = tokens[1].split("\\.",2);
				field = UDFValueHandler.getDynamicField(field, tokens[0]);
			}
			else if(field.isGroupHolder()) {
				tokens = tokens[1].split("\\.",2);
				field = EntityFields.getFieldFromGroup(entity, field, tokens[0]);
			}
			if(field != null ) { 
				if(tokens.length > 1 && field.getRefEntity() != null) {
					EntityBeanObject refBean = beanObject.getEntityBeanObject(field);
					// A null reference leaves the value empty.
					if(!JSONObject.NULL.equals(refBean)) {
						toReturn = getValueFromJSON(field.getRefEntity(), refBean, tokens[1]);	
					}
					
				}
				else {
					toReturn = getValueToExport(field, beanObject);
				}
			}
			
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "error while get field value from json", e);
		}
		return toReturn;
	}
	
	protected void removeInternalFields(JSONObject obj, Entity entity, boolean skipInternal) {
		if(entity == null || obj == null) {
			return;
		}
		Iterator keys = obj.keys();
		List<String> keysToBeRemoved = new ArrayList<>();
		while(keys.hasNext()) {
			
			String fieldName = keys.next().toString();
			Field field = EntityFields.getFieldByName(entity, fieldName);
			// Keys that match no field of the entity are left in place untouched.
			if(field == null) {
				continue;
			}
			
			Entity refEntity = field.getRefEntity();
			// By operator precedence, a field not permitted for edition is removed even when
			// skipInternal is true; internal and user-forbidden fields are removed only when it is
			// false.
			if(!skipInternal && (field.isInternal() || !field.isPermittedForUser()) || !field.isPermittedForEdition()) {
				keysToBeRemoved.add(fieldName);
				continue;
			}
			
			if(refEntity != null) {
				if(field.isCollection()) {
					obj.put(fieldName, removeFieldFromCollection(obj.optJSONArray(fieldName), refEntity, skipInternal));
				}
				else {
					JSONObject refObj  = obj.optJSONObject(fieldName);
					if(refObj != null && refObj.length() > 0){
						removeInternalFields(refObj, refEntity, skipInternal);
						obj.put(fieldName, refObj);
					}
				}
				
			}
			else if (field.isGroupHolder()) {
				JSONObject groObj  = obj.optJSONObject(fieldName);
				if(groObj != null && groObj.length() > 0) {
					// Group members are looked up on the same entity as the holder.
					removeInternalFields(groObj, entity, skipInternal);
					obj.put(fieldName, groObj);
				}
			}
			
		}
		
		// Removal waits until iteration ends so the key iterator is not disturbed.
		for(String key : keysToBeRemoved) {
			obj.remove(key);
		}
		
	}
	
	/**
	 * Builds a new array with each element cleaned against the referenced entity; a null array
	 * returns null and a null entity returns the input unchanged.
	 */
	protected JSONArray removeFieldFromCollection(JSONArray arr, Entity refEntity,boolean skipInternal) {
		if(arr == null) {
			return null;
		}
		if(refEntity ==  null ) {
			return arr;
		}
		int len = arr.length();
		JSONArray toRet = new JSONArray();
		for(int i=0; i < len; i++) {
			JSONObject obj = arr.optJSONObject(i);
			removeInternalFields(obj, refEntity, skipInternal);
			toRet.put(obj);
		}
		return toRet;
		
	}

}
