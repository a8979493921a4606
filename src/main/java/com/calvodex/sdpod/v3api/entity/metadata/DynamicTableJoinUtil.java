/*
 * Works out, for each entity, the chain of left joins linking each of its tables back to the table
 * of its identifier field, and stores those chains in an EntityTableRelation kept by
 * EntityMetaDataHolder. initializeRelationDefinitions has to run for a portal before the query
 * helpers. It seeds resolution with user provided joins, adds joins from foreign keys found by
 * QueryConstructor.getSuitableFK, and marks tables it cannot reach as problem tables. The query
 * helpers then look up the stored chain per table, skip tables and joins a query already has, and
 * add clones rather than the stored Join objects.
 */
package com.calvodex.sdpod.v3api.entity.metadata;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * In case there is no dependency between tables, this cannot be used<br>
 * All the slave tables should be in a single tree and the root tree should<br>
 * be the one having the identifier field
 *
 */
public class DynamicTableJoinUtil {
	private static final Logger LOGGER = Logger.getLogger(DynamicTableJoinUtil.class.getName());
	private static final String NO_BASE_TABLE = "no base table found for %s"; // No i18n
	private static final String NO_RELATION_FOUND = "no relation found for %s to table %s"; // No i18n

	/**
	 * Entities lacking tables or an identifier field, or whose identifier table has no table
	 * definition, lose any stored relation and are skipped. An existing relation is reused so that
	 * its user provided joins seed resolution. Dropping faulty relations and finalizing run only
	 * when fromGeneration is false.
	 */
	public static void initializeRelationDefinitions(String portal, EntityMetaDataHolder holder, boolean fromGeneration) throws Exception {
		try {
			long startTime = System.currentTimeMillis();
			LOGGER.log(Level.INFO, "resolve start for portal {0}", new Object[] { portal }); // No i18n

			Map<String, Entity> entityMap = holder.getEntityMap();
			for (Entity entity : entityMap.values()) {
				Field idField = entity.getIdentifierField();
				List<String> allTables = entity.getAllTables();
				if (allTables == null || allTables.isEmpty() || idField == null || MetaDataUtil.getTableDefinitionByName(idField.getTableName()) == null) {
					holder.removeEntityTableRelation(entity);
					continue;
				}

				EntityTableRelation entityTableRelation = Optional.ofNullable(holder.getEntityTableRelations(entity)).orElse(new EntityTableRelation());
				resolveRelationDefinitions(entity, entityTableRelation);
				entityTableRelation.setIdNotInFirst(!idField.getTableName().equals(allTables.get(0)));
				holder.setEntityTableRelations(entity, entityTableRelation);
			}
			if (!fromGeneration) {
				for (Entity entity : entityMap.values()) {
					EntityTableRelation tableRelation = holder.getEntityTableRelations(entity);
					if (tableRelation != null) {
						if (tableRelation.haveProblemInRelation()) {
							holder.removeEntityTableRelation(entity);
							continue;
						}
						tableRelation.finalizeVariables();
					}
				}
				holder.finalizeEntityTableRelation();
			}
			LOGGER.log(Level.INFO, "resolve end for portal {0} with time {1}", new Object[] { portal, (System.currentTimeMillis() - startTime) }); // No i18n
		} catch (Exception | java.lang.NoClassDefFoundError e) {
			LOGGER.log(Level.SEVERE, "error while initialize relation definition", e); // No i18n
			if (!fromGeneration) {
				throw e;
			}
		}
	}

