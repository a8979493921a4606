/*
 * Holds a stored file's name, id, size, content URL and content type, and serialises them as a
 * JSON object.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

public class FileObject {
	private String name;
	private long size;
	private String fileId;
	private String contentURL;
	private String contentType;

	public FileObject(String name, String fileId) {
		this.name = name;
		this.fileId = fileId;
	}

	public String getContentURL() {
		return contentURL;
	}

	public void setContentURL(String contentURL) {
		this.contentURL = contentURL;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getName() {
		return name;
	}

	public String getFileId() {
		return fileId;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Size is 0 when it was never set; with org.json, put with a null value removes the key, so an
	 * unset content type or URL is left out of the output.
	 */
	public JSONObject getAsJson() {
		JSONObject obj = new JSONObject();
		obj.put("name", this.getName());
		obj.put("file_id", this.getFileId());
		obj.put("content_type", this.getContentType());
		obj.put("size", this.getSize());
		obj.put("content_url", this.getContentURL());
		return obj;
	}
}
