/*
 * Drives the internal API end to end against the host set up once through LibraryTestSupport
 * before any test. Requests are built from JSON input, run through the handler each request
 * reports, and checked both in the result JSON and by direct SQL queries. The tests share the
 * host's broadcast event list, so each one records its size before acting and reads only the
 * events added after that point. Listener checks depend on RecordingListener's static CALLS list,
 * which is cleared before use.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.host.ApiImpl;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.proto.ApiCredential.ApiCredentialProto;
import com.calvodex.sdpod.v3api.serializers.APICredentialSerializer;
import com.calvodex.sdpod.v3api.serializers.SDPSerializerUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Internal API calls, entity and global listeners, broadcast events and their serializers.
 */
class InternalRequestTest
{
	@BeforeAll
	static void start() throws Exception
	{
		LibraryTestSupport.start();
	}

	/**
	 * A JSONArray input becomes bulk InputData and the id is ignored; any other input is cast to
	 * JSONObject and paired with the id, so input of another type throws ClassCastException.
	 */
	static APIRequest request(String entityName, Object input, Long id, EntityOperation operation) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		InputData inputData = input instanceof JSONArray ? new InputData((JSONArray) input, entity, null) : new InputData((JSONObject) input, entity, id);
		return APIRequest.getInstance(inputData, null, false, operation);
	}

	/**
	 * Runs the request and returns its result as JSON for the same operation; the tests read
	 * failures from response_status in this JSON.
	 */
	static JSONObject call(String entityName, Object input, Long id, EntityOperation operation) throws Exception
	{
		APIRequest request = request(entityName, input, id, operation);
		request.getAPIHandler().handleAPICall(request);
		return request.result.getResultJSON(operation);
	}

	/**
	 * Binds the single parameter and returns the first column of the first row, so the query must
	 * produce at least one row; the first test also uses it to read a TASKID rather than a count.
	 */
	static long count(String sql, Object value) throws Exception
	{
		try (Connection connection = ApiInterfaceUtil.getApiInterfaceImpl().getConnection(); PreparedStatement statement = connection.prepareStatement(sql))
		{
			statement.setObject(1, value);
			try (ResultSet resultSet = statement.executeQuery())
			{
				resultSet.next();
				return resultSet.getLong(1);
			}
		}
	}

	@Test
	void addsThroughAnInternalCallAndRunsSubRequestsInTheParentsTransaction() throws Exception
	{
		// Uses the getInstance overload that takes two extra arguments, false and 7L, alongside
		// the usual ones.
		APIRequest add = APIRequest.getInstance(new InputData(new JSONObject().put("title", "Internal").put("weight", 3), Entity.getByName("milestone"), null), null, false, EntityOperation.ADD, false, 7L);
		add.getAPIHandler().handleAPICall(add);
		JSONObject milestone = add.result.getResultJSON(EntityOperation.ADD).getJSONObject("milestone");
		assertEquals("Internal", milestone.getString("title"));
		// The id reported in the result must match a stored MILESTONE row.
		assertEquals(1, count("SELECT COUNT(*) FROM MILESTONE WHERE MILESTONEID = ?", milestone.getLong("id")));

		Entity task = Entity.getByName("task");
		APIRequest parent = request("task", new JSONObject().put("title", "With a comment"), null, EntityOperation.ADD);
		// The sub-request is attached through the task's comments field before handling, so it
		// runs only when the parent runs.
		parent.addSubRequest(task.getFieldByName("comments"), new InputData(new JSONObject().put("content", "First"), Entity.getByName("comment"), null), false);
		parent.getAPIHandler().handleAPICall(parent);
		long taskId = parent.result.getResultJSON(EntityOperation.ADD).getJSONObject("task").getLong("id");
		// Returns the comment row's TASKID, which must equal the new task's id.
		assertEquals(taskId, count("SELECT TASKID FROM TASKCOMMENT WHERE CONTENT = ?", "First"));

		// The comment of the first task lacks its mandatory content, so that task is rolled back
		// with it and its event is not broadcast; the second task is added.
		List<QEvent> broadcast = ((ApiImpl) ApiInterfaceUtil.getApiInterfaceImpl()).getBroadcastEvents();
		int before = broadcast.size();
		APIRequest failing = request("task", new JSONArray().put(new JSONObject().put("title", "Rolled back")).put(new JSONObject().put("title", "Kept")), null, EntityOperation.ADD);
		failing.addSubRequest(task.getFieldByName("comments"), new InputData(new JSONObject(), Entity.getByName("comment"), null), false);
		failing.getAPIHandler().handleAPICall(failing);
		// With array input, response_status is an array holding one entry per record; entry 0 is
		// the "Rolled back" record.
		JSONObject status = failing.result.getResultJSON(EntityOperation.ADD).getJSONArray("response_status").getJSONObject(0);
		assertEquals("failed", status.getString("status"));
		// The failure is reported against comments, the field through which the sub-request was
		// attached.
		assertEquals("comments", status.getJSONArray("messages").getJSONObject(0).getString("field"));
		assertEquals(0, count("SELECT COUNT(*) FROM TASK WHERE TITLE = ?", "Rolled back"));
		assertEquals(1, count("SELECT COUNT(*) FROM TASK WHERE TITLE = ?", "Kept"));
		// Only events added after "before" are compared, and only "Kept" may appear among them.
		assertEquals(List.of("Kept"), broadcast.subList(before, broadcast.size()).stream().map(event -> event.getNewBean().getString("title")).toList());

		// A delete whose sub-request fails is not carried out.
		APIRequest delete = request("task", new JSONObject(), taskId, EntityOperation.DELETE);
		// The comment input carries id 0L and no fields.
		delete.addSubRequest(task.getFieldByName("comments"), new InputData(new JSONObject(), Entity.getByName("comment"), 0L), false);
		delete.getAPIHandler().handleAPICall(delete);
		// With single-object input, response_status is an object rather than an array.
		assertEquals("failed", delete.result.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").getString("status"));
		assertEquals(1, count("SELECT COUNT(*) FROM TASK WHERE TASKID = ?", taskId));
	}

	@Test
	void callsEntityAndGlobalListenersAndStopsAtAnAbort() throws Exception
	{
		List<String> globalEvents = new CopyOnWriteArrayList<>();
		// The listener is added to the fw_default holder and formats each event as "entity TYPE".
		EntityMetaDataHolder.getHolderForPortal("fw_default").addToGlobalListeners(event -> globalEvents.add(event.getEntity().getName() + " " + event.getType()));
		RecordingListener.CALLS.clear();

		long id = call("milestone", new JSONObject().put("title", "Draft"), null, EntityOperation.ADD).getJSONObject("milestone").getLong("id");
		call("milestone", new JSONObject().put("title", "Final"), id, EntityOperation.UPDATE);
		call("task", new JSONObject().put("title", "Seen globally"), null, EntityOperation.ADD);
		// Each entry gives the phase, operation, old title, new title, and "post" on after-calls;
		// because no task entry is expected, the task add must not reach RecordingListener.
		assertEquals(List.of("before ADD null Draft", "after ADD null Draft post", "before UPDATE Draft Final", "after UPDATE Draft Final post"), RecordingListener.CALLS);
		// containsAll is used because the global list may also hold events beyond these three.
		assertTrue(globalEvents.containsAll(List.of("milestone ADD", "milestone UPDATE", "task ADD")), globalEvents.toString());

		// The title "abort 4510" is expected to come back as status code 4510 in the first
		// message.
		JSONObject aborted = call("milestone", new JSONObject().put("title", "abort 4510"), null, EntityOperation.ADD);
		assertEquals(4510, aborted.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
		// "abort 1" still reports success, yet no row is stored and the last recorded call is the
		// before-call, so no after-call followed it.
		JSONObject stopped = call("milestone", new JSONObject().put("title", "abort 1"), null, EntityOperation.ADD);
		assertEquals("success", stopped.getJSONObject("response_status").getString("status"));
		assertEquals(0, count("SELECT COUNT(*) FROM MILESTONE WHERE TITLE LIKE ?", "abort%"));
		assertEquals("before ADD null abort 1", RecordingListener.CALLS.get(RecordingListener.CALLS.size() - 1));
	}

	@Test
	void broadcastsEachCommittedEventOnceAndSerializesIt() throws Exception
	{
		List<QEvent> broadcast = ((ApiImpl) ApiInterfaceUtil.getApiInterfaceImpl()).getBroadcastEvents();
		int before = broadcast.size();
		// Two records are added in one bulk call, so exactly two new events are expected.
		call("milestone", new JSONArray().put(new JSONObject().put("title", "One")).put(new JSONObject().put("title", "Two")), null, EntityOperation.ADD);
		List<QEvent> events = broadcast.subList(before, broadcast.size());
		assertEquals(2, events.size(), events.toString());
		// The second event carries "Two", so events follow the order of the input array.
		QEvent event = events.get(1);
		assertEquals(EventType.ADD, event.getEventType());
		assertEquals("Two", event.getNewBean().getString("title"));

		// Round-trips the event through bytes by class name, then compares URI, entity, id and
		// title.
		QEvent back = (QEvent) SDPSerializerUtil.fromBytes(QEvent.class.getName(), SDPSerializerUtil.getBytes(event));
		assertEquals(event.getRequestURI(), back.getRequestURI());
		assertEquals(Entity.getByName("milestone"), back.getEntity());
		assertEquals(event.getNewBean().getLong("id"), back.getNewBean().getLong("id"));
		assertEquals("Two", back.getNewBean().getString("title"));

		// The bean is serialized on its own here, not as part of an event.
		EntityBeanObject bean = (EntityBeanObject) SDPSerializerUtil.fromBytes(EntityBeanObject.class.getName(), SDPSerializerUtil.getBytes(event.getNewBean()));
		assertEquals("Two", bean.getString("title"));

		// The credential serializer's bytes must parse as the protobuf message, with user id 1 and
		// type "local".
		ApiCredentialProto credential = ApiCredentialProto.parseFrom(new APICredentialSerializer().getBytes(ApiInterfaceUtil.getApiInterfaceImpl().getApiCredential()));
		assertEquals(1L, credential.getUserId());
		assertEquals("local", credential.getUserType());
	}
}
