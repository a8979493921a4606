/*
 * Signals a rule that failed to parse; the code is kept apart from the message for callers that
 * branch on it.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * Codes: 400 invalid operator, 401 invalid variable, 404 invalid value.
 */
public class RuleParserException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public RuleParserException(int errorCode) {
		super("Invalid rule, error code " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
