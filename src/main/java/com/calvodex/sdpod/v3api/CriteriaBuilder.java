/*
 * Turns JSON filter conditions into query Criteria for an entity's fields. Each condition object
 * names a field, an operator and a value. The field is resolved through EntityFields to a table
 * column, the value is converted by FieldTypes, and the operator is mapped to a comparator code.
 * An array of conditions is folded left to right, and the strings between the objects choose how
 * each next condition is joined. One shared instance is handed out by getInstance.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CriteriaBuilder {
	// request operator -> query comparator code
	private Map<String, Integer> operatorMap = new HashMap<>();
	{
		// Both spellings of equality, and both of inequality, map to the same code, so either form
		// works in a request.
		operatorMap.put("=", 0);
		operatorMap.put("==", 0);
		operatorMap.put("!=", 1);
		operatorMap.put("<>", 1);

		operatorMap.put(">", 5);
		operatorMap.put(">=", 4);
		operatorMap.put("in", 8);
		operatorMap.put("<", 7);
		operatorMap.put("<=", 6);

		operatorMap.put("like", 2);
		operatorMap.put("contains", 22);
		operatorMap.put("not_in", 9);

		operatorMap.put("not_like", 3);
	}

	/**
	 * The instance initializer fills operatorMap before the constructor body runs, so this shared
	 * instance always has the full table.
	 */
	private static final CriteriaBuilder INSTANCE = new CriteriaBuilder();

	private CriteriaBuilder() {
	}

	public static CriteriaBuilder getInstance() {
		return INSTANCE;
	}

	/**
	 * Conditions are combined strictly left to right with no precedence, so [A, "or", B, " AND ",
	 * C] gives (A or B) and C; an empty array returns null.
	 */
	public Criteria getCriteria(JSONArray jsonArr, Entity entity) throws Exception {
		Criteria finalCriteria = null;
		int length = jsonArr.length();
		String logicalOp = null;
		for (int i = 0; i < length; i++) {
			JSONObject obj = jsonArr.optJSONObject(i);
			if (obj == null) {
				// The string is held until the next condition object arrives, and a later string
				// replaces an earlier one.
				logicalOp = jsonArr.optString(i);
				continue;
			}
			Criteria crit = getCriteria(obj, entity);
			if (logicalOp == null) {
				finalCriteria = crit;
			} else if (" AND ".equalsIgnoreCase(logicalOp)) {
				finalCriteria = finalCriteria.and(crit);
			} else {
				finalCriteria = finalCriteria.or(crit);
			}
		}
		return finalCriteria;
	}

	public Criteria getCriteria(JSONObject obj, Entity entity) throws Exception {
		String fieldName = obj.getString("field");
		String operator = obj.getString("operator");
		Object value = obj.get("value");
		// The JSON null value and the text "null" in any case both become a Java null before type
		// conversion.
		if (String.valueOf(value).equalsIgnoreCase("null")) {
			value = null;
		} else {
			value = replacePlaceHolder(entity, value);
		}
		// Matching is case-insensitive unless the condition sets case_sensitive.
		boolean caseSensitive = Boolean.FALSE;
		if (obj.has("case_sensitive")) {
			caseSensitive = obj.optBoolean("case_sensitive");
		}
		Field field = EntityFields.getFieldByName(entity, fieldName);
		if (value instanceof JSONArray) {
			// A list, as "in" and "not_in" take, goes to the query as an array of converted values.
			Object[] values = ((JSONArray) value).toList().toArray();
			for (int i = 0; i < values.length; i++) {
				values[i] = field.getType() != null ? FieldTypes.valueOf(field, values[i]) : values[i];
			}
			value = values;
		} else if (field.getType() != null) {
			value = FieldTypes.valueOf(field, value);
		}
		Column col = Column.getColumn(field.getTableName(), field.getColumnName());
		Criteria crit = new Criteria(col, value, operatorMap.get(operator), caseSensitive);

		// The and key is checked first, so when both keys appear the or part is ignored; nesting
		// can go to any depth through recursion.
		if (obj.has("and")) {
			JSONObject inner = obj.getJSONObject("and");
			Criteria crit1 = getCriteria(inner, entity);
			crit = crit.and(crit1);

		} else if (obj.has("or")) {
			JSONObject inner = obj.getJSONObject("or");
			Criteria crit1 = getCriteria(inner, entity);
			crit = crit.or(crit1);
		}
		return crit;
	}

	private Object replacePlaceHolder(Entity entity, Object value) throws Exception {
		return value;
	}
}
