package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DateUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {
    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        EntityMessages messages = new EntityMessages(id);
        try {
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest);
            EntityBeanObject obj = null;
            NavigationInfo originalNavInfo = apiRequest.navigationInfo;
            // The navigation info is replaced before the redirect check, so the check and
            // everything after it see the modified value.
            apiRequest.navigationInfo = modifyNavigationInfo(id, originalNavInfo);
            if(APIFrameworkUtil.isRedirectRequired(apiRequest)) {
                APIFrameworkUtil.redirectRequest(apiRequest);
                // A redirected request gets no data, only the response as it is.
                apiRequest.result = null;
                return new APIResult(apiRequest.er);
            }
            entityIDMap = APIFrameworkUtil.getEntityIDMap(apiRequest.navigationInfo);
            entityIDMap.put(apiRequest.entity.getName(), apiRequest.entityId);
            obj = get(id);

            AuthInfo authInfo = new AuthInfo(entity, EntityOperation.GET);
            authInfo.parentInfo = apiRequest.navigationInfo;
            authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
            apiRequest.authInfo = authInfo;

            boolean isAuthorized = isAuthorized(authInfo, null, obj, apiRequest);
            // When access is denied and partial fields are not allowed, the 4002 thrown here is
            // caught below and returned as a failure message, not propagated.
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
            scopeEntityData(apiRequest, obj);
            apiRequest.er.setData(obj);
            // An ETag is only set for a plain GET coming from a client on an entity with ETags
            // enabled.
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

    protected void addLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView) throws Exception {
        JSONArray links = getLinks(eid, apiRequest, eob, forListView);
        // Links are computed in every case but only stored on the object for list views with an
        // id.
        if(eid != null && forListView) {
            eob.put("_links", links);
        }
    }

    protected HashMap<String, Object> getAdditionalData(List<String> includeList){
        return null;
    }

    protected List<String> getOperationListForListView(Long eid) {
        // With a specific id, "add" is not offered.
        if(eid != null) {
            return Arrays.asList(new String[]{"edit", "delete"});
        }
        return Arrays.asList(new String[]{"add", "edit", "delete"});
    }

    /**
     * Subclasses return true to get partial fields instead of an error on an unauthorized GET.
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

    @Override
    public EntityBeanObject get(APIRequest apiRequest) throws Exception {
        // Stores the request so that convertToJSON in get(id, dobj) can read it. It is always
        // removed afterwards so it does not stay on the thread.
        APIContext.setAPIrequest(apiRequest);
        try {
            return get(apiRequest.entityId);
        } finally {
            APIContext.removeAPIRequest();
        }
    }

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
        // An empty DataObject throws here, so a missing id is never written to the cache.
        toRet = get(id, dobj);

        if (entity.isCacheable()) {
            ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, toRet, id, EntityOperation.GET);
        }

        return toRet;
    }

    public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
        // No row for the id means the entity does not exist. The error names the identifier field.
        if (dobj.isEmpty()) {
            throw new SDPAPIException(4001, EntityFields.getIdentifierField(this.entity).getName());
        }

        EntityBeanObject obj = convertToJSON(APIContext.getAPIRequest(), dobj);

        return obj;
    }

    protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception {
        SelectQuery query = null;
        // Only the partial fields are selected when dynamic joins are allowed. Otherwise the base
        // query without select columns is used.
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

    protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
        Field field = EntityFields.getFieldByName(entity, colName);
        Entity refEntity = field.getRefEntity();
        if (refEntity != null) {
            Long refEntityId = (Long) value;
            // A null reference is stored as JSONObject.NULL so the key still appears in the
            // output. Otherwise a partial stub carrying only the id as a string is stored.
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

    public JSONArray getPartialData(Long[] ids) throws Exception {
        return getPartialData(ids, EntityFields.getIdentifierField(entity).getName());
    }

    protected EntityBeanObject getPartialDataFromEntityJSON(Long id, JSONObject entityJSON) throws Exception {
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        EntityBeanObject beanObj = entity.getNewBeanObject();
        beanObj.setPartialObject(true);
        String baseEntity = APIFrameworkUtil.getBaseEntityForTranslation();
        for(Field field: partialFields) {
            // Translated placeholder fields are left out when translation is not allowed for this
            // entity.
            if(field.isTranslatedPlaceHolder() && !ApiInterfaceUtil.getApiInterfaceImpl().canPerformTranslation(baseEntity, entity.getName())){
                continue;
            }
            Object value = entityJSON.opt(field.getName());
            beanObj.put(field, value);
        }

        return beanObj;
    }

    public EntityBeanObject getPartialData(Long id) throws Exception {
        if (this.entity.isCacheable()) {
            EntityBeanObject ebo = (EntityBeanObject) ApiInterfaceUtil.getApiInterfaceImpl().getFromCache(entity, id);
            if (ebo != null) {
                // A cached object is cut down to the partial fields, which avoids a query.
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
        Object[] valArr = {val};
        JSONArray entityJSONArr = getPartialData(valArr, fieldName);

        // Returns null when nothing matches. If several rows match, only the first is returned.
        if (entityJSONArr.length() == 0) {
            return null;
        }

        EntityBeanObject entityJSON = (EntityBeanObject) entityJSONArr.get(0);
        return entityJSON;
    }

    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        Field critField = EntityFields.getFieldByName(entity, fieldName);
        List<String> partialFieldNames = new ArrayList<>();
        for (Field field : partialFields) {
            partialFieldNames.add(field.getName());
        }

        SelectQuery query = getSelectQueryForPartialData(entity, critField, partialFieldNames);

        JSONArray list = new JSONArray();
        // With no partial fields, no query is run. Each input value becomes a stub holding only
        // the criterion field.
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
            Criteria crit = new Criteria(critCol, valArr, 8);
            // The value criterion is ANDed with any criteria the base query already holds, so
            // those conditions are kept.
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

    public JSONObject[] getDisplayText(Long[] ids) throws Exception {
        JSONObject[] toRet = null;
        JSONArray entityJSONArr = getPartialData(ids);

        toRet = new JSONObject[ids.length];
        ArrayList<Long> existingIds = new ArrayList<>();

        List<Field> fields = EntityFields.getUniqueFields(this.entity);


        // Found entities fill the first slots in query result order, not in the order of the given
        // ids.
        for (int i = 0; i < entityJSONArr.length(); i++) {
            EntityBeanObject eob = (EntityBeanObject) entityJSONArr.get(i);
            toRet[i] = new JSONObject();
            toRet[i].put("id", eob.getId().toString());
            existingIds.add(eob.getId());
            Object val = null;
            String displayName = null;
            // With no unique fields, the display text is the "name" value. Otherwise the non-null
            // unique values are joined with commas until "name" is reached. The name then replaces
            // them and the loop stops. For example, [code="X1", serial="S9"] gives "X1,S9", and
            // [code="X1", name="Printer"] gives "Printer". A null name leaves no "name" key.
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

    private SelectQuery getSelectQueryForMetrics(ListInfo input, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = null;

        if(APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            List<Field> fieldsRequired = getRequiredFieldsForSelectQuery(input);
            query = getSelectQueryWithRequiredFields(fieldsRequired);
        } else {
            query = getSelectQueryWithoutSelectColumns();
        }

        // Scoping is applied first. Filter, search and trash criteria are then ANDed onto it, and
        // each null one is skipped. The query's criteria is only replaced when at least one
        // criteria exists.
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

    public long getTotalCount(ListInfo input, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = getSelectQueryForMetrics(input, navigationInfo);
        long total = getTotalCount(query);
        return total;
    }

    protected Column getFunctionalColumn(Field field, String fun){
        Column toRet;
        if(fun != null) {
            String holderName = null;
            // A UDF holder name takes priority over the field group.
            if(field.isDynamicField() && (((DynamicField)field).getUdfHolder()!= null))
            {
                holderName = ((DynamicField)field).getUdfHolder().getName();
            }
            else if(field.getGroup() != null) {
                holderName = field.getGroup();
            }
            String columnAlias = null;
            if(holderName == null) {
                // The alias is built before the function name is lowercased, so it keeps the
                // caller's case. For example, field created_time with "month" gives
                // "created_time:month", and with holder "udf" gives "udf.created_time:month".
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
                    // COALESCE turns null dates into "-" before counting, so rows without a date
                    // are counted too.
                    case "count":
                        toRet = formFromUnixTimeFunction(toRet, "%b '%y");
                        toRet = Column.createFunction("COALESCE", new Object[] {toRet, "-"});
                        toRet = Column.createFunction("COUNT", new Object[] {toRet});
                        break;
                    // Any other function name on a date falls back to the month-year format.
                    default:
                        toRet = formFromUnixTimeFunction(toRet, "%b '%y");
                        break;
                }
            } else {
                // An unknown function on a non-date field leaves the plain column, which still
                // gets the alias below.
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
            // Each wrapping above returns a new column, so the alias is set again at the end.
            toRet.setColumnAlias(columnAlias);
        } else {
            // Without a function, the column is aliased with the field name.
            toRet = Column.getColumn(field.getTableName(),field.getColumnName(),field.getName());
        }
        return toRet;
    }

    private Column formFromUnixTimeFunction(Column toRet, String format) {
        int timeZoneOffsetDifference = DateUtil.getTimeZoneOffsetDifference(System.currentTimeMillis());
        // Stored values are in milliseconds, so the offset is added before dividing by 1000 to get
        // seconds. For example, 1000000 plus an offset of 19800000 gives 20800 seconds. The offset
        // is taken for the current instant and applied to every row.
        Operation operation = Column.createOperation(Operation.operationType.DIVIDE,Column.createOperation(Operation.operationType.ADD,toRet, timeZoneOffsetDifference),1000L);
        toRet = Column.createFunction("FROM_UNIXTIME",new Object[]{operation,format});
        return toRet;
    }

    private void handleGroupByClause(SelectQuery query, ListInfo input) throws Exception {
        List<String> groupby = input.getGroupByFields();
        List<String> joinedTables = new ArrayList<>();
        // Tracks tables already in the query so each join is added only once.
        query.getTableList().stream().map(Table :: getTableAlias).forEach(joinedTables :: add);
        // A null list sets no group-by clause.
        if(groupby != null) {
            List<Column> gcols = new ArrayList<>(groupby.size());
            for (String gfs : groupby) {
                // Each entry is a dotted path such as "a.b:func". Every segment moves into the
                // referenced entity of the previous one.
                String[] gf = gfs.split("\\." );
                Entity par_entity = entity;
                Field gfield = null;
                String func = null;
                for(String gname : gf) {
                    int idx = -1;
                    // Only a ':' after the first character marks a function. The function is reset
                    // for each segment, so only the last segment's function counts.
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
                            Join join = new Join(gfield.getTableName(), refEntityTable, baseCols, childCols, 1);
                            query.addJoin(join);
                            joinedTables.add(refEntityTable);
                        }
                        par_entity = refEntity;
                    }
                    else if(gfield != null && gfield.isUDFFieldHolder()) {
                        // Inside a UDF holder the segment must name one of its dynamic fields. An
                        // unknown name fails with "holder.name".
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
                           Join join = new Join(baseTableName, refTableName, new String[]{baseColumn}, new String[]{refColumn}, 1);
                           query.addJoin(join);
                           joinedTables.add(refTableName);
                       }
                       Column column = null;
                       if(func != null) {
                           column = getFunctionalColumn(udfGrpbyField, func);
                       }
                       else {
                           // Without a function, the full path string is used as the column alias.
                           column = Column.getColumn(udfGrpbyField.getTableName(), udfGrpbyField.getColumnName(), gfs);
                       }
                        gcols.add(column);
                        query.addSelectColumn(column);
                    }
                    gfield = EntityFields.getFieldByName(par_entity, gname);
                    if (gfield != null) {
                        if(par_entity.equals(this.entity)) {
                            addJoinToQuery(query, gfield);
                        }
                        else {
                            // Fields of another entity are joined through that entity's handler,
                            // which must be a PreDefaultEntityHandler.
                            PreDefaultEntityHandler handler = (PreDefaultEntityHandler)par_entity.getHandlerInstance();
                            handler.addJoinToQuery(query, gfield);
                        }
                    }
                }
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
}
