// Stand-in for the query library's alter-table query type. The project only passes it through;
// the stand-in cannot alter tables (Persistence.alterTable refuses).
package com.adventnet.ds.query;

public interface AlterTableQuery extends Query {
	String getTableName();
}
