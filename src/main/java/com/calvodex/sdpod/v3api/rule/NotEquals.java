/*
 * Evaluates the not-equal condition against bindings and passes code 1 to the criteria converter,
 * which turns it into 9 when the value is an array.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

public class NotEquals extends ConditionalOperator {

	public NotEquals() {
		super("!=");
	}

	@Override
	public NotEquals copy() {
		return new NotEquals();
	}

	@Override
	public String toString() {
		return "(" + leftOperand + " != " + rightOperand + ")";
	}

	@Override
	public Criteria getCriteria(CriteriaRuleConvertor crc) {
		return crc.getCriteria((Variable) leftOperand, 1, rightOperand);
	}

	/**
	 * Against several values, true only when none of them is equal.
	 */
	@Override
	public boolean interpret(VariableHolder bindings) {
		BaseType<?> left = getLeft(bindings);
		BaseType<?> right = getRight(bindings);
		// The negation is applied to the whole equality result, not to each value.
		return !left.equals(right, false);
	}
}
