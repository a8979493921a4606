/*
 * Tests the delete paths: a single delete followed by a failed read, a bulk delete through an ids
 * query, the cascade to a task's comments, and a project delete blocked by a task that still
 * refers to it. The cascade test reads the broadcast events kept by ApiImpl and looks only at the
 * events added after its own setup.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.sdpod.host.ApiImpl;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.QEvent;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DeleteTest extends ServletTestBase
{
	@Test
	void aDeletedRecordCannotBeRead() throws Exception
	{
		long id = createTask(new JSONObject().put("title", "Short lived")).getLong("id");

		Reply delete = send("DELETE", "/tasks/" + id, null);
		assertEquals(200, delete.status);

		Reply read = send("GET", "/tasks/" + id, null);
		assertEquals(404, read.status);
		assertEquals(4007, read.errorCode());
	}

	@Test
	void bulkDeleteRemovesEveryIdGiven() throws Exception
	{
		long first = createTask(new JSONObject().put("title", "Bulk gone one")).getLong("id");
		long second = createTask(new JSONObject().put("title", "Bulk gone two")).getLong("id");

		// The ids go comma separated in the query string, with no body.
		Reply delete = send("DELETE", "/tasks?ids=" + first + "," + second, null);
		assertEquals(200, delete.status);
		assertEquals(404, send("GET", "/tasks/" + first, null).status);
		assertEquals(404, send("GET", "/tasks/" + second, null).status);
	}

	@Test
	void deletingATaskDeletesItsCommentsThroughTheCommentHandler() throws Exception
	{
		long taskId = createTask(new JSONObject().put("title", "With comments")).getLong("id");
		long commentId = send("POST", "/tasks/" + taskId + "/comments", new JSONObject().put("comment", new JSONObject().put("content", "Goes too"))).body.getJSONObject("comment").getLong("id");
		// The broadcast list grows across tests, so its size before the delete marks where this
		// test's events begin.
		List<QEvent> broadcast = ((ApiImpl) ApiInterfaceUtil.getApiInterfaceImpl()).getBroadcastEvents();
		int before = broadcast.size();

		Reply delete = send("DELETE", "/tasks/" + taskId, null);
		assertEquals(200, delete.status);

		// The schema's ON DELETE CASCADE would remove the row silently; the comment's own delete
		// event shows the framework's cascade removed it first.
		List<String> deleted = broadcast.subList(before, broadcast.size()).stream().filter(event -> event.getEventType() == EventType.DELETE)
				.map(event -> event.getEntity().getName() + " " + event.getOldBean().getLong("id")).toList();
		// Filtering to DELETE drops other events in the slice; the comment's event must come
		// before the task's.
		assertEquals(List.of("comment " + commentId, "task " + taskId), deleted);
	}

	@Test
	void aProjectStillReferencedByATaskIsKeptWith4005() throws Exception
	{
		long projectId = send("POST", "/projects", new JSONObject().put("project", new JSONObject().put("name", "Still used"))).body.getJSONObject("project").getLong("id");
		// This task's reference to the project is what blocks the delete below.
		createTask(new JSONObject().put("title", "Uses the project").put("project", new JSONObject().put("id", projectId)));

		// The foreign key failure is answered as a success message carrying 4005, and the project
		// stays.
		Reply delete = send("DELETE", "/projects/" + projectId, null);
		assertEquals(200, delete.status);
		assertEquals("success", delete.body.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("type"));
		assertEquals(4005, delete.errorCode());
		// Reading the project back proves its row was kept.
		assertEquals("Still used", send("GET", "/projects/" + projectId, null).body.getJSONObject("project").getString("name"));
	}
}
