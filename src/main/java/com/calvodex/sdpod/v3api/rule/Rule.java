/*
 * Wraps the root of a parsed expression tree, built through Builder, for evaluation against
 * bindings or conversion to query criteria.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

/**
 * A parsed rule. A rule without an expression holds for every record and gives no criteria.
 */
public class Rule {

	private final Expression expression;

	private Rule(Builder builder) {
		this.expression = builder.expression;
	}

	public Expression getExpression() {
		return expression;
	}

	public boolean eval(VariableHolder holder) {
		return expression == null || expression.interpret(holder);
	}

	public Criteria getAsCriteria(CriteriaRuleConvertor crc) {
		// A root that is not an operation, such as a lone variable, also gives null criteria.
		return expression instanceof Operation ? ((Operation) expression).getCriteria(crc) : null;
	}

	public static class Builder {

		private Expression expression;

		public Builder withExpression(Expression expression) {
			this.expression = expression;
			return this;
		}

		public Rule build() {
			return new Rule(this);
		}
	}
}
