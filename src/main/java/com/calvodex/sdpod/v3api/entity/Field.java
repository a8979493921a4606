/*
 * Describes one entity field, parsed once from its conf object in init into flags, names, table
 * and column, allowed values, validation rules and constraints. The constructors differ only in
 * whether an entity, a scope or an id is attached. A bare field skips parsing altogether.
 * Reference fields built from conf get their entity from EntityLoader through setRefEntity after
 * all entities are loaded; others look it up by name when asked. The column's database type is
 * read lazily and cached, and getMetaInfo turns the parsed values into the description sent to
 * clients.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field of an entity, read from one object of the entity's "fields" array. A field is stored in
 * the column named by "relational_mapping" ("TABLE.COLUMN"); a field without a column is a dummy
 * column (group holders, parent fields, collections kept elsewhere).
 */
public class Field {

	private static final Logger LOGGER = Logger.getLogger(Field.class.getName());

	/**
	 * Key inside the validation rules object that overrides the default error code set on
	 * validationRuleErrorCode.
	 */
	private static final String VALIDATION_RULE_ERROR_CODE = "error_code";

	/**
	 * No conf key sets these here. isDynamicField makes getConstraints ask the host when the field
	 * has no constraints of its own.
	 */
	protected boolean isDynamicField = false;
	protected boolean isParentField = false;

	private Entity entity;
	private Long id;
	private Scope scope;

	private String name;
	private String type;
	private FieldType fieldType;
	/**
	 * Stays STRING unless the conf gives a base type.
	 */
	private FieldType baseType = FieldType.STRING;
	private String tableName;
	private String columnName;

	private String refEntityName;
	private Entity refEntity;
	private String relationalFieldName;
	private String referenceField;
	private String singularName;

	private boolean identifier = false;
	private boolean collection = false;
	private boolean standaloneCRUD = false;
	private boolean nullable = true;
	private boolean unique = false;
	private boolean editable = true;
	private boolean readOnly = false;
	private boolean internal = false;
	private boolean partialField = false;
	private boolean listViewDefault = false;
	private boolean fieldForListView = true;
	/**
	 * Null means the conf did not say, and isSortableColumn then works the answer out from the
	 * other values.
	 */
	private Boolean sortable = null;
	private boolean aggregatable = false;
	private boolean selectable = false;
	private boolean globalSearch = false;

	private String defaultValue;
	private String displayType;
	private String displayKey;
	private String displayName;

	private String group;
	private boolean groupHolder = false;
	private boolean udfHolder = false;
	private String udfTemplateTablePK;
	private boolean translationHolder = false;
	private boolean translated = false;
	private boolean translatedPlaceholder = false;

	private String addRefEntity;
	private boolean addRefEntitySearchRequired = false;
	private boolean deleteOnCascade = false;
	private boolean deletePriorityHighest = false;
	private boolean appendOnEdit = false;
	private boolean fillAllowedValues = false;
	private boolean allowInactiveValue = false;
	private JSONArray allowedValues;
	private boolean hasAllowedValues = false;
	private JSONArray dependsOn;
	private JSONArray impliedOn;

	private int trimLength = 0;
	private String suffix;
	private String dfsModuleName;
	private boolean saveAsAttachment = false;
	private boolean saveAsFile = false;
	private String sequenceName;
	private String eval;
	private boolean encrypted = false;
	private boolean piiField = false;
	private boolean skipSerialization = false;
	private boolean nonDBReference = false;
	private String metaIdColumn;
	private JSONObject securityAttr;
	/**
	 * Three states: true publishes the sub API, false marks it internal, and null (key absent)
	 * gives false from both isSubAPIPublished and isSubAPIMarkedInternal.
	 */
	private Boolean subAPIPublished = null;

	private List<TupleProperty> tuplePropertyList;
	private JSONObject validationRules;
	private Map<String, List<Rule>> rules;
	private int validationRuleErrorCode = 4001;
	private JSONObject constraintJSON;
	private Map<String, Constraint> constraints;

	private FieldExportConfig exportConfig;

