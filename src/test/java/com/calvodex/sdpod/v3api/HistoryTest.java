/*
 * Checks the change history of a project. One add and one edit of both fields give two entries,
 * read in id order, each with its operation, author, time and diff. The edit's changes are keyed
 * by field into byField, so the asserts do not depend on diff order.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HistoryTest extends ServletTestBase
{
	@Test
	void anAddAndAnEditOfTwoFieldsGiveTwoEntriesWithTheirDiffs() throws Exception
	{
		long id = send("POST", "/projects", new JSONObject().put("project", new JSONObject().put("name", "History one").put("description", "First"))).body.getJSONObject("project").getLong("id");
		send("PUT", "/projects/" + id, new JSONObject().put("project", new JSONObject().put("name", "History two").put("description", "Second")));

		// Sorting on id puts the add before the edit.
		Reply history = send("GET", "/projects/" + id + "/_history", new JSONObject().put("list_info", new JSONObject().put("sort_field", "id")));
		assertEquals(200, history.status);
		JSONArray entries = history.body.getJSONArray("history");
		assertEquals(2, entries.length());
		JSONObject added = entries.getJSONObject(0);
		JSONObject edited = entries.getJSONObject(1);
		assertEquals("add", added.getString("operation"));
		assertEquals("edit", edited.getString("operation"));
		// The edit is credited to user id 1.
		assertEquals(1, edited.getJSONObject("by").getLong("id"));
		// Compared with >= because both requests can fall in the same millisecond.
		assertTrue(edited.getJSONObject("time").getLong("value") >= added.getJSONObject("time").getLong("value"));
		// An add records no field diff.
		assertEquals(0, added.getJSONArray("diff").length());
		JSONArray diff = edited.getJSONArray("diff");
		assertEquals(2, diff.length());
		JSONObject byField = new JSONObject();
		diff.forEach(change -> byField.put(((JSONObject) change).getString("field"), change));
		assertEquals("History one", byField.getJSONObject("name").getString("previous_value"));
		assertEquals("History two", byField.getJSONObject("name").getString("current_value"));
		assertEquals("First", byField.getJSONObject("description").getString("previous_value"));
		assertEquals("Second", byField.getJSONObject("description").getString("current_value"));
	}
}
