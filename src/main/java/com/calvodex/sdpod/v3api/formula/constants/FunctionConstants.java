/*
 * Catalogues the built-in formula functions as enum constants, each fixing a display name, a
 * result class, an arity and a per-position parameter type taken from the Parameter factories. A
 * static map keyed by display name is filled once from values() during class initialisation and
 * backs both fromName and getEnums. Category sets group the constants for numeric, date, string,
 * boolean and aggregate use, and NEW_DATETIME, NOW and IF belong to none of them.
 */
package com.calvodex.sdpod.v3api.formula.constants;

import com.calvodex.sdpod.v3api.formula.function.Parameter;
import com.calvodex.sdpod.v3api.formula.function.Type;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public enum FunctionConstants implements Function {
    /**
     * Arguments are display name, return class, arity, then one Type per parameter. In every
     * constant the arity equals the number of Type arguments, so keep the two in step when adding
     * a constant: ROUND, for example, declares 2 and passes two Number types.
     */
    ABS("Abs",Double.class,1,Parameter.Number()),
    CEIL("Ceil",Double.class,1,Parameter.Number()),
    FLOOR("Floor",Double.class,1,Parameter.Number()),
    ROUND("Round",Double.class,2,Parameter.Number(),Parameter.Number()),
    NEW_DATETIME("New_DateTime",ZonedDateTime.class,3,Parameter.Number(),Parameter.Number(),Parameter.Number()),
    DATETIME_ADD("DateTime_Add",ZonedDateTime.class,3,Parameter.DateTypes(),Parameter.Number(),Parameter.String()),
    DATETIME_SUB("DateTime_Sub",ZonedDateTime.class,3, Parameter.DateTypes(),Parameter.Number(),Parameter.String()),
    DATETIME_BETWEEN("DateTime_Between",Long.class,3,Parameter.DateTypes(),Parameter.DateTypes(),Parameter.String()),
    DATE_FORMAT("Date_Format",String.class,2,Parameter.DateTypes(),Parameter.String()),
    /**
     * Zero arity with no Type arguments leaves parametersType as an empty array, not null.
     */
    NOW("Now",ZonedDateTime.class,0),
    CONCAT("Concat",String.class,2,Parameter.String(),Parameter.String()),
    LENGTH("Length",Long.class,1,Parameter.String()),
    LOWER("Lower",String.class,1,Parameter.String()),
    UPPER("Upper",String.class,1,Parameter.String()),
    REPLACE("Replace",String.class,3,Parameter.String(),Parameter.String(),Parameter.String()),
    REVERSE("Reverse",String.class,1,Parameter.String()),
    EQUAL("Equal",Boolean.class,2,Parameter.String(),Parameter.String()),
    SUBSTRING("Substring",String.class,3,Parameter.String(),Parameter.Number(),Parameter.Number()),
    TRIM("Trim",String.class,1,Parameter.String()),
    AND("And",Boolean.class,2,Parameter.Boolean(),Parameter.Boolean()),
    OR("Or",Boolean.class,2,Parameter.Boolean(),Parameter.Boolean()),
    NOT("Not",Boolean.class,1,Parameter.Boolean()),
    /**
     * IF's return class is Object and both of its branches are Generic parameters, so this table
     * does not fix its result type.
     */
    IF("If",Object.class,3,Parameter.Boolean(),Parameter.Generic(),Parameter.Generic()),
    /**
     * COUNT takes only the collection and a Boolean, while SUM, AVG, MAX and MIN each add a third
     * Generic parameter.
     */
    COUNT("Count",Double.class,2,Parameter.Collection(),Parameter.Boolean()),
    SUM("Sum",Double.class,3,Parameter.Collection(),Parameter.Boolean(),Parameter.Generic()),
    AVG("Avg",Double.class,3,Parameter.Collection(),Parameter.Boolean(),Parameter.Generic()),
    MAX("Max",Double.class,3,Parameter.Collection(),Parameter.Boolean(),Parameter.Generic()),
    MIN("Min",Double.class,3,Parameter.Collection(),Parameter.Boolean(),Parameter.Generic());
    private final String name;
    private final int arity;
    private final Type[] parametersType;
    private final Class<?> returnType;

    /**
     * The parameter order differs from the Function getters: the return class comes before the
     * arity here.
     */
    private FunctionConstants(String name, Class<?> returnType, int arity, Type... parametersType) {
        this.name = name;
        this.arity = arity;
        this.returnType = returnType;
        this.parametersType = parametersType;
    }

    public String getName() {
        return this.name;
    }

    public int getArity() {
        return this.arity;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes the parameter types
     * for every user of the constant.
     */
    public Type[] getParametersType() {
        return this.parametersType;
    }

    public Class<?> getReturnType() {
        return this.returnType;
    }

    public Object execute(Object... args) throws Exception {
        return null;
    }

    /**
     * Keyed by display name such as "DateTime_Add", not by constant name, and written only in the
     * static block below.
     */
    private static final Map<String, FunctionConstants> NAME_MAP = new ConcurrentHashMap<>();

    // Static initializer block to populate the map
    static {
        // All enum constants exist before this block runs, so values() is complete; two constants
        // sharing a display name would leave only the later one in the map.
        for (FunctionConstants fc : FunctionConstants.values()) {
            NAME_MAP.put(fc.getName(), fc);
        }
    }

    // Static method to find the enum by name
    public static FunctionConstants fromName(String name) {
        // The lookup is exact and case-sensitive: "Abs" resolves to ABS, but "ABS" falls through
        // to the exception, and a null name makes ConcurrentHashMap.get throw NullPointerException
        // instead.
        FunctionConstants fc = NAME_MAP.get(name);
        if (fc != null) {
            return fc;
        }
        throw new IllegalArgumentException("No enum constant with name " + name);
    }

    /**
     * Returns the names of all available formula functions.
     */
    public static Set<String> getEnums() {
        // The view tracks the live key set, but nothing writes the map after class initialisation,
        // so it holds the display names of all constants.
        return Collections.unmodifiableSet(NAME_MAP.keySet());
    }

    // Grouped sets of functions by category
    public static final Set<FunctionConstants> NUMERIC_FUNCTIONS =
            Set.of(ABS, CEIL, FLOOR, ROUND);

    /**
     * Like the other category sets, this one is built with Set.of, so it is immutable and would
     * fail class initialisation if a constant were listed twice.
     */
    public static final Set<FunctionConstants> DATE_FUNCTIONS =
            Set.of(DATE_FORMAT, DATETIME_ADD, DATETIME_SUB, DATETIME_BETWEEN);

    public static final Set<FunctionConstants> STRING_FUNCTIONS =
            Set.of(CONCAT, LENGTH, LOWER, UPPER, REPLACE, REVERSE, EQUAL, SUBSTRING, TRIM);

    public static final Set<FunctionConstants> BOOLEAN_FUNCTIONS =
            Set.of(AND, OR, NOT);

    public static final Set<FunctionConstants> AGGREGATE_FUNCTIONS =
            Set.of(COUNT, SUM, AVG, MAX, MIN);

}
