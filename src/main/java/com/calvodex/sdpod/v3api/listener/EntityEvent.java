/*
 * Carries one record's change to listeners: the request it came from, the record before and after,
 * the messages, and flags set while the record is processed; the entity, and the type when none
 * was given, are read from the request, so those getters need a non-null request.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.Map;

/**
 * What a listener is told about one record of a request. The beans and messages are null in the
 * blank events of bulk initiation and completion. Without an explicit type, the type follows the
 * request.
 */
public class EntityEvent
{
	public final APIRequest request;
	public final EntityBeanObject oldBean;
	public final EntityBeanObject newBean;
	public final EntityMessages messages;
	public boolean isPostDBCall;
	/**
	 * Starts true, so an event on which nothing sets it reads as a successful delete.
	 */
	public boolean deleteSuccess = true;
	public Map<String, FieldDiff> differingValues;
	private final EventType type;

	public EntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, EntityMessages messages)
	{
		this(request, oldBean, newBean, messages, null);
	}

	public EntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, EntityMessages messages, EventType type)
	{
		this.request = request;
		this.oldBean = oldBean;
		this.newBean = newBean;
		this.messages = messages;
		this.type = type;
	}

	public Entity getEntity()
	{
		return request.entity;
	}

	public EventType getType()
	{
		// Not cached: with no explicit type, the type is worked out from the request on every
		// call.
		return type != null ? type : EventType.getEventType(request);
	}
}
