/*
 * Reads the describing endpoints of an entity rather than its records. These cover the allowed
 * values of a reference field, an enum and a whole form, the meta information of an entity and of
 * a child under its parent, and the links of one record. The values helper pulls one key from each
 * row in order, so asserts on a List also check order.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class EntityInfoTest extends ServletTestBase
{
	@Test
	void listsTheAllowedValuesOfAReferenceAnEnumAndAForm() throws Exception
	{
		long projectId = send("POST", "/projects", new JSONObject().put("project", new JSONObject().put("name", "Allowed project"))).body.getJSONObject("project").getLong("id");
		// The name search narrows the project options to the one just made, since other tests add
		// projects too.
		JSONObject byName = new JSONObject().put("list_info", new JSONObject().put("search_criteria", new JSONObject().put("field", "name").put("condition", "is").put("value", "Allowed project")));

		// The path entity/field lists the values the field may take, keyed by the field's name,
		// and accepts list_info like a list.
		Reply projects = send("GET", "/tasks/project", byName);
		assertEquals(200, projects.status);
		assertEquals("Allowed project", projects.body.getJSONArray("project").getJSONObject(0).getString("name"));
		long taskId = createTask(new JSONObject().put("title", "Allowed under a record").put("project", new JSONObject().put("id", projectId))).getLong("id");
		// The same lookup under an existing task's path must find the same project.
		assertEquals("Allowed project", send("GET", "/tasks/" + taskId + "/project", byName).body.getJSONArray("project").getJSONObject(0).getString("name"));

		// Enum values come in the order low, medium, high, which is not alphabetical.
		assertEquals(List.of("low", "medium", "high"), values(send("GET", "/tasks/priority", null).body.getJSONArray("priority"), "value"));

		// Only project is asked for, yet priority is also present with its three values, so the
		// form gives more than the listed fields.
		Reply form = send("GET", "/tasks/_allowed_values_for_fields", new JSONObject().put("include_fields", new JSONArray().put("project")));
		assertEquals(200, form.status);
		JSONObject allowed = form.body.getJSONObject("allowed_values");
		assertTrue(values(allowed.getJSONArray("project"), "name").contains("Allowed project"));
		assertEquals(3, allowed.getJSONArray("priority").length());
	}

	@Test
	void givesTheMetaInfoOfAnEntityAndOfAChildUnderItsParent() throws Exception
	{
		Reply meta = send("GET", "/tasks/metainfo", null);
		assertEquals(200, meta.status);
		JSONObject task = meta.body.getJSONObject("metainfo");
		assertEquals("task", task.getString("entity"));
		assertEquals("enum", task.getJSONObject("fields").getJSONObject("priority").getString("type"));
		// Sub-entities are keyed by the field name, comments, and each names its child entity.
		assertEquals("comment", task.getJSONObject("sub_entities").getJSONObject("comments").getString("sub_entity"));

		long taskId = createTask(new JSONObject().put("title", "Meta parent")).getLong("id");
		JSONObject comment = send("GET", "/tasks/" + taskId + "/comments/metainfo", null).body.getJSONObject("metainfo");
		// A child's parent is given as the parent's name with a leading tilde.
		assertEquals("~task", comment.getJSONArray("parents").getString(0));
	}

	@Test
	void linksTheOperationsTheConfAllows() throws Exception
	{
		long taskId = createTask(new JSONObject().put("title", "Linked")).getLong("id");

		Reply links = send("GET", "/tasks/" + taskId + "/_links", null);
		assertEquals(200, links.status);
		List<String> names = values(links.body.getJSONObject("_links").getJSONArray("links"), "name");
		// Five links in this order; comments appears twice, which is why a List and not a Set is
		// compared.
		assertEquals(List.of("self", "edit", "delete", "comments", "comments"), names);
	}

	private static List<String> values(JSONArray rows, String key)
	{
		List<String> values = new ArrayList<>();
		for (int i = 0; i < rows.length(); i++)
		{
			values.add(rows.getJSONObject(i).getString(key));
		}
		return values;
	}
}
