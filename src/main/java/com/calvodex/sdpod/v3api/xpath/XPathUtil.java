/*
 * Runs internal GET requests directly through each entity's API handler so that path tokens can
 * fetch data missing from a record. Full lists are gathered by paging 100 rows at a time, and
 * single records are fetched by id. Custom GET operations run on one record, and URLs are built
 * for nested sub-lists. Errors are logged and usually turned into null or partial results instead
 * of being thrown.
 */
package com.calvodex.sdpod.v3api.xpath;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class XPathUtil {
    private static final Logger LOGGER = java.util.logging.Logger.getLogger(XPathUtil.class.getName());

    /**
     * Pages from index 1 in blocks of 100 and advances by the row count each response reports. For
     * 250 records the requests start at 1, 101 and 201. The caller's `listInfo` is overwritten
     * with the paging keys on each pass.
     */
    public static JSONArray getEntityBeanObjects(Entity entity, JSONObject listInfo){
        try {//No i18n
            int startIndex = 1;
            boolean hasMoreRows = false;
            JSONArray objects = new JSONArray();
            do {
                listInfo.put("start_index", startIndex);
                listInfo.put("row_count", 100);
                InputData inputData = new InputData(entity, listInfo);
                APIRequest apiRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.GET);
                // Both the authorization and basic validation checks are switched off for this
                // internal fetch.
                apiRequest.requestPolicy.skipAuthorization = true;
                apiRequest.requestPolicy.skipBasicValidation = true;
                APIResult result = getAPIResultForAPIRequest(entity, apiRequest);
                if (!result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                    if (result.er == null) {
                        //No i18n
                        LOGGER.log(Level.SEVERE, "Error while fetching full list of records...");
                    } else {
                        LOGGER.log(Level.SEVERE, "Error while fetching full list of records...Failed with response: {0}", new Object[]{result.er.getResultJSON(EntityOperation.GET).toString()});//No i18n
                    }
                    // A failed page returns the records gathered so far, while an exception
                    // returns null, so callers cannot rely on getting the full set.
                    return objects;
                }
                result.er.getResultJSON(EntityOperation.GET).getJSONArray(entity.getPluralName()).forEach(objects::put);

                hasMoreRows = result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows");//No i18n
                startIndex += result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getInt("row_count");//No i18n
            } while (hasMoreRows);
            return objects;
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Error while retrieving EntityBeanObject(s) for entity: " + entity.getName(),ex);
        }
        return null;
    }

    /**
     * Fetches one record by id, using navigation info parsed from the entity path when it has one.
     * It returns null on a non-success status or any exception.
     */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId){
        try {
            Entity entity = Entity.getByName(entityName);
            InputData inputData = new InputData(null, entity, entityId);

            NavigationInfo navInfo = entity.getPath() == null ? null: XPathUtil.getNavigationInfo(entity.getPath());
            APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, EntityOperation.GET);
            apiRequest.requestPolicy.skipAuthorization = true;
            apiRequest.requestPolicy.skipBasicValidation = true;
            APIResult result = XPathUtil.getAPIResultForAPIRequest(entity, apiRequest);
            if (!result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                return null;
            }
            return (EntityBeanObject) result.er.getResultJSON(EntityOperation.GET).getJSONObject(entity.getName());
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE,"Error while retrieving EntityBeanObject for entity: " +entityName,ex);
        }
        return null;
    }

    /**
     * The handler stores its outcome on the request rather than returning it, so the result is
     * read back from `apiRequest.result`.
     */
    public static APIResult getAPIResultForAPIRequest(Entity entity, APIRequest apiRequest) throws Exception{
        APIHandler handler = entity.getHandlerInstance();
        handler.handleAPICall(apiRequest);
        return apiRequest.result;
    }

    /**
     * The criteria object goes out as `search_criteria` when it has both `field` and `condition`
     * keys, and otherwise as `search_fields`. Each row is wrapped as a bean of `entityName`.
     */
    public static JSONArray getList(String entityName,String responseKey,String url, JSONObject searchCriteriaOrFields) throws Exception{
        JSONArray list = new JSONArray();
        Long startIndex = 1L;
        Long rowCount = 100L;
        boolean hasMoreRows = true;
        while(hasMoreRows){
            JSONObject listInfo = new JSONObject().put("start_index",startIndex).put("row_count",rowCount);//No i18n
            if(searchCriteriaOrFields != null){
                if(searchCriteriaOrFields.has("field") && searchCriteriaOrFields.has("condition")){//No i18n
                    // We will receive search criteria in JSON format, 'JSONObject searchCriteria'
                    listInfo.put("search_criteria", searchCriteriaOrFields);//No i18n
                }else{
                    // We will receive search fields in JSONObject format, 'JSONObject searchFields'
                    listInfo.put("search_fields", searchCriteriaOrFields);//No i18n
                }
            }
            APIResult result = XPathUtil.getAPIResultFormJSON(null, EntityOperation.GET, entityName, null, url, listInfo);
            if(!result.er.getFinalStatus().equals(MessageType.SUCCESS)){
                // A failure on any page discards earlier pages and returns null.
                return null;
            }
            JSONArray currentList = result.er.getResultJSON(EntityOperation.GET).getJSONArray(responseKey);
            for (int i = 0; i < currentList.length(); i++) {
                list.put(EntityBeanObject.getNewBeanObject(Entity.getByName(entityName), currentList.getJSONObject(i)));
            }
            if(result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows")) {
                // The offset grows by the requested 100 rows, not by the count returned.
                startIndex = startIndex+rowCount;
            }else{
                hasMoreRows = false;
            }
        }
        return list;
    }


    /**
     * Request input is a new object parsed from the given JSON's text, so the request does not
     * share the caller's object. Input key tracking is always on here.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject pJSON, String apiURL,
                                                 JSONObject listinfo) throws Exception
    {
        ListInfo listInfo = new ListInfo(listinfo);
        Entity entity = Entity.getByName(entityName);
        InputData inputData = new InputData(pJSON != null ?new JSONObject(pJSON.toString()) : null, null, entity, entityId, true);
        if (listInfo != null)
        {
            inputData.listInfoObj = listInfo;
        }
        NavigationInfo navInfo = XPathUtil.getNavigationInfo(apiURL);
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, operation, false, null);
        return XPathUtil.getAPIResultForAPIRequest(entity, apiRequest);
    }

    /**
     * Parses a path such as an entity path or a built sub-list URL into the navigation info a
     * request needs.
     */
    public static NavigationInfo getNavigationInfo(String path) throws  SDPAPIException{
        return EntityLocator.getURIParseResult(path).navigationInfo;
    }
    public static APIResult getAPIResultFormJSON(Long entityId, Long[] entityIds, EntityOperation operation, String entityName, Object pJSON, String apiURL, boolean isJSONArray, boolean isImport, Long userid, ListInfo listInfo, boolean beginNewTxn, String convenienceOperationName, boolean trackInputKeys) throws Exception
    {
        Entity entity = Entity.getByName(entityName);
        InputData inputData;
        // The input shape is chosen in order: a named convenience operation first, then an array
        // body, then a list of ids, and finally a single id.
        if(convenienceOperationName != null){
            inputData = InputData.getInputDataForCustomOperation(pJSON != null ?new JSONObject(pJSON.toString()) :null, entity,entityId);
        }
        else if (isJSONArray){
            inputData = new InputData(pJSON != null ?new JSONArray(pJSON.toString()) :null, entity, null, trackInputKeys);
        }
        else if (entityIds != null){
            inputData = new InputData(pJSON != null ?new JSONObject(pJSON.toString()) :null,entity, entityIds, trackInputKeys);
        }
        else{
            inputData = new InputData(pJSON != null ?new JSONObject(pJSON.toString()) :null, null, entity, entityId, trackInputKeys);
        }
        if (listInfo != null)
        {
            inputData.listInfoObj = listInfo;
        }
        NavigationInfo navInfo = XPathUtil.getNavigationInfo(apiURL);
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, operation, isImport, userid);
        // The request flag is only ever cleared here, never set, so `true` keeps whatever the
        // request already defaults to.
        if (!beginNewTxn)
        {
            apiRequest.beginNewTxn = false;
        }
        apiRequest.convenienceOperationName = convenienceOperationName;
        return XPathUtil.getAPIResultForAPIRequest(entity, apiRequest);
    }

    /**
     * Looks for an entity operation with this name and method `get`, and runs it as a convenience
     * operation on the record's id at the entity path.
     */
    public static JSONArray checkAndGetOperation(Entity entity, String operationName,EntityBeanObject object) throws Exception {
        for(Object operation: entity.getOperations()){
            if(((JSONObject)operation).optString("name").equals(operationName) && ((JSONObject)operation).optString("method").equals("get")){
                //Do Operation.
                APIResult result = XPathUtil.getAPIResultFormJSON(object.getId(),null,EntityOperation.GET,entity.getName(), new JSONObject(), entity.getPath(), false, false, null, null, true, operationName, false);
                JSONObject resultJSON = result.er.getResultJSON(EntityOperation.GET);
                Object children = resultJSON.opt(operationName);
                if(children == null){
                    // When the result has no key named after the operation, the first other key
                    // the key set yields is used, skipping `response_status` and `list_info`.
                    for(String key :resultJSON.keySet()){
                        if("response_status".equals(key) || "list_info".equals(key)){
                            continue;
                        }
                        children = resultJSON.opt(key);
                        break;
                    }
                }
                if (children == null){
                    return null;
                }
                // Results are normalized to an array, with a single value wrapped as a one-element
                // array.
                if(children instanceof JSONArray){
                    return (JSONArray) children;
                }
                else if(children instanceof JSONObject[]) {
                    return new JSONArray(children);
                }else{
                    return new JSONArray().put(children);
                }
            }
        }
        // No matching operation gives an empty array, not null.
        return new JSONArray();
    }
    /**
     * Uses the given base or, if null, the entity path, then appends the record id and the field
     * name. For example, base `B`, id 5 and field `tasks` give `B/5/tasks`.
     */
    public static String getURLFor(Entity entity,Field field,JSONObject obj, String url) {
        url = url == null ? entity.getPath() : url;
        url += "/"+((EntityBeanObject) obj).getId()+"/"+field.getName();
        return url;
    }
}
