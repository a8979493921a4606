/*
 * Turns JSON rule objects into Expression trees, and builds or merges JSON criteria objects.
 * fromJSONObject looks up an Operation from the object's "condition", lets it parse the object and
 * its "children" onto one shared stack, and returns the top of that stack. getRule wraps that
 * expression in a Rule. The array form joins each element's expression onto the running one, using
 * the Operation named by that element's "logical_operator". combine either folds two criteria on
 * the same field into one value list or attaches the right criterion as a child of the left.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.lang.reflect.Array;
import java.util.Stack;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuleParser {

	protected static final Logger LOGGER = Logger.getLogger(RuleParser.class.getName());
	
	/**
	 * JSON keys read by the parser and written by getCriteriaObject and combine.
	 */
	public static final String FIELD = "field";
	public static final String LOGICAL_OPERATOR = "logical_operator";
	public static final String VALUE = "value";
	public static final String DISPLAYVALUE = "displayvalue";
	public static final String EMPTY_VALUE = "";
	public static final String CHILDRENS = "children";
	public static final String CONDITION = "condition";
	public static final String VALUES = "values";
	/**
	 * A scalar whose text starts with this marker is kept as a plain string by convertArrayObject
	 * instead of being wrapped in a one-element array.
	 */
	public static final String VARIABLE_VALUE_SUFFIX = "${";
	
	/**
	 * The Operation both parses the node and its children, pushing onto the shared stack. If no
	 * Operation matches the condition, nothing is pushed and pop throws EmptyStackException.
	 */
	public static Expression fromJSONObject(JSONObject obj, RuleValidator validator) throws RuleParserException {
		Stack<Expression> stack = new Stack<>();
		Operation op = Operation.getInstance(obj.optString(CONDITION));
		if (op != null) {
			op.parse(obj, stack, validator);
			if (obj.has(CHILDRENS)) {
				op.parseChild(obj.getJSONArray(CHILDRENS), stack, validator);
			}
		}
		return stack.pop();
	}
	
	/**
	 * Overload without a validator: a RuleParserException is logged and null is returned instead
	 * of being thrown.
	 */
	public static Expression fromJSONObject(JSONObject obj) {
		Expression exp=null;
		try {
			exp = fromJSONObject(obj,null);
		} catch (RuleParserException ex) {
			LOGGER.severe(ex.getMessage());
		}
		return exp;
	}
	
	public static Rule getRule(JSONObject obj) {
		Rule rule=null;
		try {
			rule = getRule(obj,null);
		} catch (RuleParserException ex) {
			LOGGER.severe(ex.getMessage());
		}
		return rule;
	}

	public static Rule getRule(JSONObject obj, RuleValidator validator) throws RuleParserException {
		return new Rule.Builder().withExpression(fromJSONObject(obj,validator)).build();
	}
	
	public static Rule getRule(JSONArray arr) {
		Rule rule=null;
		try {
			rule = getRule(arr,null);
		} catch (RuleParserException ex) {
			LOGGER.severe(ex.getMessage());
		}
		return rule;
	}
	
	/**
	 * Builds a left-leaning chain. For example, [A, B with "or", C with "and"] becomes And(Or(A,
	 * B), C). The operator always comes from the later element, so the first element's
	 * logical_operator is ignored. An empty array gives a Rule with a null expression.
	 */
	public static Rule getRule(JSONArray arr, RuleValidator validator) throws RuleParserException {
		Expression exp = null;
		for (int i = 0; i < arr.length(); i++) {
			JSONObject obj = arr.getJSONObject(i);
			Expression exp1 = fromJSONObject(obj,validator);
			if (exp == null) {
				exp = exp1;
			} else {
				Operation op = Operation.getInstance(obj.optString(LOGICAL_OPERATOR));
				op.leftOperand = exp;
				op.rightOperand = exp1;
				exp = op;
			}
		}
		return new Rule.Builder().withExpression(exp).build();
	}
	
	/**
	 * Produces {field, values, condition}. The value is normalised by convertArrayObject, a null
	 * value is stored as JSONObject.NULL, and the condition key is looked up from the numeric
	 * operator.
	 */
	public static JSONObject getCriteriaObject(String fieldName, Object value, int operator) {
		JSONObject toRet = new JSONObject();
		toRet.put(FIELD, fieldName);
		value = convertArrayObject(value);
		toRet.put(VALUES, (value != null ? value : JSONObject.NULL));
		toRet.put(CONDITION, Operation.Conditions.getCondition(operator).getKey());
		return toRet;
	}
	
	/**
	 * Object arrays, including String[], pass through unchanged. A primitive array becomes
	 * strings, e.g. int[]{1, 2} gives {"1", "2"}. A "${" value stays a single string. Any other
	 * scalar is wrapped, e.g. 5 gives {"5"}. Null stays null.
	 */
	private static Object convertArrayObject(Object val) {
		if(val != null && val.getClass().isArray()) {
			if (val instanceof Object[]) {
				return val;
			}
			int siz = Array.getLength(val);
			Object[] toRet = new Object[siz];
			for (int i = 0; i < siz; i++) {
				toRet[i] = Array.get(val, i).toString();
			}
			val = toRet;
		} else if(val != null) {
			if(val.toString().startsWith(VARIABLE_VALUE_SUFFIX)) {
				val = val.toString();
			} else {
				val = new String[] {val.toString()};
			}
		}
		return val;
	}

	/**
	 * With an "and" comparator (case-insensitive), only NOTLIKE and IS_NOT criteria may merge.
	 * With any other comparator, only LIKE, IS, SW and EW may merge.
	 */
	private static boolean canbeMerged(String operator, String comp) {
		if (comp.equalsIgnoreCase(" AND ".trim())) {
			if (operator.equals(Operation.Conditions.NOTLIKE.key) || operator.equals(Operation.Conditions.IS_NOT.key)) {
				return true;
			}
			return false;
		} else {
			if (operator.equals(Operation.Conditions.LIKE.key) || operator.equals(Operation.Conditions.IS.key) || operator.equals(Operation.Conditions.SW.key) || operator.equals(Operation.Conditions.EW.key)) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Prefers "values" and falls back to "value". Returns null when neither key is present.
	 */
	public static Object getValueFromRule(JSONObject rule) {
		Object toRet = rule.opt(VALUES);
		if(toRet == null) {
			toRet = rule.opt(VALUE);
		}
		return toRet;
	}

	/**
	 * Merging requires the same field and the same condition, no children on either side, and a
	 * non-null, non-JSON-null value on both sides. The condition must also be allowed for the
	 * comparator.
	 */
	private static boolean canBeMerged(JSONObject left, JSONObject right, String comp) {
		return left.getString(FIELD).equals(right.get(FIELD)) && !left.has(CHILDRENS) && !right.has(CHILDRENS) && left.get(CONDITION).equals(right.get(CONDITION)) && getValueFromRule(left) != null && !JSONObject.NULL.equals(getValueFromRule(left)) && getValueFromRule(right) != null && !JSONObject.NULL.equals(getValueFromRule(right)) && canbeMerged(left.getString(CONDITION), comp);
	}

	/**
	 * If either side is null, the other is returned as is. Otherwise the left object is changed in
	 * place and returned.
	 */
	public static JSONObject combine(JSONObject left, JSONObject right, String comp) {
		if (left == null) {
			return right;
		} else if (right == null) {
			return left;
		}

		if (canBeMerged(left, right, comp)) {
			Object lval = getValueFromRule(left);
			Object rval = getValueFromRule(right);
			Object[] larr = null;
			Object[] rarr = null;
			
			// Anything that is not a Java array, including a JSONArray, counts as one element. For
			// example, left values {"a"} and right value "b" give values {"a", "b"}.
			if(lval.getClass().isArray()) {
				larr = (Object[]) convertArrayObject(lval);
			} else {
				larr = new Object[] {lval};
			}
			if(rval.getClass().isArray()) {
				rarr = (Object[]) convertArrayObject(rval);
			} else {
				rarr = new Object[] {rval};
			}
			Object[] val = new Object[larr.length + rarr.length];
			System.arraycopy(larr, 0, val, 0, larr.length);
			System.arraycopy(rarr, 0, val, larr.length, rarr.length);
			return left.put(VALUES, val);
		}

		// When no merge is possible, the right criterion is tagged with the comparator and
		// appended to the left's children, creating the array if it is absent.
		JSONArray arr = left.optJSONArray(CHILDRENS);
		if (arr == null) {
			arr = new JSONArray();
		}

		right.put(LOGICAL_OPERATOR, comp);
		arr.put(right);
		left.put(CHILDRENS, arr);

		return left;
	}

	/**
	 * Wraps both expressions in a new And when andCond is true, otherwise in a new Or.
	 */
	public static Expression combine(Expression left, Expression right, boolean andCond) {
		Operation toRet = (andCond ? new And() : new Or());
		toRet.leftOperand = left;
		toRet.rightOperand = right;
		return toRet;
	}
	
	/**
	 * Parses a sample rule with two children through the validator-less overload and discards the
	 * result.
	 */
	public static void main(String[] args) {
		JSONObject r=new JSONObject("{field:\"${old.solution.status}\", value:\"${new.solution.status}\",condition:\"NEQ\", "
				+ "children:[{field:\"${old.solution.status.name}\", value:[\"Approved\",\"Rejected\"],condition:\"EQ\",comparator:\"and\"},{field:\"${old.solution.status.id}\", value:\"123\",condition:\"EQ\",comparator:\"or\"}]  }");
		RuleParser.fromJSONObject(r);
	}

}
