/*
 * Implements EntityListener by logging every before-DB and after-DB call into the shared CALLS
 * list. It also throws SDPAPIException from the before phase when the new bean's title asks for
 * it, so tests can check both the order of listener calls and how an aborted write is reported.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The listener that milestone.json names: records each before-DB and after-DB call as
 * "before|after ADD|UPDATE|... old-title new-title", and aborts a record whose title asks for it
 * with the error code in the title ("abort 4510").
 */
public class RecordingListener implements EntityListener
{
	/**
	 * Shared by every listener instance. A copy-on-write list lets calls made on request threads
	 * be appended while a test iterates over the list.
	 */
	static final List<String> CALLS = new CopyOnWriteArrayList<>();

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		record("before", event);
		// An event without a new bean yields an empty title, which never starts with "abort ", so
		// it is never aborted.
		String title = event.newBean == null ? "" : event.newBean.optString("title");
		if (title.startsWith("abort "))
		{
			// substring(6) drops the six characters of "abort ", so "abort 4510" throws with code
			// 4510. A tail that is not an integer throws NumberFormatException instead.
			throw new SDPAPIException(Integer.parseInt(title.substring(6)));
		}
	}

	@Override
	public void afterDBEvent(EntityEvent event)
	{
		record("after", event);
	}

	private static void record(String phase, EntityEvent event)
	{
		// For example, an add with no old bean logs "before ADD null Title", with " post" appended
		// when the event is a post-DB call.
		CALLS.add(phase + " " + event.getType() + " " + title(event.oldBean) + " " + title(event.newBean) + (event.isPostDBCall ? " post" : ""));
	}

	private static String title(JSONObject bean)
	{
		// A missing bean or a missing title gives null, which the log line prints as "null".
		return bean == null ? null : bean.optString("title", null);
	}
}
