/*
 * Holds a placeholder's text split into its key and optional path, plus a field that can be set
 * after construction.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.entity.Field;

/**
 * A "$(...)" value resolved at run time by the host, optionally followed by a dotted path into the
 * resolved record, e.g. "$(current_user).department.name".
 */
public class PlaceHolderType implements Expression {

	private final String representation;
	private final String placeHolderKey;
	private final String xPath;
	private Field field;

	public PlaceHolderType(String representation, Field field) {
		this.representation = representation;
		this.field = field;
		// Worked example: in "$(current_user).department.name" the ')' is at 14, so the key is the
		// first 15 characters and the path starts at 16, past the dot. "$(x)." leaves no path, and
		// with no ')' or one at index 0 the whole text is the key.
		int end = representation.indexOf(')');
		if (end > 0) {
			placeHolderKey = representation.substring(0, end + 1);
			xPath = end + 2 < representation.length() ? representation.substring(end + 2) : null;
		} else {
			placeHolderKey = representation;
			xPath = null;
		}
	}

	public String getPlaceHolderKey() {
		return placeHolderKey;
	}

	public String getXPath() {
		return xPath;
	}

	public Field getField() {
		return field;
	}

	public void setField(Field field) {
		this.field = field;
	}

	@Override
	public boolean interpret(VariableHolder bindings) {
		// Not a condition, so it never filters; operators resolve it through the bindings.
		return true;
	}

	@Override
	public String toString() {
		return representation;
	}
}
