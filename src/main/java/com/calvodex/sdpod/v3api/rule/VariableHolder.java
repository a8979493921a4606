/*
 * Resolves an expression to its typed value.
 */
package com.calvodex.sdpod.v3api.rule;

public interface VariableHolder {
	public BaseType<?> getValue(Expression exp);
}
