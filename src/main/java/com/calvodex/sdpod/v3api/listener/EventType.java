/*
 * Enumerates the kinds of entity change an event can report, each constant mapping to the matching
 * EventTypeProto value through getProto. Three getEventType overloads derive the type from a
 * request, a bare operation or a QEvent, and they use different precedence. The request form
 * checks ADD and DELETE before treating a convenience operation name as OPERATION, while the
 * QEvent form checks the name first. None of the three ever returns MARKED_AS_DELETED.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.proto.Qevent;

public enum EventType
{
	ADD {
		public Qevent.QEventProto.EventTypeProto getProto()
		{
			return Qevent.QEventProto.EventTypeProto.ADD;
		}
	},
	UPDATE {
		public Qevent.QEventProto.EventTypeProto getProto()
		{
			return Qevent.QEventProto.EventTypeProto.UPDATE;
		}
	},
	DELETE {
		public Qevent.QEventProto.EventTypeProto getProto()
		{
			return Qevent.QEventProto.EventTypeProto.DELETE;
		}
	},
	OPERATION {
		public Qevent.QEventProto.EventTypeProto getProto()
		{
			return Qevent.QEventProto.EventTypeProto.OPERATION;
		}
	},
	MARKED_AS_DELETED {
		public Qevent.QEventProto.EventTypeProto getProto()
		{
			return Qevent.QEventProto.EventTypeProto.MARKED_AS_DELETED;
		}
	}
;
	public abstract Qevent.QEventProto.EventTypeProto getProto();
	
	/**
	 * Any request that is neither ADD nor DELETE and has no convenience name becomes UPDATE,
	 * whatever its operation.
	 */
	public static EventType getEventType(APIRequest request)
	{
		if(request.operation == EntityOperation.ADD)
		{
			return ADD;
		}
		if(request.operation == EntityOperation.DELETE)
		{
			return DELETE;
		}
		if(request.convenienceOperationName != null)
		{
			return OPERATION;
		}
		return UPDATE;
	}

	/**
	 * Returns null for any operation other than ADD, DELETE or UPDATE, so callers must handle
	 * null.
	 */
	public static EventType getEventType(EntityOperation operation)
	{
		if(operation == EntityOperation.ADD)
		{
			return ADD;
		}
		if(operation == EntityOperation.DELETE)
		{
			return DELETE;
		}
		if(operation == EntityOperation.UPDATE)
		{
			return UPDATE;
		}
		return null;
	}

	/**
	 * A convenience name wins even over ADD or DELETE, and an unrecognised operation falls back to
	 * OPERATION rather than null.
	 */
	public static EventType getEventType(QEvent qEvent) {
		EntityOperation operation = qEvent.getOperation();
		if(qEvent.getConvenienceOperationName()!=null)
		{
			return OPERATION;
		}
		if(operation == EntityOperation.ADD)
		{
			return ADD;
		}
		if(operation == EntityOperation.UPDATE)
		{
			return UPDATE;
		}
		if(operation == EntityOperation.DELETE)
		{
			return DELETE;
		}
		return OPERATION;
	}
}
