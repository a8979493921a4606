/*
 * Names a field by path for operators to resolve through the bindings; it filters nothing by
 * itself, so interpret is always true.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * A reference to a field by its dotted path. A surrounding "${" and "}" is dropped, so
 * "${old.status}" and "old.status" name the same variable.
 */
public class Variable implements Expression {

	private final String name;

	public Variable(String name) {
		if (name != null && name.startsWith("${") && name.endsWith("}")) {
			name = name.substring(2, name.length() - 1);
		}
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean interpret(VariableHolder bindings) {
		return true;
	}

	@Override
	public String toString() {
		// Always wrapped again, so both spellings print as "${old.status}".
		return "${" + name + "}";
	}
}
