/*
 * fromBytes tells the formats apart by their bytes in a fixed order: the Java serialization header
 * first, then readable UTF-8 text, read as JSON when it starts with a brace or bracket, then the
 * two protobuf messages. getBytes writes only the first two, falling back to text whenever
 * serialization fails. Protobuf parsing accepts most byte strings, so it is tried last and its
 * results are checked before use.
 */
package com.calvodex.sdpod.v3api.serializers;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto;
import com.calvodex.sdpod.v3api.proto.Qevent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The serializer for every class without its own. Serializable values are written with Java
 * serialization and come back with their type; anything else is written as its text. Values are
 * always read back through this class, so fromBytes also reads what the other serializers write:
 * JSON text, and the protobuf forms of EntityBeanObject and QEvent.
 */
public class DefaultSDPSerializer implements SDPSerializer
{
	private static final Logger LOGGER = Logger.getLogger(DefaultSDPSerializer.class.getName());

	/**
	 * Allows only classes directly in these four packages, not their subpackages, and rejects all
	 * others, so a custom Serializable class is refused on read and fromBytes gives null for it.
	 */
	private static final ObjectInputFilter TYPE_FILTER = ObjectInputFilter.Config.createFilter(
			"java.lang.*;java.util.*;java.math.*;java.time.*;!*");

	@Override
	public byte[] getBytes(Object object)
	{
		if (object instanceof Serializable)
		{
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Closing the stream before toByteArray flushes its buffered data; reading the
				// array inside the try could lose the tail.
				try (ObjectOutputStream out = new ObjectOutputStream(bytes))
				{
					out.writeObject(object);
				}
				return bytes.toByteArray();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.FINE, "Writing the text of a value that could not be serialized", e);
			}
		}
		// Reached for non-Serializable values and for null, which is written as the text "null"
		// and reads back as that string.
		return String.valueOf(object).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public Object fromBytes(byte[] data)
	{
		if (data == null || data.length == 0)
		{
			return null;
		}
		// 0xAC 0xED is the stream magic that every ObjectOutputStream writes first.
		if (data.length > 1 && data[0] == (byte) 0xAC && data[1] == (byte) 0xED)
		{
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)))
			{
				in.setObjectInputFilter(TYPE_FILTER);
				return in.readObject();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Exception while reading serialized data", e);
				return null;
			}
		}
		String text = getText(data);
		if (text != null)
		{
			// JSON detection uses the trimmed text, but plain text is returned untrimmed, so
			// surrounding whitespace survives a round trip.
			String trimmed = text.trim();
			try
			{
				if (trimmed.startsWith("{"))
				{
					return new JSONObject(trimmed);
				}
				if (trimmed.startsWith("["))
				{
					return new JSONArray(trimmed);
				}
			}
			catch (JSONException e)
			{
				// A parse failure falls through to returning the text, so "{not json" comes back
				// as a String.
				LOGGER.log(Level.FINE, "Reading JSON-like data as text", e);
			}
			return text;
		}
		return fromProtoBytes(data);
	}

	/**
	 * The data as text, or null when it is not UTF-8 or holds control characters other than
	 * whitespace, which neither JSON nor written text has but protobuf data does.
	 */
	private static String getText(byte[] data)
	{
		String text;
		try
		{
			// REPORT makes invalid UTF-8 throw instead of being replaced, so binary data is not
			// taken for text.
			text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
		}
		catch (CharacterCodingException e)
		{
			return null;
		}
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c < 0x20 && c != '\t' && c != '\n' && c != '\r')
			{
				return null;
			}
		}
		return text;
	}

	private static Object fromProtoBytes(byte[] data)
	{
		try
		{
			EntityBeanObjectProto beanProto = EntityBeanObjectProto.parseFrom(data);
			// Protobuf fields are optional, so arbitrary bytes can parse; the bean is accepted
			// only when it names an entity that Entity.getByName knows.
			if (!beanProto.getEntityOrRelationshipName().isEmpty() && Entity.getByName(beanProto.getEntityOrRelationshipName()) != null)
			{
				return EntityBeanObject.getEntityBeanObject(beanProto);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "Data is not an EntityBeanObject", e);
		}
		try
		{
			Qevent.QEventProto eventProto = Qevent.QEventProto.parseFrom(data);
			// The same guard for QEvent: a parse without a request URI is taken as not being one.
			if (!eventProto.getRequestURI().isEmpty())
			{
				return QEvent.getQEvent(eventProto);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.FINE, "Data is not a QEvent", e);
		}
		LOGGER.log(Level.SEVERE, "Could not read back {0} bytes of data", data.length);
		return null;
	}
}
