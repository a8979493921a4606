/*
 * String tags that name formula value types, and labels that group formula functions into
 * categories, all plain public constants.
 */
package com.calvodex.sdpod.v3api.formula.constants;

public final class TypeConstants {
    public static final String STRING_TYPE="STRING", NUMBER_TYPE="NUMBER",DATE_TYPE="DATE",DATETIME_TYPE="DATETIME",BOOLEAN_TYPE="BOOLEAN",COLLECTION_TYPE="COLLECTION",ANY_TYPE="ANY",GENERIC_TYPE="GENERIC";
    //Formula related
    public static final String NUMERIC_CATEGORY="Numeric",DATE_TIME_CATEGORY="DateTime",STRING_CATEGORY="String",LOGICAL_CATEGORY="Logical",AGGREGATE_CATEGORY="Aggregate";
}
