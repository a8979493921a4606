/*
 * Every node answers interpret; nodes that are not conditions, such as variables and placeholders,
 * simply answer true.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * A node of a parsed rule: a condition, a logical join, a variable or a value.
 */
public interface Expression {
	public boolean interpret(VariableHolder bindings);
}
