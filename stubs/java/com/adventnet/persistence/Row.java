// Stand-in for the persistence library's row: the values of one table row, in the table's column
// order (from the H2 metadata). Rows compare by identity; data objects match them by primary key.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Row implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String tableName;
	private final String originalTableName;
	private final TableDefinition definition;
	Object[] values;
	Object[] originals;

	/**
	 * A new row; each identity column holds a new UniqueValueHolder, which becomes the generated key
	 * once the row is saved.
	 */
	public Row(String tableName) {
		this(tableName, tableName);
	}

	/** A row of tableName kept in a data object under the alias. */
	public Row(String tableName, String tableAlias) {
		this(tableName, tableAlias == null ? tableName : tableAlias, true);
	}

	Row(String tableName, String key, boolean placeholders) {
		this.definition = MetaDataUtil.getTableDefinitionByName(tableName);
		if (definition == null) {
			throw new IllegalArgumentException("Unknown table " + tableName);
		}
		this.tableName = key;
		this.originalTableName = tableName;
		this.values = new Object[definition.getColumnNames().size()];
		if (placeholders) {
			List<ColumnDefinition> cols = definition.getColumnList();
			for (int i = 0; i < cols.size(); i++) {
				if (cols.get(i).isAutoIncrement()) {
					UniqueValueHolder uvh = new UniqueValueHolder();
					uvh.setTableName(definition.getTableName());
					uvh.setGeneratorName(definition.getTableName() + "." + cols.get(i).getColumnName());
					values[i] = uvh;
				}
			}
		}
		this.originals = values.clone();
	}

	private Row(Row other) {
		this.tableName = other.tableName;
		this.originalTableName = other.originalTableName;
		this.definition = other.definition;
		this.values = other.values.clone();
		this.originals = other.originals.clone();
	}

	Row copy() {
		return new Row(this);
	}

	TableDefinition definition() {
		return definition;
	}

	/** The name the row is kept under in a data object: the alias, else the table name. */
	public String getTableName() {
		return tableName;
	}

	public String getOriginalTableName() {
		return originalTableName;
	}

	/** The column names, in the table's column order. */
	public List<String> getColumns() {
		return definition.getColumnNames();
	}

	/** Null for a null, unknown or unselected column; a saved key placeholder gives its value. */
	public Object get(String columnName) {
		int i = definition.indexOf(columnName);
		return i < 0 ? null : unwrap(values[i]);
	}

	/** 1-based, in column order. */
	public Object get(int index) {
		return unwrap(values[index - 1]);
	}

	public Long getLong(String columnName) {
		Object v = get(columnName);
		if (v == null || v instanceof UniqueValueHolder) {
			return null;
		}
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		return new BigDecimal(v.toString().trim()).longValue();
	}

	public void set(String columnName, Object value) {
		int i = definition.indexOf(columnName);
		if (i < 0) {
			throw new IllegalArgumentException("No column " + columnName + " in " + originalTableName);
		}
		values[i] = clean(value);
	}

	/** 1-based, in column order. */
	public void set(int index, Object value) {
		values[index - 1] = clean(value);
	}

	public List<Object> getValues() {
		List<Object> list = new ArrayList<>();
		for (Object v : values) {
			list.add(unwrap(v));
		}
		return list;
	}

	/** The values as loaded or last saved. */
	public List<Object> getOriginalValues() {
		List<Object> list = new ArrayList<>();
		for (Object v : originals) {
			list.add(unwrap(v));
		}
		return list;
	}

	/** Sets the values in column order. */
	public void setAll(List<Object> newValues) {
		for (int i = 0; i < values.length && i < newValues.size(); i++) {
			values[i] = clean(newValues.get(i));
		}
	}

	private static Object clean(Object v) {
		return v != null && JSONObject.NULL.equals(v) ? null : v;
	}

	static Object unwrap(Object v) {
		if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) {
			return ((UniqueValueHolder) v).getValue();
		}
		return v;
	}

	/** Replaces saved key placeholders by their values. */
	void resolvePlaceholders() {
		for (int i = 0; i < values.length; i++) {
			values[i] = unwrap(values[i]);
			originals[i] = unwrap(originals[i]);
		}
	}

	List<String> keyColumns() {
		return definition.getPrimaryKey() != null ? definition.getPrimaryKey().getColumnList() : definition.getColumnNames();
	}

	/** Same table and same primary key (all values for a table without one). */
	boolean sameKey(Row other) {
		if (!originalTableName.equalsIgnoreCase(other.originalTableName)) {
			return false;
		}
		for (String col : keyColumns()) {
			if (!WritableDataObject.same(get(col), other.get(col))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(tableName).append(" {");
		List<String> cols = definition.getColumnNames();
		for (int i = 0; i < cols.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(cols.get(i)).append('=').append(values[i]);
		}
		return sb.append('}').toString();
	}
}
