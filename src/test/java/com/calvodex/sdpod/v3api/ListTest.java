/*
 * Lists tasks through GET /tasks, with list_info controlling paging, sorting, totals, field
 * search, global search and the fields returned. Each test creates its own titled rows and filters
 * on them, so rows from other tests matter only where the filter also matches them.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ListTest extends ServletTestBase
{
	@Test
	void listsAPageOfMatchingRowsSortedWithTheTotal() throws Exception
	{
		for (String title : new String[] { "listed b", "listed a", "listed c", "other" })
		{
			createTask(new JSONObject().put("title", title));
		}
		// Three titles start with "listed", and sorted desc they run c, b, a. A page of 2 from
		// start_index 1 must give c and b, so start_index counts from 1. total_count is 3, all the
		// matches rather than the page size, and has_more_rows is true because a remains.
		JSONObject listInfo = new JSONObject().put("row_count", 2).put("start_index", 1).put("sort_field", "title").put("sort_order", "desc").put("get_total_count", true)
				.put("search_criteria", new JSONObject().put("field", "title").put("condition", "sw").put("value", "listed"));

		Reply list = send("GET", "/tasks", new JSONObject().put("list_info", listInfo));
		assertEquals(200, list.status);
		JSONArray tasks = list.body.getJSONArray("tasks");
		assertEquals(2, tasks.length());
		assertEquals("listed c", tasks.getJSONObject(0).getString("title"));
		assertEquals("listed b", tasks.getJSONObject(1).getString("title"));
		JSONObject returned = list.body.getJSONObject("list_info");
		assertEquals(3, returned.getInt("total_count"));
		assertTrue(returned.getBoolean("has_more_rows"));
	}

	@Test
	void searchesByFieldsAndGloballyAndReturnsTheRequiredFields() throws Exception
	{
		createTask(new JSONObject().put("title", "Fix the lamp").put("estimate_hours", 2));
		createTask(new JSONObject().put("title", "Fix the door").put("estimate_hours", 5));
		createTask(new JSONObject().put("title", "Paint the lamp").put("estimate_hours", 2));

		// "Fix*" matches a title prefix and estimate_hours 2 an exact value; both must hold, which
		// leaves only "Fix the lamp". fields_required keeps estimate_hours out of the answer.
		JSONObject byFields = new JSONObject().put("search_fields", new JSONObject().put("title", "Fix*").put("estimate_hours", 2)).put("fields_required", new JSONArray().put("title"));
		JSONArray tasks = send("GET", "/tasks", new JSONObject().put("list_info", byFields)).body.getJSONArray("tasks");
		assertEquals(1, tasks.length());
		assertEquals("Fix the lamp", tasks.getJSONObject(0).getString("title"));
		assertFalse(tasks.getJSONObject(0).has("estimate_hours"));

		// gsearch finds lamp anywhere in the title, giving two rows; sorted by title, "Fix the
		// lamp" comes first and "Paint the lamp" second.
		JSONObject global = new JSONObject().put("gsearch", "lamp").put("sort_field", "title");
		tasks = send("GET", "/tasks", new JSONObject().put("list_info", global)).body.getJSONArray("tasks");
		assertEquals(2, tasks.length());
		assertEquals("Paint the lamp", tasks.getJSONObject(1).getString("title"));
	}
}
