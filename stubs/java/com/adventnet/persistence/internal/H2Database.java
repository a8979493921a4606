// Stand-in for the persistence library's database access: the in-process H2 database that every
// query, data object and counter of the stand-in runs on.
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.h2.tools.RunScript;

/**
 * The URL comes from the system property {@value #URL_PROPERTY}, else {@value #DEFAULT_URL}. On
 * first use the database gets the SQL functions the queries need (FROM_UNIXTIME) and the counter
 * table SEQGENSTATE(SEQNAME, CURRENTBATCHEND), which a schema script therefore need not declare.
 */
public final class H2Database {
	public static final String URL_PROPERTY = "sdpod.db.url";
	public static final String DEFAULT_URL = "jdbc:h2:mem:sdpod;DB_CLOSE_DELAY=-1";

	private static final org.h2.Driver DRIVER = new org.h2.Driver();

	// Held open so that an in-memory database lives as long as it is in use here.
	private static Connection keeper;

	private H2Database() {
	}

	public static synchronized String getURL() {
		return System.getProperty(URL_PROPERTY, DEFAULT_URL);
	}

	private static synchronized void ensureOpen() throws SQLException {
		if (keeper != null && !keeper.isClosed()) {
			return;
		}
		keeper = open();
		try (Statement st = keeper.createStatement()) {
			st.execute("CREATE ALIAS IF NOT EXISTS FROM_UNIXTIME FOR '" + H2Functions.class.getName() + ".fromUnixTime'");
			st.execute("CREATE TABLE IF NOT EXISTS SEQGENSTATE (SEQNAME VARCHAR(255) NOT NULL PRIMARY KEY, CURRENTBATCHEND BIGINT NOT NULL)");
		}
		MetaDataUtil.clearCache();
	}

	private static Connection open() throws SQLException {
		Connection c = DRIVER.connect(getURL(), new Properties());
		if (c == null) {
			throw new SQLException("Not an H2 URL: " + getURL());
		}
		return c;
	}

	/** A new auto-commit connection of its own; the caller closes it. */
	public static Connection newConnection() throws SQLException {
		ensureOpen();
		return open();
	}

	/**
	 * The connection of the thread's transaction when one is active (its close() does nothing, the
	 * transaction closes it), else a new auto-commit connection that the caller closes.
	 */
	public static Connection getConnection() throws SQLException {
		ThreadTransactionManager.H2Transaction tx = ThreadTransactionManager.getInstance().current();
		if (tx != null) {
			return nonClosing(tx.getConnection());
		}
		return newConnection();
	}

	public static boolean inTransaction() {
		return ThreadTransactionManager.getInstance().current() != null;
	}

	private static Connection nonClosing(Connection target) {
		return (Connection) Proxy.newProxyInstance(H2Database.class.getClassLoader(), new Class<?>[] {Connection.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "close":
					return null;
				case "unwrap":
					if (args != null && args[0] == Connection.class) {
						return target;
					}
					break;
				default:
					break;
			}
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	/** Runs an SQL script (statements separated by ';') on the database, outside any transaction. */
	public static void runScript(Reader script) throws SQLException {
		try (Connection c = newConnection()) {
			RunScript.execute(c, script);
		} finally {
			MetaDataUtil.clearCache();
		}
	}
}
