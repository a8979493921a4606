// Stand-in for the persistence library's index definition, read from the H2 JDBC metadata.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class IndexDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<String> columns;

	public IndexDefinition(String name, List<String> columns) {
		this.name = name;
		this.columns = new ArrayList<>(columns);
	}

	public String getName() {
		return name;
	}

	public List<String> getColumns() {
		return new ArrayList<>(columns);
	}
}
