/*
 * Hook run before a bean is stored. It throws to reject the bean and may change newBean to add
 * derived values.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Validates a bean before it is saved and fills what is derived from it. oldBean is null on add.
 */
public interface EntityValidator
{
	void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception;
}
