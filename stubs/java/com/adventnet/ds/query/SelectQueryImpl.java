// Stand-in for the query library's select query implementation, an in-memory query object.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the query's tables, joins, columns, sort order, grouping, index hints and flags in plain
 * fields. The constructor puts the base table first, and addJoin appends each referenced table
 * only once. List getters and getIndexHintMap return new copies, so changing them leaves the query
 * as it was, but getIndexHint returns the live list. deepClone, which clone also calls, clones the
 * joins, select columns, sort columns and criteria. It shares the tables, group-by columns and
 * hint clauses with the original. removeSelectColumn and removeSortColumn drop the first identical
 * instance, or else the first equal one. toString falls back to a field listing when building the
 * SQL throws.
 */
public class SelectQueryImpl implements SelectQuery {
	private static final long serialVersionUID = 1L;

	private List<Table> tables = new ArrayList<>();
	private List<Join> joins = new ArrayList<>();
	private List<Column> selectColumns = new ArrayList<>();
	private List<SortColumn> sortColumns = new ArrayList<>();
	private List<Column> groupByColumns = new ArrayList<>();
	private Map<Table, List<IndexHintClause>> indexHints = new LinkedHashMap<>();
	private Criteria criteria;
	private GroupByClause groupByClause;
	private Range range;
	private Query parent;
	private boolean lock;
	private boolean distinct;
	private boolean cached;
	private boolean parallelSelect;
	private int parallelWorkers;

	public SelectQueryImpl(Table baseTable) {
		tables.add(baseTable);
	}

	@Override
	public List<Table> getTableList() {
		return new ArrayList<>(tables);
	}

	@Override
	public void addJoin(Join join) {
		joins.add(join);
		if (!tables.contains(join.getReferencedTable())) {
			tables.add(join.getReferencedTable());
		}
	}

	@Override
	public List<Join> getJoins() {
		return new ArrayList<>(joins);
	}

	@Override
	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	@Override
	public void addSelectColumn(Column column, int index) {
		selectColumns.add(index, column);
	}

	@Override
	public void addSelectColumns(List<Column> columns) {
		selectColumns.addAll(columns);
	}

	@Override
	public void removeSelectColumn(Column column) {
		for (int i = 0; i < selectColumns.size(); i++) {
			if (selectColumns.get(i) == column) {
				selectColumns.remove(i);
				return;
			}
		}
		selectColumns.remove(column);
	}

	@Override
	public List<Column> getSelectColumns() {
		return new ArrayList<>(selectColumns);
	}

	@Override
	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	@Override
	public void addSortColumns(List<SortColumn> columns) {
		sortColumns.addAll(columns);
	}

	@Override
	public void removeSortColumn(SortColumn sortColumn) {
		for (int i = 0; i < sortColumns.size(); i++) {
			if (sortColumns.get(i) == sortColumn) {
				sortColumns.remove(i);
				return;
			}
		}
		sortColumns.remove(sortColumn);
	}

	@Override
	public List<SortColumn> getSortColumns() {
		return new ArrayList<>(sortColumns);
	}

	@Override
	public Criteria getCriteria() {
		return criteria;
	}

	@Override
	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	@Override
	public GroupByClause getGroupByClause() {
		return groupByClause;
	}

	@Override
	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	@Override
	public List<Column> getGroupByColumns() {
		return new ArrayList<>(groupByColumns);
	}

	@Override
	public void addGroupByColumns(List<Column> columns) {
		if (columns != null) {
			groupByColumns.addAll(columns);
		}
	}

	@Override
	public Range getRange() {
		return range;
	}

	@Override
	public void setRange(Range range) {
		this.range = range;
	}

	@Override
	public List<IndexHintClause> getIndexHint(Table table) {
		return indexHints.get(table);
	}

	@Override
	public Map<Table, List<IndexHintClause>> getIndexHintMap() {
		return new LinkedHashMap<>(indexHints);
	}

	@Override
	public void addIndexHint(Table table, IndexHintClause hint) {
		indexHints.computeIfAbsent(table, t -> new ArrayList<>()).add(hint);
	}

	@Override
	public void addIndexHint(Table table, List<IndexHintClause> hints) {
		indexHints.computeIfAbsent(table, t -> new ArrayList<>()).addAll(hints);
	}

	@Override
	public boolean getLockStatus() {
		return lock;
	}

	@Override
	public void setLock(boolean lock) {
		this.lock = lock;
	}

	@Override
	public Query getParent() {
		return parent;
	}

	@Override
	public void setParent(Query parent) {
		this.parent = parent;
	}

	@Override
	public boolean isDistinct() {
		return distinct;
	}

	@Override
	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	@Override
	public boolean isCached() {
		return cached;
	}

	@Override
	public void setCached(boolean cached) {
		this.cached = cached;
	}

	@Override
	public boolean isParallelSelect() {
		return parallelSelect;
	}

	@Override
	public int getParallelWorkers() {
		return parallelWorkers;
	}

	@Override
	public void setParallelSelect(boolean parallelSelect, int workers) {
		this.parallelSelect = parallelSelect;
		this.parallelWorkers = workers;
	}

	/** A copy whose lists, columns, joins and hints can change without touching this query. */
	@Override
	public Object deepClone() {
		SelectQueryImpl q;
		try {
			q = (SelectQueryImpl) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		q.tables = new ArrayList<>(tables);
		q.joins = new ArrayList<>();
		for (Join j : joins) {
			q.joins.add((Join) j.clone());
		}
		q.selectColumns = new ArrayList<>();
		for (Column c : selectColumns) {
			q.selectColumns.add((Column) c.clone());
		}
		q.sortColumns = new ArrayList<>();
		for (SortColumn s : sortColumns) {
			q.sortColumns.add((SortColumn) s.clone());
		}
		q.groupByColumns = new ArrayList<>(groupByColumns);
		q.indexHints = new LinkedHashMap<>();
		for (Map.Entry<Table, List<IndexHintClause>> e : indexHints.entrySet()) {
			q.indexHints.put(e.getKey(), new ArrayList<>(e.getValue()));
		}
		q.criteria = criteria == null ? null : (Criteria) criteria.clone();
		return q;
	}

	@Override
	public Object clone() {
		return deepClone();
	}

	/** The SQL text, with the values written in. */
	@Override
	public String toString() {
		try {
			return SQLBuilder.selectText(this);
		} catch (Exception e) {
			return "SelectQuery[tables=" + tables + ", columns=" + selectColumns + ", criteria=" + criteria + ", joins=" + joins + ", sort=" + sortColumns + ", range=" + range + "]";
		}
	}
}
