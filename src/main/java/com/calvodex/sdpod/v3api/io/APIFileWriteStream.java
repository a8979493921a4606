/*
 * Base for output streams that write a file's content, binding each stream to the APIFile it
 * targets while subclasses supply the byte writes.
 */
package com.calvodex.sdpod.v3api.io;

import java.io.OutputStream;

public abstract class APIFileWriteStream extends OutputStream
{
	protected APIFile apiFile;
	
	public APIFileWriteStream(APIFile apiFile)
	{
		this.apiFile = apiFile;
	}
	
	public APIFile getApiFile()
	{
		return apiFile;
	}
}
