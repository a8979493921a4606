/*
 * Persists a settings entity as key/value rows in a settings table and reads it back as a bean.
 * Each scalar field becomes one row holding the field name in PARAMETER and the stringified value
 * in PARAMVALUE, scoped by the entity's key column and, when a parent is given, by ENTITYID.
 * Collection fields get a settings row plus child rows in the field's own table, linked through
 * SETTINGSID. Reads go through getEntityDO, which loads the settings rows and merges in the
 * collection rows; get then overlays the stored values on field defaults. saveSettings loads that
 * same data object, merges the request into a cloned bean, authorizes, validates, rewrites the
 * data object through updateDO and runs sub-requests inside one transaction.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SettingsAPIHandler;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RowBasedDefaultHandler extends SettingsAPIHandler {

    protected static final Logger LOGGER = Logger.getLogger(RowBasedDefaultHandler.class.getName());
    /**
     * Column names of the settings table: PARAMETER holds a field name and PARAMVALUE holds that
     * field's value as a string.
     */
    public static final String PARAMETER = "PARAMETER";
    public static final String PARAMVALUE = "PARAMVALUE";
    public static final String CATEGORY = "CATEGORY";
    /**
     * SETTINGSID links each collection child row to its settings row, and ENTITYID scopes settings
     * rows to a parent record.
     */
    public static final String SETTINGSID = "SETTINGSID";
    public static final String ENTITY_MODULEID = "ENTITY_MODULEID";
    public static final String ENTITYID = "ENTITYID";
    public static final String MAPPINGID = "MAPPINGID";
    
    /**
     * Joins the entity name and operation into the history key passed to the parent handler,
     * giving entity name, "_", operation.
     */
    protected static final String SEP = "_";
    
    public RowBasedDefaultHandler(SettingsEntity entity) {
        super(entity);
    }

    @Override
    protected void saveSettings(APIRequest apiRequest) throws Exception {
        EntityMessages message = new EntityMessages();
        try {
            JSONObject inputJson = apiRequest.inputData.getInputJSON();
            JSONObject inputBean = null;
            if (inputJson != null) {
                inputBean = inputJson.getJSONObject(entity.getName());
            } else {
                throw new SDPAPIException(4001);
            }
            if (inputBean == null) {
                throw new SDPAPIException(4001);
            }

            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            Long parentId = null;
            if (navigationInfo != null) {
                parentId = navigationInfo.getParentId();
            }

            // One data object serves both to build the old bean and, later, to be rewritten by
            // updateDO, so the persisted update is applied to exactly the rows that were read.
            DataObject dobj = getEntityDO(parentId);

            EntityBeanObject oldBean = get(parentId, dobj);
            // Cloning keeps oldBean unchanged for authorization, diffing and events, while merge
            // overlays only the keys present in the request.
            EntityBeanObject withChanges = (EntityBeanObject) oldBean.clone();
            withChanges.merge(inputBean);
            // updateDO reads the merged bean from inputData, so it must be stored here before the
            // transaction starts.
            apiRequest.inputData.setCurrentBeanObject(withChanges);

            AuthInfo authInfo = apiRequest.authInfo;

            // A caller-supplied AuthInfo is reused; either way it receives the navigation info and
            // the old bean before the authorization check.
            if (authInfo == null) {
                authInfo = new AuthInfo(entity, EntityOperation.UPDATE, oldBean);
                apiRequest.authInfo = authInfo;
            }
            authInfo.parentInfo = apiRequest.navigationInfo;
            apiRequest.authInfo.oldBean = oldBean;
            // Import requests skip authorization and, further down, the before-DB listeners.
            if ( ! apiRequest.requestPolicy.isImport) {
            	if (!isAuthorized(authInfo, null, apiRequest)) {
            			throw new SDPAPIException(4002);
            		}
            }

            // The validator may preprocess withChanges, so the diff computed next reflects the
            // preprocessed values.
            EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(oldBean, withChanges);
            Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean, withChanges);
            if( ! apiRequest.requestPolicy.isImport){
            	EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, oldBean, withChanges, fieldDiff, message);
                EntityListenerUtil.beforeDBEventListeners(evt);
            }
            
            // The transaction starts only after validation and listeners have passed; failures
            // before this point still reach the finally block and its endTxn call.
            apiRequest.beginTxn();

            // Because the current bean is the old bean merged with the input, every known field is
            // rewritten, not only those named in the request.
            updateDO(apiRequest, dobj); //fills the dobj using withChanges

            DataAccessUtil.getInstance().update(dobj);

            String description = getHistoryDescription(UPDATE_OPERATION, withChanges);
            ArrayList<FieldDiff> fieldDiffList = new ArrayList<>(fieldDiff.values());
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
            // History is sent to the parent with the diff computed before the write.
            propagateHistoryToParent(navigationInfo, UPDATE_OPERATION, description, dobj, entityIDMap, fieldDiffList);
            // Re-reads from the database, so the queued event and the response carry stored values
            // rather than the raw merged input.
            withChanges = get(parentId);
            apiRequest.appendQEvent(QEvent.getQEvent(apiRequest, oldBean, withChanges, EventType.getEventType(apiRequest)));

            // Sub-requests run inside the same transaction with this entity as their parent. The
            // first failed one aborts the save before commit: 4001 naming the parent field (with
            // its result JSON when isSubReqErrorMsgNeeded), or 4004 when it has no parent field.
            if (apiRequest.subRequest != null) {

                for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
                    if (re.parentField != null) {
                        re.navigationInfo = new NavigationInfo(entity, parentId, re.parentField, apiRequest.navigationInfo);
                    }
                    APIHandler handler = re.entity.getHandlerInstance();
                    handler.handleAPICall(re);
                    if (re.er.getFinalStatus() == MessageType.FAILED) {
                        if (re.parentField != null) {
                            if (isSubReqErrorMsgNeeded()) {
                                throw new SDPAPIException(4001, re.parentField.getName(), re.er.getResultJSON(re.operation));
                            }
                            throw new SDPAPIException(4001, re.parentField.getName());
                        }
                        throw new SDPAPIException(4004);
                    }
                }
            }
            // The diff is recomputed against the bean re-read after the update, so the appended
            // event describes stored values.
            fieldDiff = EntityBeanUtil.getDiff(oldBean, withChanges);
            apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, withChanges, fieldDiff, message));
            apiRequest.commitTxn();

            // System logs are written only after a successful commit.
            populateSystemLogs(withChanges, EntityOperation.UPDATE, fieldDiff);
            apiRequest.er.setData(withChanges);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while updating settings entity: {0}", entity.getName());
            message.addFailure(e);
        } finally {
            apiRequest.er.addMessages(message);
            apiRequest.endTxn();
        }
    }

    /**
     * Walks the merged bean's keys and ignores any key the entity has no field for. Scalar values
     * go through the transformer; a reference value is replaced by the referenced bean's id; the
     * result is stringified, so a Long 12 is stored as "12" and null stays null. Collection fields
     * are replaced wholesale. Any failure is logged and rethrown as 4004.
     */
    protected void updateDO(APIRequest apiRequest, DataObject dobj) throws Exception {
        try {
            EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
            EntityTransformer transformer = entity.getTransformer();
            Long parentId = (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getParentId() : null;

            if (inputJSON != null && !inputJSON.isEmpty()) {
                Set<String> keys = inputJSON.keySet();
                for (String key : keys) {
                    Field field = entity.getFieldByName(key);
                    Object newValue = inputJSON.get(key);
                    if (field != null) {
                        Entity refEntity = field.getRefEntity();
                        if (field.isCollection()) {
                            updateDOForCollectionField(dobj, field, newValue, parentId);
                        } else {
                            newValue = transformer.getValueToStore(field, newValue);
                            if (newValue != null && refEntity != null) {
                                newValue = ((EntityBeanObject)newValue).getId();
                            }
                            newValue = newValue != null ? String.valueOf(newValue) : newValue;
                            updateOrAddRowIntoDO(field, newValue, parentId, dobj);
                        }
                    }
                }
            }
        } catch (Exception e) {
           LOGGER.log(Level.SEVERE, e.getMessage(), e);
           throw new SDPAPIException(4004);
        }
    }

    /**
     * Matches the settings row by field name in PARAMETER: an existing row gets its value
     * overwritten, otherwise a new row is added with the settings name in the key column. ENTITYID
     * is set only when a parent id is given, so rows saved without a parent leave it unset.
     */
    protected void updateOrAddRowIntoDO(Field field, Object newValue, Long parentId, DataObject dobj) throws Exception {
        Row row = dobj.getRow(entity.getSettingsTableName(), new Criteria(new Column(entity.getSettingsTableName(), PARAMETER), field.getName(), QueryConstants.EQUAL));
        if (row != null) {
            row.set(PARAMVALUE, newValue);
            dobj.updateRow(row);
        } else {
            row = new Row(entity.getSettingsTableName());
            row.set(PARAMETER, field.getName());
            row.set(PARAMVALUE, newValue);
            row.set(entity.getKeyColumnName(), entity.getSettingsName());
            if (parentId != null) {
                row.set(ENTITYID, parentId);
            }
            dobj.addRow(row);
        }
    }

    /**
     * Guarantees a settings row exists for the field, adding one with a null value if needed,
     * because its SETTINGSID keys the child rows. Existing child rows are deleted first, so the
     * stored list is replaced rather than appended to; null or JSON null leaves the list empty.
     * For example, an array of reference beans with ids 5 and 7 produces two child rows whose
     * column holds 5 and 7.
     */
    private void updateDOForCollectionField(DataObject dobj, Field field, Object newValue, Long parentId) throws Exception {
        Entity refEntity = field.getRefEntity();
        Row settingsRow = getSettingsRow(dobj, field.getName());
        if (settingsRow == null) {
            updateOrAddRowIntoDO(field, null, parentId, dobj);
            settingsRow = getSettingsRow(dobj, field.getName());
        }
        if (settingsRow != null) {
            dobj.deleteRows(field.getTableName(), applyCriteria(new Criteria( new Column(field.getTableName(), SETTINGSID), settingsRow.get(SETTINGSID), QueryConstants.EQUAL)));
            if(newValue == null || newValue == JSONObject.NULL) {
                return;
            }
            // Any non-null value reaching here is treated as a JSONArray.
            JSONArray arr = (JSONArray) newValue;
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                newValue = arr.get(i);
                // For reference fields, each element is reduced to its bean id, and a null element
                // stores null; other typed elements pass through the transformer.
                if (refEntity != null) {
                    Object refObj = arr.opt(i);
                    if (refObj != null && refObj != JSONObject.NULL) {
                        Long refEntityId = ((EntityBeanObject)refObj).getId();  //It is RefEntity Value
                        newValue = refEntityId;
                    } else {
                    	newValue = null;
                    }
                } else if(field.getType() != null){
                    newValue = entity.getTransformer().getValueToStore(field, newValue);
                }
                Row row = new Row(field.getTableName());
                row.set(SETTINGSID, settingsRow.get(SETTINGSID));
                row.set(field.getColumnName(), newValue);
                if (refEntity != null) {
                    setAdditionalValuesInCollectionRow(row, field);
                }
                dobj.addRow(row);
            }
        } else {
            LOGGER.log(Level.SEVERE, "Cannot obtain settings row for mapping with collection row while updating DO");
            throw new SDPAPIException(4004);
        }
    }
    
    /**
     * Hook called only for reference collections, letting subclasses fill extra columns on each
     * child row before it is added; the base does nothing.
     */
    protected void setAdditionalValuesInCollectionRow(Row row, Field field) {
        return;
    }

    /**
     * A null data object yields null, which the callers treat as having no settings row.
     */
    private Row getSettingsRow(DataObject dobj, String paramter) throws DataAccessException {
        if (dobj == null) {
            return null;
        }
        return dobj.getRow(entity.getSettingsTableName(), new Criteria(new Column(entity.getSettingsTableName(), PARAMETER), paramter, QueryConstants.EQUAL));
    }

    @Override
    protected void getSettings(APIRequest apiRequest) throws Exception {
        EntityMessages message = new EntityMessages();

        Long parentId = null;


        AuthInfo authInfo = apiRequest.authInfo;
        if (authInfo == null) {
            authInfo = new AuthInfo(entity, EntityOperation.GET, false);
            apiRequest.authInfo = authInfo;
        }

        authInfo.parentInfo = apiRequest.navigationInfo;

        if (!isAuthorized(authInfo, null, apiRequest)) {
            throw new SDPAPIException(4002);
        }

        if (apiRequest.navigationInfo != null) {
            parentId = apiRequest.navigationInfo.getParentId();
        }

        EntityBeanObject resultJSON = get(parentId);

        if (resultJSON == null) {
            throw new SDPAPIException(4004);
        }
        apiRequest.er.addMessages(message);
        apiRequest.er.setData(resultJSON);
    }

    /**
     * Loads a fresh data object; saveSettings calls this after the write to obtain the stored
     * state.
     */
    public EntityBeanObject get(Long parentId) throws Exception {
        DataObject dobj = getEntityDO(parentId);
        return get(parentId, dobj);
    }

    /**
     * With no stored rows the defaults alone are returned; otherwise stored values override
     * defaults, so fields without a row still show their default.
     */
    public EntityBeanObject get(Long parentId, DataObject dobj) throws Exception {

        if (dobj.isEmpty()) {
            return getDefaultValues(entity);
        }
        return getResultJson(dobj, getDefaultValues(entity));
    }

    /**
     * A collection field with no default becomes an empty array. Every other field's default
     * string is converted by its field type, which may give null, and is then put through the
     * transformer.
     */
    protected EntityBeanObject getDefaultValues(SettingsEntity entity) throws Exception {
        EntityBeanObject defaultValues = entity.getNewBeanObject();
        EntityTransformer transformer = entity.getTransformer();

        List<Field> fieldsList = EntityFields.getFields(entity);
        for (Field field : fieldsList) {
            String defaultValue = field.getDefaultValue();
            if (field.isCollection() && defaultValue == null) {
                defaultValues.put(field, new JSONArray());
            } else {
                transformer.putInJSONObject(defaultValues, field, field.getFieldType().valueOf(field, defaultValue), null);
            }
        }
        return defaultValues;
    }

    private EntityBeanObject getResultJson(DataObject dobj, EntityBeanObject defaultValues) throws Exception {

        EntityBeanObject dbJSON = convertToJSON(dobj);
        // Merging into a clone leaves the defaults bean untouched and lets database values win on
        // every key they contain.
        EntityBeanObject resultJson = (EntityBeanObject) defaultValues.clone();

        resultJson.merge(dbJSON);

        return resultJson;
    }

    @Override
    protected void deleteSettings(APIRequest apiRequest) throws Exception {
        if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentId() != null && !apiRequest.requestPolicy.fromClient) {
            try {
                Criteria categoryCriteria = new Criteria(Column.getColumn(entity.getSettingsTableName(), entity.getKeyColumnName()), entity.getSettingsName(), QueryConstants.EQUAL);
                Criteria parentCriteria = new Criteria(Column.getColumn(entity.getSettingsTableName(), ENTITYID), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL);
                apiRequest.beginTxn();
                SelectQuery query = QueryConstructor.get(entity.getSettingsTableName(), applyCriteria(categoryCriteria.and(parentCriteria)));
                DataObject oldDo = DataAccessUtil.getInstance().get(query);
                // Rows are deleted on a clone while iterating the original, so the iterator never
                // walks a collection being modified; updating the clone persists the deletions.
                DataObject newDO = (DataObject) oldDo.clone();
                Iterator rowIterator = oldDo.getRows(entity.getSettingsTableName());
                
                while (rowIterator.hasNext()) {
                    Row row = (Row)rowIterator.next();
                    newDO.deleteRow(row);
                }
                DataAccessUtil.getInstance().update(newDO);
                apiRequest.commitTxn();
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "Exception while deleting settings", ex);
                throw ex;
            } finally {
                apiRequest.endTxn();
            }

        } else {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    @Override
    protected DataObject getEntityDO() throws Exception {
        return getEntityDO(null);
    }

    /**
     * Selects settings rows matching the settings name, the given ENTITYID and any subclass filter
     * taken from the current API request, then merges in each collection field's child rows. Both
     * convertToJSON and updateDOForCollectionField rely on finding settings and child rows in this
     * one object.
     */
    protected DataObject getEntityDO(Long parentId) throws Exception {
        Criteria categoryCriteria = new Criteria(Column.getColumn(entity.getSettingsTableName(), entity.getKeyColumnName()), entity.getSettingsName(), QueryConstants.EQUAL);
        Criteria parentCriteria = new Criteria(Column.getColumn(entity.getSettingsTableName(), ENTITYID), parentId, QueryConstants.EQUAL);
        Criteria filterCriteria = getFilterByCriteria(APIContext.getAPIRequest());
        DataObject dobj = DataAccessUtil.getInstance().get(entity.getSettingsTableName(), applyCriteria(categoryCriteria.and(parentCriteria).and(filterCriteria)));
        fillDOForCollectionFields(dobj);
        return dobj;
    }
    
    /**
     * Note: This filter criteria applies to main DO
     * @param apiRequest
     * @return
     * @throws Exception 
     */
    protected Criteria getFilterByCriteria(APIRequest apiRequest) throws Exception {
        // The base adds no filter; subclasses override this to narrow which settings rows are
        // loaded.
        return null;
        
    }

    /**
     * Issues one query per collection field that has a settings row, fetching child rows with that
     * row's SETTINGSID and merging them into the parent object.
     */
    private void fillDOForCollectionFields(DataObject parentDO) throws Exception {
        List<Field> refFields = EntityFields.getFields(entity);
        for(Field field: refFields) {
            if (field.isCollection()) {
                Row settingsRow = getSettingsRow(parentDO, field.getName());
                if (settingsRow != null) {
                    DataObject dobj = DataAccessUtil.getInstance().get(field.getTableName(), new Criteria(new Column(field.getTableName(), SETTINGSID), settingsRow.get(SETTINGSID), QueryConstants.EQUAL));
                    parentDO.merge(dobj);
                }
            }
        }
    }

    @Override
    protected EntityBeanObject convertToJSON(DataObject dobj) throws Exception {

        EntityTransformer transformer = entity.getTransformer();
        Iterator iter = dobj.getRows(entity.getSettingsTableName());
        EntityBeanObject entityJSON = EntityBeanObject.getNewBeanObject(entity);
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Field field = entity.getFieldByName((String)row.get(PARAMETER));
            if (field != null) {
                if(field.isCollection()) {
                    entityJSON.put(field, new JSONArray());
                    Iterator collectionRows = dobj.getRows(field.getTableName(), new Criteria(new Column(field.getTableName(), SETTINGSID), row.get(SETTINGSID), QueryConstants.EQUAL));
                    while(collectionRows.hasNext()) {                    
                        Row collectionRow = (Row) collectionRows.next();
                        transformer.putInJSONArray(entityJSON, field, collectionRow.get(field.getColumnName()), null);
                    }
                } else {
                    Object value = field.getFieldType().valueOf(field, row.get(PARAMVALUE));
                    transformer.putInJSONObject(entityJSON, field, value, null);
                }
            }
        }
        return entityJSON;
    }
    
    /**
     * Acts only when the parent entity wants both history and sub-entity history. If the parent
     * has a history field, its handler builds a history bean keyed by entity name and operation,
     * and a non-null bean is submitted through handleHistoryRequest. Otherwise child-update
     * history is added, but only when the handler is a PreDefaultEntityHandler and entityIDMap is
     * present.
     */
    protected void propagateHistoryToParent(NavigationInfo info, String operation, String desc, DataObject childDO,  Map<String,Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception {
        if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
            Entity parentEntity = info.getParentEntity();
            Field parentHistoryField = EntityFields.getFieldByName(parentEntity, parentEntity.getHistoryField());
            if(parentHistoryField != null){
                APIHandler handler = info.getParentEntity().getHandlerInstance();
                EntityBeanObject histBean = ((PreDefaultEntityHandler)handler).getHistoryBeanForChildOperation(parentHistoryField, entity.getName() + SEP + operation, APIContext.getLoggedInUserId(), desc, null, null, childDO, null, entityIDMap, historyDiffValues,info);
                if(histBean != null){
                    InputData inputData = new InputData(histBean, parentHistoryField.getRefEntity(),null);
                    NavigationInfo navInfo = new NavigationInfo(parentEntity, info.getParentId(), parentHistoryField, null);
                    ((PreDefaultEntityHandler)handler).handleHistoryRequest(inputData, navInfo, operation);
                }
            }else {
                APIHandler handler = info.getParentEntity().getHandlerInstance();
                if(handler instanceof PreDefaultEntityHandler && entityIDMap != null) {
                    ((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getParentId(), entity, entity.getName() + SEP + operation, desc, historyDiffValues, childDO, entityIDMap, null);
                }
            }
        }
    }
}
