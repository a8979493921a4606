// Stand-in for the persistence library's sequence generator type, as the project's
// SequenceGeneratorImpl implements it.
package com.adventnet.db.persistence;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.PersistenceException;

public interface SequenceGenerator {
	void init(String name) throws PersistenceException;

	void cleanup() throws PersistenceException;

	Object nextValue();

	void remove() throws PersistenceException;

	Object setValue(Object value) throws DataAccessException;

	int getBatchSize();

	Object getCurrentValue();

	Object getMaxValue();

	String getName();

	Object getStartValue();

	void renameTo(String newName) throws PersistenceException;
}
