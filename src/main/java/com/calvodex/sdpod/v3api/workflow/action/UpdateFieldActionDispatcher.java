/*
 * Sets one field on the workflow's entity record when a rule fires, using the field name, value
 * and override flag fixed at construction. fire does nothing if the field name is null or the
 * bindings are not an EntityDOHolder.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

public class UpdateFieldActionDispatcher implements ActionDispatcher {

    boolean isOverrideValue = false;
    String attributeName = null;
    Object valueToSet = null;

    public UpdateFieldActionDispatcher(String fieldName, Object value, boolean isoverride) {
        attributeName = fieldName;
        valueToSet = value;
        isOverrideValue = isoverride;
    }
    @Override
    public void fire(VariableHolder bindings) {
        if(attributeName != null && bindings instanceof EntityDOHolder) {
            EntityDOHolder handler =(EntityDOHolder) bindings;
            handler.updateField(attributeName, valueToSet, isOverrideValue, null);
        }
    }

}
