// Stand-in, written for this project, for the request wrapper of the request-security library
// (com.adventnet.iam.security), which no registry serves. It reads parameters and files from the
// servlet request: the query string, a url-encoded form body, or a multipart/form-data body.
package com.adventnet.iam.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.json.JSONObject;

/**
 * Parameters of a url-encoded or plain request are the container's. For a multipart request the
 * body is parsed here, once: parameters are those of the query string followed by the text parts,
 * and the parts that carry a file name are the uploaded files.
 */
public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
	private static final Logger LOGGER = Logger.getLogger(SecurityRequestWrapper.class.getName());

	private static final byte[] CRLF = { '\r', '\n' };
	private static final byte[] HEADER_END = { '\r', '\n', '\r', '\n' };

	private Map<String, String[]> multipartParameters;
	private List<UploadedFileItem> multipartFiles;

	private SecurityRequestWrapper(HttpServletRequest request)
	{
		super(request);
	}

	/**
	 * The request itself when it is already wrapped, else a new wrapper of it.
	 */
	public static SecurityRequestWrapper getInstance(HttpServletRequest request)
	{
		if (request instanceof SecurityRequestWrapper)
		{
			return (SecurityRequestWrapper) request;
		}
		return new SecurityRequestWrapper(request);
	}

	public boolean isMultipartRequest()
	{
		String contentType = getContentType();
		return contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
	}

	@Override
	public Map<String, String[]> getParameterMap()
	{
		if (!isMultipartRequest())
		{
			return super.getParameterMap();
		}
		parseMultipart();
		return multipartParameters;
	}

	@Override
	public String getParameter(String name)
	{
		if (!isMultipartRequest())
		{
			return super.getParameter(name);
		}
		String[] values = getParameterMap().get(name);
		return values == null || values.length == 0 ? null : values[0];
	}

	@Override
	public String[] getParameterValues(String name)
	{
		if (!isMultipartRequest())
		{
			return super.getParameterValues(name);
		}
		String[] values = getParameterMap().get(name);
		return values == null ? null : values.clone();
	}

	@Override
	public Enumeration<String> getParameterNames()
	{
		if (!isMultipartRequest())
		{
			return super.getParameterNames();
		}
		return Collections.enumeration(getParameterMap().keySet());
	}

	/**
	 * The parameter parsed as a JSON object, or null when it is absent. Text that is not a JSON
	 * object throws org.json.JSONException.
	 */
	public JSONObject getJSONObjectParameter(String name)
	{
		String value = getParameter(name);
		return value == null ? null : new JSONObject(value);
	}

	/**
	 * The files of a multipart request, in body order; empty for any other request.
	 */
	public List<UploadedFileItem> getMultipartFiles()
	{
		if (!isMultipartRequest())
		{
			return new ArrayList<>();
		}
		parseMultipart();
		return new ArrayList<>(multipartFiles);
	}

	/**
	 * The content named by a parameter whose value is a URL, or null when the parameter is absent.
	 * Only data: URLs (RFC 2397) are read, since they carry their content in the request itself;
	 * for any other scheme nothing is fetched and null is returned.
	 */
	public ImportedURL getURLObject(String name)
	{
		String url = getParameter(name);
		if (url == null)
		{
			return null;
		}
		url = url.trim();
		int comma = url.indexOf(',');
		if (!url.regionMatches(true, 0, "data:", 0, 5) || comma < 0)
		{
			LOGGER.log(Level.WARNING, "Parameter {0} does not hold a data: URL; nothing is imported", name);
			return null;
		}
		String mediaType = url.substring(5, comma);
		boolean base64 = false;
		if (mediaType.toLowerCase(Locale.ROOT).endsWith(";base64"))
		{
			base64 = true;
			mediaType = mediaType.substring(0, mediaType.length() - 7);
		}
		if (mediaType.isEmpty())
		{
			mediaType = "text/plain;charset=US-ASCII";
		}
		String data = url.substring(comma + 1);
		byte[] content = base64 ? Base64.getMimeDecoder().decode(percentDecode(data)) : percentDecode(data);
		return new ImportedURL(new UploadedFileItem(name, name, mediaType, content));
	}

	/**
	 * The content brought in through a URL parameter.
	 */
	public static class ImportedURL
	{
		private final UploadedFileItem item;

		ImportedURL(UploadedFileItem item)
		{
			this.item = item;
		}

		public UploadedFileItem getImportedDataAsFile()
		{
			return item;
		}
	}

	private synchronized void parseMultipart()
	{
		if (multipartParameters != null)
		{
			return;
		}
		Map<String, List<String>> params = new LinkedHashMap<>();
		List<UploadedFileItem> files = new ArrayList<>();
		addQueryParameters(params);
		String boundary = getParameterOfHeader(getContentType(), "boundary");
		if (boundary != null && !boundary.isEmpty())
		{
			byte[] body;
			try
			{
				body = getInputStream().readAllBytes();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException("Could not read the multipart request body", e);
			}
			readParts(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), params, files);
		}
		Map<String, String[]> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : params.entrySet())
		{
			result.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
		multipartFiles = files;
		multipartParameters = Collections.unmodifiableMap(result);
	}

	private void addQueryParameters(Map<String, List<String>> params)
	{
		String query = getQueryString();
		if (query == null || query.isEmpty())
		{
			return;
		}
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty())
			{
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		}
	}

	/**
	 * Each part starts after a delimiter line; its headers end at the first blank line, and its
	 * content ends before the CRLF that precedes the next delimiter. The delimiter followed by
	 * "--" closes the body.
	 */
	private void readParts(byte[] body, byte[] delimiter, Map<String, List<String>> params, List<UploadedFileItem> files)
	{
		byte[] nextDelimiter = new byte[delimiter.length + 2];
		System.arraycopy(CRLF, 0, nextDelimiter, 0, 2);
		System.arraycopy(delimiter, 0, nextDelimiter, 2, delimiter.length);

		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0)
		{
			int after = pos + delimiter.length;
			if (after + 1 < body.length && body[after] == '-' && body[after + 1] == '-')
			{
				break;
			}
			int lineEnd = indexOf(body, CRLF, after);
			if (lineEnd < 0)
			{
				break;
			}
			int headersEnd = indexOf(body, HEADER_END, lineEnd);
			if (headersEnd < 0)
			{
				break;
			}
			int contentStart = headersEnd + HEADER_END.length;
			int contentEnd = indexOf(body, nextDelimiter, contentStart);
			if (contentEnd < 0)
			{
				break;
			}
			String headers = new String(body, lineEnd + 2, Math.max(0, headersEnd - lineEnd - 2), StandardCharsets.UTF_8);
			byte[] content = new byte[contentEnd - contentStart];
			System.arraycopy(body, contentStart, content, 0, content.length);
			addPart(headers, content, params, files);
			pos = contentEnd + 2;
		}
	}

	private void addPart(String headers, byte[] content, Map<String, List<String>> params, List<UploadedFileItem> files)
	{
		String disposition = null;
		String partType = null;
		for (String line : headers.split("\r\n"))
		{
			int colon = line.indexOf(':');
			if (colon < 0)
			{
				continue;
			}
			String headerName = line.substring(0, colon).trim();
			String headerValue = line.substring(colon + 1).trim();
			if (headerName.equalsIgnoreCase("Content-Disposition"))
			{
				disposition = headerValue;
			}
			else if (headerName.equalsIgnoreCase("Content-Type"))
			{
				partType = headerValue;
			}
		}
		String name = getParameterOfHeader(disposition, "name");
		if (name == null)
		{
			return;
		}
		String fileName = getParameterOfHeader(disposition, "filename");
		if (fileName != null)
		{
			files.add(new UploadedFileItem(name, fileName, partType != null ? partType : "application/octet-stream", content));
		}
		else
		{
			params.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content, getPartCharset(partType)));
		}
	}

	private Charset getPartCharset(String partType)
	{
		String charset = getParameterOfHeader(partType, "charset");
		if (charset == null)
		{
			charset = getCharacterEncoding();
		}
		try
		{
			return charset != null ? Charset.forName(charset) : StandardCharsets.UTF_8;
		}
		catch (IllegalArgumentException e)
		{
			return StandardCharsets.UTF_8;
		}
	}

	/**
	 * The value of a "key=value" parameter of a header such as Content-Type or
	 * Content-Disposition, unquoted, or null. Semicolons inside quotes do not split.
	 */
	private static String getParameterOfHeader(String header, String key)
	{
		if (header == null)
		{
			return null;
		}
		List<String> segments = new ArrayList<>();
		StringBuilder segment = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < header.length(); i++)
		{
			char c = header.charAt(i);
			if (c == '"')
			{
				quoted = !quoted;
			}
			if (c == ';' && !quoted)
			{
				segments.add(segment.toString());
				segment.setLength(0);
			}
			else
			{
				segment.append(c);
			}
		}
		segments.add(segment.toString());
		for (int i = 1; i < segments.size(); i++)
		{
			String part = segments.get(i).trim();
			int eq = part.indexOf('=');
			if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(key))
			{
				String value = part.substring(eq + 1).trim();
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
				{
					value = value.substring(1, value.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
				}
				return value;
			}
		}
		return null;
	}

	private static byte[] percentDecode(String text)
	{
		byte[] raw = text.getBytes(StandardCharsets.UTF_8);
		byte[] out = new byte[raw.length];
		int n = 0;
		for (int i = 0; i < raw.length; i++)
		{
			int hi;
			int lo;
			if (raw[i] == '%' && i + 2 < raw.length && (hi = Character.digit(raw[i + 1], 16)) >= 0 && (lo = Character.digit(raw[i + 2], 16)) >= 0)
			{
				out[n++] = (byte) ((hi << 4) | lo);
				i += 2;
			}
			else
			{
				out[n++] = raw[i];
			}
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
			{
				if (data[i + j] != pattern[j])
				{
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
