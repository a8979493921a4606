/*
 * Reads a task over HTTP and checks that its linked project comes back with its name. It also
 * checks that project reads carry an ETag that stays stable until the project is renamed, and that
 * an unknown task id is refused with 404 and error code 4007.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ReadTest extends ServletTestBase
{
	@Test
	void readsARecordAndAnUnknownIdGives4007() throws Exception
	{
		JSONObject project = send("POST", "/projects", new JSONObject().put("project", new JSONObject().put("name", "Read project"))).body.getJSONObject("project");
		// The task links to the project by id alone; the read below must return the project's name
		// as well.
		long id = createTask(new JSONObject().put("title", "Read me").put("project", new JSONObject().put("id", project.getLong("id")))).getLong("id");

		Reply read = send("GET", "/tasks/" + id, null);
		assertEquals(200, read.status);
		JSONObject task = read.body.getJSONObject("task");
		assertEquals("Read me", task.getString("title"));
		assertEquals("Read project", task.getJSONObject("project").getString("name"));
		// Task reads carry no ETag header, unlike the project reads below.
		assertNull(read.etag);

		// project turns ETags on: the same value until the record changes.
		String etag = send("GET", "/projects/" + project.getLong("id"), null).etag;
		assertNotNull(etag);
		assertEquals(etag, send("GET", "/projects/" + project.getLong("id"), null).etag);
		send("PUT", "/projects/" + project.getLong("id"), new JSONObject().put("project", new JSONObject().put("name", "Read project renamed")));
		// After the PUT renames the project, its next read must carry a different ETag.
		assertNotEquals(etag, send("GET", "/projects/" + project.getLong("id"), null).etag);

		// Id 987654321 is never created in this test.
		Reply unknown = send("GET", "/tasks/987654321", null);
		assertEquals(404, unknown.status);
		assertEquals(4007, unknown.errorCode());
	}
}
