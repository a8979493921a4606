/*
 * Builds the API response for one entity or relationship name: the records, the per-record message
 * sets, allowed values with their list info, permissions, links, meta info, an ETag, a location
 * header and an optional summary. getResultJSON gathers these into one JSON object, with the
 * records stored under the entity or relationship name. Before output, removeInternalFields can
 * prune the records against the entity's field metadata, descending into referenced entities,
 * field groups and UDF holders. appendLocalizedValues places TranslationKey objects into the JSON
 * and collects the same keys in a list, which it hands to the API interface implementation once at
 * the end. The bulk flag decides how the entity is looked up and whether messages are written as
 * an array.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.TranslationKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is filled through its setters and add methods, then read through getResultJSON,
 * getFinalStatus and the header getters.
 */
public class EntityOrRelationshipResponse {

    /**
     * Serves as the key of the records in the result JSON, as the lookup name or path when no
     * Entity is passed in, and as the match test in merge.
     */
    protected String entityOrRelationshipName = null;
    /**
     * Created lazily; when the first call is addMessages(List), the caller's list itself is kept,
     * so later additions also land in that list.
     */
    private List<EntityMessages> messages = null;
    /**
     * Holds null, a single JSONObject, a JSONObject[] (from setData) or a JSONArray (only from
     * merge); every reader here checks for all three shapes.
     */
    private Object data = null;
    /**
     * Typed as Object but only ever assigned a JSONObject keyed by field name, optionally nested
     * under a namespace key.
     */
    private Object allowedValues = null;
    /**
     * Keyed by field name, and written to the output only when allowedValues is also present.
     */
    private JSONObject listInfoForAllowedValues = null;
    private Object permissions = null;
    private Object links = null;
    private Object metaInfo = null;
    private String etag = null;
    /**
     * Set by the constructor, by setData(JSONObject[]) or by a second setData(JSONObject) call; it
     * switches message output to an array and the entity lookup to a path.
     */
    protected boolean isbulk = false;
    /**
     * getResultJSON refuses to build a JSON body while this is true.
     */
    protected boolean isFileResponse = false;
    private String locationHeader = null;
    /**
     * Entries are copied into the result last, and addAdditionalData only accepts the key
     * "summary".
     */
    private HashMap<String, Object> additionalData = new HashMap<>();

    public boolean isFileResponse() {
        return isFileResponse;
    }

    public EntityOrRelationshipResponse(String entityOrRelationshipName)
    {
        this.entityOrRelationshipName = entityOrRelationshipName;
    }

    public EntityOrRelationshipResponse(String entityOrRelationshipName, boolean isBulk)
    {
        this.entityOrRelationshipName = entityOrRelationshipName;
        this.isbulk = isBulk;
    }

    /**
     * Any key other than "summary" is ignored without notice; a second "summary" call replaces the
     * first value.
     */
    public void addAdditionalData(String key, Object data)
    {
        if ("summary".equals(key))
        {
            this.additionalData.put(key, data);
        }
    }

    /**
     * The first call stores the object as is. A later call turns the stored value into an array
     * and appends to it: A then B gives [A, B], and a third call with C gives [A, B, C]. Each such
     * append also marks the response as bulk.
     */
    public void setData(JSONObject data)
    {
        if (this.data != null) {
            JSONObject[] temp = null;
            if (this.data instanceof JSONObject) {
                temp = new JSONObject[]{(JSONObject) this.data};
                this.data = append(temp, data);
            }
            else if(this.data instanceof JSONObject[]) {
                temp = (JSONObject[]) this.data;
                this.data = append(temp, data);
            }
            this.isbulk = true;
        }
        else {
            this.data = data;
        }
    }
    
    /**
     * Replaces whatever was stored before rather than appending to it.
     */
    public void setData(JSONObject[] data)
    {
        this.data = data;
        this.isbulk = true;
    }
    
    public void addMessages(EntityMessages em)
    {
        if(this.messages == null)
        {
            this.messages = new ArrayList<>(2);
        }
        this.messages.add(em);
    }

