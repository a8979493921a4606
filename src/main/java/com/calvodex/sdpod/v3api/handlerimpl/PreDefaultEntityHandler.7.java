package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.ParentField;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base handler for predefined entities. It joins the partial data of referenced entities into list
 * queries, fills allowed and default values, and validates reference values against what the
 * referenced entity allows.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {
    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    public void addPartialDataColumnsForRefEntity(SelectQuery sq, Entity refEntity, Field referringField) throws Exception {
        Field idField = refEntity.getIdentifierField();
        // When the identifier does not live in the referenced entity's first table, no join is
        // attempted. Only the raw referring column is selected, under the field's own name.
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

        // A reference filled "after" the main query needs no join when no fields were asked for.
        // Reports still join.
        if (requiredFieldsList == null && "after".equals(referringField.getAddRefEntity()) && !isForReport) {
            return;
        }

        Field identifierfield = EntityFields.getIdentifierField(refEntity);
        Join j = null;

        Table connectingTable;
        String connectingColumnName;

        if (referringField.isParentField()) {
            // Throws NullPointerException when the parent field has no resolvable reference field.
            Field parentRefField = Objects.requireNonNull(getParentRefField((ParentField) referringField)).getRefField();
            Field parentRelField = getRefRelationFieldForJoin(parentRefField);

            // The "PARENT_NAV_" alias keeps this join apart from the same table joined under its
            // plain name.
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

        // For example, field "requester" with identifier table "SDUser" gives "requester_SDUser".
        // The field prefix keeps references to the same entity apart.
        String refAlias = referringField.getName() + "_" + identifierfield.getTableName();
        Table refBaseTable = Table.getTable(identifierfield.getTableName(), refAlias);

        // A collection stored in the referenced entity's own table and filled "after" is joined
        // from this entity's identifier to the referring column, not the other way round.
        if (referringField.isCollection() && Objects.equals(referringField.getTableName(), identifierfield.getTableName()) && Objects.equals(referringField.getAddRefEntity(), "after")) {
            j = new Join(entity.getIdentifierField().getTable(), refBaseTable, new String[]{entity.getIdentifierField().getColumnName()}, new String[]{getReferringColumnName(referringField)}, 1);
        } else {
            j = new Join(connectingTable, refBaseTable, new String[]{connectingColumnName}, new String[]{identifierfield.getColumnName()}, 1);
        }

        List<Join> joins = null;
        List<Column> selectColumns = null;

        if ((APIFrameworkUtil.isDynamicTableJoinAllowed(refEntity) && bulkAPI) || requiredFieldsList != null) {
            // Bulk requests with no requested fields fetch only the identifier.
            if (bulkAPI && requiredFieldsList == null) {
                requiredFieldsList = new ArrayList<>();
                requiredFieldsList.add(identifierfield.getName());
            }

            APIHandler handler = refEntity.getHandlerInstance();
            SelectQuery partialDataSQL = ((PreDefaultEntityHandler) handler).getSelectQueryForPartialData(entity, referringField, requiredFieldsList);

            ListInfo listInfo = new ListInfo();
            InputData inputData = new InputData(refEntity, listInfo);
            listInfo.setFieldsRequired(requiredFieldsList);

            // The reference handler's column building reads the request from APIContext, so a
            // temporary GET request for the referenced entity, carrying the same export and report
            // flags, is set for the duration of the call.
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
                // Dynamic fields outside the identifier table are not covered by the metadata
                // joins and need their own join.
                if (field.isDynamicField() && !identifierfield.getTableName().equals(field.getTableName())) {
                    joins.add(UDFValueHandler.getJoinForDynamicField((DynamicField) field));
                }
            }
        }

        // Maps each original table alias to one prefixed with the referring field name. The
        // identifier table is seeded with refAlias so joins based on it hang off the join built
        // above.
        HashMap<String, String> refMap = new HashMap<String, String>();
        refMap.put(identifierfield.getTableName(), refAlias);

        // If an equal join to this reference is already in sq, the field was added before, so
        // every join and column below is skipped to avoid duplicates.
        if (!sq.getJoins().contains(j)) {
            if (j != null) {
                sq.addJoin(j);
            }

            // Every join of the referenced entity is rebuilt under prefixed aliases, e.g. alias
            // "Priority" for field "requester" becomes "requester_Priority". This lets two fields
            // that refer to the same entity be joined side by side.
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

                j = new Join(Table.getTable(join.getBaseTableName(), baseTable), Table.getTable(join.getReferencedTableName(), refTable), join.getBaseTableColumns(), join.getReferencedTableColumns(), 1);
                if (!sq.getJoins().contains(j)) {
                    sq.addJoin(j);
                }
            }

            if (selectColumns != null) {
                for (Column column : selectColumns) {
                    // Column aliases take the form "<field>#<column alias>", e.g.
                    // "requester#name". They are prefixed with the UDF holder name or the group
                    // and a dot when either applies.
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
                    if (field.getRefEntityName() != null) {
                        // Reference-typed partial fields gain "#<identifier name>" so the nested
                        // identifier can be told apart.
                        colAlias = colAlias + "#" + field.getRefEntity().getIdentifierField().getName();
                    }

                    // Translated placeholders are read from the identifier table. Collections and
                    // fields without a table are never selected here.
                    String tableName = field.isTranslatedPlaceHolder() ? field.getEntity().getIdentifierField().getTableName() : field.getTableName();
                    if (tableName != null && !field.isCollection()) {
                        String tabAlias = refMap.get(tableName);
                        sq.addSelectColumn(getFieldColumn(entity, field, tabAlias, colAlias));
                    }
                }
            }
        }
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // A matching convenience operation takes precedence over the generic handling.
        DefaultOperations op = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
        if (op != null) {
            return op.doOperation(apiRequest);
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Returns null when the field has no allowed values, or has none listed and no reference
     * entity. Each listed JSON object is copied key by key into a map.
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

        // An empty list on a reference field yields an empty AllowedValues rather than null.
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

    protected void fillUDFAllowedValues(Field udfHolder, EntityOrRelationshipResponse er, ListInfo info, List<String> neededFields) throws Exception {
        if (udfHolder.isUDFFieldHolder()) {
            Map<String, Field> udfFields = getDynamicFieldsForAllowedValues(udfHolder);
            for (Map.Entry<String, Field> udfEntry : udfFields.entrySet()) {
                Field udfField = udfEntry.getValue();
                String listInfoStr = info.getListInfo().toString();
                // A fresh copy per UDF field keeps their list infos independent.
                ListInfo newListInfo = new ListInfo(null, new JSONObject(listInfoStr));
                // Values from getDynamicFieldsForAllowedValues must be DynamicField instances or
                // this cast throws.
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

    protected void fillAllowedValues(InputData inputData, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws Exception {
        Long id = inputData.getEntityId();
        List<Field> fields = getFieldListToGenerateAllowedValues(thisEntityJSON, id);
        List<String> needFieldsList = null;
        if (inputData.listInfoObj == null) {
            inputData.listInfoObj = new ListInfo();
        }

        // include_fields limits only reference fields. Null means all of them, and UDF holders and
        // enums are never filtered.
        JSONArray neededFields = (inputData.getInputJSON() == null) ? null : inputData.getInputJSON().optJSONArray("include_fields");
        if (neededFields != null) {
            needFieldsList = new ArrayList<String>();
            for (int i = 0; i < neededFields.length(); i++) {
                needFieldsList.add(neededFields.getString(i));
            }
        }
        // The list info is serialized once, and each field gets its own copy so paging changes
        // made by one field's handler do not carry into the next.
        String listInfo = inputData.getListInfo().getListInfo().toString();
        for (Field field : fields) {
            if (field.isUDFFieldHolder()) {
                fillUDFAllowedValues(field, er, new ListInfo(null, new JSONObject(listInfo)), needFieldsList);
                continue;
            }
            if (field.getRefEntity() != null && field.canFillAllowedValues() && (needFieldsList == null || needFieldsList.contains(field.getName()))) {
                inputData.listInfoObj = new ListInfo(null, new JSONObject(listInfo));
                // Row count defaults to 100 when there is no input, the input is empty, or
                // list_info is present without row_count. If list_info is absent from a non-empty
                // input, no default is set.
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
        // default_values is added only when at least one default exists.
        if (obj.length() != 0) {
            er.addAllowedValues("default_values", obj);
        }
    }

    protected JSONObject fillDefaultValues(List<Field> fields) throws Exception {
        JSONObject obj = new JSONObject();
        for (Field field : fields) {
            if (field.isUDFFieldHolder()) {
                obj = fillUDFDefaultValues(field, obj);
                continue;
            }
            // Defaults are reported only for reference fields that can fill allowed values.
            // Placeholders are resolved as for an ADD.
            if (!field.hasDefaultValue() || field.getRefEntity() == null || !field.canFillAllowedValues()) {
                continue;
            }
            String placeHolderString = field.getDefaultValue();
            obj.put(field.getName(), ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(placeHolderString, field, EntityOperation.ADD));
        }
        return obj;
    }

    /**
     * Each UDF default is stored as {"name": default}. obj is modified in place and returned.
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

    /**
     * Hook for subclasses. Both arguments are ignored here.
     */
    protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject entityJSON, Long entityID) throws Exception {
        return EntityFields.getFieldsToFillAllowedValues(entity);
    }

    protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
        EntityHandler handler = (EntityHandler) field.getRefEntity().getHandlerInstance();
        AllowedValues allowedValues = null;

        if (thisEntityJSON != null) {
            // Only non-collection values yield a current id. optLong gives 0 when "id" is absent,
            // and a non-JSONObject value makes the cast throw.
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


    protected APIResult fillAllowedValuesForFields(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
        Long id = inputData.getEntityId();
        EntityBeanObject eob = null;
        // The current entity is loaded only when an id is given, so reference ids are resolved
        // only for existing entities.
        if (id != null) {
            eob = EntityBeanUtil.getTempObject(entity, id);
        }

        fillAllowedValues(inputData, er, eob);
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }

    @Override
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        ListInfo listInfo = null;
        if (apiRequest != null && apiRequest.inputData != null) {
            listInfo = apiRequest.inputData.getListInfo();
        }
        if (listInfo == null) {
            listInfo = new ListInfo();
        }

        // With dynamic joins, only the columns required by the list info are selected. Otherwise
        // the query carries no select columns.
        if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            return getSelectQueryWithRequiredFields(getRequiredFieldsForSelectQuery(listInfo));
        }
        return getSelectQueryWithoutSelectColumns();
    }

    @Override
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        // A null value means no reference and yields null. An empty object is rejected with 4001.
        if (thisEntityJSON == null) {
            return null;
        }
        if (thisEntityJSON.length() == 0) {
            throw new SDPAPIException(4001, referringField.getName());
        }

        Field identifierField = EntityFields.getIdentifierField(entity);
        Long entityId = thisEntityJSON.optLong(identifierField.getName());
        // Comparing strings lets a null currentValueInDB differ from a missing id, which optLong
        // reads as 0. An unchanged value is accepted without a query unless the field has
        // depends-on fields and UDF_DEPENDS_ON is enabled.
        if (String.valueOf(entityId).equals(String.valueOf(currentValueInDB)) && (referringField.getDependsOnFields() == null || !ExperimentalFeature.UDF_DEPENDS_ON.isEnabled())) {
            return currentValueInDB;
        }

        try {
            SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest());
            applyEntityScope(query);
            Field field = EntityFields.getIdentifierField(entity);
            // The identifier is inserted at index 0 so that row[0] below is the id.
            query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), field.getName()), 0);
            addMissingJoins(query);
            LOGGER.log(Level.FINE, "Query : {0, e}", DButilities.getInstance().getSelectQueryAsString(query));
            List<Object[]> list = DButilities.getInstance().executeAndGetValueFromDB(query, false);
            // No row means the value is outside the allowed, scoped set.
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
                    // Elements must be EntityBeanObject instances, otherwise the cast throws.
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
                // With no stored values to compare against, every value is checked.
                clonnedArray = thisEntityJSONArray;
            }

            // A null input gives an empty array. When every value is already stored, nothing is
            // queried.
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

            // Any value not matched by the query makes the counts differ and rejects the whole
            // array. The result holds the stored values first, then the query rows, not the input
            // order.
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
}
