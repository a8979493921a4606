/*
 * Picks a serializer by the exact runtime class name, runs it, and reports timings to that
 * serializer's track hooks. The registry starts with five entries, with Object as the catch-all.
 * An unregistered name is loaded and its superclass chain walked until a registered name matches.
 * The result is then cached under the original name, so later lookups are a single map read.
 */
package com.calvodex.sdpod.v3api.serializers;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.listener.QEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SDPSerializerUtil {
	private static final Logger LOGGER = Logger.getLogger(SDPSerializerUtil.class.getName());
	private static final Map<String, SDPSerializer> SERIALIZER_MAP = Collections.synchronizedMap(new HashMap<>());
	
	static {
		SERIALIZER_MAP.put(QEvent.class.getName(), new QEventSerializer());
		SERIALIZER_MAP.put(ApiCredential.class.getName(), new APICredentialSerializer());
		SERIALIZER_MAP.put(EntityBeanObject.class.getName(), new EntityBeanObjectSerializer());
		SERIALIZER_MAP.put(JSONObject.class.getName(), new JSONSerializer());
		SERIALIZER_MAP.put(Object.class.getName(), new DefaultSDPSerializer());
	}

	/**
	 * A null object yields an empty array and no serializer or track hook is called.
	 */
	public static byte[] getBytes(Object object) {
		long timeBefore = System.currentTimeMillis();
		byte[] data = new byte[0];
		if (object != null) {
			String toSerializeClassName = object.getClass().getName();
			SDPSerializer serializer = getSerializer(toSerializeClassName);
			data = serializer.getBytes(object);
			serializer.trackGetBytes(object, timeBefore, System.currentTimeMillis(), data.length);
		}
		return data;
	}
	/**
	 * An unknown or unloadable class name falls back to the Object entry after logging.
	 */
	public static Object fromBytes(String toSerializeClassName, byte[] data) {
		long timeBefore = System.currentTimeMillis();
		SDPSerializer serializer = getSerializer(toSerializeClassName);
		Object value = serializer.fromBytes(data);
		serializer.trackFromBytes(value, timeBefore, System.currentTimeMillis(), data.length);
		return value;
	}

	/**
	 * The first read is lock-free. On a miss, the read is repeated while holding the map's own
	 * lock, so concurrent misses for one name resolve and store only once.
	 */
	private static SDPSerializer getSerializer(String toSerializeClassName) {
		SDPSerializer serializer = SERIALIZER_MAP.get(toSerializeClassName);
		if (serializer == null) {
			synchronized (SERIALIZER_MAP) {
				serializer = SERIALIZER_MAP.get(toSerializeClassName);
				if (serializer == null) {
					try {
						serializer = findSerializer(Class.forName(toSerializeClassName));
					} catch (ClassNotFoundException e) {
						serializer = SERIALIZER_MAP.get(Object.class.getName());
						LOGGER.log(Level.SEVERE, String.format("Failed to get serializer class for name %s", toSerializeClassName), e);
					}
					SERIALIZER_MAP.put(toSerializeClassName, serializer);
				}
			}
		}
		return serializer;
	}

	/**
	 * Only superclasses are checked, never interfaces. For example, C extends B extends JSONObject
	 * resolves to the JSONObject entry.
	 */
	private static SDPSerializer findSerializer(Class<?> toSerializeClass) {
		Class<?> toSerializeSuperClass = toSerializeClass.getSuperclass();
		if (toSerializeSuperClass != null) {
			SDPSerializer serializer = SERIALIZER_MAP.get(toSerializeSuperClass.getName());
			if (serializer != null) {
				return serializer;
			} else {
				return findSerializer(toSerializeSuperClass);
			}
		} else {
			return SERIALIZER_MAP.get(Object.class.getName());
		}
	}
	
	/**
	 * Adds or replaces an entry. Names already cached from an earlier superclass walk keep the
	 * serializer they resolved to then.
	 */
	public static void registerSerializer(String toSerializeClassName, SDPSerializer serializer) {
		SERIALIZER_MAP.put(toSerializeClassName, serializer);
	}
}
