package com.calvodex.sdpod.v3api.formula.util;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;

/**
 * Utility class for date-related calculations and operations.
 * 
 * <p>This class provides methods for parsing, formatting, and manipulating dates
 * with various time units and across different time zones. All operations 
 * ensure proper handling of time zones and provide robust error handling.</p>
 *
 * <p><strong>Thread Safety:</strong> This class is thread-safe as it contains
 * only static methods and immutable fields.</p>
 * 
 * <p><strong>Date Unit Constants:</strong></p>
 * <ul>
 *   <li><strong>SECONDS:</strong> Second-precision time units</li>
 *   <li><strong>MINUTES:</strong> Minute-precision time units</li>
 *   <li><strong>HOURS:</strong> Hour-precision time units</li>
 *   <li><strong>DAYS:</strong> Day-precision time units</li>
 *   <li><strong>WEEKS:</strong> Week-precision time units</li>
 *   <li><strong>MONTHS:</strong> Month-precision time units</li>
 *   <li><strong>YEARS:</strong> Year-precision time units</li>
 * </ul>
 *
 * <p><strong>Supported Operations:</strong></p>
 * <ul>
 *   <li><strong>Date Parsing:</strong> Multiple input types (string, epoch milliseconds, LocalDate, LocalDateTime, ZonedDateTime)</li>
 *   <li><strong>Date Arithmetic:</strong> Addition and subtraction with various units</li>
 *   <li><strong>Date Comparison:</strong> Calculating differences between dates</li>
 *   <li><strong>Date Construction:</strong> Building dates from component parts</li>
 *   <li><strong>Date Formatting:</strong> Converting to string with custom patterns</li>
 * </ul>
 */
public class DateUtil {
    
    // region Constants
    
    /** Minimum numeric value accepted as epoch milliseconds */
    private static final BigDecimal EPOCH_THRESHOLD = new BigDecimal("1000000000");

    // endregion
    
    // region Enums
    
    /**
     * Represents the various units of time used in date calculations.
     * Each enum value maps to both a ChronoUnit for date arithmetic
     * and optionally to a ChronoField for field access.
     */
    public enum DateConstants {
        // region Time Units
        SECONDS(ChronoUnit.SECONDS, ChronoField.SECOND_OF_MINUTE),
        MINUTES(ChronoUnit.MINUTES, ChronoField.MINUTE_OF_HOUR),
        HOURS(ChronoUnit.HOURS, ChronoField.HOUR_OF_DAY),
        /**
         * DAYS maps to DAY_OF_YEAR; validateInterval does not use that field's value range as a
         * limit on a day amount.
         */
        DAYS(ChronoUnit.DAYS, ChronoField.DAY_OF_YEAR),
        /**
         * WEEKS has no ChronoField; validateInterval limits it to 5200 weeks either way.
         */
        WEEKS(ChronoUnit.WEEKS, null),
        MONTHS(ChronoUnit.MONTHS, ChronoField.MONTH_OF_YEAR),
        YEARS(ChronoUnit.YEARS, ChronoField.YEAR);
        // endregion
        
        // region Fields
        /** The ChronoUnit for date arithmetic operations */
        private final ChronoUnit chronoUnit;
        
        /** The ChronoField for field-specific operations (null if not applicable) */
        private final ChronoField chronoField;
        // endregion
        
        // region Constructor
        /**
         * Constructor for DateConstants enum values.
         *
         * @param chronoUnit The ChronoUnit for date arithmetic
         * @param chronoField The ChronoField for field access, or null if not applicable
         */
        DateConstants(ChronoUnit chronoUnit, ChronoField chronoField) {
            this.chronoUnit = chronoUnit;
            this.chronoField = chronoField;
        }
        // endregion
        
        // region Getters
        /**
         * Gets the ChronoUnit for this date unit.
         *
         * @return The corresponding ChronoUnit
         */
        public ChronoUnit getChronoUnit() {
            return chronoUnit;
        }
        
