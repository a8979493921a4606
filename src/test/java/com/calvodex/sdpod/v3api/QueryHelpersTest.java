/*
 * Tests four library helpers directly against the database that LibraryTestSupport.start prepares,
 * with no servlet in between. The helpers are criteria built from JSON conditions, ETags per
 * record, SequenceGeneratorImpl, and the join and index optimizers. Records are added through
 * InternalRequestTest.call and read back two ways: through DataAccess with a built criteria
 * (titles), or through a GET list request run by the entity's handler (list). The optimizer test
 * turns its optimizers on through system properties and clears them in finally, so the other tests
 * keep the unoptimized path.
 */
package com.calvodex.sdpod.v3api;

import static com.calvodex.sdpod.v3api.InternalRequestTest.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.queryoptimizer.QueryJoinOptimizer;
import com.calvodex.sdpod.v3api.utils.QueryOptimizationUtil;
import com.calvodex.sdpod.v3api.utils.SequenceGeneratorImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * CriteriaBuilder, ETagStore, SequenceGeneratorImpl and the query optimizers.
 */
class QueryHelpersTest
{
	@BeforeAll
	static void start() throws Exception
	{
		LibraryTestSupport.start();
	}

	/**
	 * Turns the JSON criteria array into a criteria through CriteriaBuilder for the milestone
	 * entity and fetches every matching MILESTONE row through DataAccess. It returns the titles,
	 * not the rows, so each assertion can compare against a plain list.
	 */
	static List<String> titles(JSONArray criteria) throws Exception
	{
		Iterator<Row> rows = DataAccess.getPersistence().get("MILESTONE", CriteriaBuilder.getInstance().getCriteria(criteria, Entity.getByName("milestone"))).getRows("MILESTONE");
		List<String> titles = new ArrayList<>();
		rows.forEachRemaining(row -> titles.add((String) row.get("TITLE")));
		// A null comparator sorts by natural String order, so "Crit alpha" always precedes "Other
		// delta" whatever order the database returns the rows in.
		titles.sort(null);
		return titles;
	}

	/**
	 * Builds one condition in the field/operator/value shape that the criteria array takes. The
	 * caller can nest a second condition under an "and" or "or" key of the returned object.
	 */
	static JSONObject where(String field, String operator, Object value)
	{
		return new JSONObject().put("field", field).put("operator", operator).put("value", value);
	}

	@Test
	void buildsCriteriaThatSelectTheMatchingRows() throws Exception
	{
		// Weight 13 is shared by "Crit gamma" and "Other delta", so the weight conditions and the
		// title conditions below select different subsets of the four rows.
		for (Object[] row : new Object[][] {{"Crit alpha", 11}, {"Crit beta", 12}, {"Crit gamma", 13}, {"Other delta", 13}})
		{
			call("milestone", new JSONObject().put("title", row[0]).put("weight", row[1]), null, EntityOperation.ADD);
		}
		assertEquals(List.of("Crit beta"), titles(new JSONArray().put(where("title", "=", "Crit beta"))));
		// The lowercase pattern "crit*" matches all three "Crit" titles, so like matching here
		// ignores case and * matches any tail; "Other delta" is left out.
		assertEquals(List.of("Crit alpha", "Crit beta", "Crit gamma"), titles(new JSONArray().put(where("title", "like", "crit*"))));
		// A bare " AND " string between two array entries joins them. Weight in {11, 13} gives
		// alpha, gamma and delta, and the title condition then drops delta.
		assertEquals(List.of("Crit alpha", "Crit gamma"), titles(new JSONArray().put(where("weight", "in", new JSONArray().put(11).put(13))).put(" AND ").put(where("title", "like", "crit*"))));
		// A condition nested under "and" is combined with its parent. 12 <= weight <= 13 keeps
		// beta (12), gamma (13) and delta (13).
		assertEquals(List.of("Crit beta", "Crit gamma", "Other delta"), titles(new JSONArray().put(where("weight", ">=", 12).put("and", where("weight", "<=", 13)))));
		// Nested under "or", the union is title alpha plus every weight-13 row: alpha, gamma and
		// delta.
		assertEquals(List.of("Crit alpha", "Crit gamma", "Other delta"), titles(new JSONArray().put(where("title", "=", "Crit alpha").put("or", where("weight", "=", 13)))));
		// A bare "or" entry between two conditions gives the union of their matches, beta and
		// delta.
		assertEquals(List.of("Crit beta", "Other delta"), titles(new JSONArray().put(where("title", "=", "Crit beta")).put("or").put(where("title", "=", "Other delta"))));
	}