	/**
	 * Tables reached by user provided joins, and the identifier table, start as processed; each
	 * remaining table is resolved through a foreign key to an already processed table, pass after
	 * pass.
	 */
	private static void resolveRelationDefinitions(Entity entity, EntityTableRelation entityTableRelation) throws Exception {
		long startTime = System.currentTimeMillis();
		LOGGER.log(Level.FINE, "resolve start for {0}", new Object[] { entity.toString() }); // No i18n
		List<String> tables = entity.getAllTables();
		String idTable = entity.getIdentifierField().getTableName();

		Collection<Join> fullJoins = getFullJoinsFromAvail(entityTableRelation);
		List<String> entityTables = new LinkedList<String>(tables);
		List<String> processedTables = new LinkedList<String>();
		// Tables already reached by the user provided joins are treated as processed
		fullJoins.forEach(join -> {
			if (!processedTables.contains(join.getReferencedTableName())) {
				processedTables.add(join.getReferencedTableName());
			}
			entityTables.remove(join.getReferencedTableName());
		});
		if (!processedTables.contains(idTable)) {
			processedTables.add(idTable);
			entityTables.remove(idTable);
		}

		// Starting one above the size forces the first pass, and the loop stops once every table
		// is resolved or a pass resolves none. For remaining tables [B, C], where only B has a key
		// to a processed table and C has one to B, C resolves in the same pass if it follows B,
		// otherwise in the next.
		int originalSize = entityTables.size() + 1;
		while (!entityTables.isEmpty() && (entityTables.size() < originalSize)) {
			originalSize = entityTables.size();
			Iterator<String> tableIter = entityTables.iterator();
			while (tableIter.hasNext()) {
				String table = tableIter.next();
				try {
					ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(processedTables, table);
					if (fk != null) {
						boolean isInverse = false;
						String slaveTableName = fk.getSlaveTableName();
						// When the key's slave table is the identifier table or is already the
						// referenced table of some join, the join is reversed, so that slave
						// becomes its base and the master its referenced table.
						if (slaveTableName.equals(idTable)) {
							isInverse = true;
						} else {
							for (Join join : fullJoins) {
								if (slaveTableName.equals(join.getReferencedTableName())) {
									isInverse = true;
								}
							}
						}
						fullJoins.add(getAsJoin(fk, isInverse));
						// mark the table as processed so that it is not resolved again
						processedTables.add(table);
						tableIter.remove();
					}
				} catch (Exception e) {
					LOGGER.log(Level.FINE, e, () -> String.format("error while find joins for table %s in entity %s", table, entity.getName()));// No i18n
					entityTableRelation.setProblemTables(table);
				}
			}
		}

		addJoinsForTableToHolder(entity, entityTableRelation, fullJoins);

		LOGGER.log(Level.FINE, "resolve end for {0} and time taken {1}", new Object[] { entity.toString(), (System.currentTimeMillis() - startTime) }); // No i18n
	}

	/**
	 * Each chain is built by taking the next unsorted join and inserting in front of it the join
	 * whose referenced table is its base, repeating up the chain. Joins [B to C, A to B], written
	 * base to referenced, become [A to B, B to C]. Null or empty input yields an empty immutable
	 * list.
	 */
	public static List<Join> sortJoins(Collection<Join> joinsToSort) {
		if (joinsToSort != null && !joinsToSort.isEmpty()) {
			final List<Join> joins = new LinkedList<Join>(joinsToSort);
			List<Join> toReturn = new LinkedList<Join>();
			while (!joins.isEmpty()) {
				// Get the first join
				Join currentJoin = joins.remove(0);
				int addAtPos = toReturn.size();
				toReturn.add(addAtPos, currentJoin);
				boolean masterTablePresent = true;
				while (masterTablePresent && !joins.isEmpty()) {
					Iterator<Join> joinIterator = joins.iterator();
					while (joinIterator.hasNext()) {
						Join join = joinIterator.next();
						if (join.getReferencedTableName().equals(currentJoin.getBaseTableName())) {
							currentJoin = join;
							toReturn.add(addAtPos, currentJoin);
							joinIterator.remove();
							masterTablePresent = true;
							break;
						}
						// Cleared on every non-matching join and set again on a match, so a full
						// scan with no match ends the search for this chain.
						masterTablePresent = false;
					}
				}
			}
			return toReturn;
		}
		return Collections.emptyList();
	}

	/**
	 * A plain join has the master table as its base, with the referenced columns on the base side;
	 * an inverse join swaps both the tables and the column arrays. Both are left joins.
	 */
	public static Join getAsJoin(ForeignKeyDefinition foreignKeyDefinition, boolean isInverse) {
		if (isInverse) {
			return new Join(foreignKeyDefinition.getSlaveTableName(), foreignKeyDefinition.getMasterTableName(), (String[]) foreignKeyDefinition.getFkColumns().toArray(new String[0]),
					(String[]) foreignKeyDefinition.getFkRefColumns().toArray(new String[0]), Join.LEFT_JOIN);
		}
		return new Join(foreignKeyDefinition.getMasterTableName(), foreignKeyDefinition.getSlaveTableName(), (String[]) foreignKeyDefinition.getFkRefColumns().toArray(new String[0]),
				(String[]) foreignKeyDefinition.getFkColumns().toArray(new String[0]), Join.LEFT_JOIN);
	}

