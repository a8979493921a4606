package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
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
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * Shared create/edit flow for entities. Each input record runs in its own try block and its own
 * transaction, so in a bulk request one failing record does not stop the others; each record's
 * outcome is added to the response separately.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {
    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());
    protected boolean systemLogEnabled;
    /**
     * Holds the same API-name to column pairs that the constructor puts into historyColumns.
     */
    protected String[][] hiscols = new String[][]{{"id", "HISTORYID"},{"operation","OPERATION"},{"time","OPERATIONTIME"},{"by","OPERATIONOWNERID"},{"description","DESCRIPTION"}};
    protected static final String CREATE_OPER = "add";
    protected static final String UPDATE_OPER = "edit";
    protected static final String DELETE_OPER = "delete";
    protected static final String SEP = "_";

    protected static final String STRING_FILE_SUFFIX = ".txt";

    protected Map<String, String> historyColumns = new HashMap<>();
    protected static final String FILTER_CRITERIA = "filter_criteria";
    protected static final String G_SEARCH_CRITERIA = "g_search_criteria";

    public PreDefaultEntityHandler(Entity entity) {
        super(entity);
        historyColumns.put("id", "HISTORYID");
        historyColumns.put("operation","OPERATION");
        historyColumns.put("time","OPERATIONTIME");
        historyColumns.put("by","OPERATIONOWNERID");
        historyColumns.put("description","DESCRIPTION");
    }

    @Override
    public String getPluralName(NavigationInfo navigationInfo) {
        // With no navigation info, the first path token of the current request is preferred over
        // the entity's plural name, but only for entities that declare paths. A nested call
        // returns the name of the referring field instead.
        if(navigationInfo == null){
            if(this.entity.getPaths() != null  && APIContext.getAPIRequest() != null){
                String pathStr = APIContext.getAPIRequest().firstTokenInPath;
                if(pathStr != null) {
                    return pathStr;
                }
            }

            return this.entity.getPluralName();

        }

        return navigationInfo.getRefField().getName();
    }

    @Override
    public void add(APIRequest apiRequest) {
        NavigationInfo originalNavInfo = apiRequest.navigationInfo;
        EntityBeanObject[] entityJSONArr;
        if (apiRequest.isBulkOperation()) {
            entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
        } else {
            entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
        }

        // Computed once before the loop so it has a value; each record recomputes it after its
        // navigation info has been adjusted.
        Map<String,Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
        if(apiRequest.isBulkOperation()){
            EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
        }
        for (EntityBeanObject entityJSON : entityJSONArr) {
            EntityMessages messages = new EntityMessages();
            try {
                if(entityJSON == null){
                    throw new SDPAPIException(4012,entity.getName());
                }
                apiRequest.inputData.setCurrentBeanObject(entityJSON);
                NavigationInfo navigationInfo = modifyNavigationInfo(null,originalNavInfo);
                entityJSON.setParentInfo(navigationInfo);
                // The id is removed from the input bean before the add, so a client-supplied id is
                // not used to create the record.
                EntityBeanUtil.snipIdFromEbo(entityJSON);
                apiRequest.navigationInfo = navigationInfo;
                // Redirected records skip all local processing, and the finally block leaves their
                // messages out of this response.
                if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                    APIFrameworkUtil.redirectRequest(apiRequest, entityJSON, null);
                    continue;
                }
                entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
                Field field = EntityFields.getIdentifierField(this.entity);
                // Imports skip the authorization check. Before-DB listeners still run for
                // retrospective imports.
                if(!apiRequest.requestPolicy.isImport) {
                    AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.ADD);
                    authInfo.parentInfo = apiRequest.navigationInfo;
                    authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
                    apiRequest.authInfo = authInfo;
                    if (!isAuthorized(authInfo,null,entityJSON,apiRequest)) {
                        throw new SDPAPIException(4002);
                    }
                }
                EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(null, entityJSON);
                if(!apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.isRetrospectiveImport) {
                    EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
                    EntityListenerUtil.beforeDBEventListeners(evt);
                }

                // Runs before the transaction begins, so a rejected record opens no transaction.
                checkTupleLimit(apiRequest);

                apiRequest.beginTxn();

                DataObject dobj = convertToDO(apiRequest);

                // History is added to the same DataObject before it is written, so the history
                // rows are saved in the same update as the record.
                String historyDescription = getHistoryDescription(CREATE_OPER, entityJSON);
                addHistoryForOperation(getValue(dobj, field), CREATE_OPER, historyDescription, dobj, null,navigationInfo, null, entityJSON);

                generateSDPUVHValues(apiRequest, dobj);

                dobj = DataAccessUtil.getInstance().update(dobj, true);
                handleFiles(apiRequest, entityJSON, dobj, new HashMap<>());

                // The id is read from the DataObject returned by update, not from the one built
                // from the input.
                Long id = (Long) getValue(dobj, field);
                EntityBeanObject partialObj = getPartialFieldsForParentHistory(dobj);
                propagateHistoryToParent(id, CREATE_OPER, historyDescription, dobj,navigationInfo,null, partialObj,entityIDMap,null);

                apiRequest.appendQEvent(QEvent.getQEvent(apiRequest, null, entityJSON, EventType.ADD));

                // Sub-requests run after the parent row is written, so their navigation info can
                // carry the new parent id. A failed sub-request throws, which skips commitTxn for
                // the whole record.
                if (apiRequest.subRequest != null) {
                    for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
                        if (re.parentField != null) {
                            re.navigationInfo = new NavigationInfo(this.entity, id, re.parentField, apiRequest.navigationInfo);
                        }
                        re.reqPath = APIFrameworkUtil.getPath(re);
                        re.firstTokenInPath = apiRequest.firstTokenInPath;
                        APIHandler handler = re.entity.getHandlerInstance();
                        handler.handleAPICall(re);
                        if (re.er.getFinalStatus() == MessageType.FAILED) {
                            if (re.parentField != null) {
                                if(isSubReqErrorMsgNeeded()) {
                                    throw new SDPAPIException(4001, re.parentField.getName(), re.er.getResultJSON(re.operation));
                                }
                                else {
                                    throw new SDPAPIException(4001, re.parentField.getName());
                                }
                            } else {
                                throw new SDPAPIException(4004);
                            }
                        }
                    }
                }

                EntityBeanObject resultJSON = null;
                // Imports build the result from the in-memory DataObject; other requests read the
                // record again by id.
                if(apiRequest.requestPolicy.isImport) {
                    resultJSON = get(id, dobj);
                } else {
                    resultJSON = get(id);
                }
                entityJSON.merge(resultJSON);

                apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, null));
                apiRequest.commitTxn();

                populateSystemLog(entityJSON, EntityOperation.ADD);

                messages.setEntityID(id);
                if (!apiRequest.isSubRequest()) {
                    apiRequest.er.setData(resultJSON);
                    if(!apiRequest.isBulkOperation()) {
                        // A Location header is set only for a single, top-level add; bulk requests
                        // get none.
                        apiRequest.er.setLocationHeader(APIFrameworkUtil.getPath(apiRequest) + "/" + id);
                    }
                }
            } catch (Exception  apiex) {
                messages.addFailure(apiex);
                if(apiex instanceof SDPAPIException){
                    // Error codes 1 and 4510 are logged at FINER only. Other exceptions that are
                    // not SDPAPIException are logged as SEVERE. All of them are recorded as
                    // failures and passed to handleError.
                    if(((SDPAPIException) apiex).getErrorCode() == 1){
                        LOGGER.log(Level.FINER,"STOP_AND_CONSUME_EXECUTION thrown for entity: {0}", apiRequest.entity.getName());
                    }
                    else if (((SDPAPIException) apiex).getErrorCode() == 4510){
                        LOGGER.log(Level.FINER,"ABORT thrown for entity: {0}", apiRequest.entity.getName());
                    }
                } else{
                    LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
                }
                handleError(apiRequest, apiex);
            } finally {
                if (!APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                    apiRequest.er.addMessages(messages);
                }
                // Runs for every record, including failed, redirected and skipped ones.
                apiRequest.endTxn();
            }
        }
        if(apiRequest.isBulkOperation()){
            EntityEvent event = new EntityEvent(apiRequest, null, null, null);//blank event as there is no bulk JSON
            apiRequest.appendBulkEvent(event);
        }
        // Completion listeners fire here only when allEvents is null.
        if(apiRequest.allEvents == null){
            EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
        }
    }

    protected void generateSDPUVHValues(APIRequest apirequest, DataObject dobj) throws Exception {
        // The null check comes first because a missing transient value would otherwise fail when
        // unboxed; only Boolean.TRUE triggers generation.
        if(apirequest.getTransientValue("added_SDPUVH") != null && (Boolean) apirequest.getTransientValue("added_SDPUVH")) {
            JSONDOConverter.generateSDPUVHValues(dobj);
        }
    }

    protected Object getValue(DataObject dObj, Field field) throws DataAccessException {
        return dObj.getFirstValue(field.getTableName(), field.getColumnName());
    }

    @Deprecated
    protected void checkWriteProtection(DataObject doToEdit, EntityOperation operation) throws Exception  {
        Criteria writeProtectCrit = this.entity.getWriteProtectCriteria();
        Field identifierField = EntityFields.getIdentifierField(this.entity);
        // Throws 4002 if any row of the identifier table matches the entity's write-protect
        // criteria.
        Iterator iter = doToEdit.getRows(identifierField.getTableName(), writeProtectCrit);
        if(writeProtectCrit != null && iter.hasNext()){
            throw new SDPAPIException(4002);
        }
    }

    /**
     * Pairs each record id with its input bean. In bulk mode, ids and beans are paired by position
     * only when both arrays have the same length. Otherwise ids are resolved from each bean, and
     * the id array is ignored while beans exist. With ids but no beans, every bean is null, and
     * edit rejects each one with 4012. Having neither gives an empty list.
     */
    protected List<Pair<Long,EntityBeanObject>> getIdEboPairs(APIRequest apiRequest) {
        List<Pair<Long,EntityBeanObject>> pairs = new ArrayList<>();
        if(apiRequest.isBulkOperation()){
            Long[] ids = apiRequest.inputData.getEntityIDs();
            EntityBeanObject[] entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
            if(entityJSONArr != null && ids != null && entityJSONArr.length == ids.length){
                for (int i = 0; i < entityJSONArr.length; i++) {
                    pairs.add(Pair.of(ids[i], entityJSONArr[i]));
                }
            }
            else if(entityJSONArr != null){
                for (EntityBeanObject entityJSON : entityJSONArr) {
                    pairs.add(Pair.of(getIdFromEbo(apiRequest, entityJSON),entityJSON));
                }
            }
            else if(ids != null){
                for (Long id : ids) {
                    pairs.add(Pair.of(id, null));
                }
            }
        }
        else {
            // An id in the input data wins over the id on the request.
            Long id = apiRequest.inputData.getEntityId() != null ? apiRequest.inputData.getEntityId() : apiRequest.entityId;
            pairs.add(Pair.of(id, apiRequest.inputData.getBeanObjectInInput()));
        }
        return pairs;
    }


    /**
     * Falls back to a unique-value lookup when the bean has no id. A lookup failure is logged and
     * yields null, which edit rejects with 4001.
     */
    protected Long getIdFromEbo(APIRequest apiRequest, EntityBeanObject ebo) {
        if(ebo != null) {
            Long id = ebo.getId();
            if (id == null) {
                try {
                    id = APIFrameworkUtil.getIDForUniqueValue(this.entity, ebo);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
            return id;
        }
        return null;
    }

    @Override
    public void edit(APIRequest apiRequest) {

        NavigationInfo originalNavInfo = apiRequest.navigationInfo;

        if(apiRequest.isBulkOperation()){
            EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
        }

        for(Pair<Long,EntityBeanObject> idEboPair: getIdEboPairs(apiRequest)) {
            Long id = idEboPair.getLeft();
            EntityBeanObject entityBeanObj = idEboPair.getRight();

            EntityMessages messages = new EntityMessages(id);
            try {
                if (id == null) {
                    throw new SDPAPIException(4001, this.entity.getIdentifierField().getName());
                }
                Long idFromEbo = entityBeanObj != null ? entityBeanObj.getId() : null;
                // The id from the pair always wins. A different id in the input only causes a
                // warning and is overwritten later by setId.
                if(idFromEbo != null && !idFromEbo.equals(id)){
                    LOGGER.log(Level.WARNING, "ID present in input JSON and it does not match with the ID from URL for entity: {0}. Input JSON ID: {1}, URL ID: {2}. Bulk: {3}", new Object[]{entity.getName(), idFromEbo, id, apiRequest.isBulkOperation()});
                }
                if(ExperimentalFeature.SNIP_ID_FROM_EBO.isEnabled()) {
                    EntityBeanUtil.snipIdFromEbo(entityBeanObj);
                }
                apiRequest.inputData.setCurrentEntityID(id);
                apiRequest.inputData.setCurrentBeanObject(entityBeanObj);
                if(entityBeanObj == null){
                    throw new SDPAPIException(4012,entity.getName());
                }
                apiRequest.inputData.setCurrentBeanObject(entityBeanObj);
                DataObject oldDO = getEntityDO(id);
                // A missing record is reported with the same 4001 identifier error as a missing
                // id.
                if (oldDO.isEmpty()) {
                    throw new SDPAPIException(4001, EntityFields.getIdentifierField(this.entity).getName());
                }
                NavigationInfo navigationInfo = modifyNavigationInfo(id,originalNavInfo);
                apiRequest.navigationInfo = navigationInfo;
                if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                    APIFrameworkUtil.redirectRequest(apiRequest, entityBeanObj, id);
                    continue;
                }
                Map<String,Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
                entityIDMap.put(entity.getName(),id);
                // Three copies are kept: oldDO and oldBean as the unchanged baseline, newDO to
                // receive the edits, and withchanges holding the stored state merged with the
                // input. Validation and the diff work on the complete merged record, not just the
                // submitted fields.
                DataObject newDO = (DataObject) oldDO.clone();
                EntityBeanObject oldBean = internalConvertToJSON(apiRequest, oldDO);
                EntityBeanObject withchanges = (EntityBeanObject) oldBean.clone();
                withchanges.merge(entityBeanObj);

                // Made read-only so validators and listeners cannot alter the baseline that diffs
                // and history are compared against.
                oldBean.markreadonly(true);

                if(!checkWriteProtection(oldBean, EntityOperation.UPDATE)){
                    throw new SDPAPIException(this.entity.getErrorCode("write_protection").intValue());
                }
                // An AuthInfo already set on the request is reused. Only its oldBean and
                // parentInfo are replaced for each record.
                AuthInfo authInfo = apiRequest.authInfo;
                if(authInfo == null) {
                    authInfo = new AuthInfo(this.entity, EntityOperation.UPDATE, oldBean);
                    authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
                    apiRequest.authInfo = authInfo;
                }
                entityBeanObj.setId(id);
                authInfo.oldBean = oldBean;
                authInfo.parentInfo = apiRequest.navigationInfo;
                if(!apiRequest.requestPolicy.isImport && !isAuthorized(authInfo, null, entityBeanObj, apiRequest)) {
                    throw new SDPAPIException(4002);
                }

                apiRequest.inputData.setCurrentBeanObject(withchanges);
                EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(oldBean, withchanges);

                Map<String,FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean,withchanges);
                // When nothing changed and the hook allows it (the default always does), a
                // top-level edit just returns the current record. No transaction, listeners,
                // history or events run. Sub-requests always go through the full update.
                if (fieldDiff.isEmpty() && skipFieldDiffValidationForUpdate(oldBean, withchanges) && !apiRequest.isSubRequest()) {
                    APIContext.getAPIRequest().setTransientValue("GET_FROM_UPDATE", Boolean.TRUE);
                    apiRequest.er.setData(get(id));
                    continue;
                }

                EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest,oldBean,withchanges, fieldDiff,messages));

                apiRequest.beginTxn();
                executePreDBOperations(apiRequest);

                updateDOForEdit(apiRequest, newDO);
                handleFiles(apiRequest, withchanges, newDO, fieldDiff);

                ((WritableDataObject) oldDO).makeImmutable();
                String hop = getOperationName(apiRequest);
                String historyDescription = getHistoryDescription(hop, entityBeanObj);
                // History is computed before the update so it compares the unwritten newDO with
                // the frozen oldDO.
                List<FieldDiff> diffForHistory = addHistoryForOperation(id, hop, historyDescription, newDO, oldDO,navigationInfo,oldBean,withchanges);
                newDO = DataAccessUtil.getInstance().update(newDO, true);
                // The cache is updated after the database write but before the commit.
                if(this.entity.isCacheable()){
                    ApiInterfaceUtil.getApiInterfaceImpl().handleCache(this.entity, withchanges, id, EntityOperation.UPDATE);
                }
                propagateHistoryToParent(id, hop, historyDescription, newDO, navigationInfo, diffForHistory, null, entityIDMap,null);

                apiRequest.appendQEvent(QEvent.getQEvent(apiRequest, oldBean, withchanges, EventType.UPDATE));

                if (apiRequest.subRequest != null) {
                    for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
                        if (re.parentField != null) {
                            re.navigationInfo = new NavigationInfo(this.entity, id, re.parentField, apiRequest.navigationInfo);
                        }
                        re.reqPath = APIFrameworkUtil.getPath(re);
                        APIHandler handler = re.entity.getHandlerInstance();
                        handler.handleAPICall(re);
                        if (re.er.getFinalStatus() == MessageType.FAILED) {
                            if (re.parentField != null) {
                                if(isSubReqErrorMsgNeeded()) {
                                    throw new SDPAPIException(4001, re.parentField.getName(), re.er.getResultJSON(re.operation));
                                }
                                else {
                                    throw new SDPAPIException(4001, re.parentField.getName());
                                }
                            } else {
                                throw new SDPAPIException(4004);
                            }
                        }
                    }
                }

                EntityBeanObject resultJSON = null;

                // The flag is set only around the re-read and cleared right after.
                APIContext.getAPIRequest().setTransientValue("GET_FROM_UPDATE", Boolean.TRUE);
                if (apiRequest.requestPolicy.isImport) {
                    resultJSON = get(id, newDO);
                } else {
                    resultJSON = get(id);
                }
                APIContext.getAPIRequest().setTransientValue("GET_FROM_UPDATE", null);

                // The input bean is merged with the stored result and diffed again, so the
                // after-event and the system log also see values set during the update, not only
                // the submitted ones.
                entityBeanObj.merge(resultJSON);
                fieldDiff = EntityBeanUtil.getDiff(oldBean,entityBeanObj);
                apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, entityBeanObj, fieldDiff,messages));
                apiRequest.commitTxn();

                populateSystemLog(entityBeanObj, EntityOperation.UPDATE, fieldDiff);

                if (!apiRequest.isSubRequest()) {
                    apiRequest.er.setData(resultJSON);
                }
            } catch (Exception  apiex) {
                messages.addFailure(apiex);
                if(apiex instanceof SDPAPIException){
                    if(((SDPAPIException) apiex).getErrorCode() == 1){
                        LOGGER.log(Level.FINER,"STOP_AND_CONSUME_EXECUTION thrown for entity: {0}", apiRequest.entity.getName());
                    }
                    else if (((SDPAPIException) apiex).getErrorCode() == 4510){
                        LOGGER.log(Level.FINER,"ABORT thrown for entity: {0}", apiRequest.entity.getName());
                    }
                } else{
                    LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
                }
                handleError(apiRequest, apiex);
            } finally {
                if (!APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                    apiRequest.er.addMessages(messages);
                }
                apiRequest.endTxn();
            }
        }
        if(apiRequest.isBulkOperation()){
            EntityEvent event = new EntityEvent(apiRequest, null, null, null);//blank event as there is no bulk JSON
            apiRequest.appendBulkEvent(event);
        }
        if(apiRequest.allEvents == null){
            EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
        }
    }

    /**
     * Subclasses can return false to force a full update even when the diff is empty.
     */
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
        return true;
    }

    /**
     * A convenience operation name, when present, replaces the history operation. Otherwise ADD
     * maps to "add" and any other operation to "edit".
     */
    private String getOperationName(APIRequest request) {
        if(request != null && request.convenienceOperationName != null){
            return request.convenienceOperationName;
        }
        return request.operation == EntityOperation.ADD ? CREATE_OPER : UPDATE_OPER;
    }

    /**
     * Returns null by default, which makes handleRecentItem do nothing; subclasses supply the
     * input to record recent items.
     */
    public JSONObject getRecentItemInputJSON(Long entityId, EntityBeanObject ebo) {
        return null;
    }

    /**
     * Adds the recent item as a nested request under the current entity's "recent_item" field. Any
     * failure is logged and never rethrown, so it cannot fail the calling request.
     */
    public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
        try {
            Entity recentItemEntity = Entity.getByName("recent_item");
            JSONObject recentItemJSON = getRecentItemInputJSON(apiRequest.entityId, ebo);
            Field refField = EntityFields.getFieldByName(apiRequest.entity, "recent_item");
            if(recentItemJSON != null) {
                APIRequest request = APIRequest.getInstance(new InputData(recentItemJSON, null, recentItemEntity, (Long) null, false), new NavigationInfo(apiRequest.entity, apiRequest.entityId, refField, null), true, EntityOperation.ADD);
                APIHandler handler = recentItemEntity.getHandlerInstance();
                handler.handleAPICall(request);
            }
        }
        catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while populating recent item", ex);
        }
    }

    public void deleteRecentItems(Long id, Entity entity) throws Exception {

    }

}
