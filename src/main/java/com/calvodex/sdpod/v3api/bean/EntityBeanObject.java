/*
 * Holds one entity record as a JSON object whose field names, types, groups and references come
 * from Entity metadata, with nested records held as further beans of the same class. Input JSON
 * goes through merge, which turns reference and collection values into beans, normalizes scalars
 * and nests group and UDF items under their holder key. The opt override reads stored keys,
 * resolves "_parent" keys and parent fields from the parentObjects map, and for partial beans
 * fetches the full record once through the entity handler and merges it in. The Field-based
 * accessors route grouped and UDF fields into those holder objects. The proto methods flatten a
 * bean, its parents and its old values into EntityBeanObjectProto and rebuild it.
 */
package com.calvodex.sdpod.v3api.bean;

import com.google.protobuf.ByteString;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.ParentField;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto;
import com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.Value;
import com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.ValueType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Entity bean is implemented using this class. This object is a named JSON object whose name needs to be the entity
 * we are interested in.
 */
public class EntityBeanObject extends JSONObject {

    private static final Logger LOGGER = Logger.getLogger(EntityBeanObject.class.getName());

    /**
     * Metadata for this bean, set only by getNewBeanObject; a bean from the protected constructor
     * keeps null here, and then the field lookups in isUserGivenField, the lazy fetch in opt and
     * the date-time helpers are skipped.
     */
    private Entity entity;

    /**
     * Copied from entity.isRelationEntity(); relation beans get no idField and are never filled
     * lazily by opt.
     */
    private boolean isrelation = false;
    /**
     * When true, put(String, Object) throws JSONException before changing anything; getOldBean and
     * proto decoding set it only after their own writes.
     */
    private boolean readonly = false;

    /**
     * Entity name used to look the Entity up again in put, merge and the parent-field fallback of
     * opt.
     */
    protected String entityOrRelationName = null;
    /**
     * Key of the identifier field; getNewBeanObject leaves it null for relation, settings and
     * summary entities.
     */
    private String idField = null;

    /**
     * Parent beans keyed by parent entity name; created on first setParents call, or taken over by
     * reference from another bean in mergeParentObjects and getOldBean.
     */
    private JSONObject parentObjects = null;
    /**
     * Navigation path used to build temporary parent beans and passed on to the handler when opt
     * fetches the full record.
     */
    private NavigationInfo parentInfo = null;
    /**
     * While true, every put records its key in trackedJSONKeys; getNewBeanObject turns it on only
     * for the duration of one merge.
     */
    private boolean trackUserGivenJSONKeys = false;
    /**
     * Keys the caller supplied, without duplicates because each add checks contains first; items
     * of group and UDF holders are stored as "holder.item".
     */
    private final List<String> trackedJSONKeys = new ArrayList<>();
    /**
     * Side values kept outside the JSON content, created on the first setTransientValue; put
     * resets the "<field>_sanitizetext" entry of HTML fields to null.
     */
    private transient HashMap<String, Object> customObject = null;
    /**
     * Passed to the APIRequest when opt fetches the full record, and copied by clone, getOldBean
     * and the proto round trip.
     */
    private boolean fillHtml = true;
    /**
     * Earlier field values keyed by Field; in this class they are filled only when a bean is
     * rebuilt from a proto, and read by getOriginalValue and proto encoding.
     */
    private final HashMap<Field, Object> oldValuesMap = new HashMap();

    /**
     * Keys put while tracking is off are not recorded, and turning it off keeps what was already
     * recorded.
     */
    public void trackUserGivenJSONKeys(boolean track) {
        this.trackUserGivenJSONKeys = track;
    }

    /**
     * Checks the exact key first; otherwise resolves the name to a field and, for a field living
     * in a group or UDF holder, checks the key with that holder name in front, the form
     * mergeGroupHolder records.
     */
    public boolean isUserGivenField(String fieldName) {
        boolean isUserGiven = this.trackedJSONKeys.contains(fieldName);
        if (!isUserGiven && entity != null) {
            // The limit of 2 keeps any further dots in the second part, so "holder.a.b" splits
            // into "holder" and "a.b".
            String[] parseFieldName = fieldName.split("[.]", 2);
            Field f = EntityFields.getFieldByName(entity, parseFieldName[0]);
            // A name of the form "<udf holder>.<item>" is resolved to the dynamic field inside
            // that holder.
            if (f != null && f.isUDFFieldHolder() && parseFieldName.length == 2 && StringUtils.isNotEmpty(parseFieldName[1])) {
                f = UDFValueHandler.getDynamicField(f, parseFieldName[1]);
            }
            if (f != null && isNameSpaceNeeded(f)) {
                String ns = getNameSpace(f);
                return this.trackedJSONKeys.contains(ns + "." + fieldName);
            }
        }
        return isUserGiven;
    }

    public String getEntityOrRelationName() {
        return this.entityOrRelationName;
    }

    /**
     * Instances come from getNewBeanObject, which sets entity, name and idField; a bean made only
     * here has none of them.
     */
    protected EntityBeanObject() {
    }

    public void markreadonly(boolean readonly) {
        this.readonly = readonly;
    }

    /**
     * The parameter entity is the referenced parent. Pass NULL to get the immediate parent object.
     */
    public Object getParentObject(String entity) {
        // A null entity returns the whole map, which is itself null when no parent was ever set.
        if (entity == null) {
            return this.parentObjects;
        }
        if (this.parentObjects == null) {
            return null;
        }
        Object parentObj = this.parentObjects.opt(entity);
        // opt gives JSONObject.NULL for a stored null, so this check treats that as absent and the
        // search goes on.
        if (parentObj != null && !parentObj.equals(NULL)) {
            return parentObj;
        }

        // Search for the parent entity within the parent objects of the parent objects
        // (nested recursion for grandparents, great-grandparents, etc.)
        Iterator<String> keys = this.parentObjects.keys();
        // Depth-first through each parent bean's own parents; the first match in the map's key
        // iteration order is returned.
        while (keys.hasNext()) {
            String key = keys.next();
            Object obj = this.parentObjects.opt(key);

            if (obj instanceof EntityBeanObject) {
                EntityBeanObject parentBean = (EntityBeanObject) obj;
                Object result = parentBean.getParentObject(entity);
                if (result != null) {
                    return result;
                }
            }
        }

        // If no matching parent is found in the entire hierarchy, return null.
        return null;
    }

    public void setParents(String entity, EntityBeanObject ebo) {
        if (this.parentObjects == null) {
            this.parentObjects = new JSONObject();
        }
        this.parentObjects.put(entity, ebo);
    }

