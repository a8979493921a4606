package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.exim.ExportInfo;
import com.calvodex.sdpod.v3api.exim.ExportResponse;
import com.calvodex.sdpod.v3api.exim.FileFormatProperties;
import com.calvodex.sdpod.v3api.exim.converter.JSON2NConverter;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.io.APIFile;
import com.calvodex.sdpod.v3api.io.APIFileWriteStream;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    public ExportResponse export(APIRequest apiRequest, ListInfo listInfo, ExportInfo exportInfo) throws Exception {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        navigationInfo = modifyNavigationInfo(null, navigationInfo);
        ListInfo modifiedListInfo = modifyListInfo(listInfo, apiRequest, entity.getName());

        ListInfo originalListInfo = apiRequest.inputData.listInfoObj;
        // The modified list info stays on the shared input only for the rest of this export.
        apiRequest.inputData.listInfoObj = modifiedListInfo;

        if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
            APIFrameworkUtil.redirectRequest(apiRequest);
            return (ExportResponse) apiRequest.er;
        }


        // Only top-level client requests are checked. Sub-requests and internal calls skip
        // authorization.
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
            // A convenience parameter that isn't numeric throws NumberFormatException here, before
            // the try block.
            fileId = apiRequest.convenienceOperationParam != null ? Long.parseLong(apiRequest.convenienceOperationParam) : null;
        }

        EntityMessages messages = new EntityMessages();

        ExportResponse response = null;
        OutputStream outputStream = null;
        try {
            ApiInterface apiInterface = ApiInterfaceUtil.getApiInterfaceImpl();
            // A stream supplied by the caller is written to directly, and no file is created.
            outputStream = (OutputStream) apiRequest.getTransientValue("stream_to_write");
            FileFormatProperties fileFormatProperties = getFileFormatProperties(exportInfo.getResponseFormat());
            if (outputStream == null) {
                String fileName = APIFrameworkUtil.getPath(apiRequest.navigationInfo, apiRequest.entity, apiRequest.entityId);
                if (fileName.isEmpty()) {
                    fileName = "result";
                }
                // The path becomes a flat file name. For example, "/a/b/" turns into "_a_b_" and
                // then "a_b".
                fileName = fileName.replaceAll("/", "_").replaceAll("^_+", "").replaceAll("_+$", "");
                APIFile apiFile = new APIFile(fileEntity, fileName + "." + fileFormatProperties.getFileExtension()).setEntityId(fileId).setContentType(fileFormatProperties.getFileContentType());
                outputStream = apiInterface.getFileWriteStream(apiFile);
            }
            JSON2NConverter resultConverter = getResultConverter(fileFormatProperties.getResultConverter(), outputStream, modifiedListInfo.getRequiredFields());
            resultConverter.startConversion();
            fetchExportData(apiRequest, modifiedListInfo, navigationInfo, exportInfo, resultConverter);
            // The response is built on the caller's list info, so the more-rows flag is copied
            // back from the modified one.
            listInfo.setHasMoreRows(modifiedListInfo.getHashMoreRows());
            resultConverter.endConversion();
            response = new ExportResponse("export", listInfo, exportInfo, messages);

            if (outputStream instanceof APIFileWriteStream) {
                APIFile resultAPIFile = ((APIFileWriteStream) outputStream).getApiFile();
                if (apiInterface.isFileProtectionNeeded()) {
                    // Dots are replaced so the zip name keeps the original extension inside it,
                    // for example "a_b.csv" becomes "a_b_csv.zip".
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
            // A failure does not propagate. The caller gets a normal response whose messages carry
            // the failure.
            response = new ExportResponse("export", listInfo, exportInfo, messages);
            messages.addFailure(ex);
            return response;
        } finally {
            // This runs even after a failure, so the caller's list info is restored and the stream
            // is closed.
            apiRequest.inputData.listInfoObj = originalListInfo;
            if (outputStream != null) {
                outputStream.close();
            }
        }
        return response;
    }

    protected SelectQuery getSelectQueryForExport(ListInfo listInfo, ExportInfo exportInfo) throws Exception {
        // With dynamic joins, only the columns required by the list info are selected.
        if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            return getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(listInfo));
        }
        return getSelectQueryWithoutSelectColumns();
    }

    private Range getRangeForExport(ListInfo listInfo, int fetched) {
        int from = Math.max(0, listInfo.getStartIndex()) + fetched;
        int rowCountToBeFetched = listInfo.getRowCount() - fetched;
        // Each call fetches at most 3000 rows, starting after the rows already fetched. A negative
        // start index counts as 0. For example, start 10, fetched 3000 and row count 5000 give
        // from 3010 and a limit of 2000.
        int limitToFetch = Math.min(3000, rowCountToBeFetched);//limit is 3000.
        // One row beyond the limit is requested, so the range holds limit + 1 rows (2001 in the
        // example above).
        return new Range(from, limitToFetch + 1);
    }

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

    protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId, APIRequest apiRequest) throws Exception {
        Object currentValue = null;
        EntityBeanObject parentBean = apiRequest.navigationInfo.getParentBean();
        // If the parent bean lacks the field, the parent is fetched without its standalone CRUD
        // fields and merged in before the field is read.
        if (!parentBean.has(referringField)) {
            JSONObject inputJSON = new JSONObject();
            Entity parentEntity = Entity.getByName(parentBean.getEntityOrRelationName());
            inputJSON.put("exclude_fields", EntityFields.getStandaloneCrudFields(parentEntity).stream().map(x -> x.getName()).collect(Collectors.toList()));

            APIRequest interReq = APIRequest.getInstance(InputData.getInputDataForCustomOperation(inputJSON, Entity.getByName(parentBean.getEntityOrRelationName()), parentBean.getId()), apiRequest.navigationInfo.getGrandParentInfo(), true, EntityOperation.GET);

            JSONObject full = ((EntityHandler) parentEntity.getHandlerInstance()).get(interReq);
            parentBean.merge(full);
        }

        Object refEntityJSON = parentBean.opt(referringField);
        // A single reference yields its id. org.json's optLong gives 0 when "id" is missing.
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
        // Returning null disables caching. Subclasses return table names to enable it.
        return null;//by default, no caching
    }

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
            // The identifiers are matched as one criterion. The scope criteria added by
            // applyEntityScope are then ANDed onto it.
            Criteria crit = new Criteria(column, ids, 8);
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

    public boolean isSubReqErrorMsgNeeded() {
        return false;
    }

    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        Criteria toRet = null;
        // A null or empty search string means no global search criteria, and null is returned.
        if (input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {
            List<Field> gSearchFields = entity.getGlobalSearchFields();
            // Search strings are rejected for entities that have no global search fields.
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

    /**
     * Returns null when the JSON can't be parsed. The parse error is only logged.
     */
    private Expression fromJSONObject(JSONObject obj, RuleValidator ruleValidator) {
        Expression exp = null;
        try {
            exp = RuleParser.fromJSONObject(obj, ruleValidator);
        } catch (RuleParserException ex) {
            LOGGER.severe(ex.getMessage());
        }
        return exp;
    }

    private List<Expression> getSearchExpressionsForGlobalSearch(Field field, String fieldName, String inputString, RuleValidator ruleValidator) throws Exception {
        List<Expression> expressions = new ArrayList<Expression>();
        FieldType fieldType = field.getFieldType();
        JSONObject searchJSON = null;
        Object value = inputString;
        try {
            // The search string is converted to each field's type. Fields it can't be parsed for
            // are skipped rather than failing the search.
            value = fieldType.valueOf(field, inputString);
        } catch (Exception e) {
            return expressions;//If the provided input is in wrong format then valueOf will throw an exception, which we'll get here. Just return the expressions without adding an expression to it.
        }
        //based on the field type, create the search json object and add it to the expressions list.
        switch (fieldType) {
            case REFERED_FIELD:
            case ATTACHMENT: {
                // Referenced and attachment fields are searched by the name of the referred
                // record. Subclasses may change the path.
                searchJSON = RuleParser.getCriteriaObject(getFieldNameForSearchExpressionInGlobalSearch(field, fieldName), value, 12);
                expressions.add(fromJSONObject(searchJSON, ruleValidator));
                break;
            }
            case UNKNOWN: {
                if (field.isUDFFieldHolder()) {
                    Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                    for (Map.Entry<String, Field> udfFieldEntry : udfFields.entrySet()) {
                        Field udfField = udfFieldEntry.getValue();
                        // UDF fields are searched under the holder's name, as "holder.udf", with
                        // the raw input string converted again for each field's type.
                        expressions.addAll(getSearchExpressionsForGlobalSearch(udfField, field.getName() + "." + udfField.getName(), inputString, ruleValidator));
                    }
                }
                break;
            }
            case I18N_STRING:
            case STRING:
            case EMAIL:
            case HTML: {
                // An asterisk in the value selects a different operator than plain text.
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

    private void executePreDBOperations(APIRequest apiRequest) throws SDPAPIException {
        // Each operation is removed once it has run. After a DataAccessException, the failed one
        // and those after it stay queued. Objects of other types are removed without any action.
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
            // Only DataAccessException is mapped to 4004. Other exceptions pass through unchanged.
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Throws 4018 when creating this tuple would exceed a limit on the entity or on its ref field
     * under the parent.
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
            // Ref field limits apply only when the request sits under a parent with a known id.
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
                    // The rule is checked against the incoming bean. The same rule then filters
                    // the count, so only matching tuples are counted.
                    EntityDOHolder holder = new EntityDOHolder(entity, null, ebo);
                    isRuleMatched = rule.eval(holder);
                    totolCountListInfo.setSearchRule(rule);
                }
                //total count GET will be executed only if rule gets matched...
                if (isRuleMatched) {
                    // Limits from the ref entity are counted under the parent, and the others
                    // across the whole entity. The shared request field is changed here and put
                    // back in the finally block.
                    request.navigationInfo = tupleProperty.isFromRefEntity() ? origNavInfo : null;

                    //get total count of tuples by _total_count API call
                    APIRequest totalCountRequest = APIRequest.getInstance(new InputData(entity, totolCountListInfo), request.navigationInfo, true, EntityOperation.GET);
                    totalCountRequest.setTransientValue("_total_count_subsitution", ebo);
                    totalCountRequest.setTransientValue("forTupleLimit", Boolean.TRUE);
                    totalCountRequest.convenienceOperationName = "_total_count";
                    // The count must not depend on what the current user may see, so authorization
                    // is skipped for this internal request.
                    totalCountRequest.requestPolicy.skipAuthorization = true;
                    entity.getHandlerInstance().handleAPICall(totalCountRequest);

                    APIResult result = totalCountRequest.result;
                    // The count's result key is the ref field name when counting under a parent,
                    // and the entity's plural name otherwise.
                    String pluralName = refField != null && tupleProperty.isFromRefEntity() ? refField.getName() : entity.getPluralName();
                    // The stored count gets 1 added for the tuple this request is creating. The
                    // error message shows count - 1, which is the number that already exist.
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
            // Only a limit breach (4018) reaches the caller. Any other failure while counting is
            // logged and ignored, so the request goes on unchecked.
            if (e.getErrorCode() == 4018) {
                throw e;
            } else {
                LOGGER.log(Level.SEVERE, "Exception while getting total count of tuples for checking Tuple Limit", e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting total count of tuples for checking Tuple Limit", e);
        } finally {
            // This runs on every path, including the early return for no limits, so the caller
            // always gets back its own list info and navigation.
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

    private void applySortColumn(ListInfo info, SelectQuery selectQuery) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Export requests use the export sort instead of the usual sort handling.
        if (apiRequest != null && apiRequest.requestPolicy.export) {
            applySortForExport(selectQuery, info);
        } else {
            handleSortField(info, selectQuery);
        }
    }

    protected SDPAPIConstants.SortOrder getDefaultSortOrder() {
        if (this.entity.getDefaultSortOrder() == null) {
            // Entities with no configured order sort descending.
            return SDPAPIConstants.SortOrder.DESC;
        }
        return this.entity.getDefaultSortOrder();
    }

    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        super.handleSortField(input, query);
        Column col;
        boolean isAscending = false;
        // With grouping, the sort uses the first group-by column. Without group-by columns,
        // nothing is added.
        if (input.getGroupByFields() != null && !input.getGroupByFields().isEmpty()) {
            GroupByClause groupByClause = query.getGroupByClause();
            if (groupByClause == null || groupByClause.getGroupByColumns() == null || groupByClause.getGroupByColumns().isEmpty()) {
                return;
            }
            col = (Column) groupByClause.getGroupByColumns().get(0);
        } else {
            // An aggregate as the first select column is sorted on directly.
            if (!query.getSelectColumns().isEmpty() && query.getSelectColumns().get(0) != null && ((Column) query.getSelectColumns().get(0)).getFunction() > 0) {
                col = (Column) query.getSelectColumns().get(0);
            } else {
                // Otherwise the sort falls back to the default sort field or the identifier. Only
                // this case honours the default order. The other two cases always sort descending.
                Field defaultSortField = this.entity.getDefaultSortField() != null ? this.entity.getDefaultSortField() : this.entity.getIdentifierField();
                col = getColumn(defaultSortField);
                isAscending = getDefaultSortOrder() == SDPAPIConstants.SortOrder.ASC;
            }
        }
        if (col == null) {
            return;
        }

        // The sort column is added only once, since super.handleSortField may already have added
        // it.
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

}
