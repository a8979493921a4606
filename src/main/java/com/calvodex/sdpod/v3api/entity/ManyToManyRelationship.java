/*
 * Models an entity whose records are rows of one mapping table. The constructor flags every
 * instance as a relation entity. The table name is read from the fields. When no unique list is
 * configured, a row's identity falls back to its reference fields. DefaultRelationshipHandler
 * builds its queries and keys from these two methods.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A relationship between two entities kept in a mapping table, one row per pair. Its fields are
 * the references to both sides, all mapped to that table; it has no identifier field.
 */
public class ManyToManyRelationship extends Entity {

	protected ManyToManyRelationship(String name, String path, String handler, String personalityName, List<String> listenerClasses) {
		super(name, path, handler, personalityName, listenerClasses);
		isrelationEntity = true;
	}

	/**
	 * The mapping table: the table of the first field stored in one.
	 */
	public String getTableName() {
		// Fields are checked in getFields order, so the first field with a table decides. When no
		// field has a table the result is null.
		for (Field field : getFields()) {
			if (field.getTableName() != null) {
				return field.getTableName();
			}
		}
		return null;
	}

	/**
	 * Without an explicit "unique" list, a relationship row is identified by its references.
	 */
	@Override
	public List<Field> getCombinedUniqueFields() {
		List<Field> uniqueFields = super.getCombinedUniqueFields();
		// A fresh list is built on every call. For example, fields owner, tag and note, where only
		// owner and tag reference entities, give [owner, tag].
		if (uniqueFields == null) {
			uniqueFields = new ArrayList<>();
			for (Field field : getFields()) {
				if (field.getRefEntityName() != null) {
					uniqueFields.add(field);
				}
			}
		}
		return uniqueFields;
	}
}
