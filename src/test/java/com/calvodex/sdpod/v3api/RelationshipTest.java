/*
 * Drives the linked_projects sub-resource of a task over HTTP. Projects are linked in bulk or one
 * at a time, listed, and unlinked. A second link to the same project must be refused with 4008,
 * and a link to a project that does not exist with 400 and 4001.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RelationshipTest extends ServletTestBase
{
	@Test
	void linksAreAddedListedAndRemovedAndARepeatedOrUnknownLinkIsRefused() throws Exception
	{
		long alpha = createProject("Linked alpha");
		long beta = createProject("Linked beta");
		// The path of the new task's linked_projects collection, used for every request below.
		String links = "/tasks/" + createTask(new JSONObject().put("title", "Linked task")).getLong("id") + "/linked_projects";

		// The plural key carries several links in one POST; the single-link requests below use the
		// singular key.
		Reply add = send("POST", links, new JSONObject().put("linked_projects", new JSONArray().put(link(alpha)).put(link(beta))));
		assertEquals(200, add.status);
		assertEquals("[Linked alpha, Linked beta]", projectNames(send("GET", links, null)));
		// alpha is already linked, so linking it again must fail.
		assertEquals(4008, send("POST", links, new JSONObject().put("linked_project", link(alpha))).errorCode());

		// send puts a DELETE's input_data in the query string, since only POST and PUT carry a
		// body.
		assertEquals(200, send("DELETE", links, new JSONObject().put("linked_project", link(beta))).status);
		assertEquals("[Linked alpha]", projectNames(send("GET", links, null)));

		// Project 999999 is never created here.
		Reply unknown = send("POST", links, new JSONObject().put("linked_project", link(999999)));
		assertEquals(400, unknown.status);
		assertEquals(4001, unknown.errorCode());
	}

	private static long createProject(String name) throws Exception
	{
		return send("POST", "/projects", new JSONObject().put("project", new JSONObject().put("name", name))).body.getJSONObject("project").getLong("id");
	}

	private static JSONObject link(long projectId)
	{
		return new JSONObject().put("project", new JSONObject().put("id", projectId));
	}

	/**
	 * Formats the linked project names in response order as "[a, b]", the same shape as
	 * List.toString. The assertions therefore also fix the order in which the server lists links.
	 */
	private static String projectNames(Reply list)
	{
		JSONArray rows = list.body.getJSONArray("linked_projects");
		StringBuilder names = new StringBuilder("[");
		for (int i = 0; i < rows.length(); i++)
		{
			names.append(i > 0 ? ", " : "").append(rows.getJSONObject(i).getJSONObject("project").getString("name"));
		}
		return names.append("]").toString();
	}
}
