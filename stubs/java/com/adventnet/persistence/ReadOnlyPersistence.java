// Stand-in for the persistence library's read-only persistence: reads rows from H2 into data objects.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public interface ReadOnlyPersistence {
	/**
	 * Runs the query and returns its rows as a WritableDataObject, one row per table alias and key,
	 * in result order. Only plain table columns are loaded.
	 */
	DataObject get(SelectQuery query) throws DataAccessException;

	DataObject get(String tableName, Criteria criteria) throws DataAccessException;

	/** The tables joined by their foreign keys. */
	DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

	/** The stored row with the same key as the given row. */
	DataObject get(String tableName, Row instance) throws DataAccessException;

	DataObject get(String tableName, List instances) throws DataAccessException;

	DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException;
}
