// Stand-in for the query library's update query implementation, an in-memory query object.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps a table name, criteria and column values in insertion order. clone copies the value map
 * but shares the criteria.
 */
public class UpdateQueryImpl implements UpdateQuery {
	private static final long serialVersionUID = 1L;

	private final String tableName;
	private Criteria criteria;
	private Map<String, Object> updateColumns = new LinkedHashMap<>();

	public UpdateQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void setUpdateColumn(String columnName, Object value) {
		updateColumns.put(columnName, value);
	}

	@Override
	public Map<String, Object> getUpdateColumnsMap() {
		return new LinkedHashMap<>(updateColumns);
	}

	/** Update queries are not paged. */
	@Override
	public Range getRange() {
		return null;
	}

	@Override
	public Object clone() {
		UpdateQueryImpl q = new UpdateQueryImpl(tableName);
		q.criteria = criteria;
		q.updateColumns = new LinkedHashMap<>(updateColumns);
		return q;
	}

	@Override
	public String toString() {
		return "UPDATE " + tableName + " SET " + updateColumns + (criteria == null ? "" : " WHERE " + criteria);
	}
}
