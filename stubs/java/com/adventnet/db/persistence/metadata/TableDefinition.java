// Stand-in for the persistence library's table definition, read from the H2 JDBC metadata.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String tableName;
	private final List<ColumnDefinition> columns;
	private final PrimaryKeyDefinition primaryKey;
	private final List<ForeignKeyDefinition> foreignKeys;
	private final List<IndexDefinition> indexes;
	private final List<String> columnNames = new ArrayList<>();

	public TableDefinition(String tableName, List<ColumnDefinition> columns, PrimaryKeyDefinition primaryKey, List<ForeignKeyDefinition> foreignKeys, List<IndexDefinition> indexes) {
		this.tableName = tableName;
		this.columns = new ArrayList<>(columns);
		this.primaryKey = primaryKey;
		this.foreignKeys = new ArrayList<>(foreignKeys);
		this.indexes = new ArrayList<>(indexes);
		for (ColumnDefinition cd : columns) {
			columnNames.add(cd.getColumnName());
		}
	}

	public String getTableName() {
		return tableName;
	}

	/** Column names compare without regard to case. */
	public ColumnDefinition getColumnDefinitionByName(String name) {
		int i = indexOf(name);
		return i < 0 ? null : columns.get(i);
	}

	/** The position (0-based) of a column, or -1. */
	public int indexOf(String name) {
		if (name == null) {
			return -1;
		}
		for (int i = 0; i < columnNames.size(); i++) {
			if (columnNames.get(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	/** All columns in ordinal order. */
	public List<ColumnDefinition> getColumnList() {
		return Collections.unmodifiableList(columns);
	}

	public List<String> getColumnNames() {
		return Collections.unmodifiableList(columnNames);
	}

	/** Null when the table has no primary key. */
	public PrimaryKeyDefinition getPrimaryKey() {
		return primaryKey;
	}

	/** The keys this table holds (it is their slave). */
	public List<ForeignKeyDefinition> getForeignKeyList() {
		return new ArrayList<>(foreignKeys);
	}

	public List<IndexDefinition> getIndexes() {
		return new ArrayList<>(indexes);
	}

	@Override
	public String toString() {
		return tableName + columnNames;
	}
}
