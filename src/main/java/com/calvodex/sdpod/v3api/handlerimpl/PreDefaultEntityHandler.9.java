package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    protected Map<String, String> historyColumns = new HashMap<>();

    private List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception {
        EntityBeanObject partialObj = getPartialFieldsForParentHistory(newdo); //To get partial fields in parent history

        Long userId = APIContext.getLoggedInUserId();
        String historyTable = entity.getHistoryTable();
        String hisdiff = entity.getHistoryDiffTable();
        Row r = null;

        if (operation.equals("delete") || (operation.equals("edit") && historyDiffValues.isEmpty())) {
            // no history row for delete or for an edit without changes
        } else {
            r = new Row(historyTable);
            fillHistoryRow(r, operation, userId, desc, newdo, partialObj, entityIDMap, null);
            r.set(entity.getHistoryFKCol(), id);

            newdo.addRow(r);
        }

        // Diff rows are written only when the entity has a diff table and an old object to compare
        // against.
        if (hisdiff != null && olddo != null) {
            for (FieldDiff fieldDiff : historyDiffValues) {
                String fieldOrColName = fieldDiff.getFieldOrColName();
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();

                Row diffRow = new Row(hisdiff);
                diffRow.set("COLUMNNAME", fieldOrColName);

                Field diffField = getFieldForHistoryCol(entity, fieldOrColName);
                diffRow.set("PREV_VALUE", getFieldValueForHistory(entity, diffField, oldVal));
                diffRow.set("CURRENT_VALUE", getFieldValueForHistory(entity, diffField, newVal));
                // Links each diff row to the history row added above, so the history row must be
                // built before this loop runs.
                diffRow.set("HISTORYID", r.get("HISTORYID"));

                if (diffField != null) {
                    List<String> columns = diffRow.getColumns();
                    // Only diff tables that carry this column get the encryption flag.
                    if (columns.contains("ISENCRYPTED")) {
                        diffRow.set("ISENCRYPTED", diffField.isEncrypted());
                    }
                }
                newdo.addRow(diffRow);
            }
        }

        return historyDiffValues;
    }


    protected EntityBeanObject getDiffBean(Field diffField, String fieldOrColName, String udfHolder, Object oldVal, Object newVal, boolean isEncrypted) throws Exception {
        EntityBeanObject historyDiffBean = EntityBeanObject.getNewBeanObject(diffField.getRefEntity());

        // Tracking is on only around the puts below and is turned off before the bean is returned.
        historyDiffBean.trackUserGivenJSONKeys(true);

        historyDiffBean.put("field", fieldOrColName);
        historyDiffBean.put("previous_value", oldVal);
        historyDiffBean.put("current_value", newVal);
        historyDiffBean.put("is_encrypted", isEncrypted);
        historyDiffBean.trackUserGivenJSONKeys(false);

        return historyDiffBean;
    }

    protected EntityBeanObject getHistoryBean(Field historyField, String operation, Long userId, String desc, DataObject oldDo, DataObject newDo, DataObject childDo, EntityBeanObject partialObj, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception {
        Entity history = historyField.getRefEntity();
        EntityBeanObject historyBean = EntityBeanObject.getNewBeanObject(history);

        historyBean.trackUserGivenJSONKeys(true);

        // The history entity must expose a "by" field, and userId must be non-null or toString
        // throws.
        EntityBeanObject userBean = EntityBeanObject.getNewBeanObject(history.getFieldByName("by").getRefEntity());
        userBean.put("id", userId.toString());
        historyBean.put("by", userBean);
        historyBean.put("operation", operation);
        historyBean.put("description", desc);

        historyBean.trackUserGivenJSONKeys(false);

        // A null result means the history entity has no diff field, and then the diff array is
        // omitted.
        Field diffField = EntityFields.getFieldByName(historyField.getRefEntity(), entity.getHistoryDiffField());

        if (historyDiffValues != null && diffField != null && entity.getHistoryDiffTable() != null) {
            JSONArray diffArray = new JSONArray();
            for (FieldDiff fieldDiff : historyDiffValues) {
                String fieldOrColName = fieldDiff.getFieldOrColName();
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                Field dField = getFieldForHistoryCol(entity, fieldOrColName);
                String udfHolder = fieldDiff.getUDFHolder();
                if(udfHolder != null) {
                    // A UDF column is keyed through its holder, for example holder "h" and field
                    // "f" give "h.f". The plain name is still used for the field lookup above.
                    fieldOrColName = udfHolder + "."+ fieldOrColName;
                }
                EntityBeanObject diffBean = getDiffBean(diffField, fieldOrColName, udfHolder, getFieldValueForHistory(entity, dField, oldVal), getFieldValueForHistory(entity, dField, newVal), dField != null && dField.isEncrypted());
                diffArray.put(diffBean);
            }

            historyBean.put(entity.getHistoryDiffField(), diffArray);
        } else if (isSubEntityHistoryDiffNeeded() && (operation.endsWith("delete") || operation.endsWith("add")) && partialObj != null && entity.getHistoryDiffTable() != null) {
            Iterator iter = partialObj.keys();
            JSONArray diffArray = new JSONArray();
            Entity childEntity = Entity.getByName(partialObj.getEntityOrRelationName());
            while (iter.hasNext()) {
                String key = iter.next().toString();
                Field field = EntityFields.getFieldByName(childEntity, key);
                if (field != null) {
                    EntityBeanObject historyDiffBean;
                    if(operation.endsWith("delete")) {
                        historyDiffBean = getDiffBean(diffField, childEntity.isFieldNameInHistoryDiff() ? key : field.getColumnName(), null, getFieldValueForHistory(childEntity, field, partialObj.get(key)), null, field.isEncrypted());
                    } else {
                        historyDiffBean = getDiffBean(diffField, childEntity.isFieldNameInHistoryDiff() ? key : field.getColumnName(), null, null, getFieldValueForHistory(childEntity, field, partialObj.get(key)), field.isEncrypted());
                    }
                    diffArray.put(historyDiffBean);
                }
            }
            historyBean.put(entity.getHistoryDiffField(), diffArray);
        }
        return historyBean;
    }

    /**
     * Default keeps child add and delete from producing diff entries. Subclasses return true to
     * enable them.
     */
    protected boolean isSubEntityHistoryDiffNeeded() {
        return false;
    }

    protected EntityBeanObject getHistoryBeanForChildOperation(Field historyField, String operation, Long userId, String desc, DataObject oldDo, DataObject newDo, DataObject childDo, EntityBeanObject partialObj, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues, NavigationInfo info) throws Exception {
        APIHandler handler = info.getRefField().getRefEntity().getHandlerInstance();
        // The referenced entity's handler must extend this class, or this cast throws
        // ClassCastException.
        return ((PreDefaultEntityHandler) handler).getHistoryBean(historyField, operation, userId, desc, oldDo, newDo, childDo, partialObj, entityIDMap, historyDiffValues);
    }

    /**
     * Looks a name up as a field name or a column name, whichever the entity records in its diffs,
     * then falls back to UDF holders. Any lookup failure is logged and yields null, so callers
     * keep the raw value.
     */
    private Field getFieldForHistoryCol(Entity entity, String fieldName) {
        try {
            Field diffField = null;
            if(entity.isFieldNameInHistoryDiff()) {
                diffField = EntityFields.getFieldByName(entity, fieldName);
            } else {
                diffField = EntityFields.getFieldByColumnName(entity, fieldName);
            }

            if(diffField == null){
                diffField = getDynamicField(fieldName);
            }

            return diffField;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex, () -> String.format("Exception in getting history value for field: %s", fieldName));
            return null;
        }
    }

    /**
     * A null field or a formatting failure returns the value unchanged.
     */
    private Object getFieldValueForHistory(Entity entity, Field field, Object value) {
        try {
            if (field == null) {
                return value;
            }

            return field.getFieldType().getTextFormattedValueForHistoryOrMail(value, field);
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, ex, () -> String.format("Exception in getting history value for field: %s", field));
            return value;
        }
    }

    protected JSONArray getJSONForHistoryDiff(String operationName, List<FieldDiff> differingFieldValues) throws Exception {
        JSONArray arr = new JSONArray();
        for (FieldDiff diff : differingFieldValues) {
            String fieldOrColName = diff.getFieldOrColName();
            Object oldVal = diff.getOldValue();
            Object newVal = diff.getNewValue();

            // Passes the new value before the old one to match the parameter order of
            // getJSONForDiffRow.
            JSONObject diffRow = getJSONForDiffRow(fieldOrColName, newVal, oldVal);
            if(diffRow != null) {
                arr.put(diffRow);
            }
        }
        return arr;
    }


    /**
     * Reads only partial fields whose table exists in newdo, taking the first row's value for
     * each.
     */
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
        EntityBeanObject partialObject = EntityBeanObject.getNewBeanObject(entity);
        List<Field> partialFields = EntityFields.getPartialFields(entity);

        for (Field field : partialFields) {
            if (newdo.containsTable(field.getTableName())) {
                Object val = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                partialObject.put(field, val);
            }
        }
        return partialObject;
    }


    /**
     * Sets only the common history columns. ADDITIONAL_INFO is written only when extra info is
     * given.
     */
    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        r.set("OPERATION", operation);
        r.set("OPERATIONOWNERID", userId);
        r.set("DESCRIPTION", desc);
        r.set("OPERATIONTIME", getOperTimeForHistory());

        if(additionalInfo!=null) {
            r.set("ADDITIONAL_INFO",additionalInfo.toString());
        }

    }


    /**
     * Starts empty, so every lookup through getHistoryColmnName yields null unless a subclass
     * fills or overrides it.
     */
    protected Map<String, String> getHistoryColumns() {
        return historyColumns;
    }

    private String getHistoryColmnName(String field) {
        Map<String, String> historyCols = getHistoryColumns();
        if (historyCols != null) {
            return historyCols.get(field);
        }
        return null;
    }

    /**
     *
     * @return Operation time to be filled in history table
     * Logic : For imports use created_date or created_time of the input, else use current time
     */
    protected long getOperTimeForHistory(){
        // A missing request, or a top-level value that is not an object, ends in the catch and
        // falls back to the current time.
        try{
            APIRequest apiReq = APIContext.getAPIRequest();
            boolean isImport =  apiReq.requestPolicy.isImport;
            Long time = null;
            if(isImport){
                JSONObject inputJSON = apiReq.inputData.getInputJSON();
                if(inputJSON != null){
                    // Every top-level object is visited and each one overwrites time, so the last
                    // key in iteration order decides the timestamp.
                    Iterator it = inputJSON.keys();
                    while(it.hasNext()){
                        String key = (String) it.next();
                        JSONObject entityJSON = inputJSON.getJSONObject(key);
                        if(entityJSON!=null){
                            time = entityJSON.has("created_date")?entityJSON.getJSONObject("created_date").optLong("value"):null;
                            if(time == null){
                                time = entityJSON.has("created_time")?entityJSON.getJSONObject("created_time").optLong("value"):null;
                            }
                        }
                    }
                }
            }
            if(time == null){
                time = System.currentTimeMillis();
            }
            return time;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"error while get operation time for history",e);
        }
        return System.currentTimeMillis();
    }

    private Field getDynamicField(String fieldName) throws Exception {
        List<Field> udfFields = EntityFields.getUDFHolderFields(entity);
        if (udfFields != null) {
            for (Field udfHolder : udfFields) {
                // The first holder that knows the name wins, so a name shared by two holders
                // resolves to the earlier one.
                Field udfField = UDFValueHandler.getDynamicField(udfHolder, fieldName);
                if (udfField != null) {
                    return udfField;
                }
            }
        }
        return null;
    }

    /**
     * Argument order is current value first, then previous. Names that resolve to no field are
     * echoed back untransformed.
     */
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {

        EntityTransformer transformer = entity.getTransformer();

        String fieldName = null;
        Field diffField = null;
        if (entity.isFieldNameInHistoryDiff()) {

            diffField = EntityFields.getFieldByName(entity, fieldOrColName);
        } else {
            diffField = EntityFields.getFieldByColumnName(entity, fieldOrColName);
        }

        if(diffField == null){
            diffField = getDynamicField(fieldOrColName);
        }

        JSONObject diffObj = new JSONObject();
        if (diffField != null) {

            // UDF values get a dotted holder.field key alongside the plain field name.
            if (diffField instanceof DynamicField && ((DynamicField) diffField).getUdfHolder() != null) {
                diffObj.put("field_key", ((DynamicField)diffField).getUdfHolder().getName() +"."+diffField.getName());
            }

            fieldName = diffField.getName();
            if (prevVal != null) {
                Object temp = null;
                try {
                    temp = transformer.getTransformedValue(diffField, prevVal, null);
                } catch (Exception ex) {
                    // fall back to the translated value, then to the raw value
                    try {
                        temp = getTranslatedValueForHistory(diffField, prevVal);
                    }
                    catch(Exception e){
                        temp = prevVal;
                    }
                } finally {
                    // Runs on every path, so temp holds the transformed, translated or raw value
                    // when the partial-data hook gets it.
                    prevVal = getPartialDataForHistory(diffField, prevVal, temp);
                }
            }

            if (curVal != null) {
                Object temp = null;
                try {
                    temp = transformer.getTransformedValue(diffField, curVal, null);
                } catch (Exception ex) {
                    // fall back to the translated value, then to the raw value
                    try {
                        temp = getTranslatedValueForHistory(diffField, curVal);
                    }
                    catch(Exception e){
                        temp = curVal;
                    }
                } finally {
                    curVal = getPartialDataForHistory(diffField, curVal, temp);
                }
            }
            diffObj.put("field", fieldName);
        } else {
            diffObj.put("field", fieldOrColName);
        }
        // JSONObject.NULL keeps the key in the output. Putting a plain null would drop the key
        // from an org.json object.
        if (prevVal != null) {
            diffObj.put("previous_value", prevVal);
        } else {
            diffObj.put("previous_value", JSONObject.NULL);
        }
        if (curVal != null) {
            diffObj.put("current_value", curVal);
        } else {
            diffObj.put("current_value", JSONObject.NULL);
        }
        return diffObj;
    }

    /**
     * The row is ignored here. This overload lets subclasses read extra columns from it.
     */
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal, Row row) throws Exception {
        return getJSONForDiffRow(fieldOrColName, curVal, prevVal);
    }
    /**
     * The row is ignored here. This overload lets subclasses read extra columns from it.
     */
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception{
        return transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
        Field diffField = null;
        if (entity.isFieldNameInHistoryDiff()) {
            diffField = EntityFields.getFieldByName(entity, fieldOrColumnName);
        } else {
            diffField = EntityFields.getFieldByColumnName(entity, fieldOrColumnName);
        }

        if(diffField == null){
            try {
                diffField = getDynamicField(fieldOrColumnName);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error while getting Dynamic Field");
            }
        }

        // Decryption only runs when neither a declared nor a dynamic field resolves for the name.
        // A resolved field clears the stored flag, and its values are returned as stored.
        if (diffField != null) {
            isEncrypted = false;
        }

        JSONObject obj = new JSONObject();
        obj.put("COLUMNNAME", fieldOrColumnName);
        try {
            if (isEncrypted) {
            if (previousValue != null) {
                previousValue = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(previousValue.toString());
            }
            if (currentValue != null) {
                    currentValue = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(currentValue.toString());
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Decrypting failed in history", ex);
        }
        obj.put("PREV_VALUE", previousValue);
        obj.put("CURRENT_VALUE", currentValue);
        return obj;
    }

    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        return operationName;
    }


    protected String transformHistoryValue(String hisField, Object val) {
        return String.valueOf(val);
    }
}
