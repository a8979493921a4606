// Stand-in for the query library's derived column: a subquery used as a criteria value, an in-memory query object.
package com.adventnet.ds.query;

import java.util.Objects;

public class DerivedColumn extends Column {
	private static final long serialVersionUID = 1L;

	private final Query subQuery;

	public DerivedColumn(String name, SelectQuery subQuery) {
		super(null, name);
		this.subQuery = subQuery;
	}

	public Query getSubQuery() {
		return subQuery;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Objects.equals(subQuery, ((DerivedColumn) o).subQuery);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getColumnName(), subQuery);
	}

	@Override
	public String toString() {
		return "(" + subQuery + ")";
	}
}
