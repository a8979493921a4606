/*
 * Writes a value as its toString text and reads bytes back as a single JSON object.
 */
package com.calvodex.sdpod.v3api.serializers;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON objects as their UTF-8 text.
 */
public class JSONSerializer implements SDPSerializer
{
	private static final Logger LOGGER = Logger.getLogger(JSONSerializer.class.getName());

	@Override
	public byte[] getBytes(Object object)
	{
		return object.toString().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public Object fromBytes(byte[] data)
	{
		try
		{
			// Only an object is accepted: an array or malformed text is logged and gives null.
			return new JSONObject(new String(data, StandardCharsets.UTF_8));
		}
		catch (JSONException e)
		{
			LOGGER.log(Level.SEVERE, "Exception while parsing data from bytes", e);
			return null;
		}
	}
}
