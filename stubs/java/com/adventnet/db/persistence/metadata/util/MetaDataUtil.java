// Stand-in for the persistence library's metadata access: table, key and index definitions read from
// the H2 database's JDBC metadata, looked up without regard to case, cached until the schema changes.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.internal.H2Database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MetaDataUtil {
	private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());
	private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();
	// upper-case name -> name as stored, for every table of the schema
	private static volatile Map<String, String> tableNames;

	private MetaDataUtil() {
	}

	/** Forgets what was read; called after the schema changes. */
	public static void clearCache() {
		CACHE.clear();
		tableNames = null;
	}

	/** Null for an unknown table. */
	public static TableDefinition getTableDefinitionByName(String tableName) {
		if (tableName == null) {
			return null;
		}
		String key = tableName.toUpperCase(Locale.ROOT);
		TableDefinition td = CACHE.get(key);
		if (td != null) {
			return td;
		}
		String stored = storedName(key);
		if (stored == null) {
			return null;
		}
		try {
			td = load(stored);
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Cannot read the metadata of " + tableName, e);
			return null;
		}
		CACHE.put(key, td);
		return td;
	}

	/** The keys of slaveTable that point to masterTable, or null when there is none. */
	public static List<ForeignKeyDefinition> getForeignKeys(String masterTable, String slaveTable) {
		TableDefinition slave = getTableDefinitionByName(slaveTable);
		if (slave == null || masterTable == null) {
			return null;
		}
		List<ForeignKeyDefinition> list = new ArrayList<>();
		for (ForeignKeyDefinition fk : slave.getForeignKeyList()) {
			if (fk.getMasterTableName().equalsIgnoreCase(masterTable)) {
				list.add(fk);
			}
		}
		return list.isEmpty() ? null : list;
	}

	/** The tables that tableName's keys point to. */
	public static List<String> getMasterTableNames(String tableName) {
		List<String> list = new ArrayList<>();
		TableDefinition td = getTableDefinitionByName(tableName);
		if (td != null) {
			for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
				if (!list.contains(fk.getMasterTableName())) {
					list.add(fk.getMasterTableName());
				}
			}
		}
		return list;
	}

	/** Every key, of any table, that points to masterTable. */
	public static List<ForeignKeyDefinition> getReferringForeignKeys(String masterTable) {
		List<ForeignKeyDefinition> list = new ArrayList<>();
		for (String name : names().values()) {
			TableDefinition td = getTableDefinitionByName(name);
			if (td == null) {
				continue;
			}
			for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
				if (fk.getMasterTableName().equalsIgnoreCase(masterTable)) {
					list.add(fk);
				}
			}
		}
		return list;
	}

	private static String storedName(String upperName) {
		String stored = names().get(upperName);
		if (stored == null) {
			// a table created since the names were read
			tableNames = null;
			stored = names().get(upperName);
		}
		return stored;
	}

	private static Map<String, String> names() {
		Map<String, String> names = tableNames;
		if (names != null) {
			return names;
		}
		names = new TreeMap<>();
		try (Connection c = H2Database.getConnection()) {
			DatabaseMetaData md = c.getMetaData();
			try (ResultSet rs = md.getTables(null, c.getSchema(), "%", null)) {
				while (rs.next()) {
					String type = rs.getString("TABLE_TYPE");
					if (type != null && type.toUpperCase(Locale.ROOT).contains("TABLE") && !type.toUpperCase(Locale.ROOT).contains("SYSTEM")) {
						String name = rs.getString("TABLE_NAME");
						names.put(name.toUpperCase(Locale.ROOT), name);
					}
				}
			}
		} catch (SQLException e) {
			LOGGER.log(Level.SEVERE, "Cannot read the table names", e);
			return names;
		}
		tableNames = names;
		return names;
	}

	private static TableDefinition load(String table) throws SQLException {
		try (Connection c = H2Database.getConnection()) {
			DatabaseMetaData md = c.getMetaData();
			String schema = c.getSchema();
			String pattern = escape(table, md.getSearchStringEscape());

			List<ColumnDefinition> columns = new ArrayList<>();
			Map<Integer, ColumnDefinition> byPosition = new TreeMap<>();
			try (ResultSet rs = md.getColumns(null, schema, pattern, "%")) {
				while (rs.next()) {
					if (!table.equals(rs.getString("TABLE_NAME"))) {
						continue;
					}
					ColumnDefinition cd = new ColumnDefinition(table, rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"),
							rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")),
							rs.getString("COLUMN_DEF"));
					byPosition.put(rs.getInt("ORDINAL_POSITION"), cd);
				}
			}
			columns.addAll(byPosition.values());

			PrimaryKeyDefinition pk = null;
			Map<Integer, String> pkColumns = new TreeMap<>();
			try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
				while (rs.next()) {
					pkColumns.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
			}
			if (!pkColumns.isEmpty()) {
				pk = new PrimaryKeyDefinition(new ArrayList<>(pkColumns.values()));
			}

			Map<String, Object[]> fks = new LinkedHashMap<>();
			try (ResultSet rs = md.getImportedKeys(null, schema, table)) {
				while (rs.next()) {
					String name = rs.getString("FK_NAME");
					Object[] fk = fks.computeIfAbsent(name, n -> new Object[] {null, new TreeMap<Integer, String[]>(), 0});
					fk[0] = rs.getString("PKTABLE_NAME");
					@SuppressWarnings("unchecked")
					Map<Integer, String[]> cols = (Map<Integer, String[]>) fk[1];
					cols.put(rs.getInt("KEY_SEQ"), new String[] {rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME")});
					fk[2] = rs.getInt("DELETE_RULE");
				}
			}
			List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
			for (Map.Entry<String, Object[]> e : fks.entrySet()) {
				@SuppressWarnings("unchecked")
				Map<Integer, String[]> cols = (Map<Integer, String[]>) e.getValue()[1];
				List<String> local = new ArrayList<>();
				List<String> ref = new ArrayList<>();
				for (String[] pair : cols.values()) {
					local.add(pair[0]);
					ref.add(pair[1]);
				}
				foreignKeys.add(new ForeignKeyDefinition(e.getKey(), table, (String) e.getValue()[0], local, ref, (Integer) e.getValue()[2]));
			}

			Map<String, Map<Integer, String>> idx = new LinkedHashMap<>();
			try (ResultSet rs = md.getIndexInfo(null, schema, table, false, true)) {
				while (rs.next()) {
					String name = rs.getString("INDEX_NAME");
					String col = rs.getString("COLUMN_NAME");
					if (name != null && col != null) {
						idx.computeIfAbsent(name, n -> new TreeMap<>()).put((int) rs.getShort("ORDINAL_POSITION"), col);
					}
				}
			}
			List<IndexDefinition> indexes = new ArrayList<>();
			for (Map.Entry<String, Map<Integer, String>> e : idx.entrySet()) {
				indexes.add(new IndexDefinition(e.getKey(), new ArrayList<>(e.getValue().values())));
			}
			return new TableDefinition(table, columns, pk, foreignKeys, indexes);
		}
	}

	private static String escape(String name, String esc) {
		if (esc == null || esc.isEmpty()) {
			return name;
		}
		return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
	}
}
