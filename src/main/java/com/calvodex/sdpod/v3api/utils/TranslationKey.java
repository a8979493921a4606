package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * A placeholder put into the response for a value that may be translated. The keys of a response
 * go to ApiInterface.setTranslatedValues together; the placeholder writes the translation once
 * the host has set one, else the value itself.
 */
public class TranslationKey implements JSONString
{
	private final Field field;
	private final Long id;
	private final String value;
	private String translatedValue;

	public TranslationKey(Field field, Long id, String value)
	{
		this.field = field;
		this.id = id;
		this.value = value;
	}

	public Field getField()
	{
		return field;
	}

	public Long getId()
	{
		return id;
	}

	public String getValue()
	{
		return value;
	}

	public void setTranslatedValue(String translatedValue)
	{
		this.translatedValue = translatedValue;
	}

	@Override
	public String toJSONString()
	{
		return JSONObject.quote(translatedValue != null ? translatedValue : value);
	}
}
