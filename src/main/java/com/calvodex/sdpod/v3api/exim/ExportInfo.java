/*
 * Holds the requested export format, read from the export_format key of a request JSON and written
 * back under the same key, with csv as the default.
 */
package com.calvodex.sdpod.v3api.exim;

import org.json.JSONObject;

public class ExportInfo {
	
	private static final String DEFAULT_RESPONSE_FORMAT = "csv";
	private String responseFormat;
	
	public ExportInfo() {
		responseFormat = DEFAULT_RESPONSE_FORMAT;
	}
	
	public ExportInfo(JSONObject jsonObject) {
		// A null object is treated as empty, so the format falls back to csv.
		if(jsonObject == null) {
			jsonObject = new JSONObject();
		}
		
		responseFormat = jsonObject.optString("export_format",DEFAULT_RESPONSE_FORMAT);
		
	}

	/**
	 * @return the responseFormat
	 */
	public String getResponseFormat() {
		return responseFormat;
	}

	/**
	 * @param responseFormat the responseFormat to set
	 */
	public void setResponseFormat(String responseFormat) {
		this.responseFormat = responseFormat;
	}
	
	public JSONObject getExportInfoAsJSON() {
		return new JSONObject().put("export_format", responseFormat);
	}
}
