/*
 * Parses the aggregation part of a list request into at most two grouping fields, each stored as
 * an `AggregateField` keyed by field name. A plain grouping field comes from each entry of
 * "aggregated_on", and a time-series field comes from an optional "timespan" object. The
 * constructor handles timespan first, so the time field takes the first slot in the
 * insertion-ordered map and `getRequiredFields` returns it first. Each parsed section is also
 * written back into the inherited list-info JSON. When the request gives no row_count, the row
 * count defaults to 3000. `TimeUnit` clamps the end of a span to a per-unit maximum window and
 * supplies a default label format.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Query;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AggregateInfo extends ListInfo {

    private static final String FUNC_SEPARATOR = ":";
    private static final String TIMESPAN = "timespan";
    private static final String AGGREGATED_ON = "aggregated_on";
    private static final String FIELD = "field";
    private static final String FORMAT = "format";
    private static final String FROM = "from";
    private static final String TO = "to";
    private static final String ROW_COUNT = "row_count";
    /**
     * Keyed by field name in insertion order; `addAggregateField` caps it at two entries.
     */
    private final Map<String, AggregateField> aggregateFields = new LinkedHashMap<>();
    private final Map<String, AggregateField> fieldNameMap = new LinkedHashMap<>();

    public AggregateInfo(){
        this.row_count = 3000;
    }

    public AggregateInfo(JSONObject inputJSON) throws SDPAPIException {
        super(inputJSON);
        if(inputJSON.has(TIMESPAN)){
            processTimeSpan(inputJSON.getJSONObject(TIMESPAN));
        }
        if(inputJSON.has(AGGREGATED_ON)){
            processAggregatedOn(inputJSON.getJSONArray(AGGREGATED_ON));
        }
        // An explicit row_count from the request is kept as the parent parsed it; only a missing
        // one is replaced.
        if(!inputJSON.has(ROW_COUNT)) {
            setRowCount(3000);
        }
    }

    public static AggregateInfo getInstance(InputData inputData) throws SDPAPIException {
        return new AggregateInfo(inputData.getListInfoJSON());
    }

    public Map<String, AggregateField> getAggregateFields() {
        return aggregateFields;
    }

    public Map<String, AggregateField> getFieldNameMap() {
        return fieldNameMap;
    }

    public void setAggregatedOn(JSONArray aggregated_on) throws SDPAPIException {
        processAggregatedOn(aggregated_on);
    }
    public void setTimespan(JSONObject timespan) throws SDPAPIException {
        processTimeSpan(timespan);
    }

    public JSONObject getAggregateInfo(){
        return this.list_infoJSON;
    }
    @Override
    public List<String> getRequiredFields() {
        return new ArrayList<>(aggregateFields.keySet());
    }

    /**
     * The size check runs before `put`. A third distinct field throws 4001 naming the key. A
     * repeated key replaces the earlier entry while fewer than two fields are stored, but with two
     * already stored even a repeat throws.
     */
    private void addAggregateField(String key, AggregateField value) throws SDPAPIException {
        if(aggregateFields.size() < 2) {
            aggregateFields.put(key, value);
        } else {
            throw new SDPAPIException(4001, Collections.singletonList(key));
        }
    }

    /**
     * Every entry becomes a plain field with no time bounds. The array is stored back unchanged,
     * even if a later entry throws partway through.
     */
    private void processAggregatedOn(JSONArray aggregatedOnArray) throws SDPAPIException {
            AggregateField aggregateField ;
            for (int i = 0; i < aggregatedOnArray.length(); i++) {
                aggregateField = new AggregateField(aggregatedOnArray.getString(i), false);
                addAggregateField(aggregatedOnArray.getString(i),aggregateField);
            }
        this.list_infoJSON.put(AGGREGATED_ON, aggregatedOnArray);
    }

    private void processTimeSpan(JSONObject timeseries) throws SDPAPIException {
        AggregateField aggregateField ;
        // The field is "name:unit". For example, "created_time:month" gives the unit `MONTH` and
        // the field "created_time". Without a colon the whole string is read as the unit, and then
        // cutting out the name fails.
        String tField  = timeseries.getString(FIELD);
        int idx = tField.indexOf(FUNC_SEPARATOR);
        String function = tField.substring(idx+1);
        TimeUnit timeUnit = TimeUnit.getTimeUnit(function);
        tField = tField.substring(0,idx);
        Long fromTime = timeseries.getLong(FROM);
        // The end is clamped to the start plus the unit's window. A MONTH span asked for three
        // years ends 24 months after its start.
        Long toTime   = timeUnit.getAppropriateTime(fromTime, timeseries.getLong(TO));
        String unitFormat = timeseries.optString(FORMAT, timeUnit.getUnitFormat());
        // After the clamp, `toTime` can fall below `fromTime` only when the requested end was
        // already before the start.
        if(fromTime > toTime) {
            throw new SDPAPIException(4001, Arrays.asList(FROM, TO));
        }
        aggregateField  = new AggregateField(tField, fromTime, toTime, unitFormat, timeUnit, true);
        addAggregateField(tField, aggregateField);
        this.list_infoJSON.put(TIMESPAN, timeseries);
    }

    /**
     * Treats a full page as a sign that more rows exist. For example, with a range of 100 objects,
     * 100 rows come back as 99 rows and `hasMoreRows` true, while 40 rows are kept with false. It
     * trims `resultObj` in place and updates the passed `aggregateInfo`, not necessarily this one.
     */
    protected void setMetricsResponse(AggregateInfo aggregateInfo, List<Object[]> resultObj, Query query) {
        boolean hasMoreRows = false;
        int limit = query.getRange().getNumberOfObjects();
        int listLength = resultObj.size();
        if(listLength == limit) {
            hasMoreRows = true;
            resultObj.remove(listLength - 1);
            listLength = listLength - 1;
        }
        aggregateInfo.setHasMoreRows(hasMoreRows);
        aggregateInfo.setRowCount(listLength);
    }

    /**
     * Immutable description of one grouping field; a plain field has null time bounds, format and
     * unit.
     */
    public static class AggregateField{
        private final String field;
        private final Long fromTime;
        private final Long toTime;
        private final String unitFormat;
        private final TimeUnit timeUnit;

        private final Boolean isTimeSeries;

        public AggregateField(String field, Boolean isTimeSeries){
            this.field = field;
            this.isTimeSeries = isTimeSeries;
            fromTime=null;
            toTime= null;
            unitFormat = null;
            timeUnit=null;
        }

        public AggregateField(String field, Long fromTime, Long toTime, String unitFormat, TimeUnit timeUnit, Boolean isTimeSeries){
            this.field = field;
            this.fromTime = fromTime;
            this.toTime = toTime;
            this.unitFormat = unitFormat;
            this.timeUnit = timeUnit;
            this.isTimeSeries = isTimeSeries;
        }

        public String getField() {
            return field;
        }
        public Long getFrom() {
            return fromTime;
        }
        public Long getTo() {
            return toTime;
        }
        public String getUnitFormat() { return unitFormat; }
        public TimeUnit getTimeUnit() { return timeUnit; }
        public Boolean isTimeSeries(){ return isTimeSeries; }

        /**
         * Only valid for time-series fields, because a plain field's null unit throws
         * `NullPointerException` here.
         */
        public String getFunction(){
            return timeUnit.name().toLowerCase();
        }
    }

    /**
     * Each unit caps a span at its own window: 60 minutes, 48 hours, 180 days, 53 weeks, 24 months
     * or 10 years.
     */
    public enum TimeUnit {
        MINUTE("MMM dd, yyyy HH:mm"){
            @Override
            public Long getAppropriateTime(Long fromTime, Long toTime) {
                return addTimeLimit(Calendar.MINUTE,60,fromTime,toTime);
            }
        },
        HOUR("MMM dd, yyyy HH:mm"){//48 Hours
            @Override
            public Long getAppropriateTime(Long fromTime, Long toTime) {
                return addTimeLimit(Calendar.HOUR_OF_DAY,48,fromTime,toTime);
            }
        },
        DATE("dd.MM.yyyy") {
            @Override
            public Long getAppropriateTime(Long fromTime, Long toTime) {
                return addTimeLimit(Calendar.DAY_OF_MONTH,180,fromTime,toTime);
            }
        },
        WEEK("w yyyy") {
            @Override
            public Long getAppropriateTime(Long fromTime, Long toTime) {
                return addTimeLimit(Calendar.WEEK_OF_YEAR,53,fromTime,toTime);
            }
        },
        MONTH("MMM yyyy") {
            @Override
            public Long getAppropriateTime(Long fromTime, Long toTime) {
                return addTimeLimit(Calendar.MONTH,24,fromTime,toTime);
            }
        },
        YEAR("yyyy") {
            @Override
            public Long getAppropriateTime(Long fromTime, Long toTime) {
                return addTimeLimit(Calendar.YEAR,10,fromTime,toTime);
            }
        }
        ;
        private final String unitFormat;

        TimeUnit(String unitFormat){
            this.unitFormat = unitFormat;
        }
        public String getUnitFormat() {
            return unitFormat;
        }
        public abstract Long getAppropriateTime(Long fromTime, Long toTime);

        /**
         * Parses the value with this unit's default pattern and re-renders it with the given
         * pattern. A value that does not match the default pattern throws a `ParseException`.
         */
        public Object formatConverstion(String format, Object value) throws Exception{
            Date dob =new SimpleDateFormat(unitFormat).parse((String) value);
            return new SimpleDateFormat(format).format(dob);
        }

        protected Long addTimeLimit(int field,int amount, Long fromTime, Long toTime){
            // Uses the default time zone and calendar, so month and year steps follow real
            // calendar lengths rather than fixed millisecond counts.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(fromTime);
            calendar.add(field,amount);
            return Math.min(calendar.getTimeInMillis(), toTime);
        }

        /**
         * Matching ignores case, and any failure, including null input, is reported as 4001.
         */
        public static TimeUnit getTimeUnit(String input) throws SDPAPIException {
            try {
                return valueOf(input.toUpperCase());
            }catch (Exception e){
                 throw new SDPAPIException(4001,"Incorrect Unit for Timespan data");
            }
        }
    }
}
