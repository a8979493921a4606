// Stand-in for the query library's sort column, an in-memory query object.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Objects;

/**
 * Pairs a column with a direction. clone also copies the column, and equals and hashCode use both
 * fields.
 */
public class SortColumn implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private final Column column;
	private boolean ascending;

	public SortColumn(Column column, boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public Column getColumn() {
		return column;
	}

	public String getTableAlias() {
		return column == null ? null : column.getTableAlias();
	}

	public boolean isAscending() {
		return ascending;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public Object clone() {
		return new SortColumn(column == null ? null : (Column) column.clone(), ascending);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SortColumn)) {
			return false;
		}
		SortColumn s = (SortColumn) o;
		return ascending == s.ascending && Objects.equals(column, s.column);
	}

	@Override
	public int hashCode() {
		return Objects.hash(column, ascending);
	}

	@Override
	public String toString() {
		return column + (ascending ? " ASC" : " DESC");
	}
}