	@Test
	void keepsAnETagUntilTheRecordChanges() throws Exception
	{
		Entity milestone = Entity.getByName("milestone");
		PreDefaultEntityHandler handler = (PreDefaultEntityHandler) milestone.getHandlerInstance();
		long id = call("milestone", new JSONObject().put("title", "Tagged"), null, EntityOperation.ADD).getJSONObject("milestone").getLong("id");
		String etag = ETagStore.getETag(handler.get(id));
		// Two reads of an unchanged record must give the same ETag.
		assertEquals(etag, ETagStore.getETag(handler.get(id)));
		assertTrue(ETagStore.isETagValid(milestone, id, etag));
		// An ETag cached later for another table keeps this one's table watched.
		ETagStore.getETag(new JSONObject().put("count", 1), "project", null, "count", List.of("PROJECT"));

		// Changing the title must produce a new ETag; the old one then fails validation and the
		// new one passes.
		call("milestone", new JSONObject().put("title", "Retagged"), id, EntityOperation.UPDATE);
		String changed = ETagStore.getETag(handler.get(id));
		assertNotEquals(etag, changed);
		assertFalse(ETagStore.isETagValid(milestone, id, etag));
		assertTrue(ETagStore.isETagValid(milestone, id, changed));
	}

	@Test
	void handsOutIncreasingSequenceValuesAcrossGenerators() throws Exception
	{
		// Both generators are initialised with the same sequence name and draw from one counter.
		// The first hands out first and first + 1, the second continues with first + 2, and
		// getCurrentValue then reports first + 2.
		SequenceGeneratorImpl generator = new SequenceGeneratorImpl();
		generator.init("milestone_code");
		long first = (Long) generator.nextValue();
		assertEquals(first + 1, generator.nextValue());
		SequenceGeneratorImpl another = new SequenceGeneratorImpl();
		another.init("milestone_code");
		assertEquals(first + 2, another.nextValue());
		assertEquals(first + 2, another.getCurrentValue());
	}

	@Test
	void optimizesQueriesOnlyForEntitiesWithTheFlagAndListsTheSameRows() throws Exception
	{
		Entity milestone = Entity.getByName("milestone");
		// Adds at least one milestone, so the two listings compared below cannot both be empty.
		call("milestone", new JSONObject().put("title", "Listed"), null, EntityOperation.ADD);
		SelectQuery query = new SelectQueryImpl(Table.getTable("MILESTONE"));
		query.addSelectColumn(Column.getColumn("MILESTONE", "TITLE"));
		// A left join to PROJECT whose columns are not selected, sorted or filtered, which leaves
		// the join optimizer free to drop it.
		query.addJoin(new Join("MILESTONE", "PROJECT", new String[] {"PROJECTID"}, new String[] {"PROJECTID"}, Join.LEFT_JOIN));
		query.addSortColumn(new SortColumn(Column.getColumn("MILESTONE", "MILESTONEID"), true));
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		// Listed before any optimizer flag is set, as the baseline for the comparison below.
		String plain = list(milestone, listInfo);
		// With no flag naming milestone, optimizeQuery hands back the very same query object.
		assertSame(query, QueryOptimizationUtil.optimizeQuery(query, milestone));

		// Entity names are comma-separated. The index optimizer is enabled for task and milestone,
		// the join optimizer for milestone only.
		System.setProperty("sdpod.experimental.ForceIndexOptimizer", "task,milestone");
		System.setProperty("sdpod.experimental.QueryJoinOptimizer", "milestone");
		try
		{
			SelectQuery optimized = (SelectQuery) QueryOptimizationUtil.optimizeQuery(query, milestone);
			// The optimized query has no joins and an index hint on MILESTONE. The original still
			// holds its one join, so the changes are made on a separate query object.
			assertTrue(optimized.getJoins().isEmpty());
			assertNotNull(optimized.getIndexHint(Table.getTable("MILESTONE")));
			assertEquals(1, query.getJoins().size());
			// The optimized listing must give exactly the same JSON text as the plain one.
			assertEquals(plain, list(milestone, listInfo));
		}
		finally
		{
			// Cleared in finally so a failing assertion cannot leave the optimizers on for tests
			// that run later.
			System.clearProperty("sdpod.experimental.ForceIndexOptimizer");
			System.clearProperty("sdpod.experimental.QueryJoinOptimizer");
		}
	}

	@Test
	void keepsTheJoinOfATableThatOnlyACriteriaValueNames()
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("MILESTONE"));
		query.addSelectColumn(Column.getColumn("MILESTONE", "TITLE"));
		query.addJoin(new Join("MILESTONE", "PROJECT", new String[] {"PROJECTID"}, new String[] {"PROJECTID"}, Join.LEFT_JOIN));
		// PROJECT.NAME appears only as the compared value, not as the criteria's column. The
		// optimizer must still count PROJECT as used and keep the join.
		query.setCriteria(new Criteria(Column.getColumn("MILESTONE", "TITLE"), Column.getColumn("PROJECT", "NAME"), QueryConstants.EQUAL));
		assertEquals(1, ((SelectQuery) new QueryJoinOptimizer().optimizeQuery(query)).getJoins().size());
	}

	/**
	 * Builds a GET request for the entity with listInfo as its input, runs it through the entity's
	 * own API handler, and returns the "milestones" array as text. Two listings can then be
	 * compared with a single string equality.
	 */
	static String list(Entity entity, JSONObject listInfo) throws Exception
	{
		APIRequest request = APIRequest.getInstance(new InputData(entity, listInfo), null, false, EntityOperation.GET);
		request.getAPIHandler().handleAPICall(request);
		return request.result.getResultJSON(EntityOperation.GET).getJSONArray("milestones").toString();
	}
}
