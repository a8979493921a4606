/*
 * Converts field values for storage and gives the placeholder for a missing value by type name.
 * valueOf passes the value to the field's own FieldType. getDefaultValue upper-cases the name and
 * maps the enum constant to a boxed zero, false or an empty string.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * Static helpers over the field type names; the type constants themselves are {@link FieldType}.
 */
public final class FieldTypes {

	private FieldTypes() {
	}

	/**
	 * Converts an API value into the value to store, through the field's type. A field without a
	 * type keeps the value as given.
	 */
	public static Object valueOf(Field field, Object value) throws Exception {
		// A field with a null type gets no conversion, so the caller receives the same object
		// back, null included.
		FieldType fieldType = field.getFieldType();
		if (fieldType == null) {
			return value;
		}
		return fieldType.valueOf(field, value);
	}

	/**
	 * The value that stands in for a missing value of the given type name: 0 for numbers and
	 * number-stored dates, false for booleans, "" for text. Other and unknown types give null.
	 */
	public static Object getDefaultValue(String type) {
		if (type == null) {
			return null;
		}
		FieldType fieldType;
		try {
			// Upper-casing first lets "int" and "Int" both find INT. A name that matches no
			// constant throws, and that is reported as null rather than as an error.
			fieldType = FieldType.valueOf(type.toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
		switch (fieldType) {
			// INT yields an Integer while the date and sequence types yield a Long, so equals
			// against a stored value of the other boxed type is false.
			case INT:
				return 0;
			case LONG:
			case DATE:
			case DATETIME:
			case TIMEDIFF:
			case SEQUENCE_NUMBER:
				return 0L;
			case FLOAT:
			case DOUBLE:
			case COST:
				return 0.0d;
			case BOOLEAN:
				return false;
			case STRING:
			case HTML:
			case EMAIL:
			case PASSWORD:
			case COLOR:
			case IP_ADDRESS:
			case I18N_STRING:
				return "";
			default:
				return null;
		}
	}
}
