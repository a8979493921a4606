/*
 * Collects the string keys that entity and field definitions use, plus a regex for names, as
 * constants in an interface. Fields declared in an interface are implicitly public, static and
 * final, so these modifiers change nothing. The comment lines group the keys by area, such as
 * entity settings, history logs, validation rules, security, operations, export and partial dumps.
 * Several names map to text that differs from the name, and some values are repeated under more
 * than one name, so lookups must go by the string value.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.regex.Pattern;

public interface EntityFieldConstants {

	//Entity constants
	public static final String ENTITY_NAME = "entity_name";
	/**
	 * PATH and PATHS are separate keys, singular and plural, and are not interchangeable.
	 */
	public static final String PATH = "path";
	public static final String PATHS = "paths";
	public static final String HANDLER = "handler";
	public static final String PERSONALITY = "personality";
	public static final String LISTVIEW_PERSONALITY = "listview_personality";
	public static final String LISTENERS = "listeners";
	/**
	 * Same text as the "type" key that DynamicField writes into field metadata.
	 */
	public static final String TYPE = "type";
	public static final String SYSLOG_MODULE = "syslog_module";
	public static final String BEAN = "bean";
	public static final String CACHE_KEY = "cache_key";
	public static final String ATTACHMENT_MODULE = "attachment_module";
	public static final String WORKFLOW = "workflow";
	public static final String FIELDS = "fields";
	/**
	 * Lower-case key; the field-level flag of the same meaning is also stored in constraint maps.
	 */
	public static final String UNIQUE = "unique";
	public static final String WRITE_PROTECT_CRITERIA = "write_protect_criteria";
	public static final String WRITE_PROTECT_RULES = "write_protect_rules";
	public static final String TRANSFORMER = "transformer";
	public static final String ENTITY_GROUP = "entity_group";
	
	//History Logs
	public static final String HISTORY_FIELD = "history_field";
	/**
	 * The history keys come in pairs, one for the history record and one for its per-field diff.
	 */
	public static final String HISTORY_DIFF_FIELD = "history_diff_field";
	public static final String HISTORY_TABLE = "history_table";
	public static final String HISTORY_DIFF_TABLE = "history_diff_table";
	public static final String HISTORY_FKCOLUMN = "history_fkcolumn";
	public static final String LOG_SUBENTITY_HISTORY = "log_subentity_history";
	public static final String FIELDNAME_IN_HISTORYDIFF = "fieldname_in_historydiff";
	
	/**
	 * Entity-level key whose value is a license name for a check; export reads an entity's license
	 * before allowing export.
	 */
	public static final String LICENSE_TO_CHECK = "license_to_check";

	//APIs
	public static final String OPERATIONS = "operations";
	/**
	 * Separate from OPERATIONS; both keys sit in the APIs group.
	 */
	public static final String PUBLISH_API = "publish_api";
	public static final String PLURAL_NAME = "plural_name";
	public static final String EXTENDS = "extends";
	public static final String EXTENDS_ALL = "extends_all"; 
	public static final String ETAG = "etag";
	public static final String CACHEABLE = "cacheable";
	
	// Fields constants
	public static final String FIELD_NAME = "name";
	/**
	 * Distinct from FIELD_NAME, which maps to "name".
	 */
	public static final String IDENTIFIER = "identifier";
	public static final String DEFAULT_SORT_FIELD = "default_sort_field";
	/**
	 * DynamicField publishes field constraints under this key, and only when the constraint object
	 * is non-empty.
	 */
	public static final String CONSTRAINTS = "constraints";
	/**
	 * A different key from CONSTRAINTS, so the two are not interchangeable when reading a
	 * definition.
	 */
	public static final String FIELD_CONSTRAINTS = "field_constraints";	
	public static final String SECURITY = "security";
	public static final String ENTITY = "entity";
	/**
	 * Same text as the "display_type" key DynamicField writes into metadata.
	 */
	public static final String DISPLAY_TYPE = "display_type";
	public static final String LISTVIEW_DEFAULT = "listview_default";
	public static final String EDITABLE = "editable";
	public static final String INTERNAL = "internal";
	public static final String PARTIAL_FIELD = "partial_field";
	public static final String COLLECTION = "collection";
	public static final String NULLABLE = "nullable";
	public static final String STANDALONE_CRUD = "standalone_crud";
	public static final String DEFAULT = "default";
	public static final String ADD_REFERENCE_ENTITY = "add_reference_entity";
	/**
	 * Spelled without an underscore, unlike most multi-word keys here.
	 */
	public static final String READONLY = "readonly";
	public static final String DELETE = "delete";
	public static final String CASCADE = "cascade";
	public static final String ON_EDIT = "on_edit";
	
	public static final String FILL_ALLOWED_VALUES = "fill_allowed_values";
	public static final String GROUP_HOLDER = "group_holder";
	public static final String GROUP = "group";
	public static final String ALLOW_INACTIVE_VALUE = "allow_inactive_value";
	public static final String UDF_MODULE_NAME = "udf_module_name";
	public static final String UDF_MODULE_EXTENSION = "udf_module_extension"; 
	public static final String UDF_TEMPLATE_TABLE_NAME = "udf_template_table_name";
	public static final String UDF_TEMPLATE_TABLE_PK = "udf_template_table_pk";
	public static final String RELATIONAL_MAPPING = "relational_mapping";
	public static final String RELATIONAL_FIELD = "relational_field";
	/**
	 * Same text as the key DynamicField strips from each option attribute before publishing option
	 * config.
	 */
	public static final String COLUMN_NAME = "column_name";
	public static final String DFS_MODULE_NAME = "dfs_module_name";
	public static final String CREATE_INDEX = "create_index";
	public static final String SINGULAR_NAME = "singular_name";
	public static final String TRIM_LENGTH = "trim_length";
	public static final String RELATIONAL_CRITERIA = "relational_criteria";

	public static final String VALIDATION_RULES = "validation_rules";
	
	public static final String SUFFIX = "suffix";
	
	public static final String FORM_FIELD = "form_field";
	public static final String DEPENDS_ON = "depends_on";
	public static final String IMPLIED_ON = "implied_on";
	//validationRulesConstants
	
	public static final String REGEX = "regex";
	/**
	 * The length and occurrence keys use hyphens, so a lookup spelled with underscores will not
	 * match them.
	 */
	public static final String MAX_LEN = "max-len";
	public static final String MIN_LEN = "min-len";
	/**
	 * The value is "num_range", not "range", so code must look the key up by this constant or by
	 * that exact text.
	 */
	public static final String RANGE = "num_range";
	public static final String DECIMAL = "decimal";
	public static final String MAX_OCCURRENCES = "max-occurrences";
	public static final String MIN_OCCURRENCES = "min-occurrences";
	public static final String TEMPLATE = "template";
	/**
	 * Also hyphenated, in line with the other validation rule keys above it.
	 */
	public static final String JSON_ARRAY_SIZE = "json-array-size";
	
	//Security constants
	public static final String API_SCOPE="api_scope";
	/**
	 * OAUTH_SCOPE has no separator in its text while ORG_OAUTH_SCOPE uses hyphens.
	 */
	public static final String OAUTH_SCOPE="oauthscope";
	public static final String ORG_OAUTH_SCOPE="org-oauthscope";
	public static final String AUTHENTICATION="authentication";
	public static final String USER="user";
	public static final String DURATION="duration";
	public static final String THRESHOLD="threshold";
	public static final String LOCK_PERIOD="lock_period";
	
	//Operation constants
	public static final String OPERATION_NAME="name";
	/**
	 * Operation keys share the value "name" through OPERATION_NAME, which is also FIELD_NAME's
	 * value.
	 */
	public static final String ROLES="roles";
	public static final String METHOD="method";
	public static final String PARAMS="params";
	public static final String BULK="bulk";
	
	public static final String WITHOUT_ID="without_id";
	public static final String URL_TOKEN="url_token";
	public static final String DELETE_PRIORITY="delete_priority";
	public static final String ADD_REFERENCE_ENTITY_SEARCH_REQUIRED="add_ref_entity_search_required";
	public static final String VALIDATOR_CLASS="validator";
	/**
	 * The value "gsearch" is shorter than the constant name suggests.
	 */
	public static final String G_SEARCH_FIELD="gsearch";	
	public static final String DISPLAY_NAME="display_name";
	
	public static final String SEQUENCE_NAME="sequence_name";
	public static final String MAX_IN_DB="max_in_db";
	
	public static final String REFERENCE_FIELD = "reference_field";
	
	public static final String UDF_SUB_MODULE_NAME = "udf_sub_module_name";
	public static final String IS_TEMPLATE = "is_template";
	public static final String UDF_HOLDER = "udf_holder";
	public static final String TRANSLATION_HOLDER = "translation_holder";
	public static final String TUPLE_PROPS = "tuple_properties";
	public static final String PORTALS = "portals";	
	public static final String ENCRYPTED = "encrypted";	
	
	public static final String TRANSIENT_KEYS = "transient_keys";	
	/**
	 * Requires at least two characters, a lower-case letter first, and a letter or digit last,
	 * with lower-case letters, digits and underscores between; for example "ab" and "a_1" match,
	 * while "a", "a_" and "1a" do not.
	 */
	public static final Pattern NAMING_PATTERN = Pattern.compile("^[a-z]([a-z\\d_])*[a-z\\d]$");
	
	public static final String SELECTABLE = "selectable";
	
	public static final String API_CONF = "api_conf"; 
	public static final String ENTITY_CONF_DIR = "entity_conf_directory"; 
	public static final String SCOPE = "scope";
	public static final String DISPLAY_KEY = "display_key";
	
	public static final String DO_FIELDS_AUTHORIZATION = "do_fields_authorization";	// Mention in entity json about whether fields are authorized or not.	

	public static final String IS_PII_FIELD = "is_pii_field";
	public static final String DISPLAY_VALUE = "display_value";
	public static final String SECURITY_CONF = "security_conf";
	public static final String URI_PREFIX = "uri_prefix";
	public static final String VERSION_URI = "version_uri";

	public static final String DEFAULTS = "defaults";
	
	public static final String LISTVIEW = "list_view";
	
	public static final String CAN_BEAN_EXTEND_PARENT = "can_bean_extend_parent";

	public static final String ALLOWED_VALUES = "allowed_values";
	/**
	 * The value "fw_default" differs from the constant name.
	 */
	public static final String DEFAULT_PORTAL = "fw_default";

	public static final String ERROR_CODES = "error_codes";
	
	public static final String NON_DB_REFERENCE = "non_db_reference";
	
	public static final String BASE_TABLE = "base_table";
	public static final String REF_TABLE = "ref_table";
	public static final String BASE_COLS = "base_cols";
	public static final String REF_COLS = "ref_cols";
	public static final String JOIN_TYPE = "join_type";
	public static final String REPORT =  "report";
	public static final String TABLE_ALIAS_REQUIRED = "table_alias_required";
	
	/**
	 * The value is "translated", without the word "field".
	 */
	public static final String TRANSLATED_FIELD = "translated";
	public static final String TRANSLATED_PLACEHOLDER = "translated_placeholder";
	public static final String NEW_CRITERIA_IMPL = "new_criteria_impl";
	public static final String SEARCHABLE = "searchable";
	public static final String SORTABLE = "sortable";
	
	public static final String GLOBAL_LISTENERS = "global_listeners";
	public static final String SKIP_SERIALIZATION = "skip_serialization";
	
	public static final String PUBLISH_ALLOWED_VALUES = "publish_allowed_values";
	public static final String HAS_ALLOWED_VALUES = "has_allowed_values";
	/**
	 * DynamicField only ever writes true under this key; for fields that do not qualify it leaves
	 * the key out.
	 */
	public static final String AGGREGATABLE = "aggregatable";
	
	//export props
	public static final String EXPORT = "export";
	
	//File related.
	public static final String SAVE_AS_ATTACHMENT = "save_as_attachment";
	public static final String ATTACHMENT_COLUMN = "attachment_column";
	/**
	 * Same value as ID further down, so either constant reads the same "id" key.
	 */
	public static final String FIELD_ID = "id";

	/**
	 * DynamicField reads this key with getJSONObject, so its value must be a nested object.
	 */
	public static final String ADDITIONAL_INFO = "additional_info";
	public static final String IS_REMOVABLE = "removable";
	public static final String ENABLE = "enable";

	//Partial dump props
	public static final String PARTITION_DATE_FIELD = "partition_date_field";
	/**
	 * Partial-data keys sit next to the export settings that EntityExportConfig derives.
	 */
	public static final String PARTIAL_DATA = "partial_data";

	//View
	public static final String FOR_EDITION = "for_edition";

	//Dynamic entity
	public static final String UDF_NAME_IN_ENDPOINT = "udf_name_in_endpoint";

	//ROWBASED

	public static final String IS_OLD_ROWBASED_SETTINGS="is_old_rowbased_settings";
	/**
	 * Same text as the "description" key DynamicField reads and publishes.
	 */
	public static final String DESCRIPTION = "description";
	
	public static final String SETTINGS_RELATIONAL_MAPPING="settings_relational_mapping";
	public static final String SETTINGS_NAME="settings_name";

	/**
	 * DynamicField uses this for the attachment upload href; its other hrefs use the literal
	 * "href", which is the same key.
	 */
	public static final String HREF = "href";
	public static final String SAVE_AS_FILE="save_as_file";
	/**
	 * Duplicates FIELD_ID; both constants hold "id".
	 */
	public static final String ID="id";
	public static final String META_ID_COLUMN = "meta_id_column";
	public static final String BLENDED_FIELDS = "blended_fields";
	public static final String SELECT_COLUMNS_ON_GET = "select_columns_on_get";
	public static final String DISABLE_RELATIONSHIP_FIELD ="disable_relationship_field";
	/**
	 * A short key, read only through this constant, since nothing shown gives its value a meaning.
	 */
	public static final String EVAL = "eval";
	
	public static final String IMPLIED_TYPE = "implied_type";
	/**
	 * Same text in any JSON object that carries a plain value under "value".
	 */
	public static final String VALUE = "value";
	public static final String BASE_TYPE = "base_type";
}
