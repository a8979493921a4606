/*
 * Stands for a translatable value in a response; org.json calls toJSONString when writing it, so
 * it appears as a JSON string.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * A placeholder put into the response for a value that may be translated. The keys of a response
 * go to ApiInterface.setTranslatedValues together; the placeholder writes the value itself.
 */
public class TranslationKey implements JSONString
{
	private final String value;

	public TranslationKey(Field field, Long id, String value)
	{
		this.value = value;
	}

	@Override
	public String toJSONString()
	{
		// quote escapes the value, and a null value is written as the empty string "".
		return JSONObject.quote(value);
	}
}