	// Column type, read once from the table definition: "string", "numeric" or "other".
	private volatile String dbKind;

	/**
	 * The only constructor that keeps a scope; with the others scope stays null and both
	 * permission checks return true.
	 */
	protected Field(Entity entity, JSONObject fieldJSON, Scope scope) {
		this.entity = entity;
		this.scope = scope;
		init(fieldJSON);
	}

	/**
	 * A non-null id argument replaces any numeric id read from the JSON; a null argument keeps the
	 * JSON's id.
	 */
	protected Field(Entity entity, JSONObject fieldJSON, Long id) {
		this.entity = entity;
		init(fieldJSON);
		if (id != null) {
			this.id = id;
		}
	}

	/**
	 * No entity is attached, so equals, hashCode and toString use a null entity name, and toString
	 * gives "null:<name>".
	 */
	protected Field(JSONObject fieldJSON) {
		init(fieldJSON);
	}

	/**
	 * A bare field of the entity, with no configuration of its own.
	 */
	protected Field(Entity entity) {
		// init is skipped, so every value keeps its field default: name null, nullable true,
		// editable true, no table. Only the export config is created.
		this.entity = entity;
		this.exportConfig = new FieldExportConfig(this);
	}

	private void init(JSONObject json) {
		name = json.optString(EntityFieldConstants.FIELD_NAME, null);
		// A field id given as a string is ignored and id stays null.
		if (json.has(EntityFieldConstants.FIELD_ID) && json.opt(EntityFieldConstants.FIELD_ID) instanceof Number) {
			id = json.getLong(EntityFieldConstants.FIELD_ID);
		}
		type = json.optString(EntityFieldConstants.TYPE, null);
		refEntityName = json.optString(EntityFieldConstants.ENTITY, null);
		// A type such as "Long" becomes type "long" and fieldType LONG; an unknown name throws
		// IllegalArgumentException from valueOf. With no type but an entity the field is a
		// reference, and with neither fieldType stays null.
		if (type != null) {
			type = type.toLowerCase();
			fieldType = FieldType.valueOf(type.toUpperCase());
		} else if (refEntityName != null) {
			fieldType = FieldType.REFERED_FIELD;
		}
		if (json.has(EntityFieldConstants.BASE_TYPE)) {
			baseType = FieldType.valueOf(json.getString(EntityFieldConstants.BASE_TYPE).toUpperCase());
		}

		String relationalMapping = json.optString(EntityFieldConstants.RELATIONAL_MAPPING, null);
		if (relationalMapping != null) {
			// "ORDERS.TITLE" gives table ORDERS and column TITLE; "ORDERS" gives table ORDERS and
			// column null, which makes the field a dummy column unless a column name key follows.
			int dot = relationalMapping.indexOf('.');
			tableName = dot < 0 ? relationalMapping : relationalMapping.substring(0, dot);
			columnName = dot < 0 ? null : relationalMapping.substring(dot + 1);
		}
		// An explicit column name key overrides the column taken from the relational mapping.
		columnName = json.optString(EntityFieldConstants.COLUMN_NAME, columnName);

		relationalFieldName = json.optString(EntityFieldConstants.RELATIONAL_FIELD, null);
		referenceField = json.optString(EntityFieldConstants.REFERENCE_FIELD, null);
		singularName = json.optString(EntityFieldConstants.SINGULAR_NAME, null);

		identifier = json.optBoolean(EntityFieldConstants.IDENTIFIER);
		collection = json.optBoolean(EntityFieldConstants.COLLECTION);
		standaloneCRUD = json.optBoolean(EntityFieldConstants.STANDALONE_CRUD);
		editable = json.optBoolean(EntityFieldConstants.EDITABLE, true);
		readOnly = json.optBoolean(EntityFieldConstants.READONLY);
		internal = json.optBoolean(EntityFieldConstants.INTERNAL);
		partialField = json.optBoolean(EntityFieldConstants.PARTIAL_FIELD);
		listViewDefault = json.optBoolean(EntityFieldConstants.LISTVIEW_DEFAULT);
		fieldForListView = json.optBoolean(EntityFieldConstants.LISTVIEW, true);
		if (json.has(EntityFieldConstants.SORTABLE)) {
			sortable = json.getBoolean(EntityFieldConstants.SORTABLE);
		}
		aggregatable = json.optBoolean(EntityFieldConstants.AGGREGATABLE);
		selectable = json.optBoolean(EntityFieldConstants.SELECTABLE);
		globalSearch = json.optBoolean(EntityFieldConstants.G_SEARCH_FIELD);

		// Any JSON value is kept as its string, so 5 becomes "5" and true becomes "true"; JSON
		// null counts as no default.
		defaultValue = json.has(EntityFieldConstants.DEFAULT) && !json.isNull(EntityFieldConstants.DEFAULT) ? json.get(EntityFieldConstants.DEFAULT).toString() : null;
		displayType = json.optString(EntityFieldConstants.DISPLAY_TYPE, null);
		displayKey = json.optString(EntityFieldConstants.DISPLAY_KEY, null);
		displayName = json.optString(EntityFieldConstants.DISPLAY_NAME, null);

		group = json.optString(EntityFieldConstants.GROUP, null);
		groupHolder = json.optBoolean(EntityFieldConstants.GROUP_HOLDER);
		udfHolder = json.optBoolean(EntityFieldConstants.UDF_HOLDER);
		udfTemplateTablePK = json.optString(EntityFieldConstants.UDF_TEMPLATE_TABLE_PK, null);
		translationHolder = json.optBoolean(EntityFieldConstants.TRANSLATION_HOLDER);
		translated = json.optBoolean(EntityFieldConstants.TRANSLATED_FIELD);
		translatedPlaceholder = json.optBoolean(EntityFieldConstants.TRANSLATED_PLACEHOLDER);

		addRefEntity = json.optString(EntityFieldConstants.ADD_REFERENCE_ENTITY, null);
		addRefEntitySearchRequired = json.optBoolean(EntityFieldConstants.ADD_REFERENCE_ENTITY_SEARCH_REQUIRED);
		// Set either by the delete key equal to the cascade constant or by the cascade key being
		// true.
		deleteOnCascade = EntityFieldConstants.CASCADE.equals(json.optString(EntityFieldConstants.DELETE)) || json.optBoolean(EntityFieldConstants.CASCADE);
		deletePriorityHighest = "highest".equals(json.optString(EntityFieldConstants.DELETE_PRIORITY));
		appendOnEdit = "append".equals(json.optString(EntityFieldConstants.ON_EDIT));
		fillAllowedValues = json.optBoolean(EntityFieldConstants.FILL_ALLOWED_VALUES);
		allowInactiveValue = json.optBoolean(EntityFieldConstants.ALLOW_INACTIVE_VALUE);
		allowedValues = json.optJSONArray(EntityFieldConstants.ALLOWED_VALUES);
		// Defaults to whether a static list is present; an explicit key overrides that default
		// either way.
		hasAllowedValues = json.optBoolean(EntityFieldConstants.HAS_ALLOWED_VALUES, allowedValues != null);
		dependsOn = json.optJSONArray(EntityFieldConstants.DEPENDS_ON);
		impliedOn = json.optJSONArray(EntityFieldConstants.IMPLIED_ON);

		trimLength = json.optInt(EntityFieldConstants.TRIM_LENGTH);
		suffix = json.optString(EntityFieldConstants.SUFFIX, null);
		dfsModuleName = json.optString(EntityFieldConstants.DFS_MODULE_NAME, null);
		saveAsAttachment = json.optBoolean(EntityFieldConstants.SAVE_AS_ATTACHMENT);
		saveAsFile = json.optBoolean(EntityFieldConstants.SAVE_AS_FILE);
		sequenceName = json.optString(EntityFieldConstants.SEQUENCE_NAME, null);
		eval = json.optString(EntityFieldConstants.EVAL, null);
		encrypted = json.optBoolean(EntityFieldConstants.ENCRYPTED);
		piiField = json.optBoolean(EntityFieldConstants.IS_PII_FIELD);
		skipSerialization = json.optBoolean(EntityFieldConstants.SKIP_SERIALIZATION);
		nonDBReference = json.optBoolean(EntityFieldConstants.NON_DB_REFERENCE);
		metaIdColumn = json.optString(EntityFieldConstants.META_ID_COLUMN, null);
		securityAttr = json.optJSONObject(EntityFieldConstants.SECURITY);
		if (json.has(EntityFieldConstants.PUBLISH_API)) {
			subAPIPublished = json.getBoolean(EntityFieldConstants.PUBLISH_API);
		}

		if (json.has(EntityFieldConstants.TUPLE_PROPS)) {
			tuplePropertyList = Entity.parseTupleProperties(json.get(EntityFieldConstants.TUPLE_PROPS));
		}

		validationRules = json.optJSONObject(EntityFieldConstants.VALIDATION_RULES);
		if (validationRules != null) {
			// The error code is read from inside the rules object before the rules themselves are
			// parsed from it.
			validationRuleErrorCode = validationRules.optInt(VALIDATION_RULE_ERROR_CODE, validationRuleErrorCode);
			rules = Entity.parseRuleMap(validationRules, VALIDATION_RULE_ERROR_CODE);
		}

		// Constraints are keyed by their wire names in the conf ("max-len", "num_range", ...).
		constraintJSON = json.optJSONObject(EntityFieldConstants.CONSTRAINTS);
		if (constraintJSON != null) {
			constraints = new LinkedHashMap<>();
			for (String constraintName : constraintJSON.keySet()) {
				Constraint constraint = new Constraint(constraintName, constraintJSON.get(constraintName));
				// Stored under the constraint's own name, not the wire name, so two wire names for
				// the same constraint keep only the later value, at the earlier entry's position.
				constraints.put(constraint.getFieldConstraint().getName(), constraint);
			}
		}
		// The flags may be given as keys of their own or as constraints; the key wins.
		nullable = json.has(EntityFieldConstants.NULLABLE) ? json.getBoolean(EntityFieldConstants.NULLABLE) : getBooleanConstraint(Constraint.FieldConstraint.NULLABLE, true);
		unique = json.has(EntityFieldConstants.UNIQUE) ? json.getBoolean(EntityFieldConstants.UNIQUE) : getBooleanConstraint(Constraint.FieldConstraint.UNIQUE, false);

		exportConfig = new FieldExportConfig(this);
		// A non-boolean export value throws JSONException from getBoolean.
		if (json.has(EntityFieldConstants.EXPORT)) {
			exportConfig.setEnable(json.getBoolean(EntityFieldConstants.EXPORT));
		}
	}

