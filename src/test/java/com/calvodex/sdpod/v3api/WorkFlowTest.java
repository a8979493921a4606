/*
 * Builds a WorkFlowChain from test Flow records and runs its pre-DB evaluation on a milestone
 * update. The chain must skip post-action flows and flows whose title does not match, keep running
 * past cascading matches, and stop at the first non-cascading match. The effects are checked
 * through the bean's weight and through the notification jobs recorded by ApiImpl.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.InternalRequestTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.host.ApiImpl;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlow;
import com.calvodex.sdpod.v3api.workflow.WorkFlowChain;
import com.calvodex.sdpod.v3api.workflow.action.NotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.UpdateFieldActionDispatcher;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WorkFlowTest
{
	/**
	 * A caller's flow: matches records with the given title and then fires its action on them.
	 */
	record Flow(boolean isPreAction, boolean isCascading, String title, ActionDispatcher action) implements WorkFlow
	{
		@Override
		public boolean evaluate(EntityEvent event)
		{
			if (!title.equals(event.newBean.optString("title")))
			{
				return false;
			}
			// The match and the action happen in one call, so a flow's action runs during
			// evaluation, before the chain decides whether to go on.
			fire(new EntityDOHolder(event.getEntity(), event.oldBean, event.newBean));
			return true;
		}

		@Override
		public void fire(VariableHolder bindings)
		{
			action.fire(bindings);
		}

		@Override
		public void executePostActions(EntityEvent event)
		{
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		LibraryTestSupport.start();
	}

	@Test
	void runsThePreDBFlowsUpToTheFirstNonCascadingMatch() throws Exception
	{
		// Only milestone_due is enabled, so the disabled milestone_late notification below must
		// add no job.
		call("notification_template", new JSONObject().put("type", "milestone_due").put("isenabled", true), null, EntityOperation.ADD);
		call("notification_template", new JSONObject().put("type", "milestone_late").put("isenabled", false), null, EntityOperation.ADD);
		long id = call("milestone", new JSONObject().put("title", "Review"), null, EntityOperation.ADD).getJSONObject("milestone").getLong("id");

		Entity milestone = Entity.getByName("milestone");
		EntityBeanObject bean = EntityBeanObject.getNewBeanObject(milestone, new JSONObject().put("id", id).put("title", "Review"));
		APIRequest request = InternalRequestTest.request("milestone", bean, id, EntityOperation.UPDATE);
		// Jobs added by earlier calls stay in this list, so only the growth past "before" is
		// checked.
		List<HashMap> jobs = ((ApiImpl) ApiInterfaceUtil.getApiInterfaceImpl()).getNotificationJobs();
		int before = jobs.size();
		// Trace: the first flow is post-action and is skipped, and the second does not match
		// "Other". The third (cascading) sets weight 5. The fourth, with false as its third
		// argument, leaves 5 in place, as the assertion shows. The fifth hits the disabled
		// template. The sixth, non-cascading, queues milestone_due and ends the chain, so weight 9
		// is never set.
		WorkFlowChain chain = new WorkFlowChain(List.of(
				new Flow(false, false, "Review", new UpdateFieldActionDispatcher("weight", 1L, true)),
				new Flow(true, false, "Other", new UpdateFieldActionDispatcher("weight", 2L, true)),
				new Flow(true, true, "Review", new UpdateFieldActionDispatcher("weight", 5L, false)),
				new Flow(true, true, "Review", new UpdateFieldActionDispatcher("weight", 6L, false)),
				new Flow(true, true, "Review", new NotificationActionDispatcher(new JSONObject().put("type", "milestone_late"))),
				new Flow(true, false, "Review", new NotificationActionDispatcher(new JSONObject().put("type", "milestone_due").put("to", "title"))),
				new Flow(true, false, "Review", new UpdateFieldActionDispatcher("weight", 9L, true))));

		// The event has no old bean, and the new bean is the same object the actions write into.
		assertTrue(chain.evaluatePreDBEvent(new EntityEvent(request, null, bean, null)));
		assertEquals(5L, bean.getLong("weight"));
		assertEquals(1, jobs.size() - before);
		HashMap job = jobs.get(before);
		assertEquals("milestone_due", job.get("type"));
		assertEquals("milestone", job.get("entity"));
		assertEquals(String.valueOf(id), job.get("entityid"));
		// The "to" entry named the field "title", and the job carries that field's value.
		assertEquals("Review", job.get("to"));
	}
}
