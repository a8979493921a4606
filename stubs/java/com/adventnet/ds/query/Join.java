// Stand-in for the query library's join, an in-memory query object: a base table joined to a
// referenced table on column pairs or on a criteria; type 1 is a left join, 2 an inner join.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class Join implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final Table baseTable;
	private final Table referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final Criteria criteria;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this(Table.getTable(baseTable), Table.getTable(referencedTable), baseColumns, referencedColumns, joinType);
	}

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns == null ? new String[0] : baseColumns.clone();
		this.referencedColumns = referencedColumns == null ? new String[0] : referencedColumns.clone();
		this.criteria = null;
		this.joinType = joinType;
	}

	public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = new String[0];
		this.referencedColumns = new String[0];
		this.criteria = criteria;
		this.joinType = joinType;
	}

	public Table getBaseTable() {
		return baseTable;
	}

	public Table getReferencedTable() {
		return referencedTable;
	}

	public String getBaseTableName() {
		return baseTable.getTableName();
	}

	public String getBaseTableAlias() {
		return baseTable.getTableAlias();
	}

	public String getReferencedTableName() {
		return referencedTable.getTableName();
	}

	public String getReferencedTableAlias() {
		return referencedTable.getTableAlias();
	}

	public String[] getBaseTableColumns() {
		return baseColumns.clone();
	}

	public String[] getReferencedTableColumns() {
		return referencedColumns.clone();
	}

	/**
	 * The i-th (0-based) referenced column. For a join on a criteria, the referenced table's
	 * columns named in the criteria, in order.
	 */
	public String getReferencedTableColumn(int i) {
		if (criteria == null) {
			return referencedColumns[i];
		}
		java.util.List<String> cols = new java.util.ArrayList<>();
		collectReferencedColumns(criteria, cols);
		return cols.get(i);
	}

	private void collectReferencedColumns(Criteria c, java.util.List<String> cols) {
		if (c.getLeftCriteria() != null) {
			collectReferencedColumns(c.getLeftCriteria(), cols);
			collectReferencedColumns(c.getRightCriteria(), cols);
			return;
		}
		String alias = getReferencedTableAlias();
		if (c.getColumn() != null && alias.equalsIgnoreCase(c.getColumn().getTableAlias())) {
			cols.add(c.getColumn().getColumnName());
		} else if (c.getValue() instanceof Column && alias.equalsIgnoreCase(((Column) c.getValue()).getTableAlias())) {
			cols.add(((Column) c.getValue()).getColumnName());
		}
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public int getJoinType() {
		return joinType;
	}

	@Override
	public Object clone() {
		if (criteria != null) {
			return new Join(baseTable, referencedTable, criteria, joinType);
		}
		return new Join(baseTable, referencedTable, baseColumns, referencedColumns, joinType);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Join)) {
			return false;
		}
		Join j = (Join) o;
		return joinType == j.joinType && Objects.equals(baseTable, j.baseTable) && Objects.equals(referencedTable, j.referencedTable)
				&& Arrays.equals(baseColumns, j.baseColumns) && Arrays.equals(referencedColumns, j.referencedColumns) && Objects.equals(criteria, j.criteria);
	}

	@Override
	public int hashCode() {
		return Objects.hash(baseTable, referencedTable, Arrays.hashCode(baseColumns), Arrays.hashCode(referencedColumns), joinType);
	}

	@Override
	public String toString() {
		return (joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + referencedTable + " ON "
				+ (criteria != null ? criteria.toString() : baseTable.getTableAlias() + Arrays.toString(baseColumns) + " = " + referencedTable.getTableAlias() + Arrays.toString(referencedColumns));
	}
}
