/*
 * Contract a workflow chain checks: pre-write flag, event match, whether later flows still run
 * after a match, and post actions.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;

public interface WorkFlow extends ActionDispatcher {

    public boolean isPreAction();

    @Deprecated
    public boolean evaluate(EntityEvent event) throws Exception;

    public boolean isCascading();

    public void executePostActions(EntityEvent event);
}
