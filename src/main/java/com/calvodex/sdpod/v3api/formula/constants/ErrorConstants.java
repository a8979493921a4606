/*
 * Enumerates the formula error kinds, each paired with a fixed human-readable message that
 * getMessage returns; FieldExp raises NOSUCH_FIELDLABEL and NOT_SUPPORTED through
 * Validator.ValidatorError.
 */
package com.calvodex.sdpod.v3api.formula.constants;

public enum ErrorConstants {
    GENERIC_ERROR("Unknown Error"),
    SUCCESS("Success"),
    INCORRECT_NO_OF_PARAM("Incorrect Number of Parameters"),
    INCORRECT_DATA_TYPE_OF_PARAM("Incorrect data type of parameter"),
    INCORRECT_RETURN_TYPE("Incorrect return type provided"),
    NOSUCH_FIELDLABEL("No such field exists"),


    //Parsing Errors
    MISSING_QUOTES("Missing quotes"),
    MISSING_BRACES("Missing braces"),
    NO_DOUBLE_QUOTES("No double quotes"),

    //Execution errors
    INCORRECT_PARAM("Incorrect usage of Parameter"),
    MAX_FUNCTION_CALLS_REACHED("Maximum function calls reached"),
    INVALID_DATE_FORMAT("Invalid date format"),
    INCORRECT_FUNCTION("Incorrect function"),
    INCOMPATIBLE_COMPARISON_TYPES("Incompatible comparison types"),
    UNAVAILABILITY_OF_DATA("Unable to process data"),
    NOT_SUPPORTED("Unsupported");
    /**
     * The message text is set once per constant by the constructor and is package-private, so code
     * in the same package can also read it directly.
     */
    final String message;

    ErrorConstants(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
