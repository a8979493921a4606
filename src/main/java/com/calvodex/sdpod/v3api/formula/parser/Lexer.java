/*
 * Turns a formula string into a token list in one left-to-right pass. scanTokens sets start to
 * current before each call to scan, so start..current always spans the lexeme being built, and
 * addToken cuts its text from that span. The list always ends with an EOF token. An unknown
 * character, a lone '=' or '!', a double quote, an unterminated string or a malformed ${...} field
 * throws LexerError with the start and stop offsets. Tokens and cursors are never reset, so a
 * second scanTokens call only appends another EOF to the same list.
 */
package com.calvodex.sdpod.v3api.formula.parser;

import static com.calvodex.sdpod.v3api.formula.parser.TokenType.*;

import com.calvodex.sdpod.v3api.formula.constants.ErrorConstants;
import com.calvodex.sdpod.v3api.xpath.XPath;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Lexer {

	private final String formula;

	public Lexer(String formula) {
		this.formula = formula;
	}

	private final List<Token> tokens = new ArrayList<>();
	/**
	 * start is the first character of the current lexeme; current is the next unread character.
	 */
	private int start = 0;
	private int current = 0;

	public List<Token> scanTokens() throws LexerError {

		while (!isAtEnd()) {
			start = current;
			scan();
		}

		// The EOF token has empty text and lets Parser detect the end without index checks.
		tokens.add(new Token(EOF, "", null));
		return tokens;
	}

	private void scan() throws LexerError {
		char ch = advance();
		switch (ch) {
		case '(':
			addToken(LEFT_PAREN);
			break;
		case ')':
			addToken(RIGHT_PAREN);
			break;
		case ',':
			addToken(COMMA);
			break;
		case '-':
			addToken(MINUS);
			break;
		case '+':
			addToken(PLUS);
			break;
		case '/':
			addToken(DIVIDE);
			break;
		case '*':
			addToken(TIMES);
			break;
		case '^':
			addToken(POWER);
			break;
		case '%':
			addToken(REMAINDER);
			break;
		case '!':
			// match consumes the '=' only when it is present, so "!=" becomes a single
			// two-character token.
			if (match('=')) {
				addToken(BANG_EQUAL);
			} else {
				error(ErrorConstants.GENERIC_ERROR.getMessage(), start, current);
			}
			break;
		case '=':
			if (match('=')) {
				addToken(EQUAL_EQUAL);
			} else {
				error(ErrorConstants.GENERIC_ERROR.getMessage(), start, current);
			}
			break;
		case '<':
			// "<=" gives LESS_EQUAL, while "<5" gives LESS followed by NUMBER.
			addToken(match('=') ? LESS_EQUAL : LESS);
			break;
		case '>':
			addToken(match('=') ? GREATER_EQUAL : GREATER);
			break;
		case '\'':
			scanString();
			break;
		// Whitespace yields no token; the loop resets start before the next lexeme.
		case ' ', '\r', '\t', '\n':
			break;
		case '$':
			scanField();
			break;
		case '"':
			error(ErrorConstants.NO_DOUBLE_QUOTES.getMessage(), start, current);
			break;
		default:
			// A digit always starts a number, so "2abc" lexes as NUMBER 2 and then FUNCTION abc.
			if (isDigit(ch))
				scanNumber();
			else if (isAlpha(ch))
				scanIdentifier();
			else
				error(ErrorConstants.GENERIC_ERROR.getMessage(), start, current);
			break;
		}
	}

	private void scanNumber() {
		while (isDigit(peek()))
			advance();

		// The fraction is taken only when a digit follows the dot, so "3.5" is one number. "3."
		// gives NUMBER 3, and scan then rejects the '.'.
		if (peek() == '.' && isDigit(peekNext())) {
			advance();
			while (isDigit(peek()))
				advance();
		}

		// BigDecimal keeps the written digits exactly, so "0.10" keeps scale 2.
		addToken(NUMBER, new BigDecimal(formula.substring(start, current)));
	}

	private void scanIdentifier() {
		while (isAlphaNumeric(peek()))
			advance();
		String text = formula.substring(start, current);
		// Only lowercase true and false become booleans. Every other word, "TRUE" included,
		// becomes a FUNCTION token for the parser to validate.
		if ("true".equals(text)) {
			addToken(BOOLEAN, Boolean.TRUE);
		} else if ("false".equals(text)) {
			addToken(BOOLEAN, Boolean.FALSE);
		} else {
			addToken(FUNCTION, text);
		}
	}

	private void scanString() throws LexerError {
		// There is no escape sequence: a string ends at the next single quote, so it cannot
		// contain one.
		while (peek() != '\'' && !isAtEnd())
			advance();
		if (isAtEnd()) {
			throw new LexerError(ErrorConstants.MISSING_QUOTES.getMessage(), start, current);
		}
		advance();
		// Drops the quotes. For "'ab'", start is 0 and current is 4, giving "ab"; the lexeme keeps
		// its quotes.
		String value = formula.substring(start + 1, current - 1);
		addToken(STRING, value);
	}

	private void scanField() throws LexerError {
		if (match('{')) {
			while (peek() != '}' && !isAtEnd())
				advance();
			if (match('}')) {
				// For "${a/b}", current is 6 after the '}', so substring(2, 5) yields "a/b".
				String text = formula.substring(start + 2, current - 1);
				try {
					addToken(FIELD, new XPath(text));
				} catch (Exception e) {
					// Any failure from the XPath constructor becomes a LexerError with its
					// message, spanning the whole field.
					error(e.getMessage(), start, current);
				}
			} else {
				error(ErrorConstants.GENERIC_ERROR.getMessage(), start, current);
			}
		} else {
			error(ErrorConstants.GENERIC_ERROR.getMessage(), start, current);
		}
	}

	private char peek() {
		// The '\0' sentinel is not a digit, letter, quote or brace, so every scanning loop stops
		// at the end.
		if (isAtEnd()) return '\0';
		return formula.charAt(current);
	}

	private char peekNext() {
		if (current + 1 >= formula.length()) return '\0';
		return formula.charAt(current + 1);
	}

	private boolean isAtEnd() {
		return current >= formula.length();
	}
	/**
	 * advance does no bounds check; callers first test isAtEnd or peek.
	 */
	private char advance() {
		return formula.charAt(current++);
	}
	private void addToken(TokenType type) {
		addToken(type, null);
	}

	private void addToken(TokenType type, Object literal) {
		String text = formula.substring(start, current);
		tokens.add(new Token(type, text, literal));
	}

	private boolean match(char expected) {
		if (isAtEnd()) return false;
		if (formula.charAt(current) != expected) return false;

		current++;
		return true;
	}

	/**
	 * Only ASCII digits and letters count; any other character reaches the error branch.
	 */
	private boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}

	private boolean isAlpha(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
	}

	private boolean isAlphaNumeric(char c) {
		return isAlpha(c) || isDigit(c);
	}

	private void error(String message, int start, int stop) throws LexerError {
		throw new LexerError(message, start, stop);
	}

	public static class LexerError extends Exception {
		private static final long serialVersionUID = 1L;
		public int start;
		public int stop;
		String message;

		/**
		 * The offsets are appended to the message, for example "msg start : 0 stop: 1".
		 */
		LexerError(String message, int start, int stop) {
			super(message + " start : " + start + " stop: " + stop);
			this.message = message;
			this.start = start;
			this.stop = stop;
		}

	}
}
