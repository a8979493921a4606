/*
 * Checks task updates over HTTP: a single update is visible to the next read, one body applied
 * through an ids list updates every listed task, and an update of a high-priority task is refused
 * with 403 and 4002 while the stored title stays unchanged.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UpdateTest extends ServletTestBase
{
	@Test
	void anUpdateIsSeenByTheNextRead() throws Exception
	{
		long id = createTask(new JSONObject().put("title", "Before").put("estimate_hours", 1)).getLong("id");

		// The task is sent with estimate_hours, but the read below checks estimate_minutes.
		Reply update = send("PUT", "/tasks/" + id, new JSONObject().put("task", new JSONObject().put("title", "After").put("estimate_hours", 2)));
		assertEquals(200, update.status);

		JSONObject task = send("GET", "/tasks/" + id, null).body.getJSONObject("task");
		assertEquals("After", task.getString("title"));
		// 2 hours read back as 2 * 60 = 120 minutes.
		assertEquals(120, task.getInt("estimate_minutes"));
	}

	@Test
	void oneBodyUpdatesEveryIdGiven() throws Exception
	{
		long first = createTask(new JSONObject().put("title", "Bulk one")).getLong("id");
		long second = createTask(new JSONObject().put("title", "Bulk two")).getLong("id");

		// The comma-separated ids go in the query string while input_data goes in the PUT body.
		// The reply holds one response_status entry per id.
		Reply update = send("PUT", "/tasks?ids=" + first + "," + second, new JSONObject().put("task", new JSONObject().put("estimate_hours", 4)));
		assertEquals(200, update.status);
		assertEquals(2, update.body.getJSONArray("response_status").length());

		// 4 hours becomes 240 minutes on both tasks.
		assertEquals(240, send("GET", "/tasks/" + first, null).body.getJSONObject("task").getInt("estimate_minutes"));
		assertEquals(240, send("GET", "/tasks/" + second, null).body.getJSONObject("task").getInt("estimate_minutes"));
	}

	@Test
	void aHighPriorityTaskIsWriteProtected() throws Exception
	{
		// priority "high" is what makes the task write-protected in the update below.
		long id = createTask(new JSONObject().put("title", "Locked").put("priority", "high")).getLong("id");

		Reply update = send("PUT", "/tasks/" + id, new JSONObject().put("task", new JSONObject().put("title", "Changed")));
		assertEquals(403, update.status);
		assertEquals(4002, update.errorCode());
		// The refused update must leave the stored title as it was.
		assertEquals("Locked", send("GET", "/tasks/" + id, null).body.getJSONObject("task").getString("title"));
	}
}
