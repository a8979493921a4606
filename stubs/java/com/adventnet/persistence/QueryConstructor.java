// Stand-in for the persistence library's query constructor: select queries and joins built from
// the foreign keys in the H2 metadata.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;

public final class QueryConstructor {
	private QueryConstructor() {
	}

	/** All columns of the table, with the criteria. */
	public static SelectQuery get(String tableName, Criteria criteria) {
		SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
		q.addSelectColumn(Column.getColumn(tableName, "*"));
		q.setCriteria(criteria);
		return q;
	}

	/** The given columns ("*" for all) of the table. */
	public static SelectQuery get(String tableName, String[] columnNames) {
		SelectQuery q = new SelectQueryImpl(Table.getTable(tableName));
		for (String c : columnNames) {
			q.addSelectColumn(Column.getColumn(tableName, c));
		}
		return q;
	}

	/**
	 * All columns of the tables, the first one the base; every other table is joined by a foreign key
	 * to a table joined before it (a left join where isLeftJoin says so).
	 */
	public static SelectQuery get(List tableNames, boolean[] isLeftJoin, Criteria criteria) throws DataAccessException {
		List<String> names = names(tableNames);
		SelectQuery q = new SelectQueryImpl(Table.getTable(names.get(0)));
		q.addSelectColumn(Column.getColumn(names.get(0), "*"));
		List<String> joined = new ArrayList<>();
		joined.add(names.get(0));
		for (Join j : joins(names, isLeftJoin, joined)) {
			q.addJoin(j);
			q.addSelectColumn(Column.getColumn(j.getReferencedTableAlias(), "*"));
		}
		q.setCriteria(criteria);
		return q;
	}

	/** The joins that link tables[1..] to the tables before them, by foreign key (left joins). */
	public static List<Join> getJoins(List tableNames) throws DataAccessException {
		List<String> names = names(tableNames);
		List<String> joined = new ArrayList<>();
		joined.add(names.get(0));
		return joins(names, null, joined);
	}

	private static List<Join> joins(List<String> names, boolean[] isLeftJoin, List<String> joined) throws DataAccessException {
		List<Integer> pending = new ArrayList<>();
		for (int i = 1; i < names.size(); i++) {
			pending.add(i);
		}
		List<Join> joins = new ArrayList<>();
		while (!pending.isEmpty()) {
			boolean progress = false;
			for (Integer i : pending) {
				ForeignKeyDefinition fk = getSuitableFK(joined, names.get(i));
				if (fk != null) {
					boolean left = isLeftJoin == null || i >= isLeftJoin.length || isLeftJoin[i];
					joins.add(join(joined, names.get(i), fk, left));
					joined.add(names.get(i));
					pending.remove(i);
					progress = true;
					break;
				}
			}
			if (!progress) {
				throw new DataAccessException("No foreign key links " + names.get(pending.get(0)) + " to " + joined);
			}
		}
		return joins;
	}

	private static List<String> names(List tables) {
		List<String> names = new ArrayList<>();
		for (Object o : tables) {
			names.add(o instanceof Table ? ((Table) o).getTableName() : (String) o);
		}
		return names;
	}

	public static SelectQuery getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
		List<String> tables = DataAccess.getPersonalityTables(personalityName);
		if (tables == null || tables.isEmpty()) {
			throw new DataAccessException("Unknown personality " + personalityName);
		}
		return get(tables, null, criteria);
	}

	/** Joins tableName to the table of the query that the foreign key links it with. */
	public static void addJoin(SelectQuery query, String tableName, ForeignKeyDefinition fk, boolean isLeftJoin) throws DataAccessException {
		if (fk == null) {
			throw new DataAccessException("No foreign key to join " + tableName + " by");
		}
		List<Table> tables = query.getTableList();
		String other = fk.getSlaveTableName().equalsIgnoreCase(tableName) ? fk.getMasterTableName() : fk.getSlaveTableName();
		Table base = null;
		for (Table t : tables) {
			if (t.getTableName().equalsIgnoreCase(other)) {
				base = t;
				break;
			}
		}
		if (base == null) {
			throw new DataAccessException("The query has no table " + other + " to join " + tableName + " to");
		}
		query.addJoin(join(base, Table.getTable(tableName), fk, isLeftJoin));
	}

	private static Join join(List<String> joined, String tableName, ForeignKeyDefinition fk, boolean left) {
		String other = fk.getSlaveTableName().equalsIgnoreCase(tableName) ? fk.getMasterTableName() : fk.getSlaveTableName();
		String base = other;
		for (String t : joined) {
			if (t.equalsIgnoreCase(other)) {
				base = t;
			}
		}
		return join(Table.getTable(base), Table.getTable(tableName), fk, left);
	}

	private static Join join(Table base, Table joined, ForeignKeyDefinition fk, boolean left) {
		int type = left ? Join.LEFT_JOIN : Join.INNER_JOIN;
		String[] fkCols = fk.getFkColumns().toArray(new String[0]);
		String[] refCols = fk.getFkRefColumns().toArray(new String[0]);
		if (fk.getSlaveTableName().equalsIgnoreCase(joined.getTableName())) {
			return new Join(base, joined, refCols, fkCols, type);
		}
		return new Join(base, joined, fkCols, refCols, type);
	}

	/** An inner join from the key's master table to its slave table. */
	public static Join getJoin(ForeignKeyDefinition fk) {
		return join(Table.getTable(fk.getMasterTableName()), Table.getTable(fk.getSlaveTableName()), fk, false);
	}

	/** A foreign key between tableName and any of the tables, either way, or null. */
	public static ForeignKeyDefinition getSuitableFK(List tableNames, String tableName) {
		for (String t : names(tableNames)) {
			ForeignKeyDefinition fk = getSuitableFK(t, tableName);
			if (fk != null) {
				return fk;
			}
		}
		return null;
	}

	/** A foreign key between the two tables, either way (tableName2's keys first), or null. */
	public static ForeignKeyDefinition getSuitableFK(String tableName1, String tableName2) {
		if (tableName1 == null || tableName2 == null || tableName1.equalsIgnoreCase(tableName2)) {
			return null;
		}
		ForeignKeyDefinition fk = first(tableName2, tableName1);
		return fk != null ? fk : first(tableName1, tableName2);
	}

	/** As getSuitableFK(tableName1, tableName2); the flag changes nothing here. */
	public static ForeignKeyDefinition getSuitableFK(String tableName1, String tableName2, boolean flag) {
		return getSuitableFK(tableName1, tableName2);
	}

	// the first key of slave pointing to master
	private static ForeignKeyDefinition first(String slave, String master) {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(slave);
		if (td == null) {
			return null;
		}
		for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
			if (fk.getMasterTableName().equalsIgnoreCase(master)) {
				return fk;
			}
		}
		return null;
	}
}
