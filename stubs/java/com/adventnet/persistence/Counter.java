// Stand-in for the persistence library's counter: named sequences kept in the SEQGENSTATE table
// (SEQNAME, CURRENTBATCHEND), on the thread's transaction when there is one.
package com.adventnet.persistence;

import com.adventnet.ds.query.SQLBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class Counter {
	private static final String TABLE = "SEQGENSTATE";

	private Counter() {
	}

	/** The next value: the stored value plus one; a new sequence starts at 1. */
	public static long nextValue(String name) throws DataAccessException {
		return nextValue(name, null);
	}

	/** As nextValue(name); a new sequence starts at init. */
	public static long nextValue(String name, Long init) throws DataAccessException {
		return PersistenceImpl.inTransaction(c -> next(c, name, init));
	}

	/** The stored value; a new sequence is stored with 0. */
	public static long currentValue(String name) throws DataAccessException {
		return currentValue(name, null);
	}

	/** The stored value; a new sequence is stored with init. */
	public static long currentValue(String name, Long init) throws DataAccessException {
		return PersistenceImpl.inTransaction(c -> {
			Long v = read(c, name);
			if (v == null) {
				v = init != null ? init : 0L;
				insert(c, name, v);
			}
			return v;
		});
	}

	public static void remove(String name) throws DataAccessException {
		PersistenceImpl.inTransaction(c -> {
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + table() + " WHERE " + column("SEQNAME") + " = ?")) {
				ps.setString(1, name);
				return ps.executeUpdate();
			}
		});
	}

	static long next(Connection c, String name, Long init) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("UPDATE " + table() + " SET " + column("CURRENTBATCHEND") + " = " + column("CURRENTBATCHEND") + " + 1 WHERE " + column("SEQNAME") + " = ?")) {
			ps.setString(1, name);
			if (ps.executeUpdate() == 0) {
				long first = init != null ? init : 1L;
				insert(c, name, first);
				return first;
			}
		}
		return read(c, name);
	}

	private static Long read(Connection c, String name) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("SELECT " + column("CURRENTBATCHEND") + " FROM " + table() + " WHERE " + column("SEQNAME") + " = ?")) {
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getLong(1) : null;
			}
		}
	}

	private static void insert(Connection c, String name, long value) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table() + " (" + column("SEQNAME") + ", " + column("CURRENTBATCHEND") + ") VALUES (?, ?)")) {
			ps.setString(1, name);
			ps.setLong(2, value);
			ps.executeUpdate();
		}
	}

	private static String table() {
		return SQLBuilder.quote(SQLBuilder.tableName(TABLE));
	}

	private static String column(String name) {
		return SQLBuilder.quote(SQLBuilder.columnName(TABLE, name));
	}
}
