// Stand-in, written for this project, for the output encoder of the request-security library
// (com.adventnet.iam.xss), which no registry serves: HTML encoding of text.
package com.adventnet.iam.xss;

/**
 * Encodes text for HTML content and quoted attribute values.
 */
public final class IAMEncoder
{
	private IAMEncoder()
	{
	}

	/**
	 * Replaces &amp;, &lt;, &gt;, " and ' with character references; other characters stay.
	 */
	public static String encodeHTML(String text)
	{
		if (text == null)
		{
			return null;
		}
		StringBuilder encoded = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&':
					encoded.append("&amp;");
					break;
				case '<':
					encoded.append("&lt;");
					break;
				case '>':
					encoded.append("&gt;");
					break;
				case '"':
					encoded.append("&quot;");
					break;
				case '\'':
					encoded.append("&#x27;");
					break;
				default:
					encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
