// Stand-in for the persistence library's persistence: writes data objects and runs update and
// delete queries on H2. DataAccess.getPersistence() gives the implementation.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

public interface Persistence extends ReadOnlyPersistence {
	DataObject constructDataObject() throws DataAccessException;

	/** Saves the pending operations; see update(DataObject). */
	DataObject add(DataObject dataObject) throws DataAccessException;

	/**
	 * Saves the pending operations: deletes (referencing tables first), inserts (referenced tables
	 * first) and updates of the changed columns. Generated keys replace their placeholders in every
	 * row of the object. Returns the same object, with no pending operation left.
	 */
	DataObject update(DataObject dataObject) throws DataAccessException;

	/** The number of rows changed. */
	int update(UpdateQuery query) throws DataAccessException;

	/** Deletes the rows of the criteria's table; foreign keys cascade as declared in the schema. */
	void delete(Criteria criteria) throws DataAccessException;

	void delete(Row row) throws DataAccessException;

	void delete(DeleteQuery query) throws DataAccessException;

	/** Gives values to key placeholders that are not identity columns (those get theirs on insert). */
	DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException;

	void dropTables(String moduleName) throws DataAccessException;

	void createTables(String moduleName) throws DataAccessException;

	void createTables(List tableDefinitions) throws DataAccessException;

	void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException;

	void alterTable(AlterTableQuery query) throws DataAccessException;

	void dropTable(String tableName) throws DataAccessException;
}