        /**
         * Gets the ChronoField for this date unit.
         *
         * @return The corresponding ChronoField, or null if not applicable
         */
        public ChronoField getChronoField() {
            return chronoField;
        }
        // endregion
    }
    
    // endregion
    
    /**
     * Parses various input types into a ZonedDateTime with the specified zone ID.
     * 
     * <p>Supports parsing from multiple input types:</p>
     * <ul>
     *   <li><strong>String:</strong> Various date formats including ISO and custom patterns</li>
     *   <li><strong>Number:</strong> Epoch milliseconds</li>
     *   <li><strong>LocalDate:</strong> Date-only objects (converted to start of day)</li>
     *   <li><strong>ZonedDateTime:</strong> Existing zoned date-time (converted to new zone)</li>
     *   <li><strong>LocalDateTime:</strong> Local date-time (placed in the given zone)</li>
     * </ul>
     *
     * @param dateInput The input object to parse into a date
     * @param zoneId The zone ID to use for the resulting date
     * @return A ZonedDateTime representing the parsed date
     * @throws IllegalArgumentException if the input is invalid or unsupported
     */
    public static ZonedDateTime parseDate(Object dateInput, ZoneId zoneId) throws IllegalArgumentException {
        // Validate arguments
        if (dateInput == null || zoneId == null) {
            throw new IllegalArgumentException("Date input or zone ID cannot be null");
        }
        
        // Handle string input
        if (dateInput instanceof String dateString) {
            // A string with no zone or offset is read as wall-clock time in zoneId. The first
            // formatter that yields an instant wins, so "2023-01-01 12:34:56" matches the
            // space-separated pattern before any ISO form is tried.
            try {
                // Try various date formats in order of preference
                DateTimeFormatter[] formatters = {
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(zoneId),
                    DateTimeFormatter.ISO_DATE_TIME.withZone(zoneId),  // Handles 2023-01-01T12:34:56
                    DateTimeFormatter.ISO_INSTANT.withZone(zoneId),    // Handles 2023-01-01T12:34:56Z
                    new DateTimeFormatterBuilder().append(DateTimeFormatter.ISO_DATE)
                        .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
                        .toFormatter().withResolverStyle(ResolverStyle.STRICT).withZone(zoneId)
                  };
                                
                // Try each formatter until one succeeds
                for (DateTimeFormatter formatter : formatters) {
                    // This catches every exception, not only parse errors. A formatter that parses
                    // but cannot produce an Instant also moves on to the next one.
                    try {
                        Instant instant = Instant.from(formatter.parse(dateString));
                        return ZonedDateTime.ofInstant(instant, zoneId);
                    } catch (Exception e) {
                        // Try next formatter
                    }
                }
                
                // This is the only DateTimeParseException the outer catch ever sees, because each
                // formatter's failure is swallowed above. It leaves the method as an
                // IllegalArgumentException that carries the input text.
                throw new DateTimeParseException("Failed to parse date string with any supported format", dateString, 0);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException(String.format("Invalid date string format: %s", dateString), e);
            }
        }
        
        // Handle numeric timestamp input (epoch millis)
        if (dateInput instanceof Number) {
            long epochMillis;
            if (dateInput instanceof BigDecimal) {
                // longValueExact throws ArithmeticException, not IllegalArgumentException, for a
                // fractional BigDecimal or one outside long range. For example, 1700000000000.5 is
                // refused here instead of being truncated.
                epochMillis = ((BigDecimal) dateInput).longValueExact();
            } else {
                // Other Number types are truncated toward zero, so a Double holding
                // 1700000000000.9 becomes 1700000000000.
                epochMillis = ((Number) dateInput).longValue();
            }
            
            // Accept only values at or above the threshold as epoch milliseconds
            if (epochMillis >= EPOCH_THRESHOLD.longValue()) {
                // The threshold of 1,000,000,000 ms is 1970-01-12T13:46:40Z. Anything smaller,
                // including zero and every negative value, is rejected below.
                Instant instant = Instant.ofEpochMilli(epochMillis);
                return ZonedDateTime.ofInstant(instant, zoneId);
            } 
            
            // Values below the threshold are rejected
            throw new IllegalArgumentException(
                String.format("Invalid epoch milliseconds value: %s", epochMillis));
        }
        
        // Handle LocalDate input
        if (dateInput instanceof LocalDate) {
            // If midnight falls in a daylight-saving gap in this zone, atStartOfDay returns the
            // first valid time of that day, not 00:00.
            return ((LocalDate) dateInput).atStartOfDay(zoneId);
        }
        
        // Handle ZonedDateTime input
        if (dateInput instanceof ZonedDateTime) {
            // This keeps the same instant and changes only the zone, so the wall-clock fields can
            // differ from the input's.
            return ((ZonedDateTime) dateInput).withZoneSameInstant(zoneId);
        }
        
        // Handle LocalDateTime input
        if (dateInput instanceof LocalDateTime) {
            // The zone is attached without shifting the fields. A time inside a daylight-saving
            // gap moves forward by the gap length, and one in an overlap takes the earlier offset.
            return ((LocalDateTime) dateInput).atZone(zoneId);
        }
        
        throw new IllegalArgumentException(String.format("Unsupported date input type: %s", dateInput.getClass().getName()));
    }
    
