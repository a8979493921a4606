/*
 * Resolves one step of a dotted path, a name with an optional `[?(...)]` filter, against JSON
 * records, and applies the filter to what it finds. The constructor parses the token string once
 * into a field name, a type and a criteria JSON. `readToken` reads the name from one record or
 * from each record of an array, merging results into one array. It falls back to parent fields,
 * paginated sub-lists, record refetches or custom GET operations when the key is absent. `filter`
 * then keeps only results whose rule evaluates true. A one-element `Field` array is shared between
 * calls so each token sees the field that the previous token resolved.
 */
package com.calvodex.sdpod.v3api.xpath;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Made of {IdentifierString}([?(testable-condition)])
public class XPathToken {

    /**
     * If the entityName is not null, it represents the entity reference field where we have to start from.
     * If the fieldName is not null, then we have to get value of the field from entity record. If entity not available, search the field from parent value.
     *
     */
    String entityOrFieldName;
    String xPathTokenString;
    /**
     * If the JSON criteria is not null, we have to check the criteria and filter the results.
     *
     */
    JSONObject searchCriteria = null;

    /**
     * Currently we support criteria filter only, hence this is either blank or criteria
     *
     */
    TokenType tokenType = TokenType.BASIC;

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(XPathToken.class.getName());

    /**
     * The name is the leading word characters and the optional bracket part is matched lazily up
     * to the first `]`. For example, `tasks[?(@.status == 'Open')]` gives field `tasks` and filter
     * `?(@.status == 'Open')`.
     */
    private static final Pattern XPATHTOKENPATTERN = Pattern.compile("(?<field>[\\w]+)(\\[(?<filter>.+?)\\])?");

    /**
     * Accepts only filters whose content starts with `?(`, allowing leading spaces, and ends at
     * the first `)` after that.
     */
    private static final Pattern FILTERPATTERN = Pattern.compile("^\\s*(?<criteria>\\?\\(.+?\\))");

    /**
     * One `@.field op value` condition, optionally followed by further conditions joined by `&&`
     * or `||`. Values may be double- or single-quoted strings, signed integers or decimals, or
     * true/false.
     */
    private static final Pattern GENERALCRITERIAPATTERN = Pattern.compile("\\s*\\?\\(\\s*@\\.(?<searchField>\\w+(\\.\\w+)*)\\s*(?<condition>==|!=|<=|>=|<|>)\\s*(?<value>\"[^\"]*\"|'[^']*'|-?\\d+(\\.\\d+)?|true|false)(\\s*(?<logicalOp>&&|\\|\\|)\\s*@\\.(?<nextField>\\w+(\\.\\w+)*)\\s*(?<nextCondition>==|!=|<=|>=|<|>)\\s*(?<nextValue>\"[^\"]*\"|'[^']*'|-?\\d+(\\.\\d+)?|true|false))*\\s*\\)");

    /**
     * Matches only the joined follow-up conditions, so scanning the whole criteria text with it
     * yields every condition except the first.
     */
    private static final Pattern CONDITION_PATTERN = Pattern.compile(
            "(?<logicalOp>&&|\\|\\|)\\s*@\\.(?<nextField>\\w+(\\.\\w+)*)\\s*" +
                    "(?<nextCondition>==|!=|<=|>=|<|>)\\s*(?<nextValue>\"[^\"]*\"|'[^']*'|-?\\d+(\\.\\d+)?|true|false)"
    );

    /**
     * Operator codes handed to `RuleParser.getCriteriaObject`. An operator missing here cannot
     * reach it, because the patterns above admit only these six.
     */
    private static HashMap<String, Integer> operatorMap = new HashMap<>();

    static {
        operatorMap.put("==", 0);
        operatorMap.put("!=", 1);
        operatorMap.put("<=", 6);
        operatorMap.put(">=", 4);
        operatorMap.put("<", 7);
        operatorMap.put(">", 5);
    }

