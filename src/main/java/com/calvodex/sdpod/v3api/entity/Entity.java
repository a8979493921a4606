/*
 * Holds the parsed metadata of one API entity, built in two phases. The constructor takes the keys
 * needed to create the object and instantiates its listeners, and init, called once right after,
 * reads the rest of the conf JSON. Loaders then link entities to each other through addField and
 * addEntityThatUsesMe. Static helpers look entities up by name or path in EntityMetaDataHolder.
 * Parent links are stored as names and looked up again on every walk.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.SDPAPIConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An entity as described by its conf JSON (keys in {@link EntityFieldConstants}). One instance
 * exists per portal the entity is scoped to; {@link EntityLoader} builds and registers them.
 */
public class Entity {

	/**
	 * Kinds of entity named by the conf's "type" key; of these, only DEFAULT allows export.
	 */
	public enum EntityType {
		DEFAULT, SETTINGS, SUMMARY, RELATIONSHIP;

		/**
		 * The lower-case name, which is also how the conf's "type" key spells it.
		 */
		public String getDisplayName() {
			return name().toLowerCase();
		}

		public static boolean isExportSupported(EntityType entityType) {
			return entityType == DEFAULT;
		}

		static EntityType fromConf(String type) {
			// A missing type means DEFAULT, and the value is upper-cased first, so "settings"
			// gives SETTINGS. An unknown name makes valueOf throw IllegalArgumentException, which
			// fails init.
			return type == null ? DEFAULT : valueOf(type.toUpperCase());
		}
	}

	/**
	 * Defaults copied into each entity's own errorCodes map, where the conf may override them per
	 * key. This shared map itself is unmodifiable.
	 */
	private static final Map<String, Integer> DEFAULT_ERROR_CODES;

	static {
		Map<String, Integer> codes = new HashMap<>();
		codes.put("write_protection", 4002);
		codes.put("unique", 4008);
		DEFAULT_ERROR_CODES = Collections.unmodifiableMap(codes);
	}

	/**
	 * Protected so that subclasses can set it; isRelationEntity reports its value.
	 */
	protected boolean isrelationEntity = false;

	private final String name;
	private final String path;
	private final String handler;
	private final String personalityName;
	/**
	 * Filled once in the constructor in conf order, and getListeners hands out this same list.
	 */
	private final ArrayList<EntityListener> listeners = new ArrayList<>();

	/**
	 * Holds the default only between the constructor and init, which replaces it.
	 */
	private String portal = EntityFieldConstants.DEFAULT_PORTAL;
	private EntityType entityType = EntityType.DEFAULT;
	private String parentEntityName;
	/**
	 * Extra paths, each given a leading slash; null when the conf has no "paths" key.
	 */
	private List<String> paths;
	private String pluralName;
	private String listviewPersonalityName;
	private String displayKey;
	private String displayName;
	private String entityGroup;
	private String sysLogModule;
	private String attachmentModuleName;
	private String cacheKey;
	private boolean cacheable = false;
	private boolean etag = false;
	private boolean apiPublished = true;
	private String licenseToCheck;
	private String validatorClass;
	private boolean selectColumnsOnGet = false;
	private boolean relationshipFieldDisabled = false;
	private boolean newCriteriaImpl = false;
	private boolean udfNameInEndpoint = false;

	private String historyField;
	private String historyDiffField;
	private String historyTable;
	private String historyDiffTable;
	private String historyFKCol;
	private boolean subEntityHistoryNeeded = false;
	private boolean fieldNameInHistoryDiff = false;

	private final List<Field> fields = new ArrayList<>();
	/**
	 * fields keeps conf order and fieldMap indexes by name, and addField keeps the two in step. A
	 * repeated name leaves two list entries but maps to the later field.
	 */
	private final Map<String, Field> fieldMap = new LinkedHashMap<>();
	private String defaultSortFieldName;
	private SDPAPIConstants.SortOrder defaultSortOrder;
	private List<String> combinedUniqueFieldNames;
	private JSONArray operations = new JSONArray();
	private JSONArray writeProtectCriteria;
	private Map<String, List<Rule>> writeProtectRules;
	private Map<String, List<Rule>> validationRules;
	private List<TupleProperty> tuplePropertyList;
	/**
	 * Starts as a copy of the defaults, so overrides for one entity never reach another.
	 */
	private final Map<String, Integer> errorCodes = new HashMap<>(DEFAULT_ERROR_CODES);
	private EntityTransformer transformer;
	private Class<?> beanClass;
	private EntityExportConfig exportConfig;

