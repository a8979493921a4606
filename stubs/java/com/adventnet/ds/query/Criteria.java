// Stand-in for the query library's criteria, an in-memory query object: a leaf (column, value,
// comparator) or an AND/OR node over two criteria. and/or/negate return new nodes.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Objects;

public class Criteria implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private final Column column;
	private final Object value;
	private final int comparator;
	private final boolean caseSensitive;
	private final Criteria left;
	private final Criteria right;
	private final String operator;
	private boolean negate;
	private boolean nullAsValue;

	/**
	 * comparator codes: 0 equal, 1 not equal, 2 like, 3 not like, 4 greater or equal, 5 greater than,
	 * 6 less or equal, 7 less than, 8 in, 9 not in, 12 like, 13 not like, 14 between, 15 not between,
	 * 20 starts with, 21 ends with, 22 contains, 23 does not contain. The value may be null (0 and 1
	 * then test for null), a scalar, an array or collection (8, 9, 14, 15), a Column, or a
	 * DerivedColumn (a subquery).
	 */
	public Criteria(Column column, Object value, int comparator) {
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
		this.left = null;
		this.right = null;
		this.operator = null;
	}

	public Criteria(Column column, QueryConstants.NullComparators nullComparator) {
		this(column, null, nullComparator == QueryConstants.NullComparators.IS_NULL ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL, true);
	}

	private Criteria(Criteria left, Criteria right, String operator) {
		this.column = null;
		this.value = null;
		this.comparator = -1;
		this.caseSensitive = true;
		this.left = left;
		this.right = right;
		this.operator = operator;
	}

	public Criteria and(Criteria other) {
		return other == null ? this : new Criteria(this, other, " AND ");
	}

	public Criteria or(Criteria other) {
		return other == null ? this : new Criteria(this, other, " OR ");
	}

	/** A copy with the negation flag toggled; the comparator stays as it is. */
	public Criteria negate() {
		Criteria c = copy();
		c.negate = !negate;
		return c;
	}

	private Criteria copy() {
		try {
			return (Criteria) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object clone() {
		return copy();
	}

	public Criteria getLeftCriteria() {
		return left;
	}

	public Criteria getRightCriteria() {
		return right;
	}

	/** " AND " or " OR " for a compound criteria, null for a leaf. */
	public String getOperator() {
		return operator;
	}

	/** Null for a compound criteria. */
	public Column getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	public int getComparator() {
		return comparator;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public boolean isNegate() {
		return negate;
	}

	public boolean isNullTreatedAsValue() {
		return nullAsValue;
	}

	public void treatNullAsValue(boolean nullAsValue) {
		this.nullAsValue = nullAsValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Criteria)) {
			return false;
		}
		Criteria c = (Criteria) o;
		return comparator == c.comparator && caseSensitive == c.caseSensitive && negate == c.negate && Objects.equals(column, c.column)
				&& Objects.deepEquals(value, c.value) && Objects.equals(left, c.left) && Objects.equals(right, c.right) && Objects.equals(operator, c.operator);
	}

	@Override
	public int hashCode() {
		return Objects.hash(column, comparator, left, right, operator, negate);
	}

	@Override
	public String toString() {
		String s;
		if (left != null) {
			s = "(" + left + operator + right + ")";
		} else {
			s = column + " " + comparatorText() + " " + valueText(value);
		}
		return negate ? "NOT " + s : s;
	}

	private String comparatorText() {
		switch (comparator) {
			case 0: return "=";
			case 1: return "!=";
			case 2: case 12: return "LIKE";
			case 3: case 13: return "NOT LIKE";
			case 4: return ">=";
			case 5: return ">";
			case 6: return "<=";
			case 7: return "<";
			case 8: return "IN";
			case 9: return "NOT IN";
			case 14: return "BETWEEN";
			case 15: return "NOT BETWEEN";
			case 20: return "STARTS WITH";
			case 21: return "ENDS WITH";
			case 22: return "CONTAINS";
			case 23: return "NOT CONTAINS";
			default: return "?" + comparator;
		}
	}

	private static String valueText(Object v) {
		if (v != null && v.getClass().isArray()) {
			StringBuilder sb = new StringBuilder("(");
			for (int i = 0; i < Array.getLength(v); i++) {
				sb.append(i > 0 ? ", " : "").append(valueText(Array.get(v, i)));
			}
			return sb.append(')').toString();
		}
		return v instanceof String ? "'" + v + "'" : String.valueOf(v);
	}
}