	/**
	 * Looks the constraint up by its lower-case name, matching the keys init stores; a missing
	 * constraint, or one whose value is not Boolean, gives defaultValue.
	 */
	private boolean getBooleanConstraint(Constraint.FieldConstraint fieldConstraint, boolean defaultValue) {
		if (constraints != null) {
			Constraint constraint = constraints.get(fieldConstraint.getName());
			if (constraint != null && constraint.getValue() instanceof Boolean) {
				return (Boolean) constraint.getValue();
			}
		}
		return defaultValue;
	}

	/**
	 * Called by EntityLoader.resolveReferences once every portal's entities are registered.
	 */
	void setRefEntity(Entity refEntity) {
		this.refEntity = refEntity;
	}

	public Long getId() {
		return id;
	}

	public boolean isDynamicField() {
		return isDynamicField;
	}

	public boolean isParentField() {
		return isParentField;
	}

	public Entity getEntity() {
		return entity;
	}

	public String getName() {
		return name;
	}

	public String getActualName() {
		return name;
	}

	/**
	 * The type name in lower case, as written in the conf ("long", "string", ...); null for
	 * references and holders that name no type.
	 */
	public String getType() {
		return type;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public FieldType getBaseType() {
		return baseType;
	}

	public String getTableName() {
		return tableName;
	}

	public String getOrigTableName() {
		return tableName;
	}

	public Table getTable() {
		return tableName != null ? Table.getTable(tableName) : null;
	}

	public String getColumnName() {
		return columnName;
	}

	/**
	 * True when either part of the mapping is missing, as for "ORDERS" with no column.
	 */
	public boolean isDummyColumn() {
		return tableName == null || columnName == null;
	}

	public String getRefEntityName() {
		return refEntityName;
	}

	/**
	 * Conf fields are resolved once all entities are loaded; other fields (dynamic fields) look
	 * the entity up by name in the current portal.
	 */
	public Entity getRefEntity() {
		// The entity linked at load time wins over a lookup by name.
		if (refEntity != null) {
			return refEntity;
		}
		return refEntityName != null ? Entity.getByName(refEntityName) : null;
	}

	/**
	 * The field of the referenced entity that points back to this field's entity.
	 */
	public Field getRelationalField() {
		// Null when no relational field name is configured or the referenced entity cannot be
		// found.
		Entity ref = getRefEntity();
		if (relationalFieldName == null || ref == null) {
			return null;
		}
		return ref.getFieldByName(relationalFieldName);
	}

	public String getReferenceField() {
		return referenceField;
	}

	public String getSingularFieldName() {
		return singularName;
	}

	public boolean isIdentifier() {
		return identifier;
	}

	public boolean isCollection() {
		return collection;
	}

	public boolean isStandaloneCRUD() {
		return standaloneCRUD;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isInternal() {
		return internal;
	}

	public boolean isPartialField() {
		return partialField;
	}

	/**
	 * The identifier is always listed, since list rows are keyed by it.
	 */
	public boolean isDefaultFieldInListView() {
		return listViewDefault || identifier;
	}

	public boolean isFieldForListView() {
		return fieldForListView;
	}

	public boolean isSortableColumn() {
		// An explicit conf value always wins. Otherwise a plain string field with a column is
		// sortable, while an HTML, encrypted, color, file, collection, internal or columnless
		// field is not.
		if (sortable != null) {
			return sortable;
		}
		return !isDummyColumn() && !isInternal() && !isCollection() && !isStandaloneCRUD() && !isHtml() && !isEncrypted()
				&& fieldType != FieldType.COLOR && !isFileField();
	}

	public boolean isAggregatable() {
		return aggregatable;
	}

	public boolean isSelectable() {
		return selectable;
	}

	boolean isGlobalSearchField() {
		return globalSearch;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean hasDefaultValue() {
		return getDefaultValue() != null;
	}

	public String getDisplayType() {
		return displayType;
	}

	public String getDisplayKey() {
		return displayKey;
	}

	/**
	 * The label: the translated display key, else the configured display name, else the name.
	 */
	public String getDisplayValue() {
		// A display key is always translated, even when a display name is also configured.
		if (displayKey != null) {
			return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(displayKey);
		}
		return displayName != null ? displayName : getName();
	}

	public String getGroup() {
		return group;
	}

	public boolean isGroupHolder() {
		return groupHolder;
	}

	public boolean isUDFFieldHolder() {
		return udfHolder;
	}

	public String getUdfTemplateTablePK() {
		return udfTemplateTablePK;
	}

	public boolean isTranslationHolder() {
		return translationHolder;
	}

	public boolean isTranslatedField() {
		// The same "translated" flag means a translated value on a plain field and a translated
		// sub entity on a reference field.
		return translated && refEntityName == null;
	}

	public boolean isTranslatedSubEntity() {
		return translated && refEntityName != null;
	}

	public boolean isTranslatedPlaceHolder() {
		return translatedPlaceholder;
	}

	public boolean isAddRefEntityEnabled() {
		return addRefEntity != null;
	}

	/**
	 * "before" or "after": whether a referenced record given inline is created before or after
	 * this field's record.
	 */
	public String getAddRefEntity() {
		return addRefEntity;
	}

	public boolean isAddRefEntitySearchRequired() {
		return addRefEntitySearchRequired;
	}

	public boolean deleteOnCascade() {
		return deleteOnCascade;
	}

	public boolean isDeletePriorityHighest() {
		return deletePriorityHighest;
	}

	public boolean appendOnEdit() {
		return appendOnEdit;
	}

	public boolean canFillAllowedValues() {
		return fillAllowedValues;
	}

	public boolean allowInactiveValue() {
		return allowInactiveValue;
	}

	/**
	 * The static allowed values, an array of objects each with a "value". A copy, as callers put
	 * their own keys (such as a group's count) into the objects they get.
	 */
	public JSONArray getAllowedValues() {
		// The copy is made by a round trip through the JSON text, so changes to the result never
		// reach the stored array.
		return allowedValues == null ? null : new JSONArray(allowedValues.toString());
	}

	public boolean hasAllowedValues() {
		return hasAllowedValues;
	}

	public JSONArray getDependsOnFields() {
		return dependsOn;
	}

	public JSONArray getImpliedOnFields() {
		return impliedOn;
	}

	public int getTrimLength() {
		return trimLength;
	}

	public String getSuffix() {
		return suffix;
	}

	public String getDfsModuleName() {
		return dfsModuleName;
	}

	public boolean saveAsAttachment() {
		return saveAsAttachment;
	}

	public boolean saveAsFile() {
		return saveAsFile;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	/**
	 * A sequence field with a sequence name takes its value from the framework's sequence
	 * generator on save instead of from the caller.
	 */
	public boolean isSequenceOverrided() {
		return fieldType == FieldType.SEQUENCE_NUMBER && sequenceName != null;
	}

	public String getEval() {
		return eval;
	}

	public boolean isEval() {
		return getEval() != null;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isPIIField() {
		return piiField;
	}

	public boolean isSkipSerialization() {
		return skipSerialization;
	}

	public boolean isNonDBReference() {
		return nonDBReference;
	}

	public String getMetaIdColumn() {
		return metaIdColumn;
	}

	public JSONObject getSecurityAttr() {
		return securityAttr;
	}

	public boolean isSubAPIPublished() {
		// Only an explicit true publishes; an absent key counts as not published.
		return Boolean.TRUE.equals(subAPIPublished);
	}

	/**
	 * The sub API under this field is hidden when the field says "publish_api": false.
	 */
	public boolean isSubAPIMarkedInternal() {
		return Boolean.FALSE.equals(subAPIPublished);
	}

	public boolean isHtml() {
		return fieldType == FieldType.HTML;
	}

	public boolean isFileField() {
		return fieldType == FieldType.FILE || fieldType == FieldType.ATTACHMENT || fieldType == FieldType.IMAGE;
	}

	public boolean isMemoryField() {
		return fieldType == FieldType.MEMORY;
	}

	public boolean isSelfReferencing() {
		// False for a field with no entity, since there is no name to compare with.
		return refEntityName != null && entity != null && refEntityName.equals(entity.getName());
	}

	public boolean isCollectionDiffEnabled() {
		// Needs the field's own table and column, so a standalone sub entity or a collection kept
		// elsewhere is never diffed.
		return isCollection() && !isStandaloneCRUD() && tableName != null && columnName != null;
	}

	public boolean isStringInDB() {
		// The database type wins when known, so a VARCHAR column counts as string even for a LONG
		// field. Otherwise any primitive type but the numeric ones and boolean counts as string.
		String kind = getDBKind();
		if (kind != null) {
			return "string".equals(kind);
		}
		return FieldType.isPrimitive(fieldType) && fieldType != FieldType.INT && fieldType != FieldType.LONG && fieldType != FieldType.FLOAT
				&& fieldType != FieldType.DOUBLE && fieldType != FieldType.BOOLEAN;
	}

	public boolean isNumericInDB() {
		// Without a known column type, references and object types count as numeric.
		String kind = getDBKind();
		if (kind != null) {
			return "numeric".equals(kind);
		}
		return fieldType == FieldType.REFERED_FIELD || (fieldType != null && FieldType.isObject(fieldType));
	}

	/**
	 * Null when the column type cannot be read; the callers then judge by the field type.
	 */
	private String getDBKind() {
		// Only a successful read is cached; when the definition is missing or reading fails,
		// dbKind stays null and the next call tries again. The volatile field lets a value written
		// by one thread be seen by others.
		if (dbKind == null && !isDummyColumn()) {
			try {
				TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
				ColumnDefinition columnDefinition = tableDefinition != null ? tableDefinition.getColumnDefinitionByName(columnName) : null;
				if (columnDefinition != null && columnDefinition.getDataType() != null) {
					String dataType = columnDefinition.getDataType().toUpperCase();
					// Checked in this order: "VARCHAR" matches CHAR and is string, "BIGINT"
					// matches INT and is numeric, and a type matching neither list, such as
					// "DATETIME", is "other".
					if (dataType.contains("CHAR") || dataType.contains("TEXT") || dataType.contains("CLOB")) {
						dbKind = "string";
					} else if (dataType.contains("INT") || dataType.contains("NUMERIC") || dataType.contains("DECIMAL") || dataType.contains("DOUBLE")
							|| dataType.contains("FLOAT") || dataType.contains("REAL")) {
						dbKind = "numeric";
					} else {
						dbKind = "other";
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "column type of " + this + " not known", e);
			}
		}
		return dbKind;
	}

	public List<TupleProperty> getTuplePropertyList() {
		return tuplePropertyList;
	}

	/**
	 * The raw "validation_rules" object; null when the field has none.
	 */
	public JSONObject getValidationRules() {
		return validationRules;
	}

	/**
	 * The validation rules by event: "add", "edit", "edit_with_diff" and "default".
	 */
	public Map<String, List<Rule>> getRules() {
		return rules;
	}

	public int getValidationRuleErrorCode() {
		return validationRuleErrorCode;
	}

	/**
	 * Keyed by the constraint's lower-case name ({@link Constraint.FieldConstraint#getName()}).
	 * A dynamic field with no constraints in its JSON takes them from the host.
	 */
	public Map<String, Constraint> getConstraints() {
		// A dynamic field with its own constraints uses them; only when it has none does the host
		// supply them.
		if (constraints == null && isDynamicField) {
			return ApiInterfaceUtil.getApiInterfaceImpl().getFieldConstraints(this);
		}
		return constraints;
	}

	/**
	 * The raw value of a constraint, by its wire name as written in the conf.
	 */
	public Object getConstraintValue(String constraintName) {
		// Reads the raw conf object, so the name must be the wire name, unlike the keys of
		// getConstraints.
		return constraintJSON != null ? constraintJSON.opt(constraintName) : null;
	}

	/**
	 * The raw values of the named constraints that are present, by wire name.
	 */
	public Map<String, Object> getConstraintValues(String... constraintNames) {
		Map<String, Object> values = new HashMap<>();
		if (constraintJSON != null) {
			for (String constraintName : constraintNames) {
				if (constraintJSON.has(constraintName)) {
					values.put(constraintName, constraintJSON.get(constraintName));
				}
			}
		}
		return values;
	}

	/**
	 * The constraints a client may see, by wire name.
	 */
	public JSONObject getConstraintsForMetaInfo() {
		JSONObject toRet = new JSONObject();
		Map<String, Constraint> fieldConstraints = getConstraints();
		if (fieldConstraints != null) {
			for (Constraint constraint : fieldConstraints.values()) {
				Constraint.FieldConstraint fieldConstraint = constraint.getFieldConstraint();
				// Only constraints allowed in metadata and having a value are sent; a compiled
				// Pattern is sent as its regular expression text.
				if (fieldConstraint.canIncludeInMetadata() && constraint.getValue() != null) {
					Object value = constraint.getConstaintValueToSend();
					toRet.put(fieldConstraint.getConstraintStr(), value instanceof java.util.regex.Pattern ? value.toString() : value);
				}
			}
		}
		return toRet;
	}

	public FieldExportConfig getExportConfig() {
		return exportConfig;
	}

	public boolean isPermittedForUser() {
		// A field with no scope is visible to every user.
		return scope == null || scope.isPermittedForUser();
	}

	public boolean isPermittedForEdition() {
		return scope == null || scope.isPermittedForEdition();
	}

	/**
	 * The field's meta info, with hrefs relative to apiReqFieldPath (the path of the record or
	 * list the field belongs to).
	 */
	public JSONObject getMetaInfo(String apiReqFieldPath, String forString) throws Exception {
		// A path of "requests/5" becomes "requests/5/", so the href of a field named priority
		// reads "requests/5/priority".
		String prefix = apiReqFieldPath.endsWith("/") ? apiReqFieldPath : (apiReqFieldPath + "/");
		JSONObject meta = new JSONObject();
		Entity ref = getRefEntity();
		if (getType() != null) {
			meta.put("type", getType());
		}
		// A reference replaces the conf type: a relation entity gives "association", a standalone
		// sub entity "sub_form" or "sub_crud", anything else "lookup". UDF holders keep their conf
		// type.
		if (ref != null && !isUDFFieldHolder()) {
			if (ref.isRelationEntity()) {
				meta.put("type", "association");
				meta.put("association_entity", ref.getName());
			} else if (isStandaloneCRUD()) {
				meta.put("type", FieldType.SUB_FORM == getFieldType() ? "sub_form" : "sub_crud");
				meta.put("sub_entity", ref.getName());
			} else {
				meta.put("type", "lookup");
				meta.put("lookup_entity", ref.getName());
				// A lookup with no reference field configured is described as looked up by "name".
				meta.put("lookup_field", referenceField != null ? referenceField : "name");
				meta.put("href", prefix + getName());
			}
		} else if (hasAllowedValues() || FieldType.ENUM == getFieldType()) {
			meta.put("href", prefix + getName());
		}
		if (getDisplayType() != null) {
			meta.put("display_type", getDisplayType());
		}
		putInMetaInfo(meta, "multiple", isCollection(), false);
		putInMetaInfo(meta, "mandatory", !isNullable(), false);
		putInMetaInfo(meta, "unique", isUnique(), false);
		// Sequence numbers and evaluated fields are read-only for clients whatever the conf says.
		putInMetaInfo(meta, "read_only", isReadOnly() || FieldType.SEQUENCE_NUMBER == getFieldType() || isEval(), false);
		putInMetaInfo(meta, "editable", isEditable(), true);
		putInMetaInfo(meta, "sortable", isSortableColumn(), false);
		putInMetaInfo(meta, EntityFieldConstants.AGGREGATABLE, isAggregatable(), false);
		// An evaluated field's default is never sent, since its value is computed.
		if (getDefaultValue() != null && !isEval()) {
			meta.put("default_value", getDefaultValue());
		}
		JSONObject constraintsInfo = getConstraintsForMetaInfo();
		if (constraintsInfo != null && constraintsInfo.length() > 0) {
			meta.put(EntityFieldConstants.CONSTRAINTS, constraintsInfo);
		}
		// Group holders always carry an empty "fields" object.
		if (isGroupHolder()) {
			// Filled with the group's members by the handler.
			meta.put("fields", new JSONObject());
		}
		return meta;
	}

	/**
	 * Puts the flag only when it differs from its default, to keep meta info short.
	 */
	protected void putInMetaInfo(JSONObject metaInfo, String key, boolean value, boolean defaultValue) {
		// Example: editable has default true, so only an editable false is written.
		if (value != defaultValue) {
			metaInfo.put(key, value);
		}
	}

	/**
	 * Two fields are equal when they have the same name in the same entity.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Field)) {
			return false;
		}
		Field other = (Field) obj;
		// The same conf field built for two portals compares equal, since only the names are
		// compared; two fields with no entity and the same name are also equal.
		return Objects.equals(getName(), other.getName()) && Objects.equals(getEntityName(), other.getEntityName());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getName(), getEntityName());
	}

	private String getEntityName() {
		return entity != null ? entity.getName() : null;
	}

	@Override
	public String toString() {
		// Used in log messages, such as "incident:title", or "null:title" for a field without an
		// entity.
		return getEntityName() + ":" + getName();
	}
}
