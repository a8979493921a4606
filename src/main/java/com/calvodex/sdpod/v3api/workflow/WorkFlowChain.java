/*
 * Runs an ordered list of workflows against an entity event and reports whether any matched. Flows
 * are checked in list order. A matching flow that is not cascading ends the walk at once, while a
 * cascading match lets later flows be checked too. Exceptions from a flow's evaluate propagate and
 * stop the chain.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.QEvent;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkFlowChain {

    private static final Logger LOGGER = Logger.getLogger(WorkFlowChain.class.getName());

    private final List<WorkFlow> flows;

    /**
     * The list is kept as given, so its order decides precedence; a null list makes every
     * evaluation return false.
     */
    public WorkFlowChain(List<WorkFlow> flows) {
        this.flows = flows;
    }

    /**
     * Considers only pre-action flows; others are passed over without evaluation. Example: A is
     * cascading and matches, B is not cascading and matches. A's match continues to B, and B
     * returns true without later flows being reached.
     */
    public boolean evaluatePreDBEvent(EntityEvent event) throws Exception {
        boolean match = false;
        if (flows != null) {
            Iterator<WorkFlow> iterator = flows.iterator();
            while (iterator.hasNext()) {
                WorkFlow workFlow = iterator.next();
                if (workFlow.isPreAction()) {
                    if (workFlow.evaluate(event)) {
                        match = true;
                        if (!workFlow.isCascading()) {
                            LOGGER.log(Level.FINE, "WorkFlow:{0} matched and cascading on so continue to next one.", workFlow);
                            return match;
                        } else {
                            LOGGER.log(Level.FINE, "WorkFlow:{0} matched and cascading off so breaking the chain.", workFlow);
                        }
                    } else {
                        LOGGER.log(Level.FINE, "WorkFlow:{0} skipped/not matched continue to next one.", workFlow);
                    }
                }
            }
        }
        return match;
    }
    
    /**
     * Same walk as evaluatePreDBEvent, but every flow is evaluated whatever its pre-action flag.
     */
    @Deprecated
    public boolean evaluatePostDBEvent(EntityEvent event) throws Exception {
        boolean match = false;
        if (flows != null) {
            Iterator<WorkFlow> iterator = flows.iterator();
            while (iterator.hasNext()) {
                WorkFlow workFlow = iterator.next();
                if (workFlow.evaluate(event)) {
                    match = true;
                    if (!workFlow.isCascading()) {
                        LOGGER.log(Level.FINE, "WorkFlow:{0} matched and cascading on so continue to next one.", workFlow);
                        return match;
                    } else {
                        LOGGER.log(Level.FINE, "WorkFlow:{0} matched and cascading off so breaking the chain.", workFlow);
                    }
                } else {
                    LOGGER.log(Level.FINE, "WorkFlow:{0} skipped/not matched continue to next one.", workFlow);
                }
            }
        }
        return match;
    }
    
    public boolean evaluatePostDBEvent(QEvent qEvent) throws Exception {
        boolean match = false;
        if (flows != null) {
            Iterator<WorkFlow> iterator = flows.iterator();
            while (iterator.hasNext()) {
                WorkFlow flow = iterator.next();
                // Queued events are not evaluated against the flows
            }
        }
        return match;
    }
}
