/*
 * Answers questions about an entity's fields: lookup by name, column, dotted path or type, and
 * lists of fields that share a property. Most property lists come from the private FieldProperty
 * enum, which either filters the entity's declared fields with a per-constant predicate or builds
 * the list itself. The result is stored through EntityMetaDataHolder under the constant's name,
 * and each later call reads that store before computing. Name lookups fall back from declared
 * fields to dynamic fields reached through UDF holder fields (via UDFValueHandler) and then to
 * parent fields.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Get fields of Entity.
 */
public class EntityFields {

    /**
     * Used where expanding a UDF holder into its dynamic fields throws; the failure is logged and
     * the lookup carries on.
     */
    protected static final Logger LOGGER = Logger.getLogger(EntityFields.class.getName());

    public static List<Field> getFields(Entity entity) {
        return entity.getFields();
    }

    /**
     * Builds one parent field for each entity that uses this entity as standalone, in the order
     * that collection yields them, into a fresh list on every call.
     */
    public static List<Field> getParentFields(Entity entity) {
        List<Field> fields = new ArrayList<>();
        for (Entity parentEntity : entity.getEntitiesThatUseMeAsStandalone()) {
            fields.add(ParentField.getParentField(entity, parentEntity));
        }
        return fields;
    }

    public static Map<String, Field> getFieldMap(Entity entity) {
        return entity.getFieldMap();
    }

    /**
     * A stored list counts as present even when empty; only null means the property has not been
     * computed yet.
     */
    private static boolean hasEntityFieldProperty(Entity entity, String property) {
        List<Field> fields = EntityMetaDataHolder.getFromFieldPropertyMap(entity, property);
        if(fields == null) {
            return false;
        }
        return true;
    }

    private static List<Field> getEntityFieldsForProperty(Entity entity, String property) {
        return EntityMetaDataHolder.getFromFieldPropertyMap(entity, property);
    }

    private static void putEntityFieldProperty(Entity entity, String property, List<Field> fields) {
        EntityMetaDataHolder.addToFieldPropertyMap(entity, property, fields);
    }

    /**
     * Scans the parent's declared fields in order and returns the first one that both references
     * the child entity and is a collection. Single-valued references to the child are skipped, and
     * null means no match.
     */
    public static Field getCollectionFieldFromParentEntity(Entity childEntity, Entity parentEntity) {
        List<Field> fields = getFields(parentEntity);        
        for (Field field : fields) {
            if (field.getRefEntity() != null && field.getRefEntity().equals(childEntity)) {
            	if (field.isCollection()) {
            		 return field;
            	}
            }
        }
        return null;
    }

