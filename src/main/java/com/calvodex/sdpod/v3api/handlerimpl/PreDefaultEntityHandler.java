package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AggregateInfo;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.entity.ParentField;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.exim.ExportInfo;
import com.calvodex.sdpod.v3api.exim.ExportResponse;
import com.calvodex.sdpod.v3api.exim.FileFormatProperties;
import com.calvodex.sdpod.v3api.exim.converter.JSON2NConverter;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.io.APIFile;
import com.calvodex.sdpod.v3api.io.APIFileWriteStream;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListenerUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.DateUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.utils.QueryComparator;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base handler for predefined entities. It joins the partial data of referenced entities into list
 * queries, fills allowed and default values, and validates reference values against what the
 * referenced entity allows.
 * <p>
 * Shared create/edit flow for entities. Each input record runs in its own try block and its own
 * transaction, so in a bulk request one failing record does not stop the others; each record's
 * outcome is added to the response separately.
 * <p>
 * Base handler that builds history listings (rows, diffs and the referenced partial objects),
 * resolves owner or group paths, and fills ${...} placeholders in text.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {
    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());
    protected boolean systemLogEnabled;
    /**
     * Pairs of API history key and history table column, the same five pairs the constructor puts
     * into historyColumns; the history readers in this class go through that map via
     * getHistoryColumns, not through this array.
     */
    protected String[][] hiscols = new String[][]{{"id", "HISTORYID"},{"operation","OPERATION"},{"time","OPERATIONTIME"},{"by","OPERATIONOWNERID"},{"description","DESCRIPTION"}};
    /**
     * History operation names. A record created or removed under a parent is logged in the
     * parent's history as the child entity name, an underscore and one of these values, for
     * example task_add, and getHistoryJSON splits such names at the last underscore to find the
     * child entity again.
     */
    protected static final String CREATE_OPER = "add";
    protected static final String UPDATE_OPER = "edit";
    protected static final String DELETE_OPER = "delete";
    protected static final String SEP = "_";

    protected static final String STRING_FILE_SUFFIX = ".txt";

    /**
     * Maps keys of a history JSON row to history table columns. getHistoryJSON reads every history
     * row through it, getHistoryColmnName resolves a list_info sort field with it, and subclasses
     * may return another map from getHistoryColumns.
     */
    protected Map<String, String> historyColumns = new HashMap<>();
    protected static final String FILTER_CRITERIA = "filter_criteria";
    protected static final String G_SEARCH_CRITERIA = "g_search_criteria";

    public PreDefaultEntityHandler(Entity entity) {
        super(entity);
        // Keys are what the API shows and sorts by; values are the history table columns
        // fillHistoryRow writes. A key containing _entity would make getHistoryJSON treat the
        // column as a reference to another entity, but none of these five do, and "by" gets its
        // own user-object handling.
        historyColumns.put("id", "HISTORYID");
        historyColumns.put("operation","OPERATION");
        historyColumns.put("time","OPERATIONTIME");
        historyColumns.put("by","OPERATIONOWNERID");
        historyColumns.put("description","DESCRIPTION");
    }

    /**
     * The name under which a list or result is keyed. Without navigation info the first path token
     * of the current request is used when the entity declares paths, so a resource reached through
     * an alternate path reports under that path token; otherwise the entity's plural name. Under a
     * parent the referring field's name is used, so a list read through a parent field named tasks
     * is keyed tasks.
     */
    @Override
    public String getPluralName(NavigationInfo navigationInfo) {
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

    /**
     * Processes each input bean in its own try block: bulk requests take the bean array, single
     * requests wrap the one bean. Per bean it resolves navigation, may redirect, authorizes,
     * validates, runs before-DB listeners and the tuple limit check, then inside a transaction
     * converts to a DataObject, adds history, writes, stores files, propagates history to the
     * parent, runs sub-requests, reloads the record and commits. A failure is recorded only on
     * that bean's messages, and the finally block always ends the transaction, so other beans of a
     * bulk request still run.
     */
    @Override
    public void add(APIRequest apiRequest) {
        NavigationInfo originalNavInfo = apiRequest.navigationInfo;
        EntityBeanObject[] entityJSONArr;
        if (apiRequest.isBulkOperation()) {
            entityJSONArr = apiRequest.inputData.getBeanObjectArrayInInput();
        } else {
            entityJSONArr = new EntityBeanObject[]{apiRequest.inputData.getBeanObjectInInput()};
        }

        // Initial map of entity names to ids along the request path; it is rebuilt at the top of
        // the loop body once the navigation info for the current bean has been set on the request.
        Map<String,Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
        if(apiRequest.isBulkOperation()){
            // Bulk initiation listeners run once for the whole request before any record; the
            // matching bulk event and completion listeners run after the loop.
            EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
        }
        for (EntityBeanObject entityJSON : entityJSONArr) {
            EntityMessages messages = new EntityMessages();
            try {
                // A null slot in a bulk array fails only that slot with error 4012; the finally
                // block still adds its messages and ends the (unstarted) transaction.
                if(entityJSON == null){
                    throw new SDPAPIException(4012,entity.getName());
                }
                // The current bean is stored on inputData before anything else because later steps
                // read it from there, for example checkTupleLimit takes the incoming bean from
                // inputData.getCurrentBeanObject to evaluate tuple rules.
                apiRequest.inputData.setCurrentBeanObject(entityJSON);
                // Navigation is recomputed from the original navigation info for every bean, with
                // a null id because the record does not exist yet, so a change made while handling
                // one bean does not carry into the next.
                NavigationInfo navigationInfo = modifyNavigationInfo(null,originalNavInfo);
                entityJSON.setParentInfo(navigationInfo);
                EntityBeanUtil.snipIdFromEbo(entityJSON);
                apiRequest.navigationInfo = navigationInfo;
                // A redirected bean is handed to the other handler and skipped here; the finally
                // block then leaves its messages out, since the redirect check is repeated there.
                if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                    APIFrameworkUtil.redirectRequest(apiRequest, entityJSON, null);
                    continue;
                }
                // Recomputed after apiRequest.navigationInfo was replaced, so the id map matches
                // the navigation of this bean rather than that of the request as received.
                entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
                Field field = EntityFields.getIdentifierField(this.entity);
                // Imports skip authorization entirely; other requests record an ADD AuthInfo on
                // the request so later code can read the parent and referring field used for the
                // decision.
                if(!apiRequest.requestPolicy.isImport) {
                    AuthInfo authInfo = new AuthInfo(this.entity, EntityOperation.ADD);
                    authInfo.parentInfo = apiRequest.navigationInfo;
                    authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
                    apiRequest.authInfo = authInfo;
                    // There is no old bean for an add, so isAuthorized receives null for it and
                    // the input bean as the new value.
                    if (!isAuthorized(authInfo,null,entityJSON,apiRequest)) {
                        throw new SDPAPIException(4002);
                    }
                }
                EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(null, entityJSON);
                // Before-DB listeners are skipped for plain imports but still run for
                // retrospective imports.
                if(!apiRequest.requestPolicy.isImport || apiRequest.requestPolicy.isRetrospectiveImport) {
                    EntityEvent evt = EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, messages);
                    EntityListenerUtil.beforeDBEventListeners(evt);
                }

                // The tuple limit is checked before the transaction begins, so its _total_count
                // sub-request counts only committed records and not the one being added.
                checkTupleLimit(apiRequest);

                // Everything from here to commitTxn runs in one transaction; an exception jumps to
                // the catch block and the finally block ends the transaction without a commit.
                apiRequest.beginTxn();

                DataObject dobj = convertToDO(apiRequest);

                // History is prepared before the write because the table-based history path adds
                // its history and diff rows to dobj itself, so they are written by the same update
                // that stores the record; the history-field path instead queues an ADD sub-request
                // that runs in the sub-request loop below.
                String historyDescription = getHistoryDescription(CREATE_OPER, entityJSON);
                addHistoryForOperation(getValue(dobj, field), CREATE_OPER, historyDescription, dobj, null,navigationInfo, null, entityJSON);

                generateSDPUVHValues(apiRequest, dobj);

                // update returns the stored DataObject, and the identifier is read from that
                // returned object, so the id used afterwards is the one the store produced.
                dobj = DataAccessUtil.getInstance().update(dobj, true);
                // An empty diff map is passed because handleFiles writes string content for every
                // field present on an ADD regardless of diffs, and for ADD it writes dobj once
                // more after storing files.
                handleFiles(apiRequest, entityJSON, dobj, new HashMap<>());

                Long id = (Long) getValue(dobj, field);
                // The parent's history for a child add is built from the child's partial fields as
                // written, so it shows the stored values.
                EntityBeanObject partialObj = getPartialFieldsForParentHistory(dobj);
                propagateHistoryToParent(id, CREATE_OPER, historyDescription, dobj,navigationInfo,null, partialObj,entityIDMap,null);

                // The queued event is held on the request rather than fired immediately.
                apiRequest.appendQEvent(QEvent.getQEvent(apiRequest, null, entityJSON, EventType.ADD));

                // Sub-requests run after the record exists so each gets navigation info carrying
                // the new id; a failed sub-request throws, which fails this bean and means
                // commitTxn is never reached for it.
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
                                // Whether the sub-request's result JSON is attached to the 4001
                                // error is decided by isSubReqErrorMsgNeeded, false by default.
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
                // Imports rebuild the result from the in-memory dobj; other requests reload
                // through get(id), which reads the cache first for cacheable entities and the
                // database otherwise.
                if(apiRequest.requestPolicy.isImport) {
                    resultJSON = get(id, dobj);
                } else {
                    resultJSON = get(id);
                }
                // The stored values are merged into the input bean so the event appended next and
                // the system log see the complete record, not just what the caller sent.
                entityJSON.merge(resultJSON);

                apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, null, entityJSON, null, null));
                // The event is appended before the commit, and the system log entry is written
                // only after the commit succeeded.
                apiRequest.commitTxn();

                populateSystemLog(entityJSON, EntityOperation.ADD);

                // The location header is set only for single, top-level adds: the request path
                // plus a slash and the new id, for example a path ending in requests followed by
                // /42.
                messages.setEntityID(id);
                if (!apiRequest.isSubRequest()) {
                    apiRequest.er.setData(resultJSON);
                    if(!apiRequest.isBulkOperation()) {
                        apiRequest.er.setLocationHeader(APIFrameworkUtil.getPath(apiRequest) + "/" + id);
                    }
                }
            } catch (Exception  apiex) {
                // Error codes 1 and 4510 are logged at FINER with the labels seen in the log text;
                // other SDPAPIExceptions are not logged here at all, and any other exception is
                // logged at SEVERE.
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
                // Runs after both success and failure; on success commitTxn has already run, on
                // failure this is the only transaction call made for the bean.
                apiRequest.endTxn();
            }
        }
        // One blank bulk event stands for the whole bulk request, since there is no single bulk
        // bean to attach.
        if(apiRequest.isBulkOperation()){
            EntityEvent event = new EntityEvent(apiRequest, null, null, null);//blank event as there is no bulk JSON
            apiRequest.appendBulkEvent(event);
        }
        // Completion listeners run here only when the request carries no collected events;
        // otherwise they are left to whoever owns allEvents.
        if(apiRequest.allEvents == null){
            EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
        }
    }

    /**
     * Generates values only when the transient flag added_SDPUVH is set and true; a missing flag
     * means nothing is generated.
     */
    protected void generateSDPUVHValues(APIRequest apirequest, DataObject dobj) throws Exception {
        if(apirequest.getTransientValue("added_SDPUVH") != null && (Boolean) apirequest.getTransientValue("added_SDPUVH")) {
            JSONDOConverter.generateSDPUVHValues(dobj);
        }
    }

    /**
     * Reads the field's column from the first row of the field's table, which for the identifier
     * field is the record's id.
     */
    protected Object getValue(DataObject dObj, Field field) throws DataAccessException {
        return dObj.getFirstValue(field.getTableName(), field.getColumnName());
    }

    @Deprecated
    protected void checkWriteProtection(DataObject doToEdit, EntityOperation operation) throws Exception  {
        Criteria writeProtectCrit = this.entity.getWriteProtectCriteria();
        Field identifierField = EntityFields.getIdentifierField(this.entity);
        Iterator iter = doToEdit.getRows(identifierField.getTableName(), writeProtectCrit);
        if(writeProtectCrit != null && iter.hasNext()){
            throw new SDPAPIException(4002);
        }
    }

    /**
     * Builds the list of (id, bean) pairs that edit and delete iterate. For bulk input with
     * equal-length id and bean arrays, ids [5,7] and beans [a,b] pair by position as (5,a),(7,b);
     * with beans but no matching ids, each bean's id or unique-value lookup supplies the id; with
     * ids only, each id pairs with null. A single request takes the id from input, else from the
     * URL.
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
            Long id = apiRequest.inputData.getEntityId() != null ? apiRequest.inputData.getEntityId() : apiRequest.entityId;
            pairs.add(Pair.of(id, apiRequest.inputData.getBeanObjectInInput()));
        }
        return pairs;
    }


    /**
     * Uses the bean's own id and otherwise looks the record up by the bean's unique values; a
     * lookup failure is only logged and null returned, which edit and delete then reject with
     * error 4001.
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

    /**
     * Edits each (id, bean) pair in its own try block and transaction, as add does. The old
     * DataObject and bean are loaded first, the input is merged over a clone of the old bean, and
     * validation, diffing and listeners all see that merged bean; unchanged records can return
     * early without a transaction. History is computed from old and new DataObjects before the
     * write, and the final field diff is taken again after reloading the record.
     */
    @Override
    public void edit(APIRequest apiRequest) {

        NavigationInfo originalNavInfo = apiRequest.navigationInfo;

        if(apiRequest.isBulkOperation()){
            EntityListenerUtil.onBulkInitiationEventListeners(apiRequest);
        }

        for(Pair<Long,EntityBeanObject> idEboPair: getIdEboPairs(apiRequest)) {
            Long id = idEboPair.getLeft();
            EntityBeanObject entityBeanObj = idEboPair.getRight();

            // Messages are keyed by id so each pair's outcome is reported against its record.
            EntityMessages messages = new EntityMessages(id);
            try {
                if (id == null) {
                    throw new SDPAPIException(4001, this.entity.getIdentifierField().getName());
                }
                Long idFromEbo = entityBeanObj != null ? entityBeanObj.getId() : null;
                // A mismatching id inside the bean is only logged; the id from the URL or id list
                // wins, and setId later forces it onto the bean.
                if(idFromEbo != null && !idFromEbo.equals(id)){
                    LOGGER.log(Level.WARNING, "ID present in input JSON and it does not match with the ID from URL for entity: {0}. Input JSON ID: {1}, URL ID: {2}. Bulk: {3}", new Object[]{entity.getName(), idFromEbo, id, apiRequest.isBulkOperation()});
                }
                if(ExperimentalFeature.SNIP_ID_FROM_EBO.isEnabled()) {
                    EntityBeanUtil.snipIdFromEbo(entityBeanObj);
                }
                // Current id and bean are stored on inputData before the null check so code
                // reached from here can read them; the bean is stored again once it is known to be
                // non-null.
                apiRequest.inputData.setCurrentEntityID(id);
                apiRequest.inputData.setCurrentBeanObject(entityBeanObj);
                if(entityBeanObj == null){
                    throw new SDPAPIException(4012,entity.getName());
                }
                apiRequest.inputData.setCurrentBeanObject(entityBeanObj);
                // The old record is loaded before the redirect check; an empty DataObject means no
                // such record and fails the pair with 4001 naming the identifier field.
                DataObject oldDO = getEntityDO(id);
                if (oldDO.isEmpty()) {
                    throw new SDPAPIException(4001, EntityFields.getIdentifierField(this.entity).getName());
                }
                NavigationInfo navigationInfo = modifyNavigationInfo(id,originalNavInfo);
                apiRequest.navigationInfo = navigationInfo;
                if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                    APIFrameworkUtil.redirectRequest(apiRequest, entityBeanObj, id);
                    continue;
                }
                // The id map gets this entity's id added so history written for this edit can
                // refer to the record itself.
                Map<String,Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
                entityIDMap.put(entity.getName(),id);
                // newDO is a clone that updateDOForEdit changes, while oldDO keeps the stored
                // state for history diffing.
                DataObject newDO = (DataObject) oldDO.clone();
                EntityBeanObject oldBean = internalConvertToJSON(apiRequest, oldDO);
                // withchanges is the old bean with the input merged over it; input
                // {"status":"Closed"} over an old bean with status Open and priority High gives
                // status Closed and priority High, so validators and the diff see a whole record
                // rather than only the sent fields.
                EntityBeanObject withchanges = (EntityBeanObject) oldBean.clone();
                withchanges.merge(entityBeanObj);

                // The old bean is marked read-only before it is passed to write protection,
                // authorization, listeners and events.
                oldBean.markreadonly(true);

                // The error code for a write-protected record comes from the entity's own
                // write_protection entry rather than a fixed code.
                if(!checkWriteProtection(oldBean, EntityOperation.UPDATE)){
                    throw new SDPAPIException(this.entity.getErrorCode("write_protection").intValue());
                }
                // An AuthInfo already present on the request is reused; only when none is there is
                // a new UPDATE one built.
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

                // From here the merged bean is the current bean, so validation and pre-processing
                // operate on the full record.
                apiRequest.inputData.setCurrentBeanObject(withchanges);
                EntityValidatorUtil.getEntityValidatorInstance(this.entity).validateAndPreProcess(oldBean, withchanges);

                // When nothing differs, the hook allows it (true by default) and this is a
                // top-level request, the current record is returned as data with the
                // GET_FROM_UPDATE transient flag set, and listeners, transaction, history and
                // sub-requests are all skipped; the finally block still reports the pair's
                // messages.
                Map<String,FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBean,withchanges);
                if (fieldDiff.isEmpty() && skipFieldDiffValidationForUpdate(oldBean, withchanges) && !apiRequest.isSubRequest()) {
                    APIContext.getAPIRequest().setTransientValue("GET_FROM_UPDATE", Boolean.TRUE);
                    apiRequest.er.setData(get(id));
                    continue;
                }

                EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(apiRequest,oldBean,withchanges, fieldDiff,messages));

                apiRequest.beginTxn();
                // Operations queued on the request are run inside this transaction before the
                // record itself is changed.
                executePreDBOperations(apiRequest);

                // Input values are applied to newDO, then file fields are handled with the diff so
                // string content is rewritten only for fields that changed.
                updateDOForEdit(apiRequest, newDO);
                handleFiles(apiRequest, withchanges, newDO, fieldDiff);

                ((WritableDataObject) oldDO).makeImmutable();
                String hop = getOperationName(apiRequest);
                String historyDescription = getHistoryDescription(hop, entityBeanObj);
                // The operation name is the convenience operation name when one is set, otherwise
                // edit; the returned diff list is reused below for the parent's history.
                List<FieldDiff> diffForHistory = addHistoryForOperation(id, hop, historyDescription, newDO, oldDO,navigationInfo,oldBean,withchanges);
                newDO = DataAccessUtil.getInstance().update(newDO, true);
                // Cacheable entities have the cache refreshed with the merged bean after the
                // write.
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

                // GET_FROM_UPDATE is set only while the record is reloaded and cleared right
                // after.
                APIContext.getAPIRequest().setTransientValue("GET_FROM_UPDATE", Boolean.TRUE);
                if (apiRequest.requestPolicy.isImport) {
                    resultJSON = get(id, newDO);
                } else {
                    resultJSON = get(id);
                }
                APIContext.getAPIRequest().setTransientValue("GET_FROM_UPDATE", null);

                // The diff is recomputed against the reloaded record so events and the system log
                // see values produced by the store and by sub-requests, not only those sent in.
                entityBeanObj.merge(resultJSON);
                fieldDiff = EntityBeanUtil.getDiff(oldBean,entityBeanObj);
                apiRequest.appendEvent(EntityListenerUtil.getEntityEvent(apiRequest, oldBean, entityBeanObj, fieldDiff,messages));
                apiRequest.commitTxn();

                populateSystemLog(entityBeanObj, EntityOperation.UPDATE, fieldDiff);

                // Only top-level edits put the result on the response; sub-requests leave the
                // parent's response data alone.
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
     * Returning true lets an edit that changes nothing end early in edit; an override returning
     * false forces the full edit path even for an empty diff.
     */
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject oldBean, EntityBeanObject withChanges) {
        return true;
    }

    /**
     * The convenience operation name, when present, names the operation for history; otherwise ADD
     * maps to add and every other operation to edit.
     */
    private String getOperationName(APIRequest request) {
        if(request != null && request.convenienceOperationName != null){
            return request.convenienceOperationName;
        }
        return request.operation == EntityOperation.ADD ? CREATE_OPER : UPDATE_OPER;
    }

    /**
     * Returning null, the default, means handleRecentItem adds nothing.
     */
    public JSONObject getRecentItemInputJSON(Long entityId, EntityBeanObject ebo) {
        return null;
    }

    /**
     * Adds a recent_item record through a separate ADD API call whose navigation parent is the
     * current entity and id; any failure is only logged, so a GET never fails because of it.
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


    /**
     * Returns one record with optional extras. After a possible redirect it loads the record,
     * authorizes with the loaded bean, and when authorization fails either throws 4002 or, if the
     * hook allows, returns only the partial fields together with a 4002 failure message. Allowed
     * values and the recent item are added only for authorized reads; permissions, meta info and
     * links follow the input flags. Every exception ends up as a failure message on an APIResult,
     * so this method does not throw.
     */
    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        EntityMessages messages = new EntityMessages(id);
        try {
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
            EntityBeanObject obj = null;
            NavigationInfo originalNavInfo = apiRequest.navigationInfo;
            apiRequest.navigationInfo = modifyNavigationInfo(id, originalNavInfo);
            // On redirect, result is cleared and the response the redirect filled in is returned
            // as is.
            if(APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                APIFrameworkUtil.redirectRequest(apiRequest);
                apiRequest.result = null;
                return new APIResult(apiRequest.er);
            }
            entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest.navigationInfo);
            entityIDMap.put(apiRequest.entity.getName(), apiRequest.entityId);
            // The record is loaded before authorization because isAuthorized receives the bean and
            // may decide by its values.
            obj = get(id);

            AuthInfo authInfo = new AuthInfo(entity, EntityOperation.GET);
            authInfo.parentInfo = apiRequest.navigationInfo;
            authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
            apiRequest.authInfo = authInfo;

            boolean isAuthorized = isAuthorized(authInfo, null, obj, apiRequest);
            if(!isAuthorized) {
                if(!canReturnPartialFieldsForUnauthorizedGet()) {
                    throw new SDPAPIException(4002);
                }
                // only the partial fields are returned when the full entity is not accessible
                obj = getPartialData(id);
                messages.addFailure(new SDPAPIException(4002));
            } else {
                if(apiRequest.inputData.isAllowedValuesNeeded()) {
                    fillAllowedValues(apiRequest.inputData, apiRequest.er, obj);
                }
                if(apiRequest.inputData.isAddRecentItemEnabled()) {
                    handleRecentItem(apiRequest, obj);
                }
            }

            if(apiRequest.inputData.isPermissionsNeeded()) {
                Object permissions = getPermissions(id, apiRequest);
                apiRequest.er.setPermissions(permissions);
            }
            if(apiRequest.inputData.isMetaInfoNeeded()) {
                apiRequest.er.setMetaInfo(getMetaInfoFor(apiRequest));
            }
            if(apiRequest.inputData.isHateoasNeeded()) {
                JSONArray links = getLinks(id, apiRequest, obj, false, null);
                apiRequest.er.setLinks(links);
            }

            apiRequest.er.addMessages(messages);
            // Scoping is applied to the bean after messages are added and before it is set as the
            // response data.
            scopeEntityData(apiRequest, obj);
            apiRequest.er.setData(obj);
            // An ETag is only produced for plain GETs that come from a client on entities that
            // enable it.
            if(entity.etagEnabled() && apiRequest.requestPolicy.fromClient && apiRequest.operation == EntityOperation.GET) {
                apiRequest.er.setETag(ETagStore.getETag(obj));
            }
            return new APIResult(apiRequest.er);
        } catch (Exception apiex) {
            messages.addFailure(apiex);
            apiRequest.er.addMessages(messages);
            return new APIResult(apiRequest.er);
        }
    }

    /**
     * Links are computed for every call but only attached, under _links, to list-view rows that
     * have an id.
     */
    protected void addLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView) throws Exception {
        JSONArray links = getLinks(eid, apiRequest, eob, forListView);
        if(eid != null && forListView) {
            eob.put("_links", links);
        }
    }

    protected HashMap<String, Object> getAdditionalData(List<String> includeList){
        return null;
    }

    /**
     * A single record offers edit and delete; the collection (null id) also offers add.
     */
    protected List<String> getOperationListForListView(Long eid) {
        if(eid != null) {
            return Arrays.asList(new String[]{"edit", "delete"});
        }
        return Arrays.asList(new String[]{"add", "edit", "delete"});
    }

    /**
     * False by default, so an unauthorized single GET fails with 4002 instead of returning partial
     * fields.
     */
    protected boolean canReturnPartialFieldsForUnauthorizedGet() {
        return false;
    }

     /**
     * <p>Used for getting permissions entity wise.</p>
     * 
     * @param entityId
     *               - Long, EntityId of the entity.
     * @param apiReq - APIRequest, Instance of APIRequest which used to get permissions.<br>
     * 
     * @return the permissions of the entity, or null when none are given.<br>
     */
    protected Object getPermissions(Long entityId, APIRequest apiReq) {
        return null;
    }

    /**
     * Binds the request to APIContext for the load and removes it in the finally block, even when
     * a request had been bound before this call.
     */
    @Override
    public EntityBeanObject get(APIRequest apiRequest) throws Exception {
        APIContext.setAPIrequest(apiRequest);
        try {
            return get(apiRequest.entityId);
        } finally {
            APIContext.removeAPIRequest();
        }
    }

    /**
     * Cacheable entities answer from the cache first and return that object directly; on a miss
     * the record is loaded, converted and then put in the cache.
     */
    @Override
    public EntityBeanObject get(Long id) throws Exception {
        EntityBeanObject toRet = null;
        if (entity.isCacheable()) {
            toRet = (EntityBeanObject) ApiInterfaceUtil.getApiInterfaceImpl().getFromCache(entity, id);
            if (toRet != null) {
                return toRet;
            }
        }

        DataObject dobj = this.getEntityDO(id);
        toRet = get(id, dobj);

        if (entity.isCacheable()) {
            ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, toRet, id, EntityOperation.GET);
        }

        return toRet;
    }

    /**
     * An empty DataObject is reported as error 4001 on the identifier field, which is how edit,
     * delete and get signal a missing record; conversion reads the request from APIContext, which
     * may be null.
     */
    public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
        if (dobj.isEmpty()) {
            throw new SDPAPIException(4001, EntityFields.getIdentifierField(this.entity).getName());
        }

        EntityBeanObject obj = convertToJSON(APIContext.getAPIRequest(), dobj);

        return obj;
    }

    /**
     * When dynamic table joins are allowed for the entity, only the tables needed by the listed
     * partial fields are in the query; otherwise the entity's base query without select columns is
     * used.
     */
    protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception {
        SelectQuery query = null;
        if (APIFrameworkUtil.isDynamicTableJoinAllowed(this.entity)) {
            ListInfo listInfo = new ListInfo();
            listInfo.setFieldsRequired(partialFieldsRequired);
            List<Field> fieldsRequired = getRequiredFieldsForSelectQuery(listInfo);
            query = getSelectQueryWithRequiredFields(fieldsRequired);
        } else {
            query = getSelectQueryWithoutSelectColumns();
        }
        return query;
    }

    /**
     * Reference fields become a partial bean of the referenced entity holding only the id as a
     * string, so value 12 on a reference field site is stored as site {"id":"12"}; a null
     * reference becomes JSONObject.NULL. Other values pass through the entity transformer.
     */
    protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
        Field field = EntityFields.getFieldByName(entity, colName);
        Entity refEntity = field.getRefEntity();
        if (refEntity != null) {
            Long refEntityId = (Long) value;
            if (refEntityId == null) {
                obj.put(field, JSONObject.NULL);
            } else {
                EntityBeanObject refEntityBeanObj = refEntity.getNewBeanObject();
                refEntityBeanObj.setPartialObject(true);
                refEntityBeanObj.put("id", String.valueOf(refEntityId));
                obj.put(field, refEntityBeanObj);
            }
        } else {
            EntityTransformer transformer = this.entity.getTransformer();
            value = transformer.getTransformedValue(field, value, null);
            obj.put(field, value);
        }
    }

    /**
     * Looks records up by identifier.
     */
    public JSONArray getPartialData(Long[] ids) throws Exception {
        return getPartialData(ids, EntityFields.getIdentifierField(entity).getName());
    }

    /**
     * Builds a partial bean from full JSON, usually a cached record, copying only partial fields
     * and skipping translated placeholders when translation is not allowed for the base entity.
     */
    protected EntityBeanObject getPartialDataFromEntityJSON(Long id, JSONObject entityJSON) throws Exception {
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        EntityBeanObject beanObj = entity.getNewBeanObject();
        beanObj.setPartialObject(true);
        String baseEntity = APIFrameworkUtil.getBaseEntityForTranslation();
        for(Field field: partialFields) {
            if(field.isTranslatedPlaceHolder() && !ApiInterfaceUtil.getApiInterfaceImpl().canPerformTranslation(baseEntity, entity.getName())){
                continue;
            }
            Object value = entityJSON.opt(field.getName());
            beanObj.put(field, value);
        }

        return beanObj;
    }

    /**
     * For cacheable entities a cache hit is cut down to its partial fields without a database
     * query.
     */
    public EntityBeanObject getPartialData(Long id) throws Exception {
        if (this.entity.isCacheable()) {
            EntityBeanObject ebo = (EntityBeanObject) ApiInterfaceUtil.getApiInterfaceImpl().getFromCache(entity, id);
            if (ebo != null) {
                return getPartialDataFromEntityJSON(id, ebo);
            }
        }
        return getPartialData(id, EntityFields.getIdentifierField(entity).getName());
    }

    /**
     * used to get from field for an entity based on fieldvalue provided
     *
     * @param val       field value based on which entity will get
     * @param fieldName column name for column holding value to be retrieved
     * @return entity entity object got from db
     * @throws Exception
     */
    public EntityBeanObject getPartialData(Object val, String fieldName) throws Exception {
        // Wraps the single value in an array; returns null when no record matches, otherwise the
        // first partial bean.
        Object[] valArr = {val};
        JSONArray entityJSONArr = getPartialData(valArr, fieldName);

        if (entityJSONArr.length() == 0) {
            return null;
        }

        return (EntityBeanObject) entityJSONArr.get(0);
    }

    /**
     * With no partial fields defined, no query runs: each input value becomes a partial bean
     * holding only fieldName, so even values with no record appear. Otherwise each partial field's
     * join and column are added and the criteria become the existing criteria AND fieldName IN the
     * values, for example values [3,9] on id select the partial fields of records 3 and 9.
     */
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        Field critField = EntityFields.getFieldByName(entity, fieldName);
        List<String> partialFieldNames = new ArrayList<>();
        for (Field field : partialFields) {
            partialFieldNames.add(field.getName());
        }

        SelectQuery query = getSelectQueryForPartialData(entity, critField, partialFieldNames);

        JSONArray list = new JSONArray();
        if(partialFields.size() == 0) {
            for(int i = 0; i < valArr.length; i++){
                EntityBeanObject row = entity.getNewBeanObject();
                row.setPartialObject(true);
                row.put(fieldName, valArr[i]);
                list.put(row);
            }
        } else {
            for (Field field : partialFields) {
                addJoinToQuery(query, field);
                Column col = getColumn(field);
                if(col != null) query.addSelectColumn(col);
            }

            Column critCol = Column.getColumn(critField.getTableName(), critField.getColumnName());
            Criteria crit = new Criteria(critCol, valArr, QueryConstants.IN);
            Criteria origCrit = query.getCriteria();
            if (origCrit == null) {
                query.setCriteria(crit);
            } else {
                query.setCriteria(origCrit.and(crit));
            }
            list = JSONDOConverter.converToJSONArray(query, entity, null, null);
        }
        return list;
    }

    /**
     * Returns one JSON object per requested id: found records first, with id and name, then ids
     * with no record, with id only. The name joins the unique field values with commas, except
     * that reaching a unique field called name replaces the text with that value and stops; with
     * unique fields code and name holding A1 and Desk the name is Desk, while code and region
     * holding A1 and EU give A1,EU. Without unique fields the bean's name is used.
     */
    public JSONObject[] getDisplayText(Long[] ids) throws Exception {
        JSONObject[] toRet = null;
        JSONArray entityJSONArr = getPartialData(ids);

        toRet = new JSONObject[ids.length];
        ArrayList<Long> existingIds = new ArrayList<>();

        List<Field> fields = EntityFields.getUniqueFields(this.entity);


        for (int i = 0; i < entityJSONArr.length(); i++) {
            EntityBeanObject eob = (EntityBeanObject) entityJSONArr.get(i);
            toRet[i] = new JSONObject();
            toRet[i].put("id", eob.getId().toString());
            existingIds.add(eob.getId());
            Object val = null;
            String displayName = null;
            if (fields == null || fields.size() == 0) {
                displayName = eob.optString("name");
            } else {
                for (Field field : fields) {
                    val = eob.opt(field);
                    if(val != null) {
                        String prefix = displayName != null ? displayName + "," : "";
                        displayName = prefix + val.toString();
                    }
                    if (field.getName().equals("name")) {
                        displayName = val != null ? val.toString() : null;
                        break;
                    }
                }
            }

            if (displayName != null) {
                toRet[i].put("name", displayName);
            }
        }

        // ids without a matching entity are added with their id only
        int index = entityJSONArr.length();
        for (Long id : ids) {
            if (!existingIds.contains(id)) {
                toRet[index] = new JSONObject();
                toRet[index].put("id", id.toString());
                index++;
            }
        }

        return toRet;
    }

    /**
     * Builds the base query shared by counts and metrics: required-field or base query, scoping
     * rules and entity scope, then filter, search and trash criteria ANDed onto the existing
     * criteria in that order, a null criterion adding nothing.
     */
    private SelectQuery getSelectQueryForMetrics(ListInfo input, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = null;

        if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            List<Field> fieldsRequired = getRequiredFieldsForSelectQuery(input);
            query = getSelectQueryWithRequiredFields(fieldsRequired);
        } else {
            query = getSelectQueryWithoutSelectColumns();
        }

        applyScopingRulesForSelectQuery(query,APIContext.getAPIRequest());
        applyEntityScope(query);

        Criteria origCriteria = query.getCriteria();
        Criteria filterCriteria = getFilterCriteria(query, input, navigationInfo);
        if (origCriteria == null) {
            origCriteria = filterCriteria;
        } else if (filterCriteria != null) {
            origCriteria = origCriteria.and(filterCriteria);
        }

        Criteria searchCriteria = getSearchCriteria(input, query);
        if (origCriteria == null) {
            origCriteria = searchCriteria;
        } else if (searchCriteria != null) {
            origCriteria = origCriteria.and(searchCriteria);
        }

        Criteria trashCriteria = getCriteriaForTrashEntities(true);
        if (origCriteria == null) {
            origCriteria = trashCriteria;
        } else if (trashCriteria != null) {
            origCriteria = origCriteria.and(trashCriteria);
        }

        if (origCriteria != null) {
            query.setCriteria(origCriteria);
        }

        return query;
    }

    /**
     * Counts every record that the list filters, search and trash criteria select.
     */
    public long getTotalCount(ListInfo input, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = getSelectQueryForMetrics(input, navigationInfo);
        return getTotalCount(query);
    }

    /**
     * Returns the column to select for a field, optionally wrapped in a function. The alias is
     * name:function, or holder.name:function for fields in a UDF holder or group, so created_time
     * with month gets alias created_time:month. Date fields are formatted through FROM_UNIXTIME
     * with a per-function format, and count on a date counts the formatted values; other fields
     * get sum, avg, max, min or count. The function name is lower-cased only after the alias is
     * built, so the alias keeps the caller's casing, and an unknown function on a non-date field
     * leaves the plain column under that alias.
     */
    protected Column getFunctionalColumn(Field field, String fun){
        Column toRet;
        if(fun != null) {
            String holderName = null;
            if(field.isDynamicField() && (((DynamicField)field).getUdfHolder()!= null))
            {
                holderName = ((DynamicField)field).getUdfHolder().getName();
            }
            else if(field.getGroup() != null) {
                holderName = field.getGroup();
            }
            String columnAlias = null;
            if(holderName == null) {
                columnAlias=String.format("%s:%s", field.getName(), fun);
            } else {
                columnAlias = String.format("%s.%s:%s", holderName, field.getName(), fun);
            }
            toRet = Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias);

            fun = fun.toLowerCase();
            if(FieldType.isDate(field.getFieldType()) ){
                switch(fun) {
                    case "date":
                        toRet = formFromUnixTimeFunction(toRet, "%d.%m.%Y");
                        break;
                    case "day":
                        toRet = formFromUnixTimeFunction(toRet, "%D");
                        break;
                    case "week":
                        toRet = formFromUnixTimeFunction(toRet, "%U %Y");
                        break;
                    case "month":
                        toRet = formFromUnixTimeFunction(toRet, "%M %Y");
                        break;
                    case "year":
                        toRet = formFromUnixTimeFunction(toRet, "%Y");
                        break;
                    case "hour":
                        toRet = formFromUnixTimeFunction(toRet, "%M %d, %Y %H:00");
                        break;
                    case "minute":
                        toRet = formFromUnixTimeFunction(toRet, "%M %d, %Y %H:%i");
                        break;
                    case "dayname":
                        toRet = formFromUnixTimeFunction(toRet, "%a");
                        break;
                    case "count":
                        toRet = formFromUnixTimeFunction(toRet, "%b '%y");
                        toRet = Column.createFunction("COALESCE", new Object[] {toRet, "-"});
                        toRet = Column.createFunction("COUNT", new Object[] {toRet});
                        break;
                    default:
                        toRet = formFromUnixTimeFunction(toRet, "%b '%y");
                        break;
                }
            } else {
                switch(fun) {
                    case "sum":
                        toRet = toRet.summation();
                        break;

                    case "avg":
                        toRet = toRet.average();
                        break;

                    case "max":
                        toRet = toRet.maximum();
                        break;
                    case "min":
                        toRet = toRet.minimum();
                        break;
                    case "count":
                        toRet = toRet.count();
                        break;
                }
            }
            // The alias is set again because the function wrappers return new column objects.
            toRet.setColumnAlias(columnAlias);
        } else {
            toRet = Column.getColumn(field.getTableName(),field.getColumnName(),field.getName());
        }
        return toRet;
    }

    /**
     * Shifts a millisecond timestamp column by the time zone offset difference for the current
     * instant, divides by 1000 to get seconds and formats it; 1700000000000 with an offset of
     * 19800000 becomes 1700019800 seconds. The offset is computed for now, so rows from another
     * daylight-saving period use today's offset.
     */
    private Column formFromUnixTimeFunction(Column toRet, String format) {
        int timeZoneOffsetDifference = DateUtil.getTimeZoneOffsetDifference(System.currentTimeMillis());
        Operation operation = Column.createOperation(Operation.operationType.DIVIDE,Column.createOperation(Operation.operationType.ADD,toRet, timeZoneOffsetDifference),1000L);
        return Column.createFunction("FROM_UNIXTIME",new Object[]{operation,format});
    }

    /**
     * Parses each group-by entry as a dot path with an optional :function on a segment. Walking
     * the segments, a previous reference field adds a left join to the referenced entity's table
     * (once, tracked in joinedTables) and moves to that entity; a previous UDF holder resolves the
     * dynamic field, joins its table and adds its column directly. The final field becomes both a
     * group-by and a select column aliased with the full entry, so status.name groups on the
     * status table's name column under alias status.name.
     */
    private void handleGroupByClause(SelectQuery query, ListInfo input) throws Exception {
        List<String> groupby = input.getGroupByFields();
        List<String> joinedTables = new ArrayList<>();
        query.getTableList().stream().map(Table :: getTableAlias).forEach(joinedTables :: add);
        if(groupby != null) {
            List<Column> gcols = new ArrayList<>(groupby.size());
            for (String gfs : groupby) {
                String[] gf = gfs.split("\\." );
                Entity par_entity = entity;
                Field gfield = null;
                String func = null;
                for(String gname : gf) {
                    int idx = -1;
                    // The function part is taken only when the colon is past the first character,
                    // and func is reset on every segment, so only a function on the last segment
                    // counts.
                    if((idx = gname.indexOf(':')) > 0) {
                        func = gname.substring(idx +1);
                        gname = gname.substring(0,idx);
                    } else {
                        func  = null;
                    }
                    if(gfield !=null && gfield.getRefEntity() != null) {
                        Entity refEntity = gfield.getRefEntity();
                        Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
                        String[] baseCols  = {gfield.getColumnName()};
                        String[] childCols = {refEntityIdField.getColumnName()};
                        String refEntityTable = refEntityIdField.getTableName();
                        if (!joinedTables.contains(refEntityTable)) {
                            Join join = new Join(gfield.getTableName(), refEntityTable, baseCols, childCols, Join.LEFT_JOIN);
                            query.addJoin(join);
                            joinedTables.add(refEntityTable);
                        }
                        par_entity = refEntity;
                    }
                    else if(gfield != null && gfield.isUDFFieldHolder()) {
                        Field udfGrpbyField = UDFValueHandler.getDynamicField(gfield,gname);
                        if(udfGrpbyField == null) {
                            throw new SDPAPIException(4001, gfield.getName() + "." + gname);
                        }
                        String refTableName = udfGrpbyField.getTableName();
                        String baseTableName, baseColumn, refColumn;
                       if (!(joinedTables.contains(refTableName)) && !(query.getTableList().contains(Table.getTable(refTableName)))) {
                           baseTableName = EntityFields.getIdentifierField(gfield.getEntity()).getTableName();
                           baseColumn = EntityFields.getIdentifierField(gfield.getEntity()).getColumnName();
                           refColumn = gfield.getUdfTemplateTablePK() == null ? par_entity.getIdentifierField().getColumnName() : gfield.getUdfTemplateTablePK();
                           Join join = new Join(baseTableName, refTableName, new String[]{baseColumn}, new String[]{refColumn}, Join.LEFT_JOIN);
                           query.addJoin(join);
                           joinedTables.add(refTableName);
                       }
                       Column column = null;
                       if(func != null) {
                           column = getFunctionalColumn(udfGrpbyField, func);
                       }
                       else {
                           column = Column.getColumn(udfGrpbyField.getTableName(), udfGrpbyField.getColumnName(), gfs);
                       }
                        gcols.add(column);
                        query.addSelectColumn(column);
                    }
                    // The segment's field is looked up on the entity reached so far, and its joins
                    // are added by the handler that owns that entity.
                    gfield = EntityFields.getFieldByName(par_entity, gname);
                    if (gfield != null) {
                        if(par_entity.equals(this.entity)) {
                            addJoinToQuery(query, gfield);
                        }
                        else {
                            PreDefaultEntityHandler handler = (PreDefaultEntityHandler)par_entity.getHandlerInstance();
                            handler.addJoinToQuery(query, gfield);
                        }
                    }
                }
                // Dummy fields and fields without a table are not grouped, since they have no
                // column to select.
                if(gfield != null && !gfield.isDummyColumn() && gfield.getTableName() != null){
                    Column column = null;
                    if(func != null) {
                        column = getFunctionalColumn(gfield, func);
                    }
                    else {
                        column = Column.getColumn(gfield.getTableName(), gfield.getColumnName(), gfs);
                    }
                    gcols.add(column);
                    query.addSelectColumn(column);
                }
            }
            query.setGroupByClause(new GroupByClause(gcols));
        }
    }


	/*
	 * for nested aggregate /metrics
	 */
	private void handleGroupbyClause(SelectQuery query, AggregateInfo aggregateInfo) throws Exception{

		// Same path walk as handleGroupByClause but driven by AggregateInfo: a function is applied
		// only for time-series fields, virtual and collection fields are skipped, checkValidity
		// decides whether the field may be grouped at all, each grouped field is recorded in
		// fieldNameMap, and time-series fields also get a time span criterion.
		Map<String, AggregateInfo.AggregateField> aggregateFields = aggregateInfo.getAggregateFields();
		Map<String, AggregateInfo.AggregateField> fieldNameMap = aggregateInfo.getFieldNameMap();

		List<String> joinedTables = new ArrayList<>();
		List<Table> tableList = query.getTableList();
		for(Table table : tableList){
			String tableAlias = table.getTableAlias(); 
			joinedTables.add(tableAlias);
		}

		if(aggregateFields != null){

			List<Column> gcols = new java.util.ArrayList<>(aggregateFields.size());
			for(Map.Entry<String,AggregateInfo.AggregateField> entry : aggregateFields.entrySet()){
				String gfs = entry.getKey();
				AggregateInfo.AggregateField aggregateField = entry.getValue();

				String[] gf = gfs.split("\\.");
				Entity par_entity = entity;
				Field gfield = null;
				Field udfGrpbyField = null;
				String func = null;
				

				for(String groupbyColumn : gf){
					if(aggregateField.isTimeSeries()){
						func = aggregateField.getFunction();
					}
					if(gfield != null && gfield.getRefEntity() != null){

						Entity refEntity = gfield.getRefEntity();
						Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
						String[] baseCols = new String[]{ gfield.getColumnName() };
						String[] childCols = new String[]{ refEntityIdField.getColumnName() };
						String refEntityTable = refEntityIdField.getTableName();
						if(!joinedTables.contains(refEntityTable)) {
							Join join = new Join(gfield.getTableName(), refEntityTable, baseCols, childCols, Join.LEFT_JOIN);	
							query.addJoin(join);
							joinedTables.add(refEntityTable);
						}
						par_entity = refEntity;
					}
					else if(gfield != null && gfield.isUDFFieldHolder()){
						udfGrpbyField = UDFValueHandler.getDynamicField(gfield, groupbyColumn);
						if(udfGrpbyField == null) {
							throw new SDPAPIException(4001, (gfield.getName() + "." + groupbyColumn)); 
						}
						String refTableName = udfGrpbyField.getTableName();
						if(!joinedTables.contains(refTableName) && !query.getTableList().contains(Table.getTable(refTableName))) {
							String baseTableName = EntityFields.getIdentifierField(gfield.getEntity()).getTableName();
							String baseColumn = EntityFields.getIdentifierField(gfield.getEntity()).getColumnName();
							String refColumn = gfield.getUdfTemplateTablePK() == null ? par_entity.getIdentifierField().getColumnName() : gfield.getUdfTemplateTablePK();
							Join join = new Join(baseTableName, refTableName, new String[] {baseColumn}, new String[] {refColumn}, Join.LEFT_JOIN);
							query.addJoin(join);
							joinedTables.add(refTableName);
						}
					}
					gfield = EntityFields.getFieldByName(par_entity,groupbyColumn);
					if(gfield != null){
						if(par_entity.equals(this.entity)){
							addJoinToQuery(query, gfield);
						}
						else{
							PreDefaultEntityHandler handler = (PreDefaultEntityHandler)par_entity.getHandlerInstance();
							handler.addJoinToQuery(query,gfield);
						}
					}
					else if(udfGrpbyField != null){
						gfield = udfGrpbyField;
					}
				}

				if(gfield == null || gfield.isDummyColumn() || gfield.getTableName() == null || gfield.isCollection()){
					//no tablename means a virtual column
					continue;
				}

				if(!checkValidity(gfield,aggregateField)){
					// Field is invalid					
					throw new SDPAPIException(4001,"Given field cannot be grouped ");
				}

				// Recording the field under its name lets later conversion find the aggregate
				// settings for the selected column.
				fieldNameMap.put(gfield.getName(), aggregateField);
				Column column = func != null ? getFunctionalColumn(gfield, func) :
						Column.getColumn(gfield.getTableName(), gfield.getColumnName(), gfs);
				gcols.add(column);

				query.addSelectColumn(column);
				if(aggregateField.isTimeSeries()) {
					setTimeSpanCriteria(query,aggregateField,gfield);
				}
			}

			query.setGroupByClause(new GroupByClause(gcols));
		}
	}

	/**
	 * For date fields only, bounds the field by aggregateField's from and to values and ANDs both
	 * bounds onto any criteria the query already has.
	 */
	public void setTimeSpanCriteria(SelectQuery query,AggregateInfo.AggregateField aggregateField,Field field) {
		FieldType fieldType = field.getFieldType();
		if(FieldType.isDate(fieldType)) {
			long fromTime = aggregateField.getFrom();
			long toTime = aggregateField.getTo();
			Criteria fromTimecrt = new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()),fromTime,4);
			Criteria toTimecrt = new Criteria(Column.getColumn(field.getTableName(),field.getColumnName()),toTime,6);
			Criteria origCriteria = query.getCriteria();
			if(origCriteria == null){
				origCriteria =  fromTimecrt.and(toTimecrt);
			}
			else {
				origCriteria = origCriteria.and(fromTimecrt.and(toTimecrt));
			}
			query.setCriteria(origCriteria);
		}
	}

	/**
	 * Grouping rules: encrypted fields never; date fields only for time series; enum fields
	 * always. Dynamic fields qualify when they have allowed values and are not multi-select, when
	 * they are a single reference, or when they are date or boolean. Every other field follows its
	 * own isAggregatable flag.
	 */
	public boolean checkValidity(Field gfield,AggregateInfo.AggregateField aggregateField){
		if(gfield.isEncrypted()){
			return false;
		}
		if(FieldType.isDate(gfield.getFieldType()) && !aggregateField.isTimeSeries()){
			return false;
		}
		if(FieldType.ENUM.equals(gfield.getFieldType())) {
			return true;
		}
		if(gfield.isDynamicField()){
			if(gfield.hasAllowedValues() && ! FieldType.MULTI_SELECT.equals(gfield.getFieldType())) {
				return true;
			}
			else if(gfield.getRefEntity() != null && ! gfield.isCollection()){
				return true;
			}
			else {
				if((!FieldType.isDate(gfield.getFieldType()) && !FieldType.BOOLEAN.equals(gfield.getFieldType()))){
					return false;
				}
				else{
					return true;
				}
			}

		}
		return gfield.isAggregatable();
	}

	/**
	 * Metrics for a list request with group_by. The base query's select columns are dropped,
	 * group-by columns added, then each requested field with an optional :function, or a count of
	 * the identifier when none are requested. The range fetches one extra row so
	 * hasMoreRowsForMetrics can tell whether more groups exist. Any failure yields an empty
	 * response carrying the failure.
	 */
	public ListResponse getMetrics(ListInfo input,APIRequest apiRequest){
		ListResponse response = null;
		EntityMessages messages = new EntityMessages();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		try{
			SelectQuery query = getSelectQueryForMetrics(input,navigationInfo);

			//drop the default select columns; only the requested ones are selected
			List<Column> cols = query.getSelectColumns();
			for(Iterator<Column> iterator = cols.iterator(); iterator.hasNext();){
				Column column = iterator.next();
				query.removeSelectColumn(column);
			}

			handleGroupByClause(query,input);

			List<String> neededFields = input.getRequiredFields();
			if(neededFields != null)
			{
				Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
				// priority:count selects a count on priority; udf_fields.txt_cost:sum resolves
				// txt_cost through the UDF holder and sums it. Only two-part names go through a
				// holder or group; longer paths use just the first token's field.
				for(int i=0,len=neededFields.size(); i<len; i++){
					String colName = neededFields.get(i);   
					String[] fNames = colName.split("\\.");
					String fun = null;
					int idx = colName.indexOf(":");	 
					if(idx > -1){
						fun = colName.substring(idx+1);
						colName = colName.substring(0,idx);
						fNames = colName.split("\\.");
					}
					colName = fNames[0];	 
					Field field = fieldMap.get(colName);
					String holderName = null;
					if(field != null && (field.isUDFFieldHolder() || field.isGroupHolder()) && fNames.length == 2) {
						if(field.isGroupHolder()) {
							holderName = field.getName();
							field = fieldMap.get(fNames[1]);
						}
						else if(field.isUDFFieldHolder()) {
							holderName = field.getName();
							field = UDFValueHandler.getDynamicField(field,fNames[1]);
						}
					}
					if(field == null)
					{
						throw new SDPAPIException(4001, colName); 
					}
					// Dynamic fields get their UDF join even when they are dummy columns, which
					// are then not selected.
					if(field.isDynamicField()) {
						addJoinToQuery(query, field);
					}
					if(!field.isDummyColumn()) {
						query.addSelectColumn(getFunctionalColumn(field, fun));
						addJoinToQuery(query, field);
					}
				}   
			}
			else
			{
				addDefaultMetricColumns(query);
			}

			Range range = getRangeForMetrics(input,true);
			if(range != null){
				query.setRange(range);
			}
			handleSortField(input, query);
			addMissingJoins(query);
			JSONArray array = JSONDOConverter.converToJSONArray(query, entity, input,apiRequest);
			boolean hasMoreRows = hasMoreRowsForMetrics(range,array);
			response = new ListResponse(this.getPluralName(navigationInfo),array,input, messages,array.length(),hasMoreRows);
		}
		catch(Exception ex){
			response = new ListResponse(this.getPluralName(navigationInfo), new JSONArray(), input, messages,0,false);
			messages.addFailure(ex);
		}
		return response;
	}

	/**
	 * Metrics driven by AggregateInfo: a default identifier count column, a descending sort on
	 * that count when no sort fields are given, the group-by columns, the requested sort, missing
	 * joins and a range of row_count plus one. Row count and more-rows flag of the response are
	 * read from aggregateInfo after conversion.
	 */
	public ListResponse getMetrics(AggregateInfo aggregateInfo,APIRequest apiRequest) throws SDPAPIException {
		ListResponse response = null;
		EntityMessages messages = new EntityMessages();
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		try{
			SelectQuery query = getSelectQueryForMetrics(aggregateInfo,navigationInfo);
			List<Column> cols = query.getSelectColumns();
			for(Column column: cols){
				query.removeSelectColumn(column);
			}

			addDefaultMetricColumns(query);
			sortDefaultMetricColumns(query,aggregateInfo);
			handleGroupbyClause(query,aggregateInfo);
			handleSortField(aggregateInfo, query);
			addMissingJoins(query);
			setRangeForQuery(query,aggregateInfo);
			JSONArray array = JSONDOConverter.converToMetricsJSONArray(query, entity,aggregateInfo,apiRequest);
			response = new ListResponse(this.getPluralName(navigationInfo),array,aggregateInfo, messages,aggregateInfo.getRowCount(),aggregateInfo.getHashMoreRows());
		}
		catch(Exception ex){
			response = new ListResponse(this.getPluralName(navigationInfo), new JSONArray(), aggregateInfo, messages,0,false);
			LOGGER.log(Level.SEVERE, "Exception While performing metrics operation",ex);
			messages.addFailure(ex);
		}

		return response;
	}

	/**
	 * Fetches from the first row, one row more than requested: row_count 10 gives Range(0, 11).
	 */
	private void setRangeForQuery(SelectQuery query, AggregateInfo aggregateInfo) {
		int range = aggregateInfo.getRowCount();
		Range rangeObj = new Range(0,range+1);
		query.setRange(rangeObj);
	}

	/**
	 * Exactly as many rows as the limit means the extra probe row came back, so it is removed and
	 * true returned: a limit of 11 with 11 rows leaves 10 and reports more rows.
	 */
	private boolean hasMoreRowsForMetrics(Range range,JSONArray array) {
		if(range != null){
			int listLength = array.length();
			int limit = range.getNumberOfObjects();
			if(listLength == limit){
				array.remove(listLength-1);
				return true;
			}
		}
		return false;
	}

	/**
	 * With row_count in list_info the range starts at the list start index and takes row_count
	 * rows, plus one when a probe row is wanted; without row_count it returns null and the query
	 * is unbounded.
	 */
	private Range getRangeForMetrics(ListInfo listInput,boolean oneMoreRowRequired){
		JSONObject listInpObj = listInput.getListInfo();

		if(listInpObj.has("row_count")
				&& (listInpObj.get("row_count") != null 
				|| listInpObj.getInt("row_count") != 0)){

			int limit = oneMoreRowRequired ? listInpObj.getInt("row_count") + 1 : listInpObj.getInt("row_count");
			return new Range(listInput.getStartIndex(), limit);

		}
		return null;
	}

	/**
	 * A count of the identifier, aliased after the identifier field name with :count.
	 */
	protected void addDefaultMetricColumns(SelectQuery query){
		query.addSelectColumn(getFunctionalColumn(EntityFields.getIdentifierField(entity),"count"));
	}

	/**
	 * Sorts by that count descending only when the caller gave no sort fields.
	 */
	protected void sortDefaultMetricColumns(SelectQuery query,AggregateInfo aggregateInfo){
		if(aggregateInfo.getSortFields() == null){
			query.addSortColumn(new SortColumn(getFunctionalColumn(EntityFields.getIdentifierField(entity),"count"), false));			
		}
	}

	/**
	 * Lists records for a request. A modified copy of the list info replaces the request's list
	 * info for the call and is put back in the finally block of the main path. Authorization is
	 * skipped for sub-requests, skip flags and allowed-values listings. A list with group_by is
	 * answered by getMetrics instead. Otherwise the query is built, rows converted, one extra row
	 * used to set hasMoreRows, and total count, links and additional data added as asked; a
	 * failure gives an empty list with the failure message.
	 */
	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		navigationInfo = modifyNavigationInfo(null, navigationInfo);
		ListInfo modifiedListInfo = this.modifyListInfo(input, apiRequest, this.entity.getName());
		ListInfo originalListInfo = apiRequest.inputData.listInfoObj; 
		apiRequest.inputData.listInfoObj = modifiedListInfo;

		if(APIFrameworkUtil.isRedirectRequired(apiRequest)){
			APIFrameworkUtil.redirectRequest(apiRequest);
			return (ListResponse) apiRequest.er;
		}

		AuthInfo authInfo = new AuthInfo(entity,EntityOperation.GET);
		authInfo.isGetList=true;
		authInfo.parentInfo=apiRequest.navigationInfo;
		authInfo.referringField= (apiRequest.navigationInfo != null) ? apiRequest.navigationInfo.getRefField() : null;
		apiRequest.authInfo=authInfo;

		if(! apiRequest.isSubRequest() && ! apiRequest.requestPolicy.skipAuthorization &&  ! apiRequest.requestPolicy.skipBasicValidation && modifiedListInfo.getAllowedValuesInfo() == null && ! isAuthorized(authInfo,null,null,apiRequest)){
			throw new SDPAPIException(4002);
		}

		if(modifiedListInfo.getGroupByFields() != null){
			// Setting the convenience name to metrics makes the rest of the request treat this as
			// a metrics call.
			apiRequest.convenienceOperationName = "metrics";
			ListResponse resp = getMetrics(modifiedListInfo, apiRequest);
			apiRequest.er = resp;
			return resp;
		}

		EntityMessages messages = new EntityMessages();
		ListResponse response = null;
		try{
			SelectQuery query = getSelectQueryForGetList(modifiedListInfo, navigationInfo, apiRequest);
			JSONArray array = converToJSONArray(apiRequest, query,modifiedListInfo);
			// The next page token is taken from the untrimmed array; it reads the second-to-last
			// row, which is the last row kept once the probe row is dropped below.
			String nextPageToken = getNextPageToken(array,modifiedListInfo);

			//will be used to determine with max rows are returned by DB server
			Range range = query.getRange();
			int listLength = array.length();
			boolean hasMoreRows = false;
			if(range != null){
				int limit = range.getNumberOfObjects();
				if(listLength == limit){
					hasMoreRows = true;
					array.remove(listLength-1);
					--listLength;
				}
			}

			response = new ListResponse(this.getPluralName(navigationInfo),array,input, messages,listLength,hasMoreRows);

			if(modifiedListInfo.getTotalCount()) {
				// getTotalCount strips select columns, range and sort from this query in place,
				// which is fine here only because the rows were already fetched.
				long total = getTotalCount(query);
				response.setTotalCount(total);
			}
			response.setPageToken(nextPageToken);

			// An allowed-values listing does not replace the request's response object.
			if(modifiedListInfo.getAllowedValuesInfo() == null){
				apiRequest.er = response;
			}

			if(apiRequest.inputData.isHateoasNeeded()) {
				JSONArray links = getLinks(null, apiRequest, (EntityBeanObject)null, true, null);
				response.setLinks(links);
			}
			HashMap<String,Object> additionalData = getAdditionalData(apiRequest.inputData.getInclude());
			if(additionalData != null) {
				additionalData.forEach((key,value)->{apiRequest.er.addAdditionalData(key, value);});
			}

		}catch(Exception ex){
			response = new ListResponse(this.getPluralName(navigationInfo), new JSONArray(), input, messages,0,false);
			messages.addFailure(ex);
			LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
		} finally {
			apiRequest.inputData.listInfoObj = originalListInfo;
		}
		return  response;
	}

	/**
	 * Builds the list query. An allowed-values listing starts from the allowed-values query and
	 * its criteria without scoping rules; otherwise the required-field or base query gets scoping
	 * rules. Entity scope, select columns, then filter, search and global search criteria are
	 * ANDed onto the query's criteria; trash criteria follow for trashable entities and page token
	 * criteria for exports. Sorting, joins, the list hook (skipped for reports) and the range come
	 * last.
	 */
	public final SelectQuery getSelectQueryForGetList(ListInfo modifiedListInfo, NavigationInfo navigationInfo, APIRequest apiRequest) throws Exception{
		boolean isForExport = apiRequest.requestPolicy.export;
		SelectQuery query = null;
		Criteria filterCriteria = null;
		if(modifiedListInfo.getAllowedValuesInfo() != null) {
			ListInfo.AllowedValues allowedValueInfo = modifiedListInfo.getAllowedValuesInfo();
			query = getSelectQueryForAllowedValues(allowedValueInfo.getReferringEntity(), allowedValueInfo.getReferringField(), allowedValueInfo.getReferringEntityId(), null, allowedValueInfo.getCurrentValueInDB(), apiRequest);
			filterCriteria=getFilterCriteria(query,modifiedListInfo,navigationInfo);
		}
		else {
			if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)){
				query = getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(modifiedListInfo));
			}else {
				query = getSelectQueryWithoutSelectColumns();
			}
			applyScopingRulesForSelectQuery(query,apiRequest);
			filterCriteria = getFilterCriteria(query,modifiedListInfo,navigationInfo);
		}

		applyEntityScope(query);

		addSelectColumnsToSelectQuery(query,modifiedListInfo);

		Criteria origCriteria = query.getCriteria();

		origCriteria = mergeCriteria(origCriteria,filterCriteria);

		Criteria searchCriteria = getSearchCriteria(modifiedListInfo,query);
		origCriteria = mergeCriteria(origCriteria,searchCriteria);

		Criteria globalSearchCriteria = getGlobalSearchCriteria(modifiedListInfo, query);
		origCriteria = mergeCriteria(origCriteria,globalSearchCriteria);

		if(isTrashable()) {
			String filterName = modifiedListInfo.getFilterName();
			// Trash criteria are asked for with false only when the filter in use is the trash
			// filter.
			Criteria trashCriteria = getCriteriaForTrashEntities(filterName == null || !filterName.equals(getTrashFilterName()));
			origCriteria = mergeCriteria(origCriteria, trashCriteria);
		}

		if(isForExport) {
			//restrict exported rows using the page token
			origCriteria = mergeCriteria(origCriteria, getPageTokenCriteria (modifiedListInfo));
		}

		if(origCriteria != null)
		{
			query.setCriteria(origCriteria);
		}

		applySortColumn(modifiedListInfo, query);
		addMissingJoins(query);
		if(isForExport) {
			LOGGER.log(Level.FINE, "Export Select Query {0, e}", RelationalAPI.getInstance().getSelectSQL(query));
		}
		if(!apiRequest.requestPolicy.fromReport)			
			query = modifyListQuery(modifiedListInfo,query,apiRequest);

		// The range is applied after modifyListQuery, so a hook override cannot change it.
		query.setRange(getRangeForSQ(modifiedListInfo));
		return query;
	}

	/**
	 * Exports force row_count to 3000 and read rows 0 to 3000, one extra for the page token check,
	 * ignoring the start index because the page token criteria do the paging; other lists use
	 * getRange with one extra row.
	 */
	private Range getRangeForSQ(ListInfo info) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		Range range;
		if(apiRequest != null && apiRequest.requestPolicy.export) {
			info.setRowCount(3000);
			range = new Range(0,info.getRowCount()+1);
		}
		else {
			range = getRange(info,true);
		}
		return range;
	}

	/**
	 * setCriteria overwrites whatever criteria the base query carried with the propagated
	 * allowed-values criteria.
	 */
	public SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest) throws Exception{

		SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null, apiRequest);
		Criteria crit = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest, query);
		query.setCriteria(crit);
		return query;
	}




    /**
     * Builds the allowed values criteria for the referring field and, when the
     * referring field is a dynamic field with its own criteria, adds that
     * criteria to it. Returns the combined Criteria or null.
     */
    protected Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest, SelectQuery query) throws Exception{
        Criteria crit = null;
        // First expand the current child entity's allowed values and add it to criteria
        if(referringField != null && referringField.isCollection()){
            // Collection fields pass the array of values and list of stored ids, single fields the
            // object and stored id, selecting the matching overload by cast.
            crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray) thisEntityData, (ArrayList) currentValueInDB, apiRequest);
        }
        else{
            crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject) thisEntityData, (Long) currentValueInDB, apiRequest);
        }

        // Filter criteria is only present when the referring field is a dynamic field with criteria
        Object criteriaObj = (referringField != null && referringField.isDynamicField() && ((DynamicField) referringField).getCriteria() != null) ? ((DynamicField) referringField).getCriteria() : null;

        // Now expand the current child entity's filter criteria (if present) and add it to criteria
        if(criteriaObj != null && criteriaObj != JSONObject.NULL && !criteriaObj.toString().trim().isEmpty()) {

            // The field criteria may be a single JSON object or the text of a JSON array; both
            // become an array for the rule parser.
            JSONArray criteriaJSON;
            if(criteriaObj instanceof JSONObject) {
                criteriaJSON = new JSONArray();
                criteriaJSON.put(criteriaObj);
            }
            else {
                criteriaJSON = new JSONArray(criteriaObj.toString());
            }

            // The record under edit is taken from the current bean, or from the input JSON under
            // the referring entity's name, so rule values that refer to that record can be
            // resolved.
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

            // Value objects whose id is a variable representation are replaced by the id text
            // before the rule is parsed.
            TransformFieldCriteria(criteriaJSON);
            Rule rule = RuleParser.getRule(criteriaJSON);
            Criteria allowedValuesCriteria = rule.getAsCriteria(new EntityCriteriaRuleConvertor(entity, null, query, new EntityDOHolder(referringEntity, null, entityBean)));
            if (allowedValuesCriteria != null) {
                crit = (crit != null) ? crit.and(allowedValuesCriteria) : allowedValuesCriteria;
            }
        }

        return crit;
    }
    
    @Override
    public final SelectQuery getSelectQueryWithRequiredFields(Collection<Field> fields) throws Exception {
        return super.getSelectQueryWithRequiredFields(fields);
    }
    
    /**
     * Returns null unless dynamic table joins are allowed and fields_required is given, so callers
     * then build the required-field query from null. Otherwise it keeps parent fields and plain
     * list-view fields; dynamic, UDF holder and group holder fields are left out here and get
     * their joins when select columns are added.
     */
    private List<Field> getRequiredFieldsForSelectQuery(ListInfo listInfo) throws SDPAPIException {
    	if(listInfo != null) {
            if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            	List<String> neededFields = listInfo.getRequiredFields();
            	if (neededFields != null) {
            		List<Field> requiredFields = new ArrayList<>();
            		for(Field field : getRequiredFields(listInfo)) {
            			if(field.isParentField() || (field.isFieldForListView() && !field.isDynamicField() && !field.isUDFFieldHolder() && !field.isGroupHolder())) {
            				requiredFields.add(field); // Field is parent or plain list view field
            			}
            		}
            		return requiredFields;
                }
            }
    	}
    	return null;
    }
    
    /**
     * Works on a copy so the caller's list info stays unchanged, with fields_required passed
     * through the field filter hook.
     */
    protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
    	ListInfo modifiedListInfo = new ListInfo(listInfo);
    	modifiedListInfo.setFieldsRequired(getModifiedFieldsRequired(modifiedListInfo.getRequiredFields()));
    	return modifiedListInfo;
    }
    
    /**
     * When the hook reports a change, the field list is rebuilt from the current request's list
     * info through getRequiredFields, which maps names to fields and drops unknown names;
     * otherwise the list is returned as given.
     */
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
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
    
    /**
     * AND of two criteria where a null side is ignored; two nulls give null.
     */
    private Criteria mergeCriteria(Criteria crit1, Criteria crit2){
        Criteria newCriteria = null;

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
        // Counts on the entity's identifier column.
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
        // Mutates sq: select columns become a single count of pkcol, and range and sort columns
        // are removed. Passing a distinct column, as handleHistoryGet does, counts each value
        // once; a database failure becomes 4004.
        for (Column column : cols) {
            sq.removeSelectColumn(column);
        }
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
            throw new SDPAPIException(4004);
        }
    }
    
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
    	return query;
    }

    /**
     * False by default, so delete does not raise 4005 for UDF references unless a subclass
     * overrides this.
     */
    public boolean isReferencedByUDFFields(APIRequest apiRequest) throws Exception {
        return false;
    }
    
    /**
     * Hard-deletes one record. Attachments to delete are collected first and passed to
     * handleFilesDelete at the end. For personality entities the first row of each table is
     * deleted through the DataObject; otherwise rows are deleted by id from the identifier table,
     * the mapping row for the referring field, UDF data and rows without FK relations, and a
     * system log entry is written. Cache, files and recent items follow in both cases.
     */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        Long id = apiRequest.inputData.getCurrentEntityID();
        ArrayList<Long> htmlAttachmentIds = new ArrayList<Long>();
        ArrayList<File> historyAttachments = new ArrayList<File>();
        fetchAndPopulateAttachmentsToDelete(new ArrayList<Long>(Arrays.asList(id)), htmlAttachmentIds, historyAttachments);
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
                    // The mapping row is found by the meta id column holding the referring field's
                    // id and the referring column holding this record's id.
                    Criteria criteria = new Criteria(Column.getColumn(tableName, metaIdColumn), referringField.getId(), QueryConstants.EQUAL);
                    criteria = criteria.and(new Criteria(Column.getColumn(tableName, referringField.getColumnName()), id, QueryConstants.EQUAL));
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
        deleteRecentItems(id, entity);
    }

    /**
     * No attachments by default.
     */
    protected void fetchAndPopulateAttachmentsToDelete(ArrayList<Long> entityIds, ArrayList<Long> htmlAttachmentIds, ArrayList<File> historyAttachments) throws Exception{
        //overridden where needed
    }

    /**
     * Deletes each (id, bean) pair in two transactions. The first, skipped for cascaded
     * sub-deletes, runs queued operations, logs history to the parent, collects cascade data,
     * marks cascade children and the record inactive, runs sub-requests and commits. The second
     * hard-deletes cascade children, then the record with history, events and commit. Because the
     * inactive mark is committed first, a hard delete that later fails on a reference (4005 or a
     * foreign key failure) leaves the record marked inactive, the response reports 4005 as a
     * success message, and the finally block records soft-delete history.
     */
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

            // Ids already deleted by a cascade earlier in this request reuse the stored messages
            // and skip the try block entirely.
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
                // The untouched clone is kept for soft-delete history in the finally block.
                originalDO = (DataObject) entityDO.clone();

                if (entityDO.isEmpty()) {
                    throw new SDPAPIException(4001, idField.getName());
                }

                navigationInfo = modifyNavigationInfo(id, originalNavInfo);
                apiRequest.navigationInfo = navigationInfo;

                if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                    APIFrameworkUtil.redirectRequest(apiRequest, beanObj, id);
                    continue;
                }
                Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
                entityIDMap.put(entity.getName(), id);

                beanObj = internalConvertToJSON(apiRequest, entityDO);

                // Cascaded sub-deletes skip write protection and, below, authorization; imports
                // also skip authorization.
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

                    // Cascaded sub-deletes skip this first phase and run only the hard delete
                    // section below.
                    if (!apiRequest.requestPolicy.isCascadeDelete) {
                        apiRequest.beginTxn();
                        executePreDBOperations(apiRequest);
                        EntityBeanObject partialObj = getPartialFieldsForParentHistory(entityDO);
                        propagateHistoryToParent(id, "delete", null, entityDO, navigationInfo, null, partialObj, entityIDMap, null);

                        //get cascade data
                        deleteCascadeData = getDeleteCascadeData(apiRequest, entity, id);

                        for (Map.Entry<Entity, List<Pair<Long, APIRequest>>> entry : deleteCascadeData.entrySet()) {
                            // Children of non-settings entities are marked inactive in bulk
                            // through their own handlers; settings entries are left for
                            // handleDeleteOnCascade.
                            if (entry.getKey().getEntityType() != Entity.EntityType.SETTINGS) {
                                List<APIRequest> reqList = new ArrayList<>();
                                List<Pair<Long, APIRequest>> val = entry.getValue();
                                int len = val.size();
                                Long[] idsToMark = new Long[len];
                                for (int i = 0; i < len; i++) {
                                    idsToMark[i] = val.get(i).getLeft();
                                    reqList.add(val.get(i).getRight());
                                }
                                PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entry.getKey().getHandlerInstance();
                                handler.markAsDeleted(entry.getKey(), idsToMark, reqList);
                            }
                        }
                        List<APIRequest> reqList = new ArrayList<>();
                        reqList.add(apiRequest);
                        markAsDeleted(entity, new Long[]{id}, reqList);
                        if (apiRequest.subRequest != null) {
                            for (APIRequest.SubApiRequest re : apiRequest.subRequest) {
                                // Sub-requests flagged as cascade deletes were created by
                                // getDeleteSubRequest and are run by handleDeleteOnCascade, so
                                // they are skipped here.
                                if (re.requestPolicy.isCascadeDelete) {
                                    continue;
                                }
                                if (re.parentField != null) {
                                    re.navigationInfo = new NavigationInfo(entity, id, re.parentField, apiRequest.navigationInfo);
                                }
                                APIHandler handler = re.entity.getHandlerInstance();
                                handler.handleAPICall(re);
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
                    throw ex;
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
                // Ends the first transaction and starts the second, so the hard delete commits or
                // fails on its own.
                apiRequest.endTxn();
                apiRequest.beginTxn();


                // Cascade children are deleted before this record, and the UDF reference check
                // comes after them.
                if (!apiRequest.requestPolicy.isCascadeDelete) {
                    handleDeleteOnCascade(entity, deleteCascadeData, idResultMap);
                }
                if (isReferencedByUDFFields(apiRequest)) {
                    throw new SDPAPIException(4005, entity.getName());
                }
                // History rows are written before handleDelete removes the record, and only when
                // the hook says delete history is captured.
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
                if (apiex.getErrorCode() == 4005) {
                    messages.addMessageObject(MessageType.SUCCESS, 4005, null, null);
                } else {
                    messages.addFailure(apiex);
                }
                handleError(apiRequest, (Exception) apiex);
            } catch (DataAccessException daex) {
                // A foreign key failure is recognised by error code 1016 or by the cause message
                // text, and is reported as 4005 like a reference check.
                String er_message = (daex.getCause() != null) ? daex.getCause().getMessage() : "null";
                int errorCode = daex.getErrorCode();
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
                // The transaction is ended before failure listeners run, so they do not run inside
                // it.
                apiRequest.endTxn();
                if (!success) {
                    try {
                        EntityListenerUtil.notifyDeleteFailedEvent(EntityListenerUtil.getEntityEvent(apiRequest, beanObj, null, null, messages));
                    } catch (Exception ex) {
                        messages.addFailure(ex);
                    }
                }

                if (!APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                    apiRequest.er.addMessages(messages);
                }

                // Soft-delete follow-up applies only when the first message of a failed delete
                // carries 4005.
                if (!success && messages.getMessages().size() > 0 && messages.getMessages().get(0).getErrorCode() == 4005) {
                    try {
                        EntityBeanObject bean = EntityBeanUtil.getTempObject(entity, id);
                        Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
                        if (inactiveField != null) {
                            // The system log diff shows the inactive field going from the active
                            // value to the inactive value.
                            boolean inactiveValue = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
                            bean.put(inactiveField.getName(), inactiveValue);
                            HashMap<String,FieldDiff> diffMap=new HashMap<String, FieldDiff>(2);
                            diffMap.put(inactiveField.getName(),new FieldDiff(inactiveField.getName(),!inactiveValue,inactiveValue));
                            populateSystemLog(bean, EntityOperation.DELETE,diffMap);
                        }
                        // handleSoftDelete receives the clone taken before any change; any
                        // exception in this block is swallowed, so the response is not affected.
                        handleSoftDelete(originalDO, beanObj, id, navigationInfo);
                    } catch (Exception ex) { }
                }
            }
        }
        // As in add and edit, one blank bulk event is appended and completion listeners run when
        // no events are collected.
        if (apiRequest.isBulkOperation()) {
            final EntityEvent event = new EntityEvent(apiRequest, null, null, null);
            apiRequest.appendBulkEvent(event);
        }
        if (apiRequest.allEvents == null) {
            EntityListenerUtil.onBulkCompletionEventListeners(apiRequest);
        }
        return new APIResult(apiRequest.er);
    }


    
    /**
     * Writes edit history showing the inactive field turning inactive, only when delete history is
     * captured and the entity has an inactive field. If the bean already holds the inactive value,
     * newDO is entityDO itself; otherwise a clone gets the column flipped. With inactive value
     * true and current false, the clone's column becomes true and the diff shows false to true.
     * The write happens only when the diff is non-empty.
     */
    protected void handleSoftDelete(DataObject entityDO, EntityBeanObject beanObj, Long id, NavigationInfo navigationInfo) throws Exception {
        Field deleteField = APIFrameworkUtil.getInactiveField(entity);
        if (isHistoryToBeCapturedForDelete() && deleteField != null) {
            String historyDescription = getHistoryDescription("edit", beanObj);
            Boolean currentInactiveValue = beanObj.optBoolean(deleteField.getName());

            DataObject newDO;
            if(currentInactiveValue.equals(APIFrameworkUtil.getInactiveValueForField(deleteField.getName()))) {
                newDO = entityDO;
            } else {
                newDO = (DataObject) entityDO.clone();
                Row row = newDO.getRow(deleteField.getTableName());
                row.set(deleteField.getColumnName(), !currentInactiveValue);
                newDO.updateRow(row);
            }

            List<FieldDiff> fieldDiffs = addHistoryForOperation(id, "edit", historyDescription, newDO, entityDO, navigationInfo, beanObj, null);

            if(fieldDiffs != null && !fieldDiffs.isEmpty()) {
                DataAccessUtil.getInstance().update(newDO);
            }
        }
    }

    /**
     * Collects, per entity, the (id, delete sub-request) pairs to delete with parentID. A settings
     * entity gets one sub-request keyed by the parent id; other entities get one per child id, and
     * each child's own cascade data is collected recursively and merged, skipping ids already
     * listed for that entity. With A cascading to B and B to C, deleting an A record collects its
     * B children and their C children.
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
                HashMap<Entity, List<Pair<Long, APIRequest>>> deleteCascadeDataForChild = ((PreDefaultEntityHandler) handler).getDeleteCascadeData(subRequest, refEntity, childID);

                for (Map.Entry<Entity, List<Pair<Long, APIRequest>>> entry : deleteCascadeDataForChild.entrySet()) {
                    Entity e = entry.getKey();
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

                // A child already collected through another path is not listed twice.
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

    /**
     * Builds a cascade delete sub-request added to apiRequest's sub-requests: a settings entity
     * gets no child id, others the child id. Its navigation puts this entity and parentID as
     * parent, wrapping a clone of the request's navigation as grandparent when there is one.
     */
    private APIRequest getDeleteSubRequest(APIRequest apiRequest, Field field, Entity refEntity, Long parentID, Long childID) throws Exception {
        InputData refEntityDeleteData;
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
            subNavInfo = (NavigationInfo) apiRequest.navigationInfo.clone();
            subNavInfo = new NavigationInfo(entity, parentID, field, subNavInfo);
            subRequest.navigationInfo = subNavInfo;
        } else {
            subNavInfo = new NavigationInfo(entity, parentID, field, null);
            subRequest.navigationInfo = subNavInfo;
        }
        subRequest.reqPath = APIFrameworkUtil.getPath(subRequest);
        return subRequest;
    }

    /**
     * Linear search of one entity's list for the id.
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

    /**
     * Runs the collected cascade deletes. Settings entries are called directly and removed. For
     * other entities the child entity's own cascade is handled first, so the deepest entries go
     * first, then each child delete runs; a failed child delete is tolerated only when its
     * messages contain 4005 or 4001, otherwise 4004 is thrown. Successful deletes of this same
     * entity are recorded in idResultMap so the outer delete loop reuses them. Each entity's entry
     * is removed once processed.
     */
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
                        deleteCascadeData.remove(entityToDelete);
                    }
                }
                continue;
            }
            EntityHandler eHandler = (EntityHandler) entityToDelete.getHandlerInstance();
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
                // The child delete's own messages are the last entry on its response.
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
                    if (entityToDelete.equals(entity)) {
                        idResultMap.put(val.getKey(), er.getMessages());
                    }
                }
            }
            deleteCascadeData.remove(entityToDelete);
        }
    }

    /**
     * Sets the inactive column to the deleted value for all ids with one update, ids [4,5]
     * becoming one update where the identifier is IN (4,5). Then each request for this entity gets
     * a MARKED_AS_DELETED event and queued event with temporary old and new beans and a one-entry
     * diff of the inactive field. Without an inactive field nothing changes and only an INFO line
     * is logged.
     */
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        Field isDeletedField = APIFrameworkUtil.getInactiveField(entity);
        Field idField = EntityFields.getIdentifierField(entity);

        if (isDeletedField != null) {
            UpdateQueryImpl uql = new UpdateQueryImpl(idField.getTableName());
            Criteria cri = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), ids, QueryConstants.IN);
            uql.setCriteria(cri);

            uql.setUpdateColumn(isDeletedField.getColumnName(), APIFrameworkUtil.getDeletedFieldColumnValue(isDeletedField));

            try {
                DataAccessUtil.getInstance().update(uql);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                throw new SDPAPIException(4004);
            }

            Map<String, FieldDiff> diffMap = new HashMap<>(1);
            diffMap.put(isDeletedField.getName(), new FieldDiff(isDeletedField.getName(), !APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName()), APIFrameworkUtil.getInactiveValueForField(isDeletedField.getName())));
            EventType type = EventType.MARKED_AS_DELETED;

            if (reqList.size() > 0) {
                for (APIRequest req : reqList) {
                    if (req.entity.getName().equals(entity.getName())) {
                        EntityBeanObject oldBean = null;
                        EntityBeanObject newBean = null;
                        try {
                            Long id = req.entityId;
                            // A cascade sub-request has no entityId, so the current entity id on
                            // its input is used.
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
            LOGGER.log(Level.INFO, "Delete field not present for entity");
        }
    }

    /**
     * Overridable conversion hooks that delegate to JSONDOConverter by default.
     */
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
    
    /**
     * Flags the request as internal only while the DataObject is converted, resetting the flag
     * after a normal return.
     */
    private EntityBeanObject internalConvertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        apiRequest.isInternalReq = true;
        EntityBeanObject entityBeanObject = convertToJSON(apiRequest, dobj);
        apiRequest.isInternalReq = false;
        return entityBeanObject;
    }

    protected Criteria removeDummyCriteira(Criteria cri) {
        return cri;
    }

    /**
     * Default null; null counts as no filter criteria, because JSONObject.NULL.equals(null) is
     * true.
     */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        return null;
    }
    
    /**
     * Combines relationship criteria from the navigation parent with the named or JSON filter from
     * filter_by. A filter_by that is not JSON is wrapped as a name, so Open becomes
     * {"name":"Open"}. The filter hook may return a Criteria, a rule JSON object or array, or
     * null. The filter name is stored on the list info, where trash handling reads it.
     */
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
                filterBy = new JSONObject(input.getFilterBy());
            } catch (JSONException ex) {
                // Means not a JSON OBject
                filterBy = new JSONObject().put("name", input.getFilterBy());
            }

            Object critObj = getCriteriaForFilter(filterBy, entity.getName());
            input.setFilterName(filterBy.optString("name"));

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
                    crit = crit.and(filterByCriteria);
                }
            }
        }
        return crit;
    }

    /**
     * Inner-joins the parent navigation relation table under the alias PARENT_NAV_ plus the table
     * name, once per query, joining from this entity's identifier to the relation column or to the
     * referring column of the relation field's entity. Only done when a request with navigation
     * info is bound to APIContext.
     */
    @Override
    protected void addParentFieldJoinToQuery(SelectQuery selectQuery, ParentField parentField) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();

        if(apiRequest != null && apiRequest.navigationInfo != null){
            Field referringField = Objects.requireNonNull(getParentRefField(parentField)).getRefField();
            Field relField = getRefRelationFieldForJoin(referringField);
            Field idField = EntityFields.getIdentifierField(entity);

            Table relTable = Table.getTable(relField.getTableName(), "PARENT_NAV_"+relField.getTableName()); // Aliased so the parent navigation table stays unique in the query

            if (selectQuery.getTableList().contains(relTable)) {
                return;
            }
            Join join;
            
            if (referringField.equals(relField)) {
                join = new Join(Table.getTable(idField.getTableName()), relTable, new String[]{idField.getColumnName()}, new String[]{relField.getColumnName()}, Join.INNER_JOIN);
            } else {
                join = new Join(Table.getTable(idField.getTableName()), relTable, new String[]{idField.getColumnName()}, new String[]{((PreDefaultEntityHandler)relField.getEntity().getHandlerInstance()).getReferringColumnName(relField)}, Join.INNER_JOIN);
            }
            selectQuery.addJoin(join);
        }
    }

    /**
     * No parent id gives null. Without a referring field, the entity's relationship field must
     * equal the parent id. For a standalone CRUD referring field, its mapping table is
     * inner-joined on this entity's identifier when not already present, and the mapping table's
     * referring column must equal the parent id, ANDed with the field's scoping criteria. Other
     * referring fields give null. Errors become 4004.
     */
    public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        if (referringEntityId == null) {
            return null;
        }
        Criteria crit = null;
        try {
            if (referringField == null) { // If referring Field is null get the based on related field
                Field relationshipField = EntityFields.getRelationshipField(entity,referringEntity);
                Column col = Column.getColumn(relationshipField.getTableName(), relationshipField.getColumnName());
                crit = new Criteria(col, referringEntityId, QueryConstants.EQUAL);
            } else if (referringField != null && referringField.isStandaloneCRUD()) { //If Referring field is not null and a StandaloneCrud,
                                                                          //then its value should be limited to the table of referringField
                /*
                    Join mapping table with the current entity so that filtering based on mapping table need not be necessary
                */
                String referringTable = referringField.getTableName(); //Table may contain referring Column

                List<Table> selTableList = sq.getTableList();
                if (referringTable != null && referringField.getTableName() != null && !selTableList.contains(referringField.getTable())) {
                    Field identifierField = EntityFields.getIdentifierField(entity);
                    Join join = new Join(identifierField.getTable(), referringField.getTable(), new String[]{identifierField.getColumnName()}, new String[]{referringField.getColumnName()}, Join.INNER_JOIN);
                    sq.addJoin(join);
                }
                String referringColInMappingTable;
                // The referring column is asked of the parent entity's handler when it is a
                // PreDefaultEntityHandler, which also supplies the scoping criteria; otherwise it
                // comes from metadata only.
                if (referringEntity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
                    PreDefaultEntityHandler handler = (PreDefaultEntityHandler) referringEntity.getHandlerInstance();
                    referringColInMappingTable = handler.getReferringColumnName(referringField);

                    crit = handler.getScopingCriteriaForField(referringField);
                } else {
                    String referringEntityMainTable = EntityFields.getIdentifierField(referringEntity).getTableName();
                    referringColInMappingTable = SDPMetaDataUtil.getReferringColumnName(referringEntityMainTable, referringField.getTableName(), referringEntity);
                }
                Column col = Column.getColumn(referringTable, referringColInMappingTable);
                crit = new Criteria(col, referringEntityId, QueryConstants.EQUAL).and(crit);
            }
            return crit;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Adds the column of one field to the entity GET query. UDF holders add each dynamic field
     * recursively; dummy, reference collection and standalone CRUD fields add nothing; dynamic
     * fields also get their UDF table join.
     */
    private void addColumnInSelectQueryForGet(SelectQuery selectQuery, Field field) throws Exception {
        if (field.isUDFFieldHolder()) {
            Map<String, Field> dynamicFields = UDFValueHandler.getDynamicFields(field);
            for (Field dynamicField : dynamicFields.values()) {
                addColumnInSelectQueryForGet(selectQuery, dynamicField);
            }
        }
        Entity refEntity = field.getRefEntity();
        if (field.isDummyColumn() || (refEntity != null && field.isCollection()) || field.isStandaloneCRUD()) {
            return;
        }
        if (field.isDynamicField()) {
            UDFValueHandler.addJoinToQuery(selectQuery, field, true);
        }
        Table table = field.getTable();
        String tableName = table.getTableName();
        Column column = Column.getColumn(tableName, field.getColumnName());
        selectQuery.addSelectColumn(column);
    }

    /**
     * Query for one record by identifier. Entities that select columns on GET build the query with
     * primary columns and add each field's column; others use the personality query or the query
     * with all select columns, then append UDF holder tables.
     */
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {

        Field identifierField = EntityFields.getIdentifierField(entity);
        String tableName = identifierField.getTableName();
        String columnName = identifierField.getColumnName();

        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL);
        SelectQuery query;

        String personalityName = entity.getPersonalityName();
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

    /**
     * Loads one record; a null id fails with 4001. Collection rows are merged in only for
     * non-personality records that were found.
     */
    public DataObject getEntityDO(Long id) throws Exception {

        if (id == null) {
            throw new SDPAPIException(4001,EntityFields.getIdentifierField(entity).getName());
        }

        SelectQuery query = getSelectQueryForEntityGet(id);
        DataObject dobj = DataAccessUtil.getInstance().get(query);

        if(entity.getPersonalityName() == null && !dobj.isEmpty()) {
            fillDOForCollectionFields(dobj, id);
        }
        return dobj;
    }



    /**
     * Merges collection rows into the record's DataObject, skipping standalone CRUD fields,
     * non-collections, tableless fields and excluded fields (matched by holder.field names for UDF
     * fields). Non-dynamic collections run one query each; dynamic ones run one query per table,
     * built from the first such field on that table. Tables with more than 500 rows are logged.
     */
    protected final void fillDOForCollectionFields(DataObject parentDO, Long id) throws Exception {
        List<Field> refFields = EntityFields.getRefEntityFields(entity);
        APIRequest apiRequest = APIContext.getAPIRequest();
        List<String> excludedFields = (apiRequest != null && apiRequest.inputData.getExcludedFields() != null) ? apiRequest.inputData.getExcludedFields() : new ArrayList<>();
        Map<String, SelectQuery> tableVsQueryMap = new HashMap<>();
        List<Field> collectionFields = new ArrayList<>();
        collectionFields.addAll(refFields);
        List<Field> udfFields = UDFValueHandler.getReferEntityUDFFields(this.entity);
        collectionFields.addAll(udfFields);
        for (Field field : collectionFields) {
            String fieldName = (field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) ? ((DynamicField) field).getUdfHolder().getName() + "." + field.getName() : field.getName();
            boolean isExcluded = excludedFields.contains(fieldName);
            if (!field.isStandaloneCRUD() && field.isCollection() && field.getTableName() != null && !isExcluded) {
                if (field.isDynamicField()) {
                    if (!tableVsQueryMap.containsKey(field.getTableName())) {
                        tableVsQueryMap.put(field.getTableName(), getSelectQueryForCollectionField(field, id));
                    }
                } else {
                    DataObject dobj = DataAccessUtil.getInstance().get(getSelectQueryForCollectionField(field, id));
                    parentDO.merge(dobj);
                }
            }
        }

        for (Map.Entry<String, SelectQuery> entry : tableVsQueryMap.entrySet()) {
            DataObject dobj = DataAccessUtil.getInstance().get(entry.getValue());
            if (dobj.size(entry.getKey()) > 500) {
                LOGGER.log(Level.INFO, "The following table has more than 500 rows: {0} and has row count: {1}", new Object[]{entry.getKey(), dobj.size(entry.getKey())});
            }
            parentDO.merge(dobj);
        }
    }


    /**
     * Selects every column of the field's table where the referring column equals id, ANDed with
     * the field's collection criteria.
     */
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        String tableName = field.getTableName();
        String colName = getReferringColumnName(field);
        Criteria baseCriteria = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);
        Criteria criteria = getCriteriaForCollectionField(field, id);
        baseCriteria = (criteria != null) ? baseCriteria.and(criteria) : baseCriteria;
        SelectQuery query = new SelectQueryImpl(field.getTable());
        query.setCriteria(baseCriteria);
        query.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
        return query;
    }

    /**
     * When the field has a meta id column, rows must hold the field's id in it; for field id 301
     * the criteria is that column equal to 301. Otherwise null.
     */
    public Criteria getScopingCriteriaForField(Field field) {
        String metaIdColumn = field.getMetaIdColumn();
        if (metaIdColumn != null) {
            return new Criteria(Column.getColumn(field.getTableName(), metaIdColumn), field.getId(), QueryConstants.EQUAL);
        }
        return null;
    }

    public Criteria getCriteriaForCollectionField(Field field, Long id) {
        return getScopingCriteriaForField(field);
    }

    /**
     * Walks the navigation chain upward and returns the level whose parent entity is the parent
     * field's parent entity while the entity below it is the parent field's entity. For a request
     * on C under B under A, a parent field from A on B skips the B level and matches the A level.
     */
    private NavigationInfo getParentRefField(ParentField parentField) {
        APIRequest apiRequest = APIContext.getAPIRequest();

        if (!(apiRequest != null && apiRequest.navigationInfo != null)) {
            return null;
        }
        Entity cNavEntity = entity;
        for (NavigationInfo cInfo = apiRequest.navigationInfo; cInfo != null; cInfo = cInfo.getGrandParentInfo()) {
            if (Objects.equals(cInfo.getParentEntity(), parentField.getParentEntity()) && Objects.equals(cNavEntity, parentField.getEntity())) {
                return cInfo;
            }
            cNavEntity = cInfo.getParentEntity();
        }
        return null;
    }


    /**
     * Builds criteria for one field. Parent fields use the referring column of the PARENT_NAV_
     * aliased table. A Criteria value on a single reference becomes a subquery of matching
     * referenced ids. Reference collections become a subquery on the relationship table compared
     * to this entity's id with a join comparator. Primitive collections, when the experimental
     * flag is on, become an IN subquery of ids. Plain fields get a direct criterion, widened for
     * nullable fields as shown below.
     */
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        if (field.isDummyColumn() && !field.isParentField() && !field.isTranslatedPlaceHolder()) {
            throw new IllegalArgumentException(field + " is a dummy column");
        }

        Column c = null;
        if (field.isParentField()) {

            Field relField = getRefRelationFieldForJoin(Objects.requireNonNull(getParentRefField((ParentField) field)).getRefField());

            String refColumn = ((PreDefaultEntityHandler) relField.getEntity().getHandlerInstance()).getReferringColumnName(relField);
            c = Column.getColumn("PARENT_NAV_" + relField.getTableName(), refColumn);
        } else {
            c = getCriteriaColumnForField(field);
        }
        Entity refEntity = field.getRefEntity();
        if ((val instanceof Criteria) && refEntity != null && (field.isCollection() == false || field.isParentField())) {
            Field idField = EntityFields.getIdentifierField(refEntity);
            SelectQuery sq = getSubQueryForRefEntity(refEntity);
            sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            sq.setCriteria((Criteria) val);
            applyScopingOnSubQueryForField(sq);
            PreDefaultEntityHandler handler = ((PreDefaultEntityHandler) refEntity.getHandlerInstance());
            handler.addMissingJoins(sq);
            DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), sq);
            return (new Criteria(c, derivedCol, comparator));
        } else if (refEntity != null && field.isCollection()) {
            int joinComparator = 8;

            boolean isNewCollectionImpl = APIFrameworkUtil.isNewCriteriaImplEnabled(field.getEntity());

            Field idField = EntityFields.getIdentifierField(field.getEntity());
            Field refEntityIDField = EntityFields.getIdentifierField(refEntity);
            String refColumn = ((PreDefaultEntityHandler) field.getEntity().getHandlerInstance()).getReferringColumnName(field);
            String relationshipTable = field.getTableName();

            // Handle null value
            if (val == null && isNewCollectionImpl) {
                Criteria criteria = getCriteriaForCollectionField(field, null);
                SelectQuery sq = new SelectQueryImpl(field.getTable());
                sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
                Criteria notNullCriteria = new Criteria(Column.getColumn(field.getTableName(), refColumn), QueryConstants.NullComparators.IS_NOT_NULL);
                sq.setCriteria(notNullCriteria.and(criteria));
                DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);
                if (QueryComparator.isEmptyOperation(comparator)) {
                    return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, QueryConstants.NOT_IN);
                } else {
                    return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, QueryConstants.IN);
                }
            }

            // In the new handling a not-operator is turned into its inverse inside the subquery,
            // and the outer comparator is then set to 9, so not equal to 5 is evaluated as the ids
            // outside those equal to 5.
            int originalComparator = comparator;
            // New criteria implementation, multi select not equal to always negates the result
            if (isNewCollectionImpl && QueryComparator.isNotOperator(comparator)) {
                comparator = QueryComparator.getInverseOperator(comparator);
            }

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(relationshipTable));
            subQuery.addSelectColumn(Column.getColumn(relationshipTable, refColumn));

            Criteria crit = null;
            if (val instanceof Criteria) {
                Criteria origCrit = (Criteria) val;
                String colName = origCrit.getColumn() == null ? origCrit.getRightCriteria().getColumn().getColumnName() : origCrit.getColumn().getColumnName();
                Field criteriaField = EntityFields.getFieldByColumnName(refEntity, colName);

                // A criterion on the referenced entity's identifier is matched directly on the
                // relationship table; any other field needs a subquery over the referenced entity
                // first.
                if (criteriaField != null && criteriaField.getName().equals(refEntityIDField.getName())) {
                    subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), origCrit.getValue(), origCrit.getComparator()));
                } else {
                    subQuery = getSubQueryForRefEntity(refEntity);
                    subQuery.setRange(null);
                    subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()));
                    PreDefaultEntityHandler refEntityHandler = ((PreDefaultEntityHandler) refEntity.getHandlerInstance());
                    refEntityHandler.addJoinToQuery(subQuery, criteriaField);
                    subQuery.setCriteria((Criteria) val);
                    PreDefaultEntityHandler handler = ((PreDefaultEntityHandler) refEntity.getHandlerInstance());
                    handler.addMissingJoins(subQuery);
                    applyScopingOnSubQueryForField(subQuery);
                    DerivedColumn derivedCol = new DerivedColumn(field.getColumnName(), subQuery);
                    crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), derivedCol, QueryConstants.IN);

                    subQuery = new SelectQueryImpl(field.getTable());
                    subQuery.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
                    crit = crit.and(getCriteriaForCollectionField(field, null));
                    subQuery.setRange(null);
                    subQuery.setCriteria(crit);
                }
            } else if (val == null) {
                // For a null value the join comparator stays 8 unless the comparator is 0 or 8, in
                // which case it becomes 9; dynamic fields also restrict the subquery to non-null
                // values.
                joinComparator = comparator != 0 && comparator != 8 ? 8 : 9;
                if (field.isDynamicField()) {
                    subQuery.setCriteria(new Criteria(c, null, QueryConstants.NOT_EQUAL));
                }
            } else {
                // A scalar is wrapped in an array, so value 7 becomes IN (7) on the relationship
                // column; comparators 1 and 9 switch the join comparator to 9.
                subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), val.getClass().isArray() ? val : new Object[]{val}, QueryConstants.IN));
                if (comparator == 1 || comparator == 9) {
                    joinComparator = 9;
                }
            }
            applyScopingOnSubQueryForField(subQuery);
            DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
            if (isNewCollectionImpl && originalComparator != comparator) {
                joinComparator = 9;
            }
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, joinComparator);
        } else if (field.isCollection() && ExperimentalFeature.PRIMITIVE_COLLECTION_SEARCH.isEnabledForEntity(field.getEntity())) {
            Field idField = EntityFields.getIdentifierField(field.getEntity());
            SelectQuery subQuery = new SelectQueryImpl(new Table(idField.getTableName()));
            Join join = new Join(idField.getTableName(), field.getTableName(), new String[]{idField.getColumnName()}, new String[]{idField.getColumnName()}, Join.LEFT_JOIN);
            subQuery.addJoin(join);
            subQuery.setRange(null);
            subQuery.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            Criteria crit = getCriteriaForCollectionField(field, null);
            if (val instanceof Criteria) {
                subQuery.setCriteria(((Criteria) val).and(crit));
            } else {
                subQuery.setCriteria(new Criteria(c, val, comparator).and(crit));
            }
            DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), subQuery);
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), derivedCol, QueryConstants.IN);
        }
        // For a nullable field, a non-null value, no null inside an array value and comparator 1
        // or 9, rows where the column is null are ORed in: comparator 1 with value x gives column
        // compared to x OR column equal to null.
        Criteria crit = new Criteria(c, val, comparator, false);
        if (val != null && !checkForNullValue(val)) {
            if (field.isNullable()) {
                if (comparator == 1 || comparator == 9) {
                    crit = crit.or(new Criteria(c, null, QueryConstants.EQUAL));
                }
            }
        }

        return getAddtionalCriteria(crit, field);
    }

    protected void applyScopingOnSubQueryForField(SelectQuery sq) throws Exception {
    }

    /**
     * True only for an object array containing a null, such as {1,null}, which stops the null
     * widening above.
     */
    private boolean checkForNullValue(Object obj) {
        if (obj instanceof Object[]) {
            return Arrays.stream((Object[]) obj).anyMatch(Objects::isNull);
        }
        return false;
    }

    /**
     * The column of refField's table that points back to this entity: the field's UDF template
     * primary key, else its holder's, else the one found by metadata. Null when the field has no
     * referenced entity or no table.
     */
    public String getReferringColumnName(Field refField) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        Entity refEntity = refField.getRefEntity();
        if (refEntity != null && refField.getTableName() != null) {
            String referringColumn = null;
            if (refField.getUdfTemplateTablePK() != null) {
                referringColumn = refField.getUdfTemplateTablePK();
            } else {
                if (refField instanceof DynamicField && ((DynamicField) refField).getUdfHolder() != null) {
                    referringColumn = ((DynamicField) refField).getUdfHolder().getUdfTemplateTablePK();
                }
            }
            if (referringColumn == null) {
                referringColumn = SDPMetaDataUtil.getReferringColumnName(idField.getTableName(), refField.getTableName(), refEntity);

            }
            return referringColumn;
        }
        return null;
    }

    /**
     * Subquery of a referenced entity's ids with no sort columns and no range, plus the joins the
     * entity needs.
     */
    protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
        PreDefaultEntityHandler refEntityHandler = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
        SelectQuery subQuery;
        if (APIFrameworkUtil.isDynamicTableJoinAllowed(refEntity)) {
            subQuery = refEntityHandler.getSelectQueryWithRequiredFields(Collections.singletonList(refEntity.getIdentifierField()));
        } else {
            subQuery = refEntityHandler.getSelectQueryWithoutSelectColumns();
            List<Field> udfHolderFields = EntityFields.getUDFHolderFields(refEntity);
            for (Field field : udfHolderFields) {
                refEntityHandler.addJoinToQuery(subQuery, field);
            }
        }

        List<SortColumn> scols = subQuery.getSortColumns();
        for (SortColumn sc : scols) {
            subQuery.removeSortColumn(sc);
        }
        subQuery.setRange(null);
        refEntityHandler.addMissingJoins(subQuery);
        return subQuery;
    }

    protected List<String> getFinalTablesForListView(List alreadyAddedTables) throws SDPAPIException {
        return APIFrameworkUtil.addNonCachedRefEntitiesTables(this.entity, alreadyAddedTables);
    }

    /**
     * Resolves fields_required names to fields, keeping order and dropping duplicates and unknown
     * names. holder.field resolves through a UDF or group holder. A reference with a further part
     * records needed partial fields per path, identifier first, so requester.email gives
     * {"requester":["id","email"]}. The map is stored on the list info on every call.
     */
    private Collection<Field> getRequiredFields(ListInfo input) {
        List<String> requiredFieldsAsString = input.getRequiredFields();
        if (requiredFieldsAsString != null && !requiredFieldsAsString.isEmpty()) {
            Collection<Field> requiredFields = new LinkedHashSet<>(requiredFieldsAsString.size());
            Map<String, List<String>> refEntityNeededFieldsMap = new HashMap<>();
            for (String fieldName : requiredFieldsAsString) {
                String[] fieldTokens = fieldName.split("\\.", 2);
                Field currentField = EntityFields.getFieldByName(entity, fieldTokens[0]);
                String currentFieldName = fieldTokens[0];
                if (currentField != null) {
                    if (fieldTokens.length == 2) {
                        if (currentField.isUDFFieldHolder()) {
                            fieldTokens = fieldTokens[1].split("\\.", 2);
                            currentField = UDFValueHandler.getDynamicField(currentField, fieldTokens[0]);
                            currentFieldName = currentFieldName + "." + fieldTokens[0];
                        } else if (currentField.isGroupHolder()) {
                            fieldTokens = fieldTokens[1].split("\\.", 2);
                            currentField = EntityFields.getFieldFromGroup(entity, currentField, fieldTokens[0]);
                            currentFieldName = currentFieldName + "." + fieldTokens[0];
                        }
                    }
                }
                if (currentField == null) {
                    continue;
                }
                requiredFields.add(currentField);
                Entity refEntity = currentField.getRefEntity();
                if (refEntity != null && fieldTokens.length == 2) {
                    List<String> refFields = refEntityNeededFieldsMap.getOrDefault(currentFieldName, new ArrayList<>());
                    if (refFields.isEmpty() && refEntity.getIdentifierField() != null) {
                        refFields.add(refEntity.getIdentifierField().getName());
                    }
                    if (!refFields.contains(fieldTokens[1])) {
                        refFields.add(fieldTokens[1]);
                    }
                    refEntityNeededFieldsMap.put(currentFieldName, refFields);
                }
            }
            input.setRefEntityNeededPartialFields(refEntityNeededFieldsMap);
            return requiredFields;
        }
        return Collections.emptyList();
    }

    /**
     * Without fields_required the entity's default list-view fields are selected; otherwise the
     * identifier first, then every required field except identifiers.
     */
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        Collection<String> neededFields = input.getRequiredFields();
        if (neededFields == null || neededFields.isEmpty()) {
            List<Field> defaultFields = EntityFields.getDefaultFieldsForListView(this.entity);
            for (Field field : defaultFields) {
                addColumnInSelectQuery(query, field);
            }
        } else {
            Field idField = entity.getIdentifierField();
            if (idField != null) {
                addColumnInSelectQuery(query, idField);
            }
            Collection<Field> requiredFields = getRequiredFields(input);
            for (Field field : requiredFields) {
                if (field.isIdentifier()) continue;
                addColumnInSelectQuery(query, field);
            }
        }
    }

    /**
     * Adds one field's select column for lists. UDF holders add each dynamic field; fields not for
     * list view and standalone CRUD fields add nothing. The field's joins are added and, when its
     * table is still missing, a join by a suitable foreign key. The alias is the name, prefixed
     * with the holder or group, so field site in group details is details.site.
     */
    protected void addColumnInSelectQuery(SelectQuery query, Field field) throws Exception {
        if (field.isUDFFieldHolder()) {
            for (Field udfField : UDFValueHandler.getDynamicFields(field).values()) {
                addColumnInSelectQuery(query, udfField);
            }
            return;
        }

        APIRequest apiRequest = APIContext.getAPIRequest();
        ListInfo listInfo = (apiRequest != null && apiRequest.inputData != null) ? apiRequest.inputData.listInfoObj : null;

        if (!field.isFieldForListView()) {
            return;
        }

        if (!field.isStandaloneCRUD()) {
            if (!field.isDummyColumn() || field.isParentField()) {
                String columnAlias = field.getName();
                addJoinToQuery(query, field);
                Entity refEntity = field.getRefEntity();
                String tableName = field.getTableName();

                List<Table> selTableList = query.getTableList();
                if (!selTableList.contains(Table.getTable(tableName))) {
                    ForeignKeyDefinition fkDefn = getSuitableFK(selTableList, tableName);
                    QueryConstructor.addJoin(query, tableName, fkDefn, true);
                }

                if (field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
                    columnAlias = ((DynamicField) field).getUdfHolder().getName() + "." + columnAlias;
                } else if (field.getGroup() != null) {
                    columnAlias = field.getGroup() + "." + columnAlias;
                }
                if (refEntity != null) {
                    List<String> requiredFieldsList = getPartialFieldsRequiredForField(field, listInfo);
                    // A reference selects the referenced entity's partial columns when the field
                    // is added after with required fields on a report, when the referenced entity
                    // is not cached, or when sub-fields were requested; otherwise only the foreign
                    // key column under the alias.
                    if (("after".equals(field.getAddRefEntity()) && requiredFieldsList != null && apiRequest.requestPolicy.fromReport)
                            || !APIFrameworkUtil.isEntityDataCached(refEntity) || requiredFieldsList != null) {
                        addPartialDataColumnsForRefEntity(query, refEntity, field);
                    } else if (field.getTableName() != null && field.getColumnName() != null) {
                        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
                    }
                } else if (field.isSelfReferencing()) {
                    // Self-referencing fields get the suffix #id, as in parent#id.
                    columnAlias = columnAlias + "#id";
                    query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
                } else {
                    if (field.getTableName() != null && field.getColumnName() != null) {
                        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
                    }
                }
            }
        }
    }

    /**
     * Looks the field up by the same holder- or group-prefixed name getRequiredFields used as key.
     */
    private List<String> getPartialFieldsRequiredForField(Field referringField, ListInfo listInfo) throws Exception {
        Map<String, List<String>> refEntityNeededPartialFields = listInfo != null ? listInfo.getRefEntityNeededPartialFields() : null;
        if (refEntityNeededPartialFields != null && !refEntityNeededPartialFields.isEmpty()) {
            String refFieldName = referringField.getName();
            if (referringField.isDynamicField() && ((DynamicField) referringField).getUdfHolder() != null) {
                refFieldName = ((DynamicField) referringField).getUdfHolder().getName() + "." + refFieldName;
            } else if (referringField.getGroup() != null) {
                refFieldName = referringField.getGroup() + "." + refFieldName;
            }
            return refEntityNeededPartialFields.get(refFieldName);
        }
        return null;
    }


    /**
     * Joins the referenced entity's tables under aliases prefixed with the referring field's name
     * and selects its partial columns as field#column, so two references to one entity do not
     * clash; field site on table SiteDefinition joins it as site_SiteDefinition. If the referenced
     * identifier is not in the entity's first table, only the foreign key column is added; a
     * reference added after without required fields outside reports adds nothing.
     */
    public void addPartialDataColumnsForRefEntity(SelectQuery sq, Entity refEntity, Field referringField) throws Exception {
        Field idField = refEntity.getIdentifierField();
        boolean isIdNotInFirst = idField == null || idField.getTableName() == null || !idField.getTableName().equals(refEntity.getAllTables().get(0));
        if (isIdNotInFirst && referringField.getTableName() != null && referringField.getColumnName() != null) {
            sq.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName(), referringField.getName()));
            return;
        }

        APIRequest apiRequest = APIContext.getAPIRequest();
        boolean isForExport = apiRequest != null && apiRequest.requestPolicy.export;
        boolean isForReport = apiRequest != null && apiRequest.requestPolicy.fromReport;
        boolean bulkAPI = isForExport || isForReport;

        ListInfo origListInfo = (apiRequest != null && apiRequest.inputData != null) ? apiRequest.inputData.listInfoObj : null;

        List<Field> partialFields = EntityFields.getPartialFields(refEntity);
        List<String> requiredFieldsList = getPartialFieldsRequiredForField(referringField, origListInfo);

        if (requiredFieldsList == null && "after".equals(referringField.getAddRefEntity()) && !isForReport) {
            return;
        }

        Field identifierfield = EntityFields.getIdentifierField(refEntity);
        Join j = null;

        Table connectingTable;
        String connectingColumnName;

        if (referringField.isParentField()) {
            Field parentRefField = Objects.requireNonNull(getParentRefField((ParentField) referringField)).getRefField();
            Field parentRelField = getRefRelationFieldForJoin(parentRefField);

            connectingTable = Table.getTable(parentRelField.getTableName(), "PARENT_NAV_" + parentRelField.getTableName());

            if (parentRefField.equals(parentRelField)) {
                connectingColumnName = ((PreDefaultEntityHandler) parentRefField.getEntity().getHandlerInstance()).getReferringColumnName(parentRefField);
            } else {
                connectingColumnName = parentRelField.getColumnName();
            }
        } else {
            connectingTable = Table.getTable(referringField.getTableName());
            connectingColumnName = referringField.getColumnName();
        }

        String refAlias = referringField.getName() + "_" + identifierfield.getTableName();
        Table refBaseTable = Table.getTable(identifierfield.getTableName(), refAlias);

        // A collection kept in the referenced entity's own table and added after joins from this
        // entity's id to that table's referring column.
        if (referringField.isCollection() && Objects.equals(referringField.getTableName(), identifierfield.getTableName()) && Objects.equals(referringField.getAddRefEntity(), "after")) {
            j = new Join(entity.getIdentifierField().getTable(), refBaseTable, new String[]{entity.getIdentifierField().getColumnName()}, new String[]{getReferringColumnName(referringField)}, Join.LEFT_JOIN);
        } else {
            j = new Join(connectingTable, refBaseTable, new String[]{connectingColumnName}, new String[]{identifierfield.getColumnName()}, Join.LEFT_JOIN);
        }

        List<Join> joins = null;
        List<Column> selectColumns = null;

        // Requested sub-fields, or any export or report on an entity allowing dynamic joins, take
        // joins and columns from the referenced handler's own partial-data query, built while a
        // temporary request is bound to APIContext.
        if ((APIFrameworkUtil.isDynamicTableJoinAllowed(refEntity) && bulkAPI) || requiredFieldsList != null) {
            if (bulkAPI && requiredFieldsList == null) {
                requiredFieldsList = new ArrayList<>();
                requiredFieldsList.add(identifierfield.getName());
            }

            APIHandler handler = refEntity.getHandlerInstance();
            SelectQuery partialDataSQL = ((PreDefaultEntityHandler) handler).getSelectQueryForPartialData(entity, referringField, requiredFieldsList);

            ListInfo listInfo = new ListInfo();
            InputData inputData = new InputData(refEntity, listInfo);
            listInfo.setFieldsRequired(requiredFieldsList);

            APIRequest tempAPIRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.GET);
            tempAPIRequest.requestPolicy.fromReport = isForReport;
            tempAPIRequest.requestPolicy.export = isForExport;
            try {
                APIContext.setAPIrequest(tempAPIRequest);
                ((PreDefaultEntityHandler) handler).addSelectColumnsToSelectQuery(partialDataSQL, listInfo);
                joins = partialDataSQL.getJoins();
                selectColumns = partialDataSQL.getSelectColumns();
            } finally {
                APIContext.removeAPIRequest();
            }

        } else {
            List<String> partialFieldTables = APIFrameworkUtil.getPartialFieldTables(refEntity);
            joins = SDPMetaDataUtil.getJoinsForTables(refEntity, partialFieldTables);

            for (Field field : partialFields) {
                if (field.isDynamicField() && !identifierfield.getTableName().equals(field.getTableName())) {
                    joins.add(UDFValueHandler.getJoinForDynamicField((DynamicField) field));
                }
            }
        }

        HashMap<String, String> refMap = new HashMap<String, String>();
        refMap.put(identifierfield.getTableName(), refAlias);

        // Skipped when the base join is already present, so repeated calls for the same field add
        // nothing.
        if (!sq.getJoins().contains(j)) {
            if (j != null) {
                sq.addJoin(j);
            }

            for (int i = 0; i < joins.size(); i++) {
                Join join = joins.get(i);
                String baseTable = refMap.get(join.getBaseTableAlias());
                if (baseTable == null) {
                    String baseTableAliasName = join.getBaseTableAlias();
                    baseTable = referringField.getName() + "_" + baseTableAliasName;
                    refMap.put(baseTableAliasName, baseTable);
                }

                String refTable = refMap.get(join.getReferencedTableAlias());
                if (refTable == null) {
                    String refTableAliasName = join.getReferencedTableAlias();
                    refTable = referringField.getName() + "_" + refTableAliasName;
                    refMap.put(refTableAliasName, refTable);
                }

                j = new Join(Table.getTable(join.getBaseTableName(), baseTable), Table.getTable(join.getReferencedTableName(), refTable), join.getBaseTableColumns(), join.getReferencedTableColumns(), Join.LEFT_JOIN);
                if (!sq.getJoins().contains(j)) {
                    sq.addJoin(j);
                }
            }

            if (selectColumns != null) {
                for (Column column : selectColumns) {
                    String colAlias = referringField.getName() + "#" + column.getColumnAlias();
                    if (referringField.isDynamicField() && ((DynamicField) referringField).getUdfHolder() != null) {
                        colAlias = ((DynamicField) referringField).getUdfHolder().getName() + "." + colAlias;
                    } else if (referringField.getGroup() != null) {
                        colAlias = referringField.getGroup() + "." + colAlias;
                    }
                    sq.addSelectColumn(Column.getColumn(refMap.get(column.getTableAlias()), column.getColumnName(), colAlias));
                }
            } else {
                for (Field field : partialFields) {
                    String colAlias = referringField.getName() + "#" + EntityFields.getAbsoluteName(field);
                    if (referringField.isDynamicField() && ((DynamicField) referringField).getUdfHolder() != null) {
                        colAlias = ((DynamicField) referringField).getUdfHolder().getName() + "." + colAlias;
                    } else if (referringField.getGroup() != null) {
                        colAlias = referringField.getGroup() + "." + colAlias;
                    }
                    // Partial fields that are themselves references get the referenced identifier
                    // name appended to their alias.
                    if (field.getRefEntityName() != null) {
                        colAlias = colAlias + "#" + field.getRefEntity().getIdentifierField().getName();
                    }

                    String tableName = field.isTranslatedPlaceHolder() ? field.getEntity().getIdentifierField().getTableName() : field.getTableName();
                    if (tableName != null && !field.isCollection()) {
                        String tabAlias = refMap.get(tableName);
                        sq.addSelectColumn(getFieldColumn(entity, field, tabAlias, colAlias));
                    }
                }
            }
        }
    }

    /**
     * Named convenience operations such as history or metrics go to their DefaultOperations entry;
     * any other name is handled by the parent class.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        DefaultOperations op = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
        if (op != null) {
            return op.doOperation(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Returns null when the field has no allowed values, or has none listed and is not a
     * reference. Otherwise each listed object is copied key by key into a map on the
     * AllowedValues; a reference with a null list also gives null.
     */
    private AllowedValues getAllowedValuesForField(Field field, ListInfo info) {
        AllowedValues allowedValues = new AllowedValues(field.getName(), info);
        if (!field.hasAllowedValues()) {
            return null;
        }

        JSONArray allowedValuesArr = field.getAllowedValues();
        if (allowedValuesArr == null || allowedValuesArr == JSONObject.NULL || allowedValuesArr.isEmpty()) {
            if (field.getRefEntity() == null) {
                return null;
            }
        }

        if (allowedValuesArr != null) {
            int len = allowedValuesArr.length();
            for (int i = 0; i < len; i++) {
                JSONObject jobj = allowedValuesArr.getJSONObject(i);
                Iterator keys = jobj.keys();
                HashMap<String, Object> tempMap = null;

                tempMap = new HashMap();

                while (keys.hasNext()) {
                    String key = keys.next().toString();

                    tempMap.put(key, jobj.opt(key));
                }

                allowedValues.add(tempMap);
            }
            return allowedValues;
        }
        return null;
    }

    /**
     * Adds allowed values for each dynamic field of a UDF holder, giving each a fresh copy of the
     * list info made by a JSON round trip so one field's changes do not reach the next.
     */
    protected void fillUDFAllowedValues(Field udfHolder, EntityOrRelationshipResponse er, ListInfo info, List<String> neededFields) throws Exception {
        if (udfHolder.isUDFFieldHolder()) {
            Map<String, Field> udfFields = getDynamicFieldsForAllowedValues(udfHolder);
            for (Map.Entry<String, Field> udfEntry : udfFields.entrySet()) {
                Field udfField = udfEntry.getValue();
                String listInfoStr = info.getListInfo().toString();
                ListInfo newListInfo = new ListInfo(null, new JSONObject(listInfoStr));
                AllowedValues allowedValues = getAllowedValuesForField((DynamicField) udfField, newListInfo);
                if (allowedValues != null) {
                    er.addAllowedValues(udfField.getName(), allowedValues, udfHolder.getName());
                }
            }
        }
    }

    protected Map<String, Field> getDynamicFieldsForAllowedValues(Field udfHolder) throws Exception {
        return UDFValueHandler.getDynamicFields(udfHolder);
    }

    /**
     * Fills allowed values for the fields chosen by the hook. UDF holders go per dynamic field;
     * reference fields that may be filled, and are in include_fields when given, get a listing
     * with their own list info copy; enum fields return their fixed list. row_count 100 is forced
     * when there is no input JSON, it is empty, or it has list_info without row_count. Default
     * values are added under default_values when any exist.
     */
    protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception {
        Long id = inputData.getEntityId();
        List<Field> fields = getFieldListToGenerateAllowedValues(thisEntityJSON, id);
        List<String> needFieldsList = null;
        if (inputData.listInfoObj == null) {
            inputData.listInfoObj = new ListInfo();
        }

        JSONArray neededFields = (inputData.getInputJSON() == null) ? null : inputData.getInputJSON().optJSONArray("include_fields");
        if (neededFields != null) {
            needFieldsList = new ArrayList<String>();
            for (int i = 0; i < neededFields.length(); i++) {
                needFieldsList.add(neededFields.getString(i));
            }
        }
        String listInfo = inputData.getListInfo().getListInfo().toString();
        for (Field field : fields) {
            if (field.isUDFFieldHolder()) {
                fillUDFAllowedValues(field, er, new ListInfo(null, new JSONObject(listInfo)), needFieldsList);
                continue;
            }
            if (field.getRefEntity() != null && field.canFillAllowedValues() && (needFieldsList == null || needFieldsList.contains(field.getName()))) {
                inputData.listInfoObj = new ListInfo(null, new JSONObject(listInfo));
                if (inputData.getInputJSON() == null || inputData.getInputJSON().isEmpty() || ((!inputData.getInputJSON().isNull("list_info")) && inputData.getInputJSON().getJSONObject("list_info").isNull("row_count"))) {
                    inputData.listInfoObj.setRowCount(100);
                }

                AllowedValues allowedValues = fillAllowedValueForField(inputData, id, entity, field, er, thisEntityJSON);
                er.addAllowedValues(field.getName(), allowedValues, field.getGroup());
                er.addListInfoForAllowedValues(field.getName(), inputData.getListInfo());
                continue;
            }

            if (FieldType.ENUM.equals(field.getFieldType())) {
                er.addAllowedValues(field.getName(), field.getAllowedValues());
            }
        }

        JSONObject obj = fillDefaultValues(fields);
        if (obj.length() != 0) {
            er.addAllowedValues("default_values", obj);
        }
    }

    /**
     * Only reference fields that may be filled and have a default contribute; the default
     * placeholder text is resolved for an ADD operation.
     */
    protected JSONObject fillDefaultValues(List<Field> fields) throws Exception {
        JSONObject obj = new JSONObject();
        for (Field field : fields) {
            if (field.isUDFFieldHolder()) {
                obj = fillUDFDefaultValues(field, obj);
                continue;
            }
            if (!field.hasDefaultValue() || field.getRefEntity() == null || !field.canFillAllowedValues()) {
                continue;
            }
            String placeHolderString = field.getDefaultValue();
            obj.put(field.getName(), ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(placeHolderString, field, EntityOperation.ADD));
        }
        return obj;
    }

    /**
     * Each dynamic field with a default value is added as {"name": default}, so udf_x with default
     * High gives udf_x {"name":"High"}.
     */
    protected JSONObject fillUDFDefaultValues(Field udfHolder, JSONObject obj) throws Exception {
        Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);

        for (Map.Entry<String, Field> udfEntry : udfFields.entrySet()) {
            JSONObject udfObj = new JSONObject();
            Field udfField = udfEntry.getValue();
            String name = udfField.getName();
            String defaultValue = udfField.getDefaultValue();
            if (defaultValue != null) {
                udfObj.put("name", udfField.getDefaultValue());
                obj.put(name, udfObj);
            }
        }
        return obj;
    }

    protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON, Long entityID) throws Exception {
        return EntityFields.getFieldsToFillAllowedValues(entity);
    }

    /**
     * The current value of a single reference is its id, passed so it stays allowed; collections
     * pass null. The listing comes from the referenced entity's handler.
     */
    protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
        EntityHandler handler = (EntityHandler) field.getRefEntity().getHandlerInstance();
        AllowedValues allowedValues = null;

        if (thisEntityJSON != null) {
            Object refEntityJSON = thisEntityJSON.opt(field);
            Long refEntityId = null;
            if (refEntityJSON != null && refEntityJSON != JSONObject.NULL && !field.isCollection()) {
                refEntityId = ((JSONObject) refEntityJSON).optLong("id");
            }

            allowedValues = handler.getAllowedValues(entity, field, id, null, refEntityId, inputData.listInfoObj);
        } else {
            allowedValues = handler.getAllowedValues(entity, field, id, null, null, inputData.listInfoObj);
        }
        return allowedValues;
    }


    /**
     * Builds a temporary bean for the given id, or none for the collection, before filling allowed
     * values.
     */
    protected APIResult fillAllowedValuesForFields(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
        Long id = inputData.getEntityId();
        EntityBeanObject eob = null;
        if (id != null) {
            eob = EntityBeanUtil.getTempObject(entity, id);
        }

        fillAllowedValues(inputData, er, eob);
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }

    /**
     * Uses the request's list info or an empty one; the params argument is not read.
     */
    @Override
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        ListInfo listInfo = null;
        if (apiRequest != null && apiRequest.inputData != null) {
            listInfo = apiRequest.inputData.getListInfo();
        }
        if (listInfo == null) {
            listInfo = new ListInfo();
        }

        if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            return getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(listInfo));
        }
        return getSelectQueryWithoutSelectColumns();
    }

    /**
     * Returns the id to store for a single reference value. A null value returns null and an empty
     * object fails with 4001. A value equal to what is stored is accepted without a query, unless
     * the field has depends-on fields and UDF_DEPENDS_ON is enabled, so {"id":"15"} with 15 stored
     * returns 15. Otherwise the allowed-values query with the identifier at select position 0 must
     * return a row, whose first column is the id; no row gives 4001, other failures 4004.
     */
    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        if (thisEntityJSON == null) {
            return null;
        }
        if (thisEntityJSON.length() == 0) {
            throw new SDPAPIException(4001, referringField.getName());
        }

        Field identifierField = EntityFields.getIdentifierField(entity);
        Long entityId = thisEntityJSON.optLong(identifierField.getName());
        // Both sides go through String.valueOf so a Long and a missing stored value compare as
        // text.
        if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB)) && (referringField.getDependsOnFields() == null || !ExperimentalFeature.UDF_DEPENDS_ON.isEnabled())) {
            return currentValueInDB;
        }

        try {
            SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest());
            applyEntityScope(query);
            Field field = EntityFields.getIdentifierField(entity);
            query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()), 0);
            addMissingJoins(query);
            LOGGER.log(Level.FINE, "Query : {0, e}", DButilities.getInstance().getSelectQueryAsString(query));
            List<Object[]> list = DButilities.getInstance().executeAndGetValueFromDB(query, false);
            if (list.isEmpty()) {
                LOGGER.log(Level.INFO, "Error in getting reference object for Referering entity:{0},refering Field : {1}, refferingentityid:{2},currentvalueindb:{3}",
                        new Object[]{referringEntity, referringField, referringEntityId, currentValueInDB});
                throw new SDPAPIException(4001, referringField.getName());
            }
            Object[] row = list.get(0);
            return (Long) row[0];
        } catch (SDPAPIException apiex) {
            throw apiex;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error in checkAllowedValueAndGetID",e);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Checks a collection: values already stored are kept without a query, only the new ones are
     * queried, and the number of ids found must equal the number sent or 4001 is thrown. Input
     * [3,8] with 3 stored keeps 3 and queries 8, returning [3,8] when 8 is allowed.
     */
    @Override
    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
        JSONArray jsonArray = new JSONArray();

        try {
            Field identifierField = EntityFields.getIdentifierField(entity);

            JSONArray clonnedArray = new JSONArray();
            // values already stored in the DB are accepted as they are; only the rest are checked
            if (thisEntityJSONArray != null && thisEntityJSONArray.length() > 0 && currentValuesInDB != null && !currentValuesInDB.isEmpty()) {
                int len = thisEntityJSONArray.length();
                for (int i = 0; i < len; i++) {
                    EntityBeanObject thisBean = (EntityBeanObject) thisEntityJSONArray.getJSONObject(i);
                    Long thisId = thisBean.getId();
                    if (currentValuesInDB.contains(thisId)) {
                        //Not need to check for allowed values
                        jsonArray.put(thisBean);
                    } else {
                        //need to check for allowed values
                        clonnedArray.put(thisBean);
                    }
                }
            } else {
                clonnedArray = thisEntityJSONArray;
            }

            // Null input gives an empty result, and input made only of stored values is returned
            // without a query.
            if (thisEntityJSONArray == null || jsonArray.length() == thisEntityJSONArray.length()) {
                return jsonArray;
            }

            SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, clonnedArray, currentValuesInDB, APIContext.getAPIRequest());
            query.addSelectColumn(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()));
            addMissingJoins(query);

            DataObject dataObject = DataAccessUtil.getInstance().get(query);
            Iterator iterator = dataObject.getRows(identifierField.getTableName());

            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                jsonArray.put(EntityBeanUtil.getTempObject(entity, (Long) row.get(identifierField.getColumnName())));
            }

            if (jsonArray.length() != thisEntityJSONArray.length()) {
                throw new SDPAPIException(4001, referringField.getName());
            }

            return jsonArray;
        } catch (SDPAPIException sdpAPIException) {
            throw sdpAPIException;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Unexpected error occurred in checkAllowedValueAndGetIDs", exception);
            throw new SDPAPIException(4004);
        }
    }

    protected void handleHTMLContent(APIRequest apiRequest, Field htmlField, DataObject dataObject, EntityBeanObject entityJSON, Long entityId) throws Exception {
        ApiInterfaceUtil.getApiInterfaceImpl().storeHTMLContentInFile(apiRequest, entity, entityId, htmlField, entityJSON, dataObject);
    }




    /**
     * Stores the field's text as a file named id, underscore, field name and suffix, .txt by
     * default, for example 42_description.txt; nothing is stored without an id.
     */
    protected void handleStringContent(APIRequest apiRequest, Field field, EntityBeanObject entityJSON, Long entityId) throws Exception
    {
        if(entityId != null) {
            String fileName = entityId + "_" + field.getName();
            String suffix = field.getSuffix() == null ? ".txt" : field.getSuffix();
            fileName = fileName + suffix;
            ApiInterfaceUtil.getApiInterfaceImpl().storeStringContentInFile(entityJSON.optString(field.getName()), field.getDfsModuleName(), entityId, fileName);
        }
    }

    protected void handleHTMLDelete(APIRequest apiRequest, Field field, EntityBeanObject entityJSON, Long entityId,
                                    ArrayList<Long> htmlAttachmentIds, ArrayList<File> historyAttachments) throws Exception{
        ApiInterfaceUtil.getApiInterfaceImpl().deleteHTMLFile(apiRequest, entity, entityId, field, htmlAttachmentIds, historyAttachments);
    }

    /**
     * Deletes the file named the same way handleStringContent names it.
     */
    protected void handleStringContentDelete(APIRequest apiRequest, Field field, EntityBeanObject entityJSON, Long entityId) throws Exception {
        if(entityId != null) {
            String fileName = entityId + "_" + field.getName();
            String suffix = field.getSuffix() == null ? ".txt" : field.getSuffix();
            fileName = fileName + suffix;
            ApiInterfaceUtil.getApiInterfaceImpl().deleteStringFile(field.getDfsModuleName(), entityId,fileName);
        }
    }

    /**
     * Stores file-backed fields after the record is written. HTML attachment fields are stored
     * whenever present in the bean; string file fields on ADD, or on edit only when they are in
     * the diff. For ADD the DataObject is written again afterwards; for edit the caller writes
     * newDO later.
     */
    protected void handleFiles(APIRequest apiRequest, EntityBeanObject entityJSON, DataObject dobj,
                               Map<String, FieldDiff> fieldDiff) throws Exception {
        List<Field> fields = EntityFields.getHtmlFields(entity);
        Field identifierField = EntityFields.getIdentifierField(entity);
        String identifierTable = identifierField.getTableName();
        // The record id is read from the first row of the identifier table, so dobj must contain
        // that row.
        Row r = dobj.getFirstRow(identifierTable);
        Long id = (Long) r.get(identifierField.getColumnName());
        for(Field field : fields)
        {
            if(field.isHtml() && field.saveAsAttachment())
            {
                if(entityJSON != null && entityJSON.has(field))
                {
                    handleHTMLContent(apiRequest, field, dobj, entityJSON, id);
                }
            } else if(field.saveAsFile()) {
                if (entityJSON != null && entityJSON.has(field) && (apiRequest.operation == EntityOperation.ADD || fieldDiff.containsKey(field.getName()))) {
                    handleStringContent(apiRequest, field, entityJSON, id);
                }
            }
        }

        if(apiRequest.operation == EntityOperation.ADD) {
            DataAccessUtil.getInstance().update(dobj);
        }
    }

    /**
     * Deletes every HTML attachment and string file field's stored content for the id, whether or
     * not the bean holds it.
     */
    protected void handleFilesDelete(APIRequest apiRequest, EntityBeanObject entityJSON,  Long entityId,
                                     ArrayList<Long> htmlAttachmentIds, ArrayList<File> historyAttachments) throws Exception{
        List<Field> fields = EntityFields.getHtmlFields(entity);
        for(Field field : fields)
        {
            if(field.isHtml() && field.saveAsAttachment())
            {
                handleHTMLDelete(apiRequest, field, entityJSON, entityId, htmlAttachmentIds, historyAttachments);
            } else if(field.saveAsFile()) {
                    handleStringContentDelete(apiRequest, field, entityJSON , entityId);
            }
        }
    }

    protected String getAttachmentModule() {
        return entity.getAttachmentModuleName();
    }

    protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
        return null;
    }

    /**
     * Mapping rows are added only for ADD; other operations leave them alone.
     */
    @Override
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception{
        if(ep.equals(EntityOperation.ADD)) {
            JSONDOConverter.addMappingRowInMappingTable(navigationInfo, entity, entityDO, idValue);
        }
    }
    /**
     * Returns the full record for the first id matching the rule, or null.
     */
    public EntityBeanObject searchAndGet(Rule rule) throws Exception
    {
        Long id = searchAndGetId(rule);
        if(id != null)
        {
            return get(id);
        }
        return null;
    }

    /**
     * Runs the entity's base query with scoping (no request), entity scope and the rule's
     * criteria, sorted by identifier ascending with Range(1,2), and returns the identifier of the
     * row found or null when the identifier table is absent.
     */
    public Long searchAndGetId(Rule rule) throws Exception
    {
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        applyScopingRulesForSelectQuery(query, null);
        Field idField = EntityFields.getIdentifierField(entity);
        query.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName(),idField.getName()));
        query.addSortColumn(new SortColumn(Column.getColumn(idField.getTableName(), idField.getColumnName(),
                idField.getName()), true));

        applyEntityScope(query);

        Criteria origCriteria = query.getCriteria();

        Criteria searchCriteria = null;
        if(rule != null) {
            searchCriteria = getCriteria(rule, query);
        }

        if(origCriteria == null) {
            origCriteria = searchCriteria;
        } else if(searchCriteria != null){
            origCriteria = origCriteria.and(searchCriteria);
        }

        if(origCriteria != null) {
            query.setCriteria(origCriteria);
        }
        query.setRange(new Range(1,2));

        DataObject dob = DataAccessUtil.getInstance().get(query);
        if(dob.containsTable(idField.getTableName())) {
            return (Long) dob.getFirstValue(idField.getTableName(), idField.getColumnName());
        }
        return null;
    }


    protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues,
                                            DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
    {
        //Does nothing by default; subclasses may override.
    }

    /**
     * Writes a history row for a child add or delete into this parent's own history table when it
     * needs sub-entity history. Without a diff table the description is the child's JSON; with
     * one, each child key becomes a diff row holding the value as current for add operations and
     * as previous otherwise, linked to the history row by HISTORYID. Rows are added in a separate
     * DataObject.
     */
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {

        if(entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            Long userId = APIContext.getLoggedInUserId();
            String historyTable = entity.getHistoryTable();
            String hisdiff = entity.getHistoryDiffTable();
            if(historyTable == null)
            {
                return;
            }
            if (dobj != null) {
                Row r = new Row(historyTable);
                fillHistoryRow(r, operation, userId, hisdiff == null && childObj != null ? childObj.toString(): desc, childDO, childObj, entityIDMap, null);
                r.set(entity.getHistoryFKCol(), id);
                dobj.addRow(r);

                if (hisdiff != null && childObj != null) {
                    Iterator iter = childObj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next().toString();
                        Row diffRow = new Row(hisdiff);
                        if(!childEntity.isFieldNameInHistoryDiff()) {
                            Field field = EntityFields.getFieldByName(childEntity, key);
                            diffRow.set("COLUMNNAME", field.getColumnName());
                        } else {
                            diffRow.set("COLUMNNAME", key);
                        }
                        Object newVal = childObj.get(key);
                        if (operation.contains("add")) {
                            diffRow.set("CURRENT_VALUE", newVal);
                        } else {
                            diffRow.set("PREV_VALUE", newVal);
                        }
                        diffRow.set("HISTORYID", r.get("HISTORYID"));
                        dobj.addRow(diffRow);
                    }
                }

                DataAccessUtil.getInstance().add(dobj);
            }
        }
    }

    /**
     * Records this child operation in the parent's history when the parent needs sub-entity
     * history, naming it entity_operation such as task_edit. A parent with a history field gets a
     * history bean built by the child entity's handler and sent by handleHistoryRequest. Otherwise
     * add and delete go to addHistoryForChildOperation and all other operations to
     * addHistoryForChildUpdate with the diff list.
     */
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues,
                                            EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
    {
        if(info != null &&  info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
            Entity parentEntity = info.getParentEntity();
            Field parentHistoryField =EntityFields.getFieldByName(parentEntity, parentEntity.getHistoryField());
            if (parentHistoryField != null) {
                APIHandler handler = info.getParentEntity().getHandlerInstance();
                EntityBeanObject histBean = ((PreDefaultEntityHandler) handler).getHistoryBeanForChildOperation(parentHistoryField, entity.getName() + "_" + operation,
                        APIContext.getLoggedInUserId(), desc, null, null, childDO, partialObj, entityIDMap, historyDiffValues, info);
                if(histBean != null) {
                    InputData inputData = new InputData(histBean, parentHistoryField.getRefEntity(), null);
                    NavigationInfo navInfo = new NavigationInfo(parentEntity, info.getParentId(), parentHistoryField, null);
                    handleHistoryRequest(inputData, navInfo, operation);
                }
            } else {
                // The id map is copied into a new map before this entity's id is added, so the
                // caller's map is left unchanged.
                if(!entityIDMap.containsKey(entity)) {
                    Map tmp = new LinkedHashMap();
                    tmp.putAll(entityIDMap);
                    entityIDMap = tmp;
                    entityIDMap.put(entity.getName(), (Long) id);
                }
                APIHandler handler = info.getParentEntity().getHandlerInstance();
                if(operation.equals("add") || operation.equals("delete")){
                    if(handler instanceof PreDefaultEntityHandler) {
                        ((PreDefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), entity, entity.getName() + "_" + operation,
                                desc, partialObj, childDO, entityIDMap);
                    }
                }
                else{
                    if(handler instanceof PreDefaultEntityHandler){
                        ((PreDefaultEntityHandler)handler).addHistoryForChildUpdate(info.getParentId(), entity, entity.getName() + "_" + operation,
                                desc, historyDiffValues, childDO, entityIDMap, getAdditionalInfoForHistory((Long) id));
                    }
                }
            }
        }
    }

    /**
     * A delete history entry is added at once by an ADD call inside the current transaction; other
     * operations are queued as an ADD sub-request of the current request and run in its
     * sub-request loop.
     */
    public APIRequest handleHistoryRequest(InputData inputData, NavigationInfo navInfo,String operation) throws Exception
    {
        APIRequest request;
        if(operation.equals("delete")) {
            request = APIRequest.getInstance(inputData, navInfo,true,EntityOperation.ADD);
            request.beginNewTxn =false; // as it will be within the same transaction
            APIHandler handler = request.entity.getHandlerInstance();
            handler.handleAPICall(request);
        }
        else{
            request = APIContext.getAPIRequest().addSubRequest(null, inputData,true);
            request.operation = EntityOperation.ADD;
            request.navigationInfo = navInfo;
        }
        return request;
    }

    /**
     * Field-name to FieldDiff map between two DataObjects. Encrypted values are decrypted only for
     * the comparison, the diff keeps stored values; collections with diff enabled are compared as
     * value sets. Other fields are logged and skipped.
     */
    @Deprecated
    protected Map<String, FieldDiff> getFieldDiff(DataObject olddo, DataObject newdo)  throws  Exception
    {
        Map<String,FieldDiff> diffValues = new HashMap<>();
        if(newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);
            for (Field field : list) {

                String fieldName = field.getName();

                if (!field.isCollection() && !field.isDummyColumn()) {
                    Object oldVal = null;
                    if(olddo.containsTable(field.getTableName())) {
                        oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    Object newVal = null;
                    if( newdo.containsTable(field.getTableName())) {
                        newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                    }

                    Object oldValToCheck = oldVal;
                    Object newValToCheck = newVal;

                    if(field.isEncrypted())
                    {
                        if(oldValToCheck != null) {
                            oldValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(oldValToCheck.toString(), field);
                        }
                        if(newValToCheck != null) {
                            newValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(newValToCheck.toString(), field);
                        }
                    }

                    if (APIFrameworkUtil.valueDiffers(oldValToCheck, newValToCheck, field)) {
                        diffValues.put(fieldName, new FieldDiff(fieldName, oldVal, newVal));
                    }

                } else if (field.isCollection() && field.isCollectionDiffEnabled()) {
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    ArrayList oldList = new ArrayList();
                    ArrayList newList = new ArrayList();

                    Row row;
                    Iterator oldIter = olddo.getRows(tableName);
                    while (oldIter.hasNext()) {
                        row = (Row) oldIter.next();
                        oldList.add(row.get(columnName));
                    }

                    Iterator newIter = newdo.getRows(tableName);
                    while (newIter.hasNext()) {
                        row = (Row) newIter.next();
                        newList.add(row.get(columnName));
                    }

                    if (isCollectionValueDiffers(oldList, newList)) {
                        diffValues.put(fieldName, new FieldDiff(fieldName, oldList, newList));
                    }
                } else {
                    LOGGER.log(Level.INFO, "Not calculating diff for {0}", field.getName());
                }
            }
        }
        return diffValues ;
    }
    /**
     * List of FieldDiffs for history, named by field or by column as the entity chooses. HTML
     * fields are left to getDiffForHtmlField. Collections and reference-collection UDF fields give
     * one entry per removed or added value: old [1,2] and new [2,3] give (1 to null) and (null to
     * 3). Scalar UDF values are compared decrypted or as displayed for multi-select, a missing
     * boolean counting as false.
     */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo)  throws  Exception
    {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        if(newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);
            for (Field field : list)
            {
                if (!field.isCollection() && !field.isDummyColumn() && !field.isHtml()) {
                    Object oldVal = null;
                    if(olddo.containsTable(field.getTableName())) {
                        oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    Object newVal = null;
                    if( newdo.containsTable(field.getTableName())) {
                        newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                    }
                    String fieldOrColName = null;

                    if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                        if(entity.isFieldNameInHistoryDiff())
                        {
                            fieldOrColName = field.getName();
                        } else {
                            fieldOrColName = field.getColumnName();
                        }
                        historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));
                    }
                } else if(field.isUDFFieldHolder())
                {
                    Map<String,Field> fields = UDFValueHandler.getDynamicFields(field);
                    for(Map.Entry<String,Field> fieldEntry : fields.entrySet())
                    {
                        Field udfField = fieldEntry.getValue();

                        if(udfField.isCollection() && udfField.getRefEntityName() != null)
                        {
                            List oldValues = new ArrayList();
                            List newValues = new ArrayList();
                            Iterator<Row> rows = olddo.getRows(udfField.getTableName());

                            while(rows.hasNext())
                            {
                                oldValues.add(rows.next().get(udfField.getColumnName()));
                            }

                            rows = newdo.getRows(udfField.getTableName());
                            while(rows.hasNext())
                            {
                                newValues.add(rows.next().get(udfField.getColumnName()));
                            }

                            for(Object temp : oldValues)
                            {
                                if(!newValues.contains(temp))
                                {
                                    historyDiffValues.add(new FieldDiff(udfField.getName(), field.getName(), temp, null));
                                }
                            }

                            for(Object temp : newValues)
                            {
                                if(!oldValues.contains(temp))
                                {
                                    historyDiffValues.add(new FieldDiff(udfField.getName(), field.getName(), null, temp));
                                }
                            }

                        } else {
                            Object oldVal = null;
                            if (olddo.containsTable(udfField.getTableName())) {
                                oldVal = olddo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                            }
                            Object newVal = null;
                            if (newdo.containsTable(udfField.getTableName())) {
                                newVal = newdo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
                            }
                            String fieldOrColName = null;

                            Object oldValToCheck = oldVal;
                            Object newValToCheck = newVal;

                            if (udfField.isEncrypted()) {
                                if (oldValToCheck != null) {
                                    if (FieldType.MULTI_SELECT == udfField.getFieldType()) {
                                        oldValToCheck = FieldType.MULTI_SELECT.getValueToDisplay(oldValToCheck, udfField);
                                    } else {
                                        oldValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(oldValToCheck.toString(), udfField);
                                    }
                                }
                                if (newValToCheck != null) {
                                    if (FieldType.MULTI_SELECT == udfField.getFieldType()) {
                                        newValToCheck = FieldType.MULTI_SELECT.getValueToDisplay(newValToCheck, udfField);
                                    } else {
                                        newValToCheck = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(newValToCheck.toString(), udfField);
                                    }
                                }
                            }else if (oldValToCheck == null && newValToCheck != null && FieldType.BOOLEAN == udfField.getFieldType()){
                                    //a missing old boolean value is compared as false
                                    oldValToCheck = false;
                            }

                            if (APIFrameworkUtil.valueDiffers(oldValToCheck, newValToCheck, field)) {
                                fieldOrColName = ((DynamicField) udfField).getName();
                                historyDiffValues.add(new FieldDiff(fieldOrColName,field.getName(), oldVal, newVal));
                            }
                        }
                    }
                }
                else if (field.isCollection() && !field.isStandaloneCRUD() && field.getTableName() != null && field.getColumnName() != null) {
                    String tableName = field.getTableName();
                    String columnName = field.getColumnName();
                    ArrayList oldList = new ArrayList();
                    ArrayList newList = new ArrayList();

                    Row row;
                    Iterator oldIter = olddo.getRows(tableName);
                    while (oldIter.hasNext()) {
                        row = (Row) oldIter.next();
                        oldList.add(row.get(columnName));
                    }

                    Iterator newIter = newdo.getRows(tableName);
                    while (newIter.hasNext()) {
                        row = (Row) newIter.next();
                        newList.add(row.get(columnName));
                    }
                    String fieldOrColName = null;
                    if(entity.isFieldNameInHistoryDiff())
                    {
                        fieldOrColName = field.getName();
                    } else {
                        fieldOrColName = field.getColumnName();
                    }
                    for(Object temp : oldList)
                    {
                        if(!newList.contains(temp))
                        {
                            historyDiffValues.add(new FieldDiff(fieldOrColName, temp, null));
                        }
                    }

                    for(Object temp : newList)
                    {
                        if(!oldList.contains(temp))
                        {
                            historyDiffValues.add(new FieldDiff(fieldOrColName, null, temp));
                        }
                    }
                }
            }
        }

        return historyDiffValues ;
    }

    /**
     * Adds an entry for each HTML field whose extracted text differs between old and new bean;
     * entries hold the extracted text, not the HTML.
     */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDo, EntityBeanObject newBean,
                                     DataObject newDo,List<FieldDiff> diffForHistory) throws Exception {
        if(oldBean != null && newBean != null){
            List<Field> fields = EntityFields.getHtmlFields(entity);
            for(Field field: fields) {
                    String oldVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(oldBean.optString(field));
                    String newVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(newBean.optString(field));
                    if (!oldVal.equals(newVal)) {
                        diffForHistory.add(new FieldDiff(field.getName(), oldVal, newVal));
                    }
                }
            }
    }
    /**
     * Computes the history diff when the entity or its parent needs history. An entity with a
     * history field queues an ADD history sub-request, except for deletes and edits with no diff.
     * Otherwise rows go into newdo through the private overload. The diff list is returned for
     * parent propagation.
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo
            , DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        Field historyField =EntityFields.getFieldByName(entity, entity.getHistoryField());
        EntityBeanObject partialObj = getPartialFieldsForParentHistory(newdo);
        Long userId = APIContext.getLoggedInUserId();
        List<FieldDiff> historyDiffValues = null;

        if(entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean,olddo,newBean,newdo, historyDiffValues);
        }

        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
        if(entity.isHistoryNeeded()) {
            if (historyField != null && newdo != null) {
                APIRequest apiRequest = APIContext.getAPIRequest();

                if(operation.equals("delete") || (operation.equals("edit") && (historyDiffValues != null && historyDiffValues.isEmpty())))
                {
                    return historyDiffValues;
                }
                EntityBeanObject historyBean = getHistoryBean(historyField, operation,userId, desc, olddo, newdo, null, partialObj, entityIDMap,
                        historyDiffValues);
                InputData inputData = new InputData(historyBean, historyField.getRefEntity(), (Long) null, true);
                APIRequest subRequest = apiRequest.addSubRequest(historyField, inputData, true);
                subRequest.operation = EntityOperation.ADD;
            } else{
                if(newdo != null)
                {
                    return addHistoryForOperation (id, operation, desc, newdo, olddo, entityIDMap, historyDiffValues);
                }
                LOGGER.log(Level.INFO, "no new do may be delete. need to check.");
            }
        }
        return historyDiffValues;
    }





    /**
     * Adds one history row to newdo except for deletes and edits with no diff, then one diff row
     * per FieldDiff when a diff table exists and olddo was given, values formatted for history and
     * linked by HISTORYID; ISENCRYPTED is set when the diff table has that column.
     */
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
                diffRow.set("HISTORYID", r.get("HISTORYID"));

                if (diffField != null) {
                    List<String> columns = diffRow.getColumns();
                    if (columns.contains("ISENCRYPTED")) {
                        diffRow.set("ISENCRYPTED", diffField.isEncrypted());
                    }
                }
                newdo.addRow(diffRow);
            }
        }

        return historyDiffValues;
    }


    /**
     * Diff bean with field, previous_value, current_value and is_encrypted recorded as user-given
     * keys.
     */
    protected EntityBeanObject getDiffBean(Field diffField, String fieldOrColName, String udfHolder, Object oldVal, Object newVal, boolean isEncrypted) throws Exception {
        EntityBeanObject historyDiffBean = EntityBeanObject.getNewBeanObject(diffField.getRefEntity());

        historyDiffBean.trackUserGivenJSONKeys(true);

        historyDiffBean.put("field", fieldOrColName);
        historyDiffBean.put("previous_value", oldVal);
        historyDiffBean.put("current_value", newVal);
        historyDiffBean.put("is_encrypted", isEncrypted);
        historyDiffBean.trackUserGivenJSONKeys(false);

        return historyDiffBean;
    }

    /**
     * History bean with by, operation and description. Diffs from the list are added with holder
     * prefixes, such as udf_fields.txt_cost; or, when that list is missing, enabled child add or
     * delete history lists each partial field of the child as the removed or added value.
     */
    protected EntityBeanObject getHistoryBean(Field historyField, String operation, Long userId, String desc, DataObject oldDo, DataObject newDo, DataObject childDo, EntityBeanObject partialObj, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues) throws Exception {
        Entity history = historyField.getRefEntity();
        EntityBeanObject historyBean = EntityBeanObject.getNewBeanObject(history);

        historyBean.trackUserGivenJSONKeys(true);

        EntityBeanObject userBean = EntityBeanObject.getNewBeanObject(history.getFieldByName("by").getRefEntity());
        userBean.put("id", userId.toString());
        historyBean.put("by", userBean);
        historyBean.put("operation", operation);
        historyBean.put("description", desc);

        historyBean.trackUserGivenJSONKeys(false);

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

    protected boolean isSubEntityHistoryDiffNeeded() {
        return false;
    }

    /**
     * The entity the referring field points to builds the history bean.
     */
    protected EntityBeanObject getHistoryBeanForChildOperation(Field historyField, String operation, Long userId, String desc, DataObject oldDo, DataObject newDo, DataObject childDo, EntityBeanObject partialObj, Map<String, Long> entityIDMap, List<FieldDiff> historyDiffValues, NavigationInfo info) throws Exception {
        APIHandler handler = info.getRefField().getRefEntity().getHandlerInstance();
        return ((PreDefaultEntityHandler) handler).getHistoryBean(historyField, operation, userId, desc, oldDo, newDo, childDo, partialObj, entityIDMap, historyDiffValues);
    }

    /**
     * Finds the field for a history name by field or column name, then among dynamic fields;
     * failures give null.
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
     * Formats a value through its field type; no field or a failure returns the raw value.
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

            JSONObject diffRow = getJSONForDiffRow(fieldOrColName, newVal, oldVal);
            if(diffRow != null) {
                arr.put(diffRow);
            }
        }
        return arr;
    }


    /**
     * Reads the entity's partial fields from the DataObject, skipping those whose table is absent.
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
     * Sets operation, owner, description and time, and ADDITIONAL_INFO as JSON text when given;
     * the other parameters are for overrides.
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
        // Imports take the value of created_date, else created_time, from the input entity JSON,
        // the last key checked deciding; any error or missing value uses the current time.
        try{
            APIRequest apiReq = APIContext.getAPIRequest();
            boolean isImport =  apiReq.requestPolicy.isImport;
            Long time = null;
            if(isImport){
                JSONObject inputJSON = apiReq.inputData.getInputJSON();
                if(inputJSON != null){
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

    /**
     * The first UDF holder containing a dynamic field of that name supplies it.
     */
    private Field getDynamicField(String fieldName) throws Exception {
        List<Field> udfFields = EntityFields.getUDFHolderFields(entity);
        if (udfFields != null) {
            for (Field udfHolder : udfFields) {
                Field udfField = UDFValueHandler.getDynamicField(udfHolder, fieldName);
                if (udfField != null) {
                    return udfField;
                }
            }
        }
        return null;
    }

    /**
     * Diff JSON with field, previous_value and current_value, plus field_key as holder.field for
     * UDF fields. Values are transformed, falling back to the translated value, then the raw
     * value, and the finally blocks always pass them through getPartialDataForHistory. Unknown
     * names keep raw values under the given name.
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

    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal, Row row) throws Exception {
        return getJSONForDiffRow(fieldOrColName, curVal, prevVal);
    }
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception{
        return transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    /**
     * Returns COLUMNNAME, PREV_VALUE and CURRENT_VALUE, decrypting only when the row is flagged
     * encrypted and the name matches no known field. getHistoryJSON also accepts a JSONArray from
     * overrides.
     */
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
        return val == null ? null : String.valueOf(val);
    }




    /**
     * Converts history rows to JSON through getHistoryColumns: by becomes a user object cached per
     * user id, _entity keys become partial referenced objects, time a date-time object. Partial
     * fields of the record are cached per id, ADDITIONAL_INFO keys merged in, errors ignored.
     * Diffs render through transformHistoryDiffRow and getJSONForDiffRow for own operations, and
     * for child operations such as task_edit by the task handler found from the text before the
     * last underscore.
     */
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        Iterator<Row> iter = dob.getRows(historyTable);
        JSONArray list = new JSONArray();
        Map<String,JSONObject> partialDataHolder = new HashMap<>();

        String historyFKColumnName = getHistoryFKColumnName();
        while (iter.hasNext()) {
            Row r = iter.next();
            JSONObject row = new JSONObject();
            String operationName = null;
            Map<String, String> historyCols = getHistoryColumns();
            Iterator<String> hisIter = historyCols.keySet().iterator();
            while (hisIter.hasNext()) {
                String hisField = hisIter.next();
                String colName = historyCols.get(hisField);
                Object val = r.get(colName);
                if (hisField.equals("by")) {
                    if ((historyCols.get("by")).equals(colName)) {
                        long userId = (long) r.get(historyCols.get("by"));
                        if(partialDataHolder.get("user_partial_data"+userId) != null) {
                            val = partialDataHolder.get("user_partial_data"+userId);
                        } else {
                            val = getPartialObjForHistory(dob, historyTable, colName, r, null);
                            partialDataHolder.put("user_partial_data"+userId,(JSONObject) val);
                        }
                    } else {
                        val = getPartialObjForHistory(dob, historyTable, colName, r, null);
                    }
                } else if (hisField.contains("_entity")) {
                    Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(hisField);
                    hisField = APIFrameworkUtil.getFieldNameForHistory(hisField);
                    val = getPartialObjForHistory(dob, historyTable, colName, r, refEntity);
                } else {
                    val = transformHistoryValue(hisField, val);
                }

                if (hisField.equals("operation")) {

                    operationName = (String) val;
                } else if (hisField.equals("time")) {
                    val = APIFrameworkUtil.getDateTimeObject(val);
                }
                if (val != null) {
                    row.put(hisField, val);
                }
            }
            if(partialFields!=null) {
                Long id = (Long) r.get(historyFKColumnName);
                if(partialDataHolder.get(this.entity.getName() + "_" + id) != null)  {
                    row.put(this.entity.getName(),partialDataHolder.get(this.entity.getName() + "_" + id));
                } else {
                    JSONObject tempObj = new JSONObject();
                    
                    for (Field pField : partialFields) {
                        String pFieldTable = pField.getTableName();
                        String pFieldCol = pField.getColumnName();
                        Criteria partialDataCriteria = new Criteria(Column.getColumn(this.entity.getIdentifierField().getTableName(), this.entity.getIdentifierField().getColumnName()), r.get(this.entity.getHistoryFKCol()), QueryConstants.EQUAL);
                        Row pRow = dob.getRow(pFieldTable, partialDataCriteria);
                        if(pRow!=null) {
                            Object tempVal = pRow.get(pFieldCol);
                            tempObj.put(pField.getName(), APIFrameworkUtil.convertDataType(tempVal));
                        }
                    }
                    if (tempObj.length() > 0 ) {
                        row.put(this.entity.getName(), tempObj);
                        partialDataHolder.put(this.entity.getName()+"_"+id, tempObj);
                    }
                }
            }
            try {
                JSONObject additionalInfo = new JSONObject(r.get("ADDITIONAL_INFO").toString());
                Iterator keys = additionalInfo.keys();

                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    row.put(key, additionalInfo.get(key));
                }
            } catch (Exception e) {
            }

            operationName = transformOperationName(operationName, historyDiffDO != null && !historyDiffDO.isEmpty() ? historyDiffDO.getDataObject(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), r.get("HISTORYID"), QueryConstants.EQUAL)) : null);
            row.put("operation", operationName);
            if (historyDiffDO != null && !historyDiffDO.isEmpty()) {

                Iterator<Row> diffiter = historyDiffDO.getRows(hisdiff, r);
                JSONArray diff = null;

                if (!operationName.contains("_add") && !operationName.contains("_edit") && !operationName.contains("_delete")) {
                    diff = new JSONArray();
                    while (diffiter.hasNext()) {
                        Row diffrow = diffiter.next();

                        String colName = (String) diffrow.get("COLUMNNAME");
                        Object prevVal = diffrow.get("PREV_VALUE");
                        Object curVal = diffrow.get("CURRENT_VALUE");

                        List<String> columns = diffrow.getColumns();
                        boolean isEncrypted = false;

                        if (columns.contains("ISENCRYPTED") && diffrow.get("ISENCRYPTED") != null) {
                            isEncrypted = (boolean) diffrow.get("ISENCRYPTED");
                        }

                        Object transformedObj = transformHistoryDiffRow(diffrow, operationName, colName, prevVal, curVal, isEncrypted);

                        if (transformedObj instanceof JSONObject) {

                            JSONObject dr = getJSONForDiffRow(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("CURRENT_VALUE") , ((JSONObject) transformedObj).opt("PREV_VALUE") , diffrow);
                            if(dr != null) {
                                diff.put(dr);
                            }
                        } else if (transformedObj instanceof JSONArray) {
                            JSONArray tempArr = (JSONArray) transformedObj;

                            for (int i = 0; i < tempArr.length(); i++) {
                                JSONObject tempObj = tempArr.getJSONObject(i);
                                JSONObject dr = getJSONForDiffRow( tempObj.getString("COLUMNNAME"), tempObj.opt("CURRENT_VALUE") , tempObj.opt("PREV_VALUE") , diffrow);
                                if(dr != null) {
                                    diff.put(dr);
                                }
                            }
                        }

                    }
                } else {
                    List<FieldDiff> differingValues = new ArrayList<>();
                    while (diffiter.hasNext()) {

                        Row diffrow = diffiter.next();

                        String colName = (String) diffrow.get("COLUMNNAME");
                        Object prevVal = diffrow.get("PREV_VALUE");
                        Object curVal = diffrow.get("CURRENT_VALUE");

                        List<String> columns = diffrow.getColumns();
                        boolean isEncrypted = false;

                        if (columns.contains("ISENCRYPTED") && diffrow.get("ISENCRYPTED") != null) {
                            isEncrypted = (boolean) diffrow.get("ISENCRYPTED");
                        }

                        Object transformedObj = transformHistoryDiffRow(diffrow, operationName, colName, prevVal, curVal, isEncrypted);

                        if (transformedObj instanceof JSONObject) {

                            FieldDiff fDiff = new FieldDiff(((JSONObject) transformedObj).getString("COLUMNNAME"), ((JSONObject) transformedObj).opt("PREV_VALUE"), ((JSONObject) transformedObj).opt("CURRENT_VALUE"));
                            differingValues.add(fDiff);

                        } else if (transformedObj instanceof JSONArray) {

                            JSONArray tempArr = (JSONArray) transformedObj;
                            for (int i = 0; i < tempArr.length(); i++) {
                                JSONObject tempObj = tempArr.getJSONObject(i);
                                FieldDiff fDiff = new FieldDiff(tempObj.getString("COLUMNNAME"), tempObj.opt("PREV_VALUE"), tempObj.opt("CURRENT_VALUE"));
                                differingValues.add(fDiff);
                            }

                        }

                    }

                    int index = operationName.lastIndexOf('_');
                    String childEntityName = operationName.substring(0, index);
                    Entity childEntity = Entity.getByName(childEntityName);

                    if (childEntity != null && childEntity.getHandlerInstance() instanceof PreDefaultEntityHandler) {

                        PreDefaultEntityHandler preDefaultEntityHandler = (PreDefaultEntityHandler) childEntity.getHandlerInstance();
                        diff = preDefaultEntityHandler.getJSONForHistoryDiff(operationName, differingValues);
                    } else {
                        diff = getJSONForHistoryDiff(operationName, differingValues);
                    }
                }

                row.put("diff", diff);
            }
            list.put(transformHistoryJson(row, r));
        }
        return list;
    }

    /**
     * Column used to look up the record's id on a history row.
     */
    protected String getHistoryFKColumnName() {
        return this.entity.getIdentifierField().getColumnName();
    }

    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        return historyJson;
    }

    protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("id", userId);
        return obj;
    }

    /**
     * by gives the user object; other columns find the referenced entity row matching the history
     * row and copy its partial fields as strings. A missing row gives null.
     */
    protected JSONObject getPartialObjForHistory(DataObject dobj, String historyTable, String historyCol, Row historyRow, Entity refEntity) throws Exception {
        JSONObject obj = new JSONObject();
        Map<String, String> historyCols = getHistoryColumns();
        if (historyCols.containsKey("by") && (historyCols.get("by")).equals(historyCol)) {
            Long userId = (Long) historyRow.get(historyCols.get("by"));
            obj = getUserObject(dobj, userId);
        } else {
            Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
            Row row = dobj.getRow(refEntityIdField.getTableName(), historyRow);
            if (row == null) {
                return null;
            }
            List<Field> partialFields = EntityFields.getPartialFields(refEntity);
            for (Field field : partialFields) {
                if (field.getTableName() != null) {
                    Object val = row.get(field.getColumnName());
                    obj.put(field.getName(), val != null ? String.valueOf(val) : val);
                }
            }
        }
        return obj;
    }

    @Deprecated
    protected void modifyHistoryUserQuery(Map historyColumns, SelectQuery query) {
    }

    /**
     * Left-joins each referenced entity of the history keys and selects its partial columns, then
     * lets a subclass change the user part.
     */
    @Deprecated
    protected final void modifyHistoryQuery(SelectQuery query) {
        String historyTable = this.entity.getHistoryTable();
        Map<String, String> historyColumns = getHistoryColumns();
        Iterator<String> iter = historyColumns.keySet().iterator();
        while (iter.hasNext()) {
            String historyField = iter.next();
            Entity refEntity = APIFrameworkUtil.getRefEntityInHistory(historyField);
            if (refEntity != null) {
                Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
                String refEntityMainTable = refEntityIdField.getTableName();
                String[] historyColumn = new String[]{historyColumns.get(historyField)};
                String[] refEntityJoinCol = new String[]{refEntityIdField.getColumnName()};
                Table table = Table.getTable(refEntityMainTable);
                if (!query.getTableList().contains(table)) {
                    query.addJoin(new Join(historyTable, refEntityMainTable, historyColumn, refEntityJoinCol, Join.LEFT_JOIN));
                }
                List<Field> partialFields = EntityFields.getPartialFields(refEntity);
                for (Field field : partialFields) {
                    if (field.getTableName() != null) {
                        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
                    }
                }
            }
        }
        if (historyColumns.containsKey("by")) {
            modifyHistoryUserQuery(historyColumns, query);
        }
    }

    /**
     * Lists history in two queries: first the distinct HISTORYID page with one extra row, sorted
     * by the requested key or HISTORYID descending; then full history, diff and partial rows for
     * those ids. The extra row sets hasMoreRows, and total counts use distinct HISTORYID so diff
     * joins do not repeat ids. Failures give an empty list.
     */
    protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
        EntityMessages messages = new EntityMessages();
        ListResponse response = null;
        try {
            String historyTable = this.entity.getHistoryTable();
            String hisdiff = this.entity.getHistoryDiffTable();
            //Select query for taking historyid alone based on input params
            Field field = EntityFields.getIdentifierField(this.entity);
            List<String> tlist = new ArrayList<>();
            tlist.add(historyTable);
            if ( hisdiff != null && !"".equals(hisdiff) ) {
                tlist.add(hisdiff);
            }
            SelectQuery histIdQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tlist);
            histIdQuery.addSelectColumn(Column.getColumn(historyTable, "HISTORYID").distinct());
            Criteria c = null;
            if (entityId != null) {
                c = new Criteria(Column.getColumn(historyTable, this.entity.getHistoryFKCol()), entityId, QueryConstants.EQUAL);
            }

            Criteria histC = getHistoryFilterCriteria(input, entityId, navigationInfo);
            c = APIFrameworkUtil.mergeCriteria(c, histC);

            if (c != null) {
                histIdQuery.setCriteria(c);
            }
            Range range = getRange(input, true);
            histIdQuery.setRange(range);

            if (input.getSortField() != null) {
                String histColName = getHistoryColmnName(input.getSortField());
                if (histColName != null) {
                    histIdQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, histColName), input.isAscending()));
                }
            } else {
                histIdQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, "HISTORYID"), false));
            }

            List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);
            Iterator<Object[]> idRows = resultObj.iterator();

            if (resultObj.size() == 0) {
                return new ListResponse("history", new JSONArray(), input, messages, 0, false);
            }
            Long[] histIds = new Long[resultObj.size()];
            int i = 0;
            while (idRows.hasNext()) {
                histIds[i++] = Long.parseLong(String.valueOf(idRows.next()[0]));
            }
            Criteria histIDSCriteria = new Criteria(Column.getColumn(historyTable, "HISTORYID"), histIds, QueryConstants.IN);
            tlist.add(field.getTableName());
            SelectQuery histDiffQuery = getHistoryDiffSelectQuery(this.entity);
            histDiffQuery.addSelectColumn(Column.getColumn(historyTable, "*"));
            if (hisdiff != null && !"".equals(hisdiff)) {
                histDiffQuery.addSelectColumn(Column.getColumn(hisdiff, "*"));
            }
            modifyHistoryQuery(histDiffQuery);
            List<Field> partialFields = null;
            if (entityId == null) {
                partialFields = EntityFields.getPartialFields(this.entity);

                for (Field pField : partialFields) {
                    if(!pField.getTableName().equals(field.getTableName())) {
                        tlist.add(pField.getTableName());
                    }
                    histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(), pField.getColumnName()));
                    
                }
            }
            Criteria origCriteria = histDiffQuery.getCriteria();
            origCriteria = APIFrameworkUtil.mergeCriteria(origCriteria, histIDSCriteria);

            if (origCriteria != null) {
                histDiffQuery.setCriteria(origCriteria);
            }

            if (input.getSortField() != null) {
                String histColName = getHistoryColmnName(input.getSortField());
                if (histColName != null) {
                    histDiffQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, histColName), input.isAscending()));
                }
            }
            DataObject dob = DataAccessUtil.getInstance().get(histDiffQuery);

            DataObject historyDiffDO = null;
            if (hisdiff != null && !"".equals(hisdiff)) {
                historyDiffDO = dob;
            }
            JSONArray list = getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
            try {
                LOGGER.log(Level.FINE,"Query : {0, e}",DButilities.getInstance().getSelectQueryAsString(histIdQuery));
                int limit = range.getNumberOfObjects();
                int historyRowCount = list.length();
                boolean hasMoreRows = false;
                if (historyRowCount == limit) {
                    hasMoreRows = true;
                    list.remove(historyRowCount - 1);
                    historyRowCount--;
                }
                response = new ListResponse("history", list, input, messages, historyRowCount, hasMoreRows);
                if (input.getTotalCount()) {
                    long total = getTotalCount(histIdQuery, Column.getColumn(historyTable, "HISTORYID").distinct());
                    response.setTotalCount(total);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(),e);
            }
        } catch (Exception ex) {
            response = new ListResponse("history", new JSONArray(), input, messages, 0, false);
            messages.addFailure(ex);
        }
        return response;
    }

    /**
     * Joins the history table to the entity's base table through the configured join or by the FK
     * column, then the diff table.
     */
    private SelectQuery getHistoryDiffSelectQuery(Entity entity) throws Exception {
        String historyTable = entity.getHistoryTable();
        String historyDiffTable = entity.getHistoryDiffTable();
        Field idField = EntityFields.getIdentifierField(entity);
        String historyFkCol = entity.getHistoryFKCol();
        SelectQuery historyDiffQuery = new SelectQueryImpl(Table.getTable(idField.getTableName()));
        Join historyTableJoin = SDPersonalityUtil.getJoinBetweenTwoTables(idField.getTableName(), historyTable);
        if (historyTableJoin == null) {
            historyDiffQuery.addJoin(new Join(idField.getTableName(), historyTable,
                    new String[]{historyFkCol},
                    new String[]{historyFkCol}, Join.LEFT_JOIN));
        } else {
            historyDiffQuery.addJoin(historyTableJoin);
        }
        if (historyDiffTable != null) {
            historyDiffQuery.addJoin(SDPersonalityUtil.getJoinBetweenTwoTables(historyTable, historyDiffTable));
        }
        return historyDiffQuery;
    }

    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        return null;
    }

    protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception {
        return null;
    }

    /**
     * Set comparison ignoring order and repeats: [1,1,2] and [2,1] do not differ.
     */
    private boolean isCollectionValueDiffers(ArrayList oldList, ArrayList newList) {
        Iterator it = oldList.iterator();
        while (it.hasNext()) {
            Object temp = it.next();
            if (!newList.contains(temp)) {
                return true;
            }
        }

        it = newList.iterator();
        while (it.hasNext()) {
            Object temp = it.next();
            if (!oldList.contains(temp)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hook for entities to restrict the select query by their scoping rules.
     * Does nothing by default.
     */
    public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {

    }

    /**
     * Delegates the call to applyScopingRulesForSelectQuery. Entities that need
     * different scoping for tuple-limit related queries can override this.
     */
    protected void applyScopingRulesForSelectQueryForTupleLimit(SelectQuery query,APIRequest apiRequest) throws Exception {
        applyScopingRulesForSelectQuery(query, apiRequest);
    }

    /**
     * The field name accepts multiple values separated by '.' when the owner is
     * retrieved by walking nested relation entities; the object found at the
     * last level is returned.
     */
    @SuppressWarnings("NonPublicExported")
    protected Object getOwnerOrGroupObject(EntityBeanObject entityObj, String userOrGroupField) throws Exception {
        if (userOrGroupField == null) {
            return null;
        }
        // owner reads a field directly; request.owner on a request bean reads its owner;
        // request.group.id reads the group's id. When a step is missing, the whole dotted text is
        // read as one key.
        int index = userOrGroupField.indexOf(".");
        if (index != -1) //If the ownerField value contains "." it indicates entity are nested into its parent entity
        {
            //Get the first level entity by splitting the userOrGroupField
            String firstEntityName = userOrGroupField.substring(0, index);
            EntityBeanObject first = null;
            if (firstEntityName.equals(entityObj.getEntityOrRelationName())) {
                //It indicates owner field specified is from the same entity
                first = entityObj; //Already have this as root obj
            } else {
                first = (EntityBeanObject) entityObj.opt(firstEntityName);
            }
            if (first != null) {
                //Now check whether the string contains more than one "." if so then handle it
                String secondEntityName = userOrGroupField.substring(index + 1);
                index = secondEntityName.indexOf(".");
                if (index == -1) {
                    //Return the users object by getting object from relation
                    return (EntityBeanObject) first.opt(secondEntityName);
                } else {
                    String second = secondEntityName.substring(0, index);
                    String third = secondEntityName.substring(index + 1); //last string has to be the field which hold user id or group id
                    EntityBeanObject obj2 = (EntityBeanObject) first.opt(second);
                    if (obj2 != null) {
                        return obj2.opt(third);
                    }
                }
            }
        }
        return entityObj.opt(userOrGroupField);
    }

    protected void addOtherPropsToNotify(Long id, EntityBeanObject entityObject, EntityBeanObject notifyJson) throws Exception {

    }

    protected String getNotifyType(String type) {
        return type;
    }

    /**
     * Matches ${name} or dotted paths like ${request.subject}, segments optionally starting with
     * ~, group 2 being the path.
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("(\\$\\{(((\\~?(\\w+))\\.?)+)\\})");

    /**
     * Replaces each placeholder and keeps text between them: names ending in link use
     * generateLink, others getValueToReplace, so Hi ${request.subject} becomes Hi followed by the
     * subject.
     */
    public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {
        StringBuilder sb = new StringBuilder(toReplace.length());
        int prevMatchPosn = 0, matchPosn = 0;
        Matcher matcher = VARIABLE_PATTERN.matcher(toReplace);
        while (matcher.find(prevMatchPosn)) {
            matchPosn = matcher.start();
            if (matchPosn != prevMatchPosn) {
                sb.append(toReplace.substring(prevMatchPosn, matchPosn));
            }
            String colName = matcher.group(2);
            String value = "";
            if (colName.endsWith("link")) {
                value = generateLink(eid, colName, entityObj);
            } else {
                value = getValueToReplace(colName, entityObj, encode);
            }
            sb.append(value);
            prevMatchPosn = matcher.end();
        }
        if (prevMatchPosn != toReplace.length()) {
            sb.append(toReplace.substring(prevMatchPosn));
        }
        return sb.toString();
    }

	
	
	
	/**
	 * Returns value from the given entity object after traversing path
	 * 
	 * @param path array of path
	 * @param pos current index of path
	 * @param field entity field
	 * @param obj entity bean object
	 * @return value to replace
	 */
	protected Object traverse(String[] path, int pos, Field field, JSONObject obj)
	{
		// Follows the path into nested objects; ["requester","name"] over
		// {"requester":{"name":"Ann"}} gives Ann. An array mid-path maps the rest over each
		// element and returns the text of the resulting array, and an empty array gives null.
		Object toRet = null;
		if(path.length > pos)
		{
			toRet = obj.opt( path[pos++] );
			if(toRet != null)
			{
				if(toRet instanceof JSONArray)
				{
					JSONArray tempArr = (JSONArray)toRet;
					if(path.length > pos)
					{
						JSONArray retArr = new JSONArray();
						for(Object tempObj : tempArr)
						{
							retArr.put( traverse(path, pos, field, (JSONObject)tempObj) );
						}
						return (retArr.length() > 0) ? retArr.toString() : null;
					}
					return (tempArr.length() > 0) ? tempArr.toString() : null;
				}
				if(path.length > pos)
				{
					if( toRet instanceof JSONObject )
					{
						toRet = traverse(path, pos, field, (JSONObject)toRet);
					}
				}
			}
		}
		return toRet;
	}
	
	/**
	 * Generates link for given id, field name and associated entity object
	 * 
	 * @param id field id
	 * @param fieldName name of field for which link has to be generated
	 * @param entityObj entity object
	 * @return generated link
	 */
	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj)
	{
		// Empty by default, so link placeholders vanish.
		return "";
	}
	
	/**
	 * Returns value need to be replaced for a given column name and entity object
	 * 
	 * @param colName column name
	 * @param entityObj entity object
	 * @param encode whether the value has to be HTML encoded
	 * @return value to replace
	 */
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception
	{
        // A leading entity name is skipped. Values are transformed for mail and objects reduced to
        // their name. With encode, non-HTML values are HTML-encoded; without, HTML fields become
        // text. Missing values give an empty string.
        String[] cols = colName.split("\\.");
        int pos = 0;
        if( cols[0].equals(this.entity.getName()) )
        {
            pos++;
        }
        Field field = EntityFields.getFieldByAbsoluteName(this.entity, colName);
        
        Object value = traverse(cols, pos, field, entityObj);
        
        if(value != null && value != JSONObject.NULL)
		{
            if(field != null)
            {
                value = entity.getTransformer().getTransformedValueForMail(field, value);
            }
            if(value instanceof JSONObject)
            {
                value = ((JSONObject) value).optString("name");
            }

            if(encode)
			{
                if( field != null && "html".equals(field.getType()) )
                {

                }
				else
                {
                    value = APIFrameworkUtil.encodeHTML(value);
                }
			}
			else if(field != null && "html".equals(field.getType()))
            {
				value = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML( String.valueOf(value) );
			}
        }
        else
        {
            value = "";
        }
		return String.valueOf(value);
	}

	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation)
	{
		populateSystemLog(resultJSON, operation, null);
	}

	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff)
	{
	}

	/**
	 * generate generic syslog information
	 *
	 *
	 * @param resultJSON
	 * @param operation
	 * @param fieldDiff
	 * @return HashMap
	 */
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff)
	{
		// Builds module, sub_module and message. A diff of only the inactive field says marked as
		// deleted or marked as active, such as request with id 7 has been marked as deleted.
		if(resultJSON == null)
		{
			return null;
		}

		HashMap<String, String> sysLogInfo = new HashMap<String, String>();
		sysLogInfo.put("module", this.entity.getSysLogModule());
		sysLogInfo.put("sub_module", this.entity.getName());
		if(fieldDiff == null)
		{
			sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON));
		}
		else
		{
			sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON, fieldDiff));
		}

		if(fieldDiff != null && fieldDiff.size() == 1)
		{
			Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
			if(inactiveField != null && fieldDiff.containsKey(inactiveField.getName()))
			{
				FieldDiff diff = fieldDiff.get(inactiveField.getName());
				boolean inactiveValue = APIFrameworkUtil.getInactiveValueForField(inactiveField.getName());
				if(diff.getNewValue().equals(inactiveValue))
				{
					sysLogInfo.put("message", this.entity.getName() + " with id " + resultJSON.getId() +" has been marked as deleted.");
				}
				else
				{
					sysLogInfo.put("message", this.entity.getName() + " with id " + resultJSON.getId() +" has been marked as active.");
				}
			}
		}

		return sysLogInfo;

	}

	@Override
	protected boolean isTrashable()
	{
		// Not trashable by default, so trash operations fail with 4007.
		return false;
	}

	/**
	 * Checks whether the given entity object is that of a trashed record or not
	 * 
	 * @param ebo EntityBeanObject
	 * 
	 * @return Boolean true it represents a trashed record
	 */
	@Override
	public boolean isTrashedInstance(EntityBeanObject ebo)
	{
		return false;
	}

	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> messages, APIRequest request, boolean moveToTrash) throws Exception
	{
	}

	/**
	 * Validates each id first: it must exist, its trash state must differ from the target, and the
	 * user must be authorized, with listeners run. Then all valid ids go through handleTrash in
	 * one transaction; any failure marks every valid id failed. Successes are reloaded as response
	 * data. Moving an already trashed record fails with 4016, restoring a live one with 4017.
	 */
	private void doTrashOperation(APIRequest request, boolean moveToTrash)
	{
		EntityMessages messages = null;
		DataObject entityDO = null;
		Field idField = EntityFields.getIdentifierField(this.entity);
		NavigationInfo navigationInfo = request.navigationInfo;

		EntityBeanObject beanObj = null;
		Long[] ids = null;
		if(request.isBulkOperation())
		{
			ids = request.inputData.getEntityIDs();
		}
		else
		{
			ids = new Long[] { request.inputData.getEntityId() };
		}
		Map<Long,Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<>();//This map will hold the ebo and it's corresponding DO for entities which had been validated
		Map<Long, EntityMessages> entityMessages = new LinkedHashMap<>();//This map will hold the EntityMessages for all the entities
		for(Long id : ids)
		{
			messages = new EntityMessages(id);
			try
			{
				request.inputData.setCurrentEntityID(id);
				entityDO = getEntityDO(id);
				if(entityDO.isEmpty()){
					throw new SDPAPIException(4001,idField.getName());
				}
				navigationInfo = modifyNavigationInfo(id, request.navigationInfo);
				beanObj = convertToJSON(request, entityDO);
				boolean trashedInstance = isTrashedInstance(beanObj);

				if(!(trashedInstance^moveToTrash) ) //^ is called as xor operator. It should be only (T,F) or (F,T)
				{
					int errorCode = (moveToTrash)?4016:4017;
					throw new SDPAPIException(errorCode);
				}

				AuthInfo authInfo = new AuthInfo(entity, request.operation);
				authInfo.parentInfo = navigationInfo;
				authInfo.referringField = (navigationInfo != null) ? navigationInfo.getRefField() : null;
				authInfo.operationName = request.convenienceOperationName;
				if(!isAuthorized(authInfo, null, beanObj, request))
				{
					throw new SDPAPIException(4002);
				}
				EntityListenerUtil.beforeDBEventListeners(EntityListenerUtil.getEntityEvent(request, null, beanObj, null, messages));
				entityData.put(id,Pair.of(beanObj, entityDO));
			}
			catch (Exception apiex)
			{
				messages.addFailure(apiex);
				LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
			}
			finally{
				entityMessages.put(id, messages);
			}
		}
		try{
			request.beginTxn();
			handleTrash(entityData,entityMessages,request, moveToTrash);
			
			for(Long id : entityData.keySet())
			{
				request.appendEvent(EntityListenerUtil.getEntityEvent(request, null, entityData.get(id).getLeft(), null, messages));
				request.appendQEvent(QEvent.getQEvent(request, null, entityData.get(id).getLeft(),EventType.OPERATION));
			}
			request.commitTxn();
		}
		catch (Exception e){
			for(Long id : entityData.keySet())
			{
				EntityMessages msg = entityMessages.get(id);
				msg.addFailure(e);
			}
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		finally{
			request.endTxn();
		}
		for(Long id : entityData.keySet())
		{
			EntityMessages msg = entityMessages.get(id);
			try{
				if(msg.getFinalStatus().equals(MessageType.SUCCESS))
				{
					EntityBeanObject resultJSON = get(id);
					beanObj = entityData.get(id).getLeft();
					beanObj.merge(resultJSON);
					request.er.setData(resultJSON);
				}
			}
			catch(Exception ex){
				msg.addFailure(ex);
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
		for(Map.Entry<Long, EntityMessages> entry : entityMessages.entrySet())
		{
			EntityMessages msg = entry.getValue();
			if(msg != null)
			{
				request.er.addMessages(msg);
			}
		}
	} 

	@Override
	protected void moveToTrash(APIRequest request)
	{
		doTrashOperation(request, true);
	}

	@Override
	protected void restoreFromTrash(APIRequest request)
	{
		doTrashOperation(request, false);
	}

	@Override
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria)
	{
		return null;
	}

	/**
	 * When no new values are sent but stored ids exist and the entity has an inactive field, an IN
	 * criterion on the stored ids is merged in with mergeCriteria's flag false.
	 */
	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		Criteria toRet = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		if( (thisEntityJSON == null || thisEntityJSON.isEmpty()) && currentValueInDB != null && !currentValueInDB.isEmpty() )
		{
			Field deleted = APIFrameworkUtil.getInactiveField(this.entity);
			if (deleted != null)
			{
				Field identifierField = EntityFields.getIdentifierField(this.entity);
				// 8: IN comparison on the identifier column
				Criteria crit2 = new Criteria( Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), currentValueInDB.toArray(), QueryConstants.IN);
				toRet = APIFrameworkUtil.mergeCriteria(toRet, crit2, false);
			}
		}
		return toRet;
	}
	
	/**
	 * Changes the criteria array in place: value objects with a variable id become the id text,
	 * other values stay.
	 */
	private void TransformFieldCriteria(JSONArray criteriaJSON)
	{
		for(Object obj: criteriaJSON)
		{
			JSONObject critObj = (JSONObject) obj;
			JSONArray valuesArr = critObj.optJSONArray("values");
			JSONArray parsedArray = new JSONArray();
			if(valuesArr!=null && valuesArr.length()>0)
			{
				for(Object valueObj : valuesArr)
				{
					if(valueObj instanceof JSONObject)
					{
						JSONObject valueJSON = (JSONObject)valueObj;
						if(valueJSON.has("id") && APIFrameworkUtil.isVariableRepresentation(valueJSON.getString("id")))
						{
							parsedArray.put(valueJSON.getString("id"));
						}
						else
						{
							parsedArray.put(valueJSON);
						}
					}
					else
					{
						parsedArray.put(valueObj);
					}
				}
				critObj.put("values", parsedArray );
			}
		}
	}
	
	/**
	 * Entity used for rule validation; this entity by default.
	 */
	public Entity getRefferedEntity(EntityBeanObject beanObj)
	{
		return entity;
	}

	/**
	 * Returns the filter to be retained for trash/restore operations.
	 * entities which needs restriction for the trash/restore operation must override this method to return the required filter
	 *
	 * @return filter name
	 *
	 */
	public String getTrashFilterName()
	{
		return "trash";
	}

	//To be overriden by entities for requiring tables to be included
	public List<String> getPreRequisiteTables(String tableName)
	{
		return new ArrayList<>();
	}




    public static enum DefaultOperations {
        /**
         * Parses the operation parameter: under a UDF holder it is the field name with an optional
         * id, as udf_site,15; otherwise it is the referred id. Stored values are read when the
         * parent id is known. Enums return their list, a referred id returns one record, else a
         * listing; a null stored value is cast to Long to use the single-id overload.
         */
        ALLOWED_VALUES {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                AllowedValues er = null;
                Object currentValue = null;

                JSONObject params = apiRequest.inputData.getInputJSON();
                Entity refEntity = null;
                Long refEntityId = null;
                Field referringField = null;
                Long referredEntityId = null;
                Entity referredEntity = null;

                boolean isListOperation = true;
                if (apiRequest.navigationInfo != null) {
                    refEntity = apiRequest.navigationInfo.getParentEntity();
                    refEntityId = apiRequest.navigationInfo.getParentId();
                    referringField = apiRequest.navigationInfo.getRefField();
                    if (referringField.isUDFFieldHolder()) {
                        String[] convenienceOperationParams = apiRequest.convenienceOperationParam.split(",");
                        referringField = UDFValueHandler.getDynamicField(referringField, convenienceOperationParams[0]);
                        if (convenienceOperationParams.length == 2) {
                            referredEntityId = Long.valueOf(convenienceOperationParams[1]);
                            isListOperation = false;
                        }
                    } else if (apiRequest.convenienceOperationParam != null) {
                        referredEntityId = Long.valueOf(apiRequest.convenienceOperationParam);
                        isListOperation = false;
                    }

                    if (refEntityId != null) {
                        currentValue = instance.getCurrentValueInDb(refEntity, referringField, refEntityId, apiRequest);
                    }
                }

                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, isListOperation);
                authInfo.referringField = referringField;
                if (instance.isAuthorized(authInfo, null, null, apiRequest)) {
                    ListInfo input = instance.getListInfo(apiRequest);
                    
                    if (referringField != null && FieldType.ENUM.equals(referringField.getFieldType())) {
                        return new APIResult(instance.getAllowedValuesForField(referringField, input));
                    }
                    if (referredEntityId != null) {
                        return instance.getAllowedValue(refEntity, referringField, refEntityId, referredEntityId, currentValue, apiRequest);
                    }
                    if (currentValue == null) {
                        er = instance.getAllowedValues(refEntity, referringField, refEntityId, params, (Long) currentValue, apiRequest.inputData.listInfoObj);
                    } else {
                        er = instance.getAllowedValues(refEntity, referringField, refEntityId, params, currentValue, apiRequest.inputData.listInfoObj);
                    }
                    return new APIResult(er);
                } else {
                    throw new SDPAPIException(4002);
                }
            }
        },
        /**
         * Authorization gets a temporary bean for the record when there is an id.
         */
        HISTORY {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
                EntityBeanObject bean = null;
                if (apiRequest.entityId != null) {
                    bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
                }
                if (instance.isAuthorized(authInfo, null, bean, apiRequest)) {
                    return new APIResult(instance.handleHistoryGet(instance.getListInfo(apiRequest), apiRequest.inputData.getEntityId(), apiRequest.navigationInfo));
                } else {
                    throw new SDPAPIException(4002);
                }
            }
        },
        ALLOWED_VALUES_FOR_FIELDS {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (instance.isAuthorized(authInfo, null, null, apiRequest)) {
                    return instance.fillAllowedValuesForFields(apiRequest.inputData, apiRequest.er);
                } else {
                    throw new SDPAPIException(4002);
                }
            }
        },
        /**
         * The list info is cast to AggregateInfo for the aggregate overload.
         */
        METRICS {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (instance.isAuthorized(authInfo, null, null, apiRequest)) {
                    return new APIResult(instance.getMetrics((AggregateInfo) instance.getListInfo(apiRequest), apiRequest));
                } else {
                    throw new SDPAPIException(4002);
                }
            }
        },
        GROUP_BY {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (instance.isAuthorized(authInfo, null, null, apiRequest)) {
                    // With no AggregateInfo cast, the ListInfo overload of getMetrics is used. GROUP_BY
                    // has no key in OPERATIONS_MAP, so getOperation never returns it.
                    return new APIResult(instance.getMetrics(instance.getListInfo(apiRequest), apiRequest));
                } else {
                    throw new SDPAPIException(4002);
                }
            }
        },
        /**
         * Client requests get an ETag that also watches UDF field tables when the entity has UDF
         * holders.
         */
        METAINFO {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (instance.isAuthorized(authInfo, null, null, apiRequest)) {
                    EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metainfo");
                    res.setData(instance.getMetaInfoFor(apiRequest));
                    if (apiRequest.requestPolicy.fromClient) {
                        List<Field> udfFields = EntityFields.getUDFHolderFields(apiRequest.entity);
                        List<String> tablesForCacheInvalidation = null;
                        if (udfFields != null && !udfFields.isEmpty()) {
                            tablesForCacheInvalidation = Entity.getByName("udf_field").getAllTables();
                        }
                        res.setETag(ETagStore.getETag((JSONObject) res.getData(), apiRequest.entity.getName(), null, apiRequest.convenienceOperationName, apiRequest.navigationInfo, tablesForCacheInvalidation));
                    }
                    res.addMessages(new EntityMessages());
                    return new APIResult(res);
                } else {
                    throw new SDPAPIException(4002);
                }
            }
        },
        /**
         * Flags are set before the shared trash flow runs.
         */
        RESTORE_FROM_TRASH {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                if (instance.isTrashable()) {
                    apiRequest.isRestoreOperation = true;
                    instance.restoreFromTrash(apiRequest);
                    return new APIResult(apiRequest.er);
                } else {
                    throw new SDPAPIException(4007);
                }
            }
        },
        MOVE_TO_TRASH {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                if (instance.isTrashable()) {
                    apiRequest.isTrashOperation = true;
                    instance.moveToTrash(apiRequest);
                    return new APIResult(apiRequest.er);
                } else {
                    throw new SDPAPIException(4007);
                }
            }
        },
        /**
         * Rejects a record id, checks list authorization like getList, then counts the list query
         * and returns {plural name: count}, the form checkTupleLimit reads.
         */
        TOTAL_COUNT {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                if (apiRequest.inputData.getEntityId() != null) {
                    throw new SDPAPIException(4007);
                }
                if (!apiRequest.isSubRequest() && !apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation) {
                    AuthInfo authInfo = new AuthInfo(apiRequest.entity, EntityOperation.GET);
                    authInfo.isGetList = true;
                    authInfo.parentInfo = apiRequest.navigationInfo;
                    authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
                    apiRequest.authInfo = authInfo;
                    if (!instance.isAuthorized(authInfo, null, null, apiRequest)) {
                        throw new SDPAPIException(4002);
                    }
                }

                ListInfo input = instance.getListInfo(apiRequest);
                NavigationInfo ref = apiRequest.navigationInfo;
                SelectQuery query = instance.getSelectQueryForGetList(input, ref, apiRequest);
                long total = instance.getTotalCount(query);
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_total_count");
                JSONObject data = new JSONObject();
                data.put(instance.getPluralName(ref), total);
                er.setData(data);
                return new APIResult(er);
            }

        },
        /**
         * Client calls with an async entity configured are scheduled there, returning a
         * polling_url; a parameter is refused with 4007. Otherwise export runs directly, creating
         * missing export and list info.
         */
        EXPORT{
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!instance.isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }

                if (apiRequest.requestPolicy.fromClient) {
                    if (apiRequest.convenienceOperationParam != null) {
                        //export operation call with any additional param is not allowed.
                        throw new SDPAPIException(4007);
                    }

                    String asyncAPIEntityName = APIConfiguration.getAsyncAPIEntityName();
                    Entity asyncApi = asyncAPIEntityName != null ? Entity.getByName(asyncAPIEntityName) : null;

                    if (asyncApi != null) {
                        EntityBeanObject entityBeanObject = EntityBeanObject.getNewBeanObject(asyncApi);
                        entityBeanObject.put("requested_url", APIContext.getURIContext().toURIString());
                        entityBeanObject.put("input_data", apiRequest.inputData.getInputJSON());
                        entityBeanObject.put("method", apiRequest.operation.getHttpMethod());

                        InputData inputData = new InputData(entityBeanObject, asyncApi, null);
                        APIRequest asyncAPIRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.ADD);
                        APIHandler apiHandler = asyncApi.getHandlerInstance();
                        apiHandler.handleAPICall(asyncAPIRequest);

                        EntityOrRelationshipResponse entityOrRelationshipResponse = new EntityOrRelationshipResponse("export");
                        EntityMessages entityMessages;

                        if (asyncAPIRequest.er.getFinalStatus() == MessageType.SUCCESS) {
                            entityMessages = new EntityMessages();
                            entityMessages.addLocalizedMesasge(MessageType.SUCCESS, "sdp.api.schedule.success");
                            Long scheduledAPIId = ((EntityBeanObject) asyncAPIRequest.er.getData()).getId();
                            String pollingUrl = APIFrameworkUtil.constructPath(null, asyncApi, scheduledAPIId, "", "", false);
                            entityOrRelationshipResponse.setData(new JSONObject().put("polling_url", pollingUrl));
                        } else {
                            entityMessages = instance.handleExportScheduleError(asyncAPIRequest.er);
                        }

                        entityOrRelationshipResponse.addMessages(entityMessages);
                        apiRequest.er = entityOrRelationshipResponse;
                        return new APIResult(apiRequest.er);
                    }
                }

                ExportInfo exportInfo = apiRequest.inputData.exportInfo;
                ListInfo listInfo = apiRequest.inputData.listInfoObj;

                if (exportInfo == null) {
                    exportInfo = new ExportInfo();
                    apiRequest.inputData.exportInfo = exportInfo;
                }

                if(listInfo == null) {
                    listInfo = new ListInfo();
                    apiRequest.inputData.setListInfo(listInfo);
                }

                return new APIResult(instance.export(apiRequest, listInfo, exportInfo));
            }
        }        ;

        /**
         * trash and restore are aliases of move_to_trash and restore_from_trash.
         */
        public static final Map<String, DefaultOperations> OPERATIONS_MAP;

        static {
            Map<String, DefaultOperations> tempMap = new HashMap<>();
            tempMap.put("allowed_values", ALLOWED_VALUES);
            tempMap.put("history", HISTORY);
            tempMap.put("allowed_values_for_fields", ALLOWED_VALUES_FOR_FIELDS);
            tempMap.put("metrics", METRICS);
            tempMap.put("metainfo", METAINFO);
            tempMap.put("restore_from_trash", RESTORE_FROM_TRASH);
            tempMap.put("move_to_trash", MOVE_TO_TRASH);
            tempMap.put("trash", MOVE_TO_TRASH);
            tempMap.put("restore", RESTORE_FROM_TRASH);
            tempMap.put("_total_count", TOTAL_COUNT);
            tempMap.put("export", EXPORT);
            OPERATIONS_MAP = Collections.unmodifiableMap(tempMap);
        }

        public static DefaultOperations getOperation(String operationName) {
            return OPERATIONS_MAP.get(operationName);
        }

        public abstract APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception;

        /**
         * On redirect the request's entity is switched to the referenced entity for the call and
         * restored in finally.
         */
        public APIResult doOperation(APIRequest apiRequest) throws Exception {
            PreDefaultEntityHandler instance = (PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance();
            apiRequest.navigationInfo = instance.modifyNavigationInfo(apiRequest.entityId, apiRequest.navigationInfo);
            if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                try {
                    apiRequest.entity = apiRequest.navigationInfo.getRefField().getRefEntity();
                    APIHandler entityHandler = apiRequest.entity.getHandlerInstance();
                    return ((PreDefaultEntityHandler) entityHandler).handleOperation(apiRequest);
                } finally {
                    apiRequest.entity = instance.entity;
                }
            }
            return doOperation(apiRequest, instance);
        }
    }

    /**
     * Any validation detail in the failure response is dropped.
     */
    protected EntityMessages handleExportScheduleError(EntityOrRelationshipResponse failureResponse) {
        EntityMessages entityMessages = new EntityMessages();
        entityMessages.addLocalizedMesasge(MessageType.FAILED, "sdp.api.schedule.failed");
        //validation error msg ignored
        return entityMessages;
    }

    /**
     * Formats are looked up in lower case; an unknown one fails with 4001 on export_format.
     */
    private FileFormatProperties getFileFormatProperties(String format) throws SDPAPIException {
        FileFormatProperties fileFormatProperties = APIConfiguration.getFileFormatProperty(format.toLowerCase());
        if (fileFormatProperties == null) {
            throw new SDPAPIException(4001, "export_format");
        }
        return fileFormatProperties;
    }

    /**
     * Loads the converter class from the converter package with an (Entity, OutputStream, List)
     * constructor; class errors give 4004.
     */
    private JSON2NConverter getResultConverter(String resultConverterClass, OutputStream outputStream, List<String> fieldsRequired) throws Exception {
        try {
            resultConverterClass = "com.calvodex.sdpod.v3api.exim.converter." + resultConverterClass;
            return (JSON2NConverter) Class.forName(resultConverterClass).getDeclaredConstructor(Entity.class, OutputStream.class, List.class).newInstance(entity, outputStream, fieldsRequired);
        } catch (ClassNotFoundException | ClassCastException e) {
            LOGGER.log(Level.SEVERE, "invalid converter provided", e);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Display names joined with dots across references, resolving holder and group paths; errors
     * give null.
     */
    public String getDisplayNameForField(String fieldName) {
        Field field;
        try {
            String[] tokens = fieldName.split("\\.", 2);
            field = EntityFields.getFieldByName(entity, tokens[0]);

            if (field.isUDFFieldHolder()) {
                tokens = tokens[1].split("\\.", 2);
                field = UDFValueHandler.getDynamicField(field, tokens[0]);
            } else if (field.isGroupHolder()) {
                tokens = tokens[1].split("\\.", 2);
                field = EntityFields.getFieldFromGroup(entity, field, tokens[0]);
            }

            if(field == null){
                return null;
            }

            if (field.getRefEntityName() != null && tokens.length == 2) {
                APIHandler refHandler = field.getRefEntity().getHandlerInstance();
                if (refHandler instanceof PreDefaultEntityHandler) {
                    return getI18isedDisplayValue(field) + "." + ((PreDefaultEntityHandler) refHandler).getDisplayNameForField(tokens[1]);
                }
            }
            return getI18isedDisplayValue(field);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "error while fetch display value", e);
        }
        return null;
    }

    /**
     * Writes export rows in batches of up to 3000. With a sort, offset ranges come from
     * getRangeForExport; without, rows are ordered by identifier and each batch continues after
     * the last written id, stopping if it does not advance. Rows beyond row_count are not written.
     * row_count 5000 writes 3000 then 2000.
     */
    protected void fetchExportData(APIRequest apiRequest, ListInfo modifiedListInfo, NavigationInfo navigationInfo, ExportInfo exportInfo, JSON2NConverter resultConverter) throws Exception {
        SelectQuery query = getSelectQueryForExport(modifiedListInfo, exportInfo);
        applyScopingRulesForSelectQuery(query, apiRequest);

        Criteria filterCriteria = getFilterCriteria(query, modifiedListInfo, navigationInfo);

        applyEntityScope(query);

        addSelectColumnsToSelectQuery(query, modifiedListInfo);

        Criteria queryCriteria = query.getCriteria();
        queryCriteria = mergeCriteria(queryCriteria, filterCriteria);

        Criteria searchCriteria = getSearchCriteria(modifiedListInfo, query);
        queryCriteria = mergeCriteria(queryCriteria, searchCriteria);

        if (isTrashable()) {
            String filterName = modifiedListInfo.getFilterName();
            Criteria trashCriteria = getCriteriaForTrashEntities(filterName == null || !filterName.equals(getTrashFilterName()));
            queryCriteria = mergeCriteria(queryCriteria, trashCriteria);
        }

        if (queryCriteria != null) {
            query.setCriteria(queryCriteria);
        }

        handleSortField(modifiedListInfo, query);
        addMissingJoins(query);
        int fetched = 0;
        int rowCount = modifiedListInfo.getRowCount();
        boolean hasMoreRows = true;
        boolean isSortPresent = modifiedListInfo.getSortField() != null || (modifiedListInfo.getSortFields() != null && modifiedListInfo.getSortFields().length() > 0);
        Long lastId = null;
        Long prevLastId = null;

        Column idColumn = Column.getColumn(entity.getIdentifierField().getTableName(), entity.getIdentifierField().getColumnName());
        Range range = new Range(0, 3000);

        // Without an explicit sort, page by identifier so each batch continues after the last fetched id
        if (!isSortPresent) {
            List<SortColumn> columns = query.getSortColumns();
            for (SortColumn column : columns) {
                query.removeSortColumn(column);
            }
            query.addSortColumn(new SortColumn(idColumn, true));
            query.setRange(range);
        }

        while (hasMoreRows && fetched < rowCount) {
            JSONArray array;
            if (isSortPresent) {
                range = getRangeForExport(modifiedListInfo, fetched);
                query.setRange(range);
                array = converToJSONArray(apiRequest, query, modifiedListInfo);
            } else {
                if (prevLastId != null && prevLastId.equals(lastId)) {
                    break;
                }
                prevLastId = lastId;

                SelectQuery currentQuery = (SelectQuery) query.deepClone();

                if (lastId != null) {
                    currentQuery.setCriteria(new Criteria(idColumn, lastId, 5).and(currentQuery.getCriteria()));
                }
                array = converToJSONArray(apiRequest, currentQuery, modifiedListInfo);
            }

            int arrayLength = array.length();

            hasMoreRows = arrayLength >= range.getNumberOfObjects();
            fetched += arrayLength;

            if (fetched > rowCount) {
                arrayLength = arrayLength - (fetched - rowCount);
            }
            for (int i = 0; i < arrayLength; i++) {
                EntityBeanObject beanObject = (EntityBeanObject) array.get(i);
                lastId = beanObject.getId();
                resultConverter.convertBeanObject(beanObject);
            }
        }
        modifiedListInfo.setHasMoreRows(hasMoreRows);
    }



    /**
     * Exports to the transient stream_to_write stream or a new file named from the request path,
     * slashes becoming underscores, so requests/5/tasks gives requests_5_tasks plus the format
     * extension. The list info copy is swapped in and restored in finally, and the stream closed.
     * Protected files are zipped.
     */
    public ExportResponse export(APIRequest apiRequest, ListInfo listInfo, ExportInfo exportInfo) throws Exception {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        navigationInfo = modifyNavigationInfo(null, navigationInfo);
        ListInfo modifiedListInfo = modifyListInfo(listInfo, apiRequest, entity.getName());

        ListInfo originalListInfo = apiRequest.inputData.listInfoObj;
        apiRequest.inputData.listInfoObj = modifiedListInfo;

        if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
            APIFrameworkUtil.redirectRequest(apiRequest);
            return (ExportResponse) apiRequest.er;
        }


        if (!apiRequest.isSubRequest() && apiRequest.requestPolicy.fromClient) {
            AuthInfo authInfo = new AuthInfo(entity, EntityOperation.GET, false);
            authInfo.isGetList = true;
            authInfo.parentInfo = apiRequest.navigationInfo;
            apiRequest.authInfo = authInfo;
            if (!isAuthorized(authInfo, null, null, apiRequest)) {
                throw new SDPAPIException(4002);
            }
        }


        String asyncAPIEntityName = APIConfiguration.getAsyncAPIEntityName();
        Entity fileEntity = asyncAPIEntityName != null ? Entity.getByName(asyncAPIEntityName) : null;
        Long fileId = null;
        if (fileEntity == null) {
            fileEntity = apiRequest.entity;
        } else {
            fileId = apiRequest.convenienceOperationParam != null ? Long.parseLong(apiRequest.convenienceOperationParam) : null;
        }

        EntityMessages messages = new EntityMessages();

        ExportResponse response = null;
        OutputStream outputStream = null;
        try {
            ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
            outputStream = (OutputStream) apiRequest.getTransientValue("stream_to_write");
            FileFormatProperties fileFormatProperties = getFileFormatProperties(exportInfo.getResponseFormat());
            if (outputStream == null) {
                String fileName = APIFrameworkUtil.getPath(apiRequest.navigationInfo, apiRequest.entity, apiRequest.entityId);
                if (fileName.isEmpty()) {
                    fileName = "result";
                }
                fileName = fileName.replaceAll("/", "_").replaceAll("^_+", "").replaceAll("_+$", "");
                APIFile apiFile = new APIFile(fileEntity, fileName + "." + fileFormatProperties.getFileExtension()).setEntityId(fileId).setContentType(fileFormatProperties.getFileContentType());
                outputStream = apiInterface.getFileWriteStream(apiFile);
            }
            JSON2NConverter resultConverter = getResultConverter(fileFormatProperties.getResultConverter(), outputStream, modifiedListInfo.getRequiredFields());
            resultConverter.startConversion();
            fetchExportData(apiRequest, modifiedListInfo, navigationInfo, exportInfo, resultConverter);
            listInfo.setHasMoreRows(modifiedListInfo.getHashMoreRows());
            resultConverter.endConversion();
            response = new ExportResponse("export", listInfo, exportInfo, messages);

            if (outputStream instanceof APIFileWriteStream) {
                APIFile resultAPIFile = ((APIFileWriteStream) outputStream).getApiFile();
                if (apiInterface.isFileProtectionNeeded()) {
                    String fileName = resultAPIFile.getFileName().replaceAll("\\.", "_");
                    APIFile zipFile = new APIFile(resultAPIFile.getEntity(), fileName + ".zip").setEntityId(resultAPIFile.getEntityId()).setContentType("application/zip");
                    apiInterface.zipFile(zipFile, Collections.singletonList(resultAPIFile));
                    resultAPIFile = zipFile;
                }
                FileObject resultFile = apiInterface.getFileObject(apiRequest, resultAPIFile);
                response.setResultFile(resultFile);
            }
            apiRequest.er = response;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            response = new ExportResponse("export", listInfo, exportInfo, messages);
            messages.addFailure(ex);
            return response;
        } finally {
            apiRequest.inputData.listInfoObj = originalListInfo;
            if (outputStream != null) {
                outputStream.close();
            }
        }
        return response;
    }

    protected SelectQuery getSelectQueryForExport(ListInfo listInfo, ExportInfo exportInfo) throws Exception {
        if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            return getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(listInfo));
        }
        return getSelectQueryWithoutSelectColumns();
    }

    /**
     * start 20, 3001 fetched and row_count 5000 give Range(3021, 2000): from start plus fetched,
     * up to 3000 remaining plus one.
     */
    private Range getRangeForExport(ListInfo listInfo, int fetched) {
        int from = Math.max(0, listInfo.getStartIndex()) + fetched;
        int rowCountToBeFetched = listInfo.getRowCount() - fetched;
        int limitToFetch = Math.min(3000, rowCountToBeFetched);//limit is 3000.
        return new Range(from, limitToFetch + 1);
    }

    /**
     * Returns the referred record loaded by the hook, with internal fields removed.
     */
    protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception {
        Entity referredEntity = referringField.getRefEntity();
        DataObject dobj = getEntityDOForAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
        EntityBeanObject ebo = get(referredEntityId, dobj);
        apiRequest.er.setData(ebo);
        apiRequest.er.removeInternalFields(referredEntity);
        apiRequest.er.addMessages(new EntityMessages());
        return new APIResult(apiRequest.er);
    }

    protected DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception {
        return getEntityDO(referredEntityId);
    }

    /**
     * Reads the parent's stored value of the field, loading the parent without standalone CRUD
     * fields when absent: single references give an id, collections a list of ids.
     */
    protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId, APIRequest apiRequest) throws Exception {
        Object currentValue = null;
        EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
        if (parentBean == null) {
            parentBean = EntityBeanUtil.getTempObject(referEntity, refEntityId);
        }
        if (!parentBean.has(referringField)) {
            JSONObject inputJSON = new JSONObject();
            Entity parentEntity = Entity.getByName(parentBean.getEntityOrRelationName());
            inputJSON.put("exclude_fields", EntityFields.getStandaloneCrudFields(parentEntity).stream().map(x -> x.getName()).collect(Collectors.toList()));

            APIRequest interReq = APIRequest.getInstance(InputData.getInputDataForCustomOperation(inputJSON, Entity.getByName(parentBean.getEntityOrRelationName()), parentBean.getId()), apiRequest.navigationInfo.getGrandParentInfo(), true, EntityOperation.GET);

            JSONObject full = ((EntityHandler) parentEntity.getHandlerInstance()).get(interReq);
            parentBean.merge(full);
        }

        Object refEntityJSON = parentBean.opt(referringField);
        if (refEntityJSON != null && refEntityJSON != JSONObject.NULL && !referringField.isCollection()) {
            currentValue = ((JSONObject) refEntityJSON).optLong("id");
        } else if (refEntityJSON != null && refEntityJSON != JSONObject.NULL && referringField.isCollection()) {
            for (int i = 0; i < ((JSONArray) refEntityJSON).length(); i++) {
                Long refId = ((JSONArray) refEntityJSON).optJSONObject(i).optLong("id");
                if (currentValue == null && refId != null) {
                    currentValue = new ArrayList<>();
                    ((ArrayList) currentValue).add(refId);
                } else if (refId != null) {
                    ((ArrayList) currentValue).add(refId);
                }
            }
        }
        return currentValue;
    }

    protected List<String> getTableListForMetaInfoCache(String module) {
        return null;//by default, no caching
    }

    /**
     * True when at least one id exists in scope: [1,999] with only 1 existing is true.
     */
    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        try {
            Field idField = EntityFields.getIdentifierField(entity);
            String table = idField.getTableName();
            String columnName = idField.getColumnName();
            if (table == null || columnName == null) {
                return false;
            }
            SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
            Column column = Column.getColumn(table, columnName);
            sq.addSelectColumn(column);
            Criteria crit = new Criteria(column, ids, QueryConstants.IN);
            applyEntityScope(sq);
            sq.setCriteria(crit.and(sq.getCriteria()));

            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            int size = dobj.size(table);
            return size > 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while checking valid entity", e);
        }
        return false;
    }

    /**
     * False, so failed sub-requests raise 4001 without their response JSON.
     */
    public boolean isSubReqErrorMsgNeeded() {
        return false;
    }

    /**
     * Builds search criteria over the entity's global search fields; none configured gives 4001.
     */
    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        Criteria toRet = null;
        if (input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {
            List<Field> gSearchFields = entity.getGlobalSearchFields();
            if (gSearchFields == null) {
                throw new SDPAPIException("Global search is not enabled for this entity", 4001);
            }
            List<Expression> searchExpressions = new ArrayList<Expression>();
            RuleValidator ruleValidator = getRuleValidatorInstance(this.entity, null, null, "g_search_criteria");
            for (Field field : gSearchFields) {
                searchExpressions.addAll(getSearchExpressionsForGlobalSearch(field, field.getName(), input.getGlobalSearchString(), ruleValidator));
            }
            toRet = getSearchCriteriaFromSearchExpressions(searchExpressions, false, query);
        }
        return toRet;
    }

    private Expression fromJSONObject(JSONObject obj, RuleValidator ruleValidator) {
        Expression exp = null;
        try {
            exp = RuleParser.fromJSONObject(obj, ruleValidator);
        } catch (RuleParserException ex) {
            LOGGER.severe(ex.getMessage());
        }
        return exp;
    }

    /**
     * Parses the input for the field type; unparsable input adds nothing. Strings use operator 12
     * when containing *, else 22; numbers use 0; references search name with 12; UDF holders
     * recurse with holder.field names.
     */
    private List<Expression> getSearchExpressionsForGlobalSearch(Field field, String fieldName, String inputString, RuleValidator ruleValidator) throws Exception {
        List<Expression> expressions = new ArrayList<Expression>();
        FieldType fieldType = field.getFieldType();
        JSONObject searchJSON = null;
        Object value = inputString;
        try {
            value = fieldType.valueOf(field, inputString);
        } catch (Exception e) {
            return expressions;//If the provided input is in wrong format then valueOf will throw an exception, which we'll get here. Just return the expressions without adding an expression to it.
        }
        //based on the field type, create the search json object and add it to the expressions list.
        switch (fieldType) {
            case REFERED_FIELD:
            case ATTACHMENT: {
                searchJSON = RuleParser.getCriteriaObject(getFieldNameForSearchExpressionInGlobalSearch(field, fieldName), value, 12);
                expressions.add(fromJSONObject(searchJSON, ruleValidator));
                break;
            }
            case UNKNOWN: {
                if (field.isUDFFieldHolder()) {
                    Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                    for (Map.Entry<String, Field> udfFieldEntry : udfFields.entrySet()) {
                        Field udfField = udfFieldEntry.getValue();
                        expressions.addAll(getSearchExpressionsForGlobalSearch(udfField, field.getName() + "." + udfField.getName(), inputString, ruleValidator));
                    }
                }
                break;
            }
            case I18N_STRING:
            case STRING:
            case EMAIL:
            case HTML: {
                int operator = (value != null && value.toString().contains("*")) ? 12 : 22;
                searchJSON = RuleParser.getCriteriaObject(fieldName, value, operator);
                expressions.add(fromJSONObject(searchJSON, ruleValidator));
                break;
            }
            case LONG:
            case INT:
            case SEQUENCE_NUMBER:
            case FLOAT:
            case DOUBLE:
            case COST:
            case IP_ADDRESS: {
                searchJSON = RuleParser.getCriteriaObject(fieldName, value, 0);
                expressions.add(fromJSONObject(searchJSON, ruleValidator));
                break;
            }
        }
        return expressions;
    }

    protected String getFieldNameForSearchExpressionInGlobalSearch(Field field, String fieldName) {
        return fieldName + ".name";
    }

    /**
     * Runs queued operations and removes each once run, so later calls see only new ones; database
     * errors give 4004.
     */
    private void executePreDBOperations(APIRequest apiRequest) throws SDPAPIException {
        Iterator<Object> dbOperObjs = (ListIterator) apiRequest.getPreDBOperationsIterator();
        try {
            while (dbOperObjs.hasNext()) {
                Object o = dbOperObjs.next();
                if (o instanceof DataObject) {
                    DataAccessUtil.getInstance().update((DataObject) o);
                } else if (o instanceof UpdateQuery) {
                    DataAccessUtil.getInstance().update((UpdateQueryImpl) o);
                } else if (o instanceof DeleteQuery) {
                    DataAccessUtil.getInstance().delete((DeleteQuery) o);
                } else if (o instanceof Criteria) {
                    DataAccessUtil.getInstance().delete((Criteria) o);
                } else if (o instanceof Row) {
                    DataAccessUtil.getInstance().delete((Row) o);
                }
                dbOperObjs.remove();
            }
        } catch (DataAccessException dae) {
            LOGGER.log(Level.SEVERE, dae.getMessage(), dae);
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Collects tuple limits of the referring field (under a parent) and the entity, evaluates each
     * rule on the incoming bean, and for matches counts records by an unauthorized _total_count
     * call, adding one for the new record. A limit exceeded gives 4018 with the stored count;
     * other errors are logged only. Navigation and list info are restored.
     */
    protected final void checkTupleLimit(APIRequest request) throws SDPAPIException {
        String TOTAL_COUNT = "_total_count";
        ListInfo orgListInfo = request.inputData.listInfoObj;
        NavigationInfo origNavInfo = request.navigationInfo;
        try {
            //get parent entity id
            Field refField = origNavInfo != null ? origNavInfo.getRefField() : null;
            Entity parentEntity = origNavInfo != null ? origNavInfo.getParentEntity() : null;
            Long parentEntityId = origNavInfo != null ? origNavInfo.getParentId() : null;

            Entity entity = request.entity;
            EntityBeanObject ebo = request.inputData.getCurrentBeanObject();

            //tuple limits of the ref field (when under a parent) and of the entity itself
            List<TupleProperty> tuplePropertyList = new ArrayList<TupleProperty>();
            if (refField != null && parentEntityId != null && refField.getTuplePropertyList() != null) {
                tuplePropertyList.addAll(refField.getTuplePropertyList());
            }
            if (entity.getTuplePropertyList() != null) {
                tuplePropertyList.addAll(entity.getTuplePropertyList());
            }

            if(tuplePropertyList.isEmpty()){
                return;
            }

            for (TupleProperty tupleProperty : tuplePropertyList) {
                boolean isRuleMatched = true;
                ListInfo totolCountListInfo = new ListInfo();
                //If rule is defined for the tuple limit, then set rule and touple values to check the rule matching before getting total count
                if (tupleProperty.getRule() != null) {
                    Rule rule = tupleProperty.getRule();
                    EntityDOHolder holder = new EntityDOHolder(entity, null, ebo);
                    isRuleMatched = rule.eval(holder);
                    totolCountListInfo.setSearchRule(rule);
                }
                //total count GET will be executed only if rule gets matched...
                if (isRuleMatched) {
                    request.navigationInfo = tupleProperty.isFromRefEntity() ? origNavInfo : null;

                    //get total count of tuples by _total_count API call
                    APIRequest totalCountRequest = APIRequest.getInstance(new InputData(entity, totolCountListInfo), request.navigationInfo, true, EntityOperation.GET);
                    totalCountRequest.setTransientValue("_total_count_subsitution", ebo);
                    totalCountRequest.setTransientValue("forTupleLimit", Boolean.TRUE);
                    totalCountRequest.convenienceOperationName = "_total_count";
                    totalCountRequest.requestPolicy.skipAuthorization = true;
                    entity.getHandlerInstance().handleAPICall(totalCountRequest);

                    APIResult result = totalCountRequest.result;
                    String pluralName = refField != null && tupleProperty.isFromRefEntity() ? refField.getName() : entity.getPluralName();
                    long count = ((JSONObject) result.er.getData()).getLong(pluralName) + 1; //counts the entity of the current request as well

                    if (tupleProperty.isLimitExceeded(count, parentEntity, refField)) {
                        if (tupleProperty.getI18ErrorKey() != null) {
                            throw new SDPAPIException(tupleProperty.getI18ErrorKey(), new Object[]{count - 1}, 4018, (JSONObject) null);
                        } else {
                            throw new SDPAPIException(4018);
                        }
                    }
                }
            }
        } catch (SDPAPIException e) {
            if (e.getErrorCode() == 4018) {
                throw e;
            } else {
                LOGGER.log(Level.SEVERE, "Exception while getting total count of tuples for checking Tuple Limit", e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting total count of tuples for checking Tuple Limit", e);
        } finally {
            request.inputData.listInfoObj = orgListInfo;
            request.navigationInfo = origNavInfo;
        }
    }

    public String getParentColumnName(Field identifierField, String parentTable, String childTable){
        return null;
    }

    protected boolean isHistoryToBeCapturedForDelete(){
        return false;
    }

    /**
     * Exports sort by identifier and collection columns; other lists use handleSortField.
     */
    private void applySortColumn(ListInfo info, SelectQuery selectQuery) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && apiRequest.requestPolicy.export) {
            applySortForExport(selectQuery, info);
        } else {
            handleSortField(info, selectQuery);
        }
    }

    protected SDPAPIConstants.SortOrder getDefaultSortOrder() {
        if (this.entity.getDefaultSortOrder() == null) {
            return SDPAPIConstants.SortOrder.DESC;
        }
        return this.entity.getDefaultSortOrder();
    }

    /**
     * After the requested sort, adds one fallback sort if missing: the first group column, an
     * aggregate first column, or the default sort field with the default order.
     */
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        Column col;
        boolean isAscending = false;
        if (input.getGroupByFields() != null && !input.getGroupByFields().isEmpty()) {
            GroupByClause groupByClause = query.getGroupByClause();
            if (groupByClause == null || groupByClause.getGroupByColumns() == null || groupByClause.getGroupByColumns().isEmpty()) {
                return;
            }
            col = (Column) groupByClause.getGroupByColumns().get(0);
        } else {
            if (!query.getSelectColumns().isEmpty() && query.getSelectColumns().get(0) != null && ((Column) query.getSelectColumns().get(0)).getFunction() > 0) {
                col = (Column) query.getSelectColumns().get(0);
            } else {
                Field defaultSortField = this.entity.getDefaultSortField() != null ? this.entity.getDefaultSortField() : this.entity.getIdentifierField();
                col = getColumn(defaultSortField);
                isAscending = getDefaultSortOrder() == SDPAPIConstants.SortOrder.ASC;
            }
        }
        if (col == null) {
            return;
        }

        boolean isColumnPresent = false;
        List<SortColumn> sortColumns = query.getSortColumns();
        for (SortColumn sortColumn : sortColumns) {
            if (col.equals(sortColumn.getColumn())) {
                isColumnPresent = true;
                break;
            }
        }
        if (!isColumnPresent) {
            query.addSortColumn(new SortColumn(col, isAscending));
        }
    }

    public void applyEntityScope(SelectQuery query) {
    }



	/**
	 * Uses the field when it has a table, else its relational field or the reverse relationship;
	 * none gives an exception.
	 */
	private Field getRefRelationFieldForJoin(Field field) throws Exception 
	{
		if (field.getTableName() != null) 
		{
			return field;
		}
		Field relationalField = field.getRelationalField();
		if(relationalField == null)
		{
			relationalField = EntityFields.getRelationshipField(field.getRefEntity(), field.getEntity());
		}
		if(relationalField == null)
		{
			throw new Exception("no relationship found for this nav info" + field);
		}
		if (relationalField.getTableName() == null) 
		{
			throw new Exception("no relationship found for this field in DB level" + field);
		}
		return relationalField;
	}
	
	/**
	 * Identifier ascending, then each collection reference column ascending, matching the page
	 * token order.
	 */
	private void applySortForExport(SelectQuery selectQuery, ListInfo info) throws Exception
	{
		List<SortColumn> sortColumns = new ArrayList<>(5);
		Field identifierField = entity.getIdentifierField();
		SortColumn sortColumn = new SortColumn(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), true);
		sortColumns.add(sortColumn);
		List<Field> fields = getRequiredFieldsForSelectQuery(info);
		if(fields != null)
		{
			for(Field field : fields)
			{
				if (field.isCollection() && field.getRefEntityName() != null && field.isFieldForListView()) 
				{
					Column column;
					Field refIdField = (field).getRefEntity().getIdentifierField();
					if (Objects.equals(field.getTableName(), refIdField.getTableName()) && Objects.equals(field.getAddRefEntity(), "after")) 
					{
						String refAlias = field.getName() + "_" + refIdField.getTableName();
						String columnName = getReferringColumnName(field);
						column = Column.getColumn(refAlias, columnName);
					} 
					else 
					{
						column = Column.getColumn(field.getTableName(), field.getColumnName());
					}
					sortColumns.add(new SortColumn(column, true));
				}
			}
		}
		selectQuery.addSortColumns(sortColumns);
	}
	
	/**
	 * Built from the last column backward: with columns id and tag the criteria is (id 4 v0) AND
	 * ((id 5 v0) OR (tag 5 v1)).
	 */
	private Criteria getTupleCriteriaForPageToken(List<Column> columns,List<Long> values) throws Exception
	{
		int length = columns.size();
		Criteria criteria = new Criteria(columns.get(length - 1), values.get(length - 1), 5);
		for(int i = length - 2; i >= 0; i--)
		{
			criteria = new Criteria(columns.get(i), values.get(i), 5).or(criteria);
			criteria = new Criteria(columns.get(i), values.get(i), 4).and(criteria);
		}
		return criteria;
	}
	
	/**
	 * Decrypts the token to JSON of the last row's id and collection ids, in the same order as the
	 * export sort.
	 */
	private Criteria getPageTokenCriteria(ListInfo exportInfo) throws Exception
	{
		Criteria criteria = null;
		if(exportInfo.getPageToken() != null)
		{
			String pageToken = exportInfo.getPageToken();
			String idAsString = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(pageToken, null);
			JSONObject ids = new JSONObject(idAsString);
			Object idValue = ids.get(entity.getName());
			idValue = JSONObject.NULL.equals(idValue) ? null : idValue;
			Field idField = entity.getIdentifierField();
			List<Column> columns = new LinkedList<>();
			List<Long> values = new LinkedList<>();
			columns.add(0, Column.getColumn(idField.getTableName(), idField.getColumnName()));
			values.add(0, (Long)idValue);
			List<Field> fields = getRequiredFieldsForSelectQuery(exportInfo);
			if(fields != null)
			{
				for(Field field : fields)
				{
					if (field.isCollection() && field.getRefEntityName() != null && field.isFieldForListView()) 
					{
						Column column;
						Field refIdField = (field).getRefEntity().getIdentifierField();
						if (Objects.equals(field.getTableName(), refIdField.getTableName()) && Objects.equals(field.getAddRefEntity(), "after"))
						{
							String refAlias = field.getName() + "_" + refIdField.getTableName();
							String columnName = getReferringColumnName(field);
							column = Column.getColumn(refAlias, columnName);
						} 
						else 
						{
							column = Column.getColumn(field.getTableName(), field.getColumnName());
						}
						String fieldName = field.getName();
						fieldName = field.isUDFFieldHolder() ? ((DynamicField)field).getUdfHolder().getName() + "."+ fieldName: fieldName;
						fieldName = field.getGroup() != null ?  field.getGroup() + "." + fieldName : fieldName;
						idValue = ids.get(fieldName);
						idValue = JSONObject.NULL.equals(idValue) ? null : idValue;
						columns.add(column);
						values.add((Long)idValue);
					}
				}
			}
			criteria = getTupleCriteriaForPageToken(columns, values);
		}
		return criteria;
	}
	
	/**
	 * Only for exports with more rows than row_count: encrypts ids of the last kept row, as
	 * {"request":3000}.
	 */
	private String getNextPageToken(JSONArray rows, ListInfo exportInfo) throws Exception
	{
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null && apiRequest.requestPolicy.export && rows.length() > exportInfo.getRowCount())
		{
			JSONObject ids = new JSONObject();
			EntityBeanObject lastBean = (EntityBeanObject) rows.get(rows.length() - 2);
			List<Field> fields = getRequiredFieldsForSelectQuery(exportInfo);
			if(fields != null)
			{
				for(Field field : fields)
				{
					if (field.isCollection() && field.getRefEntityName() != null && field.isFieldForListView()) 
					{
						
						JSONObject bean = lastBean;
						String fieldName = field.getName();
						if(field.isUDFFieldHolder())
						{
							fieldName = ((DynamicField)field).getUdfHolder().getName() + "." + fieldName;
							bean = bean.optJSONObject(((DynamicField)field).getUdfHolder().getName());
						}
						if(field.getGroup() != null)
						{
							fieldName = field.getGroup() + "." + fieldName;
							bean = bean.optJSONObject(field.getGroup());
						}
						bean = JSONObject.NULL.equals(bean) ? null : bean.optJSONObject(field.getName());
						ids.put(fieldName, JSONObject.NULL.equals(bean) ? null : ((EntityBeanObject)Objects.requireNonNull(bean)).getId());
					}
				}
			}
			ids.put(entity.getName(), lastBean.getId());
			return ApiInterfaceUtil.getApiInterfaceImpl().encrypt(ids.toString(), null);
		}
		return null;
	}
	
	public void applyEntityScopeForReferEntityDelete(SelectQuery query) 
	{
		applyEntityScope(query);
	}
	
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException 
	{
		EntityHandler handler = (EntityHandler) entityForRule.getHandlerInstance();
		return new EntityRuleValidator (((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean), currentBean, ruleContext);
	}
	
	public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean) throws SDPAPIException 
	{
		EntityHandler handler = (EntityHandler) entityForRule.getHandlerInstance();
		return new EntityRuleValidator (((PreDefaultEntityHandler)handler).getRefferedEntity(currentBean), currentBean);
	}
	
	/**
	 * Only API exceptions reach the deprecated hook.
	 */
	protected void handleError(APIRequest apiRequest, Exception exception)
	{
		if(exception instanceof SDPAPIException) 
		{
			handleError(apiRequest, (SDPAPIException)exception);
		}
	}
	
	@Deprecated
	protected void handleError(APIRequest apiRequest, SDPAPIException exception)
	{}
	
	protected Column getTranslatedColumn(Entity entity, Field field) throws Exception 
	{
		return null;
	}
	
	protected Object getTranslatedValueForHistory(Field field,Object value) throws Exception
	{
		return null;
	}
	
	public Boolean isUpdateOperationNeededForAddRefEntityBefore()
	{
		return true;
	}

	public Field getFieldForJSONRuleConstruction(Entity entityFromURIParseResult, String param) throws Exception 
	{
		return null;
	}
	
	protected Column getCriteriaColumnForField(Field field) throws Exception
	{
		return Column.getColumn(field.getTableName(), field.getColumnName());
	}
	
	protected Object getPartialDataOfDeletedRecord(Entity entityObj, Object entityId) throws Exception
	{
		return entityId;
	}
	
	/**
	 * Id lists: a matching temp is kept, else rebuilt in id order with deleted-record data for
	 * missing ids, so [4,9] with temp [{"id":4}] adds 9's fallback. Other values use temp or raw,
	 * numeric references going through getPartialDataOfDeletedRecord.
	 */
	protected Object getPartialDataForHistory(Field diffField, Object value, Object temp) throws Exception
	{
		if(value instanceof List)
		{
			List<Long> ids = new ArrayList<>();
			for(Object id : (List<?>) value)
			{
				if(id instanceof Long)
				{
					ids.add((Long) id);
				}
			}
			if(!ids.isEmpty())
			{
				JSONArray partialDataArr = temp instanceof JSONArray ? (JSONArray) temp : new JSONArray();
				if(ids.size() == partialDataArr.length())
				{
					return temp;
				}
				else
				{
					JSONArray resultArr = new JSONArray();
					HashMap<Long, JSONObject> idToObject = new HashMap<>();
					for(int i=0; i<partialDataArr.length(); i++)
					{
						JSONObject partialData = partialDataArr.getJSONObject(i);
						idToObject.put(partialData.getLong("id"), partialData);
					}
					for(Long id : ids)
					{
						JSONObject partialData = idToObject.get(id);
						if(partialData != null)
						{
							resultArr.put(partialData);
						}
						else
						{
							Entity refEntity = diffField.getRefEntity();
							Object partialDataObj = ((PreDefaultEntityHandler)refEntity.getHandlerInstance()).getPartialDataOfDeletedRecord(refEntity, id);
							resultArr.put(partialDataObj);
						}
					}
					return resultArr;
				}
			}
			else
			{
				return temp;
			}
		}
		else
		{
			if(temp==null && value!=null)
			{
				temp = value;
			}
			if(temp!=null)
			{
				if(FieldType.REFERED_FIELD.equals(diffField.getFieldType()) && temp.toString().matches("\\d+"))
				{
					Entity refEntity = diffField.getRefEntity();
					temp = ((PreDefaultEntityHandler)refEntity.getHandlerInstance()).getPartialDataOfDeletedRecord(refEntity, temp);
				}
				value = temp;
			}
		}
		return value;
	}
		

}
