/*
 * Checks FormulaUtil on task beans. validateFormula reports a formula's result type as the left of
 * its returned pair and throws lexer, parser or validator errors. evaluateFormula computes the
 * value against a bean, with ${task.field} reading that bean's fields.
 */
package com.calvodex.sdpod.v3api.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.sdpod.v3api.LibraryTestSupport;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.formula.parser.Lexer;
import com.calvodex.sdpod.v3api.formula.parser.Parser;
import com.calvodex.sdpod.v3api.formula.util.FormulaUtil;
import com.calvodex.sdpod.v3api.formula.visitor.Validator;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FormulaUtilTest
{
	private static Entity task;

	@BeforeAll
	static void start() throws Exception
	{
		LibraryTestSupport.start();
		task = Entity.getByName("task");
	}

	private static EntityBeanObject bean(JSONObject values) throws Exception
	{
		return EntityBeanObject.getNewBeanObject(task, values);
	}

	@Test
	void evaluatesArithmeticByPrecedence() throws Exception
	{
		// The type comes back as the lowercase name "long" even though the formula is never
		// evaluated.
		assertEquals("long", FormulaUtil.validateFormula("2 + 3 * 4", false).getLeft());
		// Multiplication binds first: 2 + 12 = 14, while the parentheses below give 5 * 4 = 20.
		assertEquals(14L, FormulaUtil.evaluateFormula("2 + 3 * 4", bean(new JSONObject()), null));
		assertEquals(20L, FormulaUtil.evaluateFormula("(2 + 3) * 4", bean(new JSONObject()), null));
		// Two whole numbers divide to 2.5, a Double, while validateFormula still reports a
		// division of longs as "long".
		assertEquals(2.5, FormulaUtil.evaluateFormula("10 / 4", bean(new JSONObject()), null));
		assertEquals("long", FormulaUtil.validateFormula("10 / Length('abc')", false).getLeft());
	}

	@Test
	void evaluatesAConditionOverAFieldOfTheBean() throws Exception
	{
		String formula = "If(${task.estimate_hours} > 100, 'High', 'Low')";
		assertEquals("string", FormulaUtil.validateFormula(formula, false).getLeft());
		// 150 > 100 selects 'High', and 50 selects 'Low'.
		assertEquals("High", FormulaUtil.evaluateFormula(formula, bean(new JSONObject().put("estimate_hours", 150)), null));
		assertEquals("Low", FormulaUtil.evaluateFormula(formula, bean(new JSONObject().put("estimate_hours", 50)), null));
	}

	@Test
	void addsIntervalsBeyondAFieldsRangeAndReadsADateOnlyString() throws Exception
	{
		// 90 minutes past 10:00 gives 11:30, carrying past the minutes field into the hour.
		assertEquals("2024-01-15 11:30", FormulaUtil.evaluateFormula("Date_Format(DateTime_Add('2024-01-15 10:00:00', 90, 'MINUTES'), 'yyyy-MM-dd HH:mm')", bean(new JSONObject()), null));
		// A date-only string is accepted, and one day after 2024-01-15 formats as 2024-01-16.
		assertEquals("2024-01-16", FormulaUtil.evaluateFormula("Date_Format(DateTime_Add('2024-01-15', 1, 'DAYS'), 'yyyy-MM-dd')", bean(new JSONObject()), null));
	}

	@Test
	void rejectsAnUnknownFunctionWithTheParsersError() throws Exception
	{
		Parser.ParserError error = assertThrows(Parser.ParserError.class, () -> FormulaUtil.validateFormula("Foo(1)", false));
		assertEquals("Incorrect function Token: Foo", error.getMessage());
		// Evaluating the same unknown function returns null instead of throwing.
		assertNull(FormulaUtil.evaluateFormula("Foo(1)", bean(new JSONObject()), null));
	}

	@Test
	void rejectsMalformedFormulasWithFormulaErrors()
	{
		// The reference lexes and parses but is refused by the validator. "$5" fails in the lexer,
		// and a dangling "+" fails in the parser.
		assertThrows(Validator.ValidatorError.class, () -> FormulaUtil.validateFormula("${task.udf_fields}", false));
		assertThrows(Lexer.LexerError.class, () -> FormulaUtil.validateFormula("$5 + 1", false));
		assertThrows(Parser.ParserError.class, () -> FormulaUtil.validateFormula("1 +", false));
	}
}
