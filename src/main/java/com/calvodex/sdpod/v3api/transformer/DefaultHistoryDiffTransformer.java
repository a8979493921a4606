/*
 * Rewrites one history-diff record, which names a changed field and holds its previous and current
 * values, into API output form. transformEntityJSON picks the entity to resolve the field against,
 * which is the grandparent navigation entity or a replacement supplied by getEntityForHistoryDiff.
 * It then resolves the field and converts both values through getTransformedValue, and two
 * protected hooks let subclasses change this.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultHistoryDiffTransformer extends EntityTransformer {

	public DefaultHistoryDiffTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		if(value == null) {
			return JSONObject.NULL;
		}
		if(field.getFieldType() != FieldType.MULTI_SELECT) {
			return super.getTransformedValue(field, value, listInfo);
		}
		return value;
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		Field field = null;
		// The entity whose history is listed sits two navigation levels above the diff records.
		NavigationInfo parentInfo = navInfo.getGrandParentInfo();
		Entity parentEntity = parentInfo.getParentEntity();
		if(parentEntity.getHistoryField() != null) {
			Long historyId = entityJSON.getEntityBeanObject(parentEntity.getHistoryField()).getId();
			if(historyId != null) {
				// The history rows come from the list's filter-by value, which must parse as a
				// JSON array of objects; a null match is still passed to the hook.
				JSONObject historyJSON = getHistoryJSONForId(historyId, new JSONArray(listInfo.getFilterBy()), navInfo);
				Entity historyEntity = getEntityForHistoryDiff(historyJSON, navInfo);
				if(historyEntity != null) {
					parentEntity = historyEntity;
				}
			}
		}
		String fieldOrColName = entityJSON.getString("field");
		Object prevValue = entityJSON.opt("previous_value");
		Object currValue = entityJSON.opt("current_value");
		Boolean isEncrypted = entityJSON.optBoolean("is_encrypted");
		// The entity's flag decides whether "field" holds a field name or a column name.
		if(parentEntity.isFieldNameInHistoryDiff()) {
			field = EntityFields.getFieldByName(parentEntity, fieldOrColName);
		} else {
			field = EntityFields.getFieldByColumnName(parentEntity, fieldOrColName);
		}
		if(field == null) {
			// Names of the form "<udf holder>.<field>" refer to dynamic fields
			String[] fNames = fieldOrColName.split("\\.");
			// Only the first two dot-separated parts are used, so "a.b.c" looks up dynamic field
			// "b" in holder "a"; a name without a dot stays unresolved.
			if(fNames.length > 1) {
				fieldOrColName = fNames[1];
				List<Field> udfHolders = EntityFields.getUDFHolderFields(parentEntity);
				labelHolder:
				for (Field udfHolder : udfHolders) {
					if(udfHolder.getName().equals(fNames[0])) {
						field = UDFValueHandler.getDynamicField(udfHolder, fieldOrColName);
						break labelHolder;
					}
				}
			}
		}
		// Unresolved fields are written back under their raw name, or the part after the dot, and
		// their values are only decrypted, not transformed.
		if(field == null) {
			entityJSON.put("field", fieldOrColName);
			if(isEncrypted){
				if(prevValue != null){
					prevValue = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(prevValue.toString(),null);
				}
				if(currValue != null){
					currValue = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(currValue.toString(),null);
				}
			}
			entityJSON.put("previous_value", prevValue);
			entityJSON.put("current_value", currValue);
		} else {
			if (field instanceof DynamicField) {
				entityJSON.put("field", field.getDisplayValue());
				entityJSON.put("field_key", ((DynamicField) field).getUdfHolder().getName() + "." + field.getName());
			} else {
				entityJSON.put("field", field.getName());
			}
			if (prevValue == null || prevValue == JSONObject.NULL) {
				prevValue = JSONObject.NULL;
			} else {
				Object temp = getTransformedValue(field, prevValue, null);
				// With the hook on, a value that transforms to null keeps its raw stored form
				// instead.
				if(returnIDForDeletedValue()){
					prevValue = (temp == null || temp == JSONObject.NULL)?prevValue:temp;
				}else{
					prevValue = temp;
				}
			}
			if(currValue == null || currValue == JSONObject.NULL){
				currValue = JSONObject.NULL;
			}else {
				Object temp = getTransformedValue(field, currValue, null);
				if(returnIDForDeletedValue()){
					currValue = (temp == null || temp == JSONObject.NULL)?currValue:temp;
				}else{
					currValue = temp;
				}
			}
			entityJSON.put("previous_value", prevValue);
			entityJSON.put("current_value", currValue);
			// Only records with a resolved field lose their id and is_encrypted keys.
			entityJSON.remove("id");
			entityJSON.remove("is_encrypted");
		}
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
	}

	protected boolean returnIDForDeletedValue(){
	    return false;
    }

	/**
	 * Returning null keeps the grandparent entity.
	 */
	protected Entity getEntityForHistoryDiff(JSONObject historyJSON, NavigationInfo navInfo) {
		return null;
	}

	private JSONObject getHistoryJSONForId(Long historyId, JSONArray histories, NavigationInfo navInfo) {
		for (Object history : histories) {
			JSONObject historyJSON = (JSONObject) history;
			// Each element must be a JSONObject with a numeric value under the parent navigation
			// entity's identifier field; the first match wins, and null means none matched.
			if (historyId.equals(historyJSON.getLong(EntityFields.getIdentifierField(navInfo.getParentEntity()).getName()))) {
				return historyJSON;
			}
		}
		return null;
	}
}
