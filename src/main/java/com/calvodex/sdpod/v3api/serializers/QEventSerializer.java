/*
 * Converts a QEvent to and from the bytes of its QEventProto message. getBytes throws
 * ClassCastException for any other type. fromBytes logs any failure and returns null instead of
 * throwing.
 */
package com.calvodex.sdpod.v3api.serializers;

import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.proto.Qevent;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QEventSerializer implements SDPSerializer {
	public static final Logger LOGGER = Logger.getLogger(QEventSerializer.class.getName());
	
	@Override
	public byte[] getBytes(Object object) {
		QEvent qEvent = (QEvent) object;
		return QEvent.getQEventProto(qEvent).toByteArray();
	}

	@Override
	public Object fromBytes(byte[] data) {
		QEvent qEvent = null;
		try {
			qEvent = QEvent.getQEvent(Qevent.QEventProto.parseFrom(data));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while parsing data from bytes", e);
		}
		return qEvent;
	}
}
