/*
 * Contract for field validators looked up by name through
 * ApiInterfaceUtil.getFieldCustomValidatorInstance. true accepts the value, and an SDPAPIException
 * carries an API error.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * A host-supplied check of one field value. false rejects the value.
 */
public interface APIFieldCustomValidator
{
	boolean validate(Field field, Object value) throws SDPAPIException;
}
