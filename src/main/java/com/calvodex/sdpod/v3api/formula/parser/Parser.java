/*
 * Recursive-descent parser that turns tokens into an Expression tree. Each level calls the next
 * tighter one and loops while its own operators appear, building left-associative Binary nodes.
 * From loosest to tightest: equality, comparison, plus/minus, times/divide/remainder, unary sign,
 * power, call, term. All methods share the cursor current, and the token list must end with EOF
 * because peek does no bounds check. Failures throw ParserError with the offending token; the
 * String constructor also runs the Lexer and can throw LexerError.
 */
package com.calvodex.sdpod.v3api.formula.parser;

import com.calvodex.sdpod.v3api.formula.constants.ErrorConstants;
import com.calvodex.sdpod.v3api.formula.constants.FunctionConstants;
import com.calvodex.sdpod.v3api.formula.expression.Binary;
import com.calvodex.sdpod.v3api.formula.expression.Call;
import com.calvodex.sdpod.v3api.formula.expression.Expression;
import com.calvodex.sdpod.v3api.formula.expression.FieldExp;
import com.calvodex.sdpod.v3api.formula.expression.FunctionExpr;
import com.calvodex.sdpod.v3api.formula.expression.Grouping;
import com.calvodex.sdpod.v3api.formula.expression.Literal;
import com.calvodex.sdpod.v3api.formula.expression.Unary;
import com.calvodex.sdpod.v3api.xpath.XPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Parser {
	private final List<Token> tokens;
	private final Lexer lexer;
	private int current = 0;
	/**
	 * Names of known functions, loaded once. A FUNCTION token whose name is not in this set is
	 * rejected in term.
	 */
	private static final Set<String> FUNCTIONS = FunctionConstants.getEnums();

	/**
	 * The supplied list must end with an EOF token, as Lexer.scanTokens produces.
	 */
	public Parser(List<Token> tokens) {
		this.lexer = null;
		this.tokens = tokens;
	}

	public Parser(String formula) throws Lexer.LexerError {
		this.lexer = new Lexer(formula);
		this.tokens = lexer.scanTokens();
	}

	public Expression parse() throws ParserError, Lexer.LexerError {
		return parseExpression();
	}
	private Expression parseExpression() throws ParserError, Lexer.LexerError {
		Expression expr = expression();
		// Catches tokens left over after a full expression. In "(1))" the stray ')' is reported as
		// missing braces; in "1 2" the '2' gets the generic error.
		if (!isAtEnd()) {
			if (match(TokenType.RIGHT_PAREN, TokenType.LEFT_PAREN))
				error(previous(), ErrorConstants.MISSING_BRACES.getMessage());
			error(peek(), ErrorConstants.GENERIC_ERROR.getMessage());
		}
		return expr;

	}

	private Expression expression() throws ParserError, Lexer.LexerError {
		return equality();
	}

	private Expression equality() throws ParserError, Lexer.LexerError {
		Expression expr = comparison();
		// Left-associative: "a == b != c" becomes (a == b) != c.
		while (match(TokenType.BANG_EQUAL, TokenType.EQUAL_EQUAL)) {
			Token operator = previous();
			Expression right = comparison();
			expr = new Binary(expr, operator, right);
		}
		return expr;
	}

	private Expression comparison() throws ParserError, Lexer.LexerError {
		Expression expr = additionOrSubtraction();

		while (match(TokenType.GREATER, TokenType.GREATER_EQUAL, TokenType.LESS, TokenType.LESS_EQUAL)) {
			Token operator = previous();
			Expression right = additionOrSubtraction();
			expr = new Binary(expr, operator, right);
		}

		return expr;
	}

	private Expression additionOrSubtraction() throws ParserError, Lexer.LexerError {
		Expression expr = multiplicationOrDivision();

		// "5-3-1" becomes (5-3)-1.
		while (match(TokenType.MINUS, TokenType.PLUS)) {
			Token operator = previous();
			Expression right = multiplicationOrDivision();
			expr = new Binary(expr, operator, right);
		}

		return expr;
	}

	private Expression multiplicationOrDivision() throws ParserError, Lexer.LexerError {
		Expression expr = unary();

		while (match(TokenType.DIVIDE, TokenType.TIMES, TokenType.REMAINDER)) {
			Token operator = previous();
			Expression right = unary();
			expr = new Binary(expr, operator, right);
		}

		return expr;
	}

	private Expression unary() throws ParserError, Lexer.LexerError {
		// Recursion allows "--2". Since the operand comes from unary, the sign binds looser than
		// power: "-2^2" is -(2^2).
		if (match(TokenType.MINUS, TokenType.PLUS)) {
			Token operator = previous();
			Expression right = unary();
			return new Unary(operator, right);
		}
		if(match(TokenType.TIMES,TokenType.DIVIDE))
			error(previous(),"Unsupported uniary operator ");
		return exponent();
	}

	private Expression exponent() throws ParserError, Lexer.LexerError {
		Expression expr = functionCall();

		// Left-associative: "2^3^2" is (2^3)^2. The right side comes from functionCall, so "2^-1"
		// fails with the generic error.
		while (match(TokenType.POWER)) {
			Token operator = previous();
			Expression right = functionCall();
			expr = new Binary(expr, operator, right);
		}

		return expr;
	}

	private Expression functionCall() throws ParserError, Lexer.LexerError {
		Expression callee = term();

		if (match(TokenType.LEFT_PAREN)) {
			// Only a FunctionExpr may be called, so "(1)(2)" is rejected.
			if(!(callee instanceof FunctionExpr)) {
				error(previous(),"Cannot call '" + callee.toString() + "' as a function.");
			}
			List<Expression> arguments = new ArrayList<>();
			// "f()" gives an empty argument list. Each argument is a full expression, and a
			// trailing comma as in "f(1,)" fails in term.
			if (!check(TokenType.RIGHT_PAREN)) {
				do {
					arguments.add(expression());
				} while (match(TokenType.COMMA));
			}

			if(match(TokenType.RIGHT_PAREN)) {
				return new Call(callee, arguments);
			}
			// "f(1" ends at EOF and reports the missing ')'; "f(1 2)" reports the unexpected token
			// instead.
			if (isAtEnd()) {
				 error(peek(),ErrorConstants.MISSING_BRACES.getMessage()+" - Missing closing parenthesis ')'");
			}

			error(peek(),"Unexpected token in function arguments: " + peek().getLexeme());
		}
		// A function name used without parentheses is always an error, so functions cannot appear
		// as plain values.
		if(callee instanceof FunctionExpr){
			error(peek(), ErrorConstants.MISSING_BRACES.getMessage() + " - Function '" + ((FunctionExpr) callee).getName() + "' requires parentheses");
		}
		return callee;
	}

	private Expression term() throws ParserError, Lexer.LexerError {
		if (match(TokenType.FIELD) && previous().getLiteral() instanceof XPath) {
			return new FieldExp((XPath) previous().getLiteral());
		}
		if (match(TokenType.NUMBER, TokenType.BOOLEAN)) {
			return new Literal(previous().getLiteral());
		}
		if (match(TokenType.STRING)) {
			String value = (String) previous().getLiteral();
			return new Literal(value);
		}
		if (match(TokenType.FUNCTION)) {
			String funcName = previous().getLexeme();
			if (FUNCTIONS.contains(funcName.trim())) {
				return new FunctionExpr(previous());
			} else {
				error(previous(), ErrorConstants.INCORRECT_FUNCTION.getMessage());
			}
		}
		if (match(TokenType.LEFT_PAREN)) {
			// A "(" at the end, or "()", is rejected before any inner expression is parsed.
			if(isAtEnd()){
				error(peek(),"expecting group but got EOF");
			}
			if(check(TokenType.RIGHT_PAREN))
				error(peek(),"empty group");
			Expression expr = expression();
			consume(TokenType.RIGHT_PAREN, ErrorConstants.MISSING_BRACES.getMessage());
			return new Grouping(expr);
		}

		// A ')' where an operand is expected, as in "1+)", is reported as missing braces.
		if (match(TokenType.RIGHT_PAREN)) {
			error(previous(), ErrorConstants.MISSING_BRACES.getMessage()+"Missing left params");
		}
		error(peek(), ErrorConstants.GENERIC_ERROR.getMessage());
		// Never reached because error always throws; it satisfies the compiler's return
		// requirement.
		return null;
	}


	 /**
	  * Tries the types in order and consumes at most one token.
	  */
	 private boolean match(TokenType... types) {
		for (TokenType type : types) {
			if (check(type)) {
				advance();
				return true;
			}
		}
		return false;
	 }

	private Token consume(TokenType type, String message){
		if (check(type)) return advance();
		error(peek(), message);
		return null;
	}
	/**
	 * Returns false at EOF, so no rule ever consumes the EOF token.
	 */
	private boolean check(TokenType type) {
		if (isAtEnd()) return false;
		return peek().getType() == type;
	}

	private Token advance() {
		if (!isAtEnd()) current++;
		return previous();
	}

	private boolean isAtEnd() {
		return peek().getType() == TokenType.EOF;
	}

	/**
	 * Stays in range because advance never moves past the final EOF.
	 */
	private Token peek() {
		return tokens.get(current);
	}

	private Token previous() {
		return tokens.get(current - 1);
	}

	private void error(Token token, String errorMessage) throws ParserError {
		throw new ParserError(token, errorMessage);
	}

	public static class ParserError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public String errorMsg;
		public Token token;

		/**
		 * The message reads "<errorMsg> Token: <lexeme>"; for the EOF token the lexeme is "".
		 */
		public ParserError(Token token, String errorMsg) {
			super(String.format("%s Token: %s", errorMsg, token.getLexeme()));
			this.errorMsg = errorMsg;
			this.token = token;
		}

	}
}
