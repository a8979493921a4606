/*
 * Wraps the persistence services from the API interface implementation: writes, deletes and schema
 * changes go to the primary Persistence, while reads go to the read-only persistence, or to the
 * secondary database's persistence when the framework allows secondary reads. Checked failures
 * while getting either service are wrapped in DataAccessException, which itself is passed through
 * unchanged. The add and update overloads with convertAlias move rows recorded under alias table
 * names onto their original table names before the write, then put the caller's alias rows back
 * into the returned object; the two steps share a per-call holder map, so
 * convertAliasedRowToNormal runs before revertToOriginalRows.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class DataAccessUtil {

    /**
     * Created eagerly, so getInstance returns this one instance on every call.
     */
    private static final DataAccessUtil DATA_ACCESS_UTIL = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return DATA_ACCESS_UTIL;
    }

    private Persistence getPersistence() throws DataAccessException {
        try {
            return ApiInterfaceUtil.getApiInterfaceImpl().getPersistence();
        } catch (DataAccessException de) {
            throw de;
        } catch (Exception de) {
            throw new DataAccessException(de);
        }
    }

    private ReadOnlyPersistence getReadOnlyPersistence() throws DataAccessException {
        try {
            // The secondary-read check is made on each read call, so the choice follows the
            // current request.
            if (APIFrameworkUtil.isReadSupportedFromSecondaryDB()) {
                return ApiInterfaceUtil.getApiInterfaceImpl().getSecondaryDBPersistence();
            }
            return ApiInterfaceUtil.getApiInterfaceImpl().getReadOnlyPersistence();
        } catch (DataAccessException de) {
            throw de;
        } catch (Exception de) {
            throw new DataAccessException(de);
        }
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return getPersistence().add(dataObject);
    }

    public DataObject constructDataObject() throws DataAccessException {
        return getPersistence().constructDataObject();
    }

    public void delete(Criteria condition) throws DataAccessException {
        getPersistence().delete(condition);
    }

    public void delete(Row row) throws DataAccessException {
        getPersistence().delete(row);
    }

    public DataObject get(String tableName, Row instance) throws DataAccessException {
        return getReadOnlyPersistence().get(tableName, instance);
    }

    public DataObject get(List tableNames, Criteria condition) throws DataAccessException {
        return getReadOnlyPersistence().get(tableNames, condition);
    }

    public DataObject get(String tableName, List instances) throws DataAccessException {
        return getReadOnlyPersistence().get(tableName, instances);
    }

    public DataObject get(String tableName, Criteria condition) throws DataAccessException {
        return getReadOnlyPersistence().get(tableName, condition);
    }

    public DataObject get(SelectQuery condition) throws DataAccessException {
        return getReadOnlyPersistence().get(condition);
    }

    public DataObject getForPersonality(String personalyName, Criteria condition) throws DataAccessException {
        return getReadOnlyPersistence().getForPersonality(personalyName, condition);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        // Same as update with convertAlias false, so no alias handling takes place.
        return update(dataObject, false);
    }

    public int update(UpdateQuery updateQuery) throws DataAccessException {
        return getPersistence().update(updateQuery);
    }

    public List getDominantPersonalities(Row instance) throws DataAccessException {
        return DataAccess.getDominantPersonalities(instance);
    }

    public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        return getPersistence().fillGeneratedValues(dataObject);
    }

    public void dropTables(String moduleName) throws DataAccessException, SQLException {
        getPersistence().dropTables(moduleName);
    }

    public void createTables(String moduleName) throws DataAccessException, SQLException {
        getPersistence().createTables(moduleName);
    }

    public void createTables(List tables) throws DataAccessException, SQLException {
        getPersistence().createTables(tables);
    }

    public void createTable(String moduleName, TableDefinition tableDefinition) throws DataAccessException, SQLException {
        getPersistence().createTable(moduleName, tableDefinition);
    }

    public void alterTable(AlterTableQuery alterTableQuery) throws DataAccessException, SQLException {
        getPersistence().alterTable(alterTableQuery);
    }

    public void dropTable(String tableName) throws DataAccessException, SQLException {
        getPersistence().dropTable(tableName);
    }

    public void addDataDictionary(DataDictionary dataDictionary) throws DataAccessException {
        DataAccess.addDataDictionary(dataDictionary);
    }

    public void delete(DeleteQuery dq) throws DataAccessException {
        getPersistence().delete(dq);
    }

    public DataObject add(DataObject dataObject, boolean convertAlias) throws DataAccessException {
        HashMap<String, Object> tempValueHolder = new HashMap<>();
        if (convertAlias) {
            // The cast requires a WritableDataObject whenever convertAlias is true.
            convertAliasedRowToNormal((WritableDataObject) dataObject, tempValueHolder);
        }
        dataObject = getPersistence().add(dataObject);
        // If conversion found no alias rows the holder stays empty and revertToOriginalRows leaves
        // the result untouched.
        if (convertAlias) {
            revertToOriginalRows(dataObject, tempValueHolder);
        }
        return dataObject;
    }

    public DataObject update(DataObject dataObject, boolean convertAlias) throws DataAccessException {
        HashMap<String, Object> tempValueHolder = new HashMap<>();
        if (convertAlias) {
            convertAliasedRowToNormal((WritableDataObject) dataObject, tempValueHolder);
        }
        dataObject = getPersistence().update(dataObject);
        if (convertAlias) {
            revertToOriginalRows(dataObject, tempValueHolder);
        }
        return dataObject;
    }

    private void convertAliasedRowToNormal(WritableDataObject dataObject, Map<String, Object> tempValueHolder) throws DataAccessException {
        //this is taking the tables which are aliased, from the dataObjects for each operation
        // insert update and delete
        //then its creating a aliasRowDO which is then merged with the @dataObject
        // then the old row is deleted!

        Collection<String> tableAliases = new LinkedHashSet<>((Collection<String>) Optional.ofNullable(dataObject.getModifiedTables()).orElse(Collections.emptyList()));
        // Keeps only names for which getOrigTableName returns a different name, that is, the alias
        // tables; the LinkedHashSet drops duplicates and keeps their order.
        tableAliases.removeIf(tableName -> Objects.equals(tableName, dataObject.getOrigTableName(tableName)));
        if (!tableAliases.isEmpty()) {
            Map<Row, Row> updatedRows = new HashMap<>();
            Map<Row, Row> deletedRows = new HashMap<>();
            Map<Row, Row> addedRows = new HashMap<>();
            WritableDataObject aliasRowsDO = (WritableDataObject) DataAccessUtil.getInstance().constructDataObject();
            for (String tableAlias : tableAliases) {
//                Update rows are recreated in both inserted and updated rows
                Iterator<Row> rows = dataObject.getUpdatedRows(tableAlias);
                while (rows.hasNext()) {
                    Row oldRow = rows.next();
                    // The copy under the original table name starts from the row's original
                    // values, giving the state that existed before the change; the same holds for
                    // deleted rows below.
                    Row newRow = new Row(oldRow.getOriginalTableName());
                    newRow.setAll(oldRow.getOriginalValues());
                    aliasRowsDO.addRow(newRow);
                    updatedRows.put(oldRow, newRow);
                }
                rows = dataObject.getDeletedRows(tableAlias);
                while (rows.hasNext()) {
                    Row oldRow = rows.next();
                    Row newRow = new Row(oldRow.getOriginalTableName());
                    newRow.setAll(oldRow.getOriginalValues());
                    aliasRowsDO.addRow(newRow);
                    deletedRows.put(oldRow, newRow);
                }
            }
            // Placed between the loops so it affects only the update and delete copies added so
            // far; the copies of added rows are added after it and keep their own operation.
            aliasRowsDO.clearOperations();
            for (String tableAlias : tableAliases) {
                Iterator<Row> rows = dataObject.getAddedRows(tableAlias);
                while (rows.hasNext()) {
                    Row oldRow = rows.next();
                    Row newRow = new Row(oldRow.getOriginalTableName());
                    // Added rows use their current values, since they have no earlier state.
                    newRow.setAll(oldRow.getValues());
                    aliasRowsDO.addRow(newRow);
                    addedRows.put(oldRow, newRow);
                }
            }
            for (Map.Entry<Row, Row> addedRowEntry : addedRows.entrySet()) {
                Row oldRow = addedRowEntry.getKey();
                // The alias-table added rows leave the caller's object; their copies in
                // aliasRowsDO come back in through merge below.
                dataObject.deleteRow(oldRow);
            }
            for (Map.Entry<Row, Row> updatedRowEntry : updatedRows.entrySet()) {
                Row oldRow = updatedRowEntry.getKey();
                Row newRow = updatedRowEntry.getValue();
                // The copy, which held the original values, now takes the current values and is
                // marked updated, so the write sees a change from old to new values on the
                // original table.
                newRow.setAll(oldRow.getValues());
                aliasRowsDO.updateRow(newRow);
                dataObject.deleteRow(oldRow);
            }
            for (Map.Entry<Row, Row> deletedRowEntry : deletedRows.entrySet()) {
                Row oldRow = deletedRowEntry.getKey();
                Row newRow = deletedRowEntry.getValue();
                // Each delete copy is marked deleted on the original table and the alias row is
                // removed from the caller's object.
                aliasRowsDO.deleteRow(newRow);
                dataObject.deleteRow(oldRow);
            }
            if (!aliasRowsDO.isEmpty()) {
                dataObject.merge(aliasRowsDO);
                Map<Row, Row> changedRows = new HashMap<>();
                changedRows.putAll(updatedRows);
                changedRows.putAll(addedRows);
                for (Map.Entry<Row, Row> changedRowEntry : changedRows.entrySet()) {
                    Row newRow = changedRowEntry.getValue();

                    // After merge each entry points at the row instance held in dataObject rather
                    // than the copy made above.
                    newRow = dataObject.findRow(newRow);
                    changedRowEntry.setValue(newRow);
                }
                // Drops any pending actions listed under an alias table name, so persistence
                // does not act on the alias table.
                for (String tableAlias : tableAliases) {
                    Optional.ofNullable(dataObject.getActionsFor("insert")).ifPresent(actions -> actions.remove(tableAlias));
                    Optional.ofNullable(dataObject.getActionsFor("update")).ifPresent(actions -> actions.remove(tableAlias));
                    Optional.ofNullable(dataObject.getActionsFor("delete")).ifPresent(actions -> actions.remove(tableAlias));
                }
                // Deleted rows are not stored here, so only updated and added alias rows are
                // restored after the write.
                tempValueHolder.put("__OrigToAliasRows", changedRows);
            }
        }
    }

    private void revertToOriginalRows(DataObject dataObject, Map<String, Object> tempValueHolder) throws DataAccessException {
        // the alias row map is stored in tempValueHolder under the key "__OrigToAliasRows"
        Map<Row, Row> changedRows = (Map<Row, Row>) tempValueHolder.get("__OrigToAliasRows");

        // here we are checking if the value for that key is not null and its not empty
        if (changedRows != null && !changedRows.isEmpty()) {

            // its a kind of check for the dataObject to see whether its a writable DO or not
            if (!(dataObject instanceof WritableDataObject)) {
                // Thrown only when there are rows to restore; with nothing to restore any
                // DataObject is returned unchanged.
                throw new DataAccessException("cannot able to change Alias row because DO is not writable DO");
            }
            // Each pair swaps the original-table row back out for the caller's alias row; the
            // operations recorded by these swaps are cleared afterwards.
            for (Map.Entry<Row, Row> changedRowEntry : changedRows.entrySet()) {
//                Row old is added in add rows,so overwritten with new rows (row operation changed and the old one is removed)
                Row aliasRow = changedRowEntry.getKey();
                Row nonAliasRow = changedRowEntry.getValue();
                // Get the row from dataObject which was modified
                nonAliasRow = dataObject.findRow(nonAliasRow);
                // Whatever values the returned object holds for that row are copied into the
                // caller's alias row before the rows are swapped.
                aliasRow.setAll(nonAliasRow.getValues());
                dataObject.deleteRowIgnoreFK(nonAliasRow);
                dataObject.addRow(aliasRow);
            }
            ((WritableDataObject) dataObject).clearOperations();
        }
    }
}