    /**
     * The list is kept by reference when nothing is stored yet, and appended element by element
     * otherwise.
     */
    public void addMessages(List<EntityMessages> em)
    {
        if(this.messages == null)
        {
            this.messages = em;
        }
        else {
            this.messages.addAll(em);
        }
    }
    
    public List<EntityMessages> getMessages()
    {
        return messages;
    }
    
    public Object getData()
    {
        return data;
    }
    
    /**
     * The records go under the entity or relationship name, followed by the optional sections.
     * Additional data is put last, so a key there would overwrite an earlier entry of the same
     * name.
     */
    public JSONObject getResultJSON(EntityOperation operation)
    {
        if(this.isFileResponse)
        {
            throw new UnsupportedOperationException("file content cannot be writen in this format");
        }

        JSONObject resultJSON = new JSONObject();
        if(this.data != null) {
            resultJSON.put(entityOrRelationshipName, this.data);
        }

        appendAllowedValues(resultJSON);
        appendPermissions(resultJSON);
        appendResponseObject(resultJSON, operation);
        appendLinks(resultJSON);
        appendMetaInfo(resultJSON);

        appendAdditionalData(resultJSON);
        return resultJSON;
    }

    protected void appendMetaInfo(JSONObject resultJSON) {
        if(metaInfo != null)
        {
            resultJSON.put("meta_info",metaInfo);
        }
    }

    protected void appendAdditionalData(JSONObject resultJSON) {
        additionalData.forEach(resultJSON::put);
    }

    protected void appendPermissions(JSONObject resultJSON) {
        if(permissions != null)
        {
            resultJSON.put("permissions",permissions);
        }
    }

    protected void appendLinks(JSONObject resultJSON) {
        if(links != null)
        {
            resultJSON.put("_links",links);
        }
    }

    /**
     * list_info is written only alongside allowed_values, even when list info has been added.
     */
    protected void appendAllowedValues(JSONObject resultJSON) {
        if(allowedValues != null)
        {
            resultJSON.put("allowed_values", allowedValues);
            if(listInfoForAllowedValues != null) {
                resultJSON.put("list_info", listInfoForAllowedValues);
            }
        }
    }

    /**
     * The message sets are written as an array when there is more than one set or the response is
     * bulk, as a single object for exactly one set, and not at all when the list is null or empty.
     * For example, one set in a non-bulk response gives an object, while the same set in a bulk
     * response gives a one-element array.
     */
    protected void appendResponseObject(JSONObject resultJSON, EntityOperation operation) {
        if((messages != null) && ((messages.size()>1) || isbulk))
        {
            JSONArray messagesJSONArr = new JSONArray();
            for(EntityMessages entityMessg : messages)
            {
                messagesJSONArr.put(entityMessg.getMessagesJSON(operation, isbulk));
            }
            resultJSON.put("response_status",messagesJSONArr);
        }
        else if((messages != null) && (messages.size() > 0))
        {
            resultJSON.put("response_status", messages.get(0).getMessagesJSON(operation, isbulk));
        }
    }

    /**
     * REDIRECT wins at once and ends the scan. FAILED is kept unless a later set redirects, and
     * any other status leaves the result at SUCCESS. For example, [SUCCESS, FAILED, REDIRECT]
     * gives REDIRECT, and [FAILED, SUCCESS] gives FAILED.
     */
    public MessageType getFinalStatus()
    {
        MessageType toRet = MessageType.SUCCESS;
        if(messages != null)
        {
            for(EntityMessages msgs : messages)
            {
                MessageType tmpStatus = msgs.getFinalStatus();
                if(tmpStatus == MessageType.FAILED)
                {
                    toRet = tmpStatus;
                }
                else if(tmpStatus == MessageType.REDIRECT)
                {
                    return MessageType.REDIRECT;
                }
            }
        }
        
        return toRet;
    }

    /**
     * Returns the first message of type REDIRECT, scanning the sets in order and the messages
     * within each set in order, or null when there is none.
     */
    public Message getRedirectStatusMessage()
    {
        if(messages != null)
        {
            for(EntityMessages msgs : messages)
            {
                for(Message message : msgs.getMessages())
                {
                    if(MessageType.REDIRECT.equals(message.getMessageType()))
                    {
                        return message;
                    }
                }
            }
        }
        return null;
    }