	/**
	 * Filled by addEntityThatUsesMe as referring entities are linked; each list holds a given
	 * entity at most once.
	 */
	private final List<Entity> entitiesThatUseMe = new ArrayList<>();
	private final List<Entity> entitiesThatUseMeAsStandalone = new ArrayList<>();

	/**
	 * Listener classes are simple names in the listener package of the base directory, or fully
	 * qualified names; each needs a no-argument constructor.
	 */
	protected Entity(String name, String path, String handler, String personalityName, List<String> listenerClasses) {
		this.name = name;
		// Adds a missing leading slash, so "requests" and "/requests" both become "/requests";
		// null stays null.
		this.path = (path == null || path.startsWith("/")) ? path : "/" + path;
		this.handler = handler;
		this.personalityName = personalityName;
		if (listenerClasses != null) {
			for (String listenerClass : listenerClasses) {
				try {
					// Reflection errors become IllegalArgumentException, so one bad listener name
					// stops construction of the whole entity.
					listeners.add((EntityListener) Class.forName(qualify(listenerClass, "listener")).getConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException("listener " + listenerClass + " of entity " + name + " cannot be created", e);
				}
			}
		}
	}

	/**
	 * Reads everything but the constructor's keys from the entity's conf JSON. Called once, right
	 * after construction.
	 */
	void init(JSONObject json, String portal) throws Exception {
		this.portal = portal;
		entityType = EntityType.fromConf(json.optString(EntityFieldConstants.TYPE, null));
		parentEntityName = json.optString(EntityFieldConstants.EXTENDS, null);
		if (json.has(EntityFieldConstants.PATHS)) {
			paths = new ArrayList<>();
			for (String p : toStringList(json.getJSONArray(EntityFieldConstants.PATHS))) {
				paths.add(p.startsWith("/") ? p : "/" + p);
			}
		}
		pluralName = json.optString(EntityFieldConstants.PLURAL_NAME, null);
		if (pluralName == null) {
			// Without "plural_name" the path minus its slash is used, so "/requests" gives
			// "requests". When there is no path either, the name is used.
			pluralName = path != null ? path.substring(1) : name;
		}
		listviewPersonalityName = json.optString(EntityFieldConstants.LISTVIEW_PERSONALITY, null);
		displayKey = json.optString(EntityFieldConstants.DISPLAY_KEY, null);
		displayName = json.optString(EntityFieldConstants.DISPLAY_NAME, null);
		entityGroup = json.optString(EntityFieldConstants.ENTITY_GROUP, null);
		sysLogModule = json.optString(EntityFieldConstants.SYSLOG_MODULE, null);
		attachmentModuleName = json.optString(EntityFieldConstants.ATTACHMENT_MODULE, null);
		cacheKey = json.optString(EntityFieldConstants.CACHE_KEY, null);
		cacheable = json.optBoolean(EntityFieldConstants.CACHEABLE);
		etag = json.optBoolean(EntityFieldConstants.ETAG);
		// Unlike the other flags, publishing defaults to true when the key is absent.
		apiPublished = json.optBoolean(EntityFieldConstants.PUBLISH_API, true);
		licenseToCheck = json.optString(EntityFieldConstants.LICENSE_TO_CHECK, null);
		validatorClass = json.optString(EntityFieldConstants.VALIDATOR_CLASS, null);
		selectColumnsOnGet = json.optBoolean(EntityFieldConstants.SELECT_COLUMNS_ON_GET);
		relationshipFieldDisabled = json.optBoolean(EntityFieldConstants.DISABLE_RELATIONSHIP_FIELD);
		newCriteriaImpl = json.optBoolean(EntityFieldConstants.NEW_CRITERIA_IMPL);
		udfNameInEndpoint = json.optBoolean(EntityFieldConstants.UDF_NAME_IN_ENDPOINT);

		historyField = json.optString(EntityFieldConstants.HISTORY_FIELD, null);
		historyDiffField = json.optString(EntityFieldConstants.HISTORY_DIFF_FIELD, null);
		historyTable = json.optString(EntityFieldConstants.HISTORY_TABLE, null);
		historyDiffTable = json.optString(EntityFieldConstants.HISTORY_DIFF_TABLE, null);
		historyFKCol = json.optString(EntityFieldConstants.HISTORY_FKCOLUMN, null);
		subEntityHistoryNeeded = json.optBoolean(EntityFieldConstants.LOG_SUBENTITY_HISTORY);
		fieldNameInHistoryDiff = json.optBoolean(EntityFieldConstants.FIELDNAME_IN_HISTORYDIFF);

		JSONArray fieldArray = json.optJSONArray(EntityFieldConstants.FIELDS);
		if (fieldArray != null) {
			for (int i = 0; i < fieldArray.length(); i++) {
				JSONObject fieldJSON = fieldArray.getJSONObject(i);
				// A field gets a Scope only when its JSON has a scope key; otherwise null is
				// passed.
				Scope fieldScope = fieldJSON.has(EntityFieldConstants.SCOPE) ? Scope.getScopeObject(fieldJSON) : null;
				addField(new Field(this, fieldJSON, fieldScope));
			}
		}

		// "default_sort_field" is a field name, or {"name": <field>, "order": "asc"|"desc"}.
		Object sortConf = json.opt(EntityFieldConstants.DEFAULT_SORT_FIELD);
		if (sortConf instanceof JSONObject) {
			defaultSortFieldName = ((JSONObject) sortConf).optString(EntityFieldConstants.FIELD_NAME, null);
			String order = ((JSONObject) sortConf).optString("order", null);
			// The order text is upper-cased, so "asc" and "desc" map to the enum and any other
			// text throws. Without "order", the default sort order stays null.
			defaultSortOrder = order != null ? SDPAPIConstants.SortOrder.valueOf(order.toUpperCase()) : null;
		} else if (sortConf instanceof String) {
			defaultSortFieldName = (String) sortConf;
		}
		if (json.has(EntityFieldConstants.UNIQUE)) {
			// Names stay unresolved here; getCombinedUniqueFields looks them up on each call.
			combinedUniqueFieldNames = toStringList(json.getJSONArray(EntityFieldConstants.UNIQUE));
		}
		if (json.has(EntityFieldConstants.OPERATIONS)) {
			// Kept as the raw JSON array, which getOperationName scans on each call.
			operations = json.getJSONArray(EntityFieldConstants.OPERATIONS);
		}
		writeProtectCriteria = json.optJSONArray(EntityFieldConstants.WRITE_PROTECT_CRITERIA);
		JSONObject writeProtectRuleJSON = json.optJSONObject(EntityFieldConstants.WRITE_PROTECT_RULES);
		if (writeProtectRuleJSON != null) {
			writeProtectRules = parseRuleMap(writeProtectRuleJSON);
		}
		JSONObject validationRuleJSON = json.optJSONObject(EntityFieldConstants.VALIDATION_RULES);
		if (validationRuleJSON != null) {
			validationRules = parseRuleMap(validationRuleJSON);
		}
		if (json.has(EntityFieldConstants.TUPLE_PROPS)) {
			tuplePropertyList = parseTupleProperties(json.get(EntityFieldConstants.TUPLE_PROPS));
		}
		JSONObject errorCodeJSON = json.optJSONObject(EntityFieldConstants.ERROR_CODES);
		if (errorCodeJSON != null) {
			for (String key : errorCodeJSON.keySet()) {
				// Conf entries replace defaults that have the same key, and add new kinds.
				errorCodes.put(key, errorCodeJSON.getInt(key));
			}
		}

		String transformerClass = json.optString(EntityFieldConstants.TRANSFORMER, null);
		// A custom transformer needs a public constructor taking an Entity. It receives this
		// entity mid-init, when the fields are already added but the export config is not yet
		// built.
		transformer = transformerClass == null ? new EntityTransformer(this)
				: (EntityTransformer) Class.forName(qualify(transformerClass, "transformer")).getConstructor(Entity.class).newInstance(this);
		String beanClassName = json.optString(EntityFieldConstants.BEAN, null);
		if (beanClassName != null) {
			beanClass = Class.forName(qualify(beanClassName, "bean"));
		}

		// The export config always exists. The conf keys only override its enabled and
		// partial-data settings when they are present.
		exportConfig = new EntityExportConfig(this);
		if (json.has(EntityFieldConstants.EXPORT)) {
			exportConfig.setEnabled(json.getBoolean(EntityFieldConstants.EXPORT));
		}
		if (json.has(EntityFieldConstants.PARTIAL_DATA)) {
			exportConfig.setPartialDataEnabled(json.getBoolean(EntityFieldConstants.PARTIAL_DATA));
		}
		exportConfig.setPartitionDateFieldName(json.optString(EntityFieldConstants.PARTITION_DATE_FIELD, null));
	}

	void addField(Field field) {
		fields.add(field);
		fieldMap.put(field.getName(), field);
	}

	void addEntityThatUsesMe(Entity entity, boolean asStandalone) {
		// contains uses equals, which this class does not override, so duplicates are detected by
		// identity.
		if (!entitiesThatUseMe.contains(entity)) {
			entitiesThatUseMe.add(entity);
		}
		if (asStandalone && !entitiesThatUseMeAsStandalone.contains(entity)) {
			entitiesThatUseMeAsStandalone.add(entity);
		}
	}

	private static String qualify(String className, String subPackage) {
		// A name without a dot is prefixed with the base directory and the sub-package, e.g. base
		// "com.x" and "listener" turn "Foo" into "com.x.listener.Foo". A dotted name is used as
		// given.
		return className.indexOf('.') < 0 ? String.join(".", APIConfiguration.getBaseDirectory(), subPackage, className) : className;
	}

	static List<String> toStringList(JSONArray array) {
		// A null array yields an empty list rather than null.
		List<String> list = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		}
		return list;
	}

