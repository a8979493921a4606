// Stand-in for the persistence library's unique value holder: the placeholder put in a generated
// key column of a new row. It takes the real key once the row is saved.
package com.adventnet.persistence.internal;

import java.io.Serializable;

public class UniqueValueHolder implements Serializable {
	private static final long serialVersionUID = 1L;

	private String generatorName;
	private String tableName;
	private Object value;

	public UniqueValueHolder() {
	}

	public void setGeneratorName(String generatorName) {
		this.generatorName = generatorName;
	}

	public String getGeneratorName() {
		return generatorName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/** Null until the value is generated. */
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value != null ? "[" + value + "]UVH@" + hashCode() : "UVH@" + hashCode();
	}
}
