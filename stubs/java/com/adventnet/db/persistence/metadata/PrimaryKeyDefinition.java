// Stand-in for the persistence library's primary key definition, read from the H2 JDBC metadata.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<String> columns;

	public PrimaryKeyDefinition(List<String> columns) {
		this.columns = new ArrayList<>(columns);
	}

	/** The key columns in key order. */
	public List<String> getColumnList() {
		return new ArrayList<>(columns);
	}
}
