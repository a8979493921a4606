/*
 * Token kinds the Lexer emits and the Parser matches; EOF marks the end of every list.
 */
package com.calvodex.sdpod.v3api.formula.parser;

public enum TokenType {
	LEFT_PAREN, RIGHT_PAREN, COMMA,

	MINUS, PLUS,
	DIVIDE, TIMES,POWER,
	REMAINDER,
	EQUAL_EQUAL, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL, BANG_EQUAL,

	STRING, NUMBER, BOOLEAN,

	FIELD, FUNCTION,

	EOF
}
