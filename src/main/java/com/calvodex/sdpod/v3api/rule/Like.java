/*
 * Evaluates the text-match conditions by turning the rule's wildcard pattern into a regular
 * expression, and passes the same code to the criteria converter so a query filters the same way;
 * negation is applied once, after any matching over several values.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;

import java.util.regex.Pattern;

/**
 * The text match family, by criteria code: 2 like, 12 wildcard like, 22 contains, and their
 * negations 3, 13 and 23. The symbol is "like", or "nl" for a negation. Matching ignores case.
 * Contains looks for the value anywhere in the text. Like matches the whole text, as the query
 * does: "*" stands for any text, "?" for one character, and "\*" and "\?" for themselves.
 */
public class Like extends ConditionalOperator {

	int code;
	boolean negateresult = false;

	public Like(int code) {
		super("like");
		this.code = code;
		negateresult = code == 3 || code == 13 || code == 23;
		if (negateresult) {
			symbol = "nl";
		}
	}

	@Override
	public Like copy() {
		return new Like(code);
	}

	@Override
	public String toString() {
		return "(" + leftOperand + (negateresult ? " not" : "") + (code >= 22 ? " contains( " : " like( ") + rightOperand + " ) )";
	}

	@Override
	public Criteria getCriteria(CriteriaRuleConvertor crc) {
		// The left operand must be a Variable, or this cast throws ClassCastException.
		return crc.getCriteria((Variable) leftOperand, code, rightOperand);
	}

	/**
	 * Against several values, true when any matches, or for a negation when none does.
	 */
	@Override
	public boolean interpret(VariableHolder bindings) {
		BaseType<?> left = getLeft(bindings);
		BaseType<?> right = getRight(bindings);
		// Codes below 22 (2, 3, 12 and 13) all use the wildcard matcher below, so like and
		// wildcard like behave alike here.
		boolean matched = code < 22 ? like(left, right) : left.contains(right);
		return negateresult ? !matched : matched;
	}

	private static boolean like(BaseType<?> left, BaseType<?> right) {
		// Either side may hold several values; each is tried in turn, right side first, and one
		// match is enough, while an empty set of values gives false.
		if (right.getValue() instanceof BaseType<?>[] values) {
			for (BaseType<?> value : values) {
				if (like(left, value)) {
					return true;
				}
			}
			return false;
		}
		if (left.getValue() instanceof BaseType<?>[] values) {
			for (BaseType<?> value : values) {
				if (like(value, right)) {
					return true;
				}
			}
			return false;
		}
		// Two null values are taken as matching each other; a null value against text never
		// matches.
		if (left.isNull() || right.isNull()) {
			return left.isNull() && right.isNull();
		}
		String pattern = right.getValue().toString();
		StringBuilder regex = new StringBuilder();
		// Worked example: the pattern a\*b? becomes quote("a"), quote("*"), quote("b") and ".", so
		// it matches "A*bx" but not "aZbx"; a backslash before any other character, or at the end,
		// is quoted as a literal.
		for (int i = 0; i < pattern.length(); i++) {
			char ch = pattern.charAt(i);
			if (ch == '\\' && i + 1 < pattern.length() && (pattern.charAt(i + 1) == '*' || pattern.charAt(i + 1) == '?')) {
				regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
			} else if (ch == '*') {
				regex.append(".*");
			} else if (ch == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(ch)));
			}
		}
		// matches() must cover the whole text, so "ab" does not match "abc" unless written "ab*";
		// DOTALL lets "*" and "?" cross line breaks.
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(left.getValue().toString()).matches();
	}
}
