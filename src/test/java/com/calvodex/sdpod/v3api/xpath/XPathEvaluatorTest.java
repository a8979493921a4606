/*
 * Checks that XPathEvaluator.read filters a JSON array of task bean objects by a predicate and
 * returns the matching titles in array order. It covers a single comparison, a conjunction and a
 * disjunction.
 */
package com.calvodex.sdpod.v3api.xpath;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.sdpod.v3api.LibraryTestSupport;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class XPathEvaluatorTest
{
	private static JSONArray tasks;

	@BeforeAll
	static void start() throws Exception
	{
		LibraryTestSupport.start();
		Entity task = Entity.getByName("task");
		tasks = new JSONArray()
				.put(EntityBeanObject.getNewBeanObject(task, new JSONObject().put("title", "A").put("estimate_hours", 150)))
				.put(EntityBeanObject.getNewBeanObject(task, new JSONObject().put("title", "B").put("estimate_hours", 50)))
				.put(EntityBeanObject.getNewBeanObject(task, new JSONObject().put("title", "C").put("estimate_hours", 5)));
	}

	@Test
	void readsTheValuesOfTheRecordsThatPassTheFilter() throws Exception
	{
		XPathEvaluator evaluator = XPathEvaluator.getInstance();
		assertEquals(List.of("A"), evaluator.read(new XPath("task[?(@.estimate_hours > 100)].title"), tasks).toList());
		// A passes the hours test but is left out, so this expectation requires != 'a' to compare
		// titles without regard to case.
		assertEquals(List.of("B"), evaluator.read(new XPath("task[?(@.title != 'a' && @.estimate_hours >= 10)].title"), tasks).toList());
		// C passes on hours and A on title. They come back in the array's order.
		assertEquals(List.of("A", "C"), evaluator.read(new XPath("task[?(@.estimate_hours < 10 || @.title == 'A')].title"), tasks).toList());
	}
}
