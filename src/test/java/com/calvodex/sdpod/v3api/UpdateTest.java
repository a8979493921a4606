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

		Reply update = send("PUT", "/tasks/" + id, new JSONObject().put("task", new JSONObject().put("title", "After").put("estimate_hours", 2)));
		assertEquals(200, update.status);

		JSONObject task = send("GET", "/tasks/" + id, null).body.getJSONObject("task");
		assertEquals("After", task.getString("title"));
		assertEquals(120, task.getInt("estimate_minutes"));
	}
}
