/*
 * Drives task creation through POST /tasks: one record, a bulk pair, and four refused inputs. Each
 * case checks the status, the body or the Location header, and for refusals the error code. The
 * duplicate case depends on the first add having taken its code.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CreateTest extends ServletTestBase
{
	@Test
	void createsOneAndTwoAndRefusesMissingDuplicateAndInvalidValues() throws Exception
	{
		// estimate_hours is sent as 3 and read back as estimate_minutes 180, that is 3 × 60. A
		// single record is wrapped under the singular key "task".
		Reply one = send("POST", "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Write the plan").put("code", "CR-1").put("estimate_hours", 3).put("priority", "high")));
		assertEquals(201, one.status);
		JSONObject task = one.body.getJSONObject("task");
		assertEquals("Write the plan", task.getString("title"));
		assertEquals(180, task.getInt("estimate_minutes"));
		assertNotEquals(JSONObject.NULL, task.get("task_number"));
		assertEquals("/api/v3/tasks/" + task.getLong("id"), one.location);

		// The plural key "tasks" with an array makes a bulk add, answered 200 rather than 201, and
		// each record gets a distinct task_number.
		Reply bulk = send("POST", "/tasks", new JSONObject().put("tasks", new JSONArray().put(new JSONObject().put("title", "Bulk one")).put(new JSONObject().put("title", "Bulk two"))));
		assertEquals(200, bulk.status);
		JSONArray tasks = bulk.body.getJSONArray("tasks");
		assertEquals(2, tasks.length());
		assertNotEquals(tasks.getJSONObject(0).get("task_number").toString(), tasks.getJSONObject(1).get("task_number").toString());

		// Only a code is given and no title.
		Reply missing = send("POST", "/tasks", new JSONObject().put("task", new JSONObject().put("code", "CR-2")));
		assertEquals(400, missing.status);
		assertEquals(4012, missing.errorCode());

		// CR-1 was taken by the first add, so this add is refused even though its title differs.
		Reply duplicate = send("POST", "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Again").put("code", "CR-1")));
		assertEquals(400, duplicate.status);
		assertEquals(4008, duplicate.errorCode());

		// "urgent" is outside the priority values, which other tests read back as low, medium and
		// high.
		Reply invalid = send("POST", "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Odd").put("priority", "urgent")));
		assertEquals(400, invalid.status);
		assertEquals(4001, invalid.errorCode());

		// 251 characters is one past the 250 the message names.
		Reply tooLong = send("POST", "/tasks", new JSONObject().put("task", new JSONObject().put("title", "x".repeat(251))));
		assertEquals(4001, tooLong.errorCode());
		assertEquals("title allows at most 250 characters.", tooLong.body.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
	}
}
