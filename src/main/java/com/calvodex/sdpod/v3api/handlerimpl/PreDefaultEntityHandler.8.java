package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());


    protected void handleStringContent(APIRequest apiRequest, Field field, EntityBeanObject entityJSON, Long entityId) throws Exception
    {
        // Without an id nothing is stored.
        if(entityId != null) {
            // Example: id 42, field "notes", no suffix gives "42_notes.txt".
            // handleStringContentDelete builds the same name so it finds this file.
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

    protected void handleStringContentDelete(APIRequest apiRequest, Field field, EntityBeanObject entityJSON, Long entityId) throws Exception {
        if(entityId != null) {
            // Must build the same name as handleStringContent, or the stored file is not found.
            String fileName = entityId + "_" + field.getName();
            String suffix = field.getSuffix() == null ? ".txt" : field.getSuffix();
            fileName = fileName + suffix;
            ApiInterfaceUtil.getApiInterfaceImpl().deleteStringFile(field.getDfsModuleName(), entityId,fileName);
        }
    }

    protected void handleFiles(APIRequest apiRequest, EntityBeanObject entityJSON, DataObject dobj,
                               Map<String, FieldDiff> fieldDiff) throws Exception {
        List<Field> fields = EntityFields.getHtmlFields(entity);
        Field identifierField = EntityFields.getIdentifierField(entity);
        String identifierTable = identifierField.getTableName();
        // The id comes from the first row of the identifier table, so dobj must contain that row.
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
                // File content is written whenever it is present on ADD, and on other operations
                // only when the field appears in fieldDiff. fieldDiff is read only when the
                // operation is not ADD.
                if (entityJSON != null && entityJSON.has(field) && (apiRequest.operation == EntityOperation.ADD || fieldDiff.containsKey(field.getName()))) {
                    handleStringContent(apiRequest, field, entityJSON, id);
                }
            }
        }

        // dobj is handed to handleHTMLContent above. On ADD it is written again here, and on other
        // operations it is not saved by this method.
        if(apiRequest.operation == EntityOperation.ADD) {
            DataAccessUtil.getInstance().update(dobj);
        }
    }

    protected void handleFilesDelete(APIRequest apiRequest, EntityBeanObject entityJSON,  Long entityId,
                                     ArrayList<Long> htmlAttachmentIds, ArrayList<File> historyAttachments) throws Exception{
        List<Field> fields = EntityFields.getHtmlFields(entity);
        for(Field field : fields)
        {
            // Every HTML field is deleted whether or not entityJSON contains it.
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

    /**
     * No description by default.
     */
    protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
        return null;
    }

    @Override
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception{
        // Mapping rows are added only on ADD. Other operations leave the mapping table untouched.
        if(ep.equals(EntityOperation.ADD)) {
            JSONDOConverter.addMappingRowInMappingTable(navigationInfo, entity, entityDO, idValue);
        }
    }
    /**
     * Returns null when no row matches.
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

        // Criteria already set by the scoping steps above are ANDed with the rule's criteria. With
        // no rule and no scoping, the query runs without criteria and returns the lowest id of all
        // rows.
        if(origCriteria == null) {
            origCriteria = searchCriteria;
        } else if(searchCriteria != null){
            origCriteria = origCriteria.and(searchCriteria);
        }

        if(origCriteria != null) {
            query.setCriteria(origCriteria);
        }
        // Only the first value is read below, and the ascending sort on the id makes it the lowest
        // matching id; the range limits how many rows are fetched for that.
        query.setRange(new Range(1,2));

        DataObject dob = DataAccessUtil.getInstance().get(query);
        // With no matching row the table is absent from the result, so null is returned.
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

    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {

        // Both flags are read from this handler's entity, which acts as the parent here.
        if(entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            Long userId = APIContext.getLoggedInUserId();
            String historyTable = entity.getHistoryTable();
            String hisdiff = entity.getHistoryDiffTable();
            // Without a history table nothing is written.
            if(historyTable == null)
            {
                return;
            }
            if (dobj != null) {
                Row r = new Row(historyTable);
                // Without a diff table, the whole child object as text becomes the description;
                // with one, desc is used and the values go into diff rows.
                fillHistoryRow(r, operation, userId, hisdiff == null && childObj != null ? childObj.toString(): desc, childDO, childObj, entityIDMap, null);
                r.set(entity.getHistoryFKCol(), id);
                dobj.addRow(r);

                // Writes one diff row per key of the child object. Operation names containing
                // "add" store the value as CURRENT_VALUE, and all others store it as PREV_VALUE.
                if (hisdiff != null && childObj != null) {
                    Iterator iter = childObj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next().toString();
                        Row diffRow = new Row(hisdiff);
                        if(!childEntity.isFieldNameInHistoryDiff()) {
                            // When column names are stored, every key of childObj must name a
                            // field of childEntity.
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
                        // Diff rows take HISTORYID from the history row so they attach to it.
                        diffRow.set("HISTORYID", r.get("HISTORYID"));
                        dobj.addRow(diffRow);
                    }
                }

                DataAccessUtil.getInstance().add(dobj);
            }
        }
    }

    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues,
                                            EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
    {
        // Runs only when the parent entity keeps history and also keeps history for its
        // sub-entities.
        if(info != null &&  info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
            Entity parentEntity = info.getParentEntity();
            // A parent with a history field gets its history through a bean built by its own
            // handler; a parent without one gets rows written directly by
            // addHistoryForChildOperation or addHistoryForChildUpdate.
            Field parentHistoryField =EntityFields.getFieldByName(parentEntity, parentEntity.getHistoryField());
            if (parentHistoryField != null) {
                APIHandler handler = info.getParentEntity().getHandlerInstance();
                // The parent's handler must extend this class, or this cast throws
                // ClassCastException; the else branch checks with instanceof instead.
                EntityBeanObject histBean = ((PreDefaultEntityHandler) handler).getHistoryBeanForChildOperation(parentHistoryField, entity.getName() + "_" + operation,
                        APIContext.getLoggedInUserId(), desc, null, null, childDO, partialObj, entityIDMap, historyDiffValues, info);
                // A null bean from the parent handler means no history is recorded.
                if(histBean != null) {
                    InputData inputData = new InputData(histBean, parentHistoryField.getRefEntity(), null);
                    NavigationInfo navInfo = new NavigationInfo(parentEntity, info.getParentId(), parentHistoryField, null);
                    handleHistoryRequest(inputData, navInfo, operation);
                }
            } else {
                // The caller's map is copied into a new LinkedHashMap before this entity's id is
                // added, so the map passed in is never modified.
                if(!entityIDMap.containsKey(entity)) {
                    Map tmp = new LinkedHashMap();
                    tmp.putAll(entityIDMap);
                    entityIDMap = tmp;
                    // id must be a Long here and in the update call below, or the cast fails.
                    entityIDMap.put(entity.getName(), (Long) id);
                }
                APIHandler handler = info.getParentEntity().getHandlerInstance();
                // Operation names reaching the parent are prefixed with the child entity's name,
                // for example "<entity name>_add". Add and delete record the child object, and
                // anything else records the field diffs.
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

    public APIRequest handleHistoryRequest(InputData inputData, NavigationInfo navInfo,String operation) throws Exception
    {
        APIRequest request;
        // A delete runs the history ADD at once, inside the current transaction. Every other
        // operation attaches it as an ADD sub-request of the current request instead.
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

    @Deprecated
    protected Map<String, FieldDiff> getFieldDiff(DataObject olddo, DataObject newdo)  throws  Exception
    {
        Map<String,FieldDiff> diffValues = new HashMap<>();
        // If either data object is null, an empty map is returned.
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

                    // Encrypted values are compared after decryption, but the FieldDiff keeps the
                    // stored, still encrypted values.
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
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo)  throws  Exception
    {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        if(newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);
            for (Field field : list)
            {
                // HTML fields are skipped here; getDiffForHtmlField compares them as plain text.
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
                        // The entity decides whether entries carry field names or column names.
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

                            // Membership is checked with contains, so order is ignored. Example:
                            // old [1,2] and new [2,3] give (1 to null) and (null to 3). A repeated
                            // value that is still present adds nothing.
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

                            // Encrypted multi-select values are converted for display, and other
                            // encrypted values are decrypted. The FieldDiff still receives the raw
                            // values.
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
                    // Same rule as for UDF collections: one entry per removed value and one per
                    // added value, each with null on the missing side.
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

    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDo, EntityBeanObject newBean,
                                     DataObject newDo,List<FieldDiff> diffForHistory) throws Exception {
        // Nothing is added unless both beans are present.
        if(oldBean != null && newBean != null){
            List<Field> fields = EntityFields.getHtmlFields(entity);
            for(Field field: fields) {
                    String oldVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(oldBean.optString(field));
                    String newVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(newBean.optString(field));
                    // Text is extracted before comparing, so a change to markup alone produces no
                    // entry, and the entry holds plain text.
                    if (!oldVal.equals(newVal)) {
                        diffForHistory.add(new FieldDiff(field.getName(), oldVal, newVal));
                    }
                }
            }
    }
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo
            , DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        Field historyField =EntityFields.getFieldByName(entity, entity.getHistoryField());
        EntityBeanObject partialObj = getPartialFieldsForParentHistory(newdo);
        Long userId = APIContext.getLoggedInUserId();
        List<FieldDiff> historyDiffValues = null;

        // Diffs are computed when this entity or its parent keeps history, so the returned list
        // can feed parent history. When info is given, its parent entity must be non-null. With
        // neither flag set, null is returned.
        if(entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded())) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean,olddo,newBean,newdo, historyDiffValues);
        }

        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
        if(entity.isHistoryNeeded()) {
            if (historyField != null && newdo != null) {
                APIRequest apiRequest = APIContext.getAPIRequest();

                // A delete, or an edit with no differing values, writes no own history but still
                // returns the diffs.
                if(operation.equals("delete") || (operation.equals("edit") && (historyDiffValues != null && historyDiffValues.isEmpty())))
                {
                    return historyDiffValues;
                }
                EntityBeanObject historyBean = getHistoryBean(historyField, operation,userId, desc, olddo, newdo, null, partialObj, entityIDMap,
                        historyDiffValues);
                // The history bean is added as an ADD sub-request of the current request.
                InputData inputData = new InputData(historyBean, historyField.getRefEntity(), (Long) null, true);
                APIRequest subRequest = apiRequest.addSubRequest(historyField, inputData, true);
                subRequest.operation = EntityOperation.ADD;
            } else{
                // Without a history field, an existing newdo is handled by the overload that takes
                // the entity id map.
                if(newdo != null)
                {
                    return addHistoryForOperation (id, operation, desc, newdo, olddo, entityIDMap, historyDiffValues);
                }
                // Reached when newdo is null, and then no history is written.
                LOGGER.log(Level.INFO, "no new do may be delete. need to check.");
            }
        }
        return historyDiffValues;
    }

}
