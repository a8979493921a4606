// Stand-in for the query library's column, an in-memory query object: a table column, an aggregate
// over a column, or (through subclasses) a function, an operation or a subquery.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Objects;

public class Column implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	static final int COUNT = 1;
	static final int SUM = 2;
	static final int AVG = 3;
	static final int MAX = 4;
	static final int MIN = 5;
	static final int DISTINCT = 6;

	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private int function;
	private Column column;

	public Column(String tableAlias, String columnName) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
	}

	private Column(String tableAlias, String columnName, String columnAlias) {
		this(tableAlias, columnName);
		this.columnAlias = columnAlias;
	}

	// an aggregate over inner
	private Column(Column inner, int function) {
		this(inner.getTableAlias(), inner.getColumnName());
		this.column = inner;
		this.function = function;
	}

	/** A new instance on every call. "*" stands for all columns of the table. */
	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	/**
	 * A function over columns, operations, criteria and literal values. COUNT, SUM, AVG, MAX and MIN
	 * with (column, criteria) aggregate the column over the rows matching the criteria; DUMMY_COL
	 * (criteria) selects the criteria's truth value.
	 */
	public static Column createFunction(String functionName, Object... args) {
		return new FunctionColumn(functionName, args);
	}

	public static Operation createOperation(Operation.operationType type, Object left, Object right) {
		return new Operation(type, left, right);
	}

	/** The column an aggregate or distinct column wraps; null for any other column. */
	public Column getColumn() {
		return column;
	}

	/** 0 for a plain column (and for functions and operations), more than 0 for an aggregate. */
	public int getFunction() {
		return function;
	}

	public Column count() {
		return new Column(this, COUNT);
	}

	public Column summation() {
		return new Column(this, SUM);
	}

	public Column average() {
		return new Column(this, AVG);
	}

	public Column maximum() {
		return new Column(this, MAX);
	}

	public Column minimum() {
		return new Column(this, MIN);
	}

	public Column distinct() {
		return new Column(this, DISTINCT);
	}

	public String getColumnName() {
		return columnName;
	}

	public String getTableAlias() {
		return tableAlias;
	}

	/** The alias, or the column name when none was set. */
	public String getColumnAlias() {
		return columnAlias != null ? columnAlias : columnName;
	}

	boolean hasColumnAlias() {
		return columnAlias != null;
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	@Override
	public Object clone() {
		try {
			Column c = (Column) super.clone();
			if (column != null) {
				c.column = (Column) column.clone();
			}
			return c;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		Column c = (Column) o;
		return function == c.function && Objects.equals(tableAlias, c.tableAlias) && Objects.equals(columnName, c.columnName) && Objects.equals(column, c.column);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableAlias, columnName, function);
	}

	@Override
	public String toString() {
		String s = tableAlias == null ? String.valueOf(columnName) : tableAlias + "." + columnName;
		switch (function) {
			case COUNT: return "COUNT(" + column + ")";
			case SUM: return "SUM(" + column + ")";
			case AVG: return "AVG(" + column + ")";
			case MAX: return "MAX(" + column + ")";
			case MIN: return "MIN(" + column + ")";
			case DISTINCT: return "DISTINCT " + column;
			default: return s;
		}
	}
}
