/*
 * Exercises counting and aggregation over tasks: a total count of search matches, metrics grouped
 * by a field or by a time bucket, and a list grouped by a field. Most tests create tasks with a
 * distinctive title prefix and filter on it, so rows from other tests on the same server do not
 * change the counts. Group counts come back as strings under "count(id)", and the counts helper
 * gathers them into a map keyed by each group's value.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CountMetricsTest extends ServletTestBase
{
	/**
	 * Builds the title criterion used for counting; "sw" selects titles that begin with prefix, as
	 * the counted and not counted titles show.
	 */
	private static JSONObject titleStartsWith(String prefix)
	{
		return new JSONObject().put("field", "title").put("condition", "sw").put("value", prefix);
	}

	@Test
	void countsTheRowsASearchSelects() throws Exception
	{
		for (String title : new String[] { "counted one", "counted two", "not counted" })
		{
			createTask(new JSONObject().put("title", title));
		}
		// Of the three titles only two begin with "counted", so the expected count is 2. The
		// search criteria travel inside list_info even for a count.
		Reply count = send("GET", "/tasks/_total_count", new JSONObject().put("list_info", new JSONObject().put("search_criteria", titleStartsWith("counted"))));
		assertEquals(200, count.status);
		assertEquals(2, count.body.getJSONObject("_total_count").getLong("tasks"));
	}

	@Test
	void aggregatesOnAFieldAndAMonthAndGroupsAList() throws Exception
	{
		// 15 January, 20 January and 15 February 2031, at noon UTC.
		long[] dueDates = { 1926072000000L, 1926504000000L, 1928750400000L };
		// Two high and one low priority give group counts of 2 and 1. The first two due dates lie
		// 432000000 ms (5 days) apart, and the third lies 2678400000 ms (31 days) after the first.
		String[] priorities = { "high", "high", "low" };
		// Ends as the id of the last task created, the low one, which is read back at the end.
		String lowId = null;
		for (int i = 0; i < dueDates.length; i++)
		{
			lowId = createTask(new JSONObject().put("title", "measured " + i).put("priority", priorities[i]).put("due_date", new JSONObject().put("value", dueDates[i]))).getString("id");
		}

		// aggregated_on names the field to group by; here search_criteria sits at the top level of
		// the input, not inside list_info as in the count request.
		Reply byPriority = send("GET", "/tasks/_metrics", new JSONObject().put("aggregated_on", new JSONArray().put("priority")).put("search_criteria", titleStartsWith("measured")));
		assertEquals(200, byPriority.status);
		// The answer holds one object per aggregated field, whose priority array has one entry per
		// value, with that value under "value".
		assertEquals(Map.of("high", "2", "low", "1"), counts(byPriority.body.getJSONArray("tasks").getJSONObject(0).getJSONArray("priority"), "value"));

		// 1 January 2031 to 1 January 2032.
		Reply byMonth = send("GET", "/tasks/_metrics", new JSONObject().put("timespan", new JSONObject().put("field", "due_date:month").put("from", 1924992000000L).put("to", 1956528000000L)));
		assertEquals(200, byMonth.status);
		// The from-to window spans 31536000000 ms (365 days) and holds all three due dates. No
		// title filter is given, so the expected map relies on no other task having a due date
		// inside this window; month buckets carry their label under "month".
		assertEquals(Map.of("January 2031", "2", "February 2031", "1"), counts(byMonth.body.getJSONArray("tasks").getJSONObject(0).getJSONArray("due_date:month"), "month"));

		// group_by inside list_info turns the list into one row per priority, each with the
		// priority object and its count beside it.
		Reply grouped = send("GET", "/tasks", new JSONObject().put("list_info", new JSONObject().put("group_by", new JSONArray().put("priority")).put("search_criteria", titleStartsWith("measured"))));
		assertEquals(200, grouped.status);
		JSONArray groups = grouped.body.getJSONArray("tasks");
		JSONArray groupValues = new JSONArray();
		for (int i = 0; i < groups.length(); i++)
		{
			// Each group's count stands beside its value.
			JSONObject group = groups.getJSONObject(i);
			groupValues.put(new JSONObject().put("value", group.getJSONObject("priority").getString("value")).put("count(id)", group.getString("count(id)")));
		}
		assertEquals(Map.of("high", "2", "low", "1"), counts(groupValues, "value"));

		// The counts stay in the grouped answers: a later read and the allowed values show none.
		assertFalse(send("GET", "/tasks/" + lowId, null).body.getJSONObject("task").getJSONObject("priority").has("count(id)"));
		assertTrue(new JSONArray("[{\"value\":\"low\"},{\"value\":\"medium\"},{\"value\":\"high\"}]").similar(send("GET", "/tasks/priority", null).body.getJSONArray("priority")));
	}

	@Test
	void metricsTakeSearchFields() throws Exception
	{
		createTask(new JSONObject().put("title", "searched metric").put("priority", "low"));
		Reply byPriority = send("GET", "/tasks/_metrics", new JSONObject().put("aggregated_on", new JSONArray().put("priority")).put("search_fields", new JSONObject().put("title", "searched metric")));
		assertEquals(200, byPriority.status);
		assertEquals(Map.of("low", "1"), counts(byPriority.body.getJSONArray("tasks").getJSONObject(0).getJSONArray("priority"), "value"));
	}

	@Test
	void anHourBucketAtNoonIsValuedAtNoon() throws Exception
	{
		// Noon is taken in the JVM's default zone, so the expected bucket value follows the zone
		// the test runs in.
		long noon = LocalDateTime.of(2033, 1, 13, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		createTask(new JSONObject().put("title", "noon bucket").put("due_date", new JSONObject().put("value", noon)));
		// The window reaches 1800000 ms (30 minutes) either side of noon, so only the noon hour
		// can hold the task. Its bucket must be valued at noon itself, not at the window's start.
		Reply byHour = send("GET", "/tasks/_metrics", new JSONObject().put("timespan", new JSONObject().put("field", "due_date:hour").put("from", noon - 1800000L).put("to", noon + 1800000L)));
		assertEquals(200, byHour.status);
		assertEquals(noon, byHour.body.getJSONArray("tasks").getJSONObject(0).getJSONArray("due_date:hour").getJSONObject(0).getLong("value"));
	}

	/**
	 * The count of each group, by the group's value under key.
	 */
	private static Map<String, String> counts(JSONArray groups, String key)
	{
		// A repeated group value would keep only the last count; the groups compared here all have
		// distinct values.
		Map<String, String> counts = new HashMap<>();
		for (int i = 0; i < groups.length(); i++)
		{
			counts.put(groups.getJSONObject(i).getString(key), groups.getJSONObject(i).getString("count(id)"));
		}
		return counts;
	}
}
