/*
 * Contract for feature flags: implementers supply getName; by default flags are off and the
 * category is the implementing class's simple name.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Entity;

public interface ExperimentalFeatureInterface {

	default String getCategoryName() {
		return getClass().getSimpleName();
	}

	String getName();

	default boolean isEnabledForEntity(Entity entity) {
		return false;
	}

	default boolean isEnabled() {
		return isEnabledForEntity(null);
	}
}