    protected boolean isBulk()
    {
        return this.isbulk;
    }

    /**
     * Uses the first message of the first set only. It requires that set to hold at least one
     * message and returns -1 when there are no sets at all.
     */
    protected int getErrorCode() {
        if(messages != null && messages.size() > 0)
        {
            return messages.get(0).getMessages().get(0).getErrorCode();
        }
        return -1;
    }

    /**
     * Messages are taken over only when both responses share the same entity or relationship name,
     * but the records are combined whatever the names are.
     */
    public void merge(EntityOrRelationshipResponse er) {
        if(this.entityOrRelationshipName.equals(er.entityOrRelationshipName) && er.getMessages() != null)
        {
            addMessages(er.getMessages());
        }
        // With no records of its own, this response takes the other response's records by
        // reference, whatever shape they have.
        if(data==null)
        {
            data = er.data;
        }
        else if(er.data==null)
        {
            return;
        }
        else
        {
            JSONObject obj1, obj2;
            JSONArray arr;
            // Array cases concatenate, with the array side first. For example, own [A, B] plus C
            // gives [A, B, C], while own A plus [B, C] gives [B, C, A].
            if(data instanceof JSONObject[]) {
                data = append((JSONObject[])data,er.data);
            } else if (er.data instanceof JSONObject[]) {
                data = append((JSONObject[])er.data, data);
            }else if(data instanceof JSONArray) {
                obj2 = (JSONObject) er.data;
                JSONArray dataArr = (JSONArray) data;
                arr = new JSONArray();
                int len = dataArr.length();
                for(int i = 0; i < len; i++) {
                    obj1 = dataArr.getJSONObject(i);
                    arr.put(obj1);
                }
                arr.put(obj2);
                data = arr;
            } else {
                // Two single objects become a two-element JSONArray rather than a JSONObject[], so
                // the response stays outside the bulk flag.
                obj1 = (JSONObject) data;
                obj2 = (JSONObject) er.data;
                arr = new JSONArray();
                arr.put(obj1);
                arr.put(obj2);
                data = arr;
            }
        }//end else
    }
    
    /**
     * Returns a new array with obj1's elements first. For example, lengths 2 and 1 give a length-3
     * array with the added object at index 2. The object must be a JSONObject or JSONObject[],
     * otherwise the cast fails.
     */
    private JSONObject[] append(JSONObject[] obj1, Object object)
    {
        JSONObject[] obj2;
        
        if(object instanceof JSONObject[])
        {
            obj2 = (JSONObject[]) object;
        }
        else
        {
            obj2 = new JSONObject[]{(JSONObject) object};
        }
        
        JSONObject[] t = Arrays.copyOf(obj1, obj1.length + obj2.length);
        System.arraycopy(obj2, 0, t, obj1.length, obj2.length);
        return t;
    }

    public void addAllowedValues(String fieldName, AllowedValues values,String nameSpace)
    {
        this.allowedValues = addAllowedValues(fieldName, values, nameSpace, this.allowedValues);
    }

    /**
     * A null listInfo is ignored. The holder object is created on first use, and a repeated field
     * name replaces the earlier info.
     */
    public void addListInfoForAllowedValues(String fieldName, ListInfo listInfo)
    {
        if(listInfo != null) {
            if (this.listInfoForAllowedValues != null) {
                this.listInfoForAllowedValues.put(fieldName, listInfo.getListInfo());
            } else {
                this.listInfoForAllowedValues = new JSONObject();
                this.listInfoForAllowedValues.put(fieldName, listInfo.getListInfo());
            }
        }
    }

    /**
     * Stores the values raw under the field name with no namespace, and a repeated field name
     * overwrites the earlier values.
     */
    public void addAllowedValues(String fieldName, Object values)
    {
        if(this.allowedValues == null)
        {
            this.allowedValues = new JSONObject();
        }
        ((JSONObject)this.allowedValues).put(fieldName,values);
    }

