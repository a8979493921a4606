/*
 * Wraps one entity-or-relationship response and turns it into an HTTP reply. The status code comes
 * either from an explicit override or from the response's final message status combined with the
 * operation, and the body is written as JSON. Most other methods pass straight through to the
 * wrapped response. `merge`, `removeInternalFields`, `removeEditionBasedFields` and
 * `getLocationHeader` dereference `er` without a check, so they need it to be non-null.
 * `getFinalHttpStatusCode`, `writeResponse` and the localisation methods do tolerate a null `er`.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class APIResult {
    public EntityOrRelationshipResponse er = null;
    private static final Logger LOGGER = Logger.getLogger(APIResult.class.getName());
    /**
     * Zero means no override has been set, and any non-zero value wins over the derived code.
     */
    private int httpStatusCode;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * Takes the override if it is set; otherwise a null `er` gives 200. For a bulk response, only
     * a final status of FAILED gives 400, and anything else stays 200. For a single response,
     * SUCCESS with ADD gives 201, REDIRECT maps the redirect message's error code, and any other
     * status maps `er.getErrorCode()`.
     */
    public int getFinalHttpStatusCode(EntityOperation operation) {
        if(this.getHttpStatusCode() != 0){
            return this.getHttpStatusCode();
        }
        int toRet = HttpServletResponse.SC_OK;
        if(this.er != null) {
            MessageType finalStatus = er.getFinalStatus();
            if(er.isbulk) {
                if(finalStatus == MessageType.FAILED) {
                    toRet = HttpServletResponse.SC_BAD_REQUEST;
                }
            }
            else {
                // INFO and WARNING count as success here. Operations other than the four named
                // keep the default 200.
                if (finalStatus == MessageType.SUCCESS || finalStatus == MessageType.INFO || finalStatus == MessageType.WARNING) {
                    if(operation == EntityOperation.ADD) {
                        toRet = HttpServletResponse.SC_CREATED;
                    }
                    else if(operation == EntityOperation.DELETE || operation == EntityOperation.GET || operation == EntityOperation.UPDATE) {
                        toRet = HttpServletResponse.SC_OK;
                    }
                }
                else if (finalStatus == MessageType.REDIRECT) {
                    Message message = er.getRedirectStatusMessage();
                    toRet = APIFrameworkUtil.getHttpStatusCode(message.getErrorCode());
                } else {
                    toRet = APIFrameworkUtil.getHttpStatusCode(er.getErrorCode());
                }
            }
        }
        return toRet;
    }

    /**
     * The body is always sent with the JSON content type, and nothing at all is written when there
     * is no wrapped response.
     */
    public void writeResponse(boolean isJson, HttpServletResponse response, int responseCode, EntityOperation operation) {
        if(er != null) {
            APIFrameworkUtil.writeResponse(response, er.getResultJSON(operation).toString(), "application/json", responseCode);
        }
    }

    public void merge(APIResult result) {
        // Merges only when both responses carry the same entity or relationship name. With
        // different names the call changes nothing and reports nothing.
        if(er.entityOrRelationshipName.equals(result.er.entityOrRelationshipName)) {
            er.merge(result.er);
        }
    }

    public void removeInternalFields(Entity entity) {
        er.removeInternalFields(entity);
    }

    @Deprecated
    public void removeEditionBasedFields(Entity entity) {
        er.removeEditionBasedFields(entity);
    }

    public void addLocalisedValues(Entity entity) throws Exception {
        if(ExperimentalFeature.LOCALIZATION.isEnabled() && this.er!=null){
            er.appendLocalizedValues(entity);
        }
    }

    /**
     * The cast requires the wrapped response to be an `AllowedValues`; any other subtype throws
     * `ClassCastException` once localisation is enabled.
     */
    public void addLocalisedValuesForUDFField(Field field) throws Exception {
        if(ExperimentalFeature.LOCALIZATION.isEnabled() && this.er!=null){
            ((AllowedValues) er).appendLocalizedValuesForUDFAllowedValues(field);
        }
    }

    public String getLocationHeader() {
        return er.getLocationHeader();
    }
}
