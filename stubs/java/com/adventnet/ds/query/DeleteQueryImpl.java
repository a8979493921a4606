// Stand-in for the query library's delete query implementation, an in-memory query object.
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {
	private static final long serialVersionUID = 1L;

	private final String tableName;
	private Criteria criteria;

	public DeleteQueryImpl(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	/** Delete queries are not paged. */
	@Override
	public Range getRange() {
		return null;
	}

	@Override
	public Object clone() {
		DeleteQueryImpl q = new DeleteQueryImpl(tableName);
		q.criteria = criteria;
		return q;
	}

	@Override
	public String toString() {
		return "DELETE FROM " + tableName + (criteria == null ? "" : " WHERE " + criteria);
	}
}
