/*
 * Carries an API error code plus optional context for the error response: the offending input
 * field or fields, and a details object. Its text is either given directly or built from an i18n
 * key and arguments on the first getMessage call. After that first call the text is cached in the
 * message field. Constructors differ only in which of these parts they fill; the rest stay null.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.List;

import org.json.JSONObject;

/**
 * A failure with an API error code. A code-only exception has no message of its own, so the
 * response takes the text for its code from the host's message table. The i18n forms resolve their
 * text through SDResourceBundle when the message is read.
 */
public class SDPAPIException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private String inputField;
	private List<String> inputFields;
	private JSONObject details;
	private List<String> relatedFields;
	/**
	 * Never handed to the Exception superclass, so the text is only reachable through the
	 * overridden getMessage.
	 */
	private String message;
	private String i18nKey;
	private Object[] i18nArgs;

	public SDPAPIException(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public SDPAPIException(int errorCode, String inputField)
	{
		this.errorCode = errorCode;
		this.inputField = inputField;
	}

	public SDPAPIException(int errorCode, List<String> inputFields)
	{
		this.errorCode = errorCode;
		this.inputFields = inputFields;
	}

	public SDPAPIException(int errorCode, String inputField, JSONObject details)
	{
		this.errorCode = errorCode;
		this.inputField = inputField;
		this.details = details;
	}

	public SDPAPIException(String message, int errorCode)
	{
		this.errorCode = errorCode;
		this.message = message;
	}

	public SDPAPIException(String i18nKey, Object[] i18nArgs, int errorCode, String inputField)
	{
		this.errorCode = errorCode;
		this.i18nKey = i18nKey;
		this.i18nArgs = i18nArgs;
		this.inputField = inputField;
	}

	public SDPAPIException(String i18nKey, Object[] i18nArgs, int errorCode, JSONObject details)
	{
		this.errorCode = errorCode;
		this.i18nKey = i18nKey;
		this.i18nArgs = i18nArgs;
		this.details = details;
	}

	/**
	 * Wraps the single argument in a one-element array, so a null argument becomes an array
	 * holding one null.
	 */
	public SDPAPIException(String i18nKey, String i18nArg, int errorCode, String inputField)
	{
		this(i18nKey, new Object[] { i18nArg }, errorCode, inputField);
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public String getInputField()
	{
		return inputField;
	}

	public List<String> getInputFields()
	{
		return inputFields;
	}

	public JSONObject getDetails()
	{
		return details;
	}

	public List<String> getRelatedFields()
	{
		return relatedFields;
	}

	@Override
	public String getMessage()
	{
		// A directly given message wins, and the bundle is consulted at most once. With neither a
		// message nor a key, null is returned.
		if (message == null && i18nKey != null)
		{
			message = SDResourceBundle.getI18nMsg(i18nKey, i18nArgs);
		}
		return message;
	}
}
