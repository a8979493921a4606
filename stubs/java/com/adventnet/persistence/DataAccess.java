// Stand-in for the persistence library's data access entry point: the thread-bound transaction
// manager, the persistence on H2, and the personalities of the data dictionaries.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.persistence.internal.ThreadTransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.TransactionManager;

public final class DataAccess {
	private static final Map<String, List<String>> PERSONALITIES = new ConcurrentHashMap<>();

	private DataAccess() {
	}

	/**
	 * The transaction manager: begin() binds a transaction and its H2 connection to the thread;
	 * Persistence, RelationalAPI.getConnection() and Counter then run on that connection until
	 * commit() or rollback(). getTransaction() is null when the thread has none.
	 */
	public static TransactionManager getTransactionManager() {
		return ThreadTransactionManager.getInstance();
	}

	/** The persistence on the H2 database, for the host's ApiInterface implementation. */
	public static Persistence getPersistence() {
		return PersistenceImpl.INSTANCE;
	}

	/** The personalities whose dominant (first) table is the row's table. */
	public static List getDominantPersonalities(Row row) throws DataAccessException {
		List<String> names = new ArrayList<>();
		for (Map.Entry<String, List<String>> e : PERSONALITIES.entrySet()) {
			if (!e.getValue().isEmpty() && e.getValue().get(0).equalsIgnoreCase(row.getOriginalTableName())) {
				names.add(e.getKey());
			}
		}
		return names;
	}

	public static void addDataDictionary(DataDictionary dataDictionary) throws DataAccessException {
		PERSONALITIES.putAll(dataDictionary.getPersonalities());
	}

	/** The tables of a personality, the dominant one first; null when unknown. */
	static List<String> getPersonalityTables(String personalityName) {
		List<String> tables = PERSONALITIES.get(personalityName);
		return tables == null ? null : new ArrayList<>(tables);
	}
}
