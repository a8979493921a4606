/*
 * Writes CSV rows one field at a time to an output stream. Each write call appends one field and
 * puts the separator before every field after the first in a row, and newLine ends the row with
 * CRLF. Fields are optionally trimmed, then quoted according to their content and the quote level.
 * Once closed, the writer rejects any further write, newLine or flush.
 */
package com.calvodex.sdpod.v3api.io.writer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class CSVWriter implements Closeable
{
	PrintWriter pw;
	/**
	 * 2 quotes every field, 1 quotes fields that contain a space, and other values quote only when
	 * the content requires it.
	 */
	int quoteLevel;
	char separator;
	private char quote;
	private final boolean trim;
	boolean wasPreviousField = false;
	
	public CSVWriter(OutputStream outputStream, int quoteLevel, char separator, char quote, boolean trim)
	{
		if(outputStream == null)
		{
			throw new IllegalArgumentException("Invalid write Stream");
		}
		pw = new PrintWriter(outputStream);
		this.quoteLevel = quoteLevel;
		this.separator = separator;
		this.quote = quote;
		this.trim = trim;
	}
	
	public CSVWriter(OutputStream outputStream)
	{
		this(outputStream,1,',','"',true);
	}

	private PrintWriter getWriter() {
		if(pw == null)
		{
			throw new IllegalArgumentException("attempt to use a closed CSVWriter");
		}
		return pw;
	}
	
	public void write(String content)
	{
		PrintWriter printWriter = getWriter();
		if(content == null)
		{
			// A null field ends the current row instead of writing an empty cell.
			newLine();
			return;
		}
		if(wasPreviousField)
		{
			printWriter.print(separator);
		}
		
		if(trim)
		{
			content = content.trim();
		}
		
		// Fields containing the quote char, an apostrophe or a newline are wrapped and any
		// embedded quotes doubled, e.g. a"b is written as "a""b".
		if(content.indexOf(quote) >= 0 || content.indexOf("'") >= 0 || content.indexOf("\n") >= 0)
		{
			printWriter.print(quote);
			for(int i=0; i<content.length(); i++)
			{
				char c = content.charAt(i);
				if(c == quote)
				{
					printWriter.print(quote);
					printWriter.print(quote);
				}
				else
				{
					printWriter.print(c);
				}
			}
			printWriter.print(quote);
		}
		else if(quoteLevel == 2 || (quoteLevel == 1 && content.indexOf(' ') >= 0) || content.indexOf(separator) >= 0)
		{
			printWriter.print(quote);
			printWriter.print(content);
			printWriter.print(quote);
		}
		else
		{
			printWriter.print(content);
		}
		wasPreviousField = true;
	}
	
	public void newLine()
	{
		PrintWriter printWriter = getWriter();
		printWriter.print("\r\n");
		wasPreviousField = false;
	}
	
	@Override
	public void close() throws IOException 
	{
		// Nulling the writer makes a repeated close a no-op and makes later writes fail through
		// getWriter.
		if(pw != null)
		{
			pw.close();
			pw = null;
		}
	}

	public void flush() 
	{
		getWriter().flush();
	}
}
