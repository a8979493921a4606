/*
 * Wraps a persistence UniqueValueHolder so it also carries the Field whose overridden sequence
 * generates the value; the generator name and table name come from that field.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.sdpod.v3api.entity.Field;

public class SDPUniqueValueHolder extends UniqueValueHolder {
	private static final long serialVersionUID = -5791770358146344773L;

	private Field field;

	private SDPUniqueValueHolder(Field sequenceField){
		super();
		setGeneratorName(sequenceField.getSequenceName());
		setTableName(sequenceField.getTableName());
		setField(sequenceField);
	}

	public Field getField() {
		return field;
	}

	private void setField(Field field) {
		this.field = field;
	}

	/**
	 * Shows the value in brackets when one is set, followed by the superclass hash code.
	 */
	public String toString() {
		StringBuilder uvhValue = new StringBuilder();
		if (getValue() != null) {
			uvhValue.append("[").append((Object) getValue()).append("]SDPUVH@").append(super.hashCode());
		} else {
			uvhValue.append("SDPUVH@").append(super.hashCode());
		}
		return uvhValue.toString();
	}

	/**
	 * Returns null for a null field or one whose sequence is not overridden, so callers must check
	 * the result.
	 */
	public static SDPUniqueValueHolder getNewSDPUniqueValueHolder(Field sequenceField) {
		if(sequenceField != null && sequenceField.isSequenceOverrided()) {
			return new SDPUniqueValueHolder(sequenceField);
		}
		return null;
	}
}