	/**
	 * The new LinkedHashSet keeps the given order, drops duplicates, and lets resolution add joins
	 * without changing the relation's own collection.
	 */
	private static Collection<Join> getFullJoinsFromAvail(EntityTableRelation entityTableRelation) throws Exception {
		return new LinkedHashSet<Join>(entityTableRelation.getUserProvidedJoins());
	}

	/**
	 * For each table, walks back to the identifier table, at each step taking the first join that
	 * references the current table and prepending it, so the list runs from the identifier table
	 * outward. A gap empties the chain, which then falls back to a relation stored earlier. A
	 * table with neither becomes a problem table, unless it is the identifier table, which gets no
	 * chain.
	 */
	private static void addJoinsForTableToHolder(Entity entity, EntityTableRelation entityTableRelation, Collection<Join> fullJoins) {
		String idTable = entity.getIdentifierField().getTableName();
		List<String> allTables = entity.getAllTables();
		for (String tableName : allTables) {
			List<Join> joinList = new LinkedList<Join>();
			String currentTable = tableName;
			while (!currentTable.equals(idTable)) {
				LOGGER.log(Level.FINE, "current table {0} and joins {1}", new Object[] { currentTable, fullJoins }); // No i18n
				Join join = null;
				for (Join cJoin : fullJoins) {
					if (currentTable.equals(cJoin.getReferencedTableName())) {
						join = cJoin;
						break;
					}
				}
				if (join == null) {
					LOGGER.log(Level.SEVERE, "entity {0} table {1} joins {2} ", new Object[] { entity, currentTable, fullJoins }); // No i18n
					joinList = Collections.emptyList();
					break;
				}
				currentTable = join.getBaseTableName();
				joinList.add(0, join);
			}
			if (joinList.isEmpty()) {
				joinList = entityTableRelation.getAvailableRelationForTable(tableName);
			}
			if (joinList != null && !joinList.isEmpty()) {
				entityTableRelation.setAvailableRelation(tableName, joinList);
			} else if (!idTable.equals(tableName)) {
				entityTableRelation.setProblemTables(tableName);
			}
		}
	}

	private static EntityTableRelation getTableRelationForEntity(Entity entity) {
		return EntityMetaDataHolder.getEntityTableRelation(entity);
	}

	/**
	 * Throws a RuntimeException naming the entity when there is no identifier table, since every
	 * query built here is based on it.
	 */
	private static String getIdentifierFieldTableName(Entity entity) {
		if (entity.getIdentifierField() == null || entity.getIdentifierField().getTableName() == null) {
			throw new RuntimeException(String.format(NO_BASE_TABLE, entity));
		}
		return entity.getIdentifierField().getTableName();
	}

	/**
	 * The identifier table needs no joins; any other table without a stored chain raises an
	 * Exception naming the entity and the table.
	 */
	public static List<Join> getJoinsForTable(Entity entity, String tableName) throws Exception {
		if (tableName.equals(getIdentifierFieldTableName(entity))) {
			return Collections.emptyList();
		}
		EntityTableRelation tableDefinitions = getTableRelationForEntity(entity);
		return Optional.ofNullable(tableDefinitions.getAvailableRelationForTable(tableName)).orElseThrow(() -> new Exception(String.format(NO_RELATION_FOUND, entity, tableName)));
	}

	/**
	 * Tables already in the query and joins it already has are skipped. Both are copied into new
	 * sets, so neither the caller's collections nor the query change here. Fields without a table
	 * name are ignored, and each returned join is a clone of a stored one.
	 */
	private static Collection<Join> getJoinsForFields(Entity entity, Collection<Field> fields, Collection<Table> availTables, Collection<Join> availJoins) throws Exception {
		if (fields == null || fields.isEmpty()) {
			return Collections.emptyList();
		}

		Set<Table> addedTables = new HashSet<Table>(availTables.size() + fields.size()); // The question of saying Already have this join makes it add same joins depending on table and join order
		addedTables.addAll(availTables);
		Set<Join> toReturn = new LinkedHashSet<Join>(fields.size());
		availJoins = new LinkedHashSet<Join>(availJoins);
		for (Field field : fields) {
			if (field.getTableName() != null && addedTables.add(Table.getTable(field.getTableName()))) {
				for (Join join : getJoinsForTable(entity, field.getTableName())) {
					if (availJoins.add(join)) {
						toReturn.add(cloneJoin(join));
					}
				}
			}
		}
		return toReturn;
	}

