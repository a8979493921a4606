/*
 * Implemented per entity and record; parseChild asks isOperatorValid with the left expression
 * already built and the join about to be applied, and a false answer ends parsing with error 400.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;

/**
 * Checks the parts of a rule while it is parsed.
 */
public interface RuleValidator {
	public Entity getEntity();

	public EntityBeanObject getBeanObject();

	public boolean isVariableValid(Variable var);

	public boolean isOperatorValid(Expression exp, Operation operator);

	public boolean isValueValid(Variable var, Object value);
}
