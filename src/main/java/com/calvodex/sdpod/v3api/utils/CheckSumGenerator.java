/*
 * Builds a key-order-independent text form of JSON-like data by recursion and hashes it; maps
 * become JSON objects and collections and arrays become JSON arrays first, so a Map and an equal
 * JSONObject give the same checksum.
 */
package com.calvodex.sdpod.v3api.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SHA-256 checksum, in hex, of a value's canonical JSON text. Object keys are written in sorted
 * order at every level, so equal content gives the same checksum whatever the key order.
 */
public final class CheckSumGenerator
{
	private CheckSumGenerator()
	{
	}

	public static String getCheckSum(Object data) throws Exception
	{
		StringBuilder text = new StringBuilder();
		appendCanonical(data, text);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest)
		{
			// Masking with 0xF drops the sign extension of the shift: for b = -1 (0xFF), b >> 4 is
			// -1 and the mask gives 15, so the pair is "ff". The result is 64 lowercase hex
			// digits.
			hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return hex.toString();
	}

	private static void appendCanonical(Object value, StringBuilder text)
	{
		if (value instanceof JSONObject)
		{
			JSONObject obj = (JSONObject) value;
			List<String> keys = new ArrayList<>(obj.keySet());
			// Natural String order, by UTF-16 code units, so "B" sorts before "a"; {"b":1,"a":[2]}
			// is written as {"a":[2],"b":1}.
			Collections.sort(keys);
			text.append('{');
			for (int i = 0; i < keys.size(); i++)
			{
				if (i > 0)
				{
					text.append(',');
				}
				text.append(JSONObject.quote(keys.get(i))).append(':');
				appendCanonical(obj.opt(keys.get(i)), text);
			}
			text.append('}');
		}
		else if (value instanceof JSONArray)
		{
			JSONArray arr = (JSONArray) value;
			text.append('[');
			for (int i = 0; i < arr.length(); i++)
			{
				if (i > 0)
				{
					text.append(',');
				}
				// Array order is kept, since it is part of the content.
				appendCanonical(arr.opt(i), text);
			}
			text.append(']');
		}
		else if (value instanceof Map)
		{
			appendCanonical(new JSONObject((Map<?, ?>) value), text);
		}
		else if (value instanceof Collection || (value != null && value.getClass().isArray()))
		{
			appendCanonical(JSONObject.wrap(value), text);
		}
		else if (value instanceof String)
		{
			text.append(JSONObject.quote((String) value));
		}
		else
		{
			// Numbers, booleans and null take the library's JSON value text.
			text.append(JSONObject.valueToString(value));
		}
	}
}
