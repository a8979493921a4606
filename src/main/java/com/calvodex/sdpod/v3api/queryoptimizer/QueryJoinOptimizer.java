/*
 * Rebuilds a select query so that it keeps only the joins whose referenced tables are used by its
 * select, criteria, sort and group-by columns, plus the joins those depend on to reach the base
 * table. optimizeQuery gathers the needed table aliases and re-adds joins in their original order
 * through addParentJoins. It then copies the other query settings and rewrites the criteria tree,
 * so that subqueries held as DerivedColumn values are pruned by the same method, recursively. Any
 * exception is logged and the original query returned.
 */
package com.calvodex.sdpod.v3api.queryoptimizer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.IndexHintClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.interfaces.QueryOptimizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

//Rebuilds a select query keeping only the joins needed by its columns, criteria, sorting and grouping
public class QueryJoinOptimizer extends QueryOptimizer
{
	private static final Logger LOGGER = Logger.getLogger(QueryJoinOptimizer.class.getName());

	@Override
	public Query optimizeQuery(Query query)
	{
		try
		{
			SelectQuery selectQuery = (SelectQuery) query;
			// The first table in the list is the base that every kept chain of joins must lead
			// back to.
			Table baseTable = (Table) selectQuery.getTableList().get(0);
			ArrayList<String> requiredTables = getRequiredTablesForQuery(selectQuery);
			// With no column naming any table, the query is returned unchanged.
			if (requiredTables.isEmpty())
			{
				return query;
			}
			SelectQuery optimizedSelectQuery = new SelectQueryImpl(baseTable);
			HashMap<String, Join> tableVsJoin = new HashMap<>();
			for (Join join : selectQuery.getJoins())
			{
				// Maps each joined alias to the join that brings it in; a later join with the same
				// referenced alias replaces an earlier one.
				tableVsJoin.put(join.getReferencedTableAlias(), join);
			}
			List<Join> newJoinList = new ArrayList<>();
			// Example: base A with joins A to B, B to C and A to D, and only C used; the B to C
			// join pulls in A to B first through addParentJoins, giving A to B then B to C, and A
			// to D is dropped.
			for (Join join : selectQuery.getJoins())
			{
				if (!newJoinList.contains(join) && requiredTables.contains(join.getReferencedTableAlias()))
				{
					addParentJoins(baseTable.getTableAlias(), tableVsJoin, newJoinList, join, optimizedSelectQuery);
				}
			}
			// The copy must come before the criteria rewrite, because copying sets the original
			// criteria object and would overwrite the rewritten tree.
			copyOldQueryProperties(optimizedSelectQuery, selectQuery);
			applySubQueryOptimization(optimizedSelectQuery);
			return optimizedSelectQuery;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while constructing new Select Query", e);
		}
		return query;
	}

	private Query applySubQueryOptimization(SelectQuery optimizedSelectQuery)
	{
		Criteria queryCriteria = optimizedSelectQuery.getCriteria();
		if (queryCriteria != null)
		{
			optimizedSelectQuery.setCriteria(getOptimizedCriteria(queryCriteria));
		}
		return optimizedSelectQuery;
	}

