/*
 * Converts field values between stored and JSON forms and writes them into an EntityBeanObject.
 * getTransformedValue picks the export or display form based on the APIRequest bound to the
 * current thread in APIContext. putInJSONObject, putInJSONArray and putRefObjectForListView all
 * route the transformed value into the bean through the private put. Reference fields get a nested
 * partial bean, filled through the referenced entity's own transformer. Static helpers move
 * grouped fields under group-holder objects and build placeholder beans that hold only an
 * identifier. Hook methods either do nothing or allow by default, so subclasses can override them.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityTransformer {

    /**
     * Suffix used by putStringContentFromFile when the field defines no suffix of its own.
     */
    protected static final String STRING_FILE_SUFFIX = ".txt";
    protected Entity entity;

    public EntityTransformer(Entity entity) {
        this.entity = entity;
    }
    /**
     * Goes the opposite way from getTransformedValue: it turns incoming JSON into the form to
     * store, through FieldTypes.valueOf.
     */
    public Object getValueToStore(Field field, Object jsonValue) throws Exception
    {
        return FieldTypes.valueOf(field, jsonValue);
    }
    /**
     * Override only if needed.
     */
    public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception
    {
        // Null becomes JSONObject.NULL, so the key is still written and serializes as JSON null
        // instead of being dropped.
        if(value == null)
        {
            return JSONObject.NULL;
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Export requests get the field type's export form; other requests, and calls with no
        // request bound to the thread, get the display form.
        if(apiRequest != null && apiRequest.requestPolicy.export){
            return field.getFieldType().getValueForExport(value, field);
        }

        return field.getFieldType().getValueToDisplay(value, field);
    }

    /**
     * Override only if needed.
     */
    public String getTransformedValueForMail(Field field, Object value) throws Exception {
        // Returns plain text for mail. Null and JSON null give an empty string; with no field
        // there is no type to format by, so the value's toString is used.
        if(value == null || value == JSONObject.NULL ){
            return "";
        } else if(field == null){
            return value.toString();
        }

        // Date-like and enum values may arrive already transformed as JSON objects. display_value
        // is preferred; if only value is present, it is rendered again through getValueToDisplay
        // and that result's display_value is taken. For example, {"value": x} yields the display
        // form of x, and an object with neither key yields its toString.
        if (field.getFieldType()==FieldType.DATETIME || field.getFieldType()==FieldType.DATE || field.getFieldType()==FieldType.DATESTAMP || field.getFieldType()==FieldType.ENUM) {
            if (value instanceof JSONObject dateObj && dateObj != null) {
                if(dateObj.has("display_value")){
                    return dateObj.get("display_value").toString();
                } else if(dateObj.has("value")){
                    value = dateObj.get("value");
                    JSONObject displayObj =(JSONObject) field.getFieldType().getValueToDisplay(value, field);
                    return displayObj.get("display_value").toString();
                }
                return value.toString();
            } else {
                return value.toString();
            }
        } else if(FieldType.COST.equals(field.getFieldType())){
            // For cost objects, the secondary currency's display_value takes priority over the
            // primary display_value.
            if (value instanceof JSONObject costFieldObj && costFieldObj != null) {
                if (costFieldObj.has("secondary_currency")) {
                    return costFieldObj.optJSONObject("secondary_currency").getString("display_value");
                }
                return costFieldObj.getString("display_value");
            } else {
                return value.toString();
            }
        }else{
            // Any other type uses the field type's text formatting for history or mail, then
            // toString.
            value = field.getFieldType().getTextFormattedValueForHistoryOrMail(value, field);
        }
        return value.toString();
    }

    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception
    {
        // When the request comes from a client, password fields are skipped entirely, so the key
        // is absent from the bean rather than null.
        if(field.getFieldType() == FieldType.PASSWORD){
            APIRequest request = APIContext.getAPIRequest();
            if(request!=null && request.requestPolicy.fromClient){
                return;
            }
        }
        value = getTransformedValue(field, value, listInfo);
        put(entityJSON, field, value, listInfo);
    }

    /**
     * Single write point for all put paths; listInfo is accepted but not used here.
     */
    private void put(EntityBeanObject entityJSON, Field field, Object transformedValue, ListInfo listInfo) throws Exception
    {
        entityJSON.put(field, transformedValue);
    }

    /**
     * Builds a nested reference object one field at a time. Each call adds fieldInRefEntity to the
     * bean stored under currentField, so repeated calls for the same currentField accumulate into
     * one partial bean.
     */
    public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception
    {
        // Once a reference has been set to null, for example by a null identifier on an earlier
        // call, later fields for it are ignored.
        if(entityJSON.has(currentField) && entityJSON.isNull(currentField)){
            return;
        }
        // A null identifier means there is no referenced row, so the whole reference becomes null.
        if(fieldInRefEntity.isIdentifier() && value == null)
        {
            put(entityJSON, currentField, JSONObject.NULL, listInfo);
            return;
        }
        EntityBeanObject refBean = null;
        if(entityJSON.has(currentField))
        {
            refBean = entityJSON.getEntityBeanObject(currentField);
        }
        // The first field seen for this reference creates a new bean. It is marked partial and not
        // filled, with a matching transient flag.
        if(refBean == null)
        {
            refBean = refEntity.getNewBeanObject();
            refBean.setPartialObject(true);
            refBean.setNotFilled(true);
            refBean.setTransientValue("NOT_FILLED_REF_OBJECT", "true");
        }
        // The referenced entity's own transformer formats the value, so that entity's field rules
        // apply, such as skipping passwords.
        refEntity.getTransformer().putInJSONObject(refBean, fieldInRefEntity, value, listInfo);
        put(entityJSON, currentField, refBean, listInfo);
    }

    /**
     * Appends rather than replaces. The array is created on the first call, and a JSONArray result
     * is flattened element by element: existing [a] plus transformed [b,c] gives [a,b,c]. A
     * scalar, including JSONObject.NULL, is appended as one element.
     */
    public void putInJSONArray(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception
    {
        Object transformedValue = getTransformedValue(field, value, listInfo);
        JSONArray jsonArr = entityJSON.optJSONArray(field);
        if(jsonArr == null)
        {
            jsonArr = new JSONArray();
            entityJSON.put(field, jsonArr);
        }
        if(transformedValue instanceof JSONArray valueArray)
        {
            for(int i=0; i<valueArray.length(); i++)
            {
                Object valueObject = valueArray.get(i);
                jsonArr.put(valueObject);
            }
        }
        else
        {
            jsonArr.put(transformedValue);
        }
    }


    /**
     * Hook that receives the whole finished bean; the default does nothing.
     */
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {};

    public static void putFieldsIntoGroupHolder(EntityBeanObject entityJSON, Entity entity)
    {
        HashMap<String, ArrayList<Field>> fieldGroupMap = EntityFields.getGroupFieldsWithGroupName(entity);
        putFieldsIntoGroupHolder(entityJSON, entity, fieldGroupMap);
    }
    /**
     * For each group whose same-named field is a group holder, member fields present at the top
     * level are moved into a new object under the group name. For example, city and zip in group
     * address become {"address":{"city":..,"zip":..}}. Absent members are not added, and the group
     * object is written even when it ends up empty.
     */
    public static void putFieldsIntoGroupHolder(EntityBeanObject entityJSON, Entity entity, HashMap<String, ArrayList<Field>> fieldGroupMap)
    {
        Set<Map.Entry<String, ArrayList<Field>>> entrySet = fieldGroupMap.entrySet();
        for(Map.Entry<String, ArrayList<Field>> entry: entrySet)
        {
            String group = entry.getKey();
            if(!EntityFields.getFieldByName(entity, group).isGroupHolder()) // skip groups whose field is not a group holder
            {
                continue;
            }
            List<Field> fields = entry.getValue();
            JSONObject groupObj = new JSONObject();
            for(Field field: fields)
            {
                String fieldName = field.getName();
                if(entityJSON.has(fieldName))
                {
                    groupObj.put(fieldName, entityJSON.opt(fieldName));
                    entityJSON.remove(fieldName);
                }
            }
            entityJSON.put(group, groupObj);
        }
    }

    /**
     * Placeholder bean holding only the identifier, as a string, and marked partial and not
     * filled; refEntityId must not be null because toString is called on it.
     */
    public static JSONObject getInMemoryEntityBeanObject(Entity refEntity, Long refEntityId) throws Exception
    {
        EntityBeanObject eob = refEntity.getNewBeanObject();
        Field identifier = EntityFields.getIdentifierField(refEntity);
        eob.put(identifier.getName(), refEntityId.toString());
        eob.setPartialObject(true);
        eob.setNotFilled(true);
        return eob;
    }
    public JSONObject getRefEntityPartialData(Entity refEntity, Long refEntityId) throws Exception
    {
        return APIFrameworkUtil.getRefEntityPartialData(refEntity, refEntityId);
    }

    public void putHTMLDescription(DataObject dobj, EntityBeanObject entityJSON, Field field, Long entityId, Object dbHtmlContent) throws Exception {
        // The file suffix defaults to "_<field name>.html", for example "_description.html".
        String htmlSuffix = (field.getSuffix()!=null ? field.getSuffix() : "_" + field.getName() +".html") ;
        String desc = ApiInterfaceUtil.getApiInterfaceImpl().getDescriptionFromFile(dobj, field, field.getDfsModuleName(),htmlSuffix, entityId);
        // An empty string from the file lookup means no stored content, so the value falls back to
        // dbHtmlContent, or to JSON null when that is null too.
        if ("".equals(desc)) {
            put(entityJSON, field, dbHtmlContent != null ? dbHtmlContent : JSONObject.NULL, null);
        } else {
            put(entityJSON, field, desc,null);
        }
    }

    /**
     * The file name is "<id>_<field name><suffix>"; for example, id 42 and field notes give
     * "42_notes.txt". Null content is stored as an empty string, and nothing is written when
     * entityId is null.
     */
    public void putStringContentFromFile(EntityBeanObject entityJSON,  Field field, Long entityId) throws Exception{
        if(entityId != null) {
            String fileName = entityId+"_"+field.getName();
            String suffix = field.getSuffix() == null ? STRING_FILE_SUFFIX : field.getSuffix();
            fileName = fileName + suffix;
            String content = ApiInterfaceUtil.getApiInterfaceImpl().getStringContentFromFile(field.getDfsModuleName(), entityId, fileName);
            put(entityJSON, field, content != null ? content : "", null);
        }
    }

    /**
     * Returns the first value of the field's column, or null when the DataObject has no rows table
     * for it.
     */
    public Object getValueFromDOForField(Field field, DataObject dobj) throws Exception
    {
        Object obj = null;
        if(dobj.containsTable(field.getTableName())) {
            obj = dobj.getFirstValue(field.getTableName(), field.getColumnName());
        }
        return obj;
    }
    /**
     * Hook run before list rendering; the default does nothing.
     */
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {
    }

    /**
     * The default permits every field for every operation.
     */
    public boolean doFieldAuthorizationCheck(Field field, EntityOperation operation, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception
    {
        return true;
    }
}