	/**
	 * Same as getJoinsForFields, but keyed by table names; each table is looked up once.
	 */
	private static Collection<Join> getJoinsForTables(Entity entity, Collection<String> tables, Collection<Table> availTables, Collection<Join> availJoins) throws Exception {
		if (tables == null || tables.isEmpty()) {
			return Collections.emptyList();
		}

		Set<Table> addedTables = new HashSet<Table>(availTables.size() + tables.size()); // The question of saying Already have this join makes it add same joins depending on table and join order
		addedTables.addAll(availTables);
		Set<Join> toReturn = new LinkedHashSet<Join>();
		availJoins = new LinkedHashSet<Join>(availJoins);
		for (String table : tables) {
			if (!addedTables.add(Table.getTable(table))) {
				continue;
			}
			for (Join join : getJoinsForTable(entity, table)) {
				if (availJoins.add(join)) {
					toReturn.add(cloneJoin(join));
				}
			}
		}
		return toReturn;
	}

	/**
	 * Does nothing for a null query or an empty field collection; joins are added in the order
	 * their chains were stored.
	 */
	public static void addJoinToSelectQuery(SelectQuery selectQuery, Entity entity, Collection<Field> fields) throws Exception {
		if (selectQuery == null || fields.isEmpty()) {
			return;
		}
		for (Join join : getJoinsForFields(entity, fields, selectQuery.getTableList(), selectQuery.getJoins())) {
			selectQuery.addJoin(join);
		}
	}

	public static void addJoinToSelectQueryUsingTables(SelectQuery selectQuery, Entity entity, Collection<String> tables) throws Exception {
		if (selectQuery == null || tables.isEmpty()) {
			return;
		}
		for (Join join : getJoinsForTables(entity, tables, selectQuery.getTableList(), selectQuery.getJoins())) {
			selectQuery.addJoin(join);
		}
	}

	private static Join cloneJoin(Join joinToClone) {
		return (Join) joinToClone.clone();
	}

	/**
	 * Queries are based on the identifier table, the table each resolved chain leads back to.
	 */
	private static SelectQuery getSelectQuery(Entity entity) throws Exception {
		return new SelectQueryImpl(Table.getTable(getIdentifierFieldTableName(entity)));
	}

	public static SelectQuery getSelectQueryWithRequiredFields(Entity entity, List<Field> fields) throws Exception {
		SelectQuery selectQuery = getSelectQuery(entity);
		addJoinToSelectQuery(selectQuery, entity, fields);
		return selectQuery;
	}

	public static SelectQuery getSelectQueryWithRequiredTables(Entity entity, Collection<String> tables) throws Exception {
		SelectQuery selectQuery = getSelectQuery(entity);
		addJoinToSelectQueryUsingTables(selectQuery, entity, tables);
		return selectQuery;
	}

	/**
	 * Walks the criteria tree and passes on the alias of each leaf column whose class is exactly
	 * Column, not a subclass used for expressions. The counter stops recursion outside 0 to 1000;
	 * it is incremented before each of the two calls, so the left subtree receives n+1 and the
	 * right subtree n+2.
	 */
	public static void getColumnTableAliases(Criteria criteria, final Consumer<String> tableAliasToAdd, Integer recursiveIteration) {
		if (recursiveIteration < 0 || recursiveIteration > 1000) {
			return;
		}
		if (criteria != null) {
			if (criteria.getLeftCriteria() == null) {
				Column column = criteria.getColumn();
				if (column == null) {
					return;
				}
				if (column.getClass().equals(Column.class) && column.getTableAlias() != null) { // Not an expression
					tableAliasToAdd.accept(column.getTableAlias());
				}
			} else {
				getColumnTableAliases(criteria.getLeftCriteria(), tableAliasToAdd, ++recursiveIteration);
				getColumnTableAliases(criteria.getRightCriteria(), tableAliasToAdd, ++recursiveIteration);
			}
		}
		return;
	}

	/**
	 * A null list counts as empty; only exact Column instances with a non-null alias are passed
	 * on, duplicates included.
	 */
	public static void getColumnTableAliases(List<Column> columns, Consumer<String> tableAliasesToAdd) {
		Optional.ofNullable(columns).orElse(Collections.emptyList()).stream().filter(column -> column.getClass().equals(Column.class)).map(Column::getTableAlias).filter(Objects::nonNull)
				.forEach(tableAliasesToAdd);
	}
}