    /**
     * Stores only the "allowed_values" part of the converted AllowedValues. With a namespace it
     * nests under that key, created once and reused, as in {ns: {field: [...]}}. The possibly new
     * object is returned, so the caller must keep the returned value.
     */
    public Object addAllowedValues(String fieldName, Object values,String nameSpace,Object allowedValues)
    {
        if(allowedValues == null)
        {
            allowedValues = new JSONObject();
        }
        if(nameSpace != null)
        {
            if(!((JSONObject)allowedValues).has(nameSpace))
            {
                ((JSONObject)allowedValues).put(nameSpace, new JSONObject());
            }
            ((JSONObject)allowedValues).getJSONObject(nameSpace).put(fieldName, AllowedValues.getAllowedValuesAsJSON((AllowedValues) values).get("allowed_values"));
        }
        else
        {
            ((JSONObject)allowedValues).put(fieldName, AllowedValues.getAllowedValuesAsJSON((AllowedValues) values).get("allowed_values"));
        }
        return allowedValues;
    }
    
    public void setPermissions(Object permissions) {
        this.permissions = permissions;
    }

    public void setMetaInfo(Object metaInfo){
        this.metaInfo = metaInfo;
    }
    
    /**
     * Only builds the link object; it is not stored here, and links reach the output only through
     * setLinks.
     */
    public JSONObject getLinkAsObject(String rel, String href, String method)
    {
        JSONObject link = new JSONObject();
        link.put("name", rel);
        link.put("href", href);
        link.put("method", method);
        return link;
    }

    public void setLinks(JSONArray links){
        this.links = links;
    }

    /**
     *
     * Remove all the internal, non-permitted and edition restricted fields from the output
     *
     * @param entity entity of the data; resolved from the entity or relationship name when null
     */
    public void removeInternalFields(Entity entity)
    {
        removeInternalFields(entity, false);
    }

    /**
     *
     * Remove all the fields which are not edition based from the output
     * @param entity entity of the data; resolved from the entity or relationship name when null
     */
    @Deprecated
    protected void removeEditionBasedFields(Entity entity)
    {
        removeInternalFields(entity, true);
    }

    /**
     *
     * @param entity entity of the data; resolved from the entity or relationship name when null
     * @param skipInternal do not consider the internal and user permission checks of the field if true
     */
    private void removeInternalFields(Entity entity, boolean skipInternal)
    {
        // A bulk response resolves the entity by the path "/" plus the name, and a single response
        // resolves it by name alone.
        if(entity == null)
        {
            if(isbulk) {
                entity = Entity.getByPath("/"+this.entityOrRelationshipName);
            }
            else {
                entity = Entity.getByName(this.entityOrRelationshipName);
            }
        }

        // Each record is pruned in place. Null records, or records of any other type, are left as
        // they are.
        if(data instanceof JSONObject)
        {
            removeInternalFields((JSONObject) data, entity, skipInternal);
        }
        else if(data instanceof JSONObject[])
        {
            int len = ((JSONObject[])data).length;
            for(int i = 0; i < len; i++)
            {
                removeInternalFields(((JSONObject[]) data)[i], entity, skipInternal);
            }
        }
        else if (data instanceof JSONArray)
        {
            int len = ((JSONArray) data).length();
            for(int i = 0; i < len; i++)
            {
                removeInternalFields(((JSONArray) data).getJSONObject(i), entity, skipInternal);
            }
        }
    }