    /**
     * Builds a temporary parent bean from the parent id and hangs the grandparent on that parent
     * bean rather than on this one, so getParentObject finds it through its recursive search;
     * without a parent id nothing is attached, grandparents included.
     */
    private void setParents(NavigationInfo parentInfo) throws Exception {
        Entity parentEntity = parentInfo.getParentEntity();
        Long parentId = parentInfo.getParentId();
        if (parentId != null) {
            EntityBeanObject ebo = EntityBeanUtil.getTempObject(parentEntity, parentId);
            setParents(parentEntity.getName(), ebo);
            NavigationInfo grandParentInfo = parentInfo.getGrandParentInfo();
            if (grandParentInfo != null) {
                ebo.setParents(grandParentInfo);
            }
        }
    }

    public Long getId() {
        // Treats a missing key, a JSON null, the text "null" and an empty string alike as no id;
        // otherwise the value's text is parsed, so "42" and 42 both give 42L and non-numeric text
        // throws NumberFormatException.
        if (has(idField) && !isNull(idField) && !opt(idField).equals("null") && !opt(idField).equals("")) {
            return Long.valueOf(opt(idField).toString());
        }
        return null;
    }

    public void setId(long l) {
        // Stored as text, matching merge, which stores non-Integer numbers as strings.
        put(idField, String.valueOf(l));
    }

    @Override
    @Deprecated
    public JSONObject put(String key, Object value) throws JSONException {
        // Checked before any side effect, so a read-only bean neither changes its sanitize cache
        // nor records the key.
        if (readonly) {
            throw new JSONException("Read only object cannot change.");
        }
        if (StringUtils.isNotEmpty(entityOrRelationName)) {
            Entity entity = Entity.getByName(entityOrRelationName);
            if (entity != null) {
                Field field = entity.getFieldByName(key);
                // A new value for an HTML field resets the cached sanitized text for that field.
                if (field != null && field.isHtml()) {
                    this.setTransientValue(field.getName() + "_sanitizetext", null);
                }
            }
        }
        if (this.trackUserGivenJSONKeys && !this.trackedJSONKeys.contains(key)) {
            this.trackedJSONKeys.add(key);
        }
        // Storing JSONObject.NULL keeps the key present with an explicit null instead of letting
        // super.put drop it.
        if (value == null) {
            value = JSONObject.NULL;
        }
        return super.put(key, value);
    }
    
    public List<String> getTrackedJSONKeys() {
        return this.trackedJSONKeys;
    }
    
    /**
     * Records the key even when tracking is off; merge and copyAttributesTo use it to carry keys
     * over from another bean.
     */
    public void insertTrackedKey(String key) throws Exception {
        if (!this.trackedJSONKeys.contains(key)) {
            this.trackedJSONKeys.add(key);
        }
    }
    
    /**
     * Goes through the opt override, so it can trigger the lazy fetch or the parent lookup; a
     * stored value that is not a bean causes ClassCastException.
     */
    public EntityBeanObject getEntityBeanObject(String key) {
        Object toRet = opt(key);
        if (toRet == JSONObject.NULL) {
            return null;
        }
        return (EntityBeanObject) toRet;
    }

    /**
     * Set on beans built from a single reference value; while set, opt also fetches for fields
     * marked partial, and a successful fetch clears it.
     */
    boolean notFilled = false;
    /**
     * Enables the one-time fetch in opt; cleared after the first fetch attempt, whether it
     * succeeds or not.
     */
    boolean isPartialObject = false;
    public boolean isPartialObject(){
        return isPartialObject;
    }
    public void setPartialObject(boolean p){
        isPartialObject=p;
    }
    public void setNotFilled(boolean p){
        notFilled=p;
    }


