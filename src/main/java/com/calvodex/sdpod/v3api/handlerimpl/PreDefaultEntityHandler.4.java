package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    /**
     * Builds the allowed values criteria for the referring field and, when the
     * referring field is a dynamic field with its own criteria, adds that
     * criteria to it. Returns the combined Criteria or null.
     */
    protected Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest, SelectQuery query) throws Exception{
        Criteria crit = null;
        // First expand the current child entity's allowed values and add it to criteria
        if(referringField != null && referringField.isCollection()){
            crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray) thisEntityData, (ArrayList) currentValueInDB, apiRequest);
        }
        else{
            crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject) thisEntityData, (Long) currentValueInDB, apiRequest);
        }

        // Filter criteria is only present when the referring field is a dynamic field with criteria
        Object criteriaObj = (referringField != null && referringField.isDynamicField() && ((DynamicField) referringField).getCriteria() != null) ? ((DynamicField) referringField).getCriteria() : null;

        // Now expand the current child entity's filter criteria (if present) and add it to criteria
        if(criteriaObj != null && criteriaObj != JSONObject.NULL && !criteriaObj.toString().trim().isEmpty()) {

            JSONArray criteriaJSON;
            // A single criteria object is wrapped in an array because RuleParser takes an array.
            if(criteriaObj instanceof JSONObject) {
                criteriaJSON = new JSONArray();
                criteriaJSON.put(criteriaObj);
            }
            else {
                criteriaJSON = new JSONArray(criteriaObj.toString());
            }

            // The bean for the rule comes from the current bean object. Failing that, it comes
            // from the input JSON under the referring entity's name. With no referring entity or
            // no input, the bean stays null.
            JSONObject inputBean = apiRequest.inputData.getCurrentBeanObject();
            EntityBeanObject entityBean = null;
            if(referringEntity != null){
                if(inputBean == null){
                    inputBean = apiRequest.inputData.getInputJSON();
                    if(inputBean != null){
                        inputBean = inputBean.optJSONObject(referringEntity.getName());
                    }
                }
                if(inputBean != null){
                    entityBean = EntityBeanObject.getNewBeanObject(referringEntity, inputBean);
                }
            }

            TransformFieldCriteria(criteriaJSON);
            Rule rule = RuleParser.getRule(criteriaJSON);
            // Columns resolve against this handler's entity, while the referring entity and its
            // bean provide the values the rule refers to.
            Criteria allowedValuesCriteria = rule.getAsCriteria(new EntityCriteriaRuleConvertor(entity, null, query, new EntityDOHolder(referringEntity, null, entityBean)));
            if (allowedValuesCriteria != null) {
                // Filter criteria are ANDed onto the allowed-values criteria; either one alone is
                // returned as it is.
                crit = (crit != null) ? crit.and(allowedValuesCriteria) : allowedValuesCriteria;
            }
        }

        return crit;
    }
    
    @Override
    public final SelectQuery getSelectQueryWithRequiredFields(Collection<Field> fields) throws Exception {
        return super.getSelectQueryWithRequiredFields(fields);
    }
    
    private List<Field> getRequiredFieldsForSelectQuery(ListInfo listInfo) throws SDPAPIException {
    	if(listInfo != null) {
            if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            	List<String> neededFields = listInfo.getRequiredFields();
            	if (neededFields != null) {
            		List<Field> requiredFields = new ArrayList<>();
            		for(Field field : getRequiredFields(listInfo)) {
            			// Parent fields are always kept. Other fields must be list-view fields
            			// that are not dynamic, not UDF holders and not group holders.
            			if(field.isParentField() || (field.isFieldForListView() && !field.isDynamicField() && !field.isUDFFieldHolder() && !field.isGroupHolder())) {
            				requiredFields.add(field); // Field is parent or plain list view field
            			}
            		}
            		return requiredFields;
                }
            }
    	}
    	// Null when there is no list info, when the dynamic table join is not allowed, or when no
    	// required fields were requested.
    	return null;
    }
    
    protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
    	ListInfo modifiedListInfo = new ListInfo(listInfo);
    	modifiedListInfo.setFieldsRequired(getModifiedFieldsRequired(modifiedListInfo.getRequiredFields()));
    	return modifiedListInfo;
    }
    
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
    	// When an override reports that it removed fields, the list is rebuilt from the current
    	// request's ListInfo. Otherwise the given list is returned, possibly changed in place by
    	// the override.
    	if(removeInvalidFieldsFromFieldsRequired(fieldsRequired)) {
    		if (APIContext.getAPIRequest() != null && 
                    APIContext.getAPIRequest().inputData != null &&
                        APIContext.getAPIRequest().inputData.getListInfo() != null) {
                return getRequiredFields(APIContext.getAPIRequest().inputData.getListInfo()).stream().map(Field::getName).collect(Collectors.toList());
            }
    	}
    	return fieldsRequired;
    }
    
    // Default Implementation
    // Override in child classes as per requirement
    protected boolean removeInvalidFieldsFromFieldsRequired(List<String> fieldsRequired) {
    	return false;
    }
    
    private Criteria mergeCriteria(Criteria crit1, Criteria crit2){
        Criteria newCriteria = null;

        // Null-safe AND: either side alone is returned as it is, and two nulls give null.
        if(crit1 == null){
            newCriteria = crit2;
        }
        else if(crit2 == null){
            newCriteria = crit1;
        }
        else{
            newCriteria = crit1.and(crit2);
        }

        return newCriteria;
    }

    /*
     * Executes and returns the total count of records satisfying the select query
     */
    @Override
    protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
        // The count uses the entity's identifier column as its key.
        Field idField = EntityFields.getIdentifierField(entity);
        Column pkcol = Column.getColumn(idField.getTableName(), idField.getColumnName());
        return getTotalCount(sq, pkcol);
    }

    /*
     * Executes and returns the total count, counting on the given primary key column.
     */
    @Override
    protected long getTotalCount(SelectQuery sq, Column pkcol) throws SDPAPIException {
        //change the columns
        List<Column> cols = sq.getSelectColumns();
        // The caller's query is changed in place: its select columns, range and sort columns are
        // all dropped, so it can no longer fetch rows afterwards.
        for (Column column : cols) {
            sq.removeSelectColumn(column);
        }
        // A single count column over the key leaves exactly one value in the result.
        sq.addSelectColumn(pkcol.count());

        //remove the range
        sq.setRange(null);
        //remove the sort columns
        List<SortColumn> sortCols = sq.getSortColumns();
        if (sortCols != null && !sortCols.isEmpty()) {
            for (SortColumn c : sortCols) {
                sq.removeSortColumn(c);
            }
        }

        try {
            return DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            // Any failure is logged and reported as 4004.
            throw new SDPAPIException(4004);
        }
    }
    
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
    	return query;
    }

    public boolean isReferencedByUDFFields(APIRequest apiRequest) throws Exception {
        return false;
    }
    
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        Long id = apiRequest.inputData.getCurrentEntityID();
        ArrayList<Long> htmlAttachmentIds = new ArrayList<Long>();
        ArrayList<File> historyAttachments = new ArrayList<File>();
        // Attachments are gathered before any row is removed; handleFilesDelete at the end uses
        // these lists.
        fetchAndPopulateAttachmentsToDelete(new ArrayList<Long>(Arrays.asList(id)), htmlAttachmentIds, historyAttachments);
        // Entities with a personality name delete every row held in the DataObject and persist
        // that. The others delete by identifier column, the link row in the referring table, UDF
        // data and rows without FK relations, and they write a system log entry.
        if(entity.getPersonalityName()!=null){
                List<String> tableNames = entityDO.getTableNames();
                for(String table : tableNames) {
                    Row rowToBeDeleted = entityDO.getRow(table);
                    if (rowToBeDeleted != null) {
                        entityDO.deleteRow(rowToBeDeleted);
                    }
                }
                DataAccessUtil.getInstance().update(entityDO);
        }else {
            SDPMetaDataUtil.deleteFromTable(idField.getTableName(), idField.getColumnName(), id);
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            if (navigationInfo!=null && navigationInfo.getRefField()!=null) {
                Field referringField = navigationInfo.getRefField();
                String metaIdColumn = referringField.getMetaIdColumn();
                if (metaIdColumn != null) {
                    String tableName = referringField.getOrigTableName();
                    // Only the link row whose meta id column holds the referring field's id and
                    // whose referring column holds this record's id is removed.
                    Criteria criteria = new Criteria(Column.getColumn(tableName, metaIdColumn), referringField.getId(), 0);
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, referringField.getColumnName()), id, 0));
                    DataAccessUtil.getInstance().delete(criteria);
                }
            }
            UDFValueHandler.deleteUDFData(entity, id);
            SDPMetaDataUtil.deleteDataWithoutFKRelation(entity, id);
            this.populateSystemLog(entityJSON, EntityOperation.DELETE);
        }

        if (entity.isCacheable()) {
            ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, entityJSON, id, EntityOperation.DELETE);
        }
        handleFilesDelete(apiRequest,  entityJSON, id, htmlAttachmentIds, historyAttachments);
        // Cache, files and recent items are cleared after the database delete in both branches.
        deleteRecentItems(id, entity);
    }

    protected void fetchAndPopulateAttachmentsToDelete(ArrayList<Long> entityIds, ArrayList<Long> htmlAttachmentIds, ArrayList<File> historyAttachments) throws Exception{
        //overridden where needed
    }

    @Override
    public APIResult delete(APIRequest apiRequest) {

        HashMap<Long, List<EntityMessages>> idResultMap = new HashMap<Long, List<EntityMessages>>();
        Field idField = EntityFields.getIdentifierField(entity);

        boolean success = true;
        DataObject entityDO = null;
        DataObject originalDO = null;
        EntityBeanObject beanObj = null;
        Long id;
        NavigationInfo originalNavInfo = apiRequest.navigationInfo;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;

        List<Pair<Long, EntityBeanObject>> idEboPairs;

        if (apiRequest.isBulkOperation()) {
            EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
        }

        idEboPairs = getIdEboPairs(apiRequest);

        for (Pair<Long, EntityBeanObject> idEboPair : idEboPairs) {
            id = idEboPair.getLeft();
            EntityMessages messages = new EntityMessages(id);
            success = true;
            HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeData = null;

            // An id already settled, whose messages handleDeleteOnCascade records in this map,
            // reuses those messages and is not deleted a second time.
            if (idResultMap.containsKey(id)) {
                apiRequest.er.addMessages(idResultMap.get(id));
                continue;
            }
            try {
                if (id == null) {
                    throw new SDPAPIException(4001, idField.getName());
                }
                apiRequest.inputData.setCurrentEntityID(id);

                entityDO = getEntityDO(id);
                // Snapshot taken before anything changes entityDO; handleSoftDelete in the finally
                // block gets this untouched copy once a hard delete has turned into a 4005
                // outcome.
                originalDO = (DataObject) entityDO.clone();

                // An empty DataObject means no record exists for the id; this is reported the same
                // way as a null id.
                if (entityDO.isEmpty()) {
                    throw new SDPAPIException(4001, idField.getName());
                }

                // Navigation info is rebuilt from the original for every id, so one id's parent
                // chain never carries over to the next id in a bulk request.
                navigationInfo = modifyNavigationInfo(id, originalNavInfo);
                apiRequest.navigationInfo = navigationInfo;

                if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                    APIFrameworkUtil.redirectRequest(apiRequest, beanObj, id);
                    continue;
                }
                Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
                // This entity's own id is added so history propagated to the parent can resolve
                // the whole chain.
                entityIDMap.put(entity.getName(), id);

                beanObj = internalConvertToJSON(apiRequest, entityDO);

                // Cascade deletes skip the write-protection check; imports and cascade deletes
                // skip authorization as well.
                if (!apiRequest.requestPolicy.isCascadeDelete && !checkWriteProtection(beanObj, EntityOperation.DELETE)) {
                    throw new SDPAPIException(entity.getErrorCode("write_protection"));
                }

                AuthInfo authInfo = new AuthInfo(entity, EntityOperation.DELETE);

                authInfo.parentInfo = apiRequest.navigationInfo;
                authInfo.oldBean = beanObj;

                authInfo.referringField = (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getRefField() : null;

                apiRequest.authInfo = authInfo;

                if (!apiRequest.requestPolicy.isCascadeDelete && !apiRequest.requestPolicy.isImport && !isAuthorized(authInfo, null, beanObj, apiRequest)) {
                    throw new SDPAPIException(4002);
                }


                //call beforeDB of all listeners irrespective of roles
                EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));

                try {

                    // Only a non-cascade request opens a transaction here and marks dependents and
                    // itself as deleted; a cascade request skips straight to the delete steps
                    // below.
                    if (!apiRequest.requestPolicy.isCascadeDelete) {
                        apiRequest.beginTxn();
                        executePreDBOperations(apiRequest);
                        EntityBeanObject partialObj = getPartialFieldsForParentHistory(entityDO);
                        propagateHistoryToParent(id, "delete", null, entityDO, navigationInfo, null, partialObj, entityIDMap, null);

                        //get cascade data
                        deleteCascadeData = getDeleteCascadeData(apiRequest, entity, id);

                        for (Map.Entry<Entity, List<Pair<Long, APIRequest>>> entry : deleteCascadeData.entrySet()) {
                            // SETTINGS-type dependents are never marked; every other dependent
                            // entity gets a single markAsDeleted call with all of its ids and
                            // their requests.
                            if (entry.getKey().getEntityType() != Entity.EntityType.SETTINGS) {
                                List<APIRequest> reqList = new ArrayList<>();
                                List<Pair<Long, APIRequest>> val = entry.getValue();
                                int len = val.size();
                                Long[] idsToMark = new Long[len];
                                for (int i = 0; i < len; i++) {
                                    idsToMark[i] = val.get(i).getLeft();
                                    reqList.add(val.get(i).getRight());
                                }
                                // Each dependent entity's handler must extend this class, or this
                                // cast throws.
                                PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entry.getKey().getHandlerInstance();
                                handler.markAsDeleted(entry.getKey(), idsToMark, reqList);
                            }
                        }
                        List<APIRequest> reqList = new ArrayList<>();
                        reqList.add(apiRequest);
                        markAsDeleted(entity, new Long[]{id}, reqList);
                        if (apiRequest.subRequest != null) {
                            for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
                                // Cascade sub-requests are left out here; handleDeleteOnCascade
                                // deals with the cascade data after the commit.
                                if (re.requestPolicy.isCascadeDelete) {
                                    continue;
                                }
                                if (re.parentField != null) {
                                    re.navigationInfo = new NavigationInfo(entity, id, re.parentField, apiRequest.navigationInfo);
                                }
                                APIHandler handler = re.entity.getHandlerInstance();
                                handler.handleAPICall(re);
                                // A failed sub-request aborts this id: 4001 names the parent
                                // field, with the sub-request's result attached when
                                // isSubReqErrorMsgNeeded, and 4004 is used when there is no parent
                                // field.
                                if (re.er.getFinalStatus() == MessageType.FAILED) {
                                    if (re.parentField != null) {
                                        if (isSubReqErrorMsgNeeded()) {
                                            throw new SDPAPIException(4001, re.parentField.getName(), re.er.getResultJSON(re.operation));
                                        } else {
                                            throw new SDPAPIException(4001, re.parentField.getName());
                                        }
                                    } else {
                                        throw new SDPAPIException(4004);
                                    }
                                }
                            }
                        }
                        apiRequest.commitTxn();
                    }
                } catch (SDPAPIException ex) {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                } catch (Throwable e) {
                    apiRequest.endTxn();
                    apiRequest.beginTxn();

                    if (!apiRequest.requestPolicy.isCascadeDelete) {
                        handleDeleteOnCascade(entity, deleteCascadeData, idResultMap);
                    }

                    if (!isReferencedByUDFFields(apiRequest)) {

                        if (isHistoryToBeCapturedForDelete()) {
                            addHistoryForOperation(id, "delete", null, entityDO, null, navigationInfo, beanObj, null);
                            if (!entityDO.isEmpty()) {
                                DataAccessUtil.getInstance().update(entityDO);
                            }
                        }
                        handleDelete(entityDO, apiRequest, beanObj);
                        apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
                        apiRequest.appendQEvent(QEvent.getQEvent(apiRequest, beanObj, null, EventType.DELETE));
                        apiRequest.commitTxn();
                    } else {
                        throw new SDPAPIException(4005, entity.getName());
                    }
                    throw e;
                }
                // Marking has been committed above, so the actual delete runs in a fresh
                // transaction.
                apiRequest.endTxn();
                apiRequest.beginTxn();


                if (!apiRequest.requestPolicy.isCascadeDelete) {
                    handleDeleteOnCascade(entity, deleteCascadeData, idResultMap);
                }
                // 4005 means the record is still referenced; below it is reported as a SUCCESS
                // message and leads to the soft-delete path instead of a hard delete.
                if (isReferencedByUDFFields(apiRequest)) {
                    throw new SDPAPIException(4005, entity.getName());
                }
                if (isHistoryToBeCapturedForDelete()) {
                    addHistoryForOperation(id, "delete", null, entityDO, null, navigationInfo, beanObj, null);
                    if (!entityDO.isEmpty()) {
                        DataAccessUtil.getInstance().update(entityDO);
                    }
                }
                handleDelete(entityDO, apiRequest, beanObj);
                apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
                apiRequest.appendQEvent(QEvent.getQEvent(apiRequest, beanObj, null, EventType.DELETE));
                apiRequest.commitTxn();

            } catch (SDPAPIException apiex) {
                LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
                success = false;
                // 4005 is reported as a SUCCESS message even though success is false, so the
                // finally block still goes on to soft delete.
                if (apiex.getErrorCode() == 4005) {
                    messages.addMessageObject(MessageType.SUCCESS, 4005, null, null);
                } else {
                    messages.addFailure(apiex);
                }
                handleError(apiRequest, (Exception) apiex);
            } catch (DataAccessException daex) {
                String er_message = (daex.getCause() != null) ? daex.getCause().getMessage() : "null";
                int errorCode = daex.getErrorCode();
                // A foreign key failure, seen as error code 1016 or in the cause message, is
                // treated like 4005: the row stays and is soft-deleted in the finally block.
                if (errorCode == 1016 || (er_message != null && er_message.contains("a foreign key constraint fails"))) {
                    messages.addMessageObject(MessageType.SUCCESS, 4005, null, null);
                } else {
                    messages.addFailure(daex);
                }
                success = false;
                handleError(apiRequest, daex);
            } catch (Exception ex) {
                handleError(apiRequest, ex);
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                success = false;
                messages.addFailure(ex);
            } finally {
                // Runs on every path, including the continue statements, so no transaction stays
                // open from one id to the next.
                apiRequest.endTxn();
                if (!success) {
                    try {
                        EntityListenerUtil.notifyDeleteFailedEvent(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
                    } catch (Exception ex) {
                        messages.addFailure(ex);
                    }
                }

                // Redirected requests report their result through the redirect, not here.
                if (!APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                    apiRequest.er.addMessages(messages);
                }

                // Soft delete happens only when the first message carries 4005. The inactive field
                // is set, a DELETE system log entry records the change from !inactive to inactive,
                // and any failure in this step is ignored.
                if (!success && messages.getMessages().size() > 0 && ((Message) messages.getMessages().get(0)).getErrorCode() == 4005) {
                    try {
                        EntityBeanObject bean = EntityBeanUtil.getTempObject(entity, id);
                        Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
                        if (inactiveField != null) {
                            boolean inactiveValue = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
                            bean.put(inactiveField.getName(), inactiveValue);
                            HashMap<String,FieldDiff> diffMap=new HashMap<String, FieldDiff>(2);
                            diffMap.put(inactiveField.getName(),new FieldDiff(inactiveField.getName(),!inactiveValue,inactiveValue));
                            populateSystemLog(bean, EntityOperation.DELETE,diffMap);
                        }
                        handleSoftDelete(originalDO, beanObj, id, navigationInfo);
                    } catch (Exception ex) { }
                }
            }
        }
        // Bulk requests get one summary event after all ids are done.
        if (apiRequest.isBulkOperation()) {
            final EntityEvent event = new EntityEvent(apiRequest, null, null, null);
            apiRequest.appendBulkEvent(event);
        }
        // Completion listeners fire only when no event list has been collected on the request.
        if (apiRequest.allEvents == null) {
            EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
        }
        return new APIResult(apiRequest.er);
    }
}
