/*
 * Saves and reads back three kinds of settings over HTTP: a single-record settings object,
 * settings stored a row per field that start from defaults, and name/value pairs stored a row per
 * key. Each test ends by sending a value the entity must refuse with 400 and error code 4001.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SettingsTest extends ServletTestBase
{
	@Test
	void oneRecordSettingsAreSavedAndRefuseAValueNotAllowed() throws Exception
	{
		// A PUT on the collection path with no id, since this settings entity is a single record.
		Reply save = send("PUT", "/board_settings", new JSONObject().put("board_settings", new JSONObject().put("default_priority", "high").put("max_open_tasks", 7)));
		assertEquals(200, save.status);

		JSONObject settings = send("GET", "/board_settings", null).body.getJSONObject("board_settings");
		// default_priority is returned as an object holding the chosen value, while max_open_tasks
		// comes back as a plain number.
		assertEquals("high", settings.getJSONObject("default_priority").getString("value"));
		assertEquals(7, settings.getInt("max_open_tasks"));

		// "urgent" is not among the allowed priority values.
		Reply invalid = send("PUT", "/board_settings", new JSONObject().put("board_settings", new JSONObject().put("default_priority", "urgent")));
		assertEquals(400, invalid.status);
		assertEquals(4001, invalid.errorCode());
	}

	@Test
	void rowPerFieldSettingsStartWithTheDefaultsAndRefuseAValueOutOfRange() throws Exception
	{
		// Read before any save, so these are the defaults: reminders on and 1 day before due.
		JSONObject defaults = send("GET", "/reminder_settings", null).body.getJSONObject("reminder_settings");
		assertEquals(true, defaults.getBoolean("send_reminders"));
		assertEquals(1, defaults.getInt("days_before_due"));

		Reply save = send("PUT", "/reminder_settings", new JSONObject().put("reminder_settings", new JSONObject().put("send_reminders", false).put("days_before_due", 3)));
		assertEquals(200, save.status);

		JSONObject settings = send("GET", "/reminder_settings", null).body.getJSONObject("reminder_settings");
		assertEquals(false, settings.getBoolean("send_reminders"));
		assertEquals(3, settings.getInt("days_before_due"));

		// 99 is outside the range accepted for days_before_due.
		Reply invalid = send("PUT", "/reminder_settings", new JSONObject().put("reminder_settings", new JSONObject().put("days_before_due", 99)));
		assertEquals(400, invalid.status);
		assertEquals(4001, invalid.errorCode());
	}

	@Test
	void rowPerKeySettingsAreSavedAndRefuseAnUnknownKey() throws Exception
	{
		// This entity takes an array of name/value objects instead of a single record object.
		Reply save = send("PUT", "/global_config", new JSONObject().put("global_config", new JSONArray()
				.put(new JSONObject().put("name", "task_prefix").put("value", "JOB"))
				.put(new JSONObject().put("name", "archive_after_days").put("value", "30"))));
		assertEquals(200, save.status);

		JSONArray rows = send("GET", "/global_config", null).body.getJSONArray("global_config");
		// Folds the rows into one name-to-value object, compared as a whole by its JSON text.
		JSONObject values = new JSONObject();
		for (int i = 0; i < rows.length(); i++)
		{
			values.put(rows.getJSONObject(i).getString("name"), rows.getJSONObject(i).getString("value"));
		}
		assertEquals("{\"archive_after_days\":\"30\",\"task_prefix\":\"JOB\"}", values.toString());

		// A key the entity does not define must be refused.
		Reply invalid = send("PUT", "/global_config", new JSONObject().put("global_config", new JSONArray().put(new JSONObject().put("name", "no_such_key").put("value", "x"))));
		assertEquals(400, invalid.status);
		assertEquals(4001, invalid.errorCode());
	}
}
