package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base handler that builds history listings (rows, diffs and the referenced partial objects),
 * resolves owner or group paths, and fills ${...} placeholders in text.
 */
public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    protected Map<String, String> historyColumns = new HashMap<>();

    /**
     * Turns each history row into one JSON object. Partial objects for users and for the owning
     * record are built once per call and then reused from partialDataHolder.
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
                // The "by" column must hold a value on every row, because it is unboxed to a
                // primitive long.
                if (hisField.equals("by")) {
                    if ((historyCols.get("by")).equals(colName)) {
                        long userId = (long) r.get(historyCols.get("by"));
                        // Keyed as "user_partial_data" plus the id, so rows by the same user share
                        // one object. A null result is not cached and is rebuilt on the next row.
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

                // The operation and time are read after the value transform above, so they see the
                // transformed value.
                if (hisField.equals("operation")) {

                    operationName = (String) val;
                } else if (hisField.equals("time")) {
                    val = APIFrameworkUtil.getDateTimeObject(val);
                }
                // Null values are left out of the row rather than written as null.
                if (val != null) {
                    row.put(hisField, val);
                }
            }
            // partialFields is non-null only when history is listed across all records. Each row
            // is then tagged with its record's partial data under the entity name, cached as
            // entityName_id.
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
                    // An empty object is neither attached nor cached, so the lookup repeats for
                    // the next row of the same record.
                    if (tempObj.length() > 0 ) {
                        row.put(this.entity.getName(), tempObj);
                        partialDataHolder.put(this.entity.getName()+"_"+id, tempObj);
                    }
                }
            }
            // ADDITIONAL_INFO keys are merged into the row and overwrite same-named keys. A
            // missing, null or non-JSON value is ignored.
            try {
                JSONObject additionalInfo = new JSONObject(r.get("ADDITIONAL_INFO").toString());
                Iterator keys = additionalInfo.keys();

                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    row.put(key, additionalInfo.get(key));
                }
            } catch (Exception e) {
            }

            // Gets only the diff rows of this HISTORYID, or null when no diff table data was
            // loaded. Runs after the ADDITIONAL_INFO merge, so the "operation" key written next
            // always wins.
            operationName = transformOperationName(operationName, historyDiffDO != null && !historyDiffDO.isEmpty() ? historyDiffDO.getDataObject(hisdiff, new Criteria(Column.getColumn(hisdiff, "HISTORYID"), r.get("HISTORYID"), QueryConstants.EQUAL)) : null);
            row.put("operation", operationName);
            if (historyDiffDO != null && !historyDiffDO.isEmpty()) {

                Iterator<Row> diffiter = historyDiffDO.getRows(hisdiff, r);
                JSONArray diff = null;

                // operationName must be non-null from here on. Operations without an _add, _edit
                // or _delete part turn each diff row straight into JSON, and null results are
                // dropped.
                if (!operationName.contains("_add") && !operationName.contains("_edit") && !operationName.contains("_delete")) {
                    diff = new JSONArray();
                    while (diffiter.hasNext()) {
                        Row diffrow = diffiter.next();

                        String colName = (String) diffrow.get("COLUMNNAME");
                        Object prevVal = diffrow.get("PREV_VALUE");
                        Object curVal = diffrow.get("CURRENT_VALUE");

                        List<String> columns = diffrow.getColumns();
                        boolean isEncrypted = false;

                        // ISENCRYPTED is read only when the row has that column and a value;
                        // otherwise it counts as not encrypted.
                        if (columns.contains("ISENCRYPTED") && diffrow.get("ISENCRYPTED") != null) {
                            isEncrypted = (boolean) diffrow.get("ISENCRYPTED");
                        }

                        Object transformedObj = transformHistoryDiffRow(diffrow, operationName, colName, prevVal, curVal, isEncrypted);

                        if (transformedObj instanceof JSONObject) {

                            // getJSONForDiffRow takes the current value before the previous one,
                            // while FieldDiff below takes previous then current.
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
                    // Child operations first gather every changed field, then render them
                    // together.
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

                    // The text before the last underscore names the child entity, e.g. "note_add"
                    // gives "note". Its handler renders the diff when it is a
                    // PreDefaultEntityHandler; otherwise this handler does.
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
            // Subclasses can reshape each finished row here.
            list.put(transformHistoryJson(row, r));
        }
        return list;
    }

    /**
     * By default, history rows point at the record through the identifier column name.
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
     * The "by" column yields getUserObject. Any other column needs a non-null refEntity and
     * returns null when the referenced row is not in the DataObject. Values are stored as strings,
     * and null values are left out.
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
     * Left-joins each referenced entity's main table, so history rows without a reference are
     * kept, and selects that entity's partial columns.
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
                // A table already in the query is not joined again.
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
     * Runs in two phases. It first pages and sorts distinct HISTORYIDs, then loads full rows for
     * just those ids, so joined diff rows cannot distort the page size.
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
            // When the fetched rows fill this range, the last one is dropped and hasMoreRows is
            // set. A range of 11 that returns 11 rows gives 10 rows plus hasMoreRows.
            Range range = getRange(input, true);
            histIdQuery.setRange(range);

            if (input.getSortField() != null) {
                String histColName = getHistoryColmnName(input.getSortField());
                if (histColName != null) {
                    histIdQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, histColName), input.isAscending()));
                }
            } else {
                // With no sort field, the newest history comes first.
                histIdQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, "HISTORYID"), false));
            }

            List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);
            Iterator<Object[]> idRows = resultObj.iterator();

            // An empty page returns at once, without a total count.
            if (resultObj.size() == 0) {
                return new ListResponse("history", new JSONArray(), input, messages, 0, false);
            }
            Long[] histIds = new Long[resultObj.size()];
            int i = 0;
            while (idRows.hasNext()) {
                // Going through the string form accepts whatever numeric type the driver returns.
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
            // Without an entityId the listing spans all records, so each row needs its record's
            // partial fields.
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

            // The second query is sorted again so rows follow the page order. Without a sort
            // field, order follows the DataObject.
            if (input.getSortField() != null) {
                String histColName = getHistoryColmnName(input.getSortField());
                if (histColName != null) {
                    histDiffQuery.addSortColumn(new SortColumn(Column.getColumn(historyTable, histColName), input.isAscending()));
                }
            }
            DataObject dob = DataAccessUtil.getInstance().get(histDiffQuery);

            DataObject historyDiffDO = null;
            // When a diff table is configured, the diff rows come from the same DataObject as the
            // history rows.
            if (hisdiff != null && !"".equals(hisdiff)) {
                historyDiffDO = dob;
            }
            JSONArray list = getHistoryJSON(dob, historyTable, hisdiff, historyDiffDO, entityId, partialFields);
            // Failures while building the response are only logged, and the method then returns
            // null.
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
                    // The total is counted on the id query, so diff joins do not inflate it.
                    long total = getTotalCount(histIdQuery, Column.getColumn(historyTable, "HISTORYID").distinct());
                    response.setTotalCount(total);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(),e);
            }
        } catch (Exception ex) {
            // Any earlier failure yields an empty list, with the error recorded in messages.
            response = new ListResponse("history", new JSONArray(), input, messages, 0, false);
            messages.addFailure(ex);
        }
        return response;
    }

    /**
     * Starts from the entity's main table. When no known join to the history table exists, it
     * left-joins on the history FK column, which has the same name in both tables.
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
     * Checks containment both ways, ignoring order and how often items repeat: [a, a, b] and [a,
     * b] count as equal.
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
        // Paths have up to three levels, "a.b" or "a.b.c", and anything after the second dot is
        // used as one key.
        if (userOrGroupField == null) {
            return null;
        }
        int index = userOrGroupField.indexOf(".");
        if (index != -1) //If the ownerField value contains "." it indicates entity are nested into its parent entity
        {
            //Get the first level entity by splitting the userOrGroupField
            String firstEntityName = userOrGroupField.substring(0, index);
            EntityBeanObject first = null;
            // A first segment equal to this object's own name starts the walk at the root.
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
                    EntityBeanObject userOrGrp = (EntityBeanObject) first.opt(secondEntityName);
                    return userOrGrp;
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
        // When a level on the path is missing, the whole dotted string is looked up as a key on
        // the root object.
        return entityObj.opt(userOrGroupField);
    }

    protected void addOtherPropsToNotify(Long id, EntityBeanObject entityObject, EntityBeanObject notifyJson) throws Exception {

    }

    protected String getNotifyType(String type) {
        return type;
    }

    /**
     * Matches ${name} or ${a.b.~c}: word-character segments joined by dots, each with an optional
     * leading ~. Group 2 is the inner path, e.g. "request.subject" for "${request.subject}".
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile("(\\$\\{(((\\~?(\\w+))\\.?)+)\\})");

    /**
     * toReplace must be non-null. Text outside placeholders is copied unchanged, and a string with
     * no placeholders comes back as it was.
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
            // Names ending in "link" are built by generateLink instead of being read from the
            // object.
            if (colName.endsWith("link")) {
                value = generateLink(eid, colName, entityObj);
            } else {
                value = getValueToReplace(colName, entityObj, encode);
            }
            sb.append(value);
            // The search resumes after each match, so placeholders never overlap.
            prevMatchPosn = matcher.end();
        }
        if (prevMatchPosn != toReplace.length()) {
            sb.append(toReplace.substring(prevMatchPosn));
        }
        return sb.toString();
    }
}