    /**
     * Keys unknown to the entity are kept. Removed keys are only gathered during the loop and
     * deleted afterwards, so the key iterator is not disturbed. Retained reference fields are
     * pruned against their referenced entity, groups against this same entity, and UDF holders
     * against their dynamic fields.
     */
    protected void removeInternalFields(JSONObject obj, Entity entity, boolean skipInternal)
    {
        if(entity == null || obj == null)
        {
            return;
        }
        Iterator keys = obj.keys();
        Field field;
        JSONObject refObj;
        List<String> keysToBeRemoved = new ArrayList<>();
        while (keys.hasNext())
        {
            String fieldName =  keys.next().toString();
            field = EntityFields.getFieldByName(entity, fieldName);
            if(field == null)
            {
                continue;
            }
            Entity refEntity = field.getRefEntity();
            // The edition check always applies. The internal and user-permission checks apply only
            // when skipInternal is false, which is why removeEditionBasedFields prunes less.
            if((!skipInternal && (field.isInternal() || !field.isPermittedForUser())) || !field.isPermittedForEdition())
            {
                keysToBeRemoved.add(fieldName);
            }
            else
            {
                if(refEntity != null)
                {
                    // A collection whose value is an array is swapped for a pruned copy. A
                    // non-array value falls through to the single-object branch.
                    if(field.isCollection() && obj.optJSONArray(fieldName) != null) {
                        obj.put(fieldName, removeFieldFromCollection(obj.optJSONArray(fieldName),refEntity, skipInternal));
                    }
                    else {
                        refObj = obj.optJSONObject(fieldName);
                        // Empty or non-object reference values are left untouched.
                        if (refObj != null && refObj.length() > 0) {
                            removeInternalFields(refObj, refEntity, skipInternal);
                            obj.put(fieldName, refObj);
                        }
                    }
                }
                else
                {
                    if(field.isGroupHolder())
                    {
                        JSONObject groObj = obj.optJSONObject(fieldName);
                        if(groObj != null && groObj.length() > 0)
                        {
                            // Fields inside a group belong to the owning entity, so recursion
                            // keeps the same entity.
                            removeInternalFields(groObj, entity, skipInternal);
                            obj.put(fieldName, groObj);
                        }
                    }
                    else if(field.isUDFFieldHolder())
                    {
                        JSONObject udfObj = obj.optJSONObject(field.getName());

                        if(udfObj != null && udfObj.length() > 0)
                        {
                            // The picklist transformation runs only when the API context version
                            // is "v3".
                            if("v3".equals(APIContext.getVersion())) {
                                ApiInterfaceUtil.getApiInterfaceImpl().transformOutputUDFPickListValue(field, obj.getJSONObject(field.getName()));
                            }
                            try
                            {
                                // A failure while loading or walking the dynamic fields is logged,
                                // and the UDF object keeps whatever changes were already made.
                                Map<String, Field> dynamicFieldsMap = UDFValueHandler.getDynamicFields(field);
                                Set<String> udfKeys = udfObj.keySet();
                                udfKeys.forEach(key -> {
                                    Field udfField = dynamicFieldsMap.get(key);
                                    // Only reference-typed dynamic fields with a non-null value
                                    // are pruned further. Other UDF values pass through unchanged.
                                    if(udfField != null && udfField.getRefEntity() != null && !udfObj.isNull(key))
                                    {
                                        if(udfObj.optJSONArray(key) != null) {
                                            udfObj.put(key, removeFieldFromCollection(udfObj.optJSONArray(key), udfField.getRefEntity(), skipInternal));
                                        } else {
                                            JSONObject udfRefObj = udfObj.optJSONObject(key);
                                            if(udfRefObj != null) {
                                                removeInternalFields(udfRefObj, udfField.getRefEntity(), skipInternal);
                                                udfObj.put(key,udfRefObj);
                                            }
                                        }
                                    }
                                });
                            }
                            catch(Exception e)
                            {
                                LOGGER.log(Level.SEVERE, "Exception while fetching dynamic fields", e);
                            }
                        }
                    }
                }
            }
        }//end while

        // Deletion happens only after the loop has finished walking the keys.
        for(String key : keysToBeRemoved)
        {
            obj.remove(key);
        }
        // Runs after pruning, so the dynamic-entity format conversion sees only the fields that
        // survived.
        if(entity.isDynamicEntity()) {
            ApiInterfaceUtil.getApiInterfaceImpl().transformToDynamicEntityOldFormat(obj, entity);
        }
    }

    /**
     * A null array gives null and a null entity returns the same array unchanged. Otherwise a new
     * array is built, with each element pruned in place first.
     */
    protected JSONArray removeFieldFromCollection(JSONArray arr, Entity refEntity, boolean skipInternal)
    {
        if(arr == null)
        {
            return null;
        }
        if(refEntity == null)
        {
            return arr;
        }
        int len = arr.length();
        JSONArray toRet = new JSONArray();
        for(int i = 0; i < len; i++)
        {
            JSONObject obj = arr.optJSONObject(i);
            removeInternalFields(obj, refEntity, skipInternal);
            toRet.put(obj);
        }
        return toRet;
    }

