/*
 * Answers questions about table metadata (nullability, date type, which column a foreign key uses)
 * and builds or deletes data for entities that span several tables. The shared step is
 * getTablesWithoutFK, which splits an entity's table list into two groups: tables QueryConstructor
 * can link by foreign key, and tables it cannot. The query builders join the first group through
 * QueryConstructor. They attach the second group through the entity's EntityTableRelation joins
 * or, in addTablesToQuery, a left join on the identifier column. deleteDataWithoutFKRelation uses
 * the same split to remove rows in the tables that have no foreign-key link.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.metadata.EntityTableRelation;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPMetaDataUtil {
	
	private static final Logger LOGGER = Logger.getLogger(SDPMetaDataUtil.class.getName());

	/**
	 * Reads the declared nullability of the column from the table's metadata definition.
	 */
	public static boolean isNullable(String tableName,String colName) throws Exception{
		
		TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
		ColumnDefinition colDef = tableDef.getColumnDefinitionByName(colName);
		
		boolean nullable = colDef.isNullable();
		
		return nullable;
	}
	
	/**
	 * Returns the column of tableName that links to Resources, but only when Resources is one of
	 * tableName's master tables and Resources also has a foreign-key link with
	 * refEntityMappingTable; otherwise returns null.
	 */
	public static String getColumnThatRefersResources(String tableName, String refEntityMappingTable) throws Exception {

		
		List tables = MetaDataUtil.getMasterTableNames(tableName);
		if (tables.contains("Resources")) { // check if Resources table exists as master

			String colNameInResourcesTable = getReferringColumnName("Resources", refEntityMappingTable);

			if (colNameInResourcesTable != null) {
				return getReferringColumnName("Resources", tableName);
			} else {
				return null;
			}
		}
		return null;
	}

	public static String getReferringColumnName(String parentTable, String childTable) throws Exception {
		return getReferringColumnName(parentTable, childTable, null);
	}

	/**
	 * Returns the local column of the first column of the first foreign key that MetaDataUtil
	 * reports between the two tables. Matching names need a non-null entity, since its identifier
	 * is read. When MetaDataUtil returns null rather than a list, a PreDefaultEntityHandler on the
	 * entity may supply the column; an empty list or a key with no columns gives null.
	 */
	public static String getReferringColumnName(String parentTable, String childTable, Entity entity)
			throws Exception {
		if (parentTable.equals(childTable)) {
			// A table referring to itself joins on the entity's identifier column
			return entity.getIdentifierField().getColumnName();
		} else {
			List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, childTable);

			if (foreignKeys == null) {
				if (entity != null) {
					EntityHandler handler = (EntityHandler) entity.getHandlerInstance();
					if (handler instanceof PreDefaultEntityHandler) {
						return ((PreDefaultEntityHandler) handler).getParentColumnName(EntityFields.getIdentifierField(entity), parentTable,
								childTable);
					}
				}
				return null;
			}
			if (!foreignKeys.isEmpty()) {
				List<ForeignKeyColumnDefinition> columnDefinitions = foreignKeys.get(0).getForeignKeyColumns();

				if (!columnDefinitions.isEmpty()) {
					return columnDefinitions.get(0).getLocalColumnDefinition().getColumnName();
				}
			}
			return null;
		}
	}
	

	@Deprecated
	public static SelectQuery getSelectQueryWithoutSelectColumns(List allTables) throws Exception {
		
		return getSelectQuery(null,allTables,null, true);		
	}
	
	public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, List allTables) throws Exception {
		
		return getSelectQuery(entity,allTables,null, true);		
	}
	
	/**
	 * Builds the joined query with no select columns, then selects every primary-key column of
	 * each table in it, addressed through the table alias so aliased tables resolve correctly.
	 */
	public static SelectQuery getSelectQueryWithPrimarySelectColumns(Entity entity, List<String> allTables)
			throws Exception {
		
		SelectQuery selectQuery = getSelectQuery(entity,allTables,null, true);
		for (Table table : selectQuery.getTableList()) {
			String tableName = table.getTableName();
			String tableAliasName = table.getTableAlias();

			TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
			PrimaryKeyDefinition pkDefinition = tableDefinition.getPrimaryKey();
			List<String> columnList = pkDefinition.getColumnList();
			for (String columnName : columnList) {
				Column column = Column.getColumn(tableAliasName, columnName);
				selectQuery.addSelectColumn(column);
			}
		}
		return selectQuery;
	}

	public static SelectQuery getSelectQueryWithSelectColumns(Entity entity, List allTables, Criteria criteria) throws Exception {
		
		return getSelectQuery(entity,allTables,criteria,false);
	}
	
	/**
	 * Works on a copy because getTablesWithoutFK removes FK-less tables from the list it is given;
	 * with a null entity no split happens and every table goes to QueryConstructor. All joins are
	 * left joins, and criteria is set afterwards and may be null.
	 */
	private static SelectQuery getSelectQuery(Entity entity, List allTables, Criteria criteria,
			boolean removeSelectColumns) throws Exception {
		List<String> allTables1 = new ArrayList<String>();
		allTables1.addAll(allTables);
		List tablesWithoutFK = null;
		if(entity != null) {
			tablesWithoutFK = getTablesWithoutFK(allTables1,allTables);
		}
		boolean[] isLeftJoins = new boolean[allTables1.size()];
		Arrays.fill(isLeftJoins, true);
		SelectQuery query = QueryConstructor.get(allTables1,isLeftJoins,(Criteria)null);
		
		if(tablesWithoutFK != null && !tablesWithoutFK.isEmpty()) {
			addTablesToQuery(entity, query, tablesWithoutFK);
		}
		query.setCriteria(criteria);
		
		// This also strips the "*" columns that addTablesToQuery added, so the
		// ...WithoutSelectColumns variants return a query with no select columns at all.
		if(removeSelectColumns) {
			query = removeSelectColumns(query);
		}
		
		return query;
	}

	/**
	 * For each FK-less table, adds the entity's configured joins, skipping any already in the
	 * query so a join shared by several tables is added once. Without configured joins it
	 * left-joins the table to the identifier field's table on a column of the same name in both,
	 * so the table must carry that column. Then selects all columns of the table.
	 */
	private static void addTablesToQuery(Entity entity, SelectQuery query, List tables) {
		Field idField = entity.getIdentifierField();
		String primaryTableName = idField.getTableName();
		String primaryColumnName = idField.getColumnName();
		
		EntityTableRelation relation = EntityMetaDataHolder.getEntityTableRelation(entity);
		for(int i=0; i<tables.size(); i++) {
			String table = (String) tables.get(i);
			List<Join> joins = null;
			if(relation != null) {
				joins = relation.getAvailableRelationForTable(table);
			} 
			if(joins != null && !joins.isEmpty()) {
				for(Join join:joins) {
					if(!query.getJoins().contains(join)) {
						query.addJoin(join);
					}
				}
			}else {
				// join type 1: left join
				Join join = new Join(primaryTableName, table, new String[]{primaryColumnName}, new String[]{primaryColumnName}, Join.LEFT_JOIN);
				query.addJoin(join);
			}
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
	}

	public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, String personalityName) throws DataAccessException {
		
		Criteria crit = null;
		SelectQuery query = QueryConstructor.getForPersonality(personalityName,crit);
		query = removeSelectColumns(query);
		
		return query;
	}
	
	/**
	 * Removes the query's select columns and returns the same instance, not a copy.
	 */
	public static SelectQuery removeSelectColumns(SelectQuery query) {
		List<Column> selectCols = query.getSelectColumns();
		for(Column col:selectCols) {
			query.removeSelectColumn(col);
		}
		return query;
	}
	
	/**
	 * Keeps the DataObject's tables for which MetaDataUtil reports at least one foreign key with
	 * parentTable, in the order of dobj.getTableNames().
	 */
	public static List<String> getChildTableNamesInDO(DataObject dobj, String parentTable)
			throws Exception {
		
		List<String> tables = new ArrayList<String>();
		List<String> tablesInDO = dobj.getTableNames();
		for(String table:tablesInDO) {
			List<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(parentTable, table);
			if(foreignKeys != null && foreignKeys.size()>0) {
				tables.add(table);
			}
		}
		return tables;
	}
	
	/**
	 * True only when the column's metadata data type is "date" in any letter case; any lookup
	 * exception is logged at SEVERE and gives false.
	 */
	public static boolean isDateInDBColumn(Field field) {
		boolean isDate = false;
		TableDefinition tableDef;
		try {
			tableDef = MetaDataUtil.getTableDefinitionByName(field.getTableName());
			ColumnDefinition colDef = tableDef.getColumnDefinitionByName(field.getColumnName());
			String dataType = colDef.getDataType();
			
			return dataType.equalsIgnoreCase("date");
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);			
		}
		
		return isDate;
	}

	/**
	 * Deletes every row whose column equals id, but only when the table and column exist in
	 * metadata; otherwise returns false without deleting, which callers use to detect an unusable
	 * column.
	 */
	public static boolean deleteFromTable(String tableName, String columnName, Long id) throws Exception {
		TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
		if (td != null && td.getColumnDefinitionByName(columnName) != null) {
			// comparator 0: equal
			Criteria delCrit = new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL);
			DataAccessUtil.getInstance().delete(delCrit);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns QueryConstructor joins among the FK-linked tables when at least two remain, plus the
	 * entity's configured joins for each FK-less table. Unlike addTablesToQuery, an FK-less table
	 * with no configured joins gets no join here.
	 */
	public static List<Join> getJoinsForTables(Entity entity, List tables) throws DataAccessException {
		List<String> copyTables = new ArrayList<String>();
		copyTables.addAll(tables);
		List tablesWithoutFK = getTablesWithoutFK(copyTables, tables);
		List<Join> joins = new ArrayList<Join>();
		if(copyTables.size()>1) {
			joins.addAll(QueryConstructor.getJoins(copyTables));
		}
		if(tablesWithoutFK != null && !tablesWithoutFK.isEmpty()) {
			LOGGER.log(Level.FINE, "Adding joins without FK Relation for Entity : {0}, Tables : {1}", new Object[] { entity.getName(), tablesWithoutFK });
			EntityTableRelation relation = EntityMetaDataHolder.getEntityTableRelation(entity);
			Iterator<Object> itr = tablesWithoutFK.iterator();
			while(itr.hasNext()) {
				String table = (String) itr.next();
				if(relation != null && relation.getAvailableRelationForTable(table) != null && !relation.getAvailableRelationForTable(table).isEmpty()) {
					joins.addAll(relation.getAvailableRelationForTable(table));
				}
			}
		}
		return joins;
	}
		
	/**
	 * copyTables must start as a copy of allTables. Every table after the first that
	 * QueryConstructor cannot link to the tables still in copyTables is removed from it and
	 * returned. A linked table is removed and appended again, so copyTables may be reordered.
	 * Example: [A, B, C] where only B has a foreign key to A returns [C] and leaves copyTables as
	 * [A, B].
	 */
	private static List getTablesWithoutFK(List copyTables, List allTables) throws DataAccessException {
		List tablesWithoutFK = new ArrayList();
		if(allTables.size()>1) {
			for(int i=1; i<allTables.size(); i++) {
				String table = (String) allTables.get(i);
				copyTables.remove(table);
				if(QueryConstructor.getSuitableFK(copyTables, table) == null) {
					tablesWithoutFK.add(table);
				}else {
					copyTables.add(table);
				}
			}
		}
		LOGGER.log(Level.FINE, "Table(s) with FK relation : {0},Table(s) without FK relation : {1}", new Object[] { copyTables, tablesWithoutFK });
		return tablesWithoutFK;
	}

	/**
	 * Deletes the entity's rows in its FK-less tables in two passes. First, each ordinary field
	 * whose table is FK-less and that names a udfTemplateTablePK column deletes by that column,
	 * returning once every such table is handled. Then the remaining tables are deleted by the
	 * identifier column name, and tables lacking that column are logged.
	 */
	public static void deleteDataWithoutFKRelation(Entity entity, long id) throws Exception{
		
		List<String> allTables = new ArrayList<String>();
		List<String> tablesWithoutFK = new ArrayList<String>();
		allTables.addAll(entity.getAllTables());
		tablesWithoutFK = getTablesWithoutFK(allTables, entity.getAllTables());
		if(tablesWithoutFK.isEmpty()) {
			return;
		}
		List<Field> fields = EntityFields.getFields(entity);
		for(Field field:fields) {
			if(field.isDynamicField() || field.isUDFFieldHolder() || field.isStandaloneCRUD() || !(field.getTableName() != null)) {
				continue;
			}
			String table = field.getTableName();
			// After a table is removed on a successful delete, later fields of the same table fail
			// the contains check and are skipped.
			if(tablesWithoutFK.contains(field.getTableName()) && field.getUdfTemplateTablePK() != null) {
				boolean isDeleted = deleteFromTable(table, field.getUdfTemplateTablePK(), id);
				if(isDeleted) {
					tablesWithoutFK.remove(table); // For further iteration , when all non FK Tables row are removed it should return for iteration
					LOGGER.log(Level.INFO, "Successfully deleted data without FK relation for Table : {0}, Entity : {1}, EntityId : {2}", new Object[] { table, entity.getName(), id });
					if(tablesWithoutFK.isEmpty()) {
						return;
					}
				}
			}
		}
		
		Iterator<String> itr1 = tablesWithoutFK.iterator();
		while(itr1.hasNext()) {
			String table = itr1.next();
			boolean isDeleted = deleteFromTable(table, entity.getIdentifierField().getColumnName(),id);
			if(!isDeleted) {
				LOGGER.log(Level.SEVERE, "Unable to get referring column for table while Deleting the data without FK relation, Table : {0}, Entity : {1}, EntityId : {2}", new Object[] { table, entity.getName(), id });
			}
		}
	}
}
