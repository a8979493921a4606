/*
 * Holds one result entry and renders it as a JSON object for an entity's messages array. An entry
 * has a type, a code, text or a JSON payload, field references and a redirect URL. The
 * constructors fill different subsets of these fields. getMessageJSON supplies any missing text
 * and status code at render time.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message {
	
	private int errorCode;
	private MessageType messageType;
	private String message;
	private String field;
	private String errorPath;
	private List fields;
	private JSONObject messageObject;
	private String redirectUrl;

	public Message() {
		this.messageType = MessageType.SUCCESS;
	}

	/**
	 * A field-level failure with no text; the text is looked up from the code when the message is
	 * rendered.
	 */
	public Message(int errorCode, String field) {
		this.messageType = MessageType.FAILED;
		this.errorCode = errorCode;
		this.field = field;
	}
	
	public Message(MessageType messageType, String message) {
		this.messageType = messageType;
		this.message = message;
	}

	public Message(MessageType messageType, int errCode, String message) {
		this.messageType = messageType;
		this.errorCode = errCode;
		this.message = message;
	}

	public Message(MessageType messageType, int errCode, String message, String field) {
		this.messageType = messageType;
		this.errorCode = errCode;
		this.message = message;
		this.field = field;
	}

	public Message(MessageType messageType, int errCode, String message, List fields) {
		this.messageType = messageType;
		this.errorCode = errCode;
		this.message = message;
		this.fields = fields;
	}

	public Message(MessageType messageType, int errCode, List fields) {
		this.messageType = messageType;
		this.errorCode = errCode;
		this.fields = fields;
	}

	/**
	 * Returns this so the call can be chained after a constructor.
	 */
	public Message setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
		return this;
	}


	/**
	 * Text wins over messageObject. When both are absent and the code is non-zero, the text comes
	 * from the API interface lookup and is stored back into the field. A code of 0 is replaced
	 * with the type's status code and also stored, so later calls see the new value. Example: a
	 * WARNING with code 0 renders status_code 3000.
	 */
	public JSONObject getMessageJSON() {
		JSONObject obj = new JSONObject();
		obj.put("type", messageType.name().toLowerCase());
		if (message == null && messageObject == null && errorCode != 0) {
			message = ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(errorCode);
		}
		if (message != null) {
			obj.put("message", message);
		} else {
			// If messageObject is also null, org.json's put with a null value leaves no message
			// key.
			obj.put("message", messageObject);
		}
		if (errorCode == 0) {
			if (messageType != null) {
				errorCode = messageType.getStatusCode();
			}
			else {
				errorCode = MessageType.SUCCESS.getStatusCode();
			}
		}
		obj.put("status_code", errorCode);
		if (field != null) {
			obj.put("field", field);
		}
		if (fields != null) {
			obj.put("fields", new JSONArray(fields));
		}
		if (errorPath != null) {
			obj.put("error_xpath", errorPath);
		}
		if (redirectUrl != null) {
			obj.put("redirect_url", redirectUrl);
		}
		return obj;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Message(MessageType messageType, int errCode, JSONObject messageObject) {
		this.messageType = messageType;
		this.errorCode = errCode;
		this.messageObject = messageObject;
	}

	public Message(MessageType messageType, int errCode, String message, JSONObject messageObject) {
		this.messageType = messageType;
		this.errorCode = errCode;
		this.messageObject = messageObject;
		this.message = message;
	}

	public Message(MessageType messageType, int errCode, JSONObject messageObject, String field) {
		this.messageType = messageType;
		this.errorCode = errCode;
		this.messageObject = messageObject;
		this.field = field;
	}

	public Message(MessageType messageType, int errCode, String message, String field, String errorPath) {
		this.messageType = messageType;
		this.errorCode = errCode;
		this.field = field;
		this.message = message;
		this.errorPath = errorPath;
	}
}
