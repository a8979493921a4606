/*
 * Converts an EntityBeanObject to and from the bytes of its EntityBeanObjectProto message.
 * getBytes casts its argument, so any other type throws ClassCastException. fromBytes logs any
 * parse or conversion failure and returns null instead of throwing.
 */
package com.calvodex.sdpod.v3api.serializers;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityBeanObjectSerializer implements SDPSerializer {
	public static final Logger LOGGER = Logger.getLogger(EntityBeanObjectSerializer.class.getName());
	
	@Override
	public byte[] getBytes(Object object) {
		EntityBeanObject ebo = (EntityBeanObject) object;
		return EntityBeanObject.getEntityBeanObjectProto(ebo).toByteArray();
	}

	@Override
	public Object fromBytes(byte[] data) {
		EntityBeanObject ebo = null;
		try {
			ebo = EntityBeanObject.getEntityBeanObject(com.calvodex.sdpod.v3api.proto.EntityBeanObject.EntityBeanObjectProto.parseFrom(data));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while parsing data from bytes", e);
		}
		return ebo;
	}
}