	/**
	 * A rule map is {"key": rules, ...}; rules is one rule or an array of rules, and a rule is a
	 * criteria object or a criteria array (see {@link RuleParser#getRule(JSONArray)}).
	 */
	static Map<String, List<Rule>> parseRuleMap(JSONObject ruleJSON, String... skipKeys) {
		Map<String, List<Rule>> ruleMap = new HashMap<>();
		List<String> skip = Arrays.asList(skipKeys);
		// Keys in skipKeys are left out, and every other key is stored lower-cased. So "PUT" and
		// "put" land on the same entry, and whichever is read later replaces the other.
		for (String key : ruleJSON.keySet()) {
			if (skip.contains(key)) {
				continue;
			}
			List<Rule> rules = new ArrayList<>();
			Object value = ruleJSON.get(key);
			if (value instanceof JSONObject) {
				rules.add(RuleParser.getRule((JSONObject) value));
			} else {
				// Any value that is not an object is cast to an array, so a string or number value
				// here throws ClassCastException.
				JSONArray array = (JSONArray) value;
				for (int i = 0; i < array.length(); i++) {
					Object rule = array.get(i);
					rules.add(rule instanceof JSONObject ? RuleParser.getRule((JSONObject) rule) : RuleParser.getRule((JSONArray) rule));
				}
			}
			ruleMap.put(key.toLowerCase(), rules);
		}
		return ruleMap;
	}

