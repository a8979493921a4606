/*
 * Shared base of and and or; it refuses condition-style parsing, so a join can only come from
 * parseChild, where its operands are set directly.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.Stack;

import org.json.JSONObject;

/**
 * Joins two expressions. It is built by RuleParser from a logical_operator, never from a
 * condition, so parsing one as a condition is an invalid operator.
 */
public abstract class LogicalOperator extends Operation {

	public LogicalOperator(String symbol) {
		super(symbol);
	}

	@Override
	public void parse(JSONObject rule, Stack<Expression> stack) throws RuleParserException {
		// Both overloads end in the same error 400.
		parse(rule, stack, null);
	}

	@Override
	public void parse(JSONObject rule, Stack<Expression> stack, RuleValidator validator) throws RuleParserException {
		throw new RuleParserException(400);
	}
}
