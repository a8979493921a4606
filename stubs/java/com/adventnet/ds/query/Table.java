// Stand-in for the query library's table reference (a table name with an alias), an in-memory query object.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Objects;

public class Table implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private final String tableName;
	private final String tableAlias;

	public Table(String tableName) {
		this(tableName, tableName);
	}

	private Table(String tableName, String tableAlias) {
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName) {
		return new Table(tableName);
	}

	public static Table getTable(String tableName, String tableAlias) {
		return new Table(tableName, tableAlias);
	}

	public String getTableName() {
		return tableName;
	}

	/** The alias, or the table name when none was given. */
	public String getTableAlias() {
		return tableAlias;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Table)) {
			return false;
		}
		Table t = (Table) o;
		return Objects.equals(tableName, t.tableName) && Objects.equals(tableAlias, t.tableAlias);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tableName, tableAlias);
	}

	@Override
	public String toString() {
		return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
	}
}
