/*
 * Passes a query through a fixed chain of optimizers, each output feeding the next; an optimizer
 * is skipped unless it is enabled for the entity and can apply to the current query, so with none
 * applying the input query is returned as is.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Query;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.QueryOptimizer;
import com.calvodex.sdpod.v3api.queryoptimizer.ForceIndexOptimizer;
import com.calvodex.sdpod.v3api.queryoptimizer.QueryJoinOptimizer;

import java.util.ArrayList;

public class QueryOptimizationUtil {

	private static final ArrayList<QueryOptimizer> QUERY_OPTIMIZERS = new ArrayList<>();

	static {
		QUERY_OPTIMIZERS.add(new ForceIndexOptimizer());
		QUERY_OPTIMIZERS.add(new QueryJoinOptimizer());
	}

	public static Query optimizeQuery(Query query, Entity entity) {
		Query optimizedQuery = query;
		for (QueryOptimizer optimizer : QUERY_OPTIMIZERS) {
			if (optimizer.isEnabledForEntity(entity)) {
				if (optimizer.canApplyOptimization(optimizedQuery)) {
					optimizedQuery = optimizer.optimizeQuery(optimizedQuery);
				}
			}
		}
		return optimizedQuery;
	}
}
