/*
 * Schedules a notification job when a workflow rule fires against an entity record. A dispatcher
 * is configured either from a JSON action definition or from four plain strings. fire checks that
 * the notification template for the configured type is enabled, reads the record's id from the
 * bindings, and passes a map of job inputs to APIFrameworkUtil.addNotiticationJob. Errors are
 * logged rather than thrown.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationActionDispatcher implements ActionDispatcher {

    String notifyType = null;
    String users = null;
    String mode = null;
    String to = null;

    public NotificationActionDispatcher(JSONObject object) {
        // optString yields an empty string when "type" is absent, but the other keys stay null
        // unless present, and null means they are left out of the job inputs.
        notifyType = object.optString("type");
        if (object.has("users")) {
            users = object.optString("users");
        }
        if (object.has("mode")) {
            mode = object.optString("mode");
        }
        if (object.has("to")) {
            to = object.optString("to");
        }

    }

    public NotificationActionDispatcher(String type, String users, String mode, String to) {
        notifyType = type;
        this.users = users;
        this.mode = mode;
        this.to = to;
    }

    @Override
    public void fire(VariableHolder bindings) {
        if (bindings instanceof EntityDOHolder) {
            try {
                JSONObject toRet = APIFrameworkUtil.getNotificaitonTemplateDetails(notifyType);
                // A missing template, or any "isenabled" value other than the text "true" in any
                // case, disables the notification; for example, an absent key gives
                // String.valueOf(null) = "null", which parses as false.
                boolean isEnabled = toRet == null ? false : Boolean.parseBoolean(String.valueOf(toRet.opt("isenabled")));
                if (isEnabled) {
                    Entity entity = ((EntityDOHolder)bindings).getEntity();
                    Field idField = EntityFields.getIdentifierField(entity);
                    Long eid = (Long) bindings.getValue(new Variable(idField.getName())).getValue();
                    // A record whose identifier field has no value yet is skipped without
                    // scheduling anything.
                    if (eid != null) {
                        HashMap inputs = new HashMap();
                        inputs.put("type", notifyType);
                        inputs.put("entity", entity.getName());
                        inputs.put("entityid", eid.toString());
                        if (to != null) {
                            // "to" is a variable name, so its value resolved from the bindings
                            // goes into the inputs, while users and mode are passed exactly as
                            // configured.
                            inputs.put("to", bindings.getValue(new Variable(to)).getValue());
                        }
                        if (users != null) {
                            inputs.put("userfield", users);
                        }
                        if (mode != null) {
                            inputs.put("mode", mode);
                        }
                        inputs.put("userid", APIContext.getLoggedInUserId());
                        APIFrameworkUtil.addNotiticationJob(inputs);
                    }
                }
            } catch (Exception ex) {
                // Any exception, including a failed cast or lookup, is logged at SEVERE and
                // swallowed, so the caller never sees it.
                Logger.getLogger(NotificationActionDispatcher.class.getName()).log(Level.SEVERE, "Error while scheduling notifications", ex);
            }
        }
    }
}
