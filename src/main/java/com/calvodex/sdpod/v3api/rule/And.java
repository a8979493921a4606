/*
 * Joins two expressions with a logical and, both when a rule is evaluated against bindings and
 * when it is turned into query criteria.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

public class And extends LogicalOperator {

	public And() {
		super("and");
	}

	@Override
	public And copy() {
		return new And();
	}

	@Override
	public String toString() {
		return "(" + leftOperand + " and " + rightOperand + ")";
	}

	/**
	 * A side that is missing or gives no criteria is left out.
	 */
	@Override
	public Criteria getCriteria(CriteriaRuleConvertor crc) {
		// Only operations give criteria; a bare variable or value side counts as missing, so with
		// one useful side its criteria is returned alone, and with none the result is null.
		Criteria left = leftOperand instanceof Operation ? ((Operation) leftOperand).getCriteria(crc) : null;
		Criteria right = rightOperand instanceof Operation ? ((Operation) rightOperand).getCriteria(crc) : null;
		if (left == null) {
			return right;
		}
		return right == null ? left : left.and(right);
	}

	@Override
	public boolean interpret(VariableHolder bindings) {
		// Short-circuits: the right side is not evaluated when the left is false.
		return leftOperand.interpret(bindings) && rightOperand.interpret(bindings);
	}
}