    /**
     * Adjusts a date by adding or subtracting a specified interval and time unit.
     * 
     * <p>This is a common implementation used by both dateAdd and dateSub methods,
     * differing only in whether the interval is added or subtracted.</p>
     *
     * @param dateInput The input date to adjust
     * @param interval The amount to add or subtract
     * @param intervalType The type of time interval (SECONDS, MINUTES, etc.)
     * @param zoneId The time zone for the operation
     * @param isAdd True to add the interval, false to subtract
     * @return The adjusted date
     * @throws IllegalArgumentException if interval type is invalid or result is out of range
     */
    private static ZonedDateTime adjustDate(Object dateInput, Number interval, String intervalType, ZoneId zoneId, boolean isAdd) {
        // Parse input date
        ZonedDateTime date = parseDate(dateInput, zoneId);
                
        // Get amount as a long value
        long amount = interval.longValue();
        
        // Convert intervalType to DateConstants enum
        DateConstants unit;
        // The amount is already truncated by longValue, so 2.9 becomes 2. The date is parsed
        // first, so a bad date is reported before a bad unit name.
        try {
            // valueOf is case-sensitive, so "days" fails. A null intervalType throws a
            // NullPointerException, which this catch does not convert.
            unit = DateConstants.valueOf(intervalType);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("Invalid interval type: %s", intervalType));
        }
        
        // Validate interval range and prevent overflow
        DateUtil.validateInterval(amount, unit);
        
