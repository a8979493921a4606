// Stand-in for the query library's group-by clause, an in-memory query object.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private final List<Column> columns;

	public GroupByClause(List<Column> columns) {
		this.columns = columns == null ? new ArrayList<>() : new ArrayList<>(columns);
	}

	public List<Column> getGroupByColumns() {
		return new ArrayList<>(columns);
	}

	@Override
	public String toString() {
		return "GROUP BY " + columns;
	}
}
