/*
 * Base for query optimizers that run as experimental features. Subclasses supply the rewrite and
 * its applicability test; the feature name is the simple class name and the category is the fixed
 * "QueryOptimizer".
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.ds.query.Query;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeatureInterface;

public abstract class QueryOptimizer implements ExperimentalFeatureInterface
{
	public abstract Query optimizeQuery(Query query);
	public abstract boolean canApplyOptimization(Query query);
	
	@Override
	public String getName() 
	{
		return this.getClass().getSimpleName();
	}

	@Override
	public String getCategoryName() {
		return "QueryOptimizer";
	}
	
	@Override
	public boolean isEnabledForEntity(Entity entity) 
	{
		// The registered ApiInterface decides enablement, and the feature is off when none is
		// registered. isEnabled asks with a null entity.
		if(ApiInterfaceUtil.getApiInterfaceImpl() != null)
		{
			return ApiInterfaceUtil.getApiInterfaceImpl().isExperimentalFeatureEnabled(this,entity);
		}
		return false;
	}

	@Override
	public boolean isEnabled() 
	{
		return isEnabledForEntity(null);
	}

}