    /**
     * Unlike getCollectionFieldFromParentEntity, this returns the first reference to entity2
     * whether or not it is a collection. It returns null at once when entity1 disables
     * relationship fields.
     */
    @Deprecated
    public static Field getRelationshipField(Entity entity1, Entity entity2) {
        if (!entity1.disableRelationshipField()) {
            List<Field> fields = getFields(entity1);
            for (Field field : fields) {
                Entity refEntity = field.getRefEntity();
                if (refEntity != null && refEntity.equals(entity2)) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Lookup order is: declared field, then a dynamic field from each UDF holder in holder order
     * (the first hit wins), then a parent field with that name. The result is null only when all
     * three miss.
     */
    public static Field getFieldByName(Entity entity, String fieldName) {
    	Field field = entity.getFieldByName(fieldName);
    	if(field == null) {
    		List<Field> fields = getUDFHolderFields(entity);
    		Field dynamicField = null;
    		for(Field tempField : fields) {
    			dynamicField = UDFValueHandler.getDynamicField(tempField, fieldName);
    			if(dynamicField != null) {
    				return dynamicField;
    			}
    		}
    	}
        // Still null here only when the declared lookup failed and no holder produced a dynamic
        // field, because a dynamic hit returns early.
        if (field == null) {
            field = ParentField.getParentField(entity, fieldName);
        }

        return field;
    }

    /**
     * Fields are checked in declaration order, and each UDF holder is expanded in place. A dynamic
     * field in an earlier holder therefore wins over a later declared field with the same column.
     * A dummy column is never matched directly, but if it is a holder its dynamic fields are still
     * searched. columnName must not be null, since equals is called on it.
     */
    public static Field getFieldByColumnName(Entity entity, String columnName) {
        List<Field> fields = getFields(entity);
        for (Field field : fields) {
            if (!field.isDummyColumn() && columnName.equals(field.getColumnName())) {
                return field;
            }
            if (field.isUDFFieldHolder()) {
                try {
                    // A null map or a thrown exception only skips this holder; the scan goes on
                    // with the next declared field.
                    Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                    if (udfFields == null) {
                        continue;
                    }
                    for (Field udf : udfFields.values()) {
                        if (columnName.equals(udf.getColumnName())) {
                            return udf;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Builds a fresh map on every call from the cached GROUP list, so callers may change the map
     * without touching the cache, though the Field objects are shared. Order within each list
     * follows declaration order. For example, a(g), b(g), c(h) gives {g:[a,b], h:[c]}.
     */
    public static HashMap<String, ArrayList<Field>> getGroupFieldsWithGroupName(Entity entity) {
        List<Field> fieldGroups = getFieldsToBeGrouped(entity);
        HashMap<String, ArrayList<Field>> toRet = new HashMap();
        for (Field field : fieldGroups) {
            String group = field.getGroup();
            // A new list is started when the group key is missing or mapped to null; otherwise the
            // field is appended to the existing list.
            if (!(toRet.containsKey(group) && toRet.get(group) != null)) {
                ArrayList<Field> temp = new ArrayList();
                temp.add(field);
                toRet.put(group, temp);
            } else {
                toRet.get(group).add(field);
            }
        }
        return toRet;
    }

    /**
     * The holder's own name is used as the group key, so member fields are expected to report that
     * name from getGroup.
     */
    public static Field getFieldFromGroup(Entity entity, Field groupField, String fieldName) {
        return getFieldFromGroup(entity, groupField.getName(), fieldName);
    }

    /**
     * Rebuilds the whole group map for each call, then scans the named group linearly. It returns
     * null if the group or the member is absent.
     */
    public static Field getFieldFromGroup(Entity entity, String groupFieldName, String fieldName) {
        List<Field> fields = getGroupFieldsWithGroupName(entity).get(groupFieldName);
        if (fields == null) {
            return null;
        }
        for (Field field : fields) {
            if (fieldName.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the depends-on names that match no field name in addedFields, keeping their order
     * and any duplicates. For example, ["a","b"] against added [a] gives ["b"].
     */
    private static List<String> getUnAddedDependsOnField(JSONArray dependsOnField, List<Field> addedFields) {
        List<String> nonAddedFields = new ArrayList<String>();
        boolean isDependsOnAdded = false;
        for (int i = 0; i < dependsOnField.length(); i++) {
            isDependsOnAdded = false;
            for (int j = 0; j < addedFields.size(); j++) {
                if (dependsOnField.getString(i).equals(addedFields.get(j).getName())) {
                    isDependsOnAdded = true;
                    break;
                }
            }
            if (!isDependsOnAdded) {
                nonAddedFields.add(dependsOnField.getString(i));
            }
        }
        return nonAddedFields;
    }

    /**
     * Adds a field if it is not already present, then recursively adds its missing reference-type
     * dependencies so that they land before it. With insertPosn -1 or an empty list the field is
     * appended; otherwise it goes to index size-1-insertPosn. Trace: [p] plus f at -1 gives [p,f];
     * f's dependency d at 0 goes to index 1, giving [p,d,f]; d's dependency e at 1 goes to index
     * 3-1-1=1, giving [p,e,d,f].
     */
    private static void addRefFieldToList(List<Field> refEntityFields, Field field, Entity entity, int insertPosn) {
        if (!refEntityFields.contains(field)) {
            if (insertPosn == -1 || refEntityFields.size() == 0) {
                refEntityFields.add(field);
            } else {
                refEntityFields.add((refEntityFields.size() - 1 - insertPosn), field);
            }
        }

        // Dependencies are followed even when the field itself was already in the list, so a field
        // added earlier can still pull in its missing dependencies.
        if (field.getDependsOnFields() != null) {
            List<String> nonAddedFields = getUnAddedDependsOnField(field.getDependsOnFields(), refEntityFields);
            nonAddedFields.forEach((fieldName) -> {
                Field unAddedField = entity.getFieldByName(fieldName);
                // Only dependencies that reference an entity are added; plain-valued dependencies
                // are left out of the list.
                if (unAddedField.getRefEntity() != null) {
                    addRefFieldToList(refEntityFields, unAddedField, entity, insertPosn + 1);
                }
            });
        }
    }
    
	/**
	 * Returns null for a null type. Otherwise results are stored under the type's string form, in
	 * the same per-entity store that FieldProperty keys by constant name. Fields are matched by
	 * identity against the given FieldType.
	 */
	public static List<Field> getFieldsByType(Entity entity, FieldType fieldType) {
		if (fieldType == null) {
			return null;
		}

		String typeName = fieldType.getTypeAsStr();
		if (!hasEntityFieldProperty(entity, typeName)) {
			List<Field> fields = getFields(entity);
			List<Field> toRet = new ArrayList<>();
			for (Field field : fields) {
				if (field.getFieldType() == fieldType) {
					toRet.add(field);
				}
			}
			// Stores even an empty list, so an entity with no fields of this type is not rescanned
			// on later calls.
			putEntityFieldProperty(entity, typeName, toRet);
			return toRet;
		} else {
			return getEntityFieldsForProperty(entity, typeName);
		}
	}

    /**
     * The first field flagged as identifier in declaration order, or null if there is none.
     */
    public static Field getIdentifierField(Entity entity) {
        return FieldProperty.getFieldForProperty(FieldProperty.ID, entity);
    }

    public static List<Field> getNotNullableFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.NOT_NULLABLE, entity);
    }

    /**
     * Copies the cached list so that adding dynamic fields never changes the stored PARTIAL list.
     * Dynamic partial fields are added only when the entity is dynamic. Identifiers are included
     * because the PARTIAL predicate accepts them.
     */
    public static List<Field> getPartialFields(Entity entity) {
        List<Field> partialFields = FieldProperty.getFieldsForProperty(FieldProperty.PARTIAL, entity);
        List<Field> partialFieldsClone = new ArrayList<>(partialFields);
        for (Field field : partialFields) {
            if (field.isUDFFieldHolder() && entity.isDynamicEntity()) {
                Collection<Field> udfFields = new ArrayList<>();
                // A null map from getDynamicFields throws here and is caught like any other
                // failure, so that holder contributes nothing.
                try {
                    udfFields = UDFValueHandler.getDynamicFields(field).values();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Cannot fetch dynamic fields from holder", e);
                }
                for (Field udfField : udfFields) {
                    if (udfField.isPartialField()) {
                        partialFieldsClone.add(udfField);
                    }
                }
            }
        }
        return partialFieldsClone;
    }

    public static List<Field> getUniqueFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.UNIQUE, entity);
    }

    public static List<Field> getDefaultFieldsForListView(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.LISTVIEW_DEFAULT, entity);
    }

    public static List<Field> getAutoFillFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.AUTOFILL_FIELDS, entity);
    }

    /**
     * Copies the cached list, then adds dynamic fields that are standalone-CRUD collections with
     * delete-on-cascade. This covers dynamic fields regardless of whether the entity is dynamic.
     * Unlike getPartialFields, any exception from expanding a holder propagates to the caller.
     */
    public static List<Field> getDeleteOnCascadeFields(Entity entity) throws Exception {
        List<Field> deleteOnCascadeFields = new ArrayList<Field>(FieldProperty.getFieldsForProperty(FieldProperty.DELETE_CASCADE, entity));
        List<Field> udfHolders = getUDFHolderFields(entity);
        for (Field udfHolder : udfHolders) {
            for (Field dynamicField : UDFValueHandler.getDynamicFields(udfHolder).values()) {
                if (dynamicField.isStandaloneCRUD() && dynamicField.isCollection() && dynamicField.deleteOnCascade()) {
                    deleteOnCascadeFields.add(dynamicField);
                }
            }
        }
        return deleteOnCascadeFields;
    }

    public static List<Field> getHtmlFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.HTML, entity);
    }

    public static List<Field> getMemoryFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.MEMORY, entity);
    }

    public static boolean hasHtmlFields(Entity entity) {
        return !FieldProperty.getFieldsForProperty(FieldProperty.HTML, entity).isEmpty();
    }

    public static List<Field> getTranslatedFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.TRANSLATED_FIELD, entity);
    }

    public static List<Field> getTranslatedSubEntityFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.TRANSLATED_SUBENTITY_FIELD, entity);
    }

    public static List<Field> getFieldsToBeGrouped(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.GROUP, entity);
    }

    public static List<Field> getFieldsToValidate(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.VALIDATE, entity);
    }

    public static List<Field> getRefEntityFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.REF_ENTITY, entity);
    }

    public static List<Field> getInternalFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.INTERNAL, entity);
    }

    public static List<Field> getStandaloneCrudFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.STANDALONE_CRUD, entity);
    }

    public static List<Field> getFieldsToFillAllowedValues(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.FILL_ALLOWED_VALUES, entity);
    }

    public static List<Field> getUDFHolderFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.UDF_HOLDER, entity);
    }

    public static List<Field> getTranslationHolderFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.TRANSLATION_HOLDER, entity);
    }

    public static List<Field> getNonEditableFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.NON_EDITABLE, entity);
    }

    public static boolean hasAggregatableFields(Entity entity) {
        return !FieldProperty.getFieldsForProperty(FieldProperty.AGGREGATABLE, entity).isEmpty();
    }

    public static List<Field> getPIIFields(Entity entity) {
        return FieldProperty.getFieldsForProperty(FieldProperty.PII, entity);
    }

	public static List<Field> getEnumFields(Entity entity) {
		return FieldProperty.getFieldsForProperty(FieldProperty.ENUM, entity);
	}

    /**
     * Each constant either overrides the predicate, which the default getFieldsForProperty uses as
     * a filter, or overrides getFieldsForProperty itself (LISTVIEW_DEFAULT, REF_ENTITY). A
     * constant overriding neither would yield an empty list, because the base predicate returns
     * false.
     */
    private static enum FieldProperty {

        ID {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isIdentifier();
            }

        },
        NOT_NULLABLE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return !field.isNullable();
            }

        },
        /**
         * Identifiers qualify even when they are not flagged partial, so partial views always
         * carry the id.
         */
        PARTIAL {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isPartialField() || field.isIdentifier();
            }

        },
        UNIQUE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isUnique();
            }

        },
        /**
         * A default list-view field that belongs to a group is kept only if its group holder,
         * found by the group name, is also a default list-view field. Ungrouped default fields are
         * always kept.
         */
        LISTVIEW_DEFAULT {
            @Override
            protected Object getFieldsForProperty(Entity entity) {
                List<Field> fields = EntityFields.getFields(entity);
                List<Field> listViewDefaultFields = new ArrayList<Field>();
                if (fields != null) {
                    for (Field field : fields) {
                        if (field.isDefaultFieldInListView()) {
                            String group = field.getGroup();
                            if (group != null) {
                                Field groupField = EntityFields.getFieldByName(entity, group);
                                if (!groupField.isDefaultFieldInListView()) {
                                    continue;
                                }
                            }
                            listViewDefaultFields.add(field);
                        }
                    }
                }
                return listViewDefaultFields;
            }

        },
        AUTOFILL_FIELDS {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.hasDefaultValue();
            }

        },
        DELETE_CASCADE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.deleteOnCascade();
            }

        },
        HTML {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isHtml();
            }

        },
        /**
         * Membership here depends only on a non-null group name; getGroupFieldsWithGroupName turns
         * this list into the per-group map.
         */
        GROUP {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.getGroup() != null;
            }

        },
        VALIDATE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.getValidationRules() != null;
            }

        },
        /**
         * Uses a LinkedList because addRefFieldToList inserts in the middle. Fields with a ref
         * entity name are taken in declaration order, with each one's reference-type dependencies
         * placed ahead of it.
         */
        REF_ENTITY {
            @Override
            protected Object getFieldsForProperty(Entity entity) {
                List<Field> fields = EntityFields.getFields(entity);
                List<Field> refEntityFields = new LinkedList<Field>();
                for (Field field : fields) {
                    if (field.getRefEntityName() != null) {
                        EntityFields.addRefFieldToList(refEntityFields, field, entity, -1);
                    }
                }
                return refEntityFields;
            }

        },
        INTERNAL {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isInternal();
            }

        },
        STANDALONE_CRUD {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isStandaloneCRUD();
            }

        },
        /**
         * A field qualifies only if it can carry allowed values (a reference, its own allowed
         * values, or a UDF holder) and also permits filling them.
         */
        FILL_ALLOWED_VALUES {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return (field.getRefEntity() != null || field.hasAllowedValues() || field.isUDFFieldHolder()) && field.canFillAllowedValues();
            }

        },
        UDF_HOLDER {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isUDFFieldHolder();
            }

        },
        NON_EDITABLE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return !field.isEditable();
            }
        },
        PII {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isPIIField();
            }
        },
        TRANSLATED_FIELD {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isTranslatedField();
            }
        },
        TRANSLATED_SUBENTITY_FIELD {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isTranslatedSubEntity();
            }
        },
        TRANSLATION_HOLDER {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isTranslationHolder();
            }
        },
        AGGREGATABLE {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isAggregatable();
            }
        },

	MEMORY {
            @Override
            protected boolean isFieldCanBeFilteredForProperty(Field field) {
                return field.isMemoryField();
            }
	},

	/**
	 * Calling equals on the constant keeps a field with a null type out of the list instead of
	 * throwing.
	 */
	ENUM {
			@Override
			protected boolean isFieldCanBeFilteredForProperty(Field field) {
				return FieldType.ENUM.equals(field.getFieldType());
			}
	};

        protected boolean isFieldCanBeFilteredForProperty(Field field) {
            return false;
        }

        /**
         * Filters the declared fields in order into a new list; this default serves every constant
         * that only overrides the predicate.
         */
        protected Object getFieldsForProperty(Entity entity) {
            List<Field> fields = EntityFields.getFields(entity);
            List<Field> filteredFields = new ArrayList<Field>();
            for (Field field : fields) {
                if (isFieldCanBeFilteredForProperty(field)) {
                    filteredFields.add(field);
                }
            }
            return filteredFields;
        }

        /**
         * Double-checked lookup: the stored list is read without a lock, and on a miss it is read
         * again under the EntityFields.class lock so that only one thread computes and stores it.
         * The lock is reentrant, so builders such as LISTVIEW_DEFAULT may call other property
         * lookups while holding it. On the computing call the stored list itself is returned,
         * which is why callers that add entries copy it first.
         */
        public static List<Field> getFieldsForProperty(FieldProperty fieldProperty, Entity entity) {
            List<Field> fieldsList = getEntityFieldsForProperty(entity, fieldProperty.name());
            if (fieldsList == null) {
                synchronized (EntityFields.class) {
                    fieldsList = getEntityFieldsForProperty(entity, fieldProperty.name());
                    if (fieldsList == null) {
                        Object objectReturned = fieldProperty.getFieldsForProperty(entity);
                        // A builder may return a single Field, which is wrapped in a one-element
                        // mutable list; any other result is cast to a List.
                        if (objectReturned instanceof Field) {
                            fieldsList = new ArrayList<Field>(Arrays.asList((Field) objectReturned));
                        } else {
                            fieldsList = (List) objectReturned;
                        }
                        putEntityFieldProperty(entity, fieldProperty.name(), fieldsList);
                        return fieldsList;
                    }
                }
            }
            return fieldsList;
        }

        /**
         * The first field of the property list in declaration order, or null when the list is null
         * or empty.
         */
        public static Field getFieldForProperty(FieldProperty fieldProperty, Entity entity) {
            List<Field> fieldList = getFieldsForProperty(fieldProperty, entity);
            return (fieldList != null && !fieldList.isEmpty()) ? fieldList.get(0) : null;
        }

    }
    
    /**
     * Prefixes the name with its UDF holder's name for a dynamic field that has a holder,
     * otherwise with its group name, and otherwise leaves it bare. For example, dynamic field "x"
     * under holder "h" gives "h.x".
     */
    @Deprecated
    public static String getAbsoluteName(Field field) {
		StringBuilder builder = new StringBuilder();
		builder.append(field.getName());
		if (field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
			Field udfHolder = ((DynamicField) field).getUdfHolder();
			builder.insert(0, ".");
			builder.insert(0, udfHolder.getName());
		} else if (field.getGroup() != null) {
			String groupName = field.getGroup();
			builder.insert(0, ".");
			builder.insert(0, groupName);
		}
		return builder.toString();
	}
    
	/**
	 * Resolves a dotted path one token at a time, each token relative to the field found before
	 * it. A leading token equal to the entity's name is skipped, so "E.a" and "E.a.b" start at
	 * field a.
	 */
	public static Field getFieldByAbsoluteName(Entity entity, String absoluteFieldName) {
		if (absoluteFieldName.contains(".")) {
			String[] tokens = absoluteFieldName.split("\\.");
			int pos = tokens[0].equals(entity.getName()) ? 1 : 0;
			Field field = null;
			for (; pos < tokens.length; pos++) {
				String currentFieldName = tokens[pos];
				// UDF holders are expanded into dynamic fields, group holders are searched within
				// their own entity, and parent fields jump to the parent entity.
				if (field != null && field.isUDFFieldHolder()) {
					field = UDFValueHandler.getDynamicField(field, currentFieldName);
				} else if (field != null && field.isGroupHolder()) {
					field = EntityFields.getFieldFromGroup(field.getEntity(), field, currentFieldName);
				} else if (field != null && field.isParentField()) {
					field = EntityFields.getFieldByName(((ParentField) field).getParentEntity(), currentFieldName);
				} else {
					// Uses the previous field's referenced entity when it has one, and the root
					// entity for the first token or when there is no reference.
					field = EntityFields.getFieldByName(
							field != null ? field.getRefEntity() != null ? field.getRefEntity() : entity : entity,
							currentFieldName);
				}
				// The walk stops at a miss (null), a primitive type, or a field that cannot be
				// navigated further. Any tokens after that are ignored: for "a.b.c" with b
				// primitive, b is returned.
				if (field == null
						|| FieldType.isPrimitive(field.getFieldType())
						|| !(field.isGroupHolder() || field.isUDFFieldHolder() || field.getRefEntity() != null
								|| field.isParentField())) {
					break;
				}
			}
			return field;
		} else {
			// A name without dots goes through the plain lookup, which also tries dynamic and
			// parent fields.
			return getFieldByName(entity, absoluteFieldName);
		}
	}
}
