// Stand-in for the persistence library's persistence implementation, on the H2 database: reads
// queries into data objects, saves data objects, runs update and delete queries.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.H2Database;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

final class PersistenceImpl implements Persistence {
	private static final Logger LOGGER = Logger.getLogger(PersistenceImpl.class.getName());
	static final PersistenceImpl INSTANCE = new PersistenceImpl();

	private PersistenceImpl() {
	}

	/** A unit of work on a connection. */
	interface Work<T> {
		T run(Connection c) throws SQLException, DataAccessException, QueryConstructionException;
	}

	/**
	 * Runs the work on the thread's transaction, or else on a connection of its own that is
	 * committed at the end (rolled back on failure).
	 */
	static <T> T inTransaction(Work<T> work) throws DataAccessException {
		boolean own = !H2Database.inTransaction();
		try (Connection c = H2Database.getConnection()) {
			if (own) {
				c.setAutoCommit(false);
			}
			try {
				T result = work.run(c);
				if (own) {
					c.commit();
				}
				return result;
			} catch (SQLException | DataAccessException | QueryConstructionException | RuntimeException e) {
				if (own) {
					c.rollback();
				}
				throw e;
			}
		} catch (SQLException e) {
			throw translate(e);
		} catch (QueryConstructionException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	/** A foreign-key violation becomes error code 1016. */
	static DataAccessException translate(SQLException e) {
		String state = e.getSQLState();
		if ("23503".equals(state) || "23506".equals(state)) {
			return new DataAccessException("Cannot delete or update a row: a foreign key constraint fails (" + e.getMessage() + ")",
					DataAccessException.FOREIGN_KEY_VIOLATION, e);
		}
		return new DataAccessException(e.getMessage(), e);
	}

	@Override
	public DataObject constructDataObject() {
		return new WritableDataObject();
	}

	// ---- reading

	@Override
	public DataObject get(SelectQuery query) throws DataAccessException {
		return inTransaction(c -> load(c, query));
	}

	private static String upper(String s) {
		return s.toUpperCase(Locale.ROOT);
	}

	private static WritableDataObject load(Connection c, SelectQuery query) throws SQLException, QueryConstructionException {
		Map<String, Table> tables = new LinkedHashMap<>();
		for (Table t : query.getTableList()) {
			tables.putIfAbsent(upper(t.getTableAlias()), t);
		}
		for (Join j : query.getJoins()) {
			tables.putIfAbsent(upper(j.getBaseTableAlias()), j.getBaseTable());
		}
		// per table alias: the row positions of its selected columns, in select order
		Map<String, List<Integer>> positions = new LinkedHashMap<>();
		List<String[]> targets = new ArrayList<>();
		List<Column> selectColumns = query.getSelectColumns();
		if (selectColumns.isEmpty()) {
			for (Table t : tables.values()) {
				selectColumns.add(Column.getColumn(t.getTableAlias(), "*"));
			}
		}
		for (Column col : selectColumns) {
			if (col.getClass() != Column.class || col.getFunction() != 0 || col.getTableAlias() == null) {
				continue;
			}
			Table t = tables.get(upper(col.getTableAlias()));
			TableDefinition td = t == null ? null : MetaDataUtil.getTableDefinitionByName(t.getTableName());
			if (td == null) {
				continue;
			}
			if ("*".equals(col.getColumnName())) {
				for (String name : td.getColumnNames()) {
					target(positions, targets, t, td, name);
				}
			} else {
				target(positions, targets, t, td, col.getColumnName());
			}
		}
		if (!query.isDistinct()) {
			// the key columns too, so that each row can be told apart and saved
			for (String alias : new ArrayList<>(positions.keySet())) {
				Table t = tables.get(alias);
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
				if (td.getPrimaryKey() != null) {
					for (String name : td.getPrimaryKey().getColumnList()) {
						target(positions, targets, t, td, name);
					}
				}
			}
		}
		WritableDataObject dobj = new WritableDataObject();
		if (targets.isEmpty()) {
			return dobj;
		}
		// the result column (1-based) of each (alias, row position)
		Map<String, Map<Integer, Integer>> resultColumn = new LinkedHashMap<>();
		for (int i = 0; i < targets.size(); i++) {
			String alias = upper(targets.get(i)[0]);
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tables.get(alias).getTableName());
			resultColumn.computeIfAbsent(alias, a -> new LinkedHashMap<>()).put(td.indexOf(targets.get(i)[1]), i + 1);
		}
		SQLBuilder.Statement st = SQLBuilder.select(query, targets);
		Map<String, Set<List<Object>>> seen = new LinkedHashMap<>();
		try (PreparedStatement ps = c.prepareStatement(st.sql)) {
			st.bind(ps);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					for (Map.Entry<String, Map<Integer, Integer>> e : resultColumn.entrySet()) {
						Table t = tables.get(e.getKey());
						Row row = new Row(t.getTableName(), t.getTableAlias(), false);
						boolean allNull = true;
						for (Map.Entry<Integer, Integer> pc : e.getValue().entrySet()) {
							Object v = DataSet.readValue(rs, pc.getValue());
							row.values[pc.getKey()] = v;
							allNull &= v == null;
						}
						if (allNull) {
							continue;
						}
						// the key tells rows apart when it is selected, else all the selected values
						List<Object> identity = new ArrayList<>();
						List<Integer> keyPositions = new ArrayList<>();
						for (String k : row.keyColumns()) {
							keyPositions.add(row.definition().indexOf(k));
						}
						for (Integer i : e.getValue().keySet().containsAll(keyPositions) ? keyPositions : e.getValue().keySet()) {
							identity.add(row.values[i]);
						}
						if (!seen.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(identity)) {
							continue;
						}
						row.originals = row.values.clone();
						dobj.addStoredRow(row);
					}
				}
			}
		}
		return dobj;
	}

	private static void target(Map<String, List<Integer>> positions, List<String[]> targets, Table t, TableDefinition td, String column) {
		int i = td.indexOf(column);
		if (i < 0) {
			return;
		}
		List<Integer> p = positions.computeIfAbsent(upper(t.getTableAlias()), a -> new ArrayList<>());
		if (!p.contains(i)) {
			p.add(i);
			targets.add(new String[] {t.getTableAlias(), td.getColumnNames().get(i)});
		}
	}

	@Override
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return get(QueryConstructor.get(tableName, criteria));
	}

	@Override
	public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
		boolean[] left = new boolean[tableNames.size()];
		Arrays.fill(left, true);
		return get(QueryConstructor.get(tableNames, left, criteria));
	}

	@Override
	public DataObject get(String tableName, Row instance) throws DataAccessException {
		return get(tableName, keyCriteria(tableName, instance));
	}

	@Override
	public DataObject get(String tableName, List instances) throws DataAccessException {
		Criteria criteria = null;
		for (Object o : instances) {
			Criteria k = keyCriteria(tableName, (Row) o);
			criteria = criteria == null ? k : criteria.or(k);
		}
		if (criteria == null) {
			return new WritableDataObject();
		}
		return get(tableName, criteria);
	}

	// the row's key values, or its non-null values when the key is not set
	private static Criteria keyCriteria(String tableName, Row row) {
		Criteria criteria = null;
		List<String> cols = row.keyColumns();
		boolean keySet = true;
		for (String k : cols) {
			Object v = row.get(k);
			keySet &= v != null && !(v instanceof UniqueValueHolder);
		}
		if (!keySet) {
			cols = row.getColumns();
		}
		for (String k : cols) {
			Object v = row.get(k);
			if (v != null && !(v instanceof UniqueValueHolder)) {
				Criteria leaf = new Criteria(Column.getColumn(tableName, k), v, 0);
				criteria = criteria == null ? leaf : criteria.and(leaf);
			}
		}
		return criteria;
	}

	@Override
	public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
		return get(QueryConstructor.getForPersonality(personalityName, criteria));
	}

	// ---- writing data objects

	@Override
	public DataObject add(DataObject dataObject) throws DataAccessException {
		return update(dataObject);
	}

	@Override
	public DataObject update(DataObject dataObject) throws DataAccessException {
		WritableDataObject dobj = (WritableDataObject) dataObject;
		inTransaction(c -> {
			save(c, dobj);
			return null;
		});
		dobj.resolvePlaceholders();
		dobj.clearOperations();
		return dobj;
	}

	private static void save(Connection c, WritableDataObject dobj) throws SQLException, DataAccessException, QueryConstructionException {
		List<Row> deletes = new ArrayList<>();
		for (Row r : dobj.allDeletedRows()) {
			if (dobj.isActionOn(WritableDataObject.DELETE, r.getTableName())) {
				deletes.add(r);
			}
		}
		List<Row> inserts = new ArrayList<>();
		List<Row> updates = new ArrayList<>();
		for (Row r : dobj.allRows()) {
			String state = dobj.stateOf(r);
			if (WritableDataObject.INSERT.equals(state) && dobj.isActionOn(WritableDataObject.INSERT, r.getTableName())) {
				inserts.add(r);
			} else if (WritableDataObject.UPDATE.equals(state) && dobj.isActionOn(WritableDataObject.UPDATE, r.getTableName())) {
				updates.add(r);
			}
		}
		List<String> order = referencedFirst(dobj);
		List<Row> sortedDeletes = sort(deletes, order);
		java.util.Collections.reverse(sortedDeletes);
		for (Row r : sortedDeletes) {
			deleteRow(c, r);
		}
		insertAll(c, sort(inserts, order));
		for (Row r : sort(updates, order)) {
			updateRow(c, r);
		}
	}

	// the tables of the object's rows, each after the tables its foreign keys point to
	private static List<String> referencedFirst(WritableDataObject dobj) {
		Set<String> tables = new LinkedHashSet<>();
		for (Row r : dobj.allRows()) {
			tables.add(upper(r.getOriginalTableName()));
		}
		for (Row r : dobj.allDeletedRows()) {
			tables.add(upper(r.getOriginalTableName()));
		}
		List<String> order = new ArrayList<>();
		for (String t : tables) {
			visit(t, tables, order, new HashSet<>());
		}
		return order;
	}

	private static void visit(String table, Set<String> tables, List<String> order, Set<String> path) {
		if (order.contains(table) || !path.add(table)) {
			return;
		}
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
		if (td != null) {
			for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
				String master = upper(fk.getMasterTableName());
				if (!master.equals(table) && tables.contains(master)) {
					visit(master, tables, order, path);
				}
			}
		}
		order.add(table);
	}

	private static List<Row> sort(List<Row> rows, List<String> order) {
		List<Row> sorted = new ArrayList<>(rows);
		sorted.sort((a, b) -> Integer.compare(order.indexOf(upper(a.getOriginalTableName())), order.indexOf(upper(b.getOriginalTableName()))));
		return sorted;
	}

	/**
	 * Inserts in the given order, except that a row waits for the rows whose key placeholders it
	 * holds (a child row of a new parent in the same table, for instance).
	 */
	private static void insertAll(Connection c, List<Row> rows) throws SQLException, DataAccessException, QueryConstructionException {
		Map<UniqueValueHolder, Row> owners = new IdentityHashMap<>();
		for (Row r : rows) {
			for (int i = 0; i < r.values.length; i++) {
				if (r.values[i] instanceof UniqueValueHolder && r.definition().getColumnList().get(i).isAutoIncrement()) {
					owners.put((UniqueValueHolder) r.values[i], r);
				}
			}
		}
		List<Row> pending = new ArrayList<>(rows);
		while (!pending.isEmpty()) {
			Row next = null;
			for (Row r : pending) {
				if (ready(r, owners, pending)) {
					next = r;
					break;
				}
			}
			if (next == null) {
				throw new DataAccessException("Cannot order the inserts: the rows wait for each other's generated keys: " + pending);
			}
			insertRow(c, next, owners);
			pending.remove(next);
		}
	}

	private static boolean ready(Row r, Map<UniqueValueHolder, Row> owners, List<Row> pending) {
		for (Object v : r.values) {
			if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null) {
				Row owner = owners.get(v);
				if (owner != null && owner != r && pending.contains(owner)) {
					return false;
				}
			}
		}
		return true;
	}

	private static void insertRow(Connection c, Row r, Map<UniqueValueHolder, Row> owners) throws SQLException, DataAccessException, QueryConstructionException {
		TableDefinition td = r.definition();
		List<ColumnDefinition> defs = td.getColumnList();
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		List<String> generated = new ArrayList<>();
		for (int i = 0; i < defs.size(); i++) {
			ColumnDefinition cd = defs.get(i);
			Object v = Row.unwrap(r.values[i]);
			if (v instanceof UniqueValueHolder) {
				UniqueValueHolder uvh = (UniqueValueHolder) v;
				if (cd.isAutoIncrement() && owners.get(uvh) == r) {
					generated.add(cd.getColumnName());
					continue;
				}
				if (owners.containsKey(uvh) || uvh.getGeneratorName() == null || isIdentityPlaceholder(uvh)) {
					throw new DataAccessException("The key placeholder in " + td.getTableName() + "." + cd.getColumnName() + " belongs to no row being saved");
				}
				uvh.setValue(Counter.next(c, uvh.getGeneratorName(), null));
				v = uvh.getValue();
				r.values[i] = v;
			}
			if (v == null) {
				if (cd.isAutoIncrement() || cd.getDefaultValue() != null) {
					generated.add(cd.getColumnName());
				}
				continue;
			}
			v = SQLBuilder.coerce(v, cd);
			r.values[i] = v;
			columns.add(cd.getColumnName());
			values.add(v);
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(SQLBuilder.quote(td.getTableName()));
		if (columns.isEmpty()) {
			sql.append(" DEFAULT VALUES");
		} else {
			sql.append(" (");
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i > 0 ? ", " : "").append(SQLBuilder.quote(columns.get(i)));
			}
			sql.append(") VALUES (");
			for (int i = 0; i < columns.size(); i++) {
				sql.append(i > 0 ? ", ?" : "?");
			}
			sql.append(')');
		}
		try (PreparedStatement ps = generated.isEmpty() ? c.prepareStatement(sql.toString()) : c.prepareStatement(sql.toString(), generated.toArray(new String[0]))) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			ps.executeUpdate();
			if (!generated.isEmpty()) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next()) {
						ResultSetMetaData md = keys.getMetaData();
						for (int j = 1; j <= md.getColumnCount(); j++) {
							int i = td.indexOf(md.getColumnLabel(j));
							if (i < 0) {
								continue;
							}
							Object v = DataSet.readValue(keys, j);
							if (r.values[i] instanceof UniqueValueHolder) {
								((UniqueValueHolder) r.values[i]).setValue(v);
							}
							r.values[i] = v;
						}
					}
				}
			}
		}
	}

	// a placeholder that a new row put in its identity column: only inserting that row gives it a value
	private static boolean isIdentityPlaceholder(UniqueValueHolder uvh) {
		String name = uvh.getGeneratorName();
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(uvh.getTableName());
		if (td == null || !name.startsWith(td.getTableName() + ".")) {
			return false;
		}
		ColumnDefinition cd = td.getColumnDefinitionByName(name.substring(td.getTableName().length() + 1));
		return cd != null && cd.isAutoIncrement();
	}

	private static void updateRow(Connection c, Row r) throws SQLException, QueryConstructionException {
		TableDefinition td = r.definition();
		List<ColumnDefinition> defs = td.getColumnList();
		StringBuilder sql = new StringBuilder("UPDATE ").append(SQLBuilder.quote(td.getTableName())).append(" SET ");
		List<Object> params = new ArrayList<>();
		for (int i = 0; i < defs.size(); i++) {
			if (!WritableDataObject.same(r.values[i], r.originals[i])) {
				r.values[i] = SQLBuilder.coerce(r.values[i], defs.get(i));
				sql.append(params.isEmpty() ? "" : ", ").append(SQLBuilder.quote(defs.get(i).getColumnName())).append(" = ?");
				params.add(r.values[i]);
			}
		}
		if (params.isEmpty()) {
			return;
		}
		keyCondition(sql, params, r);
		try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			if (ps.executeUpdate() == 0) {
				LOGGER.log(Level.FINE, "No stored row to update for {0}", r);
			}
		}
	}

	private static void deleteRow(Connection c, Row r) throws SQLException, QueryConstructionException {
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(SQLBuilder.quote(r.definition().getTableName()));
		List<Object> params = new ArrayList<>();
		keyCondition(sql, params, r);
		try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			ps.executeUpdate();
		}
	}

	// WHERE on the row's stored key
	private static void keyCondition(StringBuilder sql, List<Object> params, Row r) throws QueryConstructionException {
		TableDefinition td = r.definition();
		sql.append(" WHERE ");
		boolean first = true;
		for (String k : r.keyColumns()) {
			int i = td.indexOf(k);
			Object v = Row.unwrap(r.originals[i]);
			if (v == null || v instanceof UniqueValueHolder) {
				v = Row.unwrap(r.values[i]);
			}
			sql.append(first ? "" : " AND ").append(SQLBuilder.quote(td.getColumnNames().get(i)));
			first = false;
			if (v == null) {
				sql.append(" IS NULL");
			} else {
				sql.append(" = ?");
				params.add(SQLBuilder.coerce(v, td.getColumnList().get(i)));
			}
		}
	}

	@Override
	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
		WritableDataObject dobj = (WritableDataObject) dataObject;
		inTransaction(c -> {
			for (Row r : dobj.allRows()) {
				List<ColumnDefinition> defs = r.definition().getColumnList();
				for (int i = 0; i < defs.size(); i++) {
					Object v = Row.unwrap(r.values[i]);
					if (v instanceof UniqueValueHolder && !defs.get(i).isAutoIncrement() && ((UniqueValueHolder) v).getGeneratorName() != null && !isIdentityPlaceholder((UniqueValueHolder) v)) {
						((UniqueValueHolder) v).setValue(Counter.next(c, ((UniqueValueHolder) v).getGeneratorName(), null));
					}
				}
			}
			return null;
		});
		dobj.resolvePlaceholders();
		return dobj;
	}

	// ---- update and delete queries

	@Override
	public int update(UpdateQuery query) throws DataAccessException {
		return inTransaction(c -> {
			SQLBuilder.Statement st = SQLBuilder.update(query);
			try (PreparedStatement ps = c.prepareStatement(st.sql)) {
				st.bind(ps);
				return ps.executeUpdate();
			}
		});
	}

	@Override
	public void delete(Criteria criteria) throws DataAccessException {
		String table = firstTable(criteria);
		if (table == null) {
			throw new DataAccessException("The criteria names no table: " + criteria);
		}
		deleteWhere(table, criteria);
	}

	private static String firstTable(Criteria c) {
		if (c == null) {
			return null;
		}
		if (c.getLeftCriteria() != null) {
			String t = firstTable(c.getLeftCriteria());
			return t != null ? t : firstTable(c.getRightCriteria());
		}
		return c.getColumn() == null ? null : c.getColumn().getTableAlias();
	}

	private void deleteWhere(String table, Criteria criteria) throws DataAccessException {
		inTransaction(c -> {
			SQLBuilder.Statement st = SQLBuilder.delete(table, criteria);
			try (PreparedStatement ps = c.prepareStatement(st.sql)) {
				st.bind(ps);
				return ps.executeUpdate();
			}
		});
	}

	@Override
	public void delete(Row row) throws DataAccessException {
		inTransaction(c -> {
			deleteRow(c, row);
			return null;
		});
	}

	@Override
	public void delete(DeleteQuery query) throws DataAccessException {
		deleteWhere(query.getTableName(), query.getCriteria());
	}

	// ---- schema

	@Override
	public void dropTables(String moduleName) throws DataAccessException {
		// This stub always throws, because it knows no modules and takes its schema from a script.
		// The library's persistence drops the tables of the named module.
		throw new DataAccessException("Modules are not known here; the schema comes from a script (RelationalAPI.runScript): " + moduleName);
	}

	@Override
	public void createTables(String moduleName) throws DataAccessException {
		// This stub always throws for a module name, because its tables come only from a script or
		// from table definitions. The library's persistence creates the tables of the named
		// module.
		throw new DataAccessException("Modules are not known here; the schema comes from a script (RelationalAPI.runScript): " + moduleName);
	}

	@Override
	public void createTables(List tableDefinitions) throws DataAccessException {
		for (Object td : tableDefinitions) {
			createTable(null, (TableDefinition) td);
		}
	}

	/** CREATE TABLE from the definition's columns, primary key and foreign keys. */
	@Override
	public void createTable(String moduleName, TableDefinition td) throws DataAccessException {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(SQLBuilder.quote(td.getTableName())).append(" (");
		List<ColumnDefinition> defs = td.getColumnList();
		for (int i = 0; i < defs.size(); i++) {
			ColumnDefinition cd = defs.get(i);
			sql.append(i > 0 ? ", " : "").append(SQLBuilder.quote(cd.getColumnName())).append(' ').append(cd.getDataType());
			if (cd.isAutoIncrement()) {
				sql.append(" GENERATED BY DEFAULT AS IDENTITY");
			} else if (cd.getDefaultValue() != null) {
				sql.append(" DEFAULT ").append(cd.getDefaultValue());
			}
			if (!cd.isNullable()) {
				sql.append(" NOT NULL");
			}
		}
		if (td.getPrimaryKey() != null) {
			sql.append(", PRIMARY KEY (").append(quoted(td.getPrimaryKey().getColumnList())).append(')');
		}
		for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
			sql.append(", FOREIGN KEY (").append(quoted(fk.getFkColumns())).append(") REFERENCES ").append(SQLBuilder.quote(SQLBuilder.tableName(fk.getMasterTableName())))
					.append(" (").append(quoted(fk.getFkRefColumns())).append(')').append(fk.isCascadeDelete() ? " ON DELETE CASCADE" : "");
		}
		sql.append(')');
		ddl(sql.toString());
	}

	private static String quoted(Collection<String> names) {
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			sb.append(sb.length() > 0 ? ", " : "").append(SQLBuilder.quote(n));
		}
		return sb.toString();
	}

	@Override
	public void alterTable(AlterTableQuery query) throws DataAccessException {
		// This stub always throws and never runs the query. The library's persistence applies the
		// alteration to the table.
		throw new DataAccessException("Altering tables is not supported here: " + query);
	}

	@Override
	public void dropTable(String tableName) throws DataAccessException {
		ddl("DROP TABLE " + SQLBuilder.quote(SQLBuilder.tableName(tableName)));
	}

	private static void ddl(String sql) throws DataAccessException {
		try {
			inTransaction(c -> {
				try (Statement st = c.createStatement()) {
					st.execute(sql);
				}
				return null;
			});
		} finally {
			MetaDataUtil.clearCache();
		}
	}
}
