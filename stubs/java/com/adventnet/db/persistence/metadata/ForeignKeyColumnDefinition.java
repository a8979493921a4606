// Stand-in for the persistence library's foreign-key column pair, read from the H2 JDBC metadata.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ForeignKeyColumnDefinition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ColumnDefinition local;
	private final ColumnDefinition referenced;

	public ForeignKeyColumnDefinition(ColumnDefinition local, ColumnDefinition referenced) {
		this.local = local;
		this.referenced = referenced;
	}

	/** The column of the slave table (the one holding the key). */
	public ColumnDefinition getLocalColumnDefinition() {
		return local;
	}

	/** The column of the master table that the key points to. */
	public ColumnDefinition getReferencedColumnDefinition() {
		return referenced;
	}
}
