// Stand-in for the query library's result cursor (RelationalAPI.executeQuery), over a JDBC result set.
package com.adventnet.ds.query;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
	private final ResultSet resultSet;
	private final Statement statement;

	public DataSet(ResultSet resultSet, Statement statement) {
		this.resultSet = resultSet;
		this.statement = statement;
	}

	public boolean next() throws SQLException {
		return resultSet.next();
	}

	/** 1-based. BIGINT comes back as Long, character large objects as String. */
	public Object getValue(int index) throws SQLException {
		return readValue(resultSet, index);
	}

	public int getColumnCount() throws SQLException {
		return resultSet.getMetaData().getColumnCount();
	}

	/** 1-based; the column's label (its alias). */
	public String getColumnName(int index) throws SQLException {
		return resultSet.getMetaData().getColumnLabel(index);
	}

	/** Closes the result set and its statement, not the connection. */
	@Override
	public void close() throws SQLException {
		try {
			resultSet.close();
		} finally {
			statement.close();
		}
	}

	public static Object readValue(ResultSet rs, int index) throws SQLException {
		Object v = rs.getObject(index);
		if (v instanceof Clob) {
			Clob clob = (Clob) v;
			try (Reader r = clob.getCharacterStream()) {
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				int n;
				while ((n = r.read(buf)) > 0) {
					sb.append(buf, 0, n);
				}
				return sb.toString();
			} catch (IOException e) {
				throw new SQLException(e);
			}
		}
		return v;
	}
}
