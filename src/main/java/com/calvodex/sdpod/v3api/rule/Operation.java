/*
 * Base of every rule operator: it maps condition keys, aliases and comparator codes to new
 * operator instances, folds child conditions into a tree of joins while parsing, and resolves
 * operands to values for evaluation. RuleParser builds a node with getInstance, lets it parse its
 * own rule and calls parseChild for nested conditions; interpret and getCriteria then walk the
 * finished tree. The registry is static and filled once, while every lookup returns a new node, so
 * trees never share operator instances.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A condition or a logical join. RuleParser fills the operands.
 */
public abstract class Operation implements Expression {

	protected static final Logger LOGGER = Logger.getLogger(Operation.class.getName());

	/**
	 * Protected and not final, so a subclass such as Like can replace the symbol it was built
	 * with.
	 */
	protected String symbol;
	protected Expression leftOperand;
	protected Expression rightOperand;

	/**
	 * The query comparator codes with the condition key that getCriteriaObject writes and
	 * getInstance reads back. Each key builds an operator that gives the same code back, except in
	 * and not in: they build equals and not equals, whose codes 0 and 1 the criteria converter
	 * turns into 8 and 9 for an array of values.
	 */
	public static enum Conditions {
		IS(0, "is", Equals::new, "eq", "=", "=="),
		IS_NOT(1, "is not", NotEquals::new, "neq", "!=", "<>"),
		LIKE(2, "like", () -> new Like(2)),
		NOTLIKE(3, "not like", () -> new Like(3), "nl", "not_like"),
		GREATER_EQUAL(4, ">=", GreaterEqual::new, "gte"),
		GREATER_THAN(5, ">", GreaterThan::new, "gt"),
		LESS_EQUAL(6, "<=", () -> new GreaterEqual(true), "lte"),
		LESS_THAN(7, "<", () -> new GreaterThan(true), "lt"),
		IN(8, "in", Equals::new),
		NOT_IN(9, "not in", NotEquals::new, "not_in"),
		WILDCARD_LIKE(12, "wildcard like", () -> new Like(12)),
		WILDCARD_NOT_LIKE(13, "wildcard not like", () -> new Like(13)),
		BETWEEN(14, "between", Between::new),
		NOT_BETWEEN(15, "not between", () -> new Between(true)),
		SW(20, "sw", BeginOrEndsWith::new),
		EW(21, "ew", () -> new BeginOrEndsWith(true)),
		CONTAINS(22, "contains", () -> new Like(22)),
		NOT_CONTAINS(23, "not contains", () -> new Like(23), "not_contains");

		final int code;
		final String key;
		private final Supplier<Operation> factory;
		private final String[] aliases;

		Conditions(int code, String key, Supplier<Operation> factory, String... aliases) {
			this.code = code;
			this.key = key;
			this.factory = factory;
			this.aliases = aliases;
		}

		public String getKey() {
			return key;
		}

		/**
		 * Null for a code with no condition.
		 */
		public static Conditions getCondition(int code) {
			// Linear scan in declaration order; the codes are distinct, so the first match is the
			// only one.
			for (Conditions c : values()) {
				if (c.code == code) {
					return c;
				}
			}
			return null;
		}
	}

	/**
	 * Filled once at class load from every enum key and alias, plus the two joins; a later put of
	 * the same text would replace an earlier one, so keys and aliases must stay distinct across
	 * entries.
	 */
	private static final Map<String, Supplier<Operation>> OPERATIONS = new HashMap<>();
	static {
		for (Conditions c : Conditions.values()) {
			OPERATIONS.put(c.key, c.factory);
			for (String alias : c.aliases) {
				OPERATIONS.put(alias, c.factory);
			}
		}
		OPERATIONS.put("and", And::new);
		OPERATIONS.put("or", Or::new);
	}

	public Operation(String symbol) {
		this.symbol = symbol;
	}

	/**
	 * A new operator for a condition key, an alias or "and"/"or", in any case. Null when the
	 * condition is empty or unknown.
	 */
	public static Operation getInstance(String condition) {
		if (condition == null) {
			return null;
		}
		// Trimmed and lower-cased with the root locale, so " AND " and "Not Like" both resolve,
		// while an empty string finds nothing and gives null.
		Supplier<Operation> factory = OPERATIONS.get(condition.trim().toLowerCase(Locale.ROOT));
		return factory != null ? factory.get() : null;
	}

	public String getSymbol() {
		return symbol;
	}

	public Expression getLeftOperand() {
		return leftOperand;
	}

	public Expression getRightOperand() {
		return rightOperand;
	}

	public abstract void parse(JSONObject rule, Stack<Expression> stack) throws RuleParserException;

	public abstract void parse(JSONObject rule, Stack<Expression> stack, RuleValidator validator) throws RuleParserException;

	/**
	 * Folds the children left to right into the expression on top of the stack, each joined by
	 * its own logical_operator: a, b(and), c(or) gives Or(And(a, b), c).
	 */
	public void parseChild(JSONArray children, Stack<Expression> stack, RuleValidator validator) throws RuleParserException {
		// Precondition: the stack already holds the left-hand expression, or pop throws
		// EmptyStackException. Joins have no precedence: a or b and c folds to And(Or(a, b), c).
		for (int i = 0; i < children.length(); i++) {
			JSONObject child = children.getJSONObject(i);
			Expression right = RuleParser.fromJSONObject(child, validator);
			// A missing logical_operator reads as an empty string and gives null, and a condition
			// key gives a non-join; both end in error 400, as does a join that the validator
			// rejects for its left side.
			Operation join = getInstance(child.optString(RuleParser.LOGICAL_OPERATOR));
			Expression left = stack.pop();
			if (!(join instanceof LogicalOperator) || (validator != null && !validator.isOperatorValid(left, join))) {
				throw new RuleParserException(400);
			}
			// Operands are set here rather than through parse, which is why LogicalOperator.parse
			// always fails.
			join.leftOperand = left;
			join.rightOperand = right;
			stack.push(join);
		}
	}

	public abstract Operation copy();

	public abstract Criteria getCriteria(CriteriaRuleConvertor crc);

	protected BaseType<?> getLeft(VariableHolder bindings) {
		return getValue(leftOperand, bindings);
	}

	protected BaseType<?> getRight(VariableHolder bindings) {
		return getValue(rightOperand, bindings);
	}

	/**
	 * A value operand is used as it is, and variables and placeholders are resolved through the
	 * bindings. An unresolved operand is a null value, never null.
	 */
	private static BaseType<?> getValue(Expression operand, VariableHolder bindings) {
		BaseType<?> value = null;
		if (operand instanceof BaseType) {
			value = (BaseType<?>) operand;
		} else if (operand != null && bindings != null) {
			value = bindings.getValue(operand);
		}
		// Callers such as Like and NotEquals rely on this to call methods on the result without a
		// null check.
		return value != null ? value : BaseType.getBaseType(null, null);
	}

	protected static Object getValueFromRule(JSONObject rule) {
		return RuleParser.getValueFromRule(rule);
	}
}