    /**
     * Returns null until some addAllowedValues call has run.
     */
    public JSONObject getAllowedValues() {
        return (JSONObject) allowedValues;
    }

    public String getETag()
    {
        return this.etag;
    }

    public void setETag(String etag)
    {
        this.etag = etag;
    }

    public void setLocationHeader(String locationHeader) {
        this.locationHeader = locationHeader;
    }

    public String getLocationHeader()
    {
        return this.locationHeader;
    }

    /**
     * When allowed values exist, only they are localized and the records are skipped. Otherwise
     * each record is localized, whichever of the three shapes it has. In both cases the collected
     * keys are passed to setTranslatedValues once, at the end.
     */
    public void appendLocalizedValues(Entity entity)
    {
        List<TranslationKey> keyList = new ArrayList<>();
        if (allowedValues != null)
        {
            for (String key : ((JSONObject) allowedValues).keySet()) {
                Field field = EntityFields.getFieldByName(entity, key);
                if (field != null) {
                    if (field.getRefEntityName() != null) {
                        // Each element of a reference field's allowed values gets its own
                        // _translated_value, even an empty one, unlike records, where empty
                        // results are dropped.
                        if (((JSONObject) allowedValues).get(key) instanceof JSONArray) {
                            JSONArray data = ((JSONObject) allowedValues).getJSONArray(key);
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject localizedObject = new JSONObject();
                                appendLocalizedValues(field.getRefEntity(), (JSONObject) data.get(i), localizedObject, keyList);
                                ((JSONObject) data.get(i)).put("_translated_value", localizedObject);
                            }
                        }
                    } else if (field.isUDFFieldHolder()) {
                        // A UDF holder's allowed values must be an object of per-field arrays,
                        // since getJSONObject and getJSONArray throw on other shapes.
                        JSONObject udfAllowedValueData = ((JSONObject) allowedValues).getJSONObject(field.getName());
                        for (String udfFieldName : udfAllowedValueData.keySet()) {
                            Field udfField = UDFValueHandler.getDynamicField(field, udfFieldName);
                            appendLocalizedValuesForUDFAllowedValues(udfField, udfAllowedValueData.getJSONArray(udfFieldName), keyList);
                        }
                    } else if (field.isGroupHolder()) {
                        JSONObject groupAllowedValueData = ((JSONObject) allowedValues).getJSONObject(field.getName());
                        for (String groupFieldName : groupAllowedValueData.keySet()) {
                            // Group members are resolved through the group, and each value is then
                            // localized against the member's referenced entity.
                            Field groupField = EntityFields.getFieldFromGroup(entity, field, groupFieldName);
                            JSONArray groupFieldData = groupAllowedValueData.getJSONArray(groupFieldName);
                            for (int i = 0; i < groupFieldData.length(); i++) {
                                JSONObject value = groupFieldData.getJSONObject(i);
                                appendLocalizedValues(groupField.getRefEntity(), value, keyList);
                            }
                        }
                    }
                }
            }
        }
        else if (data instanceof JSONObject) {
            appendLocalizedValues(entity,(JSONObject) data, keyList);
        } else if (data instanceof JSONObject[]) {
            for(JSONObject jsonObject : (JSONObject[]) data) {
                appendLocalizedValues(entity,jsonObject,keyList);
            }
        } else if (data instanceof JSONArray) {
            for(int i = 0; i < ((JSONArray)data).length(); i++) {
                appendLocalizedValues(entity,((JSONArray)data).getJSONObject(i),keyList);
            }
        }

