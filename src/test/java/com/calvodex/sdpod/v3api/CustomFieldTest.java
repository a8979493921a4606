/*
 * Covers custom fields held under udf_fields. They are written on add, read back, partly updated,
 * seen in a list, refused when wrongly typed, and one field's options are listed. All steps share
 * one task and run in order.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CustomFieldTest extends ServletTestBase
{
	@Test
	void writesReadsAndListsCustomFieldsOfTheHolder() throws Exception
	{
		// budget is sent as a number and the others as strings; the wrong-type case below shows
		// that budget is checked as a number.
		Reply added = send("POST", "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Custom fields")
				.put("udf_fields", new JSONObject().put("location", "Lab 2").put("budget", 1200).put("stage", "design"))));
		assertEquals(201, added.status);
		long id = added.body.getJSONObject("task").getLong("id");

		JSONObject read = send("GET", "/tasks/" + id, null).body.getJSONObject("task").getJSONObject("udf_fields");
		assertEquals("Lab 2", read.getString("location"));
		assertEquals(1200, read.getLong("budget"));

		// Only budget is sent, yet the list read below still shows location and stage, so updating
		// udf_fields keeps the fields not named.
		Reply updated = send("PUT", "/tasks/" + id, new JSONObject().put("task", new JSONObject().put("udf_fields", new JSONObject().put("budget", 1500))));
		assertEquals(200, updated.status);

		// A page of 100 rows leaves room for this task among rows from other tests. If it is still
		// missing, listed stays null and the asserts below throw.
		JSONArray tasks = send("GET", "/tasks", new JSONObject().put("list_info", new JSONObject().put("row_count", 100))).body.getJSONArray("tasks");
		JSONObject listed = null;
		for (int i = 0; i < tasks.length(); i++)
		{
			if (tasks.getJSONObject(i).getLong("id") == id)
			{
				listed = tasks.getJSONObject(i).getJSONObject("udf_fields");
			}
		}
		assertEquals(1500, listed.getLong("budget"));
		assertEquals("Lab 2", listed.getString("location"));
		assertEquals("design", listed.getString("stage"));

		// A string for the numeric budget is refused, and the message names the field.
		Reply wrongType = send("POST", "/tasks", new JSONObject().put("task", new JSONObject().put("title", "Bad budget").put("udf_fields", new JSONObject().put("budget", "many"))));
		assertEquals(400, wrongType.status);
		assertEquals(4001, wrongType.errorCode());
		assertEquals("budget", wrongType.body.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));

		// Only design has been written to stage here, yet three options are expected, each read
		// under "name".
		JSONArray options = send("GET", "/tasks/udf_fields/stage", null).body.getJSONArray("stage");
		Set<String> names = new HashSet<>();
		for (int i = 0; i < options.length(); i++)
		{
			names.add(options.getJSONObject(i).getString("name"));
		}
		assertEquals(Set.of("design", "build", "review"), names);
	}
}