    /**
     * Uses `find()`, not `matches()`, so text after the first name and bracket is ignored. If
     * nothing matches, the name and criteria stay null and the token type stays BASIC.
     */
    public XPathToken(String tokenString) throws SDPAPIException {
        try {
            JSONObject newCriteria = null;
            Matcher matcher = XPATHTOKENPATTERN.matcher(tokenString.trim());
            if(matcher.find())
            {
                entityOrFieldName = matcher.group("field").trim();
                String filterString = matcher.group("filter");
                if(filterString != null) {
                    filterString = filterString.trim();
                    Matcher filterMatcher = FILTERPATTERN.matcher(filterString);
                    if (!filterMatcher.find()) {
                        LOGGER.severe("Invalid Filter Input.");
                        throw new SDPAPIException(4001);
                    }
                    String criteriaString = filterMatcher.group("criteria");
                    if (criteriaString != null) {
                        newCriteria = parseCriteria(criteriaString);
                    }
                }
            }
            this.searchCriteria = newCriteria;
            this.xPathTokenString = tokenString;
        }catch(SDPAPIException ex){
            LOGGER.log(Level.SEVERE, "Invalid input" , ex);
            // Any parse failure, including the ones thrown below, surfaces to the caller as the
            // same 4001 error.
            throw new SDPAPIException(4001);
        }
    }

    private JSONObject parseCriteria(String criteriaString) throws SDPAPIException {
        JSONObject newCriteria = null;
        criteriaString = criteriaString.trim();
        Matcher criteriaMatcher = GENERALCRITERIAPATTERN.matcher(criteriaString);
        if(criteriaMatcher.find())
        {
            newCriteria = parseEachCriteria(criteriaMatcher);
            // The type switches to CRITERIA only after a successful parse, and `filter` and
            // `applyCriteria` depend on it.
            tokenType = TokenType.CRITERIA;
        }else{
            LOGGER.severe("Invalid Criteria Input.");
            throw new SDPAPIException(4001);
        }
        return newCriteria;
    }

    private JSONObject parseEachCriteria(Matcher criteriaMatcher) throws SDPAPIException {
        String searchFieldString = criteriaMatcher.group("searchField").trim();
        String conditionString = criteriaMatcher.group("condition").trim();
        String valueString = criteriaMatcher.group("value");
        // Reads the first condition from the main matcher's named groups. Since repeated groups
        // keep only their last capture, follow-ups are re-scanned below.
        int operator = operatorMap.get(conditionString);
        Object value = parseValue(valueString);
        JSONObject baseCriteria = RuleParser.getCriteriaObject(searchFieldString, value, operator);

        String fullCriteriaString = criteriaMatcher.group(0);

        Matcher conditionMatcher = CONDITION_PATTERN.matcher(fullCriteriaString);

        if (!conditionMatcher.find()) {
            return baseCriteria;
        }
        // The probe `find()` above consumed the first follow-up match, so the matcher is rewound
        // to include it in the loop.
        conditionMatcher.reset();
        JSONArray children = new JSONArray();
        while (conditionMatcher.find()) {
            String logicalOp = conditionMatcher.group("logicalOp");
            String nextField = conditionMatcher.group("nextField");
            String nextCondition = conditionMatcher.group("nextCondition");
            String nextValueString = conditionMatcher.group("nextValue");

            int nextOperator = operatorMap.get(nextCondition);
            Object nextValue = parseValue(nextValueString);
            JSONObject childCriteria = RuleParser.getCriteriaObject(nextField, nextValue, nextOperator);

            // Each follow-up carries its own joiner, so `a==1 && b==2 || c==3` becomes a base for
            // `a` with children `b` tagged AND and `c` tagged OR.
            childCriteria.put("logical_operator", "&&".equals(logicalOp) ? "AND" : "OR");
            children.put(childCriteria);
        }
        if (children.length() > 0) {
            baseCriteria.put("children", children);
        }
        return baseCriteria;
    }

