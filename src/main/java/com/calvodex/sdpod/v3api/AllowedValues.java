/*
 * Holds an ordered list of allowed-value records, each a map, and renders them as JSON under the
 * entity name together with an image token. `list_info` and a response status are added when
 * present or enabled. Localisation turns each record into JSON and lets the inherited helpers add
 * "_translated_value". It then copies that value back into the map and hands all collected
 * translation keys to the API interface implementation in one call. Field pruning walks every
 * record, drops keys whose field is not permitted for the edition, and recurses into nested JSON
 * of referenced entities.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.utils.TranslationKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllowedValues extends ListResponse {
    /**
     * Order is the output order, and `addFirst` puts a record at index 0.
     */
    private List<HashMap<String, Object>> allowedValues = new ArrayList<>();
    private String imageToken;

    public AllowedValues(String entity) {
        super(entity);
    }

    public AllowedValues(String entity, ListInfo listInfo) {
        super(entity, listInfo);
    }

    public void addFirst(HashMap<String, Object> tempMap) {
        allowedValues.add(0, tempMap);
    }

    public void add(HashMap<String, Object> tempMap) {
        allowedValues.add(tempMap);
    }

    public List<HashMap<String, Object>> get() {
        return allowedValues;
    }

    public JSONObject getAllowedValuesAsJSON() {
        JSONObject resultJSON = new JSONObject();
        resultJSON.put(entityOrRelationshipName, allowedValues);
        // org.json drops a key put with a null value, so "image_token" is absent when no token was
        // set.
        resultJSON.put("image_token", getImageToken());
        return resultJSON;
    }

    public static JSONObject getAllowedValuesAsJSON(AllowedValues allowedValues) {
        // Uses the fixed key "allowed_values" rather than the entity name, and leaves out the
        // image token.
        return new JSONObject().put("allowed_values", allowedValues.get());
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation){
        JSONObject toRet = this.getAllowedValuesAsJSON();
        if(this.listInfo != null) {
            toRet.put("list_info", this.listInfo.getListInfo());
        }
        // The response status is appended only while this feature is switched off.
        if (!ExperimentalFeature.ALLOWEDVALUE_RESPONSE_STATUS.isEnabled()) {
            this.appendResponseObject(toRet, operation);
        }
        return toRet;
    }

    public String getImageToken() {
        return imageToken;
    }

    public void setImageToken(String imageToken) {
        this.imageToken = imageToken;
    }

    @Override
    public void appendLocalizedValues(Entity entity) {
        List<TranslationKey> keyList =new ArrayList<>();
        for(Map<String, Object> data: this.allowedValues){
            // The JSON is built from a copy of the map, so only "_translated_value" is carried
            // back; any other change the helper makes is lost.
            JSONObject jsonObject =new JSONObject(data);
            appendLocalizedValues(entity, jsonObject, keyList);
            if(jsonObject.has("_translated_value")){
                data.put("_translated_value", jsonObject.get("_translated_value"));
            }
        }
        ApiInterfaceUtil.getApiInterfaceImpl().setTranslatedValues(keyList);
    }

    public void appendLocalizedValuesForUDFAllowedValues(Field udfHolder){
        Field dynamicField = UDFValueHandler.getDynamicField(udfHolder, entityOrRelationshipName);
        List<TranslationKey> keyList =new ArrayList<>();
        JSONArray dataArray =new JSONArray();
        for(Map<String, Object> data: this.allowedValues){
            JSONObject jsonObject =new JSONObject(data);
            dataArray.put(jsonObject);
        }
        appendLocalizedValuesForUDFAllowedValues(dynamicField, dataArray, keyList);
        // Relies on `dataArray` matching `allowedValues` index for index. A record that gets no
        // "_translated_value" makes `get` throw a `JSONException`.
        for(int i=0;i<dataArray.length(); i++){
            HashMap<String, Object> allowedValue = allowedValues.get(i);
            allowedValue.put("_translated_value", dataArray.getJSONObject(i).get("_translated_value"));
        }
        ApiInterfaceUtil.getApiInterfaceImpl().setTranslatedValues(keyList);
    }

    @Override
    @Deprecated
    protected void removeEditionBasedFields(Entity entity) {
        // Passes true for skipInternal, so internal-field handling is skipped while edition checks
        // still run.
        removeInternalFields(entity, true);
    }

    private void removeInternalFields(Entity entity, boolean skipInternal) {
        for (HashMap<String,Object> allowedValue : allowedValues) {
            Set<String> keys = allowedValue.keySet();
            // Keys are gathered first and removed after the loop, because removing them while
            // iterating the key set would throw `ConcurrentModificationException`.
            List<String> keysToBeRemoved = new ArrayList<>();
            for (String key : keys) {
                Field field = EntityFields.getFieldByName(entity, key);
                // Keys that match no field of the entity are left in place.
                if (field == null) {
                    continue;
                }
                if (!field.isPermittedForEdition()) {
                    keysToBeRemoved.add(key);
                    continue;
                }
                if (field.getRefEntity() != null) {
                    Object value = allowedValue.get(key);
                    if(value instanceof JSONObject) {
                        removeInternalFields((JSONObject) value, field.getRefEntity(), skipInternal);
                        allowedValue.put(key, value);
                    }
                }
            }
            for (String key : keysToBeRemoved) {
                allowedValue.remove(key);
            }
        }
    }
}
