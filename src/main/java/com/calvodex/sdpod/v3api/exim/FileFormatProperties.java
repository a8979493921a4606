/*
 * Immutable description of one export file format: its file extension, a string identifying the
 * converter that produces it, and the content type to send with the file.
 */
package com.calvodex.sdpod.v3api.exim;

public class FileFormatProperties {
	
	private final String fileExtension;
	private final String resultConverter;
	private final String fileContentType;
	
	public FileFormatProperties(String fileExtension, String resultConverter, String fileContentType) {
		this.fileExtension = fileExtension;
		this.resultConverter = resultConverter;
		this.fileContentType = fileContentType;
	}

	

	/**
	 * @return the fileExtension
	 */
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * @return the resultConverter
	 */
	public String getResultConverter() {
		return resultConverter;
	}

	/**
	 * @return the fileContentType
	 */
	public String getFileContentType() {
		return fileContentType;
	}

}
