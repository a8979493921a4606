/*
 * One lexeme of a formula, carrying its type, its source text and its parsed value. Expression
 * nodes such as Binary, Unary and FunctionExpr keep whole tokens rather than plain strings.
 */
package com.calvodex.sdpod.v3api.formula.parser;

/**
 * One lexeme of a formula. The literal is a BigDecimal for NUMBER, a Boolean for BOOLEAN, the
 * unquoted text for STRING, an XPath for FIELD and null otherwise.
 */
public class Token {

	private final TokenType type;
	private final String lexeme;
	private final Object literal;

	public Token(TokenType type, String lexeme, Object literal) {
		this.type = type;
		this.lexeme = lexeme;
		this.literal = literal;
	}

	public TokenType getType() {
		return type;
	}

	public String getLexeme() {
		return lexeme;
	}

	public Object getLiteral() {
		return literal;
	}

	@Override
	public String toString() {
		// Prints only the source text, so a token shown inside a message reads as it was written.
		return lexeme;
	}
}
