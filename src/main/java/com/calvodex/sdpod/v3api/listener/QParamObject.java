/*
 * Holds at most MAX_PARAM_LIMIT named values attached to a QEvent. Every insert goes through
 * putKeyValue, which drops null values and refuses writes once the map holds the limit. Typed
 * getters convert a stored value by parsing its string form and write the converted value back, so
 * later reads take the direct cast. For the proto, each value is turned into bytes with
 * SDPSerializerUtil and read back as a plain Object.
 */
package com.calvodex.sdpod.v3api.listener;

import com.google.protobuf.ByteString;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.proto.Qevent;
import com.calvodex.sdpod.v3api.serializers.SDPSerializerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QParamObject implements Cloneable {
	public static final int MAX_PARAM_LIMIT = 10;
	private static final Logger LOGGER = Logger.getLogger(QParamObject.class.getName());
	
	private Map<String, Object> paramerterMap;
	private QEvent event;
	
	public QParamObject() {
		this(MAX_PARAM_LIMIT);
	}
	
	public QParamObject(int size) {
		this(null, size);
	}
	
	public QParamObject(QEvent event) {
		this(event, MAX_PARAM_LIMIT);
	}
	
	/**
	 * Requested sizes above the limit are capped, and a negative size makes HashMap throw. With
	 * the default size of 10, load factor 1 gives 16 slots and a threshold of 16, so the map is
	 * never rehashed below the limit.
	 */
	public QParamObject(QEvent event, int size) {
		if (size > MAX_PARAM_LIMIT) {
			size = MAX_PARAM_LIMIT;
		}
		this.paramerterMap = new HashMap<>(size, 1);
		this.event = event;
	}
	
	void setEvent(QEvent event) {
		this.event = event;
	}
	
	public Integer getInteger(String key) {
		Object value = paramerterMap.get(key);
		Integer toRet = null;
		if (value != null) {
			if (value instanceof Integer) {
				toRet = (Integer) value;
			} else {
				// A stored Long 5L becomes "5" and then Integer 5. Non-numeric text throws
				// NumberFormatException. At the limit the write-back is skipped, but the parsed
				// value is still returned.
				toRet = Integer.parseInt(value.toString());
				put(key, toRet);
			}
		}
		return toRet;
	}
	
	public Long getLong(String key) {
		Object value = paramerterMap.get(key);
		Long toRet = null;
		if (value != null) {
			if (value instanceof Long) {
				toRet = (Long) value;
			} else {
				toRet = Long.parseLong(value.toString());
				put(key, toRet);
			}
		}
		return toRet;
	}
	
	public Boolean getBoolean(String key) {
		Object value = paramerterMap.get(key);
		Boolean toRet = null;
		if (value != null) {
			if (value instanceof Boolean) {
				toRet = (Boolean) value;
			} else {
				// Any text other than "true", ignoring case, converts to false rather than
				// failing.
				toRet = Boolean.parseBoolean(value.toString());
				put(key, toRet);
			}
		}
		return toRet;
	}
	
	public String getString(String key) {
		Object value = paramerterMap.get(key);
		String toRet = null;
		if (value != null) {
			if (value instanceof String) {
				toRet = (String) value;
			} else {
				toRet = String.valueOf(value.toString());
				put(key, toRet);
			}
		}
		return toRet;
	}
	
	public void copyFromRequest(String key) {
		// event must be set. A key missing from the request yields null, which putKeyValue
		// ignores.
		APIRequest apiRequest = this.event.getAPIRequest();
		if (apiRequest != null) {
			Object value = apiRequest.getTransientValue(key);
			putKeyValue(key, value);
		}
	}
	
	private void putKeyValue(String key, Object value) {
		// The size check counts existing entries, so at the limit even overwriting a key that is
		// already present is refused.
		if (this.paramerterMap.size() < MAX_PARAM_LIMIT) {
			if (value != null) {
				this.paramerterMap.put(key, value);
			}
		} else {
			LOGGER.log(Level.INFO, "Adding QEvent Param has been skipped as param count is more than permitted param limit {0}", new Object[] { MAX_PARAM_LIMIT });
		}
	}
	
	public void put(String key, int value) {
		putKeyValue(key, value);
	}
	
	public void put(String key, long value) {
		putKeyValue(key, value);
	}
	
	public void put(String key, String value) {
		putKeyValue(key, value);
	}
	
	public void put(String key, boolean value) {
		putKeyValue(key, value);
	}
	
	public static void copyOf(QParamObject fromObject, QParamObject toObject) {
		// putAll writes straight into the map, so neither the entry limit nor the null filter
		// applies here.
		toObject.paramerterMap.putAll(fromObject.paramerterMap);
	}
	
	public List<String> keys() {
		return new ArrayList<>(this.paramerterMap.keySet());
	}
	
	public void remove(String key) {
		this.paramerterMap.remove(key);
	}
	
	public static List<Qevent.QEventProto.QParamProto> getQParamObjectProto(QParamObject paramObject) {
		// One QParamProto per entry, in HashMap iteration order, so the list order is not stable
		// across runs.
		List<Qevent.QEventProto.QParamProto> paramProtoList = new ArrayList<>(paramObject.paramerterMap.size());
		for (Map.Entry<String, Object> paramEntry : paramObject.paramerterMap.entrySet()) {
			Qevent.QEventProto.QParamProto.Builder paramBuilder = Qevent.QEventProto.QParamProto.newBuilder();
			paramBuilder.setKey(paramEntry.getKey());
			byte[] data = SDPSerializerUtil.getBytes(paramEntry.getValue());
			paramBuilder.setValue(ByteString.copyFrom(data));
			paramProtoList.add(paramBuilder.build());
		}
		return paramProtoList;
	}
	
	public static QParamObject getQParamObject(List<Qevent.QEventProto.QParamProto> paramProtoList) {
		// The list size sets the initial capacity. Entries past the limit, or values that
		// deserialize to null, are dropped by putKeyValue.
		QParamObject paramObject = new QParamObject(paramProtoList.size());
		for (Qevent.QEventProto.QParamProto paramProto : paramProtoList) {
			String key = paramProto.getKey();
			byte[] data = paramProto.getValue().toByteArray();
			Object value = SDPSerializerUtil.fromBytes(Object.class.getName(), data);
			paramObject.putKeyValue(key, value);
		}
		return paramObject;
	}
	
	@Override
	public QParamObject clone() throws CloneNotSupportedException {
		QParamObject paramObject = (QParamObject) super.clone();
		// The fresh map isolates puts and removes on the clone; the stored values and the event
		// reference stay shared.
		paramObject.paramerterMap = new HashMap<>(paramObject.paramerterMap);
		return paramObject;
	}
	
}
