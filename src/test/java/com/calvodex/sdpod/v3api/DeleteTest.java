package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
}
