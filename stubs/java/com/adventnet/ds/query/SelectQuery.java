// Stand-in for the query library's select query, an in-memory query object; RelationalAPI and
// Persistence run it as SQL on H2.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface SelectQuery extends Query {
	enum Clause {
		ORDERBY
	}

	/** The base table first, then the tables the joins bring in. */
	List<Table> getTableList();

	/** Also adds the join's referenced table to the table list. */
	void addJoin(Join join);

	List<Join> getJoins();

	void addSelectColumn(Column column);

	void addSelectColumn(Column column, int index);

	void addSelectColumns(List<Column> columns);

	void removeSelectColumn(Column column);

	/** A copy. */
	List<Column> getSelectColumns();

	void addSortColumn(SortColumn sortColumn);

	void addSortColumns(List<SortColumn> sortColumns);

	void removeSortColumn(SortColumn sortColumn);

	/** A copy. */
	List<SortColumn> getSortColumns();

	Criteria getCriteria();

	void setCriteria(Criteria criteria);

	GroupByClause getGroupByClause();

	void setGroupByClause(GroupByClause groupByClause);

	/** Never null. */
	List<Column> getGroupByColumns();

	void addGroupByColumns(List<Column> columns);

	void setRange(Range range);

	Object deepClone();

	List<IndexHintClause> getIndexHint(Table table);

	Map<Table, List<IndexHintClause>> getIndexHintMap();

	void addIndexHint(Table table, IndexHintClause hint);

	void addIndexHint(Table table, List<IndexHintClause> hints);

	boolean getLockStatus();

	void setLock(boolean lock);

	Query getParent();

	void setParent(Query parent);

	boolean isDistinct();

	void setDistinct(boolean distinct);

	boolean isCached();

	void setCached(boolean cached);

	boolean isParallelSelect();

	int getParallelWorkers();

	void setParallelSelect(boolean parallel, int workers);
}