	/**
	 * Entries with a negative minimum limit switch the check off and are dropped.
	 */
	static List<TupleProperty> parseTupleProperties(Object tupleJSON) {
		// Copies the parsed list, so removeIf works even if parse returns a fixed-size or
		// read-only list.
		List<TupleProperty> properties = new ArrayList<>(TupleProperty.parse(tupleJSON));
		properties.removeIf(property -> property == null);
		return properties;
	}

	/**
	 * Loads the entity confs of {@code <confDir>/<entity_conf_directory>} into the registry; see
	 * {@link EntityLoader}.
	 */
	public static void loadEntities(String confDir) throws Exception {
		EntityLoader.loadEntities(confDir);
	}

	public static Entity getByName(String name) {
		return EntityMetaDataHolder.getEntityByName(name);
	}

	/**
	 * The path starts with "/", e.g. "/requests".
	 */
	public static Entity getByPath(String path) {
		return EntityMetaDataHolder.getEntityByPath(path);
	}

	/**
	 * The entity "to" and the entities it extends, walking up from "to" and stopping before
	 * "from" when "from" is one of them.
	 */
	public static List<Entity> getAllEntitiesBtw(Entity from, Entity to) {
		List<Entity> entities = new ArrayList<>();
		Entity current = to;
		// Stops at null (no parent, or a parent name not found), at from, or on revisiting an
		// entity, so a cyclic extends chain ends. With C extends B extends A, from A to C gives
		// [C, B], and from null gives [C, B, A].
		while (current != null && !current.equals(from) && !entities.contains(current)) {
			entities.add(current);
			current = current.getParentEntity();
		}
		return entities;
	}

