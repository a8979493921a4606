// Stand-in for the persistence library's foreign key definition, read from the H2 JDBC metadata.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.sql.DatabaseMetaData;
import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String slaveTableName;
	private final String masterTableName;
	private final List<String> fkColumns;
	private final List<String> fkRefColumns;
	private final int deleteRule;

	public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName, List<String> fkColumns, List<String> fkRefColumns, int deleteRule) {
		this.name = name;
		this.slaveTableName = slaveTableName;
		this.masterTableName = masterTableName;
		this.fkColumns = new ArrayList<>(fkColumns);
		this.fkRefColumns = new ArrayList<>(fkRefColumns);
		this.deleteRule = deleteRule;
	}

	public String getName() {
		return name;
	}

	/** The table that holds the key columns. */
	public String getSlaveTableName() {
		return slaveTableName;
	}

	/** The table the key points to. */
	public String getMasterTableName() {
		return masterTableName;
	}

	/** The key columns of the slave table, in key order. */
	public List<String> getFkColumns() {
		return new ArrayList<>(fkColumns);
	}

	/** The master table columns, paired by position with getFkColumns. */
	public List<String> getFkRefColumns() {
		return new ArrayList<>(fkRefColumns);
	}

	public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
		TableDefinition slave = MetaDataUtil.getTableDefinitionByName(slaveTableName);
		TableDefinition master = MetaDataUtil.getTableDefinitionByName(masterTableName);
		List<ForeignKeyColumnDefinition> list = new ArrayList<>();
		for (int i = 0; i < fkColumns.size(); i++) {
			list.add(new ForeignKeyColumnDefinition(slave == null ? null : slave.getColumnDefinitionByName(fkColumns.get(i)),
					master == null ? null : master.getColumnDefinitionByName(fkRefColumns.get(i))));
		}
		return list;
	}

	/** True when deleting a master row deletes the slave rows too (ON DELETE CASCADE). */
	public boolean isCascadeDelete() {
		return deleteRule == DatabaseMetaData.importedKeyCascade;
	}

	@Override
	public String toString() {
		return name + ": " + slaveTableName + fkColumns + " -> " + masterTableName + fkRefColumns;
	}
}
