/*
 * Holds the paging, sorting, filtering and search settings of a list request, and keeps a JSON
 * copy of them that is returned in the response. The main constructor reads start_index, page and
 * row_count and normalizes them through validateStartIndexAndRowsCount. It then checks the sort
 * fields and turns search_fields, search_criteria and range_criteria into Rule objects, using the
 * entity handler's rule validator when an entity is given. The paging, sort and filter setters
 * update both the field and list_infoJSON so the echoed JSON matches the state, while the rule,
 * token, view and filter-name setters change only the field.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.MtoNRelationshipHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListInfo {
    protected static final Logger LOGGER = Logger.getLogger(ListInfo.class.getName());
    /**
     * With the parsing constructor this is the caller's input object itself, so every put below
     * also changes the request JSON.
     */
    protected JSONObject list_infoJSON;
    private int start_index = 1;
    /**
     * Defaults to 10. Normalization caps it at 100 unless the request is an export, and resets
     * non-positive values to 10.
     */
    protected int row_count = 10;
    private int page = 1;
    private boolean hasMoreRows;
    private String filterBy;
    private String filterName;
    private JSONObject viewInfo;
    private String viewName;
    private String sort_field;
    private JSONObject sortJSON;
    private JSONArray sortFields;
    private boolean ascending = true;
    private boolean getTotalCount = false;
    /**
     * Stays null unless the input has search_fields.
     */
    private List<SearchInput> searchInput = null;
    /**
     * Either "and" or "or". isSearchCondDefault reports whether it is still "and".
     */
    private String searchFieldCond = "and";
    private static final String SEARCH_CRITERIA = "search_criteria";
    private static final String RANGE_CRITERIA = "range_criteria";
    private List<String> fieldsRequired;
    /**
     * Starts empty, but setRefEntityNeededPartialFields or the copy constructor can replace it
     * with any map, including null.
     */
    private Map<String, List<String>> refEntityNeededPartialFields = new HashMap<>();

    private Rule searchRule = null;
    private Rule rangeRule = null;
    private List<String> groupByFields;
    private String gSearchString;
    /**
     * Set only by setSearchCriteria or the copy constructor; the parsing constructor builds
     * searchRule without storing the raw criteria here.
     */
    protected Object searchCriteria;

    /**
     * Both tokens are only stored and returned; unlike the paging values they are never written
     * into list_infoJSON.
     */
    private String pageToken;
    private String nextPageToken;

    private AllowedValues allowedValues = null;

    /**
     * Needs list_infoJSON to be non-null, and each constructor sets it before calling this. Page
     * and start_index are always written back, but row_count only when it had to be corrected. The
     * two positions are derived from each other only when exactly one of them is left at 1; if
     * both are non-default, both are kept as given.
     */
    public void validateStartIndexAndRowsCount(URIParseResult parseResult) {
        if (this.start_index <= 0) {
            this.start_index = 1;
        }

        if (this.page <= 0) {
            this.page = 1;
        }
        if (this.row_count > 100 && !parseResult.forExport) {
            this.row_count = 100;
            this.list_infoJSON.put("row_count", this.row_count);
        }
        if (this.row_count <= 0) {
            this.row_count = 10;
            this.list_infoJSON.put("row_count", this.row_count);
        }
        // Example with row_count 20: page 3 and start_index 1 give start_index 2*20+1 = 41.
        // Start_index 41 and page 1 give page 40/20+1 = 3.
        if (this.start_index == 1 && this.page != 1) {
            this.start_index = ((this.page - 1) * this.row_count) + 1;
        } else if (this.start_index != 1 && this.page == 1) {
            this.page = ((this.start_index - 1) / this.row_count) + 1;
        }
        this.list_infoJSON.put("page", this.page);
        this.list_infoJSON.put("start_index", this.start_index);
    }

    /**
     * Holds the referring entity, field, record id and current stored value, all fixed at
     * construction. Set through setAllowedValuesInfo.
     */
    public static class AllowedValues{
        private Entity referringEntity;
        private Field referringField;
        private Long referringEntityId;
        private Object currentValueInDB;
        public AllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object currentValueInDB){
            this.referringEntity = referringEntity;
            this.referringField = referringField;
            this.referringEntityId = referringEntityId;
            this.currentValueInDB = currentValueInDB;
        }

        public Entity getReferringEntity() {
            return referringEntity;
        }

        public Field getReferringField() {
            return referringField;
        }

        public Long getReferringEntityId() {
            return referringEntityId;
        }

        public Object getCurrentValueInDB() {
            return currentValueInDB;
        }
    }

    /**
     * One entry of search_fields. A plain key stores its value as a string. A dotted key stores
     * the part before the first dot as the name and a JSON object of the rest, so exactly one of
     * the two value fields is set.
     */
    public static class SearchInput {
        private String fieldName;
        private String fieldValue;
        private JSONObject refEntitySearchJson;

        public SearchInput(String name, String value) {
            this.fieldName = name;
            this.fieldValue = value;
        }

        public SearchInput(String name, JSONObject refEntitySearch) {
            this.fieldName = name;
            this.refEntitySearchJson = refEntitySearch;
        }

        public String getFieldName() {
            return this.fieldName;
        }

        public String getFieldValue() {
            return this.fieldValue;
        }

        public JSONObject getRefEntitySearch() {
            return this.refEntitySearchJson;
        }
    }

    /**
     * Uses the defaults: start_index 1, page 1, 10 rows. The JSON stays empty until a setter
     * writes to it.
     */
    public ListInfo() {
        list_infoJSON = new JSONObject();
    }

    /**
     * Values are normalized right away, so start_index 0 becomes 1 and row_count 0 becomes 10.
     */
    public ListInfo(int startIndex, int rowCount) {
        list_infoJSON = new JSONObject();
        this.start_index = startIndex;
        this.row_count = rowCount;
        this.validateStartIndexAndRowsCount(new URIParseResult());
    }

    /**
     * Without an entity, sort fields are not checked and search rules are parsed without a
     * validator.
     */
    public ListInfo(JSONObject inputJSON) throws SDPAPIException {
        this(null, inputJSON, new URIParseResult());
    }

    public ListInfo(Entity entity, JSONObject inputJSON) throws SDPAPIException{
        this(entity, inputJSON, new URIParseResult());
    }

    /**
     * A null input returns early with defaults and an empty JSON, so no paging keys are written.
     * Otherwise the input object becomes list_infoJSON and is changed in place.
     */
    public ListInfo(Entity entity, JSONObject inputJSON, URIParseResult parseResult) throws SDPAPIException {
        if (inputJSON == null) {
            list_infoJSON = new JSONObject();
            return;
        }
        list_infoJSON = inputJSON;
        if (inputJSON.has("start_index")) {
            // optString turns a number into text, so both 20 and "20" parse. Unparseable values
            // are ignored and the default stays.
            String fromStr = inputJSON.optString("start_index");
            try {
                this.start_index = Integer.parseInt(fromStr.trim());
            } catch (Exception ignore) {
            }
        }
        if (inputJSON.has("page")) {
            String fromStr = inputJSON.optString("page");
            try {
                this.page = Integer.parseInt(fromStr.trim());
            } catch (Exception ignore) {
                LOGGER.log(Level.FINER, ignore.getMessage());
            }
        }
        if (inputJSON.has("row_count")) {
            String limitStr = inputJSON.optString("row_count");
            try {
                this.row_count = Integer.parseInt(limitStr.trim());
            } catch (Exception ignore) {
            }
        }
        // This runs only after all three numbers are read, because deriving start_index or page
        // needs the final row_count.
        this.validateStartIndexAndRowsCount(parseResult);
        if (inputJSON.has("get_total_count")) {
            getTotalCount = inputJSON.optBoolean("get_total_count");
        }
        if (inputJSON.has("sort_field")) {
            // An object-valued sort_field is kept in sortJSON and is not checked. Only the string
            // form goes through isValidSortField.
            this.sortJSON = inputJSON.optJSONObject("sort_field");
            if (this.sortJSON == null) {
                this.sort_field = inputJSON.getString("sort_field");
                if (!this.isValidSortField(entity, this.sort_field, parseResult)) {
                    throw new SDPAPIException(4001, "list_info.sort_field");
                }
            }
        }
        if (inputJSON.has("sort_order")) {
            // Only the exact value "desc" switches to descending; any other value keeps ascending
            // order.
            if ("desc".equals(inputJSON.getString("sort_order"))) {
                this.ascending = false;
            }
        }
        if (inputJSON.has("sort_fields")) {
            this.sortFields = inputJSON.optJSONArray("sort_fields");
            // Each element is expected to be an object with a string "field". The first field that
            // is not allowed rejects the whole request with 4001.
            for(Object sortField: this.sortFields){
                JSONObject sortFieldObj = (JSONObject) sortField;
                if(!this.isValidSortField(entity, sortFieldObj.getString("field"), parseResult)){
                    throw new SDPAPIException(4001, "list_info.sort_fields");
                }
            }
        }

        if (inputJSON.has("search_fields")) {
            this.searchInput = new ArrayList<>();
            JSONObject searchObj = inputJSON.getJSONObject("search_fields");
            Iterator iter = searchObj.keys();
            boolean andOper = true;
            Expression expr = null;
            if (inputJSON.has("search_fields_condition")) {
                if ("or".equals(inputJSON.getString("search_fields_condition"))) {
                    this.searchFieldCond = "or";
                    andOper = false;
                }
            }
            while (iter.hasNext()) {
                String field = iter.next().toString();
                Field fieldObj = entity != null ? EntityFields.getFieldByAbsoluteName(entity, field) : null;
                JSONObject searchCrit = new JSONObject();
                searchCrit.put("field", field);
                searchCrit.put("value", searchObj.opt(field));
                // Fields whose value is stored as a string in the database are matched with
                // "like"; all others, and every field when there is no entity, use "eq".
                searchCrit.put("condition", fieldObj != null && fieldObj.isStringInDB() ? "like" : "eq");
                // Only the first field is parsed with the entity handler's validator, or with none
                // when there is no entity. If that parse fails, the error is logged and expr stays
                // null, so the next field is tried as the first one again. Later fields are joined
                // with AND, or with OR when search_fields_condition is "or".
                if (expr == null) {
                    try {
                        if (entity == null) {
                            expr = RuleParser.fromJSONObject(searchCrit);
                        } else if (entity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
                            PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entity.getHandlerInstance();
                            expr = RuleParser.fromJSONObject(searchCrit, handler.getRuleValidatorInstance(entity, null, null, SEARCH_CRITERIA));
                        }
                    } catch (RuleParserException e) {
                        LOGGER.log(Level.SEVERE, "Invalid Rule formed for search fields", e);
                    }
                } else {
                    // Fields after the first are parsed without a validator.
                    expr = RuleParser.combine(expr, RuleParser.fromJSONObject(searchCrit), andOper);
                }
            }
            // Built even when expr is still null. This happens when every parse failed, or when
            // the entity's handler is not a PreDefaultEntityHandler, since then neither branch
            // assigns it.
            searchRule = new Rule.Builder().withExpression(expr).build();

            // A second pass builds searchInput. For example, "requester.name":"x" becomes
            // SearchInput("requester", {"name":"x"}). It splits at the first dot only, so "a.b.c"
            // gives the attribute "b.c". A JSON null value is kept as JSONObject.NULL.
            iter = searchObj.keys();
            while (iter.hasNext()) {
                String col = iter.next().toString();
                int dotIndex = col.indexOf('.');
                if (dotIndex != -1) {
                    String refEntityName = col.substring(0, dotIndex);
                    String refEntityAttr = col.substring(dotIndex + 1);
                    JSONObject refEntityJSON = new JSONObject();
                    if (searchObj.isNull(col)) {
                        refEntityJSON.put(refEntityAttr, JSONObject.NULL);
                    } else {
                        refEntityJSON.put(refEntityAttr, searchObj.opt(col));
                    }
                    this.searchInput.add(new SearchInput(refEntityName, refEntityJSON));
                } else {
                    String val = searchObj.optString(col);
                    this.searchInput.add(new SearchInput(col, val));
                }
            }
        }
        // Read again outside search_fields, so the condition is recorded even when the input has
        // no search_fields.
        if (inputJSON.has("search_fields_condition")) {
            if ("or".equals(inputJSON.getString("search_fields_condition"))) {
                this.searchFieldCond = "or";
            }
        }
        // Replaces any rule built from search_fields. With an entity, the validator comes from a
        // PreDefaultEntityHandler, or an EntityRuleValidator is used for an
        // MtoNRelationshipHandler. Other handler types leave searchRule unchanged, and parse
        // errors become error 4001.
        if (inputJSON.has(SEARCH_CRITERIA)) {
            Object searchObj = inputJSON.get(SEARCH_CRITERIA);
            if(entity!=null){
                try {
                    if (entity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
                        PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entity.getHandlerInstance();
                        if (searchObj instanceof JSONObject) {
                            searchRule = RuleParser.getRule((JSONObject) searchObj, handler.getRuleValidatorInstance(entity, null, null, SEARCH_CRITERIA));
                        } else if (searchObj instanceof JSONArray) {
                            searchRule = RuleParser.getRule((JSONArray) searchObj, handler.getRuleValidatorInstance(entity, null, null, SEARCH_CRITERIA));
                        }
                    } else if (entity.getHandlerInstance() instanceof MtoNRelationshipHandler) {
                        if (searchObj instanceof JSONObject) {
                            searchRule = RuleParser.getRule((JSONObject) searchObj, new EntityRuleValidator(entity, null, SEARCH_CRITERIA));
                        } else if (searchObj instanceof JSONArray) {
                            searchRule = RuleParser.getRule((JSONArray) searchObj, new EntityRuleValidator(entity, null, SEARCH_CRITERIA));
                        }
                    }
                }catch (RuleParserException rpe){
                    throw new SDPAPIException(4001, "list_info.search_criteria");
                }
            }
            else {
                // Without an entity, an object is parsed as a single expression and an array as a
                // full rule, neither validated.
                if (searchObj instanceof JSONObject) {
                    searchRule = new Rule.Builder().withExpression(RuleParser.fromJSONObject((JSONObject) searchObj)).build();
                } else if (searchObj instanceof JSONArray) {
                    searchRule = RuleParser.getRule((JSONArray)searchObj);
                }
            }

        }
        // Parsed only for an entity whose handler is a PreDefaultEntityHandler; otherwise
        // range_criteria is ignored and rangeRule stays null.
        if (inputJSON.has(RANGE_CRITERIA)) {
            Object searchObj = inputJSON.get(RANGE_CRITERIA);
            if(entity!=null){
                try {
                    if (entity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
                        PreDefaultEntityHandler handler = (PreDefaultEntityHandler) entity.getHandlerInstance();
                        if (searchObj instanceof JSONObject) {
                            rangeRule = RuleParser.getRule((JSONObject) searchObj, handler.getRuleValidatorInstance(entity, null, null, RANGE_CRITERIA));
                        } else if (searchObj instanceof JSONArray) {
                            rangeRule = RuleParser.getRule((JSONArray) searchObj, handler.getRuleValidatorInstance(entity, null, null, RANGE_CRITERIA));
                        }
                    }
                }catch (RuleParserException rpe){
                    throw new SDPAPIException(4001, "list_info.range_criteria");
                }
            }
        }
        if (inputJSON != null && inputJSON.has("fields_required")) {
            JSONArray columns = inputJSON.getJSONArray("fields_required");
            int length = columns.length();
            fieldsRequired = new ArrayList<>();
            // Duplicates are dropped and first-seen order is kept, so ["a","b","a"] gives [a, b].
            for (int i = 0; i < length; i++) {
                String fieldName = columns.getString(i);
                if (!fieldsRequired.contains(fieldName)) {
                    fieldsRequired.add(fieldName);
                }
            }
        }
        if (inputJSON != null && inputJSON.has("group_by")) {
            JSONArray columns = inputJSON.getJSONArray("group_by");
            int length = columns.length();
            groupByFields = new ArrayList<>();
            // Kept exactly as given, duplicates included.
            for (int i = 0; i < length; i++) {
                groupByFields.add(columns.getString(i));
            }
        }

        // filter_by wins when both keys are present.
        if (inputJSON.has("filter_by")) {
            this.filterBy = inputJSON.optString("filter_by");
        } else if (inputJSON.has("filter")) {
            this.filterBy = inputJSON.optString("filter");
        }
        if (inputJSON.has("view_info")) {
            this.viewInfo = inputJSON.optJSONObject("view_info");
        }
        if(inputJSON.has("gsearch")){
            this.gSearchString = inputJSON.getString("gsearch");
        }

    }

    /**
     * The JSON object, the lists, the map, the sort objects and the rules are shared with the
     * source, not copied. So a setter on either object changes the same list_info JSON. The page
     * field is not taken over and stays at its default of 1.
     */
    public ListInfo(ListInfo listInfo) {
        this.list_infoJSON = listInfo.list_infoJSON;
        this.start_index = listInfo.start_index;
        this.row_count = listInfo.row_count;
        this.hasMoreRows = listInfo.hasMoreRows;
        this.filterBy = listInfo.getFilterBy();
        this.filterName = listInfo.getFilterName();
        this.viewInfo = listInfo.getViewInfo();
        this.viewName = listInfo.getViewName();
        this.sort_field = listInfo.sort_field;
        this.sortJSON = listInfo.getSortJSON();
        this.sortFields = listInfo.getSortFields();
        this.ascending = listInfo.ascending;
        this.getTotalCount = listInfo.getTotalCount;
        this.searchInput = listInfo.getSearchInput();
        this.searchFieldCond = listInfo.searchFieldCond;
        this.fieldsRequired = listInfo.fieldsRequired;
        this.refEntityNeededPartialFields = listInfo.getRefEntityNeededPartialFields();
        this.searchRule = listInfo.getSearchRule();
        this.rangeRule = listInfo.getRangeRule();
        this.groupByFields = listInfo.getGroupByFields();
        this.gSearchString = listInfo.gSearchString;
        this.allowedValues = listInfo.allowedValues;
        this.pageToken = listInfo.pageToken;
        this.nextPageToken = listInfo.nextPageToken;
        this.searchCriteria = listInfo.searchCriteria;
    }

    public int getStartIndex() {
        return start_index;
    }

    public int getRowCount() {
        return row_count;
    }

    public String getFilterBy() {
        return this.filterBy;
    }

    public String getFilterName() {
        return this.filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public JSONObject getViewInfo() {
        return viewInfo;
    }

    public String getViewName() {
        return this.viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getSortField() {
        return this.sort_field;
    }

    public boolean isAscending() {
        return this.ascending;
    }

    public List<SearchInput> getSearchInput() {
        return this.searchInput;
    }

    public List<String> getRequiredFields() {
        return this.fieldsRequired;
    }

    public Map<String, List<String>> getRefEntityNeededPartialFields() {
        return this.refEntityNeededPartialFields;
    }

    public List<String> getGroupByFields() {
        return this.groupByFields;
    }

    public JSONObject getListInfo() {
        return list_infoJSON;
    }

    /**
     * Reports whether the client asked for a total count. setTotalCount only writes the count into
     * the JSON.
     */
    public boolean getTotalCount() {
        return getTotalCount;
    }

    public void setTotalCount(long count) {
        list_infoJSON.put("total_count", count);
    }

    public void setHasMoreRows(boolean value) {
        this.hasMoreRows = value;
        list_infoJSON.put("has_more_rows", value);
    }

    public boolean getHashMoreRows() {
        return hasMoreRows;
    }

    public void setFilterBy(String filterBy) {
        this.filterBy = filterBy;
        list_infoJSON.put("filter_by", filterBy);
    }

    public void setSortField(String sort_field) {
        this.sort_field = sort_field;
        list_infoJSON.put("sort_field", sort_field);
    }

    public void setSortFields(JSONArray sortFields) {
        this.sortFields = sortFields;
        list_infoJSON.put("sort_fields", sortFields);
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
        if (ascending) {
            list_infoJSON.put("sort_order", "asc");
        } else {
            list_infoJSON.put("sort_order", "desc");
        }
    }

    /**
     * Not normalized here, so values above 100 or below 1 are kept. start_index is rewritten too,
     * so both paging keys appear in the JSON.
     */
    public void setRowCount(int count) {
        this.row_count = count;
        list_infoJSON.put("row_count", count);
        list_infoJSON.put("start_index", start_index);
    }

    public void setStartIndex(int start_index) {
        this.start_index = start_index;
        list_infoJSON.put("start_index", start_index);
    }

    /**
     * Moves to the next window. Start 1 with 10 rows becomes 11, then 21. The page field is not
     * updated.
     */
    public void incrementStartIndex() {
        this.setStartIndex(this.start_index + this.row_count);
    }

    public JSONObject getSortJSON() {
        return this.sortJSON;
    }

    public void setSearchRule(Rule r) {
        searchRule = r;
    }

    /**
     * The raw value is always stored. An object or array rebuilds searchRule without a validator,
     * null clears it, and any other type leaves the previous rule in place.
     */
    public void setSearchCriteria(Object searchCriteria) {
        this.searchCriteria = searchCriteria;
        if (searchCriteria instanceof JSONObject) {
            searchRule = RuleParser.getRule((JSONObject) searchCriteria);
        } else if (searchCriteria instanceof JSONArray) {
            searchRule = RuleParser.getRule((JSONArray) searchCriteria);
        } else if(searchCriteria==null){
            searchRule = null;
        }
    }

    public Rule getSearchRule() {
        return searchRule;
    }

    public void setRangeRule(Rule r) {
        rangeRule = r;
    }

    public Rule getRangeRule() {
        return rangeRule;
    }

    public void setFieldsRequired(List<String> fields) {
        this.fieldsRequired = fields;
    }

    public void setRefEntityNeededPartialFields(Map<String, List<String>> refEntityNeededPartialFields) {
        this.refEntityNeededPartialFields = refEntityNeededPartialFields;
    }

    public JSONArray getSortFields() {
        return sortFields;
    }


    public void setAllowedValuesInfo(Entity referringEntity, Field referringField,Long referringEntityId, Object currentValueInDB){
        this.allowedValues = new AllowedValues(referringEntity,referringField,referringEntityId,currentValueInDB);
    }

    public AllowedValues getAllowedValuesInfo(){
        return this.allowedValues;
    }

    public boolean isSearchCondDefault() {
        return "and".equals(this.searchFieldCond);
    }

    public String getGlobalSearchString(){
        return this.gSearchString;
    }

    /**
     * Returns this so calls can be chained.
     */
    public ListInfo setPageToken(String pageToken){
        this.pageToken = pageToken;
        return this;
    }

    public ListInfo setNextPageToken(String nextPageToken){
        this.nextPageToken = nextPageToken;
        return this;
    }

    public String getPageToken(){
        return pageToken;
    }

    public String getNextPageToken(){
        return nextPageToken;
    }

    /**
     * Restricts sorting only when the API implementation allows only sortable fields, an entity is
     * known, no convenience operation is running, and the name is non-null. The name must then
     * resolve to a field marked sortable. Every other case accepts the name.
     */
    private boolean isValidSortField(Entity entity, String fieldName, URIParseResult parseResult){
        if(ApiInterfaceUtil.getApiInterfaceImpl().allowOnlySortableFields()){
            if (entity != null){
                if(parseResult.convenienceOperationName == null){
                    if(fieldName != null){
                        Field sortField = EntityFields.getFieldByAbsoluteName(entity, fieldName);
                        return sortField != null && sortField.isSortableColumn();
                    }
                }
            }
        }
        return true;
    }

}