    /**
     * Quoted text loses its quotes and true/false become Boolean. Numbers with a dot become
     * Double, for example `3.5`, and others become Long, for example `-7` gives -7L. Anything
     * unparsable comes back as the raw string.
     */
    private Object parseValue(String valueString) throws SDPAPIException {
        if (valueString == null) return null;

        if (valueString.startsWith("\"") && valueString.endsWith("\"")) {
            return valueString.substring(1, valueString.length() - 1);
        } else if (valueString.startsWith("'") && valueString.endsWith("'")) {
            return valueString.substring(1, valueString.length() - 1);
        } else if ("true".equals(valueString) || "false".equals(valueString)) {
            return Boolean.parseBoolean(valueString);
        } else {
            try {
                if (valueString.contains(".")) {
                    return Double.parseDouble(valueString);
                } else {
                    return Long.parseLong(valueString);
                }
            } catch (NumberFormatException e) {
                return valueString;
            }
        }
    }

    public TokenType getTokenType() {
        return tokenType;
    }

    public String getEntityOrFieldName() {
        return entityOrFieldName;
    }

    public JSONObject getSearchCriteria() {
        return searchCriteria;
    }

    /**
     * Reads the object for this token
     * returns the object(s) accordingly
     *
     */
    public Object readToken(Object object,Entity entity, Field[] field) {
        try {
            if (object == null) {
                LOGGER.info("Reading token from a null object will return null.");
                return null;
            } else if (object instanceof JSONArray objects) {
                // When reading objects from an array of EntityBeanObject, result of each reading will be added into a JSONArray
                JSONArray children = new JSONArray();
                // Each element is read independently. Array results are flattened, and nulls and
                // JSON nulls are dropped, so the criteria filter afterwards runs on one flat list.
                for(int i = 0; i < objects.length(); i++) {
                    JSONObject obj = objects.optJSONObject(i);
                    Object result = readSingleObject(obj, entity, field);
                    // obtained result for this object may be collection/map/single-object
                    // Essentially, we are merging the results all together into a merged JSONArray
                    if (result instanceof JSONArray){
                        for (int j = 0; j < ((JSONArray) result).length(); j++) {
                            Object v = ((JSONArray) result).opt(j);
                            if (v != null && !v.equals(JSONObject.NULL)) {
                                children.put(v);
                            }
                        }
                    } else {
                        if (result != null && !result.equals(JSONObject.NULL)) {
                            children.put(result);
                        }
                    }
                }
                return filter(children,entity);
            } else if (object instanceof JSONObject obj) {
                return filter(readSingleObject(obj,entity, field),entity);
            } else {
                LOGGER.severe("Invalid xPath, tokens can be read either from EntityBeanObject or from array of EntityBeanObjects.");
                throw new SDPAPIException(4001);
            }
        }catch(SDPAPIException e){
            // Failures are logged and turned into null rather than propagated, so a bad step ends
            // the path quietly.
            LOGGER.log(Level.SEVERE, "Error while reading xPath token: "+entityOrFieldName+" from object: \n"+object.toString()+"\n", e);
            return null;
        }
    }

