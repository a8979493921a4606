/*
 * Comparator is one of the codes in Operation.Conditions, and value is the right operand as
 * parsed.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/**
 * Turns one condition of a rule into query criteria, and criteria back into an expression.
 */
public interface CriteriaRuleConvertor {
	public Criteria getCriteria(Variable variable, int comparator, Expression value);

	public Expression getExpression(Criteria criteria) throws Exception;
}
