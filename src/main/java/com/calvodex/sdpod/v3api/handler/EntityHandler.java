/*
 * Declares what the API layer needs from the handler of one entity. There are writes (add and edit
 * report through the request, delete returns a result), reads by id, by request or as a paged
 * list, and a generic operation entry point. It also has the checks other entities run when one of
 * their fields refers to this entity. NavigationInfo.notifyParent calls addMappingRowsForSubEntity
 * on the parent's handler after a child record is built under it.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A handler serving the records of one entity: the plain operations, convenience operations and
 * the allowed-value lookups other entities make against it.
 */
public interface EntityHandler extends APIHandler {

    /**
     * add and edit return nothing. Their outcome is recorded on the request;
     * DefaultRelationshipHandler, for one, adds per-record messages and data to the request's
     * response.
     */
    void add(APIRequest apiRequest);

    void edit(APIRequest apiRequest);

    APIResult delete(APIRequest apiRequest);

    APIResult getEntity(Long id, APIRequest apiRequest);

    ListResponse getList(ListInfo listInfo, APIRequest apiRequest) throws Exception;

    /**
     * The two get overloads differ in form: the request version yields JSON, while the id version
     * yields the record as a bean.
     */
    JSONObject get(APIRequest apiRequest) throws Exception;

    EntityBeanObject get(Long id) throws Exception;

    APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception;

    /**
     * The referring entity, field and record id are passed to each of these lookups, together with
     * the value or values the field holds now, so the answer can depend on who refers and what is
     * stored.
     */
    AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException;

    Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception;

    JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception;

    /**
     * Called on the parent's handler when a record is added under it through a navigation path,
     * so that the parent can link the new record.
     */
    void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation operation) throws Exception;
}
