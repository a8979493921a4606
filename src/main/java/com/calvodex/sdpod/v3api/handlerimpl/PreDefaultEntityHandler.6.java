package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ParentField;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;
import com.calvodex.sdpod.v3api.utils.QueryComparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PreDefaultEntityHandler extends AbstractEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    /**
     * Merges into parentDO the rows of every collection field that is not standalone CRUD, has a
     * table, and is not excluded by the request.
     */
    protected final void fillDOForCollectionFields(DataObject parentDO, Long id) throws Exception {
        List<Field> refFields = EntityFields.getRefEntityFields(entity);
        APIRequest apiRequest = APIContext.getAPIRequest();
        List<String> excludedFields = (apiRequest != null && apiRequest.inputData.getExcludedFields() != null) ? apiRequest.inputData.getExcludedFields() : new ArrayList<>();
        Map<String, SelectQuery> tableVsQueryMap = new HashMap<>();
        List<Field> collectionFields = new ArrayList<>();
        collectionFields.addAll(refFields);
        List<Field> udfFields = UDFValueHandler.getReferEntityUDFFields(this.entity);
        collectionFields.addAll(udfFields);
        for (Field field : collectionFields) {
            // The exclusion key for a UDF field is prefixed with its holder's name, e.g.
            // "holder.f".
            String fieldName = (field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) ? ((DynamicField) field).getUdfHolder().getName() + "." + field.getName() : field.getName();
            boolean isExcluded = excludedFields.contains(fieldName);
            if (!field.isStandaloneCRUD() && field.isCollection() && field.getTableName() != null && !isExcluded) {
                if (field.isDynamicField()) {
                    // Dynamic fields that share a table are fetched with one query per table. The
                    // first field met for a table builds that query, so its criteria are the only
                    // ones applied.
                    if (!tableVsQueryMap.containsKey(field.getTableName())) {
                        tableVsQueryMap.put(field.getTableName(), getSelectQueryForCollectionField(field, id));
                    }
                } else {
                    DataObject dobj = DataAccessUtil.getInstance().get(getSelectQueryForCollectionField(field, id));
                    parentDO.merge(dobj);
                }
            }
        }

        for (Map.Entry<String, SelectQuery> entry : tableVsQueryMap.entrySet()) {
            DataObject dobj = DataAccessUtil.getInstance().get(entry.getValue());
            // A large result is only logged. It is still merged in full.
            if (dobj.size(entry.getKey()) > 500) {
                LOGGER.log(Level.INFO, "The following table has more than 500 rows: {0} and has row count: {1}", new Object[]{entry.getKey(), dobj.size(entry.getKey())});
            }
            parentDO.merge(dobj);
        }
    }


    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        String tableName = field.getTableName();
        String colName = getReferringColumnName(field);
        // Scoping criteria, when present, is ANDed on, so rows must satisfy both.
        Criteria baseCriteria = new Criteria(Column.getColumn(tableName, colName), id, 0);
        Criteria criteria = getCriteriaForCollectionField(field, id);
        baseCriteria = (criteria != null) ? baseCriteria.and(criteria) : baseCriteria;
        SelectQuery query = new SelectQueryImpl(field.getTable());
        query.setCriteria(baseCriteria);
        // All columns of the field's table are selected.
        query.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
        return query;
    }

    /**
     * Returns null when the field has no meta id column, and then no scoping is applied.
     */
    public Criteria getScopingCriteriaForField(Field field) {
        String metaIdColumn = field.getMetaIdColumn();
        if (metaIdColumn != null) {
            return new Criteria(Column.getColumn(field.getTableName(), metaIdColumn), field.getId(), 0);
        }
        return null;
    }

    /**
     * Hook for subclasses. By default it only scopes by meta id and ignores id.
     */
    public Criteria getCriteriaForCollectionField(Field field, Long id) {
        return getScopingCriteriaForField(field);
    }

    private NavigationInfo getParentRefField(ParentField parentField) {
        APIRequest apiRequest = APIContext.getAPIRequest();

        if (!(apiRequest != null && apiRequest.navigationInfo != null)) {
            return null;
        }
        Entity cNavEntity = entity;
        // Walks from the request's level up through grandparents. cNavEntity holds the child at
        // each level, starting with this handler's entity, so a match needs both the parent and
        // the child to agree.
        for (NavigationInfo cInfo = apiRequest.navigationInfo; cInfo != null; cInfo = cInfo.getGrandParentInfo()) {
            if (Objects.equals(cInfo.getParentEntity(), parentField.getParentEntity()) && Objects.equals(cNavEntity, parentField.getEntity())) {
                return cInfo;
            }
            cNavEntity = cInfo.getParentEntity();
        }
        return null;
    }


    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        if (field.isDummyColumn() && !field.isParentField() && !field.isTranslatedPlaceHolder()) {
            throw new IllegalArgumentException(field + " is a dummy column");
        }

        Column c = null;
        if (field.isParentField()) {

            // A parent field only resolves when the request's navigation chain has a matching
            // level. Otherwise requireNonNull throws.
            Field relField = getRefRelationFieldForJoin(Objects.requireNonNull(getParentRefField((ParentField) field)).getRefField());

            String refColumn = ((PreDefaultEntityHandler) relField.getEntity().getHandlerInstance()).getReferringColumnName(relField);
            // The column is qualified with the PARENT_NAV_ prefixed table name rather than the
            // plain relation table name.
            c = Column.getColumn("PARENT_NAV_" + relField.getTableName(), refColumn);
        } else {
            c = getCriteriaColumnForField(field);
        }
        Entity refEntity = field.getRefEntity();
        // A criteria value on a single reference, or on a parent field, becomes a subquery of
        // matching ref entity ids. The ref handler adds the joins that the criteria's columns
        // need.
        if ((val instanceof Criteria) && refEntity != null && (field.isCollection() == false || field.isParentField())) {
            Field idField = EntityFields.getIdentifierField(refEntity);
            SelectQuery sq = getSubQueryForRefEntity(refEntity);
            sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            sq.setCriteria((Criteria) val);
            applyScopingOnSubQueryForField(sq);
            PreDefaultEntityHandler handler = ((PreDefaultEntityHandler) refEntity.getHandlerInstance());
            handler.addMissingJoins(sq);
            DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), sq);
            return (new Criteria(c, derivedCol, comparator));
        } else if (refEntity != null && field.isCollection()) {
            int joinComparator = 8;

            boolean isNewCollectionImpl = APIFrameworkUtil.isNewCriteriaImplEnabled(field.getEntity());

            Field idField = EntityFields.getIdentifierField(field.getEntity());
            Field refEntityIDField = EntityFields.getIdentifierField(refEntity);
            String refColumn = ((PreDefaultEntityHandler) field.getEntity().getHandlerInstance()).getReferringColumnName(field);
            String relationshipTable = field.getTableName();

            // Handle null value
            if (val == null && isNewCollectionImpl) {
                Criteria criteria = getCriteriaForCollectionField(field, null);
                SelectQuery sq = new SelectQueryImpl(field.getTable());
                sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
                Criteria notNullCriteria = new Criteria(Column.getColumn(field.getTableName(), refColumn), QueryConstants.NullComparators.IS_NOT_NULL);
                sq.setCriteria(notNullCriteria.and(criteria));
                DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);
                if (QueryComparator.isEmptyOperation(comparator)) {
                    return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, 9);
                } else {
                    return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, 8);
                }
            }

            int originalComparator = comparator;
            // New criteria implementation, multi select not equal to always negates the result
            if (isNewCollectionImpl && QueryComparator.isNotOperator(comparator)) {
                comparator = QueryComparator.getInverseOperator(comparator);
            }

            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(relationshipTable));
            subQuery.addSelectColumn(Column.getColumn(relationshipTable, refColumn));

            Criteria crit = null;
            if (val instanceof Criteria) {
                Criteria origCrit = (Criteria) val;
                // A compound criteria has no column of its own, so the column name is taken from
                // its right-hand part.
                String colName = origCrit.getColumn() == null ? origCrit.getRightCriteria().getColumn().getColumnName() : origCrit.getColumn().getColumnName();
                Field criteriaField = EntityFields.getFieldByColumnName(refEntity, colName);

                // A criteria on the ref entity's identifier is applied straight to the
                // relationship table's column, with no join to the ref entity.
                if (criteriaField != null && criteriaField.getName().equals(refEntityIDField.getName())) {
                    subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), origCrit.getValue(), origCrit.getComparator()));
                } else {
                    // Otherwise the ids of ref entities matching the criteria feed a second
                    // subquery. That one selects the referring column from the relationship table,
                    // ANDed with the collection criteria.
                    subQuery = getSubQueryForRefEntity(refEntity);
                    subQuery.setRange(null);
                    subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()));
                    PreDefaultEntityHandler refEntityHandler = ((PreDefaultEntityHandler) refEntity.getHandlerInstance());
                    refEntityHandler.addJoinToQuery(subQuery, criteriaField);
                    subQuery.setCriteria((Criteria) val);
                    PreDefaultEntityHandler handler = ((PreDefaultEntityHandler) refEntity.getHandlerInstance());
                    handler.addMissingJoins(subQuery);
                    applyScopingOnSubQueryForField(subQuery);
                    DerivedColumn derivedCol = new DerivedColumn(field.getColumnName(), subQuery);
                    crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), derivedCol, 8);

                    subQuery = new SelectQueryImpl(field.getTable());
                    subQuery.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
                    crit = crit.and(getCriteriaForCollectionField(field, null));
                    subQuery.setRange(null);
                    subQuery.setCriteria(crit);
                }
            } else if (val == null) {
                // With a null value, comparator 0 or 8 gives a join comparator of 9, and any other
                // gives 8.
                joinComparator = comparator != 0 && comparator != 8 ? 8 : 9;
                if (field.isDynamicField()) {
                    subQuery.setCriteria(new Criteria(c, null, 1));
                }
            } else {
                // A single value is wrapped in a one-element array, and arrays pass as they are.
                // The subquery always uses 8. The caller's comparator only picks the join
                // comparator: 1 or 9 switch it to 9.
                subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), val.getClass().isArray() ? val : new Object[]{val}, 8));
                if (comparator == 1 || comparator == 9) {
                    joinComparator = 9;
                }
            }
            applyScopingOnSubQueryForField(subQuery);
            DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
            if (isNewCollectionImpl && originalComparator != comparator) {
                joinComparator = 9;
            }
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, joinComparator);
        } else if (field.isCollection() && ExperimentalFeature.PRIMITIVE_COLLECTION_SEARCH.isEnabledForEntity(field.getEntity())) {
            Field idField = EntityFields.getIdentifierField(field.getEntity());
            SelectQuery subQuery = new SelectQueryImpl(new Table(idField.getTableName()));
            Join join = new Join(idField.getTableName(), field.getTableName(), new String[]{idField.getColumnName()}, new String[]{idField.getColumnName()}, 1);
            subQuery.addJoin(join);
            subQuery.setRange(null);
            subQuery.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            Criteria crit = getCriteriaForCollectionField(field, null);
            if (val instanceof Criteria) {
                subQuery.setCriteria(((Criteria) val).and(crit));
            } else {
                subQuery.setCriteria(new Criteria(c, val, comparator).and(crit));
            }
            DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), subQuery);
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), derivedCol, 8);
        }
        Criteria crit = new Criteria(c, val, comparator, false);
        // A nullable column compared with 1 or 9 also matches rows where it is null. This only
        // applies when the value itself is non-null and, for arrays, holds no null element. new
        // Object[]{"a", null} skips the OR.
        if (val != null && !checkForNullValue(val)) {
            if (field.isNullable()) {
                if (comparator == 1 || comparator == 9) {
                    crit = crit.or(new Criteria(c, null, 0));
                }
            }
        }

        return getAddtionalCriteria(crit, field);
    }

    /**
     * Hook for subclasses. It does nothing by default.
     */
    protected void applyScopingOnSubQueryForField(SelectQuery sq) throws Exception {
    }

    private boolean checkForNullValue(Object obj) {
        // Only Object[] is inspected. Primitive arrays and collections always count as holding no
        // null.
        if (obj instanceof Object[]) {
            return Arrays.stream((Object[]) obj).anyMatch(Objects::isNull);
        }
        return false;
    }

    public String getReferringColumnName(Field refField) throws Exception {
        Field idField = EntityFields.getIdentifierField(entity);
        Entity refEntity = refField.getRefEntity();
        if (refEntity != null && refField.getTableName() != null) {
            String referringColumn = null;
            // Precedence: the field's own template PK, then its UDF holder's, then the metadata
            // lookup. The method returns null when the field has no ref entity or no table.
            if (refField.getUdfTemplateTablePK() != null) {
                referringColumn = refField.getUdfTemplateTablePK();
            } else {
                if (refField instanceof DynamicField && ((DynamicField) refField).getUdfHolder() != null) {
                    referringColumn = ((DynamicField) refField).getUdfHolder().getUdfTemplateTablePK();
                }
            }
            if (referringColumn == null) {
                referringColumn = SDPMetaDataUtil.getReferringColumnName(idField.getTableName(), refField.getTableName(), refEntity);

            }
            return referringColumn;
        }
        return null;
    }

    protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
        PreDefaultEntityHandler refEntityHandler = (PreDefaultEntityHandler) refEntity.getHandlerInstance();
        SelectQuery subQuery;
        // Without dynamic table joins, every UDF holder is joined so criteria on UDF columns can
        // resolve.
        if (APIFrameworkUtil.isDynamicTableJoinAllowed(refEntity)) {
            subQuery = refEntityHandler.getSelectQueryWithRequiredFields(Collections.singletonList(refEntity.getIdentifierField()));
        } else {
            subQuery = refEntityHandler.getSelectQueryWithoutSelectColumns();
            List<Field> udfHolderFields = EntityFields.getUDFHolderFields(refEntity);
            for (Field field : udfHolderFields) {
                refEntityHandler.addJoinToQuery(subQuery, field);
            }
        }

        // The result is used only as a derived column, so sorting and range are dropped.
        List<SortColumn> scols = subQuery.getSortColumns();
        for (SortColumn sc : scols) {
            subQuery.removeSortColumn(sc);
        }
        subQuery.setRange(null);
        refEntityHandler.addMissingJoins(subQuery);
        return subQuery;
    }

    protected List<String> getFinalTablesForListView(List alreadyAddedTables) throws SDPAPIException {
        return APIFrameworkUtil.addNonCachedRefEntitiesTables(this.entity, alreadyAddedTables);
    }

    private Collection<Field> getRequiredFields(ListInfo input) {
        List<String> requiredFieldsAsString = input.getRequiredFields();
        if (requiredFieldsAsString != null && !requiredFieldsAsString.isEmpty()) {
            // LinkedHashSet keeps the request order and drops duplicate fields.
            Collection<Field> requiredFields = new LinkedHashSet<>(requiredFieldsAsString.size());
            Map<String, List<String>> refEntityNeededFieldsMap = new HashMap<>();
            for (String fieldName : requiredFieldsAsString) {
                // The limit of 2 splits only at the first dot, so "a.b.c" gives ["a", "b.c"]. A
                // UDF holder or group consumes the next segment, and what remains is the sub-field
                // of a ref entity.
                String[] fieldTokens = fieldName.split("\\.", 2);
                Field currentField = EntityFields.getFieldByName(entity, fieldTokens[0]);
                String currentFieldName = fieldTokens[0];
                if (currentField != null) {
                    if (fieldTokens.length == 2) {
                        if (currentField.isUDFFieldHolder()) {
                            fieldTokens = fieldTokens[1].split("\\.", 2);
                            currentField = UDFValueHandler.getDynamicField(currentField, fieldTokens[0]);
                            currentFieldName = currentFieldName + "." + fieldTokens[0];
                        } else if (currentField.isGroupHolder()) {
                            fieldTokens = fieldTokens[1].split("\\.", 2);
                            currentField = EntityFields.getFieldFromGroup(entity, currentField, fieldTokens[0]);
                            currentFieldName = currentFieldName + "." + fieldTokens[0];
                        }
                    }
                }
                // Unknown names, including unknown UDF or group members, are skipped without
                // error.
                if (currentField == null) {
                    continue;
                }
                requiredFields.add(currentField);
                Entity refEntity = currentField.getRefEntity();
                if (refEntity != null && fieldTokens.length == 2) {
                    // Partial field lists are keyed by the full name, e.g. "holder.f". The
                    // identifier's name goes in first when a list is created, so requesting "f.x"
                    // and "f.y" yields [identifier, "x", "y"]. Repeats are not added again.
                    List<String> refFields = refEntityNeededFieldsMap.getOrDefault(currentFieldName, new ArrayList<>());
                    if (refFields.isEmpty() && refEntity.getIdentifierField() != null) {
                        refFields.add(refEntity.getIdentifierField().getName());
                    }
                    if (!refFields.contains(fieldTokens[1])) {
                        refFields.add(fieldTokens[1]);
                    }
                    refEntityNeededFieldsMap.put(currentFieldName, refFields);
                }
            }
            // The map is stored even when empty. getPartialFieldsRequiredForField reads it back
            // through ListInfo.
            input.setRefEntityNeededPartialFields(refEntityNeededFieldsMap);
            return requiredFields;
        }
        return Collections.emptyList();
    }

    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        Collection<String> neededFields = input.getRequiredFields();
        if (neededFields == null || neededFields.isEmpty()) {
            List<Field> defaultFields = EntityFields.getDefaultFieldsForListView(this.entity);
            for (Field field : defaultFields) {
                addColumnInSelectQuery(query, field);
            }
        } else {
            Field idField = entity.getIdentifierField();
            if (idField != null) {
                addColumnInSelectQuery(query, idField);
            }
            Collection<Field> requiredFields = getRequiredFields(input);
            for (Field field : requiredFields) {
                if (field.isIdentifier()) continue;
                addColumnInSelectQuery(query, field);
            }
        }
    }

    protected void addColumnInSelectQuery(SelectQuery query, Field field) throws Exception {
        // A UDF holder expands into each of its dynamic fields. It returns before the list-view
        // check, so that check applies to each dynamic field, not to the holder.
        if (field.isUDFFieldHolder()) {
            for (Field udfField : UDFValueHandler.getDynamicFields(field).values()) {
                addColumnInSelectQuery(query, udfField);
            }
            return;
        }

        APIRequest apiRequest = APIContext.getAPIRequest();
        ListInfo listInfo = (apiRequest != null && apiRequest.inputData != null) ? apiRequest.inputData.listInfoObj : null;

        if (!field.isFieldForListView()) {
            return;
        }

        if (!field.isStandaloneCRUD()) {
            if (!field.isDummyColumn() || field.isParentField()) {
                String columnAlias = field.getName();
                addJoinToQuery(query, field);
                Entity refEntity = field.getRefEntity();
                String tableName = field.getTableName();

                List<Table> selTableList = query.getTableList();
                // The field's table may still be absent after addJoinToQuery. In that case it is
                // joined through a foreign key to a table already in the query.
                if (!selTableList.contains(Table.getTable(tableName))) {
                    ForeignKeyDefinition fkDefn = getSuitableFK(selTableList, tableName);
                    QueryConstructor.addJoin(query, tableName, fkDefn, true);
                }

                if (field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
                    columnAlias = ((DynamicField) field).getUdfHolder().getName() + "." + columnAlias;
                } else if (field.getGroup() != null) {
                    columnAlias = field.getGroup() + "." + columnAlias;
                }
                if (refEntity != null) {
                    List<String> requiredFieldsList = getPartialFieldsRequiredForField(field, listInfo);
                    // Ref entity columns are pulled in when that entity's data is not cached or
                    // specific sub-fields were requested. Otherwise only the referring column is
                    // selected under the alias.
                    if (("after".equals(field.getAddRefEntity()) && requiredFieldsList != null && apiRequest.requestPolicy.fromReport)
                            || !APIFrameworkUtil.isEntityDataCached(refEntity) || requiredFieldsList != null) {
                        addPartialDataColumnsForRefEntity(query, refEntity, field);
                    } else if (field.getTableName() != null && field.getColumnName() != null) {
                        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
                    }
                } else if (field.isSelfReferencing()) {
                    // A self-referencing field is aliased with an "#id" suffix, e.g. "f#id".
                    columnAlias = columnAlias + "#id";
                    query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
                } else {
                    if (field.getTableName() != null && field.getColumnName() != null) {
                        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName(), columnAlias));
                    }
                }
            }
        }
    }

    /**
     * Returns null when no partial fields were recorded or none were recorded for this field.
     */
    private List<String> getPartialFieldsRequiredForField(Field referringField, ListInfo listInfo) throws Exception {
        Map<String, List<String>> refEntityNeededPartialFields = listInfo != null ? listInfo.getRefEntityNeededPartialFields() : null;
        if (refEntityNeededPartialFields != null && !refEntityNeededPartialFields.isEmpty()) {
            String refFieldName = referringField.getName();
            // The key is built the same way as in getRequiredFields and the column alias below,
            // "holder.f" or "group.f". The three must stay in step or the partial-field lookup
            // misses.
            if (referringField.isDynamicField() && ((DynamicField) referringField).getUdfHolder() != null) {
                refFieldName = ((DynamicField) referringField).getUdfHolder().getName() + "." + refFieldName;
            } else if (referringField.getGroup() != null) {
                refFieldName = referringField.getGroup() + "." + refFieldName;
            }
            return refEntityNeededPartialFields.get(refFieldName);
        }
        return null;
    }
}