    /**
     * `previousField` is both input and output: slot 0 holds the field resolved by the previous
     * token and is overwritten with this token's field. A direct key on the record is tried first.
     */
    private Object readSingleObject(JSONObject obj,Entity entity, Field[] previousField){
        try {
            Object currentChildren = obj.opt(entityOrFieldName);
            Field field = entity == null ? null: EntityFields.getFieldByName(entity, entityOrFieldName);

            // Inside a UDF holder the name is resolved as a dynamic field. Standalone-CRUD ones
            // are listed from `<base>/<id>/<holder>/<name>`; others are read from the nested
            // holder object.
            if(previousField[0] != null && previousField[0].isUDFFieldHolder()) {
                Field dynamicField = UDFValueHandler.getDynamicField(previousField[0], entityOrFieldName);
                if(dynamicField.isStandaloneCRUD()) {
                    String url = XPathUtil.getURLFor(entity, previousField[0], obj,null);
                    url = url+"/"+entityOrFieldName;
                    currentChildren = XPathUtil.getList(dynamicField.getRefEntityName(), entityOrFieldName, url, null);
                }else {
                    currentChildren = obj.optJSONObject(previousField[0].getName()).opt(entityOrFieldName);
                }
                if(dynamicField != null) {
                    field = dynamicField;
                }
            }
            previousField[0] = field;

            // A holder returns the record itself, so the next token reads its dynamic field from
            // the same record through the branch above.
            if(field != null && field.isUDFFieldHolder()) {
                previousField[0] = field;
                return obj;
            }
            if (currentChildren == null || currentChildren.equals(JSONObject.NULL)) {
                if (field != null) {
                    // The remaining sources are tried only when the record had no usable value.
                    // They are a parent-field lookup on the bean, a paginated sub-list, a refetch
                    // of the full record by its identifier, or, with no known field, a custom GET
                    // operation of that name.
                    if (field.isParentField() && obj instanceof EntityBeanObject) {
                        currentChildren = ((EntityBeanObject) obj).opt(field);
                    } else if (field.isStandaloneCRUD() && !field.isAddRefEntityEnabled()) {
                        //Used to fetch multiValuedRelational/CollectionField list.
                        String url = (String)((EntityBeanObject) obj).getTransientValue("_url");
                        url = XPathUtil.getURLFor(entity, field, obj,url);
                        // This token's criteria are passed into the list request as well as
                        // applied later by `filter`.
                        currentChildren = XPathUtil.getList(field.getRefEntityName(),field.getName(),url,searchCriteria);

                        // Each fetched child remembers its list URL as the transient `_url`, so a
                        // deeper sub-list token builds its path from it instead of the entity
                        // path.
                        for(Object value : (JSONArray)currentChildren) {
                            ((EntityBeanObject) value).setTransientValue("_url",url);
                        }
                    } else if (entity != null && field.isCollection()) {
                        //Get by the record's identifier.
                        JSONObject temp = XPathUtil.getEntityBeanObject(entity.getName(),obj.getLong(entity.getIdentifierField().getName()));
                        if(temp != null) {
                            currentChildren = temp.opt(entityOrFieldName);
                        }
                    }
                } else if (entity != null && obj instanceof EntityBeanObject) {
                    currentChildren = XPathUtil.checkAndGetOperation(entity, entityOrFieldName, (EntityBeanObject) obj);
                }
            }
            if (currentChildren instanceof JSONArray) {
                return currentChildren;
            } else if (currentChildren == null || currentChildren.equals(JSONObject.NULL)) {
                return null;
            } else {
                return currentChildren;
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Error while reading token: " + this.toString() + " from obj: " + obj, ex);
            return null;
        }
    }

    /**
     * BASIC tokens pass results through unchanged. CRITERIA tokens keep array elements or a single
     * object only when the rule holds, and anything else, null included, ends as a logged null.
     */
    public Object filter(Object object,Entity entity){
        try {
            return switch (tokenType) {
                case BASIC ->
                        // no filter is to be applied at this level for basic tokens (besides from the ones that are already applied)
                        object;
                case CRITERIA -> {
                    if (object instanceof JSONArray objects) {
                        JSONArray filteredObjects = new JSONArray();
                        for (int i = 0; i < objects.length(); i++) {
                            Object child = objects.get(i);
                            if (applyCriteria(child,entity)) {
                                filteredObjects.put(child);
                            }
                        }
                        yield filteredObjects;
                    } else if (object instanceof JSONObject) {
                        yield applyCriteria(object,entity) ? object : null;
                    } else {
                        LOGGER.severe("Criteria can be applied either on EntityBeanObject or on array of EntityBeanObjects.");
                        throw new SDPAPIException(4001);
                    }
                }
                default -> {
                    LOGGER.severe("XPathToken has no type. Cannot process token: " + this.toString() + "\n");
                    throw new SDPAPIException(4001);
                }
            };
        }catch(SDPAPIException e){
            LOGGER.log(Level.SEVERE, "Error while filtering XPathToken: "+this.toString(), e);
            return null;
        }
    }

    /**
     * A new Rule is built from the criteria on every call. Any evaluation error counts as a
     * non-match, so the element is dropped rather than failing the whole read.
     */
    private boolean applyCriteria(Object object,Entity entity){
        try {
            if (tokenType != TokenType.CRITERIA) {
                return false;
            }
            Rule rule = RuleParser.getRule(searchCriteria);
        EntityDOHolder holder = new EntityDOHolder(entity,null,(JSONObject) object);
            return rule.eval(holder);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Error while applying criteria on xPath token result...",ex);
            return false;
        }
    }

    public String toString() {
        return xPathTokenString;
    }
}