	private Criteria getOptimizedCriteria(Criteria queryCriteria)
	{
		if (queryCriteria == null)
		{
			return null;
		}
		try
		{
			Criteria newCriteria;
			// A node with a left child is a combination of subtrees; otherwise it is treated as a
			// leaf that may compare a column with a subquery.
			Criteria leftCriteria = queryCriteria.getLeftCriteria();
			if (leftCriteria != null)
			{
				Criteria rightCriteria = queryCriteria.getRightCriteria();
				newCriteria = getOptimizedCriteria(leftCriteria);
				if (rightCriteria != null)
				{
					Criteria newRightCriteria = getOptimizedCriteria(rightCriteria);
					// Any operator other than exactly " AND " is rebuilt as OR, and the node's
					// negation is reapplied to the combined result.
					if (" AND ".equals(queryCriteria.getOperator()))
					{
						newCriteria = newCriteria.and(newRightCriteria);
					}
					else
					{
						newCriteria = newCriteria.or(newRightCriteria);
					}
					if (queryCriteria.isNegate())
					{
						newCriteria = newCriteria.negate();
					}
				}
			}
			else
			{
				Column column = queryCriteria.getColumn();
				if (null != queryCriteria.getValue() && queryCriteria.getValue() instanceof DerivedColumn)
				{
					// The subquery goes back through optimizeQuery, which hands back the subquery
					// itself when it cannot be rebuilt; the new leaf keeps the column, comparator
					// and case sensitivity.
					DerivedColumn dc = new DerivedColumn(column.getColumnName(), (SelectQuery) optimizeQuery(((DerivedColumn) queryCriteria.getValue()).getSubQuery()));
					newCriteria = new Criteria(column, dc, queryCriteria.getComparator(), queryCriteria.isCaseSensitive());
					if (queryCriteria.isNegate())
					{
						newCriteria = newCriteria.negate();
					}
				}
				else
				{
					newCriteria = queryCriteria;
				}
			}
			// The null-as-value flag is carried over to both rebuilt and reused nodes.
			newCriteria.treatNullAsValue(queryCriteria.isNullTreatedAsValue());
			return newCriteria;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.SEVERE, "Exception {0} while optimizing subQuery {1} in criteria  ", new Object[]{ex, ((queryCriteria.getValue() instanceof DerivedColumn) ? ((DerivedColumn) queryCriteria.getValue()).getSubQuery() : null)});
		}
		// Returning the untouched node lets a parent call keep combining its other children when
		// one subtree fails.
		return queryCriteria;
	}

	private ArrayList<String> getRequiredTablesForQuery(SelectQuery selectQuery)
	{
		// Aliases stay unique and in first-seen order, whichever of the sources below names them.
		ArrayList<String> requiredTables = new ArrayList<>();
		fillSelectColumnTables(requiredTables, selectQuery.getSelectColumns());
		fillCriteriaTables(requiredTables, selectQuery.getCriteria());
		fillSortByColumnTables(requiredTables, selectQuery.getSortColumns());
		fillGroupByClauseTables(requiredTables, selectQuery.getGroupByClause());
		fillGroupByColumnTables(requiredTables, selectQuery.getGroupByColumns());
		return requiredTables;
	}

	private void fillSelectColumnTables(ArrayList<String> requiredTables, List<Column> selectColumns)
	{
		for (Column column : selectColumns)
		{
			addTableFromColumnInList(requiredTables, column);
		}
	}

	private void fillCriteriaTables(ArrayList<String> requiredTables, Criteria criteria)
	{
		if (criteria == null)
		{
			return;
		}
		Criteria leftCriteria = criteria.getLeftCriteria();
		Criteria rightCriteria = criteria.getRightCriteria();
		// A node with no children is a leaf, and its column (and a column value, if any) names a
		// table; other nodes only combine children.
		if (leftCriteria == null && rightCriteria == null)
		{
			addTableFromColumnInList(requiredTables, criteria.getColumn());
			// A column compared with another column needs both tables, so a condition like A.x =
			// B.y adds both A and B.
			if (criteria.getValue() instanceof Column)
			{
				addTableFromColumnInList(requiredTables, (Column) criteria.getValue());
			}
		}
		else
		{
			if (leftCriteria != null)
			{
				fillCriteriaTables(requiredTables, leftCriteria);
			}
			if (rightCriteria != null)
			{
				fillCriteriaTables(requiredTables, rightCriteria);
			}
		}
	}

	private void fillSortByColumnTables(ArrayList<String> requiredTables, List<SortColumn> sortColumns)
	{
		for (SortColumn sortColumn : sortColumns)
		{
			// Null entries in the sort list are skipped.
			if (sortColumn != null)
			{
				Column column = sortColumn.getColumn();
				addTableFromColumnInList(requiredTables, column);
			}
		}
	}

	private void fillGroupByClauseTables(ArrayList<String> requiredTables, GroupByClause groupByClause)
	{
		if (groupByClause != null)
		{
			for (Object groupByColumn : groupByClause.getGroupByColumns())
			{
				// Entries come back untyped and are cast to Column; any other type throws, and
				// optimizeQuery then returns the original query.
				Column column = (Column) groupByColumn;
				addTableFromColumnInList(requiredTables, column);
			}
		}
	}

	private void fillGroupByColumnTables(ArrayList<String> requiredTables, List<Column> groupByColumns)
	{
		for (Column column : groupByColumns)
		{
			addTableFromColumnInList(requiredTables, column);
		}
	}

	private void addTableFromColumnInList(ArrayList<String> requiredTables, Column column)
	{
		if (column != null)
		{
			String tableAlias = getTableFromColumn(column);
			if (!requiredTables.contains(tableAlias))
			{
				requiredTables.add(tableAlias);
			}
		}
	}

	private String getTableFromColumn(Column column)
	{
		// A nonzero function value means this column wraps another, so the alias is taken from the
		// innermost wrapped column.
		if (column.getFunction() != 0)
		{
			return getTableFromColumn(column.getColumn());
		}
		else
		{
			return column.getTableAlias();
		}
	}

	//Adds the join after the joins it depends on, walking back to the base table
	private static boolean addParentJoins(String baseTableAlias, Map<String, Join> joinMap, List<Join> joinList, Join join, SelectQuery query)
	{
		// A join already in the list counts as reachable and is not added a second time.
		if (!joinList.contains(join))
		{
			// Recurses on the join that brings in this join's base alias, so parents are added
			// before children. If no join brings that alias in, the null join makes this call
			// throw, and optimizeQuery returns the original query.
			if (join.getBaseTableAlias().equals(baseTableAlias) || addParentJoins(baseTableAlias, joinMap, joinList, joinMap.get(join.getBaseTableAlias()), query))
			{
				joinList.add(join);
				query.addJoin(join);
				return true;
			}
			return false;
		}
		return true;
	}

	private void copyOldQueryProperties(SelectQuery newSelectQuery, SelectQuery oldSelectQuery)
	{
		newSelectQuery.setCriteria(oldSelectQuery.getCriteria());
		newSelectQuery.addSelectColumns(oldSelectQuery.getSelectColumns());
		newSelectQuery.setGroupByClause(oldSelectQuery.getGroupByClause());
		newSelectQuery.addSortColumns(oldSelectQuery.getSortColumns());
		newSelectQuery.setRange(oldSelectQuery.getRange());
		// Index hints are re-added table by table; a null map is skipped.
		Map<Table, List<IndexHintClause>> oldIndexHintMap = oldSelectQuery.getIndexHintMap();
		if (oldIndexHintMap != null)
		{
			for (Map.Entry<Table, List<IndexHintClause>> indexHintClause : oldIndexHintMap.entrySet())
			{
				newSelectQuery.addIndexHint(indexHintClause.getKey(), indexHintClause.getValue());
			}
		}
		newSelectQuery.addGroupByColumns(oldSelectQuery.getGroupByColumns());
		newSelectQuery.setLock(oldSelectQuery.getLockStatus());
		newSelectQuery.setParent(oldSelectQuery.getParent());
		newSelectQuery.setDistinct(oldSelectQuery.isDistinct());
		newSelectQuery.setCached(oldSelectQuery.isCached());
		newSelectQuery.setParallelSelect(oldSelectQuery.isParallelSelect(), oldSelectQuery.getParallelWorkers());
	}

	@Override
	public boolean canApplyOptimization(Query query)
	{
		// Only select queries with at least one join qualify, since with none there is nothing to
		// prune.
		return (query instanceof SelectQuery) && !((SelectQuery) query).getJoins().isEmpty();
	}
}
