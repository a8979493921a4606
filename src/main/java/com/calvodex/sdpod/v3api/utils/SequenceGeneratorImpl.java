/*
 * Hands out sequence values through the platform Counter, keyed by a context-specific name that
 * the API interface derives from the stored name. Static helpers read, advance, move or remove
 * such sequences. init must run before nextValue or getCurrentValue, because both resolve the name
 * set there. updateSequenceValue moves the stored batch end in SeqGenState with a guarded update,
 * retries when another writer changed it, and fails once the column already holds values at or
 * past the requested one.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.SequenceGenerator;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Counter;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceException;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SequenceGeneratorImpl implements SequenceGenerator {

    /**
     * Base name given to init; every use maps it to a context-specific name before touching the
     * counter or SeqGenState.
     */
    protected String name;

    private static final Logger LOGGER = Logger.getLogger(SequenceGeneratorImpl.class.getName());

    @Override
    public void cleanup() throws PersistenceException {
    }

    @Override
    public void init(String name) throws PersistenceException {
        this.name = name;
    }

    @Override
    public Object nextValue() {
        // The name is resolved on each call rather than in init, so the context current at call
        // time decides which counter is advanced.
        String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
        try {
            return Counter.nextValue(seqName);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, e, () -> String.format("Exception in getting next value for sequence: %s", seqName));
            // Failures are logged and turned into null, so callers get no exception and must check
            // for a missing value.
            return null;
        }
    }

    @Override
    public void remove() throws PersistenceException {
    }

    @Override
    public Object setValue(Object value) throws DataAccessException {
        return value;
    }

    /**
     * Moves the sequence so its stored batch end sits one below nextValue, but only while the
     * column's largest stored value is below nextValue; that value is the greater of the table
     * maximum and the handler's own maximum. Example: nextValue 100 with max 40 stores 99. With
     * nextValue 50 and max 60 the loop is skipped and SDPAPIException 4001 is thrown carrying
     * max_in_db 60.
     */
    protected static long updateSequenceValue(Field field, long nextValue) throws Exception {
        String jsonSeqName = field.getSequenceName();
        String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(jsonSeqName);
        LOGGER.log(Level.INFO, "Updating the sequence value for {0} to : {1}", new Object[] {seqName, nextValue});
        boolean updated = false;
        SelectQuery query = new SelectQueryImpl(Table.getTable(field.getTableName()));
        query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()).maximum());
        long fieldValue = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
        AbstractEntityHandler handler = (AbstractEntityHandler) field.getEntity().getHandlerInstance();
        fieldValue = Math.max(fieldValue, handler.getMaxSequenceValueInDB(field));
        long valueToUpdate = nextValue - 1;
        // At most five attempts. A failed guarded update re-reads the maximum, so a concurrent
        // insert that reaches nextValue ends the loop and leads to the exception below.
        for (int i = 0; i < 5 && fieldValue < nextValue && !updated; i++) {
            // When no SeqGenState row exists, the counter is queried with valueToUpdate as its
            // initial value; if it reports that value, the sequence counts as already in place.
            long currentValue = getCurrentSequenceValue(jsonSeqName, valueToUpdate);
            if (currentValue == valueToUpdate) {
                updated = true;
            } else {
                UpdateQuery updateQuery = new UpdateQueryImpl("SeqGenState");
                // Compare-and-set: the update matches only while CURRENTBATCHEND still equals the
                // value just read, so a change by another writer in between makes it affect zero
                // rows instead of being overwritten.
                Criteria crit = new Criteria(Column.getColumn("SeqGenState", "SEQNAME"),
                                             seqName, QueryConstants.EQUAL);
                crit = crit.and(new Criteria(Column.getColumn("SeqGenState", "CURRENTBATCHEND"),
                                             currentValue, QueryConstants.EQUAL));
                updateQuery.setCriteria(crit);
                updateQuery.setUpdateColumn("CURRENTBATCHEND", valueToUpdate);
                int status = DataAccessUtil.getInstance().update(updateQuery);
                // Exactly one row means this attempt won; any other count triggers a fresh read of
                // both maxima before retrying.
                if (status == 1) {
                    updated = true;
                    LOGGER.log(Level.FINE, "Sequence value set successfully to : {0}", valueToUpdate);
                } else {
                    fieldValue = DButilities.getInstance().executeAndGetCountFromDB(query, 1);
                    fieldValue = Math.max(fieldValue, handler.getMaxSequenceValueInDB(field));
                }
            }
        }
        if (!updated) {
            LOGGER.log(Level.SEVERE, "Unable to update the sequence value to : {0}", nextValue);
            JSONObject msgObj = new JSONObject();
            msgObj.put("max_in_db", fieldValue);
            throw new SDPAPIException(4001, field.getName(), msgObj);
        }
        return nextValue;
    }

    /**
     * Takes index 2 of the first SeqGenState row for the resolved name as a Long; with no row it
     * falls back to the counter, passing initValue when one is given.
     */
    protected static long getCurrentSequenceValue(String name, Long initValue) throws Exception {
        String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
        DataObject seqDO = DataAccessUtil.getInstance().get("SeqGenState", new Criteria(Column.getColumn("SeqGenState",
                                                                                                         "SEQNAME"),
                                                                                        seqName, QueryConstants.EQUAL));
        long currentValue;
        if (!seqDO.isEmpty()) {
            currentValue = (Long) seqDO.getFirstValue("SeqGenState", 2);
        } else {
            if (initValue != null) {
                currentValue = Counter.currentValue(seqName, initValue);
            } else {
                currentValue = Counter.currentValue(seqName);
            }
        }
        return currentValue;
    }

    /**
     * Advances the counter for the resolved name, passing initValue only when it is not null.
     */
    protected static long getNextSequenceValue(String name, Long initValue) throws Exception {
        String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
        long nextVal;
        if (initValue != null) {
            nextVal = Counter.nextValue(seqName, initValue);
        } else {
            nextVal = Counter.nextValue(seqName);
        }
        return nextVal;
    }

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Object getCurrentValue() {
        try {
            // A null initValue means no seed is passed if the row is missing; any failure is
            // logged and returned as null.
            return getCurrentSequenceValue(name, null);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex, () -> String.format("Exception in getting current value for field :%s", name));
            return null;
        }
    }

    @Override
    public Object getMaxValue() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public Object getStartValue() {
        return null;
    }

    @Override
    public void renameTo(String newName) throws PersistenceException {
    }

    /**
     * Removes the counter stored under the resolved, context-specific name.
     */
    protected static void removeSequenceGenerator(String name) throws Exception {
        String seqName = ApiInterfaceUtil.getApiInterfaceImpl().getContextSpecificSequenceName(name);
        Counter.remove(seqName);
    }
}
