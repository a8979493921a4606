// Stand-in for the query library's delete query, an in-memory query object; Persistence.delete runs it on H2.
package com.adventnet.ds.query;

public interface DeleteQuery extends Query {
	String getTableName();

	Criteria getCriteria();

	void setCriteria(Criteria criteria);
}
