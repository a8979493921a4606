/*
 * Base for settings API handlers. handleAPICall checks the license and authorizes the request,
 * then puts it in APIContext for the length of the call. It then either sends a named convenience
 * operation to the nested SettingsOperation enum (links, metainfo, allowed values) or routes
 * UPDATE, GET and DELETE to the abstract hooks that subclasses implement. Subclasses also supply
 * the entity DataObject and its conversion, which getSettings() chains. The link, metadata and
 * allowed-value builders all read field and operation definitions from the SettingsEntity passed
 * to the constructor.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SettingsAPIHandler implements APIHandler {
	public static final Logger LOGGER = Logger.getLogger(SettingsAPIHandler.class.getName());
    /**
     * Describes this handler's fields, operations, license key and syslog module; every builder
     * below reads from it.
     */
    protected SettingsEntity entity;
	protected static String UPDATE_OPERATION = "edit";

    public SettingsAPIHandler(SettingsEntity entity) { this.entity = entity; }

    @Deprecated
    public void saveSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception {

    }

    /**
     * UPDATE hook called from handleAPICall. handleAPICall builds the result from request.er after
     * this returns, so the outcome must be recorded there.
     */
    protected abstract void saveSettings(APIRequest apiRequest) throws Exception;

    @Deprecated
    public void getSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception {
        getSettings(er);
    }

    /**
     * GET hook; like saveSettings, its output is read back from request.er.
     */
    protected abstract void getSettings(APIRequest apiRequest) throws Exception;

    @Deprecated
    public void getSettings(EntityOrRelationshipResponse er) throws Exception {

    }

    /**
     * Finds the enum constant whose name exactly equals convenienceOperationName. An unmatched
     * name raises UnsupportedOperationException with the name appended to the message.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        SettingsOperation operation = SettingsOperation.getSettingsOperation(apiRequest.convenienceOperationName);
        if(operation != null){
            return operation.handleOperation(apiRequest, this);
        }
        throw new UnsupportedOperationException("Not supported yet." + apiRequest.convenienceOperationName);
    }

    @Deprecated
    public void deleteSettings(InputData inputData, EntityOrRelationshipResponse er) throws Exception {

    }

    /**
     * DELETE hook; its output is also read back from request.er.
     */
    protected abstract void deleteSettings(APIRequest apiRequest) throws Exception;

    /**
     * Both steps are abstract, so the subclass alone decides what is loaded and what shape the
     * bean takes.
     */
    protected EntityBeanObject getSettings() throws Exception {
        DataObject dobj = getEntityDO();
        return convertToJSON(dobj);
    }

    protected abstract DataObject getEntityDO() throws Exception;
    protected abstract EntityBeanObject convertToJSON(DataObject dataObject) throws Exception;

    /**
     * Base implementation returns the criteria unchanged; subclasses can override to alter it.
     */
    protected Criteria applyCriteria(Criteria origCriteria) {
        return origCriteria;
    }

    /**
     * Declared final, so subclasses cannot override this method and drop the license and
     * authorization checks.
     */
    @Override
    public final void handleAPICall(APIRequest request) throws Exception {
        // The license check runs first, so a disabled module fails with error 7001 before
        // authorization is attempted.
        checkLicenseRestrictions(request);
    
        ApiInterfaceUtil.getApiInterfaceImpl().authorizeOperation(request);
    
        // The request is published for code further down the call. The finally block removes it
        // even when a hook throws, so no stale request remains afterwards.
        APIContext.setAPIrequest(request);
        try {
            String operationName = request.convenienceOperationName;
            // A convenience operation takes precedence over the request's EntityOperation, and its
            // result comes from the enum handler instead of request.er.
            if (operationName != null) {
                request.setResult(handleOperation(request));
            } else {
            // Any operation other than UPDATE, GET or DELETE calls no hook but still gets a result
            // wrapping request.er.
            if(request.operation==EntityOperation.UPDATE)
            {
                saveSettings(request);	
            }
            else if(request.operation==EntityOperation.GET)
            {
                getSettings(request);
            }
            else if(request.operation==EntityOperation.DELETE)
            {
                deleteSettings(request);
            }
            request.setResult(new APIResult(request.er));
           }
        } finally {
            APIContext.removeAPIRequest();
        }
    }

    protected void checkLicenseRestrictions(APIRequest request) throws SDPAPIException{
		if(!isApiAllowedForCurrentLicense(request)){
            throw new SDPAPIException(7001);
        }
    }

    /**
     * A null license key means the entity is not license-gated. Otherwise the call is allowed only
     * when that module is enabled.
     */
    protected boolean isApiAllowedForCurrentLicense(APIRequest request){
        String licToCheck = entity.getLicenseToCheck();
        if(licToCheck != null){
            boolean enabled = ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled(licToCheck);
            if(!enabled){
                return false;
            }
        }
        return true;
    }

    /**
     * The base implementation ignores authInfo and checks only the roles.
     */
    protected boolean isAuthorized(AuthInfo authInfo, JSONArray roles, APIRequest apiRequest) throws Exception{
        return isAuthorized(roles, apiRequest);
    }

    /**
     * Skips role checks when the request is not from a client or its policy skips basic validation
     * or authorization. A null role array allows the call. Otherwise any single matching role is
     * enough, checked on the request and on this handler. An empty array denies, because the loop
     * never runs. Example: roles ["A","B"] with the user in B returns true on the second pass.
     */
    protected boolean isAuthorized(JSONArray definedRoles, APIRequest apiRequest) throws Exception {

        if (!apiRequest.requestPolicy.fromClient || apiRequest.requestPolicy.skipBasicValidation || apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }

        if (definedRoles != null) {
            for (int i = 0; i < definedRoles.length(); i++) {
                String role = definedRoles.getString(i);
                if (apiRequest.isUserInRole(role) || this.isUserInRole(role)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    /**
     * The result always starts with a "self" GET link. Then comes one link per authorized entity
     * operation, and last the get_list/add links of standalone CRUD child fields.
     */
    protected JSONArray getLinks(APIRequest apiRequest, List<String> includeList) throws Exception{
        String path = APIFrameworkUtil.constructPath(apiRequest.navigationInfo, apiRequest.entity, null, "", apiRequest.firstTokenInPath, false);
        // Strips a trailing slash so that appended operation and child segments do not produce a
        // double slash, e.g. "a/b/" becomes "a/b".
        if(path.endsWith("/")){
            path = path.substring(0, path.length()-1);
        }
        JSONArray operations = entity.getOperations();
        JSONArray links = new JSONArray();
        links.put(apiRequest.er.getLinkAsObject("self", path, EntityOperation.GET.getHttpMethod()));
        for (int i = 0; i < operations.length(); i++) {
            JSONObject oper = operations.getJSONObject(i);
            Operation operation = new Operation(oper);
            String name = operation.getName();
            JSONArray roles = oper.optJSONArray("roles");
            AuthInfo authInfo = AuthInfo.getAuthInfoForLinks(oper, entity, apiRequest.navigationInfo, null);
            // Skips operations without link auth info, and operations missing from includeList
            // when one is given; a null includeList keeps every operation.
            if (authInfo == null || (includeList != null && !includeList.contains(name))) {
                continue;
            }
            // An exception for one operation is logged and its link left out, so the remaining
            // links are still built.
            try {
                if (isAuthorized(authInfo, roles, apiRequest)) {
                    JSONObject linkObj = apiRequest.er.getLinkAsObject(name, Operation.getPathForOpertion(path,name), authInfo.originalEntityOperation.getHttpMethod());
                    // Only edit and add links carry non_editable_fields, and getNonEditableFields
                    // returns an empty array for add.
                    if(name.equals("edit") || name.equals("add")){
                        linkObj.put("non_editable_fields", getNonEditableFields(name));
                    }
                    links.put(linkObj);
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "The link may not be authorized", ex);
            }
            
        }

        List<Field> fields = EntityFields.getFields(entity);
        for (Field field : fields) {
            // Here includeList filters by field name rather than by operation name.
            if((includeList == null || includeList.contains(field.getName()))){
                // Only fields that reference another entity and allow standalone CRUD contribute.
                // Their handler must be an AbstractEntityHandler, and only its get_list and add
                // operations are linked.
                if (field.getRefEntity() != null && field.isStandaloneCRUD()) {
                    try {
                        APIHandler eh = EntityLocator.getEntityHandler(field.getRefEntity());
                        if (eh instanceof AbstractEntityHandler) {
                            operations = field.getRefEntity().getOperations();
                            for (int i = 0; i < operations.length(); i++) {
                                JSONObject oper = operations.getJSONObject(i);
                                Operation operation = new Operation(oper);
                                String name = operation.getName();
                                AuthInfo authInfo = AuthInfo.getAuthInfoForLinks(field, oper, new NavigationInfo(entity, null, field, apiRequest.navigationInfo));
                                if (authInfo != null) {
                                    if(name.equals("get_list") || name.equals("add")){
                                        JSONArray roles = oper.optJSONArray("roles");
                                        boolean isAuthorized = false;

                                        isAuthorized = ((AbstractEntityHandler) eh).isAuthorized(authInfo, roles, null, apiRequest);
                                    
                                        if(isAuthorized){
                                            String linkName = field.getName();
                                            // The field name serves as both the link name and the
                                            // path segment, e.g. path "a/b" with field "notes"
                                            // gives "a/b/notes" before the operation path is
                                            // applied.
                                            String spath = path + "/" + linkName;
                                            
                                            links.put(apiRequest.er.getLinkAsObject(linkName, Operation.getPathForOpertion(spath, name), authInfo.originalEntityOperation.getHttpMethod()));
                                            
                                        }
                                    }
                                }
                            }
                        }
                    } catch (SDPAPIException e) {
                        // Only SDPAPIException is caught per field; any other exception leaves
                        // getLinks.
                        LOGGER.log(Level.SEVERE, "Error while getting child field links", e);
                    }
                    
                }
            }
            
        }
        return links;
    }

    /**
     * Lists non-editable field names only for "edit"; every other operation name gets an empty
     * array.
     */
    protected JSONArray getNonEditableFields(String oper){
        if(oper.equals("edit")){
            List<Field> nonEditableFields = EntityFields.getNonEditableFields(entity);
            JSONArray fieldStr = new JSONArray();
            for(Field field: nonEditableFields){
                fieldStr.put(field.getName());
            }
            return fieldStr;
        }else{
            return new JSONArray();
        }
    }

    /**
     * Produces the entity name, plural name, the SETTINGS type label and a "fields" object keyed
     * by field name, holding each admitted field's metadata.
     */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
        InputData inputData = apiRequest.inputData;
        NavigationInfo parentInfo = apiRequest.navigationInfo;
        JSONObject obj = new JSONObject();
        obj.put("entity", entity.getName());
        obj.put("plural_name", APIFrameworkUtil.getPluralName(parentInfo, entity, apiRequest.firstTokenInPath));
        obj.put("type", Entity.EntityType.SETTINGS.getDisplayName());
        JSONObject arr =new JSONObject();
        List<Field> fields = EntityFields.getFields(entity);
        for (Field f: fields){
            if(includeFieldInMetainfo(f,  inputData)) {
                // The path is rebuilt for each admitted field from the same request inputs.
                String path = APIFrameworkUtil.getPath(parentInfo,entity,inputData.getEntityId(),apiRequest.firstTokenInPath);
                JSONObject finfo = f.getMetaInfo(path, "");
                // For reference fields, child metadata is nested under "fields" only when
                // includeChildFields admits at least one child. The base hook admits none, so by
                // default nothing is nested.
                if (f.getRefEntity() != null) {
                    JSONObject subArr = new JSONObject();
                    List<Field> subFields = EntityFields.getFields(f.getRefEntity());
                    for(Field cf: subFields){
                        if(includeChildFields(f, cf,  inputData)){
                            subArr.put(cf.getName(), cf.getMetaInfo(path, ""));
                        }
                    }
                    if(subArr.length()>0){
                        finfo.put("fields", subArr);
                    }
                }
                arr.put(f.getName(), finfo);
            }
        }
        obj.put("fields", arr);
        return obj;
    }

    /**
     * Leaves out standalone CRUD fields, which getLinks exposes as child links, as well as
     * internal fields and fields not permitted for the edition.
     */
    protected boolean includeFieldInMetainfo(Field field, InputData inputData){
        return !field.isStandaloneCRUD() && !field.isInternal() && field.isPermittedForEdition();
    }

    /**
     * Hook for subclasses that want child field metadata nested; the base version rejects every
     * child.
     */
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData){
        return false;
    }

    /**
     * For each field marked for allowed values, asks the referenced entity's handler for the
     * values and adds them under the field's name and group.
     */
    protected void fillAllowedValues(APIRequest apiRequest, EntityOrRelationshipResponse er) throws SDPAPIException{
        List<Field> fields = EntityFields.getFieldsToFillAllowedValues(entity);
        for(Field field : fields){
            AllowedValues allowedValues = fillAllowedValueForField(apiRequest, field);
            er.addAllowedValues(field.getName(), allowedValues, field.getGroup());
        }
    }

    protected AllowedValues fillAllowedValueForField(APIRequest apiRequest, Field field) throws SDPAPIException{
        // Requires the referenced entity's handler to be an EntityHandler, or the cast throws
        // ClassCastException. The request's input JSON and list info are passed through.
        EntityHandler handler = (EntityHandler)EntityLocator.getEntityHandler(field.getRefEntity());
        return handler.getAllowedValues(field.getRefEntity(), field, null, apiRequest.inputData.getInputJSON(), null, apiRequest.inputData.listInfoObj);
    }

    /**
     * Maps convenience operation names to their handlers; each constant overrides handleOperation.
     */
    enum SettingsOperation {
        LINKS("_links") {

			@Override
			public APIResult handleOperation(APIRequest apiRequest, SettingsAPIHandler handler) {
                EntityMessages messages = null;
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links", false);
                JSONObject params = apiRequest.inputData.getInputJSON();
                List<String> includeList=null;
                // When operations_required is present and not JSON null, each element is turned
                // into a string for includeList, e.g. ["edit", 5] gives "edit" and "5". Without it
                // the list stays null and every link is kept.
                if(params != null && !params.isNull("operations_required")){
                    JSONArray opsRequired = params.optJSONArray("operations_required");
                    includeList = new ArrayList<>();
                    int len = opsRequired.length();
                    for(int i=0;i<len; i++){
                        includeList.add(String.valueOf(opsRequired.get(i)));
                    }
                }
                JSONObject data = new JSONObject();
                try {
                    messages = new EntityMessages();
                    JSONArray links = null;
                    
                    // On success the data is the array of link objects. On an exception the
                    // failure is recorded and the data becomes an object with an empty "links"
                    // array. Messages are attached in finally either way.
                    links = handler.getLinks(apiRequest, includeList);
                    if (links != null) {
                        int len = links.length();
                        JSONObject[] objArr = new JSONObject[len];
                        for (int i = 0; i < len; i++) {
                            objArr[i] = links.getJSONObject(i);
                        }
                        er.setData(objArr);
                    }
                } catch (Exception apiex) {
                    messages.addFailure(apiex);
                    JSONArray emptyLinksArray = new JSONArray();
                    data.put("links", emptyLinksArray);
                    er.setData(data);
                    LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
                } finally {
                    er.addMessages(messages);
                    
                }
                return new APIResult(er);
            }
		},
        META_INFO("metainfo") {

			@Override
			public APIResult handleOperation(APIRequest apiRequest, SettingsAPIHandler handler) throws Exception {
                // Wraps the map from getMetaInfoFor as the data of a "metainfo" response.
                EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("metainfo");
                res.setData(handler.getMetaInfoFor(apiRequest));
                return new APIResult(res);
            }
        },
        ALLOWED_VALUES_FOR_FIELDS("allowed_values_for_fields"){

			@Override
			public APIResult handleOperation(APIRequest apiRequest, SettingsAPIHandler handler) throws Exception {
                EntityOrRelationshipResponse res = new EntityOrRelationshipResponse("allowed_values_for_fields");
                // The response is filled in place by fillAllowedValues and then wrapped.
                handler.fillAllowedValues(apiRequest, res);
                return new APIResult(res);
            }
        },;

        /**
         * API-facing name, compared exactly against the request's convenience operation name.
         */
        private final String operationName;
        SettingsOperation(String operationName) {
            this.operationName = operationName;
        }

        public abstract APIResult handleOperation(APIRequest apiRequest, SettingsAPIHandler handler) throws Exception;

        /**
         * Linear scan over the constants; returns null when no name matches.
         */
        public static SettingsOperation getSettingsOperation(String operationName){
            for(SettingsOperation oper: values()){
                if(oper.operationName.equals(operationName)){
                    return oper;
                }
            }
            return null;
        }

    }

    /**
     * No-op hook for subclasses that write system logs.
     */
    protected void populateSystemLogs(EntityBeanObject resultJSON, EntityOperation operation, Map<String,FieldDiff> fieldDiff){

    }

    /**
     * Base implementation gives no history description.
     */
    protected String getHistoryDescription(String operation, EntityBeanObject entityJson){
        return null;
    }

    protected boolean isSubReqErrorMsgNeeded(){
        return false;
    }

    /**
     * Returns null when there is no result. Otherwise it records the entity's syslog module and
     * its name as sub_module. The message uses the diff-aware overload when fieldDiff is non-null
     * and the default message when it is null.
     */
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String,FieldDiff> fieldDiff){
        if(resultJSON == null){
            return null;
        }
        HashMap<String, String> sysLogInfo = new HashMap<String, String>();
        sysLogInfo.put("module", entity.getSysLogModule());
        sysLogInfo.put("sub_module", entity.getName());
        if(fieldDiff==null){
            sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON));
        }
        else{
          sysLogInfo.put("message", EntitySysLogger.getDefaultMessageForLogging(entity, resultJSON, fieldDiff));
        }
        
        return sysLogInfo;
       }
}
