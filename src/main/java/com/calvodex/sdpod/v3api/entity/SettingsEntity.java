package com.calvodex.sdpod.v3api.entity;

import java.util.List;

import org.json.JSONObject;

public class SettingsEntity extends Entity {

	private Object settingsName = null;

	private String keyColumnName = null;
	private String settingsTableName = null;
	private boolean rowBasedSettings = false;
	private boolean oldRowBasedSettings = false;

	public SettingsEntity(String name, String path, String handler, String personalityName, List<String> listenerClasses, JSONObject entityJson) {
		super(name, path, handler, personalityName, listenerClasses);

		// Expected as table.column and split at the first dot, so "T.a.b" gives table "T" and key
		// column "a.b". The value must contain a dot.
		String relMapping = entityJson.optString("settings_relational_mapping"); // No i18n
		if (relMapping != null && relMapping.length() > 0) {
			int indexOfDot = relMapping.indexOf('.');
			this.settingsTableName = relMapping.substring(0, indexOfDot);
			this.keyColumnName = relMapping.substring(indexOfDot + 1);
		}

		// The key's presence alone marks the settings as row based. The value is kept as the raw
		// JSON object, string or otherwise.
		if (entityJson.has("settings_name")) {// No I18N
			this.settingsName = entityJson.get("settings_name");
			this.rowBasedSettings = true;
		}

		if (entityJson.has("is_old_rowbased_settings")) { // No I18N
			// getBoolean throws if the value is not a JSON boolean or "true"/"false".
			this.oldRowBasedSettings = entityJson.getBoolean("is_old_rowbased_settings");
		}
	}

	public Object getSettingsName() {
		return this.settingsName;
	}

	public String getSettingsTableName() {
		return this.settingsTableName;
	}

	public String getKeyColumnName() {
		return this.keyColumnName;
	}
	
	public boolean isRowBasedSettings(){
		return this.rowBasedSettings;
	}

	/**
	 * This will return true/false based on settings json type 
	 * return false - if values of settings are stored as json
	 * return true - if values of settings are stored as "key_name" "value_name"
	 */
	public boolean isOldRowBasedSettings(){
		return this.oldRowBasedSettings;
	}
}
