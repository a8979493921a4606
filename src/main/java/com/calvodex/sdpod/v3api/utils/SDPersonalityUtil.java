/*
 * Reads a personality's table list from the query the persistence layer builds for it, and uses
 * the foreign keys between tables to create a new data object, find child tables or join two
 * tables. Each helper that needs the list recomputes it through getTables; nothing is cached.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over personalities, the persistence layer's named groups of tables. The tables of a
 * personality are those of its query, the dominant table first.
 */
public final class SDPersonalityUtil
{
	private SDPersonalityUtil()
	{
	}

	/**
	 * A new DataObject holding one new row of the personality's dominant table.
	 */
	public static DataObject getNewDOForPersonality(String personalityName) throws Exception
	{
		List<String> tables = getTables(personalityName);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		// A personality whose query has no tables gives an empty DataObject rather than an error.
		if (!tables.isEmpty())
		{
			PersistenceUtil.addChildRowIntoDO(dobj, new Row(tables.get(0)));
		}
		return dobj;
	}

	public static List<String> getTablesForPersonality(Entity entity, String personalityName) throws Exception
	{
		return getTables(personalityName);
	}

	/**
	 * The tables of the list that refer to tableName through a foreign key.
	 */
	public static List<String> getChildTables(String tableName, List<String> tablesInPersonality) throws Exception
	{
		List<String> childTables = new ArrayList<>();
		for (String table : tablesInPersonality)
		{
			// The table itself is skipped, so a self-referencing key never lists it as its own
			// child; the result keeps the order of the given list.
			if (!table.equals(tableName))
			{
				List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(tableName, table);
				if (fks != null && !fks.isEmpty())
				{
					childTables.add(table);
				}
			}
		}
		return childTables;
	}

	public static void addChildRowIntoDO(DataObject dobj, Row row) throws Exception
	{
		PersistenceUtil.addChildRowIntoDO(dobj, row);
	}

	/**
	 * A left join from the first table to the second over the foreign key between them, in
	 * either direction, or null when there is none.
	 */
	public static Join getJoinBetweenTwoTables(String baseTable, String refTable) throws Exception
	{
		List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(baseTable, refTable);
		if (fks != null && !fks.isEmpty())
		{
			// Only the first key is used when several link the two tables.
			ForeignKeyDefinition fk = fks.get(0);
			return new Join(baseTable, refTable, fk.getFkRefColumns().toArray(new String[0]), fk.getFkColumns().toArray(new String[0]), Join.LEFT_JOIN);
		}
		fks = MetaDataUtil.getForeignKeys(refTable, baseTable);
		if (fks != null && !fks.isEmpty())
		{
			ForeignKeyDefinition fk = fks.get(0);
			// The column arrays go in the opposite order from the first branch, since here the key
			// is looked up the other way between the tables.
			return new Join(baseTable, refTable, fk.getFkColumns().toArray(new String[0]), fk.getFkRefColumns().toArray(new String[0]), Join.LEFT_JOIN);
		}
		return null;
	}

	private static List<String> getTables(String personalityName) throws Exception
	{
		List<String> tables = new ArrayList<>();
		// The table list is untyped, hence the cast of each element to Table.
		for (Object table : QueryConstructor.getForPersonality(personalityName, null).getTableList())
		{
			tables.add(((Table) table).getTableName());
		}
		return tables;
	}
}
