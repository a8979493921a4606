package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AggregateInfo;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.exim.ExportInfo;
import com.calvodex.sdpod.v3api.exim.FileFormatProperties;
import com.calvodex.sdpod.v3api.exim.converter.JSON2NConverter;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    public static enum DefaultOperations {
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
                        // For a UDF holder the parameter is "<udf field>" or "<udf field>,<id>".
                        // Only exactly two parts select a single value; any other count stays a
                        // list operation.
                        String[] convenienceOperationParams = apiRequest.convenienceOperationParam.split(",");
                        referringField = UDFValueHandler.getDynamicField(referringField, convenienceOperationParams[0]);
                        if (convenienceOperationParams.length == 2) {
                            referredEntityId = Long.valueOf(convenienceOperationParams[1]);
                            isListOperation = false;
                        }
                    } else if (apiRequest.convenienceOperationParam != null) {
                        // For other fields the whole parameter must parse as a Long id.
                        // Non-numeric text makes Long.valueOf throw NumberFormatException.
                        referredEntityId = Long.valueOf(apiRequest.convenienceOperationParam);
                        isListOperation = false;
                    }

                    if (refEntityId != null) {
                        currentValue = instance.getCurrentValueInDb(refEntity, referringField, refEntityId, apiRequest);
                    }
                }

                // The list flag computed above decides whether authorization is checked as a list
                // read or a single-value read.
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, isListOperation);
                authInfo.referringField = referringField;
                if (instance.isAuthorized(authInfo, null, null, apiRequest)) {
                    ListInfo input = instance.getListInfo(apiRequest);
                    
                    // Enum fields are answered from the field's own values before the referred id
                    // is looked at, so an id given for an enum field is ignored.
                    if (referringField != null && FieldType.ENUM.equals(referringField.getFieldType())) {
                        return new APIResult(instance.getAllowedValuesForField(referringField, input));
                    }
                    if (referredEntityId != null) {
                        return instance.getAllowedValue(refEntity, referringField, refEntityId, referredEntityId, currentValue, apiRequest);
                    }
                    if (currentValue == null) {
                        // The cast on a null value makes the compiler pick the overload whose
                        // current value is a Long. A non-null value goes to the overload taking
                        // the Object.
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
        HISTORY {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
                EntityBeanObject bean = null;
                // A temporary bean exists only when an entity id is present, so authorization can
                // look at that record. Without an id it sees null.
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
        METRICS {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (instance.isAuthorized(authInfo, null, null, apiRequest)) {
                    // METRICS needs getListInfo to return an AggregateInfo, or the cast throws
                    // ClassCastException.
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
                    // The ListInfo cast selects the other getMetrics overload. GROUP_BY has no key
                    // in OPERATIONS_MAP, so getOperation never returns it.
                    return new APIResult(instance.getMetrics((ListInfo) instance.getListInfo(apiRequest), apiRequest));
                } else {
                    throw new SDPAPIException(4002);
                }
            }
        },
        METAINFO {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (instance.isAuthorized(authInfo, null, null, apiRequest)) {
                    EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metainfo");
                    res.setData(instance.getMetaInfoFor(apiRequest));
                    // An ETag is computed only for client requests.
                    if (apiRequest.requestPolicy.fromClient) {
                        List<Field> udfFields = EntityFields.getUDFHolderFields(apiRequest.entity);
                        List<String> tablesForCacheInvalidation = null;
                        // When the entity has UDF holder fields, the udf_field tables are passed
                        // as cache-invalidation tables for the ETag. Otherwise null is passed.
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
        RESTORE_FROM_TRASH {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                if (instance.isTrashable()) {
                    // These flags are set before the handler call so code run during the restore
                    // or trash can tell which operation is running. Non-trashable entities get
                    // 4007.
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
        TOTAL_COUNT {
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                // The count is only for lists, so a request naming an entity id is rejected.
                if (apiRequest.inputData.getEntityId() != null) {
                    throw new SDPAPIException(4007);
                }
                // Sub-requests, and policies that skip authorization or basic validation, bypass
                // this check.
                if (!apiRequest.isSubRequest() && !apiRequest.requestPolicy.skipAuthorization && !apiRequest.requestPolicy.skipBasicValidation) {
                    AuthInfo authInfo = new AuthInfo(apiRequest.entity, EntityOperation.GET);
                    authInfo.isGetList = true;
                    authInfo.parentInfo = apiRequest.navigationInfo;
                    authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
                    // The auth info is stored on the request before isAuthorized runs.
                    apiRequest.authInfo = authInfo;
                    if (!instance.isAuthorized(authInfo, null, null, apiRequest)) {
                        throw new SDPAPIException(4002);
                    }
                }

                ListInfo input = instance.getListInfo(apiRequest);
                NavigationInfo ref = apiRequest.navigationInfo;
                // The count uses the same query builder as a list GET, so it honours the same list
                // info and parent navigation.
                SelectQuery query = instance.getSelectQueryForGetList(input, ref, apiRequest);
                long total = instance.getTotalCount(query);
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_total_count");
                JSONObject data = new JSONObject();
                data.put(instance.getPluralName(ref), total);
                er.setData(data);
                return new APIResult(er);
            }

        },
        EXPORT{
            @Override
            public APIResult doOperation(APIRequest apiRequest, PreDefaultEntityHandler instance) throws Exception {
                AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if (!instance.isAuthorized(authInfo, null, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }

                // Only client requests can be turned into a scheduled async call. Server-side
                // calls, and client calls when no async entity is configured, export inline below.
                if (apiRequest.requestPolicy.fromClient) {
                    if (apiRequest.convenienceOperationParam != null) {
                        //export operation call with any additional param is not allowed.
                        throw new SDPAPIException(4007);
                    }

                    String asyncAPIEntityName = APIConfiguration.getAsyncAPIEntityName();
                    Entity asyncApi = asyncAPIEntityName != null ? Entity.getByName(asyncAPIEntityName) : null;

                    // The export is scheduled by adding a record to the async entity through its
                    // own handler. The reply carries a polling_url for that record instead of
                    // export data.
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

                // Defaults are written back to inputData so that export() and anything reading the
                // request see the same objects.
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
         * The map cannot be modified. Lookups are case-sensitive, and an unknown name returns
         * null.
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
            // "trash" and "restore" are aliases for the two trash operations.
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

        public APIResult doOperation(APIRequest apiRequest) throws Exception {
            PreDefaultEntityHandler instance = (PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance();
            apiRequest.navigationInfo = instance.modifyNavigationInfo(apiRequest.entityId, apiRequest.navigationInfo);
            if (APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                try {
                    // The redirect runs the operation on the handler of the referenced entity,
                    // using the same request object.
                    apiRequest.entity = apiRequest.navigationInfo.getRefField().getRefEntity();
                    APIHandler entityHandler = apiRequest.entity.getHandlerInstance();
                    return ((PreDefaultEntityHandler) entityHandler).handleOperation(apiRequest);
                } finally {
                    // The entity is restored even when the redirected call throws, so later use of
                    // apiRequest sees this handler's entity again.
                    apiRequest.entity = instance.entity;
                }
            }
            return doOperation(apiRequest, instance);
        }
    }

    /**
     * Only a generic failure message is returned; the details in failureResponse are dropped.
     * Subclasses can override this to report more.
     */
    protected EntityMessages handleExportScheduleError(EntityOrRelationshipResponse failureResponse) {
        EntityMessages entityMessages = new EntityMessages();
        entityMessages.addLocalizedMesasge(MessageType.FAILED, "sdp.api.schedule.failed");
        //validation error msg ignored
        return entityMessages;
    }

    private FileFormatProperties getFileFormatProperties(String format) throws SDPAPIException {
        // The format is lower-cased before lookup. An unknown format fails with 4001 naming
        // export_format.
        FileFormatProperties fileFormatProperties = APIConfiguration.getFileFormatProperty(format.toLowerCase());
        if (fileFormatProperties == null) {
            throw new SDPAPIException(4001, "export_format");
        }
        return fileFormatProperties;
    }

    private JSON2NConverter getResultConverter(String resultConverterClass, OutputStream outputStream, List<String> fieldsRequired) throws Exception {
        try {
            // A simple class name is resolved inside the converter package. The class needs a
            // public constructor taking (Entity, OutputStream, List).
            resultConverterClass = "com.calvodex.sdpod.v3api.exim.converter." + resultConverterClass;
            return (JSON2NConverter) Class.forName(resultConverterClass).getDeclaredConstructor(Entity.class, OutputStream.class, List.class).newInstance(entity, outputStream, fieldsRequired);
        } catch (ClassNotFoundException | ClassCastException e) {
            LOGGER.log(Level.SEVERE, "invalid converter provided", e);
            throw new SDPAPIException(4004);
        }
    }

    public String getDisplayNameForField(String fieldName) {
        Field field;
        try {
            // The name is a dotted path, split one segment at a time. For example, "a.b" gives the
            // display name of a, a dot, and then the display name of b resolved by the referenced
            // entity's handler.
            String[] tokens = fieldName.split("\\.", 2);
            field = EntityFields.getFieldByName(entity, tokens[0]);

            // UDF and group holders use up the next segment to find the real field. A holder name
            // with no sub-field throws inside the try and yields null.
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

            // Recursion happens only when a segment remains after a reference field and the
            // referenced handler is a PreDefaultEntityHandler. Otherwise only this field's own
            // name is returned.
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
            // The flag passed here is false only when the selected filter is the trash filter.
            Criteria trashCriteria = getCriteriaForTrashEntities(filterName == null || !filterName.equals(getTrashFilterName()));
            queryCriteria = mergeCriteria(queryCriteria, trashCriteria);
        }

        // When neither the query nor any merged part has a criterion, the query is left without
        // one.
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
            // Every existing sort is dropped so ascending identifier is the only order. Continuing
            // after the last id relies on that order, and any other sort would skip or repeat
            // rows.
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
                // A sorted export pages by offset, using the count fetched so far as the start.
                range = getRangeForExport(modifiedListInfo, fetched);
                query.setRange(range);
                array = converToJSONArray(apiRequest, query, modifiedListInfo);
            } else {
                // Stops once a pass has not moved lastId, so the same id-bounded query is never
                // run twice. The check is only reached from the third pass on, because prevLastId
                // is null until then.
                if (prevLastId != null && prevLastId.equals(lastId)) {
                    break;
                }
                prevLastId = lastId;

                // The clone keeps the shared query's criteria unchanged between batches. Adding
                // the id criterion to the shared query would stack one more criterion on every
                // pass.
                SelectQuery currentQuery = (SelectQuery) query.deepClone();

                if (lastId != null) {
                    // Each batch after the first adds a criterion on the identifier against the
                    // last id converted. That criterion is ANDed onto the base criteria of the
                    // copy only.
                    currentQuery.setCriteria(new Criteria(idColumn, lastId, 5).and(currentQuery.getCriteria()));
                }
                array = converToJSONArray(apiRequest, currentQuery, modifiedListInfo);
            }

            int arrayLength = array.length();

            // A full batch means more rows may follow, and a short or empty batch ends the loop.
            // Without a sort, the range stays the one set above, so the batch size is compared
            // against it.
            hasMoreRows = arrayLength >= range.getNumberOfObjects();
            fetched += arrayLength;

            // Trims the last batch so no more than rowCount beans are converted. For example, with
            // rowCount 5000, 3000 already fetched and a batch of 3000, fetched becomes 6000 and
            // only 2000 are converted.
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
}
