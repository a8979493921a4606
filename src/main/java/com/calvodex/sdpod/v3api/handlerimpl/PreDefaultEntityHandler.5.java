package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ParentField;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());
    
    protected void handleSoftDelete(DataObject entityDO, EntityBeanObject beanObj, Long id, NavigationInfo navigationInfo) throws Exception {
        Field deleteField = APIFrameworkUtil.getInactiveField(entity);
        if (isHistoryToBeCapturedForDelete() && deleteField != null) {
            String historyDescription = getHistoryDescription("edit", beanObj);
            Boolean currentInactiveValue = beanObj.optBoolean(deleteField.getName());

            DataObject newDO;
            // If the bean already holds the inactive value, the same DO serves as old and new
            // state.
            if(currentInactiveValue.equals(APIFrameworkUtil.getInactiveValueForField(deleteField.getName()))) {
                newDO = entityDO;
            } else {
                // Cloned so entityDO keeps the old state for the history diff while newDO carries
                // the flipped inactive value.
                newDO = (DataObject) entityDO.clone();
                Row row = newDO.getRow(deleteField.getTableName());
                row.set(deleteField.getColumnName(), !currentInactiveValue);
                newDO.updateRow(row);
            }

            List<FieldDiff> fieldDiffs = addHistoryForOperation(id, "edit", historyDescription, newDO, entityDO, navigationInfo, beanObj, null);

            // Written only when history recorded a difference, so an unchanged row causes no
            // update.
            if(fieldDiffs != null && !fieldDiffs.isEmpty()) {
                DataAccessUtil.getInstance().update(newDO);
            }
        }
    }

    /**
     * Builds, depth first, every entity and id to delete under the parent, each paired with its
     * prepared delete sub-request; the result is consumed by handleDeleteOnCascade.
     */
    protected HashMap<Entity, List<Pair<Long, APIRequest>>> getDeleteCascadeData(APIRequest apiRequest, Entity parentEntity, Long parentID) throws Exception {
        HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeData = new HashMap<>();
        List<Field> deleteOnCascadeFields = EntityFields.getDeleteOnCascadeFields(entity);

        List<Field> deleteOnCascadeFieldsCopy = new ArrayList(deleteOnCascadeFields);
        for (Field field : deleteOnCascadeFieldsCopy) {
            Entity refEntity = field.getRefEntity();
            if (refEntity == null || field.getTableName() == null) {
                continue;
            }
            // Settings targets get one request keyed by the parent id with no child lookup or
            // recursion, and put replaces any list already stored for that entity.
            if (refEntity.getEntityType() == Entity.EntityType.SETTINGS) {
                APIRequest subRequest = getDeleteSubRequest(apiRequest, field, refEntity, parentID, null);
                List<Pair<Long, APIRequest>> childList = new ArrayList<>();
                childList.add(Pair.of(parentID, subRequest));
                deleteCascadeData.put(refEntity, childList);
                continue;
            }
            List<Long> childIDs = APIFrameworkUtil.getChildIDsForParent(parentID, parentEntity, field);
            LOGGER.log(Level.FINE, "Parent Entity : {0}, Parent ID : {1}, child IDs : {2}", new Object[]{parentEntity, parentID.toString(), childIDs});
            List<Pair<Long, APIRequest>> childList = new ArrayList<>();
            for (Long childID : childIDs) {
                EntityHandler handler = (EntityHandler) refEntity.getHandlerInstance();
                APIRequest subRequest = getDeleteSubRequest(apiRequest, field, refEntity, parentID, childID);
                // Assumes every cascade target's handler is a PreDefaultEntityHandler; any other
                // handler type fails with a ClassCastException.
                HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeDataForChild = ((PreDefaultEntityHandler) handler).getDeleteCascadeData(subRequest, refEntity, childID);

                for (Map.Entry<Entity, List<Pair<Long, APIRequest>>> entry : deleteCascadeDataForChild.entrySet()) {
                    Entity e = entry.getKey();
                    // Merge rule: for an entity already in the map, only ids not yet queued are
                    // appended; a new entity takes the child's list object as is.
                    if (deleteCascadeData.containsKey(e)) {
                        List<Pair<Long, APIRequest>> currentEntryList = deleteCascadeDataForChild.get(e);

                        for (Pair<Long, APIRequest> pair : currentEntryList) {
                            if (!isIdPresentForDeletion(deleteCascadeData, e, pair.getLeft())) {
                                deleteCascadeData.get(e).add(pair);
                            }
                        }
                    } else {
                        deleteCascadeData.put(e, entry.getValue());
                    }
                }

                // A child id already queued by a deeper level for the same entity, as with
                // self-referencing entities, is not queued again.
                if(!isIdPresentForDeletion(deleteCascadeData, refEntity, childID)) {
                    childList.add(Pair.of(childID, subRequest));
                }
            }
            if (deleteCascadeData.containsKey(refEntity)) {
                deleteCascadeData.get(refEntity).addAll(childList);
            } else {
                deleteCascadeData.put(refEntity, childList);
            }
        }
        return deleteCascadeData;
    }

    private APIRequest getDeleteSubRequest(APIRequest apiRequest, Field field, Entity refEntity, Long parentID, Long childID) throws Exception {
        InputData refEntityDeleteData;
        // A null childID means a settings target, addressed by entity only, without an id.
        if (childID == null) {
            refEntityDeleteData = new InputData(refEntity);
        } else {
            refEntityDeleteData = new InputData(null, refEntity, childID);
        }
        APIRequest subRequest = apiRequest.addSubRequest(field, refEntityDeleteData, true);
        subRequest.operation = EntityOperation.DELETE;
        subRequest.requestPolicy.isCascadeDelete = true;

        NavigationInfo subNavInfo = null;
        if (apiRequest.navigationInfo != null) {
            // The parent request's navigation is cloned and nested inside the new NavigationInfo
            // rather than being wrapped directly.
            subNavInfo = (NavigationInfo) apiRequest.navigationInfo.clone();
            subNavInfo = new NavigationInfo(entity, parentID, field, subNavInfo);
            subRequest.navigationInfo = subNavInfo;
        } else {
            subNavInfo = new NavigationInfo(entity, parentID, field, null);
            subRequest.navigationInfo = subNavInfo;
        }
        // Computed after the operation and navigation info are set, so the path is derived from
        // the complete sub-request.
        subRequest.reqPath = APIFrameworkUtil.getPath(subRequest);
        return subRequest;
    }

    /**
     * Linear scan; returns false when the entity has no list yet. idFromPair must not be null.
     */
    protected boolean isIdPresentForDeletion(HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeData, Entity e, Long idFromPair) {
        List<Pair<Long, APIRequest>> listForAnEntity = deleteCascadeData.get(e);

        if(listForAnEntity != null) {
            for(Pair<Long, APIRequest> pairFromDeleteCascadeData : listForAnEntity) {
                if(idFromPair.equals(pairFromDeleteCascadeData.getLeft())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void handleDeleteOnCascade(Entity entity, HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeData, HashMap<Long, List<EntityMessages>> idResultMap) throws Exception {
        if (deleteCascadeData == null) {
            return;
        }
        List<Field> deleteOnCascadeFields = EntityFields.getDeleteOnCascadeFields(entity);

        List<Field> deleteOnCascadeFieldsCopy = new ArrayList(deleteOnCascadeFields);
        if (deleteOnCascadeFieldsCopy.isEmpty()) {
            return;
        }

        for (Field field : deleteOnCascadeFieldsCopy) {
            Entity entityToDelete = field.getRefEntity();

            if (entityToDelete == null) {
                continue;
            }
            if (entityToDelete.getEntityType() == Entity.EntityType.SETTINGS) {
                List<Pair<Long, APIRequest>> childData = deleteCascadeData.get(entityToDelete);
                if (childData != null) {
                    for (Pair<Long, APIRequest> val : childData) {
                        entityToDelete.getHandlerInstance().handleAPICall(val.getRight());
                        // Removing inside the loop drops the map entry after the first request,
                        // but iteration continues over the list already fetched.
                        deleteCascadeData.remove(entityToDelete);
                    }
                }
                continue;
            }
            EntityHandler eHandler = (EntityHandler) entityToDelete.getHandlerInstance();
            // Recurses first so the child entity's own cascade targets are deleted before its rows
            // are; skipped when the target is this same entity, so a self-referencing field does
            // not recurse forever.
            if (deleteCascadeData.containsKey(entityToDelete) && !entityToDelete.equals(entity)) {
                ((PreDefaultEntityHandler) eHandler).handleDeleteOnCascade(entityToDelete, deleteCascadeData, idResultMap);
            }
            List<Pair<Long, APIRequest>> childData = deleteCascadeData.get(entityToDelete);
            if (childData == null) {
                continue;
            }
            for (Pair<Long, APIRequest> val : childData) {
                APIResult result = eHandler.delete(val.getRight());
                EntityOrRelationshipResponse er = result.er;
                // Reads the last messages entry, taken as this delete's messages; an empty
                // messages list would throw here.
                EntityMessages msgs = er.getMessages().get(er.getMessages().size() - 1);

                if (er.getFinalStatus() == MessageType.FAILED) {
                    /* failures with error code 4005 or 4001 are tolerated */
                    boolean throwError = true;
                    
                    for(Message m : msgs.getMessages()) {
                        if(m.getErrorCode() == 4005 || m.getErrorCode() == 4001) {
                            throwError = false;
                        }
                    }
                    if(throwError) {
                        throw new SDPAPIException(4004);
                    }
                } else if (er.getFinalStatus() == MessageType.SUCCESS) {
                    // Only successful deletes of the calling entity's own type are recorded, keyed
                    // by id; cascaded children and tolerated failures never reach idResultMap.
                    if (entityToDelete.equals(entity)) {
                        idResultMap.put(val.getKey(), er.getMessages());
                    }
                }
            }
            // Removed once processed, so later fields and the recursive calls sharing this map do
            // not delete the same rows twice.
            deleteCascadeData.remove(entityToDelete);
        }
    }

    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        Field isDeletedField = APIFrameworkUtil.getInactiveField(entity);
        Field idField = EntityFields.getIdentifierField(entity);

        if (isDeletedField != null) {
            UpdateQueryImpl uql = new UpdateQueryImpl(idField.getTableName());
            Criteria cri = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), ids, 8);
            uql.setCriteria(cri);

            uql.setUpdateColumn(isDeletedField.getColumnName(), APIFrameworkUtil.getDeletedFieldColumnValue(isDeletedField));

            try {
                // All ids are updated in one query; a failure is logged and rethrown as 4004
                // before any event is built.
                DataAccessUtil.getInstance().update(uql);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                throw new SDPAPIException(4004);
            }

            // One diff map is shared by every event below; it records the flip from the active
            // value to the inactive value.
            Map<String, FieldDiff> diffMap = new HashMap<>(1);
            diffMap.put(isDeletedField.getName(), new FieldDiff(isDeletedField.getName(), !APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()), APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName())));
            EventType type = EventType.MARKED_AS_DELETED;

            if (reqList.size() > 0) {
                for (APIRequest req : reqList) {
                    // Only requests for this same entity get events; the update above has already
                    // run even if building a bean throws here.
                    if (req.entity.getName().equals(entity.getName())) {
                        EntityBeanObject oldBean = null;
                        EntityBeanObject newBean = null;
                        try {
                            Long id = req.entityId;
                            // Falls back to the id carried in the input data when the request has
                            // none.
                            if(id == null){
                                id = req.inputData.getCurrentEntityID();
                            }
                            oldBean = EntityBeanUtil.getTempObject(entity,id);
                            oldBean.put(isDeletedField.getName(), !APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()));

                            newBean = EntityBeanUtil.getTempObject(entity,id);
                            newBean.put(isDeletedField.getName(), APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()));
                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                            throw new SDPAPIException(4004);
                        }

                        EntityEvent event = new EntityEvent(req, oldBean, newBean, null,type);
                        event.differingValues = diffMap;
                        req.appendEvent(event);
                        req.appendQEvent(QEvent.getQEvent(req, oldBean, newBean, type));
                    }
                }
            }
        } else {
            // Without an inactive field nothing is updated and no events are raised.
            LOGGER.log(Level.INFO, "Delete field not present for entity");
        }
    }

    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        return JSONDOConverter.convertToDO(apiRequest);
    }

    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        JSONDOConverter.updateDOForEdit(apiRequest, dobj);
    }

    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        return JSONDOConverter.converToJSONArray(query, entity, listInfo, apiRequest);
    }
    
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        return JSONDOConverter.convertToJSON(dobj, entity, apiRequest);
    }
    
    private EntityBeanObject internalConvertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        apiRequest.isInternalReq = true;
        EntityBeanObject entityBeanObject = convertToJSON(apiRequest, dobj);
        apiRequest.isInternalReq = false;
        return entityBeanObject;
    }

    protected Criteria removeDummyCriteira(Criteria cri) {
        return cri;
    }

    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        return null;
    }
    
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        /*
         * The filter may resolve to a JSON rule, a Criteria, or nothing
         */
        Criteria crit = null;
        if (navigationInfo != null) {
            Entity referringEntity = navigationInfo.getParentEntity();
            Long referringEntityId = navigationInfo.getParentId();

            crit = getCriteriaForRelationship(sq, referringEntity, referringEntityId, navigationInfo.getRefField());
        }
        if (input != null && input.getFilterBy() != null) {
            JSONObject filterBy = null;
            try {
                // A filterBy that is not JSON is treated as a filter name, e.g. "open" becomes
                // {"name":"open"}.
                filterBy = new JSONObject(input.getFilterBy());
            } catch (JSONException ex) {
                // Means not a JSON OBject
                filterBy = new JSONObject().put("name", input.getFilterBy());
            }

            Object critObj = getCriteriaForFilter(filterBy, entity.getName());
            // The filter name is recorded even when no criteria resolve for it.
            input.setFilterName(filterBy.optString("name"));

            // JSONObject.NULL.equals also matches a plain null, so the default
            // getCriteriaForFilter result means no filter criteria.
            if (!JSONObject.NULL.equals(critObj)) { //Criteria found for Filter
                Criteria filterByCriteria = null;
                if (critObj instanceof Criteria) {
                    filterByCriteria = (Criteria) critObj;
                } else {
                    Rule rule = null;
                    try {
                        RuleValidator ruleValidator = getRuleValidatorInstance(entity, null, null, "filter_criteria");
                        if (critObj instanceof JSONObject) {
                            rule = RuleParser.getRule((JSONObject) critObj, ruleValidator);
                        } else {
                            rule = RuleParser.getRule((JSONArray) critObj, ruleValidator);
                        }
                    } catch (RuleParserException e) {
                    }
                    filterByCriteria = getCriteria(rule, sq);
                }
                if (crit == null) {
                    crit = filterByCriteria;
                } else {
                    // Relationship scoping and filter criteria are combined with AND.
                    crit = crit.and(filterByCriteria);
                }
            }
        }
        return crit;
    }

    @Override
    protected void addParentFieldJoinToQuery(SelectQuery selectQuery, ParentField parentField) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();

        if(apiRequest != null && apiRequest.navigationInfo != null){
            // Throws NullPointerException when the parent field has no referring field.
            Field referringField = Objects.requireNonNull(getParentRefField(parentField)).getRefField();
            Field relField = getRefRelationFieldForJoin(referringField);
            Field idField = EntityFields.getIdentifierField(entity);

            Table relTable = Table.getTable(relField.getTableName(), "PARENT_NAV_"+relField.getTableName()); // Aliased so the parent navigation table stays unique in the query

            // The alias keeps this join distinct from other joins on the same table, and the check
            // makes repeated calls add it only once.
            if (selectQuery.getTableList().contains(relTable)) {
                return;
            }
            Join join;
            
            // When the relation field is the referring field its own column is the join key;
            // otherwise the owning entity's handler names the column.
            if (referringField.equals(relField)) {
                join = new Join(Table.getTable(idField.getTableName()), relTable, new String[]{idField.getColumnName()}, new String[]{relField.getColumnName()}, 2);
            } else {
                join = new Join(Table.getTable(idField.getTableName()), relTable, new String[]{idField.getColumnName()}, new String[]{((PreDefaultEntityHandler)relField.getEntity().getHandlerInstance()).getReferringColumnName(relField)}, 2);
            }
            selectQuery.addJoin(join);
        }
    }

    public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        // A null parent id means no relationship scoping.
        if (referringEntityId == null) {
            return null;
        }
        Criteria crit = null;
        try {
            // Without a referring field, scopes by equality on this entity's relationship column
            // to the parent.
            if (referringField == null) { // If referring Field is null get the based on related field
                Field relationshipField = EntityFields.getRelationshipField(entity,referringEntity);
                Column col = Column.getColumn(relationshipField.getTableName(), relationshipField.getColumnName());
                crit = new Criteria(col, referringEntityId, 0);
            } else if (referringField != null && referringField.isStandaloneCRUD()) { //If Referring field is not null and a StandaloneCrud,
                                                                          //then its value should be limited to the table of referringField
                /*
                    Join mapping table with the current entity so that filtering based on mapping table need not be necessary
                */
                String referringTable = referringField.getTableName(); //Table may contain referring Column

                List<Table> selTableList = sq.getTableList();
                // The mapping table is joined only if the query does not already include it.
                if (referringTable != null && referringField.getTableName() != null && !selTableList.contains(referringField.getTable())) {
                    Field identifierField = EntityFields.getIdentifierField(entity);
                    Join join = new Join(identifierField.getTable(), referringField.getTable(), new String[]{identifierField.getColumnName()}, new String[]{referringField.getColumnName()}, 2);
                    sq.addJoin(join);
                }
                String referringColInMappingTable;
                if (referringEntity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
                    PreDefaultEntityHandler handler = (PreDefaultEntityHandler) referringEntity.getHandlerInstance();
                    referringColInMappingTable = handler.getReferringColumnName(referringField);

                    // The referring handler may add scoping criteria, which are ANDed with the id
                    // match below; a non-standalone referring field yields null.
                    crit = handler.getScopingCriteriaForField(referringField);
                } else {
                    String referringEntityMainTable = EntityFields.getIdentifierField(referringEntity).getTableName();
                    referringColInMappingTable = SDPMetaDataUtil.getReferringColumnName(referringEntityMainTable, referringField.getTableName(), referringEntity);
                }
                Column col = Column.getColumn(referringTable, referringColInMappingTable);
                crit = new Criteria(col, referringEntityId, 0).and(crit);
            }
            return crit;
        } catch (Exception ex) {
            // Any failure while building the criteria is logged and surfaced as 4004.
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
    }

    private void addColumnInSelectQueryForGet(SelectQuery selectQuery, Field field) throws Exception {
        // Dynamic fields of a UDF holder are added first; the holder itself then goes through the
        // same checks.
        if (field.isUDFFieldHolder()) {
            Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(field);
            for (Field dynamicField : dynamicFields.values()) {
                addColumnInSelectQueryForGet(selectQuery, dynamicField);
            }
        }
        Entity refEntity = field.getRefEntity();
        // Dummy, referenced collection and standalone CRUD fields have no column in this row to
        // select.
        if (field.isDummyColumn() || (refEntity != null && field.isCollection()) || field.isStandaloneCRUD()) {
            return;
        }
        if (field.isDynamicField()) {
            // The dynamic field's table must be joined before its column can be selected.
            UDFValueHandler.addJoinToQuery(selectQuery, field, true);
        }
        Table table = field.getTable();
        String tableName = table.getTableName();
        Column column = Column.getColumn(tableName, field.getColumnName());
        selectQuery.addSelectColumn(column);
    }

    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {

        Field identifierField = EntityFields.getIdentifierField(entity);
        String tableName = identifierField.getTableName();
        String columnName = identifierField.getColumnName();

        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), id, 0);
        SelectQuery query;

        String personalityName = entity.getPersonalityName();
        // Either selects primary columns plus each field's column, or uses the personality or
        // full-table query with UDF tables appended.
        if (entity.canSelectColumnsOnGet()) {
            query = SDPMetaDataUtil.getSelectQueryWithPrimarySelectColumns(entity, entity.getAllTablesForGetOperation());

            for (Field field : EntityFields.getFields(entity)) {
                addColumnInSelectQueryForGet(query, field);
            }
            query.setCriteria(criteria);
        } else {
            if (personalityName != null) {
                query = QueryConstructor.getForPersonality(personalityName, criteria);
            } else {
                query = SDPMetaDataUtil.getSelectQueryWithSelectColumns(entity, entity.getAllTablesForGetOperation(), criteria);
            }
            List<Field> fields = EntityFields.getUDFHolderFields(entity);
            for (Field udfField : fields) {
                UDFValueHandler.appendTableToQuery(query, udfField, true);
            }
        }

        return query;
    }

    public DataObject getEntityDO(Long id) throws Exception {

        if (id == null) {
            // A null id is rejected with 4001 naming the identifier field.
            throw new SDPAPIException(4001,EntityFields.getIdentifierField(entity).getName());
        }

        SelectQuery query = getSelectQueryForEntityGet(id);
        DataObject dobj = DataAccessUtil.getInstance().get(query);

        // Collection fields are filled only for non-personality entities and only when the row was
        // found.
        if(entity.getPersonalityName() == null && !dobj.isEmpty()) {
            fillDOForCollectionFields(dobj, id);
        }
        return dobj;
    }
}
