/*
 * Adds a FORCE index hint for the ORDER BY clause to a copy of a select query whose single sort
 * column is covered by a one-column index. canApplyOptimization screens queries, and optimizeQuery
 * clones and edits the copy. getIndexForSortColumn finds the index through table metadata and
 * keeps found names in an LRU map that every call on the instance shares.
 */
package com.calvodex.sdpod.v3api.queryoptimizer;

import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.IndexHintClause;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.LRUCacheMap;
import com.calvodex.sdpod.v3api.interfaces.QueryOptimizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

//QueryOptimizer that forces an index when the only sort column has a single-column index
public class ForceIndexOptimizer extends QueryOptimizer
{
	private static final Logger LOGGER = Logger.getLogger(ForceIndexOptimizer.class.getName());
	/**
	 * Keys are "tableName.columnName" and values are index names; only found indexes are stored,
	 * so a column with no matching index is looked up in metadata again on every call.
	 */
	private final LRUCacheMap<String, String> columnNameVsIndexCache;

	public ForceIndexOptimizer()
	{
		super();
		columnNameVsIndexCache = new LRUCacheMap<>(25, 5, 1, TimeUnit.HOURS);
	}

	@Override
	public Query optimizeQuery(Query query)
	{
		try
		{
			// The clone is the copy that gets edited, so the caller's query stays untouched
			// whenever the original is returned.
			SelectQuery optimizedQuery = (SelectQuery) query.clone();
			List<SortColumn> sortColumns = optimizedQuery.getSortColumns();
			if (sortColumns != null && sortColumns.size() == 1)
			{
				SortColumn sortColumn = sortColumns.get(0);
				List<String> indexList = new ArrayList<>(1);
				Column column = sortColumn.getColumn();
				// The column's own table alias wins; the sort column's alias is used only when the
				// column has none.
				Table sortTable = Table.getTable(column.getTableAlias() == null ? sortColumn.getTableAlias() : column.getTableAlias());
				String indexName = getIndexForSortColumn(sortTable, column);
				// A hint already set on that table is kept, and the clone is then dropped in
				// favour of the original query.
				if (indexName != null && optimizedQuery.getIndexHint(sortTable) == null)
				{
					indexList.add(indexName);
					IndexHintClause idx = new IndexHintClause(IndexHintClause.IndexHint.FORCE, indexList, SelectQuery.Clause.ORDERBY);
					optimizedQuery.addIndexHint(sortTable, idx);
					return optimizedQuery;
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while applying ForceIndexOptimization", e);
		}
		// Reached with no sort column, several sort columns, no matching index, an existing hint,
		// or any exception.
		return query;
	}

	@Override
	public boolean canApplyOptimization(Query query)
	{
		return (query instanceof SelectQuery) && (((SelectQuery) query).getSortColumns().size() == 1);
	}

	private String getIndexForSortColumn(Table sortTable, Column sortColumn) throws MetaDataException
	{
		String indexName = columnNameVsIndexCache.get(sortTable.getTableName() + "." + sortColumn.getColumnName());
		if (indexName == null)
		{
			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(sortTable.getTableName());
			if (tableDefinition != null)
			{
				List<IndexDefinition> indexes = tableDefinition.getIndexes();
				if (indexes != null)
				{
					for (IndexDefinition index : indexes)
					{
						// Composite indexes are skipped even when they start with the sort column;
						// the first one-column index on that exact column name wins.
						if (index.getColumns().size() == 1 && index.getColumns().get(0).equals(sortColumn.getColumnName()))
						{
							indexName = index.getName();
							columnNameVsIndexCache.put(sortTable.getTableName() + "." + sortColumn.getColumnName(), indexName);
							break;
						}
					}
				}
			}
		}
		return indexName;
	}
}
