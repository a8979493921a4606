/*
 * Named feature flags whose state and numeric settings are looked up through the API interface
 * implementation, passing the constant and an optional entity; with no implementation registered
 * each flag reads as off and each numeric value as its default.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

public enum ExperimentalFeature implements ExperimentalFeatureInterface {
	INTEGER_IN_EBO,
	CLONE_REQUEST_POLICY,
	DYNAMIC_TABLE_JOIN,
	LOCATION_HEADER,
	TRANSLATION,
	LOCALIZATION,
	RETAIN_NUMERIC_BASETYPE,
	COLLECTION_NEW_CRITI_IMPL,
	PRIMITIVE_COLLECTION_SEARCH,
	USE_SECONDARY_DB,
	CRITERIA_FOR_UNIQUE,
	OPT_DEPT_FROM_USER,
	DO_CRITERIA_MODIFICATION,
	UDF_DEPENDS_ON,
	ALLOWEDVALUE_RESPONSE_STATUS,
	SNIP_ID_FROM_EBO,
	DISABLE_FORMULA_EVALUATION,
	MAX_FUNCTIONS_REACHED,
	MAX_FIELDS_IN_FORMULA;

	@Override
	public String getName() {
		// The constant's own name, such as "USE_SECONDARY_DB", is the key handed over.
		return name();
	}

	@Override
	public boolean isEnabledForEntity(Entity entity) {
		if (ApiInterfaceUtil.getApiInterfaceImpl() != null) {
			return ApiInterfaceUtil.getApiInterfaceImpl().isExperimentalFeatureEnabled(this, entity);
		}
		return false;
	}

	@Override
	public boolean isEnabled() {
		// A null entity asks for the flag without any entity.
		return isEnabledForEntity(null);
	}

	/**
	 * returns configured numeric value for this feature. if not configured return defaultValue specified here.
	 */
	public int getNumericValue(Entity entity, int defaultValue) {
		if (ApiInterfaceUtil.getApiInterfaceImpl() != null) {
			return ApiInterfaceUtil.getApiInterfaceImpl().getNumericValue(this, entity, defaultValue);
		}
		return defaultValue;
	}
}
