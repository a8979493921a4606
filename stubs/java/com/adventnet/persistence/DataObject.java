// Stand-in for the persistence library's data object: rows of several tables, kept in memory with
// their pending inserts, updates and deletes until Persistence saves them.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable {
	/** Adds the row as a pending insert. */
	void addRow(Row row);

	/** Marks the row (or this object's row with the same key) as changed. */
	void updateRow(Row row);

	/** Deletes the row with the same key, and the rows that reference it by a cascading foreign key. */
	void deleteRow(Row row);

	void deleteRowIgnoreFK(Row row);

	void deleteRows(String tableName, Criteria criteria);

	/** This object's row with the same table and key, or null. */
	Row findRow(Row row);

	Row getRow(String tableName);

	Row getFirstRow(String tableName);

	Row getRow(String tableName, Criteria criteria);

	/** The first row of tableName linked to the given row by a foreign key, either way. */
	Row getRow(String tableName, Row related);

	/** Never null; remove() deletes the row. */
	Iterator<Row> getRows(String tableName);

	Iterator<Row> getRows(String tableName, Criteria criteria);

	Iterator<Row> getRows(String tableName, Row related);

	DataObject getDataObject(String tableName, Criteria criteria);

	Object getFirstValue(String tableName, String columnName);

	/** 1-based column index. */
	Object getFirstValue(String tableName, int columnIndex);

	/** True when the object holds at least one row of the table. */
	boolean containsTable(String tableName);

	boolean isEmpty();

	int size(String tableName);

	/** A copy: the tables that hold rows. */
	List<String> getTableNames();

	void merge(DataObject other);

	Object clone();
}
