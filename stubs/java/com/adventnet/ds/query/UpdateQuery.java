// Stand-in for the query library's update query, an in-memory query object; Persistence.update runs it on H2.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {
	String getTableName();

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	/** The value may be a literal or a Column / Operation. */
	void setUpdateColumn(String columnName, Object value);

	Map<String, Object> getUpdateColumnsMap();
}
