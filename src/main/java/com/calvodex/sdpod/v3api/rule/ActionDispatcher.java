/*
 * Runs an action with the variable bindings it is given.
 */
package com.calvodex.sdpod.v3api.rule;

public interface ActionDispatcher {
	public void fire(VariableHolder bindings);
}