    @Override
    @Deprecated
    public Object opt(String key) {
        // "_parent" returns the whole parent map and "_parent[x]" a parent by entity name; for
        // "_parent[request]", substring(8, lastIndexOf("]")) yields "request".
        if (key !=null && (key.equals("_parent") || key.startsWith("_parent["))) {
            String p = null;
            if(key.indexOf("_parent[")>-1){
                p=key.substring(8,key.lastIndexOf("]"));
            }
            return getParentObject(p); 
        }
        Object toRet = super.opt(key);
        // Fetches only for a missing key on a writable, non-relation bean that is marked partial
        // and has an id, and only if the key is a field of the entity that is not marked partial,
        // or the bean was never filled.
        if (toRet == null && has(idField) && !readonly && isPartialObject && !isrelation) {
            Long id = getId();
            if (this.entity != null && id != null) {
                Field field = this.entity.getFieldByName(key);
                if (field !=null && (!field.isPartialField() || notFilled)) {
                    try {
                        APIRequest apiRequest = APIRequest.getInstance(new InputData(null, this.entity, id), parentInfo, true, EntityOperation.GET);
                        apiRequest.setFillHtml(this.fillHtml);
                        JSONObject full = ((EntityHandler) entity.getHandlerInstance()).get(apiRequest);
                        // The full record is merged into this bean, so later reads of other
                        // missing keys find them without another request.
                        merge(full);
                        notFilled = false;
                        toRet = super.opt(key);
                    }
                    catch(Exception e){
                        LOGGER.log(Level.SEVERE, "Error while fetching full objects.....", e);
                    }
                    // Cleared even when the fetch failed, so a failing record is not requested
                    // again on every read.
                    isPartialObject=false;
                }
            }
        }
        // Still missing: if the key names a parent field of this entity, the parent bean under
        // that field's actual name is returned.
        if (toRet == null) {
            ParentField pField = ParentField.getParentField(this.entityOrRelationName, key);
            if (pField != null) {
                toRet = getParentObject(pField.getActualName());
                Entity entity = Entity.getByName(this.entityOrRelationName);
                if (entity != null && entity.getFieldByName(key) != null && toRet != null) {
                    LOGGER.log(Level.FINE, "Filling data from Parent Objects for field : {0} in entity : {1}", new Object[]{key, this.entityOrRelationName});
                }
            }
        }
        return toRet;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            // EntityBeanUtil builds the copy of the content; copyAttributesTo then carries over
            // the state that is not part of the JSON. Any failure becomes
            // CloneNotSupportedException.
            EntityBeanObject clone = EntityBeanUtil.clone(this, entityOrRelationName);
            copyAttributesTo(clone);
            return clone;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new CloneNotSupportedException("error in cloning");
        }
    }

    /**
     * Copies flags, tracked keys and parentInfo into the copy and recurses into each value that is
     * a bean directly under a key. Parent beans are rebuilt from parentInfo through setParentInfo,
     * so a parent map set only through setParents(String, EntityBeanObject) is not carried over.
     */
    private void copyAttributesTo(EntityBeanObject eob) throws Exception {

        List<String> trackedInputKeys = this.getTrackedJSONKeys();
        for (String key : trackedInputKeys) {
            eob.insertTrackedKey(key);
        }
        eob.readonly = this.readonly;
        eob.fillHtml = this.fillHtml;
        eob.setParentInfo(this.parentInfo);
        eob.trackUserGivenJSONKeys = this.trackUserGivenJSONKeys;
        eob.notFilled = this.notFilled;
        eob.isPartialObject= this.isPartialObject;
        for (String key : eob.keySet()) {
            Object obj = eob.get(key);
            if (obj instanceof EntityBeanObject) {
                EntityBeanObject originalObject = this.getEntityBeanObject(key);
                originalObject.copyAttributesTo((EntityBeanObject) obj);
            }
        }
    }

    /**
     * Merges the given JSON into this bean. Collection and reference values are converted to bean objects, and
     * tracked keys and parent objects of a given bean are carried over.
     *
     * @param inputData JSONObject to merge
     */
    public void merge(JSONObject inputData) throws SDPAPIException {
        if (inputData == null) {
            return;
        }
        // The key is removed from the caller's object itself, not from a copy.
        if (inputData.has("_translated_value")) { //No I18N
            inputData.remove("_translated_value");//No I18N
        }
        try {
            Iterator iter;
            // Failures in this block, a name with no Entity among them, are logged and surface as
            // SDPAPIException 4004.
            Entity entity = Entity.getByName(entityOrRelationName);

            // Convert the input of a dynamic entity to its new format
            if (entity.isDynamicEntity() && !inputData.isEmpty() ) {
                ApiInterfaceUtil.getApiInterfaceImpl().transformToDynamicEntityNewFormat(inputData, entity);
            }

            iter = inputData.keys();
            while (iter.hasNext()) {
                String key = String.valueOf(iter.next());
                Field field = entity.getFieldByName(key);
                // Keys that are not fields of the entity are stored exactly as given.
                if (field == null) {
                    this.put(key, inputData.opt(key));
                } else {
                    // Collections are checked first, so a collection of references takes the
                    // collection path and becomes an array of beans.
                    if (field.isCollection()) {
                        mergeCollectionField(field, key, inputData);
                    } else if (field.getRefEntity() != null) {
                        mergeRefEntityField(field, key, inputData);
                    } else if (field.isGroupHolder() || field.isUDFFieldHolder()) {
                        mergeGroupHolderField(field, entity, key, inputData);
                    } else {
                        Object value = inputData.get(key);
                        // Values that are not primitive wrappers (strings, objects, arrays,
                        // JSONObject.NULL) and Booleans are stored unchanged; other wrappers
                        // become text, so 5 is stored as "5" and 2.5 as "2.5", unless an Integer
                        // meets the INTEGER_IN_EBO feature for this entity.
                        if (!ClassUtils.isPrimitiveOrWrapper(value.getClass()) || value instanceof Boolean) {
                            this.put(key, value);
                        } else {
                            if (value instanceof Integer && ExperimentalFeature.INTEGER_IN_EBO.isEnabledForEntity(entity)) {
                                this.put(key, value);
                            } else {
                                this.put(key, value.toString());
                            }
                        }
                    }
                }
            }

            // Keys the source bean tracked are added whatever this bean's tracking flag says, and
            // its parents are taken over.
            if (inputData instanceof EntityBeanObject) {
                EntityBeanObject eobj = (EntityBeanObject) inputData;
                List<String> trackedInputKeys = eobj.getTrackedJSONKeys();
                for (String key : trackedInputKeys) {
                    this.insertTrackedKey(key);
                }
                this.mergeParentObjects(eobj);
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
    }



    /**
     * Accepts a JSON array or its text. A JSON null or a missing key returns null, blank text or
     * "null" gives an empty array, and other text that does not parse as an array, such as "5" or
     * an object's text, raises SDPAPIException 4001 with the field name.
     */
    private JSONArray getCollectionDataToMerge(Field field, String key, JSONObject inputData) throws Exception {
        Entity refEntity = field.getRefEntity();
        JSONArray arr = inputData.optJSONArray(key);
        if (arr == null) {
            if (inputData.isNull(key)) {
                return null;
            } else {
                String str = inputData.optString(key);
                if (str == null || "null".equalsIgnoreCase(str) || str.trim().isEmpty()) {
                    arr = new JSONArray();
                } else {
                    try {
                        arr = new JSONArray(str);
                    } catch (JSONException jsonException) {
                        throw new SDPAPIException(4001, field.getName());
                    }
                }
            }
        }
        // For reference collections every element becomes a bean. Elements that are not objects
        // keep their position as JSONObject.NULL, so indexes line up with the input. Dynamic
        // fields instead try the element as JSON object text and keep the raw value if it is
        // not.
        if (refEntity != null) {
            JSONArray subarr = new JSONArray();
            int i, len = arr.length();
            for (i = 0; i < len; i++) {

                JSONObject obj = arr.optJSONObject(i);
                EntityBeanObject beanObj = null;
                if (obj != null) {
                    // Elements get a bean each through a full merge; unlike single references in
                    // getRefEntityDataToMerge, these beans are not marked partial or unfilled.
                    beanObj = getNewBeanObject(refEntity, obj);
                    subarr.put(beanObj);
                } else {
                    if (field.isDynamicField() && !arr.isNull(i)) {
                        try {
                            subarr.put(getNewBeanObject(refEntity, new JSONObject(arr.getString(i))));
                        } catch (JSONException e) {
                            subarr.put(arr.get(i));
                        }
                    } else {
                        subarr.put(JSONObject.NULL);
                    }
                }

            }
            arr = subarr;
        }
        return arr;
    }

    /**
     * A missing value, JSON null or "" becomes JSONObject.NULL, and an existing bean is kept as
     * the same instance. A plain object, or text that parses as one such as "{\"id\":\"7\"}",
     * becomes a new bean marked partial and unfilled, so opt can later fetch the full record. Text
     * that does not parse is kept raw only for a dynamic field holding a String; anything else, a
     * bare number 7 included, raises SDPAPIException 4001.
     */
    private Object getRefEntityDataToMerge(Field field, String key, JSONObject inputData) throws Exception {
        Object refEntityObj = inputData.opt(key);
        if (refEntityObj == null || refEntityObj == JSONObject.NULL || refEntityObj.equals("")) {

            return JSONObject.NULL;
        } else if (refEntityObj instanceof EntityBeanObject) {
            return refEntityObj;
        } else if (refEntityObj instanceof JSONObject) {
             EntityBeanObject entityBeanObject = getNewBeanObject(field.getRefEntity(), (JSONObject) refEntityObj);
             entityBeanObject.setPartialObject(true);
             entityBeanObject.setNotFilled(true);
             return entityBeanObject;

        } else {
            try {
                JSONObject jsonObject = new JSONObject(refEntityObj.toString());
                EntityBeanObject entityBeanObject =getNewBeanObject(field.getRefEntity(), jsonObject);
                entityBeanObject.setPartialObject(true);
                entityBeanObject.setNotFilled(true);
                return entityBeanObject;
            } catch (JSONException jsonException) {
                if(field.isDynamicField() && refEntityObj instanceof String){
                    return refEntityObj;
                }
                throw new SDPAPIException(4001, field.getName());
            }
        }
    }

    private void mergeCollectionField(Field field, String key, JSONObject inputData) throws Exception {
        Object obj = getCollectionDataToMerge(field, key, inputData);
        // A null from the collection step is stored as JSONObject.NULL, so the key stays present.
        if (obj == null) {
            obj = JSONObject.NULL;
        }
        this.put(key, obj);
    }

    private void mergeRefEntityField(Field field, String key, JSONObject inputData) throws Exception {
        Object refEntityData = getRefEntityDataToMerge(field, key, inputData);
        this.put(key, refEntityData);
    }

    /**
     *
     * @param field group holder field fetched from entity
     * @param entity entity to which the group/udf field belongs to
     * @param key key to be used to put the value
     * @param groupObj object which has the key,value pairs to be set in the holder
     * @throws Exception if anything goes wrong
     */
    private void mergeGroupHolder(Field field, Entity entity, String key, JSONObject groupObj) throws Exception {
        // A null, JSON-null or empty group leaves the current holder as it is rather than clearing
        // it.
        if (groupObj == null || groupObj == JSONObject.NULL || groupObj.length() == 0) {
            return;
        }
        // super.opt reads the stored holder directly, bypassing the lazy fetch and parent lookup
        // in the opt override. Items are merged into that existing holder, so {"a":"x"} merged
        // with {"b":true} gives {"a":"x","b":true}.
        JSONObject toGroup = !JSONObject.NULL.equals(super.opt(key)) ?  (JSONObject) super.opt(key) : null;
        if (toGroup == null || toGroup == JSONObject.NULL) {
            toGroup = new JSONObject();
        }
        Iterator iter = groupObj.keys();
        while (iter.hasNext()) {
            String groupItemKey = String.valueOf(iter.next());
            // Items of a group holder are looked up as fields of the entity, items of a UDF holder
            // as dynamic fields of the holder; an item that resolves to nothing takes the scalar
            // path.
            Field f = null;
            if (field.isGroupHolder()) {
                f = EntityFields.getFieldByName(entity, groupItemKey);
            } else if (field.isUDFFieldHolder()) {
                f = UDFValueHandler.getDynamicField(field, groupItemKey);
            }
            if (f != null && f.isCollection()) {
                Object obj = getCollectionDataToMerge(f, groupItemKey, groupObj);
                if (obj == null) {
                    obj = JSONObject.NULL;
                }
                toGroup.put(groupItemKey, obj);
            } else if (f != null && f.getRefEntity() != null) {
                Object obj = getRefEntityDataToMerge(f, groupItemKey, groupObj);
                toGroup.put(groupItemKey, obj);

            } else {
                Object value = groupObj.opt(groupItemKey);
                // The same scalar rules as merge apply: non-wrapper values and Booleans kept,
                // other numbers stored as text unless INTEGER_IN_EBO keeps an Integer.
                if (!ClassUtils.isPrimitiveOrWrapper(value.getClass()) || value instanceof Boolean) {
                    toGroup.put(groupItemKey, value);
                } else {
                    if (value instanceof Integer && ExperimentalFeature.INTEGER_IN_EBO.isEnabledForEntity(entity)) {
                        toGroup.put(groupItemKey, value);
                    } else {
                        toGroup.put(groupItemKey, value.toString());
                    }
                }
            }
            if (this.trackUserGivenJSONKeys)
            {
                // Holder items are tracked as "holder.item", the form isUserGivenField checks for
                // namespaced fields.
                this.insertTrackedKey(key + "." + groupItemKey);
            }
        }

        // UDF picklist values are transformed only when the API version in context is exactly
        // "v3".
        if (field.isUDFFieldHolder() && "v3".equals(APIContext.getVersion())) {
            ApiInterfaceUtil.getApiInterfaceImpl().transformInputUDFPickListValue(field, toGroup);
        }
        // The holder is stored again through put, so the read-only check and the tracking of the
        // holder key apply.
        this.put(key, toGroup);
    }

    /**
     *
     * @param field group holder field fetched from entity
     * @param entity entity to which the group/udf field belongs to
     * @param key key to be used to put the value
     * @param inputData complete json object which has the value of the group holder
     * @throws Exception if anything goes wrong
     */
    private void mergeGroupHolderField(Field field, Entity entity, String key, JSONObject inputData) throws Exception {
        // optJSONObject gives null for a holder value that is not an object, such as text or JSON
        // null, and mergeGroupHolder then leaves the current holder as it is.
        JSONObject groupObj = inputData.optJSONObject(key);
        mergeGroupHolder(field, entity, key, groupObj);
    }

    /**
     * Takes the other bean's parentInfo and its parent map by reference rather than a copy; when
     * that bean has only parentInfo, the parent beans are rebuilt from it, and when it has
     * neither, this bean keeps its own.
     */
    private void mergeParentObjects(EntityBeanObject ebo) throws Exception {
        JSONObject parentObj = (JSONObject) ebo.getParentObject(null);
        NavigationInfo parentInfo = ebo.parentInfo;

        if (parentInfo != null || parentObj != null) {
            this.parentInfo = parentInfo;
            if (parentObj == null) {
                setParents(this.parentInfo);
            } else {
                this.parentObjects = parentObj;
            }
        }
    }

    /**
     * Uses the entity's bean class when it has one, which needs an accessible no-argument
     * constructor for newInstance; otherwise the base class. Only entities that are not relation,
     * settings or summary entities get an idField, and the others can never be filled lazily.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity) throws Exception {
        Class<?> beanClass = entity.getBeanClass();
        EntityBeanObject toRet;
        if (beanClass == null) {
            toRet = new EntityBeanObject();
        } else {
            toRet = (EntityBeanObject) beanClass.newInstance();
        }
        
        toRet.entity = entity;
        toRet.entityOrRelationName = entity.getName();
        toRet.isrelation = entity.isRelationEntity();
        if(!toRet.isrelation && !(entity instanceof SettingsEntity) && !Entity.EntityType.SUMMARY.equals(entity.getEntityType())) {
            toRet.idField = entity.getIdentifierField().getName();
        }
        return toRet;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity, NavigationInfo parentInfo) throws Exception {
        EntityBeanObject toRet = getNewBeanObject(entity);
        toRet.setParentInfo(parentInfo);
        return toRet;
    }

    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData) throws Exception {
        return getNewBeanObject(entity, inputData, false);
    }

    /**
     * With trackInputKeys, tracking is on only during the merge, so exactly the input's keys (and
     * "holder.item" keys of groups) are recorded and later puts are not.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData, boolean trackInputKeys) throws Exception {
        EntityBeanObject toRet = getNewBeanObject(entity);
        if (inputData != null) {
            if (!trackInputKeys) {
                toRet.merge(inputData);
            } else {
                toRet.trackUserGivenJSONKeys(true);
                toRet.merge(inputData);
                toRet.trackUserGivenJSONKeys(false);
            }
        }
        return toRet;
    }

    /**
     * parentInfo is applied after the merge, so parents built from it are added to whatever parent
     * map the merge took over.
     */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject inputData, NavigationInfo parentInfo) throws Exception {
        EntityBeanObject toRet = getNewBeanObject(entity, inputData);
        toRet.setParentInfo(parentInfo);
        return toRet;
    }

    /**
     * Stores the info and builds the temporary parent beans; passing null only clears the info and
     * leaves existing parent beans in place.
     */
    public void setParentInfo(NavigationInfo parentInfo) throws Exception {
        this.parentInfo = parentInfo;
        if (parentInfo != null) {
            setParents(parentInfo);
        }
    }

    public NavigationInfo getParentInfo() {
        return this.parentInfo;
    }


    // Code that uses Date Time
    @Deprecated
    public void setDateTimeValue(String fieldName, Long val) {
        // A known field is stored through the namespace-aware Field version; an unknown name is
        // stored as a {"value": val} object under that key.
        Field field = (this.entity != null) ? this.entity.getFieldByName(fieldName) : null;
        if (this.entity != null && field != null) {
            setDateTimeValue(field, val);
        } else {
            JSONObject date_time_obj = new JSONObject();
            date_time_obj.put("value", val);//No I18N
            this.put(fieldName, date_time_obj);
        }
    }

    @Deprecated
    public Long getDateTimeValue(String fieldName) {
        // optLong gives 0 when the holder exists but has no numeric "value", so null is returned
        // only when there is no holder object at all.
        Long returnValue = null;
        Field field = (this.entity != null) ? this.entity.getFieldByName(fieldName) : null;
        if (this.entity != null && field != null) {
            returnValue = getDateTimeValue(field);
        } else {
            JSONObject date_time_obj = this.optJSONObject(fieldName);
            if (date_time_obj != JSONObject.NULL && date_time_obj != null) {
                returnValue = date_time_obj.optLong("value");//No I18N
            }
        }
        return returnValue;
    }

    @Deprecated
    public Long getDateTimeValue(Field field) {
        Long returnValue = null;
        // Uses the namespace-aware optJSONObject, so a date-time field inside a group or UDF
        // holder is read from there.
        JSONObject date_time_obj = this.optJSONObject(field);
        if (date_time_obj != JSONObject.NULL && date_time_obj != null) {
            returnValue = date_time_obj.optLong("value");//No I18N
        }
        return returnValue;
    }

    protected Long getDateTimeValue(JSONObject dateTimeObject) {
        Long returnValue = null;
        if (dateTimeObject != JSONObject.NULL && dateTimeObject != null) {
            returnValue = dateTimeObject.optLong("value");
        }
        return returnValue;
    }

    @Deprecated
    public void setDateTimeValue(Field field, Long val) {
        // A null value stores JSONObject.NULL through put(Field), keeping the field present.
        if (val != null) {
            JSONObject date_time_obj = new JSONObject();
            date_time_obj.put("value", val);//No I18N
            this.put(field, date_time_obj);
        } else {
            this.put(field, JSONObject.NULL);
        }
    }

    public boolean isNameSpaceNeeded(Field field) {
        // A field lives in a nested holder when it belongs to a group, or when it is a dynamic
        // field with a UDF holder.
        return field.getGroup() != null || (field.isDynamicField()) && (((DynamicField) field).getUdfHolder() != null);
    }

    public String getNameSpace(Field field) {
        // For a dynamic field the UDF holder's name is used ahead of any group name.
        if (field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
            return ((DynamicField) field).getUdfHolder().getName();
        }
        return field.getGroup();
    }

    ///////////////////////////////////API Compatible methods//////////////////////////

    @Deprecated
    public boolean has(Field field) {
        // A missing holder, or a holder value that is not an object, counts as the field being
        // absent.
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (has(ns) && optJSONObject(ns) != null) {
                return getJSONObject(ns).has(field.getName());
            } else {
                return false;
            }
        } else {
            return has(field.getName());
        }
    }

    public boolean isNull(Field field) {
        // A missing or non-object holder counts as null, the opposite default to has(Field).
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (has(ns) && optJSONObject(ns) != null) {
                return getJSONObject(ns).isNull(field.getName());
            } else {
                return true;
            }
        }
        return isNull(field.getName());
    }

    @Deprecated
    public String optString(Field field) {
        // isNull(ns) is also true when the holder key is missing, so a missing holder yields ""
        // instead of an exception.
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = getJSONObject(ns);
                return obj.optString(field.getName());
            } else {
                return "";
            }
        }
        return optString(field.getName());
    }

    @Deprecated
    public Object opt(Field field) {
        // Namespaced reads use the holder's plain opt, so they never start the lazy fetch; a
        // parent field returns the parent bean named by its parent entity, and other fields go
        // through the opt override.
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = getJSONObject(ns);
                return obj.opt(field.getName());
            } else {
                return null;
            }
        } else if (field.isParentField()) {
            return getParentObject(((ParentField) field).getParentEntity().getName());
        }
        return opt(field.getName());
    }

    @Deprecated
    public Object get(Field field) {
        // A missing holder gives null, but when the holder exists a missing item still throws
        // JSONException from get.
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = getJSONObject(ns);
                return obj.get(field.getName());
            } else {
                return null;
            }
        }

        return get(field.getName());
    }

    @Deprecated
    public JSONObject optJSONObject(Field field) {
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = getJSONObject(ns);
                return obj.optJSONObject(field.getName());
            }
            return null;
        }
        return optJSONObject(field.getName());
    }

    @Deprecated
    public JSONArray optJSONArray(Field field) {
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = getJSONObject(ns);
                return obj.optJSONArray(field.getName());
            }
            return null;
        }
        return optJSONArray(field.getName());
    }

    @Deprecated
    public JSONObject getJSONObject(Field field) {
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = getJSONObject(ns);
                return obj.getJSONObject(field.getName());
            }
            return null;
        }
        return getJSONObject(field.getName());
    }

    @Deprecated
    public JSONArray getJSONArray(Field field) {
        if (isNameSpaceNeeded(field)) {
            String ns = getNameSpace(field);
            if (!isNull(ns)) {
                JSONObject obj = getJSONObject(ns);
                return obj.getJSONArray(field.getName());
            }
            return null;
        }
        return getJSONArray(field.getName());
    }

    public EntityBeanObject getEntityBeanObject(Field field) {
        // opt(Field) can return a parent bean for parent fields; JSONObject.NULL is reported as
        // null, and any non-bean value causes ClassCastException.
        Object toRet = opt(field);
        if (toRet == JSONObject.NULL) {
            return null;
        }
        return (EntityBeanObject) toRet;
    }

    @Deprecated
    public Object put(Field field, Object value) {
        // The holder is created on first use and stored through put, so tracking records only the
        // holder key; the item itself is written straight into the holder, and the holder is what
        // gets returned.
        if (isNameSpaceNeeded(field)) {
            JSONObject holder = null;
            String nameSpace = getNameSpace(field);
            // A holder key whose value is not an object is replaced by a new empty holder.
            if (has(nameSpace)) {
                holder = optJSONObject(nameSpace);
            }
            if (holder == null) {//first time
                holder = new JSONObject();
                put(nameSpace, holder);
            }
            if (value == null) {
                value = JSONObject.NULL;
            }
            return holder.put(field.getName(), value);
        }
        return put(field.getName(), value);
    }

    public void remove(Field field) {
        // Removing from a missing holder does nothing.
        if (isNameSpaceNeeded(field)) {
            JSONObject holder = null;
            String nameSpace = getNameSpace(field);
            if (has(nameSpace)) {
                holder = optJSONObject(nameSpace);
            }
            if (holder != null) {
                holder.remove(field.getName());
            }
        } else {
            remove(field.getName());
        }
    }

    @Deprecated
    public Object getTransientValue(String key) {
        // Transient values live outside the JSON content, so they are neither in the object's
        // output nor in the proto.
        if (customObject != null && customObject.containsKey(key)) {
            return customObject.get(key);
        }
        return null;
    }

    @Deprecated
    public void setTransientValue(String key, Object value) {
        if (customObject == null) {
            customObject = new HashMap<>();
        }
        customObject.put(key, value);
    }

    public void setFillHtmlFields(boolean fillHtml) {
        this.fillHtml = fillHtml;
    }

    public Long getIDForRefEntity(EntityBeanObject bean) {
        if (bean == null) {
            return null;
        }
        return bean.getId();
    }

    /**
     * A null id gives null without a lookup; lookup failures are logged with the message only and
     * also give null.
     */
    public EntityBeanObject getRefEntityObjectForID(String entity, Long groupID) {
        if (groupID == null) {
            return null;
        }
        try {
            return EntityBeanUtil.getTempObject(entity, groupID);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage());
        }
        return null;
    }
    
    public Object getUdfField(DynamicField field) {
        return opt(field);
    }

    public Object getOriginalValue(String key) {
        // Null both for a name that is no field of the entity and for a field with no stored
        // earlier value.
        Field field = this.entity != null ? EntityFields.getFieldByName(this.entity, key) : null;
        return field != null ? this.oldValuesMap.get(field) : null;
    }

    /**
     * Encodes flags, parents, tracked keys, old values and values. When a partial encoding is
     * asked for, the flags are written as true and only partial or identifier fields are kept, and
     * parent beans are encoded recursively with the same setting and stored as bytes under their
     * key.
     */
    private static EntityBeanObjectProto getEntityBeanObjectProto(EntityBeanObject beanObject, boolean isPartialObject) {
        EntityBeanObjectProto.Builder builder = EntityBeanObjectProto.newBuilder();
        boolean actualNotFilled = beanObject.notFilled;
        boolean actualIsPartialObject = beanObject.isPartialObject;
        builder.setReadonly(beanObject.readonly)
                .setTrackKeys(beanObject.trackUserGivenJSONKeys)
                .setFillHtml(beanObject.fillHtml)
                .setNotFilled(isPartialObject || actualNotFilled)
                .setIsPartialObject(isPartialObject || actualIsPartialObject);

        if (beanObject.entityOrRelationName != null) {
            builder.setEntityOrRelationshipName(beanObject.entityOrRelationName);
        }
        if (beanObject.parentInfo != null) {
            builder.setParentInfo(NavigationInfo.getNavigationInfoProto(beanObject.parentInfo));
        }
        if (beanObject.parentObjects != null) {
            for (String key : beanObject.parentObjects.keySet()) {
                EntityBeanObject parentBean = (EntityBeanObject) beanObject.parentObjects.getJSONObject(key);
                EntityBeanObjectProto parentBeanProto = getEntityBeanObjectProto(parentBean,isPartialObject);
                Value.Builder valueBuilder = Value.newBuilder()
                        .setKey(key)
                        .setValue(parentBeanProto.toByteString());
                builder.addParentObjects(valueBuilder);
            }
        }
        builder.addAllTrackedKeys(beanObject.trackedJSONKeys);
        for (Field field : beanObject.oldValuesMap.keySet()) {
            Object value = beanObject.oldValuesMap.get(field);
            Value valueProto = getValueProtoPerObject(field, value);
            builder.addOldValues(valueProto);
        }
        // The partial flags are cleared while values are read so the opt override cannot start a
        // fetch, and put back afterwards.
        beanObject.notFilled = false;
        beanObject.isPartialObject = false;
        for (String key : beanObject.keySet()) {
            Field field = beanObject.entity.getFieldByName(key);
            // In a partial encoding this check runs before the unknown-field check, so skipped
            // keys are not logged.
            if(isPartialObject && field != null && !field.isPartialField()  && !field.isIdentifier()){
                continue;
            }
            if (field == null) {
                LOGGER.log(Level.SEVERE, "Unknown field - {0}, on entity bean - {1}", new Object[]{key, beanObject.entityOrRelationName});
                continue;
            }
            // A UDF holder is flattened into one Value per dynamic field, keyed by absolute name;
            // an empty holder is written as the holder itself so it comes back as an empty object.
            // A null holder falls through to the plain branch.
            if (field.isUDFFieldHolder() && !beanObject.isNull(field)) {
                JSONObject holder = beanObject.getJSONObject(field);
                for (String holderKey : holder.keySet()) {
                    Field dynamicField = UDFValueHandler.getDynamicField(field, holderKey);
                    if (dynamicField == null) {
                        LOGGER.log(Level.SEVERE, "Unknown field - {0}, on entity bean - {1}, holder - {2}", new Object[]{holderKey, beanObject.entityOrRelationName, key});
                        continue;
                    }
                    builder.addValues(getValueProtoPerObject(dynamicField, holder.get(holderKey)));
                }
                if (holder.keySet().isEmpty()) {
                    builder.addValues(getValueProtoPerObject(field, beanObject.get(key)));
                }
            } else if (field.isGroupHolder() && !beanObject.isNull(field)) {
                JSONObject holder = beanObject.getJSONObject(field);
                for (String holderKey : holder.keySet()) {
                    Field groupField = EntityFields.getFieldFromGroup(field.getEntity(), field, holderKey);
                    if (groupField == null) {
                        LOGGER.log(Level.SEVERE, "Unknown field - {0}, on entity bean - {1}, group - {2}", new Object[]{holderKey, beanObject.entityOrRelationName, key});
                        continue;
                    }
                    builder.addValues(getValueProtoPerObject(groupField, holder.get(holderKey)));
                }
                if (holder.keySet().isEmpty()) {
                    builder.addValues(getValueProtoPerObject(field, beanObject.get(key)));
                }
            } else {
                builder.addValues(getValueProtoPerObject(field, beanObject.get(key)));
            }
        }
        beanObject.notFilled = actualNotFilled;
        beanObject.isPartialObject = actualIsPartialObject;
        return builder.build();
    }

    public static EntityBeanObjectProto getPartialEntityBeanObjectProto(EntityBeanObject beanObject) {
        return getEntityBeanObjectProto(beanObject, true);
    }

    public static EntityBeanObjectProto getEntityBeanObjectProto(EntityBeanObject beanObject) {
        return getEntityBeanObjectProto(beanObject, false);
    }

    /**
     * Keys each Value by absolute field name, and a field marked to skip serialization gets the
     * key only. Java null, "" and JSONObject.NULL get distinct types, collections are encoded
     * element by element, and conversion errors are logged at INFO, returning the Value as built
     * so far.
     */
    private static Value getValueProtoPerObject(Field field, Object object) {
        Value.Builder builder = Value.newBuilder();

        builder.setKey(EntityFields.getAbsoluteName(field));
        if (field.isSkipSerialization()) {
            LOGGER.log(Level.FINE, "Skipped field - {0}, on entity bean - {1}", new Object[]{field.getName(), field.getEntity()});
            return builder.build();
        }
        try {
            if (object == null) {
                builder.setType(ValueType.NULL);
            } else if ("".equals(object)) {
                builder.setType(ValueType.EMPTY);
            } else if (JSONObject.NULL == object) {
                builder.setType(ValueType.JSON_OBJECT_NULL);
            } else {
                if(field.isCollection()){
                    // Collection values are expected to be JSONArray; anything else throws inside
                    // the try and is only logged.
                    JSONArray collection = ((JSONArray) object);
                    for(int i=0;i < collection.length();i++){
                        Object cObject = collection.opt(i);
                         Value.Builder cBuilder = Value.newBuilder();
                        if (cObject == null) {
                            cBuilder.setType(ValueType.NULL);
                        } else if ("".equals(cObject)) {
                            cBuilder.setType(ValueType.EMPTY);
                        }else if(JSONObject.NULL == cObject){
                            cBuilder.setType(ValueType.JSON_OBJECT_NULL);
                        }else{
                            cBuilder.setValue(ByteString.copyFrom(FieldType.convertToBytes(field, cObject)));
                        }
                        builder.addCollectionValue(cBuilder);
                    }
                }else{
                    builder.setValue(ByteString.copyFrom(FieldType.convertToBytes(field, object)));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, String.format("Exception while converting value to proto for field %s in entity %s", field.getName(), field.getEntity().getName()), e);
        }

        return builder.build();
    }

    /**
     * Reverses getValueProtoPerObject: the three null-like types come back as null, "" and
     * JSONObject.NULL, a collection with no elements as an empty array, and any conversion error
     * as null.
     */
    private static Object getObjectForValueProto(Field field, Value valueProto) {
        try {
            ValueType valueType = valueProto.getType();
            if (valueType == ValueType.NULL) {
                return null;
            } else if (valueType == ValueType.EMPTY) {
                return "";
            } else if (valueType == ValueType.JSON_OBJECT_NULL) {
                return JSONObject.NULL;
            } else {
                if(field.isCollection()){
                    JSONArray collection = new JSONArray();
                    if(valueProto.getCollectionValueCount() == 0){
                        return collection;
                    }
                    List<Value> cValueList = valueProto.getCollectionValueList();
                    for(Value cValueProto : cValueList){
                        ValueType cValueType = cValueProto.getType();
                        Object cObject = null;
                        if (cValueType == ValueType.NULL) {
                            cObject = null;
                        } else if (cValueType == ValueType.EMPTY) {
                            cObject = "";
                        } else if (cValueType == ValueType.JSON_OBJECT_NULL) {
                            cObject = JSONObject.NULL;
                        } else {
                            byte[] byteValue = cValueProto.getValue().toByteArray();
                            cObject = FieldType.getObjectFromBytes(field, byteValue);
                        }
                        collection.put(cObject);
                    }
                    return collection;
                }else{
                   // A non-collection value without its value set reads as null.
                   if (!valueProto.hasField(Value.getDescriptor().findFieldByNumber(Value.VALUE_FIELD_NUMBER))) {
                        return null;
                    }
                    byte[] object = valueProto.getValue().toByteArray();
                    return FieldType.getObjectFromBytes(field, object); 
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, String.format("Exception while converting proto to value for field %s in entity %s", field.getName(), field.getEntity().getName()), e);
        }
        return null;
    }

    public static EntityBeanObject getEntityBeanObject(EntityBeanObjectProto entityBeanProto) {
        // If the bean cannot be created for the named entity, a bare bean is used, with no entity,
        // name or idField.
        Entity entity = Entity.getByName(entityBeanProto.getEntityOrRelationshipName());
        EntityBeanObject ebo;
        try {
            ebo = EntityBeanObject.getNewBeanObject(entity);
        } catch (Exception e) {
            ebo = new EntityBeanObject();
            LOGGER.log(Level.WARNING,"Exception while obtaining bean object", e);
        }
        if (entityBeanProto.hasParentInfo()) {
            ebo.parentInfo = NavigationInfo.getNavigationInfo(entityBeanProto.getParentInfo());
        }
        // Parents are decoded recursively from their bytes; a parent that fails to decode is
        // logged and null is put under its key.
        for (Value value : entityBeanProto.getParentObjectsList()) {
            EntityBeanObject parentObject = null;
            try{
                parentObject = getEntityBeanObject(EntityBeanObjectProto.parseFrom(value.getValue()));
            }catch(Exception e){
                LOGGER.log(Level.WARNING,"Exception while obtaining bean object from bytes", e);
            }
            if (ebo.parentObjects == null) {
                ebo.parentObjects = new JSONObject();
            }
            ebo.parentObjects.put(value.getKey(), parentObject);
        }
        ebo.trackedJSONKeys.addAll(entityBeanProto.getTrackedKeysList());
        for (Value oldValue : entityBeanProto.getOldValuesList()) {
            // Old values and values are matched to fields by absolute name; unknown names are
            // logged and skipped.
            Field field = EntityFields.getFieldByAbsoluteName(entity, oldValue.getKey());
            if (field == null) {
                LOGGER.log(Level.SEVERE, "Unknown field - {0}, on entity old bean - {1}", new Object[]{oldValue.getKey(), ebo.entityOrRelationName});
                continue;
            }
            ebo.oldValuesMap.put(field, getObjectForValueProto(field, oldValue));
        }
        for (Value value : entityBeanProto.getValuesList()) {
            Field field = EntityFields.getFieldByAbsoluteName(entity, value.getKey());
            if (field == null) {
                LOGGER.log(Level.SEVERE, "Unknown field - {0}, on entity bean - {1}", new Object[]{value.getKey(), ebo.entityOrRelationName});
                continue;
            }
            // put(Field) rebuilds group and UDF holders from the flattened values; tracking and
            // read-only are still off here, so these puts neither add tracked keys nor throw.
            ebo.put(field, getObjectForValueProto(field, value));
        }
        // The flags from the proto are applied only after all values are in place.
        ebo.readonly = entityBeanProto.getReadonly();
        ebo.trackUserGivenJSONKeys = entityBeanProto.getTrackKeys();
        ebo.fillHtml = entityBeanProto.getFillHtml();
        ebo.notFilled = entityBeanProto.getNotFilled();
        ebo.isPartialObject = entityBeanProto.getIsPartialObject();
        return ebo;
    }

    /**
     * Rebuilds the bean as it was before a change: null when there is no bean or no diff, the same
     * bean when it is empty. Otherwise a copy is made and every entity field present in the new
     * bean is reset to the old value from its diff entry.
     */
    public static EntityBeanObject getOldBean (EntityBeanObject newBean, Map<String, FieldDiff> fieldDiff) throws Exception{
        if(newBean == null || fieldDiff == null || fieldDiff.isEmpty()){
            return null;
        }
        if(newBean.length() == 0){
            return newBean;
        }
        EntityBeanObject beanObject = EntityBeanObject.getNewBeanObject(Entity.getByName(newBean.getEntityOrRelationName()));
        // Nested beans are carried into the copy as the same instances, since merge keeps existing
        // beans as they are.
        beanObject.merge(newBean);
        Entity entity = Entity.getByName(newBean.getEntityOrRelationName());
        List<Field> fields = EntityFields.getFields(entity);
        for(Field field : fields){
            if(!newBean.has(field)) {
                continue;
            }
            String fieldName = field.getName();
            // The diff entry must belong to this same Field, not just share its name, before its
            // old value is used.
            if(fieldDiff.containsKey(fieldName) && fieldDiff.get(fieldName).getField().equals(field)){
                Object oldVal = fieldDiff.get(fieldName).getOldValue();
                Entity refEntity = field.getRefEntity();
                if(oldVal!=null && field.getRefEntity()!=null){
                    // An old reference value must be a Long id; the old record is fetched through
                    // the referenced entity's handler and stored as a bean.
                    APIRequest apiRequest = APIRequest.getInstance(new InputData(null, refEntity, (Long) oldVal), null, true, EntityOperation.GET);
                    JSONObject refEntityData = ((EntityHandler) refEntity.getHandlerInstance()).get(apiRequest);
                    EntityBeanObject refBean = getNewBeanObject(refEntity, refEntityData);
                    beanObject.put(fieldName, refBean);
                } else if (!field.isGroupHolder() && !field.isUDFFieldHolder()) {
                    if(field.getGroup() != null){
                        String group = field.getGroup();
                        Field groupField = EntityFields.getFieldByName(entity, group);
                        JSONObject groupObject =  beanObject.optJSONObject(group);
                        // The old value goes into the copy's holder, and the holder is merged into
                        // itself so the merge rules apply again, turning an old value of 3 into
                        // "3".
                        groupObject.put(fieldName,oldVal);
                        beanObject.mergeGroupHolder(groupField,entity,group,groupObject);
                    } else {
                        beanObject.put(fieldName, oldVal);
                    }
                } else {
                    // The old holder object is merged into the current one, so items missing from
                    // it keep their new values, and a null old value changes nothing.
                    beanObject.mergeGroupHolder(field,entity,fieldName,(JSONObject) oldVal);
                }
            } else {
                // A UDF holder without its own diff entry has its items reset one by one, with
                // diffs keyed by the dynamic field's name.
                if(field.isUDFFieldHolder()){
                    Map<String,Field> dfs = UDFValueHandler.getDynamicFields(field);
                    for(Map.Entry<String,Field> fieldEntry : dfs.entrySet()){
                        DynamicField df = (DynamicField) fieldEntry.getValue();
                        String udfFieldName = df.getName();
                        if(fieldDiff.containsKey(udfFieldName)) {
                            Object oldVal = fieldDiff.get(udfFieldName).getOldValue();
                            JSONObject udfObject = beanObject.optJSONObject(fieldName);
                            udfObject.put(udfFieldName, oldVal);
                            beanObject.mergeGroupHolder(field, entity, fieldName, udfObject);
                        }
                    }
                }
            }
        }
        beanObject.fillHtml = newBean.fillHtml;
        beanObject.notFilled = newBean.notFilled;
        beanObject.isPartialObject = newBean.isPartialObject;
        beanObject.parentInfo = newBean.parentInfo;
        // The parent map is shared with the new bean by reference, not copied.
        beanObject.parentObjects = newBean.parentObjects;
        // Set last so the writes above are allowed; any later put on the old bean throws.
        beanObject.readonly = true;
        return beanObject;
    }
}