        // Add or subtract based on the isAdd flag
        try {
            return isAdd ? date.plus(amount, unit.getChronoUnit()) : 
                           date.minus(amount, unit.getChronoUnit());
        } catch (DateTimeException | ArithmeticException e) {
            throw new IllegalArgumentException(String.format("Interval value out of range for %s : %s", unit, amount), e);
        }
    }
    
    /**
     * Adds a specified interval to a date and returns the resulting date.
     *
     * @param dateInput The input date to add the interval to
     * @param interval The amount to add
     * @param intervalType The type of time interval (SECONDS, MINUTES, etc.)
     * @param zoneId The time zone for the operation
     * @return A ZonedDateTime representing the resulting date
     * @throws IllegalArgumentException if interval type is invalid or result is out of range
     */
    public static ZonedDateTime dateAdd(Object dateInput, Number interval, String intervalType, ZoneId zoneId) {
        // Day-based units and larger keep the local time and clamp to month end: 2024-01-31 plus 1
        // MONTHS is 2024-02-29. HOURS and smaller move the instant, so the local hour can shift
        // across a daylight-saving change.
        return adjustDate(dateInput, interval, intervalType, zoneId, true);
    }
    
    /**
     * Subtracts a specified interval from a date and returns the resulting date.
     *
     * @param dateInput The input date to subtract the interval from
     * @param interval The amount to subtract
     * @param intervalType The type of time interval (SECONDS, MINUTES, etc.)
     * @param zoneId The time zone for the operation
     * @return A ZonedDateTime representing the resulting date
     * @throws IllegalArgumentException if interval type is invalid or parsing fails
     */
    public static ZonedDateTime dateSub(Object dateInput, Number interval, String intervalType, ZoneId zoneId) {
        // Subtraction clamps the same way: 2024-03-31 minus 1 MONTHS is 2024-02-29.
        return adjustDate(dateInput, interval, intervalType, zoneId, false);
    }
    
    /**
     * Calculates the difference between two dates in the specified unit of time.
     * 
     * <p>Both dates are parsed using the provided timezone. The order of dates
     * affects the sign of the result: date2 - date1.</p>
     *
     * @param date1 The first date to compare
     * @param date2 The second date to compare
     * @param unit The unit of time for the result (SECONDS, MINUTES, etc.)
     * @param zoneId The timezone to use for the calculation
     * @return Time difference in the requested unit (date2 - date1)
     * @throws IllegalArgumentException for invalid input dates or unit
     */
    public static long dateDiff(Object date1, Object date2, String unit, ZoneId zoneId) {
        // Parse input dates
        ZonedDateTime zonedDate1 = parseDate(date1, zoneId);
        // Parse failures of either date leave before the try, as parseDate's own
        // IllegalArgumentException.
        ZonedDateTime zonedDate2 = parseDate(date2, zoneId);
        
        // between truncates toward zero, so 23 hours 59 minutes is 0 DAYS. Swapping date1 and
        // date2 flips the sign.
        try {
            // Calculate difference using the appropriate ChronoUnit
            return DateUtil.getChronoUnit(unit).between(zonedDate1, zonedDate2);
        } catch (Exception e) {
            // This also catches getChronoUnit's error for an unknown unit and rewraps it, keeping
            // only the message and not the cause.
            throw new IllegalArgumentException(String.format("Error calculating time difference: %s", e.getMessage()));
        }
    }
    
    /**
     * Creates a ZonedDateTime from year, month, day and optional time components.
     * 
     * <p>Null values for time components are defaulted to zero.</p>
     *
     * @param year Year component (BigDecimal)
     * @param month Month component (BigDecimal)
     * @param day Day component (BigDecimal)
     * @param hour Hour component or null (BigDecimal)
     * @param minute Minute component or null (BigDecimal)
     * @param second Second component or null (BigDecimal)
     * @param millisecond Optional millisecond component in milliseconds (will be converted to nanoseconds)
     * @param zoneId The timezone to use
     * @return ZonedDateTime constructed from the provided components
     * @throws IllegalArgumentException if invalid date or time values provided
     */
    public static ZonedDateTime newDateTime(Object year, Object month, Object day, 
                                           Object hour, Object minute, Object second, Object millisecond, 
                                           ZoneId zoneId) {
        // A component that is not a BigDecimal throws ClassCastException, and a null year, month
        // or day throws NullPointerException. Neither is a DateTimeException, so both escape
        // unwrapped.
        try {
            // Extract values from BigDecimal objects
            int yearValue = ((java.math.BigDecimal) year).intValue();
            // intValue drops any fraction, so a month of 2.7 is read as 2.
            int monthValue = ((java.math.BigDecimal) month).intValue();
            int dayValue = ((java.math.BigDecimal) day).intValue();
            
            // Handle null time components with default values (0)
            int hourValue = hour != null ? ((java.math.BigDecimal) hour).intValue() : 0;
            int minuteValue = minute != null ? ((java.math.BigDecimal) minute).intValue() : 0;
            // Missing time parts default to 0, so omitting all four gives midnight. A millisecond
            // of 250 becomes 250,000,000 ns below; only 0 to 999 fit the nanosecond range.
            int secondValue = second != null ? ((java.math.BigDecimal) second).intValue() : 0;
            
            // Handle millisecond component - convert to nanoseconds for ZonedDateTime
            // 1 millisecond = 1,000,000 nanoseconds
            int nanosValue = millisecond != null ? ((java.math.BigDecimal) millisecond).intValue() * 1_000_000 : 0;
            
            // Create ZonedDateTime from components
            return ZonedDateTime.of(yearValue, monthValue, dayValue, 
                                   hourValue, minuteValue, secondValue, nanosValue, zoneId);
        } catch (DateTimeException e) {
            // Impossible values such as 2023-02-30 or hour 24 arrive here from ZonedDateTime.of.
            throw new IllegalArgumentException(String.format("Invalid date or time values: %s", e.getMessage()));
        }
    }

    /**
     * Gets the ChronoUnit corresponding to a date unit string.
     *
     * @param unit The date unit as a DateConstants name (SECONDS, MINUTES, HOURS, DAYS, WEEKS, MONTHS, YEARS)
     * @return The corresponding ChronoUnit
     * @throws IllegalArgumentException for unsupported units
     */
    public static ChronoUnit getChronoUnit(String unit) {
        // The name must match a DateConstants constant exactly, in upper case. A null unit throws
        // a NullPointerException, which this catch does not convert.
        try {
            // Get the corresponding ChronoUnit directly from DateConstants
            return DateConstants.valueOf(unit).getChronoUnit();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("Unsupported date unit: %s", unit));
        }
    }

    /**
     * Validates that an interval value is within acceptable range for the given time unit.
     * Uses the YEAR field range for YEARS; other units are limited by the supported date range.
     *
     * @param interval The interval value to validate
     * @param unit The type of time interval (SECONDS, MINUTES, etc.)
     * @throws IllegalArgumentException if interval is outside the acceptable range
     */
    private static void validateInterval(long interval, DateConstants unit) {
        // YEARS is checked against the YEAR field's value range, -999,999,999 to 999,999,999.
        // Other units are limited only when the result leaves the supported date range.
        boolean isValid = true;
        
        // For WEEKS, which doesn't have a corresponding ChronoField,
        // use a custom validation based on the number of weeks in ±100 years
        if (unit == DateConstants.WEEKS) {
            // 5200 is 52 weeks times 100 years, allowed in either direction.
            isValid = Math.abs(interval) <= 5200; // Maximum weeks in ±100 years
        } else if (unit == DateConstants.YEARS) {
            // Use the YEAR field range as the limit for a number of years
            isValid = unit.getChronoField().range().isValidIntValue(interval);
        }
        
        // If the interval is outside the valid range, throw an exception
        if (!isValid) {
            throw new IllegalArgumentException(String.format("Interval value out of range for %s : %s", unit, interval));
        }
    }
    
    /**
     * Formats a date/time value as a string using the provided format pattern and timezone.
     *
     * @param dateTime The date/time value to format (any input accepted by parseDate) 
     * @param formatPattern The DateTimeFormatter pattern to use for formatting
     * @param zoneId The timezone to use for formatting
     * @return The formatted date/time string
     * @throws IllegalArgumentException for invalid inputs
     */
    public static String formatDateTime(Object dateTime, String formatPattern, ZoneId zoneId) {
        // Check for null inputs
        if (dateTime == null || formatPattern == null || zoneId == null) {
            throw new IllegalArgumentException("Date, format or zone ID cannot be null");
        }
        
        try {
            // Parse the date object to get a ZonedDateTime
            // Use our centralized parseDate method which handles all formats consistently
            ZonedDateTime zonedDateTime = DateUtil.parseDate(dateTime, zoneId);
            
            // Create a formatter with the given format pattern and timezone
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatPattern)
                                                         .withZone(zoneId);
            
            // Format the date time using the specified format in the specified timezone
            return formatter.format(zonedDateTime);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(String.format("Invalid date format pattern: %s", e.getMessage()));
        } catch (Exception e) {
            // Every failure inside, including parseDate's IllegalArgumentException and a bad
            // pattern from ofPattern, is rewrapped here with only its message kept.
            throw new IllegalArgumentException(String.format("Error formatting date: %s", e.getMessage()));
        }
    }
}
