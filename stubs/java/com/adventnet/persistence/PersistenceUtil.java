// Stand-in for the persistence library's persistence helpers, written from the project's callers.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.Iterator;
import java.util.List;

public final class PersistenceUtil {
	private PersistenceUtil() {
	}

	/**
	 * Adds child as a new row. For each foreign key of the child's table whose master table has a
	 * row in the object, the child's key columns take that row's referenced values (key placeholders
	 * included, so the child gets the parent's generated key when both are saved). A key of the
	 * table to itself is left alone.
	 */
	public static void addChildRowIntoDO(DataObject dataObject, Row child) throws DataAccessException {
		for (String master : MetaDataUtil.getMasterTableNames(child.getOriginalTableName())) {
			if (master.equalsIgnoreCase(child.getOriginalTableName())) {
				continue;
			}
			Row parent = firstRowOf(dataObject, master);
			if (parent == null) {
				continue;
			}
			List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(master, child.getOriginalTableName());
			if (fks == null) {
				continue;
			}
			for (ForeignKeyDefinition fk : fks) {
				List<String> local = fk.getFkColumns();
				List<String> ref = fk.getFkRefColumns();
				for (int i = 0; i < local.size(); i++) {
					int p = parent.definition().indexOf(ref.get(i));
					child.set(local.get(i), parent.values[p]);
				}
			}
		}
		dataObject.addRow(child);
	}

	// the first row of a table, kept under its own name or an alias
	private static Row firstRowOf(DataObject dataObject, String table) {
		Row row = dataObject.getRow(table);
		if (row != null) {
			return row;
		}
		for (String name : dataObject.getTableNames()) {
			Iterator<Row> it = dataObject.getRows(name);
			if (it.hasNext()) {
				Row r = it.next();
				if (r.getOriginalTableName().equalsIgnoreCase(table)) {
					return r;
				}
			}
		}
		return null;
	}
}
