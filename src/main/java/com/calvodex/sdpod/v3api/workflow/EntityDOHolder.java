/*
 * Resolves rule expressions against one entity's old and new JSON states so workflow conditions
 * can read field values. A variable is a dotted path: it picks the old or new object, skips the
 * entity name, then walks nested JSON with traverse. Each step's field is resolved from
 * references, groups, custom-field holders or parent entities, and the leaf is wrapped in a
 * BaseType. Placeholders are resolved through the API interface and, when they yield an entity
 * bean with an XPath, are walked the same way. updateField writes into the new object only.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.ParentField;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.PlaceHolderType;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityDOHolder implements VariableHolder {

    protected static final Logger LOGGER = Logger.getLogger(EntityDOHolder.class.getName());
    
    /**
     * Entity whose fields name the first path step; the two objects below are its states before
     * and after the change, and either may be null.
     */
    private final Entity entity;
    private final JSONObject newEntityObject;
    private final JSONObject oldEntityObject;
    
    public EntityDOHolder(Entity ent,JSONObject oldobj, JSONObject newobj){
        this.entity = ent;
        this.newEntityObject = newobj;
        this.oldEntityObject = oldobj;
    }

    public Entity getEntity() {
        return entity;
    }
    
    @Override
    public BaseType<?> getValue(Expression ex) {
        // Only Variable and PlaceHolderType are resolved; any other expression yields null.
        if(ex instanceof Variable){
            return getValue((Variable) ex);
        }else if(ex instanceof PlaceHolderType){
            return  getValue((PlaceHolderType)ex);
        }
        return null;
    }

    /**
     * Example: status.name on an entity with a new object picks field status, and traverse walks
     * new.status.name from position 0.
     */
    public BaseType<?> getValue(Variable ex) {
        EntityDOHolder.LOGGER.log(Level.FINE, "inside getValue for variable {0} ", ex);
        String vname = ex.getName();
        String[] xpaths = vname.split("\\.");
        boolean old = false;
        Object value = null;
        int pos = 0;
        // A leading old or new chooses the state and is consumed; without it the new object is
        // read. The name must still have a segment left after these prefixes.
        if (xpaths[pos].equals("old") || xpaths[pos].equals("new")) {
            old = xpaths[pos].equals("old");
            pos++;
        }
        if (xpaths[pos].equals(entity.getName())) {
            pos++;
        }
        // With only an old state present, old is forced so that new-prefixed and unprefixed names
        // still resolve against it.
        if (newEntityObject == null && oldEntityObject != null) {
            old = true;
        }
        String fieldName = xpaths[pos];
        EntityDOHolder.LOGGER.log(Level.FINE, "field name to get value {0} ", fieldName);
        Field field = EntityFields.getFieldByName(entity, fieldName);
        BaseType toRet = null;
        if ((oldEntityObject != null) || (newEntityObject != null)) {
            toRet = traverse(xpaths, pos, field, old ? oldEntityObject : newEntityObject);
        } else {
            // With neither state present the value stays null, giving the field's BaseType for an
            // absent value.
            toRet = BaseType.getBaseType(value, field);
        }
        return toRet;
    }

    public BaseType<?> getValue(PlaceHolderType pl) {
        try {
            Object plValue;
            Field field = pl.getField();
            String holder = pl.getPlaceHolderKey();
            // Date placeholders are resolved without the field, so the raw replace value is used.
            if (field != null && (FieldType.DATE.equals(field.getFieldType()) || FieldType.DATETIME.equals(field.getFieldType()))) {
                plValue = ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(holder, null, null);
            } else {
                plValue = ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(holder, field, null);
            }
            // A bean result with an XPath is walked from the bean's own entity, using the first
            // XPath step as the starting field.
            if (plValue instanceof EntityBeanObject && pl.getXPath() != null) {
                EntityBeanObject plObj = (EntityBeanObject) plValue;
                String[] xPaths = pl.getXPath().split("\\.");
                int pos = 0;
                field = EntityFields.getFieldByName(Entity.getByName(plObj.getEntityOrRelationName()), xPaths[pos]);
                return traverse(xPaths, pos, field, plObj);
            } else {
                return BaseType.getBaseType(plValue, pl.getField());
            }
        } catch (Exception ex) {
            // Any failure is logged and the placeholder resolves to null.
            LOGGER.log(Level.SEVERE, "Exception in getting replace value for placeholder");
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Writes into the new state only, and only when the attribute is absent or JSON null unless
     * isOverrideValue is set; with no new state or a null name nothing changes.
     */
    public void updateField(String attributeName, Object valueToSet, boolean isOverrideValue, String historyDesc) {
        if (attributeName != null && newEntityObject != null) {
            Object old = newEntityObject.opt(attributeName);
            if ((old == null) || (old.equals(JSONObject.NULL)) || isOverrideValue) {
                newEntityObject.put(attributeName, valueToSet);
            }
        }
    }
    
    /**
     * Walks path from pos through obj and returns the leaf as a BaseType. Example: path
     * status.name at pos 0 with field status. The step status keeps the field, and its JSONObject
     * is wrapped as a bean of the referenced entity. The step name differs from status, so name is
     * looked up on that entity and its value becomes the result.
     */
    private BaseType traverse(String[] path, int pos, Field field, JSONObject obj) {
        BaseType toRet = null;
        Object toRetObj = null;
        if (obj != null && path.length > pos) {
            String fname = path[pos++];
            // When the step names a child of the current field, the child is found from the UDF
            // holder, group, parent entity or referenced entity, checked in that order; a step
            // equal to the field's own name keeps it.
            if (fname != null && field != null && !fname.equals(field.getName()) && (field.getRefEntity() != null || field.isGroupHolder() || field.isUDFFieldHolder() || field.isParentField())) {
                if (field.isUDFFieldHolder()) {
                    field = UDFValueHandler.getDynamicField(field, fname);
                } else if (field.isGroupHolder()) {
                    field = EntityFields.getFieldFromGroup(field.getEntity(), field, fname);
                } else if (field.isParentField()) {
                    field = EntityFields.getFieldByName(((ParentField) field).getParentEntity(), fname);
                } else {
                    field = EntityFields.getFieldByName((field.getRefEntity() != null ? field.getRefEntity() : entity), fname);
                }
            }
            toRetObj = obj.opt(fname);
            // A missing key ends the walk with the field's BaseType for null.
            if (toRetObj == null) {
                return BaseType.getBaseType(toRetObj, field);
            } else if (toRetObj instanceof JSONArray && path.length > pos) {
                JSONArray values = new JSONArray();
                for (Object object : (JSONArray) toRetObj) {
                    if (object instanceof JSONObject && object != JSONObject.NULL) {
                        values.put(traverse(path, pos, field, (JSONObject) object));
                    }
                }
                if (!values.isEmpty()) {
                    toRetObj = values;
                }
            }
            // With steps left and an object in hand, recursion produces the result, and the object
            // of a reference field is wrapped as a bean first.
            if (path.length > pos && toRetObj instanceof JSONObject) {
                if (field != null && field.getRefEntity() != null) {
                    try {
                        // Wrap the nested object as a partial bean of the referenced entity
                        toRetObj = EntityBeanObject.getNewBeanObject(field.getRefEntity(), ((JSONObject) toRetObj));
                        ((EntityBeanObject) toRetObj).setPartialObject(true);
                        ((EntityBeanObject) toRetObj).setNotFilled(true);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Exception occurred while forming entity bean object");
                    }
                }
                toRet = traverse(path, pos, field, (JSONObject) toRetObj);
            }
           
            if (toRetObj != JSONObject.NULL && field != null) {
                if (field.getFieldType().equals(FieldType.HTML)) {
                    try {
                        if (obj instanceof EntityBeanObject) {
                            // The extracted text is cached on the bean under fname plus
                            // _sanitizetext, so repeated evaluations parse the HTML only once.
                            Object sHtmlString = ((EntityBeanObject) obj).getTransientValue(fname + "_sanitizetext");
                            if (sHtmlString == null) {
                                sHtmlString = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(String.valueOf(toRetObj));
                                ((EntityBeanObject) obj).setTransientValue(fname + "_sanitizetext", sHtmlString);
                            }
                            toRetObj = sHtmlString;
                        } else {
                            EntityDOHolder.LOGGER.log(Level.FINE, "Extracting text from html every time for : {0}", fname);
                            toRetObj = (ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(String.valueOf(toRetObj)));
                        }
                    } catch (Exception ex) {
                        LOGGER.log(Level.SEVERE, "Excepton while extracting text from  html string.", ex);
                    }
                }else if(toRetObj instanceof JSONObject && FieldType.isDate(field.getFieldType())){
                    String value = ((JSONObject)toRetObj).optString("value");
                    if(!value.isEmpty()){
                        toRetObj = Long.parseLong(value);
                    }
                }
            }
        }
        // Only when recursion produced nothing is the result built from this level's value and
        // field.
        if (toRet == null) {
            toRet = BaseType.getBaseType(toRetObj, field);
        }
        return toRet;
    }

    public JSONObject getNewEntityObject() {
        return newEntityObject;
    }

    public JSONObject getOldEntityObject() {
        return oldEntityObject;
    }
}
