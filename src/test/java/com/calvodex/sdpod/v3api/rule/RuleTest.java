/*
 * Checks the rule package. RuleParser builds Rule trees from JSON conditions, with children joined
 * by logical operators. Rules evaluate in memory against a task bean wrapped in an EntityDOHolder,
 * and the task handler turns them into database Criteria. Condition keys and aliases map to
 * comparator codes, and EntityRuleValidator rejects bad fields, operators and joins with its own
 * error codes.
 */
package com.calvodex.sdpod.v3api.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.LibraryTestSupport;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RuleTest
{
	private static Entity task;

	@BeforeAll
	static void start() throws Exception
	{
		LibraryTestSupport.start();
		task = Entity.getByName("task");
	}

	/**
	 * Wraps the values in a new task bean with no old bean, the same shape a pre-DB event gives a
	 * rule.
	 */
	private static boolean eval(Rule rule, JSONObject values) throws Exception
	{
		return rule.eval(new EntityDOHolder(task, null, EntityBeanObject.getNewBeanObject(task, values)));
	}

	/**
	 * Builds a condition with its values as a JSON array. Several values mean "any of these" for
	 * eq, and two values give the bounds for between.
	 */
	private static JSONObject condition(String field, String condition, Object... values)
	{
		return new JSONObject().put("field", field).put("condition", condition).put("values", new JSONArray(Arrays.asList(values)));
	}

	@Test
	void parsesEvaluatesAndConvertsARuleWithChildren() throws Exception
	{
		// Title equal to either "Open" or "Closed", joined by and to a child requiring
		// estimate_hours > 5.
		JSONObject json = condition("title", "eq", "Open", "Closed")
				.put("children", new JSONArray().put(condition("estimate_hours", ">", "5").put("logical_operator", "and")));
		Rule rule = RuleParser.getRule(json, new EntityRuleValidator(task, null, "search_criteria"));

		// Lowercase "open" matches "Open", so eq ignores case here, and 8 > 5.
		assertTrue(eval(rule, new JSONObject().put("title", "open").put("estimate_hours", 8)));
		// The title matches, but 2 is not greater than 5, so the and fails.
		assertFalse(eval(rule, new JSONObject().put("title", "Closed").put("estimate_hours", 2)));
		assertFalse(eval(rule, new JSONObject().put("title", "Other").put("estimate_hours", 8)));

		Criteria criteria = ((AbstractEntityHandler) task.getHandlerInstance()).getCriteria(rule, new SelectQueryImpl(Table.getTable("TASK")));
		assertEquals("AND", criteria.getOperator().trim().toUpperCase());
		Criteria title = criteria.getLeftCriteria();
		assertEquals("TITLE", title.getColumn().getColumnName());
		// eq with two values becomes comparator 8, the array form described below.
		assertEquals(8, title.getComparator());
		assertEquals(Arrays.asList("Open", "Closed"), Arrays.asList((Object[]) title.getValue()));
		Criteria hours = criteria.getRightCriteria();
		assertEquals("ESTIMATEHOURS", hours.getColumn().getColumnName());
		// 5 is the code the alias table below gives "gt", and the string "5" is converted to a
		// number.
		assertEquals(5, hours.getComparator());
		assertEquals(5L, ((Number) hours.getValue()).longValue());
	}

	/**
	 * Every stored comparator round-trips through its condition key to an operator that gives the
	 * same code back; in and not in give 0 and 1, which the converter turns into 8 and 9 for arrays.
	 */
	@Test
	void everyConditionKeyAndAliasBuildsTheOperatorOfItsCode() throws Exception
	{
		for (Operation.Conditions condition : Operation.Conditions.values())
		{
			// The between conditions need a lower and an upper value; every other condition gets a
			// single string.
			Object value = condition.getKey().contains("between") ? new String[] { "a", "b" } : "x";
			Expression expression = RuleParser.fromJSONObject(RuleParser.getCriteriaObject("title", value, condition.code));
			// in and not in build operators that report 0 and 1, the eq and neq codes; every other
			// condition reports its own code.
			int expected = condition == Operation.Conditions.IN ? 0 : condition == Operation.Conditions.NOT_IN ? 1 : condition.code;
			assertEquals(expected, codeOf(expression), condition.getKey());
			assertEquals(condition, Operation.Conditions.getCondition(condition.code));
		}
		// Aliases differ in case, spelling and symbol form; each must reach the same code as its
		// canonical key.
		String[][] aliases = { { "EQ", "0" }, { "NEQ", "1" }, { "!=", "1" }, { "Is Not", "1" }, { "nl", "3" }, { "lt", "7" }, { "<", "7" }, { "<=", "6" },
				{ "gt", "5" }, { "Not Between", "15" }, { "ew", "21" }, { "not contains", "23" } };
		for (String[] alias : aliases)
		{
			assertEquals(Integer.parseInt(alias[1]), codeOf(RuleParser.fromJSONObject(condition("title", alias[0], "x"))), alias[0]);
		}
		assertInstanceOf(And.class, Operation.getInstance("AND"));
		assertInstanceOf(Or.class, Operation.getInstance("or"));
		// Comparison operators are created anew on every call, so no operator state is shared
		// between rules.
		assertNotSame(Operation.getInstance("eq"), Operation.getInstance("eq"));
		assertNull(Operation.getInstance(""));
		assertNull(Operation.getInstance("bogus"));
	}

	/**
	 * Captures the comparator that the operator passes to the converter. The array lets the
	 * anonymous class write the value, and -1 is left if getCriteria never calls the converter.
	 */
	private static int codeOf(Expression expression)
	{
		int[] code = { -1 };
		((Operation) expression).getCriteria(new CriteriaRuleConvertor()
		{
			@Override
			public Criteria getCriteria(Variable variable, int comparator, Expression value)
			{
				code[0] = comparator;
				return null;
			}

			@Override
			public Expression getExpression(Criteria criteria)
			{
				return null;
			}
		});
		return code[0];
	}

	@Test
	void negatedAndTextOperatorsMatchInMemory() throws Exception
	{
		JSONObject vpn = new JSONObject().put("title", "VPN down").put("estimate_hours", 3);
		// neq with a list fails when the title equals any entry ignoring case, as "vpn DOWN" does,
		// and holds when it equals none.
		assertFalse(eval(RuleParser.getRule(condition("title", "neq", "vpn DOWN", "other")), vpn));
		assertTrue(eval(RuleParser.getRule(condition("title", "neq", "up", "other")), vpn));
		assertTrue(eval(RuleParser.getRule(condition("title", "like", "vpn*")), vpn));
		// ? matches exactly one character and * any run, so "v?n*WN" matches "VPN down" ignoring
		// case.
		assertTrue(eval(RuleParser.getRule(condition("title", "like", "v?n*WN")), vpn));
		// Without a wildcard, like must match the whole title, so "vpn" alone fails.
		assertFalse(eval(RuleParser.getRule(condition("title", "like", "vpn")), vpn));
		// The title ends in "down", so "not like *down" is false.
		assertFalse(eval(RuleParser.getRule(condition("title", "nl", "*down")), vpn));
		assertTrue(eval(RuleParser.getRule(condition("title", "contains", "PN D")), vpn));
		assertTrue(eval(RuleParser.getRule(condition("title", "not contains", "mail", "web")), vpn));
		assertTrue(eval(RuleParser.getRule(condition("estimate_hours", "lt", "5")), vpn));
		assertFalse(eval(RuleParser.getRule(condition("estimate_hours", "<=", "2")), vpn));
		// 3 lies outside 5 to 9, so not between holds.
		assertTrue(eval(RuleParser.getRule(condition("estimate_hours", "not between", "5", "9")), vpn));
	}

	@Test
	void aReferenceWithoutAnIdIsUnequalToAnId() throws Exception
	{
		JSONObject values = new JSONObject().put("project", new JSONObject().put("name", "Apollo"));
		// The project reference has a name but no id, so it cannot equal id 5, and neq holds.
		assertFalse(eval(RuleParser.getRule(condition("project", "eq", 5)), values));
		assertTrue(eval(RuleParser.getRule(condition("project", "neq", 5)), values));
	}

	@Test
	void theValidatorRejectsUnknownFieldsAndWrongOperators() throws Exception
	{
		EntityRuleValidator validator = new EntityRuleValidator(task, null, "search_criteria");
		// An unknown field gives 401. like on a numeric field and an unknown logical operator such
		// as "xor" both give 400.
		assertEquals(401, assertThrows(RuleParserException.class, () -> RuleParser.getRule(condition("nosuch", "eq", "x"), validator)).getErrorCode());
		assertEquals(400, assertThrows(RuleParserException.class, () -> RuleParser.getRule(condition("estimate_hours", "like", "1"), validator)).getErrorCode());
		JSONObject badJoin = condition("title", "eq", "x").put("children", new JSONArray().put(condition("title", "eq", "y").put("logical_operator", "xor")));
		assertEquals(400, assertThrows(RuleParserException.class, () -> RuleParser.getRule(badJoin, validator)).getErrorCode());
		// global search sends codes 22 and 12 on text fields through the same validator
		assertNotNull(RuleParser.getRule(RuleParser.getCriteriaObject("title", "vpn", 22), validator).getExpression());
		// Code 12 with a wildcard value on a text field must pass the validator as well.
		assertNotNull(RuleParser.getRule(RuleParser.getCriteriaObject("title", "v*n", 12), validator).getExpression());
	}
}
