package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Localized text through the host's ApiInterface. Never throws: without a host, or when the host
 * has no text for the key, the key itself is returned.
 */
public final class SDResourceBundle
{
	private static final Logger LOGGER = Logger.getLogger(SDResourceBundle.class.getName());

	private SDResourceBundle()
	{
	}

	/**
	 * The host implementation is fetched anew on each call, so one registered later is used from
	 * then on.
	 */
	public static String getI18nMsg(String key)
	{
		return getI18nMsg(key, null);
	}

	public static String getI18nMsg(String key, Object[] params)
	{
		if (key == null)
		{
			// A null key is the one case that returns null instead of the key.
			return null;
		}
		String text = null;
		ApiInterface impl = ApiInterfaceUtil.getApiInterfaceImpl();
		if (impl != null)
		{
			try
			{
				// A null params array picks the host's one-argument lookup; an empty array still
				// goes to the two-argument one.
				text = params == null ? impl.getI18nMsg(key) : impl.getI18nMsg(key, params);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Could not resolve the message for key " + key, e);
			}
		}
		return text != null ? text : key;
	}
}