        ApiInterfaceUtil.getApiInterfaceImpl().setTranslatedValues(keyList);
    }

    /**
     * Each allowed value becomes a key built from the udf_field entity's allowed_values field, the
     * dynamic field's id and the value string, and the key is attached under "value". udfField
     * must be a DynamicField.
     */
    protected void appendLocalizedValuesForUDFAllowedValues(Field udfField, JSONArray udfData, List<TranslationKey> keyList) {
        for (int i = 0; i < udfData.length(); i++) {
            TranslationKey key = new TranslationKey(EntityFields.getFieldByName(Entity.getByName("udf_field"), "allowed_values"), ((DynamicField)udfField).getId(), udfData.getJSONObject(i).getString("value"));
            keyList.add(key);
            JSONObject value = udfData.getJSONObject(i);
            value.put("_translated_value", new JSONObject().put("value", key));
        }
    }

    /**
     * Nested empty objects are pruned first, so _translated_value is attached only when at least
     * one key was produced.
     */
    protected void appendLocalizedValues(Entity entity,JSONObject jsonObject, List<TranslationKey> keyList) {
        JSONObject localizedObject = new JSONObject();
        appendLocalizedValues(entity, jsonObject, localizedObject, keyList);
        removeUnusedObject(localizedObject);
        if (!localizedObject.keySet().isEmpty()) {
            jsonObject.put("_translated_value", localizedObject);
        }
    }

    /**
     * Iterates over a copy of the key set so that keys can be removed during the loop. Removal is
     * depth-first: {a: {b: {}}} first loses b, then a becomes empty and is removed as well,
     * leaving {}.
     */
    private void removeUnusedObject(JSONObject object) {
        for(String key : new HashSet<>(object.keySet())) {
            if(!(object.opt(key) instanceof JSONObject))
                continue;
            JSONObject keyObject = object.getJSONObject(key);
            removeUnusedObject(keyObject);
            if(keyObject.keySet().isEmpty()) {
                object.remove(key);
            }
        }
    }

    /**
     * Does nothing for a null object or a non-DEFAULT entity. Only fields present with a non-null
     * value are considered. UDF holders and groups are handled only when the object is an
     * EntityBeanObject, because they are read through its field-based accessors.
     */
    protected void appendLocalizedValues(Entity entity,JSONObject jsonObject,JSONObject localizedValues, List<TranslationKey> keyList) {
        List<Field> fields = EntityFields.getFields(entity);
        if(jsonObject == null) return;
        if (!Entity.EntityType.DEFAULT.equals(entity.getEntityType())) return;
        for(Field field : fields) {
            if(jsonObject.has(field.getName()) && !jsonObject.isNull(field.getName())) {
                if (field.isTranslatedField()) {
                    // A translation key needs the record's id, so a translated field is skipped
                    // when the identifier field is absent.
                    if (!jsonObject.has(entity.getIdentifierField().getName())) continue;
                    Long id = jsonObject.getLong(entity.getIdentifierField().getName());
                    // A translated collection holds objects with a "value" string, and each one
                    // becomes {value: key} at the same position.
                    if (field.isCollection()) {
                        JSONArray value = jsonObject.getJSONArray(field.getName());
                        JSONArray localizedArray = new JSONArray();
                        for (int i = 0; i < value.length(); i++) {
                            JSONObject allowedValue = value.getJSONObject(i);
                            TranslationKey key = new TranslationKey(field, id, allowedValue.getString("value"));
                            keyList.add(key);
                            JSONObject localizedObject = new JSONObject();
                            localizedObject.put("value", key);
                            localizedArray.put(localizedObject);
                        }
                        localizedValues.put(field.getName(), localizedArray);
                    } else {
                        TranslationKey key = new TranslationKey(field, id, jsonObject.getString(field.getName()));
                        keyList.add(key);
                        localizedValues.put(field.getName(), key);
                    }

                } else if (field.getRefEntityName() != null) {
                    if (jsonObject.isNull(field.getName()))
                        continue;
                    Object originalValue = jsonObject.get(field.getName());
                    appendForRefEntityField(field, originalValue, localizedValues, keyList);
                } else if (field.isUDFFieldHolder()) {
                    if (jsonObject instanceof EntityBeanObject) {
                        EntityBeanObject ebo = (EntityBeanObject) jsonObject;
                        JSONObject udfObject = new JSONObject();
                        try {
                            Map<String, Field> dynamicFieldMap = UDFValueHandler.getDynamicFields(field);
                            for (Field dynamicField : dynamicFieldMap.values()) {
                                if (ebo.isNull(dynamicField))
                                    continue;
                                // UDF values with allowed values are read as strings, one key per
                                // array element or a single key. Both use the udf_field entity's
                                // allowed_values field and the dynamic field's id.
                                if (dynamicField.hasAllowedValues()) {
                                    if (dynamicField.isCollection()) {
                                        JSONArray array = ebo.getJSONArray(dynamicField);
                                        JSONArray localizedArray = new JSONArray();
                                        Field allowedValue = EntityFields.getFieldByName(Entity.getByName("udf_field"), "allowed_values");
                                        array.forEach(data -> {
                                            TranslationKey key = new TranslationKey(allowedValue, ((DynamicField) dynamicField).getId(), (String) data);
                                            keyList.add(key);
                                            localizedArray.put(key);
                                        });
                                        udfObject.put(dynamicField.getName(), localizedArray);
                                    } else {
                                        String dataString = (String) ebo.get(dynamicField);
                                        Field allowedValue = EntityFields.getFieldByName(Entity.getByName("udf_field"), "allowed_values");
                                        TranslationKey key = new TranslationKey(allowedValue, ((DynamicField) dynamicField).getId(), dataString);
                                        keyList.add(key);
                                        udfObject.put(dynamicField.getName(), key);
                                    }
                                } else if (dynamicField.getRefEntityName() != null) {
                                    Object originalValue = ebo.get(dynamicField);
                                    appendForRefEntityField(dynamicField, originalValue, udfObject, keyList);
                                }
                            }
                            // The UDF object is added even when empty; the empty-object pass in
                            // the three-argument caller may drop it later.
                            localizedValues.put(field.getName(), udfObject);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while fetching dynamic fields", e);
                        }
                    }
                } else if (field.isGroupHolder()) {
                    if (jsonObject instanceof EntityBeanObject) {
                        EntityBeanObject ebo = (EntityBeanObject) jsonObject;
                        try {
                            List<Field> groupFields = EntityFields.getGroupFieldsWithGroupName(entity).get(field.getName());
                            JSONObject groupLocalizedObject = new JSONObject();

                            for (Field groupField : groupFields) {
                                if (ebo.isNull(groupField) || groupField.getRefEntityName() == null) continue;
                                Object originalValue = ebo.get(groupField);
                                appendForRefEntityField(groupField, originalValue, groupLocalizedObject, keyList);
                            }
                            // A group entry is added only when at least one member produced a
                            // translation.
                            if (!groupLocalizedObject.keySet().isEmpty()) {
                                localizedValues.put(field.getName(), groupLocalizedObject);
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "Exception while fetching dynamic fields", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collections keep only the elements that produced translations, so positions need not match
     * the source. For example, three items where only the second has translations give a
     * one-element array. The array, or a single-object result, is attached only when non-empty.
     */
    private void appendForRefEntityField(Field field, Object originalValue, JSONObject localizedValues, List<TranslationKey> keyList) {
        if (field.isCollection()) {
            JSONArray valueArray = (JSONArray) originalValue;
            JSONArray localizedArray = new JSONArray();
            for (int i = 0; i < valueArray.length(); i++) {
                JSONObject value = valueArray.optJSONObject(i);
                JSONObject localizedValue = new JSONObject();
                appendLocalizedValues(field.getRefEntity(), value, localizedValue, keyList);
                if (!localizedValue.keySet().isEmpty()) {
                    localizedArray.put(localizedValue);
                }
            }
            if (localizedArray.length() != 0) {
                localizedValues.put(field.getName(), localizedArray);
            }
        } else {
            JSONObject value = (JSONObject) originalValue;
            JSONObject localizedValue = new JSONObject();
            appendLocalizedValues(field.getRefEntity(), value, localizedValue, keyList);
            if (!localizedValue.keySet().isEmpty()) {
                localizedValues.put(field.getName(), localizedValue);
            }
        }
    }

    /**
     * Used to log failures while fetching dynamic fields, both in pruning and in localization.
     */
    private static final Logger LOGGER = Logger.getLogger(EntityOrRelationshipResponse.class.getName());
}
