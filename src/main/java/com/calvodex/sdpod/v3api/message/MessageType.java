/*
 * Message outcomes, each carrying the numeric code written to responses as status_code.
 */
package com.calvodex.sdpod.v3api.message;

public enum MessageType {

	SUCCESS(2000),
	FAILED(4000),
	WARNING(3000),
	INFO(1000),
	REDIRECT(5000);

	private int statusCode;

	private MessageType(int code) {
		this.statusCode = code;
	}

	public int getStatusCode(){
		return this.statusCode;
	}
}