	private Entity getParentEntity() {
		// Looked up by name on every call, so the result reflects the registry at call time; an
		// unknown name gives null and ends any walk.
		return parentEntityName != null ? getByName(parentEntityName) : null;
	}

	/**
	 * True when this entity extends the given one, directly or through other entities.
	 */
	public boolean isDescendantOf(Entity entity) {
		// visited ends the walk on a cyclic extends chain. The walk starts at the parent, so an
		// entity is never its own descendant.
		List<Entity> visited = new ArrayList<>();
		Entity current = getParentEntity();
		while (current != null && !visited.contains(current)) {
			if (current.equals(entity)) {
				return true;
			}
			visited.add(current);
			current = current.getParentEntity();
		}
		return false;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public List<String> getPaths() {
		return paths;
	}

	public String getHandler() {
		return handler;
	}

	/**
	 * The handler comes from {@link EntityLocator#getEntityHandler(Entity)}; a handler that cannot
	 * be built is a configuration error and surfaces unchecked.
	 */
	public APIHandler getHandlerInstance() {
		try {
			return EntityLocator.getEntityHandler(this);
		} catch (SDPAPIException e) {
			throw new IllegalStateException("no handler for entity " + name, e);
		}
	}

	public String getPersonalityName() {
		return personalityName;
	}

	public String getListviewPersonalityName() {
		return listviewPersonalityName;
	}

	public List<EntityListener> getListeners() {
		return listeners;
	}

	public String getPortal() {
		return portal;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public boolean isRelationEntity() {
		return isrelationEntity;
	}

	public boolean isDynamicEntity() {
		return false;
	}

	public String getPluralName() {
		return pluralName;
	}

	public String getDisplayKey() {
		return displayKey;
	}

	/**
	 * The translated display key, else the configured display name, else the name.
	 */
	public String getDisplayValue() {
		if (displayKey != null) {
			return ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(displayKey);
		}
		return displayName != null ? displayName : name;
	}

	public String getEntityGroup() {
		return entityGroup;
	}

	public String getSysLogModule() {
		return sysLogModule;
	}

	public String getAttachmentModuleName() {
		return attachmentModuleName;
	}

	public String getCacheKey() {
		return cacheKey;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public boolean etagEnabled() {
		return etag;
	}

	public boolean isAPIPublished() {
		return apiPublished;
	}

	public String getLicenseToCheck() {
		return licenseToCheck;
	}

	/**
	 * The entity validator class named by "validator"; null for the default validator.
	 */
	public String getValidatorClass() {
		return validatorClass;
	}

	public boolean canSelectColumnsOnGet() {
		return selectColumnsOnGet;
	}

	public boolean disableRelationshipField() {
		return relationshipFieldDisabled;
	}

	public boolean isNewCriteriaImplEnabled() {
		return newCriteriaImpl;
	}

	public boolean isUdfNameInEndpoint() {
		return udfNameInEndpoint;
	}

	public String getHistoryField() {
		return historyField;
	}

	public String getHistoryDiffField() {
		return historyDiffField;
	}

	public String getHistoryTable() {
		return historyTable;
	}

	public String getHistoryDiffTable() {
		return historyDiffTable;
	}

	public String getHistoryFKCol() {
		return historyFKCol;
	}

	public boolean isHistoryNeeded() {
		// History counts as on exactly when "history_table" is configured; the other history keys
		// are not checked here.
		return historyTable != null;
	}

	public boolean isSubEntityHistoryNeeded() {
		return subEntityHistoryNeeded;
	}

	public boolean isFieldNameInHistoryDiff() {
		return fieldNameInHistoryDiff;
	}

	/**
	 * The declared fields, in conf order.
	 */
	public List<Field> getFields() {
		return fields;
	}

	public Map<String, Field> getFieldMap() {
		return fieldMap;
	}

	/**
	 * Declared fields only; {@link EntityFields#getFieldByName(Entity, String)} also finds dynamic
	 * and parent fields.
	 */
	public Field getFieldByName(String fieldName) {
		return fieldMap.get(fieldName);
	}

	public Field getIdentifierField() {
		for (Field field : fields) {
			if (field.isIdentifier()) {
				return field;
			}
		}
		return null;
	}

	public Field getDefaultSortField() {
		// A name with no matching declared field gives null.
		return defaultSortFieldName != null ? getFieldByName(defaultSortFieldName) : null;
	}

	public SDPAPIConstants.SortOrder getDefaultSortOrder() {
		return defaultSortOrder;
	}

	/**
	 * Null when global search is not enabled for the entity.
	 */
	public List<Field> getGlobalSearchFields() {
		List<Field> searchFields = new ArrayList<>();
		for (Field field : fields) {
			if (field.isGlobalSearchField()) {
				searchFields.add(field);
			}
		}
		// An empty result becomes null, so callers must check for null rather than for an empty
		// list.
		return searchFields.isEmpty() ? null : searchFields;
	}

	/**
	 * The fields named by the entity's "unique" array, unique as a combination; null when none.
	 */
	public List<Field> getCombinedUniqueFields() {
		if (combinedUniqueFieldNames == null) {
			return null;
		}
		List<Field> uniqueFields = new ArrayList<>();
		for (String fieldName : combinedUniqueFieldNames) {
			// Unknown names add null entries rather than being skipped, so the list always matches
			// the configured names one for one.
			uniqueFields.add(getFieldByName(fieldName));
		}
		return uniqueFields;
	}

	/**
	 * The tables holding the entity's own columns, identifier table first. Columns of collection,
	 * standalone and dynamic fields are kept in tables of their own and not listed.
	 */
	public List<String> getAllTables() {
		return getTables(false);
	}

	public List<String> getAllTablesForGetOperation() {
		// Same tables as getAllTables.
		return getTables(false);
	}

	public List<String> getAllTablesForListView() {
		return getTables(true);
	}

	private List<String> getTables(boolean listViewOnly) {
		List<String> tables = new ArrayList<>();
		Field idField = getIdentifierField();
		// The identifier table leads the list. Later tables follow in field order, each listed
		// once.
		if (idField != null && idField.getTableName() != null) {
			tables.add(idField.getTableName());
		}
		for (Field field : fields) {
			// Skips fields whose columns do not live in the entity's own tables.
			if (field.isDummyColumn() || field.isCollection() || field.isStandaloneCRUD() || field.isUDFFieldHolder() || field.isDynamicField()) {
				continue;
			}
			// List view also drops fields not marked for list view, but the identifier table is
			// always kept.
			if (listViewOnly && !field.isFieldForListView()) {
				continue;
			}
			if (!tables.contains(field.getTableName())) {
				tables.add(field.getTableName());
			}
		}
		return tables;
	}

	/**
	 * Entities with a collection or standalone field referring to this entity: the entities a
	 * record of this entity can belong to.
	 */
	public List<Entity> getEntitiesThatUseMe() {
		return entitiesThatUseMe;
	}

	/**
	 * Entities with a standalone field referring to this entity.
	 */
	public List<Entity> getEntitiesThatUseMeAsStandalone() {
		return entitiesThatUseMeAsStandalone;
	}

	/**
	 * The operation objects as written in the conf; empty when there are none.
	 */
	public JSONArray getOperations() {
		return operations;
	}

	/**
	 * Maps a URL token such as "_close" to its operation name: the entity's own operations by
	 * "url_token" first, then the built-in tokens. An unknown token is returned as it is.
	 */
	public String getOperationName(String urlToken) {
		// The entity's own operations win over the built-in tokens, and the matched name is
		// lower-cased. An operation named "Close" with url token "_close" gives "close".
		for (int i = 0; i < operations.length(); i++) {
			JSONObject operation = operations.getJSONObject(i);
			if (urlToken.equals(operation.optString(EntityFieldConstants.URL_TOKEN, null))) {
				return operation.getString(EntityFieldConstants.OPERATION_NAME).toLowerCase();
			}
		}
		String operationName = Operation.DEFAULT_OPERATIONS_NAME_MAP.get(urlToken);
		return operationName != null ? operationName : urlToken;
	}

	public JSONArray getWriteProjectCriteriaAsJSONArray() {
		return writeProtectCriteria;
	}

	/**
	 * The write protect criteria as one Criteria: an entry {field, operator, value} matches on
	 * "=" / "==" or "!=", and any matching entry protects the record. Null when there are none.
	 */
	public Criteria getWriteProtectCriteria() throws Exception {
		if (writeProtectCriteria == null) {
			return null;
		}
		Criteria criteria = null;
		for (int i = 0; i < writeProtectCriteria.length(); i++) {
			JSONObject entry = writeProtectCriteria.optJSONObject(i);
			// Entries that are not objects, or that have no "field" key, are skipped.
			if (entry == null || !entry.has("field")) {
				continue;
			}
			Field field = getFieldByName(entry.getString("field"));
			Object value = entry.opt("value");
			if (field.getType() != null) {
				// The value is converted to the field's type before it is compared; a field with
				// no type keeps the raw JSON value.
				value = FieldTypes.valueOf(field, value);
			}
			// Any operator other than "!=", including a missing one, means equality.
			int comparator = "!=".equals(entry.optString("operator")) ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL;
			Criteria entryCriteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, comparator);
			// Entries are joined with OR, so [{a = 1}, {b != 2}] gives a = 1 OR b != 2. If every
			// entry is skipped, the result is null.
			criteria = criteria == null ? entryCriteria : criteria.or(entryCriteria);
		}
		return criteria;
	}

	/**
	 * The write protect rules for an HTTP method ("put", "delete", ...); null when there are none.
	 */
	public List<Rule> getWriteProtectRules(String httpMethod) {
		// The method is lower-cased to match the keys stored by parseRuleMap, so "PUT" finds the
		// "put" rules.
		return writeProtectRules != null ? writeProtectRules.get(httpMethod.toLowerCase()) : null;
	}

	/**
	 * The entity's validation rules by event: "add", "edit", "edit_with_diff" and "default".
	 */
	public Map<String, List<Rule>> getValidationRules() {
		return validationRules;
	}

	public List<TupleProperty> getTuplePropertyList() {
		return tuplePropertyList;
	}

	/**
	 * The error code for a failure kind such as "write_protection" (default 4002) or "unique"
	 * (default 4008); the conf's "error_codes" overrides them.
	 */
	public Integer getErrorCode(String key) {
		// Null for a kind that is neither a default nor configured.
		return errorCodes.get(key);
	}

	public EntityTransformer getTransformer() {
		return transformer;
	}

	/**
	 * The bean class named by "bean"; null for plain {@link EntityBeanObject} beans.
	 */
	public Class<?> getBeanClass() {
		return beanClass;
	}

	public EntityBeanObject getNewBeanObject() throws Exception {
		return EntityBeanObject.getNewBeanObject(this);
	}

	public EntityBeanObject getBeanObject(JSONObject json) throws Exception {
		return EntityBeanObject.getNewBeanObject(this, json);
	}

	public EntityExportConfig getExportConfig() {
		return exportConfig;
	}

	@Override
	public String toString() {
		// Gives "<name>@<portal>"; the portal is included because one instance exists per portal.
		return name + "@" + portal;
	}
}
