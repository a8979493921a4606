/*
 * Drives a child collection under a parent through HTTP: comments are added under two tasks, then
 * listed, read, edited, fetched across parents and deleted, with each step relying on the state
 * the earlier ones left.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChildRecordTest extends ServletTestBase
{
	@Test
	void addsListsReadsUpdatesAndDeletesACommentOfATaskAndRefusesAnotherTasksComment() throws Exception
	{
		long taskId = createTask(new JSONObject().put("title", "Has comments")).getLong("id");
		// A second task supplies a comment whose id is real but belongs to another parent.
		long otherTaskId = createTask(new JSONObject().put("title", "Other comments")).getLong("id");
		String comments = "/tasks/" + taskId + "/comments";

		Reply added = send("POST", comments, new JSONObject().put("comment", new JSONObject().put("content", "First")));
		assertEquals(201, added.status);
		JSONObject comment = added.body.getJSONObject("comment");
		assertEquals(taskId, comment.getJSONObject("task").getLong("id"));
		long commentId = comment.getLong("id");
		long otherCommentId = send("POST", "/tasks/" + otherTaskId + "/comments", new JSONObject().put("comment", new JSONObject().put("content", "Elsewhere"))).body.getJSONObject("comment").getLong("id");

		JSONArray listed = send("GET", comments, null).body.getJSONArray("comments");
		// One entry only, because the other task's comment must not show under this task.
		assertEquals(1, listed.length());
		assertEquals(commentId, listed.getJSONObject(0).getLong("id"));

		assertEquals("First", send("GET", comments + "/" + commentId, null).body.getJSONObject("comment").getString("content"));

		Reply updated = send("PUT", comments + "/" + commentId, new JSONObject().put("comment", new JSONObject().put("content", "Edited")));
		assertEquals(200, updated.status);
		assertEquals("Edited", updated.body.getJSONObject("comment").getString("content"));

		// The other task's comment asked for under this task's path must fail, so a lookup has to
		// match the parent as well as the id.
		Reply foreign = send("GET", comments + "/" + otherCommentId, null);
		assertEquals(404, foreign.status);
		assertEquals(4007, foreign.errorCode());

		assertEquals(200, send("DELETE", comments + "/" + commentId, null).status);
		// The list is empty again, because the edited comment was this task's only one.
		assertEquals(0, send("GET", comments, null).body.getJSONArray("comments").length());
	}
}
