/*
 * Contract for a parameter check: a predicate plus a display name that defaults to "GENERIC".
 */
package com.calvodex.sdpod.v3api.formula.function;

public interface Type {
	boolean check(Object object);
	default String getTypeName(){
		return "GENERIC";
	}
}
