/*
 * Holds API settings in static fields that initialize fills from a configuration JSON object and
 * static getters read. Each setting keeps its built-in default when its key is absent, except the
 * bean-generation flag and the async entity name, which become false and null. getVersionUri and
 * getFileFormatProperty read the stored object directly, so initialize must run before either is
 * called.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.exim.FileFormatProperties;
import com.calvodex.sdpod.v3api.exim.converter.JSON2CSVConverter;
import com.calvodex.sdpod.v3api.exim.converter.JSON2JSONConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIConfiguration {

	/**
	 * Holds the whole object passed to initialize and stays null until that call.
	 */
	private static JSONObject configObject = null;
	private static boolean isGeneratedBeansAvailable = false;

	private static String entityConfDirectory = "entity_conf";
	private static String baseDirectory = "com.calvodex.sdpod.v3api";
	private static String handlerDirectory = "com.calvodex.servicedesk.v3api";
	private static String apiInterfaceClass = "ApiImpl";
	private static String txnInterfaceClass = "TxnImpl";
	private static String rolesLabel = null;
	/**
	 * getFileFormatProperty builds this map lazily and never rebuilds it.
	 */
	private static Map<String, FileFormatProperties> fileFormatPropertiesMap;
	private static String asyncAPIEntityName;

	public static final String API_CONF = "api_conf";
	public static final String ENABLE_BEANGEN = "enable_beangen";
	public static final String ENTITY_CONF_DIR = "entity_conf_directory";
	public static final String BASE_DIR = "base_directory";
	public static final String HANDLER_DIR = "handler_directory";
	public static final String PACKAGE_SEPARATOR = ".";
	public static final String PATH_SEPARATOR = "/";

	public static final String API_INTERFACE = "api_interface";
	public static final String TXN_INTERFACE = "txn_interface";
	public static final String ROLES_LABEL = "roles_label";

	public static final String ASYC_API_ENTITY_NAME = "async_api_entity_name";


	protected static void initialize(JSONObject jsonObject) {
		configObject = jsonObject;
		// Some keys come from the nested api_conf object and others from the top level; a missing
		// api_conf acts as an empty one, so defaults apply to its keys.
		JSONObject apiConfObject = (jsonObject.has(API_CONF)) ? jsonObject.optJSONObject(API_CONF) : new JSONObject();

		entityConfDirectory = (apiConfObject.has(ENTITY_CONF_DIR)) ? apiConfObject.optString(ENTITY_CONF_DIR) : entityConfDirectory;
		baseDirectory = (jsonObject.has(BASE_DIR)) ? jsonObject.optString(BASE_DIR) : baseDirectory;
		handlerDirectory = (jsonObject.has(HANDLER_DIR)) ? jsonObject.optString(HANDLER_DIR) : handlerDirectory;
		apiInterfaceClass = (jsonObject.has(API_INTERFACE)) ? jsonObject.optString(API_INTERFACE) : apiInterfaceClass;
		txnInterfaceClass = (jsonObject.has(TXN_INTERFACE)) ? jsonObject.optString(TXN_INTERFACE) : txnInterfaceClass;
		rolesLabel = apiConfObject.has(ROLES_LABEL) ? apiConfObject.optString(ROLES_LABEL) : rolesLabel;
		// optBoolean gives false for an absent key, so a later initialize without it turns bean
		// generation off.
		isGeneratedBeansAvailable = apiConfObject.optBoolean(ENABLE_BEANGEN);
		asyncAPIEntityName = apiConfObject.has(ASYC_API_ENTITY_NAME)? apiConfObject.getString(ASYC_API_ENTITY_NAME) : null;
		apiConfObject.optJSONArray("portals");
	}

	public static boolean isGeneratedBeansAvailable() {
		return isGeneratedBeansAvailable;
	}

	public static String getConfFolder() {
		return entityConfDirectory;
	}

	public static String getBaseDirectory() {
		return baseDirectory;
	}

	public static String getApiInterfaceClass() {
		return apiInterfaceClass;
	}

	public static String getTxnInterfaceClass() {
		return txnInterfaceClass;
	}

	public static JSONObject getConfigObject() {
		return configObject;
	}

	public static String getHandlerDirectory() {
		return handlerDirectory;
	}

	public static String getRolesLabel() {
		return rolesLabel;
	}

	public static String getAsyncAPIEntityName() {
		return asyncAPIEntityName;
	}

	/**
	 * Returns an empty string unless security_conf.defaults.version_uri is present.
	 */
	public static String getVersionUri(){
		String prefix = "";
		if(configObject.has("security_conf")){
			JSONObject defaultConf = configObject.optJSONObject("security_conf").optJSONObject("defaults");
			if(defaultConf != null && defaultConf.has("version_uri")){
				prefix = defaultConf.optString("version_uri");
			}
		}
		return prefix;
	}
	public static FileFormatProperties getFileFormatProperty(String fileExtension) {
		// The map is built on the first call only, so it reflects the configuration present at
		// that moment.
		if (fileFormatPropertiesMap == null) {
			Map<String, FileFormatProperties> temp = new HashMap<>();
			temp.put("csv", new FileFormatProperties("csv", JSON2CSVConverter.class.getSimpleName(), "text/csv"));
			temp.put("json", new FileFormatProperties("json", JSON2JSONConverter.class.getSimpleName(), "application/json"));
			// The JSON pointer query returns null for a missing path, and JSONObject.NULL.equals
			// treats null as equal, so the converter loop is skipped.
			JSONArray exportConverters = (JSONArray) configObject.query("/api_conf/export_converters");
			if(!JSONObject.NULL.equals(exportConverters)) {
				exportConverters.forEach(converter -> {
					// Non-object entries are ignored, and each object needs extension, class_name
					// and content_type; an entry for "csv" or "json" replaces the built-in one
					// because it is put later.
					if(converter instanceof JSONObject) {
						FileFormatProperties properties = new FileFormatProperties(((JSONObject) converter).getString("extension"), ((JSONObject) converter).getString("class_name"), ((JSONObject) converter).getString("content_type"));
						temp.put(properties.getFileExtension(), properties);
					}
				});
			}
			fileFormatPropertiesMap = Collections.unmodifiableMap(temp);
		}
		// Lookup is by exact key, so an unknown or differently cased extension returns null.
		return fileFormatPropertiesMap.get(fileExtension);
	}
}
