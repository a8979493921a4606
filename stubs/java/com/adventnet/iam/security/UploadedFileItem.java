// Stand-in, written for this project, for the uploaded-file item of the request-security library
// (com.adventnet.iam.security), which no registry serves: one file read from a request.
package com.adventnet.iam.security;

/**
 * One file of a request: the form field it came in, its file name, its content type and its
 * content.
 */
public class UploadedFileItem
{
	private final String fieldName;
	private final String fileName;
	private final String contentType;
	private final byte[] content;

	public UploadedFileItem(String fieldName, String fileName, String contentType, byte[] content)
	{
		this.fieldName = fieldName;
		this.fileName = fileName;
		this.contentType = contentType;
		this.content = content;
	}
}
