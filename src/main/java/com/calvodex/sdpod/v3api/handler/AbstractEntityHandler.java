/*
 * Base class for API entity handlers. It validates each request, checks licenses and
 * authorization, then sends it to add, edit, delete, list, get or a named convenience operation,
 * and records the result on the request. It builds metadata JSON that describes fields,
 * sub-entities and parents. It converts rule expressions into database Criteria through
 * EntityCriteriaRuleConvertor, and converts Criteria back into rule JSON through
 * getCriteriaAsRuleObject. It also assembles select queries with joins, sorting, ranges and
 * counts, computes allowed values for reference fields, and produces hypermedia links filtered by
 * authorization and write protection. The current request is placed in APIContext for the length
 * of handleAPICall, and getCriteria and getAllowedValues read it from there.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.entity.ParentField;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;
import com.calvodex.sdpod.v3api.entity.metadata.EntityTableRelation;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.CriteriaRuleConvertor;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.LogicalOperator;
import com.calvodex.sdpod.v3api.rule.PlaceHolderType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rule.VariableHolder;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.QueryComparator;
import com.calvodex.sdpod.v3api.utils.TranslationKey;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply per-field criteria, trash handling and entity validity checks. The many no-op
 * or identity protected methods are hooks: the shared flows call them at fixed points, so
 * overriding one changes only that step.
 */
public abstract class AbstractEntityHandler implements EntityHandler {
    
    private static final Logger LOGGER = Logger.getLogger(AbstractEntityHandler.class.getName());
    
    /**
     * Entity served by this handler. Field lookups, join decisions, license checks and metadata
     * all resolve against it. The inner rule converter keeps its own copy under the same name.
     */
    protected Entity entity;
    
    public AbstractEntityHandler(Entity entity) {
        this.entity = entity;
    }
    

    /**
     * Validation, the license check and operation authorization all run before the request is
     * stored in APIContext. If any of them throws, the context is never set and no dispatch
     * happens.
     */
    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        validateURL(request); //Initial input validation
        checkLicenseRestrictions(request);
        ApiInterfaceUtil.getApiInterfaceImpl().authorizeOperation(request);
        // From here until the finally block, code further down the call stack, such as
        // getCriteria, reads this request through APIContext.getAPIRequest() instead of receiving
        // it as a parameter.
        APIContext.setAPIrequest(request);
        try {
            APIResult result = null;
            // For ADD and UPDATE, a non-null convenience operation name always takes priority over
            // the plain add or edit. The plain paths write their response into request.er, which
            // is then wrapped in an APIResult.
            if (request.operation == EntityOperation.ADD) { //To add
                if (request.convenienceOperationName == null) {
                    add(request);
                    result = new APIResult(request.er);
                } else {
                    result = handleOperation(request);
                }
            } else if (request.operation== EntityOperation.UPDATE) {
                if (request.convenienceOperationName == null) {
                    edit(request);
                    result = new APIResult(request.er);
                } else {
                    result = handleOperation(request);
                }
            } else if (request.operation == EntityOperation.DELETE) {
                if (request.convenienceOperationName != null) {
                    result = handleOperation(request);
                } else {
                    result = delete(request);
                }
            } else if (request.operation == EntityOperation.GET) { //To read
                // For GET, a null entity id means a list request and a non-null id means a single
                // record. Either one can still be taken over by a convenience operation.
                Long id = request.entityId;

                if (id == null) { //get list
                    if (request.convenienceOperationName != null) {
                        result = handleOperation(request);
                    } else {
                        ListInfo input = request.inputData.getListInfo(); //List parameters
                        if (input == null) { //JSON body will be empty for GET calls but listInfo needs to be non-null to continue other executions
                            input = new ListInfo();
                            request.inputData.listInfoObj = input;
                        }
                        // The ListInfo passed here is the same object stored back on inputData, so
                        // later readers of the request see the same list parameters.
                        result = new APIResult(getList(input, request));
                    }
                } else { //get
                    if (request.convenienceOperationName != null) {
                        result = handleOperation(request);
                    } else {
                        
                        result = getEntity(id, request);
                    }
                }
            }
            // For an operation other than the four handled above, result stays null and a null
            // result is stored.
            request.setResult(result);
            
            logAPIResult(result, request.operation);
        } finally {
            // Clearing the context in finally stops a later request on the same thread from seeing
            // this request, even when a handler method throws.
            APIContext.removeAPIRequest();
        }
    }

    /**
     * Logs only. Any exception is caught and logged at SEVERE, so building or reading the result
     * JSON can never change the API outcome. File responses are skipped because they carry no JSON
     * status.
     */
    private void logAPIResult(APIResult apiResult, EntityOperation operation) {
        try {
            if (apiResult != null && !apiResult.er.isFileResponse()) {
                JSONObject result = apiResult.getResultJSON(operation);
                // The status code is read from the object itself or, when it is an array, from its
                // first element only; later elements of a bulk response do not affect the log
                // level.
                if (result != null && result.has("response_status")) {
                    // response_status can be a JSONObject or a JSONArray
                    int statusCode = result.get("response_status") instanceof JSONObject ?
                            result.getJSONObject("response_status").getInt("status_code") :
                            ((JSONObject) result.getJSONArray("response_status").get(0)).getInt("status_code");
                    // A status code of 2000 is logged at FINE. Any other value is logged at INFO
                    // together with the whole response JSON.
                    if (statusCode == 2000) {
                        LOGGER.log(Level.FINE, "API Request success with the response message {0}", result);
                    } else {
                        LOGGER.log(Level.INFO, "API Request failed with the response message {0}", result);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while logging API Result", e);
        }
    }

    /**
     * Builds the metadata JSON for this entity: names, flags, display key, tuple limits, then a
     * "fields" map and a "sub_entities" map filled field by field, and finally the parent field
     * names. The context parameter is read only when the request carries an input JSON body.
     */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception{
        InputData inputData = apiRequest.inputData;
        JSONObject inputJson = inputData.getInputJSON();
        
        String contextParam = null;
        // Passed through every constructMetaInfoFor call and then handed to setTranslatedValues in
        // one batch, after all fields have been visited.
        List<TranslationKey> keyList = new ArrayList<>();
        if(inputJson != null ){
            if(inputData.getContextParam()!=null ){
                contextParam = inputData.getContextParam();
            }
        }

        NavigationInfo parentInfo = apiRequest.navigationInfo;
        JSONObject obj = new JSONObject();
        // The singular name depends only on the navigation path. The plural name also uses the
        // first path token, so an entity reachable under several URL paths reports the one
        // actually requested.
        obj.put("entity",APIFrameworkUtil.getSingularName(parentInfo, entity, null));
        obj.put("plural_name",APIFrameworkUtil.getPluralName(parentInfo, entity, apiRequest.firstTokenInPath));
        obj.put("relationship", entity.isRelationEntity());
        obj.put("is_dynamic",entity.isDynamicEntity());
        if(entity.getDisplayKey() != null){
            obj.put("display_name",getI18isedDisplayValue());
            obj.put("display_key",entity.getDisplayKey());
        }
        // One limit-details object per tuple property, in list order. The key is omitted entirely
        // when the entity has no tuple property list.
        List<TupleProperty> tuplePropertyList = entity.getTuplePropertyList();
        if(tuplePropertyList!= null) {
            JSONObject[] tupleLimitDetails = new JSONObject[tuplePropertyList.size()];
            int index = 0;
            for (TupleProperty tupleProperty : tuplePropertyList) {
                tupleLimitDetails[index++] = tupleProperty.getTupleLimitDetails(entity, null);
            }
            obj.put("tuple_properties", tupleLimitDetails);
        }
        JSONObject fieldsArr = new JSONObject();
        JSONObject subEntitiesArr = new JSONObject();
        List<Field> fields = EntityFields.getFields(entity);
        // Each field either goes into fieldsArr or subEntitiesArr, or is dropped by
        // includeFieldInMetainfo. The placement rules are applied in constructMetaInfoFor.
        for(Field field : fields){
            constructMetaInfoFor(contextParam, field, fieldsArr, subEntitiesArr, apiRequest, keyList);
        }
        ApiInterfaceUtil.getApiInterfaceImpl().setTranslatedValues(keyList);
        obj.put("fields",fieldsArr);
        obj.put("sub_entities",subEntitiesArr);
        JSONArray parents = new JSONArray();
        // When the request came through a parent, this lists, for each entity between this one and
        // that parent, the name of the field pointing to it, skipping entities without such a
        // field. Otherwise it lists every declared parent field of the entity.
        if(parentInfo != null){
            if(parentInfo.getParentEntity() != null){
                for(Entity parentEntity: Entity.getAllEntitiesBtw(entity, parentInfo.getParentEntity())) {
                    Field parentField = ParentField.getParentField(entity, parentEntity);
                    if(parentField != null) {
                        parents.put(parentField.getName());
                    }
                }
            }
        }
        else{
            List<Field> parentFields = EntityFields.getParentFields(entity);
            for(Field f:parentFields){
                parents.put(f.getName());
            }
        }
        obj.put("parents",parents);
        return obj;
    }

    /**
     * Places one field's metadata. A grouped field that is not standalone CRUD is nested under its
     * group holder's "fields" object; the group holder is built lazily, the first time one of its
     * members appears. A standalone CRUD field that is not a sub form or attachment goes to
     * sub_entities. All other fields go into fieldsArr directly.
     */
    private void constructMetaInfoFor(String contextParam, Field field, JSONObject fieldsArr, JSONObject subEntitiesArr,
                                      APIRequest apiRequest, List<TranslationKey> keyList) throws Exception {
        InputData inputData = apiRequest.inputData;
        
        // Excluded fields are dropped before any JSON is built, so they appear nowhere, not even
        // inside a group or UDF holder.
        if(!includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
            return;
        }
        JSONObject fieldObject = getFieldObject(field, true, contextParam, apiRequest, apiRequest.navigationInfo, inputData.getEntityId());
        if(field.getGroup() != null && !field.isStandaloneCRUD()){
            if(!fieldsArr.has(field.getGroup())){
                Field groupHolder = EntityFields.getFieldByName(entity, field.getGroup());
                // The group holder object is built with includeSubFields false, so it carries no
                // referred-entity child fields of its own; only its member fields are added under
                // it.
                JSONObject groupObject = getFieldObject(groupHolder, false, contextParam, apiRequest, apiRequest.navigationInfo, inputData.getEntityId());
                fieldsArr.put(field.getGroup(), groupObject);
            }
            fieldsArr.optJSONObject(field.getGroup()).optJSONObject("fields").put(field.getName(), fieldObject);
        }else{
            if(field.isStandaloneCRUD() && (field.getFieldType()==null
                    || (field.getFieldType() != FieldType.SUB_FORM && field.getFieldType() != FieldType.ATTACHMENT))){
                // A dynamic standalone field is nested under its UDF holder's own "sub_entities"
                // entry. The holder object is reused when it already exists, so several such
                // fields gather under one holder instead of overwriting each other.
                if(field.isDynamicField()){
                    DynamicField dynamicField = (DynamicField)  field;
                    Field udfHolder = dynamicField.getUdfHolder();
                    JSONObject holderObject = subEntitiesArr.optJSONObject(udfHolder.getName());
                    if(holderObject == null) {
                        holderObject = getFieldObject(udfHolder, true, contextParam, apiRequest, apiRequest.navigationInfo, inputData.getEntityId());
                    }
                    JSONObject standaloneObject = holderObject.optJSONObject("sub_entities");
                    if(standaloneObject == null){
                        standaloneObject = new JSONObject();
                    }
                    standaloneObject.put(field.getName(), fieldObject);
                    holderObject.put("sub_entities", standaloneObject);
                    subEntitiesArr.put(udfHolder.getName(), holderObject);
                }else {
                    subEntitiesArr.put(field.getName(), fieldObject);
                }
            } else {
                // For a UDF holder, the dynamic fields are placed recursively with udfFieldArr as
                // their fields map but the same subEntitiesArr. A standalone dynamic field
                // therefore still ends up in the top-level sub_entities. The resulting map
                // replaces the "fields" object that getFieldObject had already put on the holder.
                if(field.isUDFFieldHolder()){
                    Map<String, Field> udfFieldsMap= UDFValueHandler.getDynamicFields(field);
                    JSONObject udfFieldArr = new JSONObject();
                    for(Field udfField: udfFieldsMap.values()){
                        constructMetaInfoFor(contextParam, udfField, udfFieldArr, subEntitiesArr, apiRequest, keyList);
                    }
                    fieldObject.put("fields", udfFieldArr);
                }
                fieldsArr.put(field.getName(), fieldObject);
            }
        }
    }

    /**
     * Whether the field can be included in meta info
     * @param field
     * @param inputData
     * @param parentInfo
     * @return
     */
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // A field is left out when it is internal, a translated placeholder, or not permitted for
        // edition, or when it is the very field the request navigated through. For example, when
        // listing children through a parent's field, that field is not described again. When
        // parentInfo is non-null, its ref field must be non-null.
        return !(field.isInternal() || field.isTranslatedPlaceHolder() ||(!field.isPermittedForEdition() ||
                    (parentInfo != null && parentInfo.getRefField().equals(field))));
    }
    
    /**
     * Return true to include the child field of a reference field in meta info.
     * @param f Reference field
     * @param childfield Field of the referred entity
     * @param inputData
     * @return
     */
    @Deprecated
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        // Default is false, so no referred-entity child fields appear in metadata unless a
        // subclass overrides one of the two overloads.
        return false;
    }

    /**
     *
     * @param f
     * @param childfield
     * @param inputData
     * @param parentInfo
     * @return
     */
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData, NavigationInfo parentInfo) {
        // The four-argument form delegates to the deprecated three-argument form, so a subclass
        // that overrides only the older signature still takes effect.
        return includeChildFields(f, childfield, inputData);
    }

    /**
     * Builds one field's metadata from Field.getMetaInfo, using the request path for this entity
     * and id. It then adds nested child fields for plain reference fields or dynamic fields for
     * UDF holders, merges custom attributes, and adds the display key and name last.
     */
    protected final JSONObject getFieldObject(Field f, boolean includeSubFields, String contextParam, APIRequest apiRequest, NavigationInfo parentInfo, Long entityId) throws Exception{
        InputData inputData = apiRequest.inputData;
        String fieldPath = APIFrameworkUtil.getPath(parentInfo, entity, entityId, apiRequest.firstTokenInPath);
        JSONObject toRet = f.getMetaInfo(fieldPath, contextParam);
        // Child fields of a referred entity are added only for a plain reference field when
        // includeSubFields is set. Each child is built with includeSubFields false, so nesting
        // stops after one level.
        if(!f.isUDFFieldHolder() && !f.isGroupHolder() && f.getRefEntity() != null && includeSubFields){
            JSONObject arr = new JSONObject();
            List<Field> fields=EntityFields.getFields(f.getRefEntity());
            for(Field cf:fields){
                // Each child gets a navigation step from this entity and id through f, so
                // includeChildFields and the child's path see the reference as their parent.
                NavigationInfo navigationInfo = new NavigationInfo(entity, entityId, f, parentInfo);
                if(!includeChildFields(f,cf,inputData,navigationInfo)){
                    continue;
                }
                arr.put(cf.getName(), getFieldObject(cf, false, contextParam, apiRequest, navigationInfo, null));
            }
            // Referred-entity children are attached only when at least one passed
            // includeChildFields. A UDF holder, by contrast, always gets a "fields" object, even
            // an empty one.
            if(!arr.isEmpty()) {
                toRet.put("fields", arr);
            }
        }
        if(f.isUDFFieldHolder()){
            Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(f);
            JSONObject udfFieldObject = new JSONObject();
            for(Field udfField : udfFieldsMap.values()){
                if(includeFieldInMetainfo(udfField, inputData, apiRequest.navigationInfo)) {
                    // Dynamic fields are filtered against the request's navigation info but built
                    // with the navigation info passed in, and with a null entity id.
                    JSONObject udf = getFieldObject(udfField, false, contextParam, apiRequest, parentInfo, null);
                    udfFieldObject.put(udfField.getName(), udf);
                }
            }
            toRet.put("fields", udfFieldObject);
        }
        
        addCustomAttributesToField(toRet, f, includeSubFields, apiRequest, parentInfo);
        if(f.getDisplayKey()!= null){
            toRet.put("display_key",f.getDisplayKey());
            toRet.put("display_name",getI18isedDisplayValue(f));
        }
        return toRet;
    } 

    /**
     * org.json putOnce throws JSONException when the key is already present. Custom attributes can
     * therefore add new keys but cannot replace any key that getMetaInfo or the earlier steps put
     * on the object.
     */
    private void addCustomAttributesToField(JSONObject json, Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
    	JSONObject customAttributes = getCustomAttributesForField(f, includeSubFields, apiRequest, parentInfo);
    	if(!customAttributes.isEmpty()) {
    		Set<String> keySet = customAttributes.keySet();
    		for(String key : keySet) {
    			json.putOnce(key, customAttributes.get(key));
    		}
    	}
	}

    /**
     * Default adds no custom attributes. Subclasses return extra keys for a field.
     */
    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
        return new JSONObject();
	}
    
    @Deprecated
    public String getI18isedDisplayValue(Field f){
        return f.getDisplayValue();
    }
    
    @Deprecated
    protected String getI18isedDisplayValue(){
        return entity.getDisplayValue();
    }
    

    /**
     * Checks the module license for this entity, then for each entity along the navigation chain,
     * throwing SDPAPIException 7001 on the first entity that is not allowed. The walk moves to the
     * grandparent level after each step and stops when that level is null or has no parent entity.
     */
    protected void checkLicenseRestrictions(APIRequest request) throws SDPAPIException {
        boolean allowed = true;
        NavigationInfo navInfo = request.navigationInfo;
        allowed = isApiAllowedForCurrentLicense( request);
        if (!allowed) {
            throw new SDPAPIException(7001);
        }
        if(navInfo != null){
        	//Checking if the parents are allowed
        	for(Entity parentEntity = navInfo.getParentEntity();parentEntity != null;parentEntity=navInfo.getParentEntity()){
        		if(parentEntity.getEntityType() == Entity.EntityType.SETTINGS){
        			SettingsAPIHandler handler = (SettingsAPIHandler) parentEntity.getHandlerInstance();
        			handler.isApiAllowedForCurrentLicense(request);
        		}else{
        			// Parent handlers that are not settings handlers must be AbstractEntityHandler
        			// instances; the cast fails otherwise.
        			AbstractEntityHandler eHandler = (AbstractEntityHandler)parentEntity.getHandlerInstance();
        			allowed = eHandler.isApiAllowedForCurrentLicense(request);			
        		}
	            if(!allowed){
	                throw new SDPAPIException(7001);
	            }
	            navInfo= navInfo.getGrandParentInfo();
	            if(navInfo == null){
	            	return;
	            }
            }
        }
    }

    /**
     * Validators run only when the request policy lists at least one validation; otherwise the URL
     * is accepted without checks.
     */
    protected void validateURL(APIRequest request) throws Exception {
        if (request.requestPolicy.getValidations().size() > 0) {
            APIRequestValidator.validate(request);
        }
    }

    /**
     * An entity that names no license is always allowed. Otherwise the answer is whether that
     * module is enabled, as reported by the API interface implementation.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest request) {
        String licToCheck = entity.getLicenseToCheck();
        if (licToCheck != null) {
            boolean enabled = ApiInterfaceUtil.getApiInterfaceImpl().isModuleEnabled(licToCheck);
            if (!enabled) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same fallback as in handleAPICall. The new empty ListInfo is stored on inputData, so
     * repeated calls return the same instance.
     */
    protected ListInfo getListInfo(APIRequest request) {
        ListInfo input = request.inputData.getListInfo(); //List parameters
        if (input == null) { //JSON body will be empty for GET calls but listInfo needs to be non-null to continue other executions
            input = new ListInfo();
            request.inputData.listInfoObj = input;
        }
        return input;
    }
    /**
     * Builds the database criterion for one field. The rule converter calls it with a plain value,
     * an array of values, a Column for field-to-field comparison, or the Criteria built so far
     * when wrapping a nested path in its outer reference field.
     */
    protected abstract Criteria getCriteriaForField(Field field, Object val, int comparator) throws  Exception;
    
    /**
     * Identity by default. Subclasses can narrow a field's criterion further.
     */
    protected Criteria getAddtionalCriteria(Criteria c,Field field){
        return c;
    }
    
    /**
     * Turns a rule into Criteria using the request in APIContext for navigation info. For a
     * total-count convenience operation, the bean stored as the "_total_count_subsitution"
     * transient value becomes the source for variable values. The query is passed along so the
     * converter can add joins while resolving fields.
     */
    public final Criteria getCriteria(Rule rule,SelectQuery sq) {
        APIRequest apiReq = APIContext.getAPIRequest();
        EntityBeanObject ebo = null;
        if(apiReq != null && PreDefaultEntityHandler.DefaultOperations.TOTAL_COUNT.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiReq.convenienceOperationName))) {
            ebo = (EntityBeanObject) apiReq.getTransientValue("_total_count_subsitution");
        }
        return rule.getAsCriteria(new EntityCriteriaRuleConvertor(entity,apiReq != null ? apiReq.navigationInfo: null,sq,new EntityDOHolder(entity,null,ebo)));
    }
    
    public final JSONObject getCriteriaAsRuleObject(Criteria c,boolean withDisplayValues) throws Exception{
        return getCriteriaAsRuleObject(c, withDisplayValues, false);
    }
    
    /**
     * Converts Criteria back into rule JSON. A leaf becomes one field criterion. A pair recognised
     * by isMergedField becomes one criterion for the merged field. Any other node combines the
     * converted left and right sides with its trimmed operator.
     */
    public final JSONObject getCriteriaAsRuleObject(Criteria c,boolean withDisplayValues,boolean optimizedRule) throws Exception{
        if(c ==null){
            return null;
        }
        Criteria left = c.getLeftCriteria(), right = c.getRightCriteria();
        if (left == null && right == null) {
            // A leaf's column is mapped back to an entity field. A column with no matching field
            // is kept under its raw column name, so the rule still carries it. This happens, for
            // example, for a column of a deleted UDF.
            c = handleOldFormat(c);
            Column col = c.getColumn();
            Field f = getFieldForColumn(col,null);
            if(f == null) {
                LOGGER.log(Level.SEVERE, "Unable to get field for this column in critera " +
                        " treating this as udf gots deleted so dropping it from execution :{0, e}", c);
                return RuleParser.getCriteriaObject(col.getColumnName(), c.getValue(), c.getComparator());
            }
            Object val = c.getValue();
            // A DerivedColumn value means the criterion matches through a subquery on the
            // referenced entity. getFieldName converts that subquery into a dotted field path.
            if(val instanceof DerivedColumn) {
                return getFieldName(f, (DerivedColumn) val, withDisplayValues, optimizedRule);
            } else {
                return getCriteriaObject(f, val, c.getComparator(), withDisplayValues, optimizedRule);
            }
        } else if (isMergedField(left.getColumn(), right.getColumn())) { //Combined fields
            // For a merged pair, the field is chosen from the left column plus the right
            // criterion's value. The value and comparator come from the left criterion only.
            Field f = getFieldForColumn(left.getColumn(), right.getValue());
            Object val = left.getValue();
            if(val instanceof DerivedColumn) {
                return getFieldName(f, (DerivedColumn) val, withDisplayValues, optimizedRule);
            } else {
                return getCriteriaObject(f, val, c.getLeftCriteria().getComparator(), withDisplayValues, optimizedRule);
            }
        } else {
            JSONObject leftObj = left != null ? getCriteriaAsRuleObject(left, withDisplayValues, optimizedRule) : null;
            JSONObject rightObj = right != null ? getCriteriaAsRuleObject(right, withDisplayValues, optimizedRule) : null;
            return RuleParser.combine(leftObj, rightObj, c.getOperator().trim());
        }
    }
    /**
     * Builds rule JSON for one field. The name is qualified as group.holder.field. For example,
     * UDF "udf_x" under holder "udf_fields" in group "g" becomes "g.udf_fields.udf_x". Reference
     * fields also get a "values" array for display.
     */
    private JSONObject getCriteriaObject(Field f,Object val,int comparator,boolean withDisplayVal, boolean optimizedRule){
        String fName = f.getName();
        if (f instanceof DynamicField && ((DynamicField) f).getUdfHolder() != null) {
            fName = ((DynamicField) f).getUdfHolder().getName() + "." + fName;
        }
        fName = (f.getGroup() != null ? f.getGroup()+"." :"")+fName;
        JSONObject obj=RuleParser.getCriteriaObject(fName, val, comparator);
        //Adding displayValue 
        try {
            // Reference values are parsed as Long ids, whether given as one value or an array. A
            // value whose string form is not a number throws here, and the outer catch returns the
            // object without "values".
            if(f.getRefEntity() != null && val != null){
                Long[] ids;
                if (val.getClass().isArray()) {
                    int siz = Array.getLength(val);
                    ids = new Long[siz];
                    for (int i = 0; i < siz; i++) {
                        ids[i] = Long.valueOf(Array.get(val, i).toString());
                    }
                } else {
                    ids = new Long[]{Long.valueOf(val.toString())};
                }
                Object[] newVal = null;
                // Display text is fetched only on request, from the referenced entity's handler;
                // that handler must be a PreDefaultEntityHandler. Any failure falls back to bare
                // ids below.
                if( withDisplayVal) {
                    try {
                        PreDefaultEntityHandler deh = (PreDefaultEntityHandler) f.getRefEntity().getHandlerInstance();
                        newVal = deh.getDisplayText(ids);
                    } catch (Exception ex) {
                        LOGGER.log(Level.WARNING, "error in getting display values", ex);
                    }
                }
                if (newVal == null) {
                    newVal = new Object[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        // Fallback entries are plain id strings for optimized rules and {"id":
                        // "..."} objects otherwise. For example, a value of 5 with optimizedRule
                        // false becomes [{"id":"5"}].
                        newVal[i] = optimizedRule ? ids[i].toString() : new JSONObject().put("id", ids[i].toString());
                    }
                }
                obj.put("values", newVal);
            }
        } catch(Exception ex){
            LOGGER.log(Level.WARNING, "error in populating display values", ex);
        }
        return obj;
    }

    /**
     * Method to add joins for tables that are referred in the select query but not yet present in it
     * @param selectQuery
     * @throws Exception
     */
    protected final void addMissingJoins(SelectQuery selectQuery) throws Exception {
        // Runs only when dynamic table joins are allowed for the entity. It scans the criteria and
        // select columns for table aliases not yet in the query and joins each one. A table that
        // cannot be joined is collected and passed to addJoinForTableAliases.
        if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            Set<String> alreadyJoinedTablesAndTableAlias = (Set<String>) selectQuery.getTableList().stream().flatMap(table -> Stream.of(table.getTableAlias(), table.getTableAlias())).collect(Collectors.toSet());
            Map<String, Field> udfTableToFields = new HashMap<>();
            for (Field udfHolder : EntityFields.getUDFHolderFields(entity)) {
                // Maps each UDF table name to the first dynamic field found for it. That field is
                // enough for UDFValueHandler to add the join for the whole table.
                UDFValueHandler.getDynamicFields(udfHolder).values().forEach(udfField -> udfTableToFields.putIfAbsent(udfField.getTableName(), udfField));
            }
            List<String> needToJoinTables = new ArrayList<>();
            // Called once per alias found. Aliases already in the query are skipped. A join that
            // throws is not fatal here; the alias is remembered instead.
            Consumer<String> addTOAddTables = (tableName) -> {
                if (!alreadyJoinedTablesAndTableAlias.contains(tableName)) {
                    try {
                        if (udfTableToFields.containsKey(tableName)) {
                            addJoinToQuery(selectQuery, udfTableToFields.get(tableName));
                        } else {
                            DynamicTableJoinUtil.addJoinToSelectQueryUsingTables(selectQuery, entity, Collections.singletonList(tableName));
                        }
                    } catch (Exception ignored) {
                        needToJoinTables.add(tableName);
                    }
                }
            };
            // Criteria are scanned before select columns; both scans report through the same
            // consumer, so a table seen in both is joined once.
            DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getCriteria(), addTOAddTables, 0);
            DynamicTableJoinUtil.getColumnTableAliases(selectQuery.getSelectColumns(), addTOAddTables);
            addJoinForTableAliases(selectQuery, needToJoinTables);
        }
    }

    /**
     * Method to add joins for table aliases that cannot be added by method {@link AbstractEntityHandler#addMissingJoins(SelectQuery)}
     * @param selectQuery
     * @param tables
     * @throws Exception
     */
    protected void addJoinForTableAliases(SelectQuery selectQuery, List<String> tables) throws Exception {
        // By default any table that could not be joined fails the request with SDPAPIException
        // 4004, after logging the table names. Subclasses can override this to add their own joins
        // for such aliases.
        if (!tables.isEmpty()) {
            LOGGER.log(Level.SEVERE, "no way to add join for table {0} having entity name {1}", new String[]{tables.toString(), entity.getName()});
            throw new SDPAPIException(4004);
        }
    }

    /**
     * Identity by default. Subclasses can rewrite a stored leaf criterion into the current column
     * layout before it is mapped to a field.
     */
    protected Criteria handleOldFormat(Criteria c) throws Exception {
        return c;
    }

    /**
     * Default treats no column pair as a merged field, so every non-leaf node is converted as a
     * plain logical combination.
     */
    protected boolean isMergedField(Column leftCol, Column rightCol) {
        return false;
    }
    
    /**
     * Default resolves the field by column name alone and ignores the right-hand value.
     */
    protected Field getFieldForColumn(Column leftcol,Object rightVal){
        return EntityFields.getFieldByColumnName(entity, leftcol.getColumnName());
    }

    /**
     * Converts a subquery criterion through the referenced entity's handler, then prefixes the
     * returned field with this field's group and name. For example, a sub-result field "name"
     * under reference field "site" becomes "site.name".
     */
    private JSONObject getFieldName(Field field,DerivedColumn dc,boolean withDisplayValues, boolean optimizedRule) throws Exception {
        SelectQuery sq=(SelectQuery)dc.getSubQuery();
        Criteria c=sq.getCriteria();
        AbstractEntityHandler deh=(AbstractEntityHandler)field.getRefEntity().getHandlerInstance();
        JSONObject object=deh.getCriteriaAsRuleObject(c,withDisplayValues, optimizedRule);
        String fieldName=object.getString("field");
        fieldName=(field.getGroup() != null ? field.getGroup()+".":"")+field.getName()+"."+fieldName;
        object.put("field", fieldName);
        return object;
    }

    /**
     * Together with the four methods below, these define trash support. getLinks uses them to
     * choose between trash and restore links, and isAuthorized uses isTrashedInstance to block
     * writes on trashed records.
     */
    protected abstract boolean isTrashable();
    
    public abstract boolean isTrashedInstance(EntityBeanObject obj);
    
    protected abstract void moveToTrash(APIRequest request);
    
    protected abstract void restoreFromTrash(APIRequest request);
    
    protected abstract Criteria getCriteriaForTrashEntities(boolean forTrashEntities);
            
    /**
     * Converts rule variables into database Criteria for one entity. As an inner class it calls
     * the outer handler's getCriteriaForField, addJoinToQuery and getCriteriaAsRuleObject. Its own
     * entity field shadows the outer one, so field paths resolve against the entity given to the
     * constructor.
     */
    public class EntityCriteriaRuleConvertor implements CriteriaRuleConvertor {

        Entity entity;
        SelectQuery query;
        VariableHolder holder;
        NavigationInfo info;
        private final Logger logger = Logger.getLogger(EntityCriteriaRuleConvertor.class.getName());

        /**
         * The query may be null, in which case no joins are added while resolving fields. The
         * holder may be null, in which case variables and placeholders resolve to null values.
         */
        public EntityCriteriaRuleConvertor(Entity e,NavigationInfo info,SelectQuery sq,VariableHolder holder) {
            entity = e;
            this.info=info;
            this.query = sq;
            this.holder = holder;
        }

        @Override
        public Criteria getCriteria(Variable v, int comparator, Expression ex) {
            Criteria searchCriteria = null;
            try {
                boolean isForParent = v.getName().startsWith("~");

                List<Field> fields = getField(v);
                int originalComparator = comparator;
                boolean isRefCollectionField = false;
                boolean isNewCollectionImplSupported = false;
                if (!fields.isEmpty()) {
                    Field temp = fields.get(fields.size() - 1);
                    // When the outermost field is a reference or parent collection, or the
                    // variable starts with "~", and the new implementation applies to a path of
                    // two or more fields, a negated comparator is inverted for the inner
                    // criterion. The outermost wrap then uses comparator 9 instead of 8, so the
                    // negation is moved to the outer level.
                    if (temp != null && (temp.getRefEntityName() != null || temp.isParentField()) && (temp.isCollection() || isForParent)) {
                        isRefCollectionField = true;
                        isNewCollectionImplSupported = isForParent || APIFrameworkUtil.isNewCriteriaImplEnabled(temp.getEntity());
                        if (isNewCollectionImplSupported && (fields.size() >= 2) && QueryComparator.isNotOperator(comparator)) {
                            comparator = QueryComparator.getInverseOperator(comparator);
                        }
                    }
                }
                Object val = null;
                for (int i = 0; i < fields.size(); i++) {
                    Field toSearch = fields.get(i);
                    // Join the field's table when the query does not contain it yet
                    if (query != null && !toSearch.isDefaultFieldInListView() && !toSearch.isCollection()) {
                        String tableName = toSearch.getTableName();
                        List<Table> selTableList = query.getTableList();
                        if (!selTableList.stream().map(Table::getTableName).toList().contains(tableName)) {
                            ForeignKeyDefinition fkDefn = AbstractEntityHandler.getSuitableFK(selTableList, tableName);
                            QueryConstructor.addJoin(query, tableName, fkDefn, true);
                        }
                    }
                    if (searchCriteria == null) {
                        val = null;
                        // The value is resolved only for the first field. Later iterations receive
                        // the criterion already built instead of a value.
                        if (ex == null) {
                            val = ex;
                        } else if (ex instanceof Variable) {
                            // A variable on the right is looked up in the holder and converted to
                            // the field's type. When that yields nothing for a non-reference
                            // field, the criterion compares against the other variable's column
                            // instead, unless both sides name the same field.
                            BaseType<?> b = holder != null ? holder.getValue(ex) : null;
                            val = b != null ? b.getValueByFieldType(toSearch, comparator) : null;
                            // No value for a non-reference field: compare against the other field's column
                            if (val == null && toSearch.getRefEntity() == null) {
                                List<Field> compareFields = getField((Variable) ex);
                                if (!compareFields.isEmpty()) {
                                    Field compareField = compareFields.get(0);
                                    if (compareField != null && !toSearch.equals(compareField)) {
                                        val = Column.getColumn(compareField.getTableName(), compareField.getColumnName());
                                    }
                                }

                            }
                        } else if (ex instanceof PlaceHolderType) {
                            ((PlaceHolderType) ex).setField(toSearch);
                            BaseType<?> b = holder != null ? holder.getValue(ex) : null;
                            val = b != null ? b.getValueByFieldType(toSearch, comparator) : null;
                        } else if (ex instanceof BaseType) {
                            val = ((BaseType<?>) ex).getValueByFieldType(toSearch, comparator);
                        } else {
                            // An expression of any other kind produces no criterion at all.
                            return null;
                        }

                        // For a date-like field, a placeholder that resolves to an array is
                        // treated as a range. Comparators 1 and 0 become 15 and 14 and keep the
                        // whole array. Otherwise comparators 4 and 7 take element 0 and any other
                        // comparator takes element 1. For example, a placeholder giving [start,
                        // end] with comparator 4 compares against start.
                        if ((toSearch.getFieldType() == FieldType.DATE || toSearch.getFieldType() == FieldType.DATETIME || toSearch.getFieldType() == FieldType.DATESTAMP) && ex instanceof PlaceHolderType && val instanceof BaseType[]) {
                            Object[] arr = getArrayFromJSONArray((BaseType[]) val, toSearch, comparator);
                            comparator = comparator == 1 ? 15 : comparator == 0 ? 14 : comparator;
                            if (comparator != 15 && comparator != 14) {
                                val = arr[comparator == 4 || comparator == 7 ? 0 : 1];
                            }
                        }

                        // For an array of values, comparators 0 and 1 become 8 and 9 and take the
                        // whole array in one criterion, as do 14 and 15. Any other comparator
                        // builds one criterion per value: 1000 matches each value with 0 and
                        // combines with AND, 23 and 3 combine with AND, and the rest combine with
                        // OR. For example, [a, b] with comparator 2 gives c(a) OR c(b).
                        if (val instanceof BaseType[]) {
                            Object[] arr = getArrayFromJSONArray((BaseType[]) val, toSearch, comparator);
                            comparator = comparator == 0 ? 8 : (comparator == 1 ? 9 : comparator);
                            if (comparator == 8 || comparator == 9) {
                                searchCriteria = getCriteriaForField(toSearch, arr, comparator);
                            } else if ((comparator == 14) || (comparator == 15)) {
                                searchCriteria = getCriteriaForField(toSearch, arr, comparator);
                            } else {
                                Criteria toRet = null;
                                for (Object o : arr) {
                                    Criteria temp = getCriteriaForField(toSearch, o, comparator == 1000 ? 0 : comparator);
                                    if (toRet == null) {
                                        toRet = temp;
                                    } else if (comparator == 1000) {
                                        toRet = toRet.and(temp);
                                    } else if (comparator == 23 || comparator == 3) {
                                        toRet = toRet.and(temp);
                                    } else {
                                        toRet = toRet.or(temp);
                                    }
                                }
                                searchCriteria = toRet;
                            }
                        } else if (val instanceof JSONObject) {
                            JSONObject ob = (JSONObject) val;
                            Object value;
                            // JSON object values are converted by the field type for date,
                            // datetime, memory, datestamp and enum fields. For any other field
                            // only the "id" member is used, so a reference is matched by its id.
                            if (FieldType.DATE.equals(toSearch.getFieldType()) || FieldType.DATETIME.equals(toSearch.getFieldType()) || FieldType.MEMORY.equals(toSearch.getFieldType()) || FieldType.DATESTAMP.equals(toSearch.getFieldType()) || FieldType.ENUM.equals(toSearch.getFieldType())) {
                                value = toSearch.getFieldType().valueOf(toSearch, ob);
                            } else {
                                value = ob.opt("id");
                            }
                            searchCriteria = getCriteriaForField(toSearch, value, comparator == 1000 ? 0 : comparator);
                        } else {
                            searchCriteria = getCriteriaForField(toSearch, val, comparator == 1000 ? 0 : comparator);
                        }
                    } else {
                        // Each outer field wraps the inner criterion with comparator 8. The
                        // outermost field uses 9 instead when a negated comparator on a reference
                        // collection was inverted above.
                        int joinComparator = 8;
                        if (isNewCollectionImplSupported && (i == fields.size() - 1) && isRefCollectionField && QueryComparator.isNotOperator(originalComparator)) {
                            joinComparator = 9;
                        }
                        searchCriteria = getCriteriaForField(toSearch, searchCriteria, joinComparator);
                    }
                    // A parent field ends the walk: fields beyond it in the path are not applied.
                    if (toSearch.isParentField()) {
                        return searchCriteria;
                    }
                }
                return searchCriteria;

            } catch (Exception e) {
                // In export requests the failure is rethrown as a RuntimeException so the export
                // stops. Otherwise whatever criterion had been built so far, possibly null, is
                // returned.
                logger.log(Level.SEVERE, "Error while getting criteria from rules.", e);
                APIRequest apiRequest = APIContext.getAPIRequest();
                if(apiRequest != null && apiRequest.requestPolicy.export){
                    throw new RuntimeException(e);
                }
                return searchCriteria;
            }

        }
        
        /**
         * Flattens rule values into plain objects for one field. Variables and placeholders are
         * resolved through the holder, which must be non-null for them, with placeholders bound to
         * the field first. Nested arrays are expanded and JSON objects reduced to their "id". For
         * example, [{"id":3}, "x"] becomes [3, "x"].
         */
        private Object[] getArrayFromJSONArray(BaseType[] arr,Field field,int comparator){
            ArrayList<Object> toRet = new ArrayList<>();
            for (int i = 0; i < arr.length; i++) {
                Object value;
                if (Variable.class.equals(arr[i].getType())) {
                    value = holder.getValue((Variable) arr[i].getValue()).getValueByFieldType(field, comparator);
                } else if (PlaceHolderType.class.equals(arr[i].getType())) {
                    ((PlaceHolderType) arr[i].getValue()).setField(field);
                    value = holder.getValue((PlaceHolderType) arr[i].getValue()).getValueByFieldType(field, comparator);
                } else {
                    value = arr[i].getValueByFieldType(field, comparator);
                }
                
                if (value instanceof BaseType[]) {
                    for (BaseType holderValue : (BaseType[]) value) {
                        Object arrayValue = holderValue.getValue();
                        if (arrayValue instanceof JSONObject) {
                            toRet.add(((JSONObject) arrayValue).opt("id"));
                        } else {
                            toRet.add(arrayValue);
                        }
                    }
                } else if (value instanceof JSONObject) {
                    toRet.add(((JSONObject) value).opt("id"));
                } else {
                    toRet.add(value);
                }
                
            }
            return toRet.toArray(new Object[toRet.size()]);
        }

        /**
         * Splits the variable name on dots and drops a leading "old" or "new" and then the entity
         * name. For example, with entity "request", "new.request.status.name" resolves the path
         * status, name.
         */
        private List<Field> getField(Variable v) throws Exception {
            String vname = v.getName();
            String[] xpaths = vname.split("\\.");
            int pos = 0;
            if(xpaths[pos].equals("old") || xpaths[pos].equals("new")){  
                pos ++;
            }
            if(xpaths[pos].equals(entity.getName())){
                pos++;
            }
            List<Field> fields = new ArrayList<>(1);
            parseFields(xpaths, pos, null, fields);
            return fields;
        }

        /**
         * Resolves path segments recursively and adds fields on the way back out, so the deepest
         * field comes first. Group holders and UDF holders are never added. A segment that does
         * not resolve passes null on, so the next segment is looked up on this converter's entity
         * again.
         */
        private void parseFields(String[] path, int pos, Field field, List<Field> fields) throws Exception{
            if(path.length > pos){
                String fieldName = path[pos];
                Field toRet = null;
                // Each segment is looked up on the entity referred to by the previous field, or on
                // this converter's entity at the top level or after an unresolved segment. Inside
                // a UDF holder, the segment names a dynamic field.
                Entity currentEntity = Optional.ofNullable(field).map(Field::getRefEntity).orElse(entity);
                if (field != null && field.isUDFFieldHolder()) {
                    toRet = UDFValueHandler.getDynamicField(field, fieldName);
                } else {
                    toRet = EntityFields.getFieldByName(currentEntity, fieldName);
                }
                // Joins are added only for list-view fields of this converter's own entity. Tables
                // of referred entities are left to getCriteriaForField.
                if(toRet != null && query != null && Objects.equals(currentEntity, entity) && toRet.isFieldForListView()) {
                    addJoinToQuery(query,toRet);
                }
                pos++;
                parseFields(path, pos, toRet, fields);
            }
            if(field != null && !field.isGroupHolder() && !field.isUDFFieldHolder()){
                fields.add(field);
            }
        }

        @Override
        public Expression getExpression(Criteria c) throws Exception {
            // Goes through rule JSON without display values, so referred ids come back as {"id":
            // ...} objects rather than display text.
            return RuleParser.fromJSONObject(getCriteriaAsRuleObject(c, false));
        }

    }
    
    /**
     * Decides access in three steps. A trashed record allows only restore as a direct update and
     * only reads through child operations. Next, any one matching role is enough, and no roles
     * means open access. Finally, when parent checking is on, the parent entity's handler must
     * authorize the derived parent operation and accept the sub-entity field.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,APIRequest apiRequest) throws Exception {
        // The policy bypass, for requests that skip authorization, skip basic validation or are
        // imports, applies only when the policy does not explicitly ask for a role check.
        if(!apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK) && (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation || apiRequest.requestPolicy.isImport)){
            return true;
        }
        
        // A trashed instance can only be restored, and only read through child operations
        if (isTrashedInstance(info.oldBean) && !info.childOperation && info.originalEntityOperation == EntityOperation.UPDATE
                && !"restore_from_trash".equals(info.operationName) && !"restore".equals(info.operationName)
                || isTrashedInstance(info.oldBean) && info.childOperation && apiRequest.operation != EntityOperation.GET)
        {
        	return false;
        }
        boolean isAuthenticated = false,isAuthorizedByParent = true;
        if (definedRoles != null && !definedRoles.isEmpty()) {
            for (int i = 0; i < definedRoles.length(); i++) {
                String role = definedRoles.getString(i);
                if (apiRequest.isUserInRole(role) || isUserInRole(role)) {
                    isAuthenticated = true;
                    break;
                }
            }
        } else {
            isAuthenticated = true;
        }
        if(isAuthenticated && info.checkParent){
            // Explicit parent info in the AuthInfo wins. Without it, a child operation has no
            // navigation to climb, and a direct request uses its own navigation info.
            NavigationInfo navigationInfo = info.parentInfo != null ? info.parentInfo : (info.childOperation ? null : apiRequest.navigationInfo);
            if (navigationInfo != null && navigationInfo.getParentEntity() != null) {
                Entity parentEntity = navigationInfo.getParentEntity();
                EntityOperation oper = info.originalEntityOperation;
                // Adding or deleting a child counts as updating the parent unless a parent
                // operation is given explicitly. A read stays a read on the parent.
                if(info.parentOpertionToCheck != null) {
                    oper = info.parentOpertionToCheck;
                }else if (oper == EntityOperation.ADD
                            || oper == EntityOperation.DELETE) {
                    oper = EntityOperation.UPDATE;
                }
                AuthInfo authInfo = new AuthInfo(navigationInfo.getParentEntity(), oper, info.isFromLinks());
                authInfo.childOperation = true;
                authInfo.parentInfo=navigationInfo.getGrandParentInfo();
                authInfo.referringField = info.referringField;
                try {
                    // The parent bean comes from the child bean, then from the navigation info,
                    // then from a temporary object loaded by parent id. The bean found is cached
                    // on the navigation info so later checks do not load it again.
                    EntityBeanObject parentBean = eob != null ? (EntityBeanObject)eob.getParentObject(parentEntity.getName()):null;
                    if(parentBean == null && navigationInfo.getParentId() != null) {
                        parentBean = navigationInfo.getParentBean() != null ? navigationInfo.getParentBean() :
                                EntityBeanUtil.getTempObject(parentEntity, navigationInfo.getParentId());
                    }
                    if(navigationInfo.getParentId() != null && navigationInfo.getParentBean() == null && parentBean != null){
                        navigationInfo.setParentBean(parentBean);
                    }
                    APIHandler ah = parentEntity.getHandlerInstance();
                    authInfo.oldBean = parentBean;
                    if(ah instanceof AbstractEntityHandler) {
                        // The parent's result replaces the role result, so the roles of this
                        // entity are not enough on their own. checkSubEntityPermission adds the
                        // parent's own verdict on the field used.
                        isAuthenticated = ((AbstractEntityHandler)ah).isAuthorized(authInfo, null, parentBean, apiRequest);
                        isAuthorizedByParent = ((AbstractEntityHandler)ah).checkSubEntityPermission(navigationInfo.getRefField(), apiRequest, parentBean);
                    }
                } catch (Exception ex) {
                    // Authorization errors keep their specific exception. Any other failure is
                    // logged and counts as not authorized.
                    if(ex instanceof SDPAPIException){
                        throw ex;
                    }
                    LOGGER.log(Level.SEVERE, "Error while checking is authorized", ex);
                    return false;
                }
            }
        }
        return isAuthenticated && isAuthorizedByParent;
    }

    /**
     * Whether this (parent) entity permits access to the given sub entity field
     * @param subField
     * @param apiRequest
     * @param eObj
     * @return
     */
    protected boolean checkSubEntityPermission(Field subField, APIRequest apiRequest, EntityBeanObject eObj) throws Exception{
        // Default lets every parent expose every sub-entity field.
        return true;
    }

    /**
     * @deprecated Kindly use {@link AbstractEntityHandler#getSelectQueryWithRequiredFields(Collection)}
     * @return
     * @throws Exception
     */
    @Deprecated
    protected  SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        // A list-view personality, when the entity defines one, decides the tables. Otherwise
        // every list-view table of the entity is used.
        String personalityName = entity.getListviewPersonalityName();
        if (personalityName != null) {
            return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, personalityName);
        }
        List listViewTables = entity.getAllTablesForListView();
        return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, listViewTables);
    }

    /**
     * With no fields it selects from all list-view tables. Otherwise the query starts from the
     * identifier field's table and joins only what each field needs through addJoinToQuery. Any
     * failure is logged and reported as SDPAPIException 4004.
     */
    public SelectQuery getSelectQueryWithRequiredFields(Collection<Field> fields) throws Exception {
        try {
            if (fields == null || fields.isEmpty()) {
                return DynamicTableJoinUtil.getSelectQueryWithRequiredTables(entity, entity.getAllTablesForListView());
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(entity.getIdentifierField().getTableName()));
            for (Field field : fields) {
                addJoinToQuery(selectQuery, field);
            }
            return selectQuery;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "exception while get dynamic select query", e);
            throw new SDPAPIException(4004);
        }
    }

    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception{
        return getSelectQueryWithoutSelectColumns();
    }

    public Criteria getInActiveFieldCriteria(Field deleted) throws Exception{
        // Matches rows whose inactive column holds the opposite of the deleted-marker value. For
        // example, if getDeletedFieldColumnValue gives true, only rows with false are kept.
        return new Criteria(Column.getColumn(deleted.getTableName(), deleted.getColumnName()), !APIFrameworkUtil.getDeletedFieldColumnValue(deleted), QueryConstants.EQUAL);
    }

    /**
     * Builds an equality criterion for one unique field from the entity JSON. A reference value
     * given as a scalar matches the column directly; a JSON object is handed to the referenced
     * handler. When the JSON lacks the field, the request's current bean is used for reference
     * fields only. Null is returned when nothing applies.
     */
    public Criteria getCriteriaForUniqueField(JSONObject thisEntityJSON, Field referringField, Field uniqueField, APIRequest apiRequest) throws Exception{
        Criteria tmpCrit = null;
        JSONObject input=null;
        if(apiRequest != null && apiRequest.inputData != null){
            input=apiRequest.inputData.getCurrentBeanObject();
        }
        if (uniqueField.getRefEntity() != null) {
            if (thisEntityJSON.has(uniqueField.getName())) {
                Object fieldJSON = thisEntityJSON.get(uniqueField.getName());
                if(fieldJSON != null && fieldJSON != JSONObject.NULL && !(fieldJSON instanceof JSONObject)) {
                    String str = thisEntityJSON.optString(uniqueField.getName());
                    tmpCrit = new Criteria(Column.getColumn(uniqueField.getTableName(), uniqueField.getColumnName()),str,QueryConstants.EQUAL);
                }
                else {
                    AbstractEntityHandler refEntityHandler = (AbstractEntityHandler) uniqueField.getRefEntity().getHandlerInstance();
                    tmpCrit = refEntityHandler.getRefEntityCriteriaForAllowedValues((JSONObject) fieldJSON, uniqueField, referringField);
                }
            }else if (input != null) {
                JSONObject fieldJSON = input.optJSONObject(uniqueField.getName());
                AbstractEntityHandler refEntityHandler = (AbstractEntityHandler) uniqueField.getRefEntity().getHandlerInstance();
                tmpCrit = refEntityHandler.getRefEntityCriteriaForAllowedValues(fieldJSON, uniqueField, referringField);
            }
        } else if(thisEntityJSON.has(uniqueField.getName())){
            String str= thisEntityJSON.optString(uniqueField.getName());
            tmpCrit = new Criteria(Column.getColumn(uniqueField.getTableName(), uniqueField.getColumnName()),str,QueryConstants.EQUAL);
        }
        return tmpCrit;
    }

    /**
     * Builds the filter for allowed values: an inactive-row filter, unless the request is an
     * import, the field allows inactive values, inactive values are requested, or the entity has
     * no inactive field. This is merged with criteria identifying each given record by id or by
     * unique fields. With no records, only the inactive filter is returned, which may be null.
     */
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData,ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria crit1 = null;
        boolean allowInactiveValue = referringField != null && referringField.allowInactiveValue();
        Field deleted = APIFrameworkUtil.getInactiveField(entity);
        if (apiRequest != null && !apiRequest.requestPolicy.isImport && !allowInactiveValue && !apiRequest.inputData.isIncludeInactiveValueEnabled() && deleted != null) {
            crit1 = getInActiveFieldCriteria(deleted);
        }
        if (thisEntityData != null && !thisEntityData.isEmpty()) {
            Criteria crit = null;
            int len = thisEntityData.length();
            List<Long> ids = new ArrayList<>();
            List<Field> uniqueFields = EntityFields.getUniqueFields(entity);
            Field identifierField = EntityFields.getIdentifierField(entity);
            for (int i = 0; i < len; i++) {
                // Every element of thisEntityData must be an EntityBeanObject; another JSONObject
                // type fails the cast.
                EntityBeanObject thisBean = (EntityBeanObject) thisEntityData.getJSONObject(i);
                Long thisEntityId = thisBean.getId();
                if (thisEntityId != null) {
                    ids.add(thisEntityId);
                } else {
                    boolean combinedUnique = true;
                    if (uniqueFields != null) {
                        Criteria tmpCrit1 = null;
                        // Only the first unique field that yields a criterion is used for a
                        // record; the loop stops there.
                        for (Field field : uniqueFields) {
                            Criteria tmpCrit = getCriteriaForUniqueField(thisBean, referringField, field,null);
                            if (tmpCrit != null) {
                                tmpCrit1 = APIFrameworkUtil.mergeCriteria(tmpCrit1, tmpCrit);
                                combinedUnique = false;
                                break;
                            }
                        }
                        crit = APIFrameworkUtil.mergeCriteria(crit, tmpCrit1, false);
                    }
                    // Combined unique fields are tried only when no single unique field matched.
                    // Every criterion they yield is combined with AND, so the record must match
                    // all of them together.
                    if (combinedUnique &&entity.getCombinedUniqueFields()!= null) {
                        uniqueFields = entity.getCombinedUniqueFields ();
                        for (Field field : uniqueFields) {
                            Criteria tmpCrit = getCriteriaForUniqueField(thisBean, referringField, field, apiRequest);
                            if (tmpCrit != null) {
                                crit = crit != null ? crit.and(tmpCrit) : tmpCrit;
                            }

                        }
                    }
                }
            }
            // Records given with ids are matched together in one IN criterion on the identifier
            // column, merged with the unique-field criteria.
            if (!ids.isEmpty()) {
                Criteria tmpCrit = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), ids.toArray(), QueryConstants.IN);
                crit = APIFrameworkUtil.mergeCriteria(crit, tmpCrit, false);
            }
            crit1 = APIFrameworkUtil.mergeCriteria(crit1, crit);
        }
        return crit1;
    }

    /**
     *
     * @param input : Reference value given from which reference entity record has to be fetched.
     * @param refEntityField : Reference entity field
     * @param dependantField : Field that is being validated
     * @return criteria object to fetch the record specified in the parameter 'input'
     * @throws Exception
     */
    protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field refEntityField, Field dependantField) throws Exception{
            // The referenced record must be given as an object with a non-null "id". Anything else
            // fails with SDPAPIException 4012 naming the field.
            if(input != null && input != JSONObject.NULL && input.opt("id") != null && input.opt("id") != JSONObject.NULL) {
                return new Criteria(Column.getColumn(refEntityField.getTableName(), refEntityField.getColumnName()), input.opt("id"), QueryConstants.EQUAL);
            }
            else
                throw new SDPAPIException(4012,refEntityField.getName());

    }
    /**
     * Wraps a single JSON value into an array. JSONObject.NULL means no record, leaving only the
     * inactive filter. A non-null current DB value becomes a one-element list.
     */
    public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception{
        JSONArray thisEntityData = !JSONObject.NULL.equals(thisEntityJSON) ? new JSONArray().put(thisEntityJSON) : null;
        if (currentValueInDB == null) {
            return getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, new ArrayList<>(), apiRequest);
        } else {
            return getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, new ArrayList<>(Arrays.asList(currentValueInDB)), apiRequest);
        }
    }

    public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList, ListInfo info) {
        //allowed values can be appended in handler classes.
    }
    
    /**
     * Gives the key under which list results appear. A nested request uses the referring field's
     * name. A top-level request on an entity with paths uses the first path token. Otherwise the
     * entity's plural name is used.
     */
    protected String getPluralName(NavigationInfo navigationInfo){
        if(navigationInfo == null){
            if(entity.getPaths() != null && APIContext.getAPIRequest() != null){
                String pathStr = APIContext.getAPIRequest().firstTokenInPath;
                if(pathStr != null){
                    return pathStr;
                }
            }
            return entity.getPluralName();
        }
        return navigationInfo.getRefField().getName();
    }

    /**
     * Lists allowed values by running this handler's own getList with the referring field recorded
     * on the ListInfo, then copies each returned row into a map. Failures are recorded in the
     * messages. An SDPAPIException is rethrown as is, and any other failure becomes
     * SDPAPIException 4004 after logging.
     */
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        EntityMessages messages = new EntityMessages();
        String[] fields = getFieldsForAllowedValues();
        AllowedValues allowedValuesList = null;
        
        APIRequest request = APIContext.getAPIRequest();
        try {
            if(listInfo == null){
                // Without a caller ListInfo, a default ListInfo(1, 100) is used.
                listInfo = new ListInfo(1,100);
            }
            // The default allowed-value fields are used when the caller named none, and always for
            // the "allowed_values_for_fields" operation, overriding any caller choice.
            if (listInfo.getRequiredFields() == null || request.convenienceOperationName.equals("allowed_values_for_fields")) {
                listInfo.setFieldsRequired(Arrays.asList(fields));
            }
            // Storing the referring field and current value here is what lets handleSortField and
            // the list query apply allowed-value behaviour.
            listInfo.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
            allowedValuesList = new AllowedValues(referringField.getName(), listInfo);

            APIFrameworkUtil.validateFieldCriteria(referringEntity, referringField, request);
            ListResponse getListResponse = getList(listInfo, request);
            JSONObject resp = getListResponse.getResultJSON(EntityOperation.GET);
            String respName = getPluralName(request.navigationInfo);
            // Rows are read from the response JSON under the plural key. If the key is missing,
            // the list stays empty rather than failing.
            if (resp.has(respName)) {
                JSONArray tempArr = resp.getJSONArray(respName);
                for (int i = 0; i < tempArr.length(); i++) {
                    HashMap<String, Object> tempMap = new HashMap<>();
                    JSONObject tempObj = tempArr.optJSONObject(i);
                    Iterator iterator = tempObj.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        tempMap.put(key, tempObj.opt(key));
                    }
                    allowedValuesList.add(tempMap);
                }
            }
            appendAllowedValues(referringEntity,referringField, allowedValuesList, listInfo);
        } catch (SDPAPIException ex) {
            messages.addFailure(ex);
            throw ex;
        } catch (Exception ex) {
            messages.addFailure(ex);
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            throw new SDPAPIException(4004);
        } finally {
            // Messages are attached even on failure, but only when the list object was created
            // before the exception.
            if(allowedValuesList != null) {
                allowedValuesList.addMessages(messages);
            }
        }
        return allowedValuesList;
    }

    @Override
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Long currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        // The cast to Object makes this call the Object overload above; without it, the call would
        // resolve back to this same method and recurse.
        return getAllowedValues(referringEntity, referringField, referringEntityId, params, (Object) currentValueInDB, listInfo);
    }
    
    /**
     * Null when there is no search rule, so callers can skip adding criteria.
     */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria toRet = null;

        if (input != null && input.getSearchRule() != null) {
            Criteria criteria=getCriteria(input.getSearchRule(),sq);
            toRet = criteria;
        }
        return toRet;
    }

    /**
     * Collects the top-level fields named by conditions in a logical tree. A left operand is
     * always recursed into. A right operand is handled at this level when it is a condition and
     * recursed into otherwise. Only the first path segment counts, so "site.name" yields the field
     * "site". Duplicates are skipped.
     */
    protected void extractFieldsFromExpression(Expression expression, List<Field> fields) {
        ConditionalOperator cOp = null;
        if(expression instanceof LogicalOperator) {
            LogicalOperator lOp = (LogicalOperator) expression;
            if(lOp.getRightOperand() instanceof ConditionalOperator) {
                cOp = (ConditionalOperator) lOp.getRightOperand();
            } else {
                extractFieldsFromExpression(lOp.getRightOperand(), fields);
            }
            extractFieldsFromExpression(lOp.getLeftOperand(), fields);
        } else if(expression instanceof ConditionalOperator) {
            cOp = (ConditionalOperator) expression;
        }
        if(cOp != null) {
            // Every condition's left operand must be a Variable; another expression type fails the
            // cast.
            Variable v = (Variable) cOp.getLeftOperand();
            if(v.getName().contains(".")) {
                Field field = entity.getFieldByName(v.getName().substring(0, v.getName().indexOf(".")));
                if (!fields.contains(field)){
                    fields.add(field);
                }
            } else {
                Field field = entity.getFieldByName(v.getName());
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            }
        }
    }
        /**
         * Converts the selected tables to names and asks QueryConstructor for a foreign key
         * linking tableName to them. The result may be null when no such key exists.
         */
        protected static ForeignKeyDefinition getSuitableFK(List <Table> selTableList,String tableName)throws DataAccessException {
            List<String> tableList = new ArrayList<>(selTableList.size());
            selTableList.forEach(table -> tableList.add(table.getTableName()));
            return QueryConstructor.getSuitableFK(tableList, tableName);
        }

    /**
     * Folds the expressions left to right with combine, using AND or OR as the flag says, then
     * converts the result like any search rule. A null list returns null.
     */
    protected Criteria getSearchCriteriaFromSearchExpressions(List<Expression> searchExpressions, boolean isAndComparsion, SelectQuery sq) throws Exception {
        Expression expression = null;
        if(searchExpressions == null) {
            return null;
        }
        for (Expression expr : searchExpressions) {
            if(expression == null) {
                expression = expr;
            } else {
                expression = RuleParser.combine(expression, expr, isAndComparsion);
            }
        }
        Rule rule = new Rule.Builder().withExpression(expression).build();
        return getCriteria(rule, sq);
    }

    /**
     * The column alias is the field's absolute name. Reference fields get "#" and the identifier
     * field name of the field's entity appended; for example, "site" becomes "site#id" when that
     * identifier is named "id". Fields without a table give null.
     */
    protected Column getColumn(Field field) {
        Column column = null;
        if (field.getTableName() != null) {
            String absoluteName = EntityFields.getAbsoluteName(field);
            if(field.getRefEntity()!= null) {
                absoluteName = absoluteName + "#" + field.getEntity().getIdentifierField().getName();
            }
            column = Column.getColumn(field.getTableName(), field.getColumnName(), absoluteName);
        }
        return column;
    }

    /**
     * Resolves an API field name to a column. For a known first segment, a group holder's second
     * segment is looked up among the entity's own fields, and a UDF holder's second segment is a
     * dynamic field, which is also joined. Other multi-segment names return the first field's
     * column. Unknown names go through XPath resolution, and failure throws SDPAPIException 4001.
     */
    protected Column getColumn(String apiFieldName, SelectQuery query) throws Exception{
        Map<String, Field> fieldMap = EntityFields.getFieldMap(entity);
        String[] fNames = apiFieldName.split("\\.");
        if (fieldMap.containsKey(fNames[0])) {
            Field field = fieldMap.get(fNames[0]);
            if (fNames.length > 1) {
                if (field.isGroupHolder()) {
                    field = fieldMap.get(fNames[1]);
                } else if (field.isUDFFieldHolder()) {
                    Field holder = field;
                    field = UDFValueHandler.getDynamicField(holder, fNames[1]);
                    addJoinToQuery(query,field);
                }
            }
            if(field != null) {
                return getFieldColumn(entity, field, field.getTableName(), field.getColumnName());
            }
        } else {
            Field field = APIFrameworkUtil.getFieldForXPath(entity, apiFieldName);
            if (field != null) {
                return Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
            }
        }
        throw new SDPAPIException(4001,apiFieldName);
    }

    /**
     * For fields stored as strings, a value containing "*" uses comparator 12 and any other value
     * 22, with the constructor's boolean set to false. All other fields use plain equality.
     */
    protected Criteria getCriteria(Field field, Column col, Object val) {
        if (field.isStringInDB()) {
            int comparator = val != null && val.toString().contains("*") ? 12 : 22;
            return new Criteria(col, val, comparator, false);
        }
        return new Criteria(col, val, QueryConstants.EQUAL);
    }

    /**
     * Allowed values return id and name, plus the inactive field when the entity has one, so
     * callers can tell inactive entries apart.
     */
    protected String[] getFieldsForAllowedValues() {
        Field deletedField = APIFrameworkUtil.getInactiveField(entity);
        if (deletedField != null) {
            return new String[]{"id", "name", deletedField.getName()};
        }
        return new String[]{"id", "name"};
    }

    /**
     * Sorts by a field of a referenced entity. The sort column is built on the referenced
     * handler's own query, and each of that query's tables is copied into this query as a LEFT
     * join under an alias prefixed with the reference field name. For example, field "site" and
     * base table T give alias "site_T". Records without a reference are kept.
     */
    public SortColumn getSortColumnForRefField(Field refField, String sortFieldName, SelectQuery query, boolean isAscending) throws Exception {
        Entity refEntity = refField.getRefEntity();
        SelectQuery refEntityQuery = ((AbstractEntityHandler) refEntity.getHandlerInstance()).getSelectQueryWithRequiredFields(Collections.singletonList(refEntity.getIdentifierField()));
        SortColumn sortColumn =  ((AbstractEntityHandler) refEntity.getHandlerInstance()).getSortColumn(sortFieldName, isAscending, refEntityQuery);
        List<Join> toBeAddedJoins = refEntityQuery.getJoins();
        String firstTable = refEntityQuery.getTableList().get(0).getTableName();
        String refAlias = refField.getName() + "_" + firstTable;
        String columnName = refEntity.getIdentifierField().getColumnName();
        Table refBaseTable = Table.getTable(firstTable, refAlias);
        Join j = new Join(Table.getTable(refField.getTableName()), refBaseTable, new String[]{refField.getColumnName()}, new String[]{columnName}, Join.LEFT_JOIN);
        List<Table> selTableList = query.getTableList();
        String refTable = refField.getTableName();
        // The reference column's own table must be in the query before the aliased join to the
        // referenced table can attach to it.
        if (!selTableList.contains(Table.getTable(refTable))) {
            ForeignKeyDefinition fkDefn = getSuitableFK(selTableList, refTable);
            if (fkDefn != null) {
                QueryConstructor.addJoin(query, refTable, fkDefn, true);
            }
        }
        // Join equality prevents adding the same aliased join twice when several sort fields go
        // through the same reference.
        if (!query.getJoins().contains(j)) {
            query.addJoin(j);
        }
        for (Join join : toBeAddedJoins) {
            String baseTable = refField.getName() + "_" + join.getBaseTableAlias();
            String referenceTable = refField.getName() + "_" + join.getReferencedTableAlias();
            j = new Join(Table.getTable(join.getBaseTableName(), baseTable), Table.getTable(join.getReferencedTableName(), referenceTable), join.getBaseTableColumns(), join.getReferencedTableColumns(), Join.LEFT_JOIN);
            if (!query.getJoins().contains(j)) {
                query.addJoin(j);
            }
        }
        Column originalColumn = sortColumn.getColumn();
        // The sort column is rebuilt on the prefixed alias, because the referenced query's
        // original alias does not exist in this query.
        String tableName = refField.getName() + "_" + originalColumn.getTableAlias();
        sortColumn = new SortColumn(Column.getColumn(tableName, originalColumn.getColumnName()), isAscending);
        
        return sortColumn;
    }

    /**
     * Builds a sort column from an absolute field name, or returns null when the name has no
     * column or no holder. Dotted names go through a UDF holder, group holder or reference field.
     * For example, "udf_fields.udf_x" sorts on the dynamic field's column, while "site.name" sorts
     * through the referenced entity.
     */
    protected SortColumn getSortColumn(String fieldName, boolean isAscending, SelectQuery query) throws Exception {
        SortColumn sortCol = null;
        Field sortField = EntityFields.getFieldByAbsoluteName(entity, fieldName);
        if (sortField != null && sortField.getColumnName() != null) {
            int dotIndex = fieldName.indexOf('.');
            Field holder = EntityFields.getFieldByName(entity, fieldName.split("\\.")[0]);
            if (dotIndex != -1) {
                fieldName = fieldName.substring(dotIndex + 1);
                // The dynamic field's table is added to the query. When nothing follows the
                // dynamic field name, dotIndex is reset so the field's own column is used instead
                // of a reference path.
                if (holder.isUDFFieldHolder()) {
                    Field udfHolder = holder;
                    holder = UDFValueHandler.getDynamicField(udfHolder, fieldName.split("\\.")[0]);
                    UDFValueHandler.appendTableToQuery(query, udfHolder, holder,false);
                    addJoinToQuery(query, holder);
                    if (fieldName.contains(".")) {
                        fieldName = fieldName.substring(fieldName.indexOf('.') + 1);
                    } else {
                        dotIndex = -1;
                    }
                } else if (holder.isGroupHolder()) {
                    // After resolving the grouped field, dotIndex is recomputed on the remainder,
                    // so only a further dot makes it a reference sort.
                    holder = EntityFields.getFieldFromGroup(entity, holder, fieldName.split("\\.")[0]);
                    if (fieldName.contains(".")) {
                        fieldName = fieldName.substring(fieldName.indexOf('.') + 1);
                    }
                    dotIndex = fieldName.indexOf('.');
                }
            } else {
                holder = EntityFields.getFieldByName(entity, fieldName);
            }
            if (holder == null) {
                return null;
            }
            EntityTableRelation tableRelation = EntityMetaDataHolder.getEntityTableRelation(entity);
            // When the entity's identifier is not in its first table, the holder's table is joined
            // through the dynamic table join helper. This does not apply to dynamic fields.
            if (!holder.isDynamicField() && tableRelation != null && !tableRelation.isIdNotInFirst()) {
                DynamicTableJoinUtil.addJoinToSelectQuery(query, entity, Collections.singletonList(holder));
            }
            if (holder.getRefEntity() != null && dotIndex != -1) {
                sortCol = getSortColumnForRefField(holder, fieldName, query, isAscending);
            } else {
                Column col = getFieldColumn(entity, holder, holder.getTableName(), holder.getColumnName());
                sortCol = new SortColumn(col, isAscending);
                String refTable = sortCol.getTableAlias();
                List<Table> selTableList = query.getTableList();
                // The sort column's table is added by foreign key when it is still missing;
                // without a key, the query is left unchanged.
                if (!selTableList.contains(Table.getTable(refTable))) {
                    ForeignKeyDefinition fkDefn = getSuitableFK(selTableList, refTable);
                    if (fkDefn != null) {
                        QueryConstructor.addJoin(query, refTable, fkDefn, true);
                    }
                }
            }
            if (sortCol != null) {
                sortCol.setAscending(isAscending);
            }
            return sortCol;
        }
        return null;
    }

    protected Column getFieldColumn(Entity entity, Field field, String tabAlias, String colAlias) throws Exception {
        return Column.getColumn(tabAlias, field.getColumnName(), colAlias);

    }

    /**
     * Chooses the sort in priority order: a single sort field that resolves to a real column, then
     * the sort_fields array with order defaulting to "asc", then, for allowed-value lists only,
     * the entity's default sort field or "name".
     */
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception{
        String sortField = input.getSortField();
        JSONArray sortFields = input.getSortFields();
        List<SortColumn> sortColList = new LinkedList();
        if (sortField != null) {
            Field fieldByName = EntityFields.getFieldByAbsoluteName(entity, sortField);
            if (fieldByName != null && !fieldByName.isDummyColumn()) {
                sortColList.add(getSortColumn(sortField, input.isAscending(), query));
            }
            input.setAscending(input.isAscending());
        } else if (sortFields != null && sortFields.length() > 0) {
            for (int i = 0; i < sortFields.length(); i++) {
                JSONObject sortFieldJSON = sortFields.getJSONObject(i);
                String fieldName = sortFieldJSON.getString("field");
                String order = sortFieldJSON.optString("order");
                if (order == null || order.equals("")) {
                    order = "asc";
                }
                sortColList.add(getSortColumn(fieldName, "asc".equalsIgnoreCase(order), query));
            }
        } else if (input.getAllowedValuesInfo() != null) {
            Field field = entity.getDefaultSortField() != null ? entity.getDefaultSortField() : EntityFields.getFieldByName(entity, "name");
            if (field != null && !field.isDummyColumn() && field.getColumnName() != null) { //defining a sort field for allowed values
                Field refField = input.getAllowedValuesInfo().getReferringField();
                boolean isAscending = input.isAscending();
                // A dynamic referring field sets the direction only when the entity has no default
                // sort field of its own.
                if (refField.isDynamicField() && entity.getDefaultSortField() == null) {
                    isAscending = ((DynamicField) refField).isAscending();
                }
                // Only non-internal sort fields are written back to the input, so an internal
                // field is used for ordering without being reported.
                if (!field.isInternal()) {
                    input.setSortField(field.getName());
                    input.setAscending(isAscending);
                }
                sortColList.add(getSortColumn(field.getName(), isAscending, query));
            }
        }
        query.addSortColumns(sortColList);
    }

    /**
     * When oneExtraRow is set, the limit is one more than the requested row count. For example,
     * start 1 and 10 rows give Range(1, 11).
     */
    protected Range getRange(ListInfo input, boolean oneExtraRow) {
        
        int from = input.getStartIndex();
        int limit = input.getRowCount();
        if(oneExtraRow) limit++;
        return new Range(from, limit);
    }
    
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj){
        
    }    
    
    /**
     * Counts by the identifier column of the entity.
     */
    protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
        Field idField = EntityFields.getIdentifierField(entity);
        Column pkcol = Column.getColumn(idField.getTableName(), idField.getColumnName());
        return getTotalCount(sq, pkcol);
    }

    /**
     * Changes the given query in place: its select and sort columns are removed, a count of pkcol
     * is selected, the range is cleared and missing joins are added. Callers must not reuse the
     * query for listing afterwards. Failures are logged and become SDPAPIException 4004.
     */
    protected long getTotalCount(SelectQuery sq, Column pkcol) throws SDPAPIException{
        List<Column> cols = sq.getSelectColumns();
        for (Column column : cols) {
            sq.removeSelectColumn(column);
        }
        List<SortColumn> sortCols = sq.getSortColumns();
        for (SortColumn sortCol : sortCols) {
            sq.removeSortColumn(sortCol);
        }
        sq.addSelectColumn(pkcol.count());
        sq.setRange(null);
        try {
            addMissingJoins(sq);
            return DButilities.getInstance().executeAndGetCountFromDB(sq, 1);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
    }

    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception{
        return info;
    }
    
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob,boolean forListView) throws Exception {
        return getLinks(eid, apiRequest, eob, forListView, null);
    }

    /**
     * Returns true when writing is allowed. When rules exist for the HTTP method, a record is
     * protected only if every rule holds for it. Without rules, legacy criteria objects block the
     * operation when the record's value equals, or for "!=" differs from, the configured value.
     * Without a bean, the legacy check allows the write.
     */
    protected boolean checkWriteProtection(EntityBeanObject eob, EntityOperation operation) throws Exception{
        List<Rule> writeProtectRules = entity.getWriteProtectRules(operation.getHttpMethod());
        if(writeProtectRules != null && !writeProtectRules.isEmpty()){
            boolean valid = true;
            if(eob != null) {
                EntityDOHolder holder = new EntityDOHolder(entity, null, eob);
                for (Rule rule : writeProtectRules) {
                    // Evaluation short-circuits: once one rule fails, the remaining rules are not
                    // evaluated and the record is writable.
                    valid = valid && rule.eval(holder);
                }
                return !valid;
            }
            return valid;
        }
        JSONArray criteria = entity.getWriteProjectCriteriaAsJSONArray();
        if(eob != null && criteria != null){
            for(int i=0; i<criteria.length(); i++){
                if(criteria.get(i) instanceof JSONObject) {
                    JSONObject critobj = criteria.getJSONObject(i);
                    if(critobj.has("field")) {
                        Object value = critobj.get("value");
                        String fieldName = critobj.getString("field");
                        String operator = critobj.getString("operator");
                        String operationName = critobj.optString("operation");
                        // A legacy criterion applies only to the operation matching its
                        // "operation" entry. Its value is converted by the field type, and null is
                        // compared as JSONObject.NULL.
                        if(operation == EntityOperation.getOperationForMethod(operationName)) {
                            Field field = EntityFields.getFieldByName(entity, fieldName);
                            if (field.getType() != null) {
                                value = FieldTypes.valueOf(field, value);
                            }
                            if(value == null){
                                value = JSONObject.NULL;
                            }
                            // A record with no value for the field never matches, whatever the
                            // operator.
                            if(eob != null && eob.opt(fieldName) != null) {
                                if("=".equals(operator) || "==".equals(operator)){
                                    if(value.equals(eob.opt(fieldName))){
                                        return false; //Restriction matched, so no permission
                                    }
                                }else if("!=".equals(operator)){
                                    if(!value.equals(eob.opt(fieldName))){
                                        return false; //Restriction matched, so no permission
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * When this entity is attachment, an add link replaces the last path segment with "_uploads".
     * For example, "/a/b/attachments" becomes "/a/b/_uploads". Every other case uses the shared
     * operation path rules.
     */
    private String getPathForOpertion(String prefixPath, String operation){
        if(operation.equals("add") && entity.getName().equals("attachment")){
            return prefixPath.substring(0, prefixPath.lastIndexOf("/")) + "/_uploads";
        }
        return Operation.getPathForOpertion(prefixPath, operation);
    }

    /**
     * Only edit links carry field names. They list the entity's non-editable fields that are still
     * permitted for edition, so add links receive an empty array from the default.
     */
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper){
        if(oper.equals("edit")){
            List<Field> nonEditableFields = EntityFields.getNonEditableFields(entity);
            JSONArray fieldStr = new JSONArray();
            for(Field field: nonEditableFields){
                if(field.isPermittedForEdition()) {
                    fieldStr.put(field.getName());
                }
            }
            return fieldStr;
        }
        return new JSONArray();
    }

    protected JSONArray getNonEditableRecords(){
        return new JSONArray();
    }

    protected JSONArray getNonDeletableRecords(){
        return new JSONArray();
    }

    /**
     * Builds the links for a record, or for the list when eid is null. Each of the entity's
     * operations becomes a link when it is not excluded, fits record or list level, passes
     * authorization and write protection, and is authorized by the API interface. For record
     * detail views, standalone field links are added. Custom links come last.
     */
    protected JSONArray getLinks(Long eid,APIRequest apiRequest,EntityBeanObject eob,boolean forListView,List<String> includeList) throws Exception{
        List<String> excludeList=null;
        NavigationInfo navigationInfo=apiRequest.navigationInfo;
        // A trailing slash is removed so appended operation segments do not produce a double
        // slash.
        String path = APIFrameworkUtil.constructPath(navigationInfo,entity,eid,new String(),new String(),true);
        if (path != null && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        JSONArray operations=entity.getOperations();
        JSONArray links=new JSONArray();
        // Record links exclude get, get_list and add, and also exclude either the trash or restore
        // operations according to the record's trash state. List links exclude only get_list.
        if(eid!=null){
            excludeList=new ArrayList(Arrays.asList("get","get_list","add"));
            links.put(apiRequest.er.getLinkAsObject("self", path, EntityOperation.GET.getHttpMethod()));
            if (isTrashable()) {
                if (isTrashedInstance(eob)) {
                    excludeList.add("move_to_trash");
                    excludeList.add("trash");
                } else {
                    excludeList.add("restore_from_trash");
                    excludeList.add("restore");
                }
            }
        }
        else{
            excludeList=Arrays.asList("get_list");
        }
        for(int i=0;i<operations.length();i++){
            JSONObject oper=operations.getJSONObject(i);
            AuthInfo authInfo = AuthInfo.getAuthInfoForLinks(oper, entity,navigationInfo,eob);
            if(authInfo == null) continue;
            String name = oper.getString("name").toLowerCase();
            String method = oper.has("method")?oper.getString("method"):null;
            boolean without_id = oper.has("without_id") && oper.getBoolean("without_id");
            // Add, get_list and export are always list level. Edit and delete are list level only
            // when there is no record id.
            if(name.equals("add") || name.equals("get_list") || name.equals("export")  || (eid==null && (name.equals("edit") || name.equals("delete")))){
                without_id=true;
            }
            JSONArray roles=oper.optJSONArray("roles");
            EntityOperation operation = APIFrameworkUtil.getEntityOperationForAction(name, method);
            authInfo.operationName = name;
            authInfo.parentInfo=navigationInfo;
            authInfo.oldBean=eob;
            authInfo.referringField=navigationInfo!=null?navigationInfo.getRefField():null;
            // The request's operation and current bean are overwritten for each operation, so
            // authorization hooks see the link being checked. handleOperation restores the
            // operation afterwards.
            apiRequest.operation = operation;
            apiRequest.inputData.setCurrentBeanObject(eob);
            // Record-level operations appear only with an id, and list-level ones only without; an
            // include list, when given, further restricts links to the operations it names.
            if(!excludeList.contains(name) && (includeList == null || includeList.contains(name)) && !(without_id && eid!=null) && !(eid == null && !without_id) && !excludeLink(oper)){
                try{
                    if(isAuthorized(authInfo, roles, eob,apiRequest) && checkWriteProtection(eob,operation)){
                        ApiInterfaceUtil.getApiInterfaceImpl().authorizeOperation(apiRequest);
                        JSONObject linkObj = apiRequest.er.getLinkAsObject(name,getPathForOpertion(path, name), operation.getHttpMethod());
                        if("add".equals(name)){
                            linkObj.put("non_editable_fields", getNonEditableFields(eid, eob, name));
                        }
                        if("edit".equals(name)){
                            if(forListView){
                                linkObj.put("non_editable_records", getNonEditableRecords());
                            }
                            else{
                                linkObj.put("non_editable_fields", getNonEditableFields(eid, eob, name));
                            }
                        }
                        if("delete".equals(name) && forListView){
                            linkObj.put("non_deletable_records", getNonDeletableRecords());
                        }
                        links.put(linkObj);
                    }
                }catch(SDPAPIException ex){
                    // A failed authorization, code 4002, is expected for operations the user may
                    // not perform and is logged at FINER. Any other error is logged at SEVERE;
                    // either way the link is left out.
                    if(ex.getErrorCode()==4002){
                          LOGGER.log(Level.FINER,"ignoring authorisation exception for links");
                    }else{
                        LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
                    }
                }catch(Exception e){
                    LOGGER.log(Level.SEVERE,e.getMessage(),e);
                }
            }
        }
        if(eid!=null && !forListView){
            List<Field> fields=EntityFields.getFields(entity);
            for(Field field:fields){
                // With an include list, a field is skipped when its name is not listed, and an
                // attachment reference field is also skipped when "uploads" is listed.
                if(includeList != null && (!includeList.contains(field.getName()) ||
                        (field.getRefEntity() != null && field.getRefEntity().getName().equals("attachment") && includeList.contains("uploads")))) {
                    continue;
                }
                // A UDF holder contributes links for each of its dynamic fields as well as for
                // itself.
                if(field.isUDFFieldHolder()){
                    Map<String,Field> udfFieldMap = UDFValueHandler.getDynamicFields(field);
                    for(Field udfField: udfFieldMap.values()){
                        fillLinksForField(udfField, links, apiRequest, path, eid, eob);
                    }
                }
                fillLinksForField(field, links, apiRequest, path, eid, eob);
            }
        }
        addCustomLinks(eid, apiRequest, eob, forListView, includeList, links, path);
        return links;
    }

    /**
     * Default entities report no primary field.
     */
    public Field getPrimaryField(Entity entityObj) {
        return null;
    }

    /**
     * Adds links for a standalone reference field. For a handler of this class family, only the
     * referenced entity's get_list and add operations produce links, named after the field. For a
     * settings entity, any authorized operation does. Errors skip the field's remaining links,
     * with 4002 logged at FINER.
     */
    private void fillLinksForField(Field field,JSONArray links,APIRequest apiRequest,String path,Long eid,EntityBeanObject eob){
        Entity refEntity=field.getRefEntity();
        if(refEntity!=null && field.isStandaloneCRUD()){
            try {
                APIHandler eh = refEntity.getHandlerInstance();
                JSONArray operations=refEntity.getOperations();
                for(int i=0;i<operations.length();i++) {
                    JSONObject oper = operations.getJSONObject(i);
                    String name = oper.getString("name").toLowerCase();
                    String method = oper.has("method")?oper.getString("method"):null;
                    JSONArray roles=oper.optJSONArray("roles");
                    EntityOperation operation = APIFrameworkUtil.getEntityOperationForAction(name, method);
                    apiRequest.operation = operation;
                    AuthInfo authInfo =AuthInfo.getAuthInfoForLinks(field, oper,new NavigationInfo(entity,eid,field,apiRequest.navigationInfo));
                    if(authInfo == null) continue;
                    // The parent bean is set on the navigation info so the referenced handler's
                    // parent checks do not load the record again.
                    authInfo.parentInfo.setParentBean(eob);
                    if(eh instanceof AbstractEntityHandler) {
                        if (("get_list".equals(name) || "add".equals(name)) && ((AbstractEntityHandler) eh).isAuthorized(authInfo, roles, null, apiRequest)) {
                            // An add on an attachment field becomes "uploads" with the separator
                            // "/_", giving path + "/_uploads". A dynamic field is reached through
                            // its holder, for example path + "/udf_fields/udf_x".
                            boolean isAttachmentField = (FieldType.ATTACHMENT.equals(field.getFieldType()) || "attachment".equals(field.getRefEntityName())) && "add".equals(name);
                            String operationName = isAttachmentField ? "uploads" : field.getName();
                            String urlToken = operationName;
                            String seperator = "/";
                            if(!isAttachmentField && field.isDynamicField()){
                                Field holder=((DynamicField)field).getUdfHolder();
                                if(holder != null) {
                                    urlToken = holder.getName()+seperator+urlToken;
                                }
                            }
                            seperator += isAttachmentField ? "_" : "";
                            String spath = path + seperator+urlToken;
                            links.put(apiRequest.er.getLinkAsObject(operationName,getPathForOpertion(spath, name), operation.getHttpMethod()));
                        }
                    } else if(refEntity.getEntityType() == Entity.EntityType.SETTINGS){
                        if(((SettingsAPIHandler)eh).isAuthorized(authInfo, roles, apiRequest)) {
                            String operationName = field.getName();
                            String spath = path + "/"+operationName;
                            links.put(apiRequest.er.getLinkAsObject(operationName, getPathForOpertion(spath, name), operation.getHttpMethod()));
                        }
                    }
                }
            }catch(SDPAPIException ex){
                if(ex.getErrorCode()==4002){
                      LOGGER.log(Level.FINER,"ignoring authorisation exception for links");
                }else{
                    LOGGER.log(Level.SEVERE,ex.getMessage(),ex);
                }
            }catch(Exception e){
                LOGGER.log(Level.SEVERE,e.getMessage(),e);
            }
        }
    }
    
    /**
     * Default excludes no operation link.
     */
    protected boolean excludeLink(JSONObject oper){
        return false;
    }
    
    /**
     * Default adds no links. Subclasses append to links using the already trimmed path.
     */
    protected void addCustomLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList, JSONArray links, String path){
        
    }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException,Exception{
        if(apiRequest.convenienceOperationName.equals("_links")){
            Long[] ids = null;
            if(apiRequest.isBulkOperation()){
                ids = apiRequest.inputData.getEntityIDs();
            }else{
                // Without bulk ids, the single id may be null, which yields list-level links.
                ids = new Long[]{apiRequest.inputData.getEntityId()};
            }
            EntityMessages messages = null;
            // The bulk response is seeded with an empty array so it is an array response even
            // before any entry is set.
            boolean isBulk = ids.length > 1;
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links",isBulk);
            if (isBulk) {
                er.setData(new JSONObject[]{});
            }
            JSONObject params = apiRequest.inputData.getInputJSON();
            NavigationInfo originalNavInfo = apiRequest.navigationInfo;
            List<String> includeList = null;
            // The "operations_required" entries become the include list, restricting both
            // operation links and field links to the names given.
            if(params != null && !params.isNull("operations_required")){
                JSONArray opsRequired = params.optJSONArray("operations_required");
                includeList = new ArrayList<>();
                int len = opsRequired.length();
                for(int i=0; i<len; i++) {
                    includeList.add(String.valueOf(opsRequired.get(i)));
                }
            }
            for (Long entityID : ids) {
                JSONObject data = new JSONObject();
                EntityOperation originalOperation =  apiRequest.operation;
                try {
                    EntityBeanObject ebo = null;
                    messages = new EntityMessages();
                    if(entityID != null){
                        ebo = EntityBeanUtil.getTempObject(apiRequest.entity,entityID);
                        // HTML fields are not filled, since links do not need them.
                        ebo.setFillHtmlFields(false); //HTML fields are not needed for links.
                        messages.setEntityID(entityID);
                        data.put("id", String.valueOf(entityID));
                    }
                    apiRequest.navigationInfo = modifyNavigationInfo(entityID, originalNavInfo);
                    // The caller must be authorized for the "_links" operation on the entity
                    // itself before any individual link is checked.
                    AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity,apiRequest.operation, apiRequest.navigationInfo,apiRequest.convenienceOperationName,false);
                    if(!isAuthorized(authInfo, null,ebo,apiRequest)){
                        throw new SDPAPIException(4002);
                    }
                    JSONArray links =null;
                    if(entityID!= null) {
                         links= getLinks(entityID, apiRequest, ebo, false,includeList);
                    }
                    else {
                        links = getLinks(null, apiRequest, null, true, includeList);
                    }
                    // A record produces an object holding its id and links. The list level
                    // produces the links themselves as an array of objects.
                    if(links != null && entityID !=null) {
                        data.put("links", links);
                        er.setData(data);
                    }else if(links != null ) {
                        int len = links.length();
                        JSONObject objArr[] = new JSONObject[len];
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
                    LOGGER.log(Level.SEVERE,apiex.getMessage(),apiex);
                } finally {
                    er.addMessages(messages);
                    // The operation is restored after each id because getLinks overwrites it for
                    // every link it checks.
                    apiRequest.operation = originalOperation;
                }
            }
            return new APIResult(er);
        }
        throw new SDPAPIException(4007);
    }
    
    public abstract boolean isValidEntity(Long ids []) throws Exception;
    
     /**
      * For long, sequence_number and int fields, the value must be numeric and at most 19
      * characters, otherwise SDPAPIException 4001 names the field. For other fields, non-numeric
      * values get "*" and "?" escaped with a backslash; for example, "a*b?" becomes "a\*b\?".
      */
     protected String validateAndTransformSearchString(String value, Field field) throws SDPAPIException {
        boolean isNumeric = NumberUtils.isNumber(value);
        if (field.getType() != null && (field.getType().equals("long")
                || field.getType().equals("sequence_number")
                || field.getType().equals("int"))) {
            if (value.length() > 19) {
                throw new SDPAPIException(4001, field.getName());
            }
            if(!isNumeric) {
                throw new SDPAPIException(4001, field.getName());
            }
        } else {
            if(!isNumeric){
                if(value.contains("*")){
                   value = value.replaceAll("\\*","\\\\*");
                }
                if(value.contains("?")){
                    value = value.replaceAll("\\?","\\\\?");
                }
            }
        }
        return value;
    }
     
    /**
     * Default reports 0 as the highest stored sequence value.
     */
    public long getMaxSequenceValueInDB(Field sNoField){
        return 0L;
    }
     
    /**
     * Does nothing for a null field or a field of another entity. Parent fields go to the
     * parent-join hook, UDF and dynamic fields to UDFValueHandler, and other fields to the dynamic
     * join helper when allowed. Failing that, a missing table is joined by foreign key, and
     * nothing is joined when no key links it.
     */
    public void addJoinToQuery(SelectQuery selectQuery, Field field) throws Exception {
        if (field == null || !Objects.equals(entity, field.getEntity())) return;
        if (field.isParentField()) {
            addParentFieldJoinToQuery(selectQuery, (ParentField) field);
        } else if (field.isUDFFieldHolder() || field.isDynamicField()) {
            UDFValueHandler.addJoinToQuery(selectQuery, field);
        } else if (APIFrameworkUtil.isDynamicTableJoinAllowed(entity)) {
            DynamicTableJoinUtil.addJoinToSelectQuery(selectQuery, entity, Collections.singletonList(field));
        } else {
            List<Table> selTableList = selectQuery.getTableList();
            if (selTableList != null && !field.isDummyColumn() && !selTableList.contains(Table.getTable(field.getTableName()))) {
                ForeignKeyDefinition fkDefn = getSuitableFK(selTableList, field.getTableName());
                if (fkDefn != null) {
                    QueryConstructor.addJoin(selectQuery, field.getTableName(), fkDefn, true);
                }
            }
        }
    }

    /**
     * Default accepts any relationship without checks.
     */
    public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {

    }

    /**
     * Default adds no join for parent fields.
     */
    protected void addParentFieldJoinToQuery(SelectQuery selectQuery, ParentField parentField) throws Exception {

    }

    /**
     * Default sets no extra values on the row.
     */
    public void setAdditionalValuesInRow(Row row, Field field) {
    }

    /**
     * Checks that every child id is linked to the parent id in the reference field's relationship
     * table. It returns true when there is no table, or when that table is the parent's own table.
     * It returns false when the matching row count differs from the number of ids.
     */
    public boolean validateRelationshipWithParent(Entity parentEntity, Long parentEntityId,Field refField, Long[] childEntityIds) throws Exception {
        String tableName = refField.getTableName();
        String columnName = refField.getColumnName();
        if(tableName !=null) {
            Entity childEntity = refField.getRefEntity();
            Column column = Column.getColumn(tableName, columnName);
            SelectQuery sq = new SelectQueryImpl(refField.getTable());
            String parentTableName = EntityFields.getIdentifierField(parentEntity).getTableName();
            if (tableName.equals(parentTableName)) { // relationship table is same as parent table nothing to validate
                return true;
            }
            String parentColumnName;
            Criteria criteria = null;
            // The parent column is found in order: from a PreDefaultEntityHandler parent, which
            // also adds its scoping criteria; from the child's relationship field when the child
            // shares the parent's table; from the field's relational field; and finally from table
            // metadata. A child without a relationship field fails with SDPAPIException 4004.
            if (parentEntity.getHandlerInstance() instanceof PreDefaultEntityHandler) {
                PreDefaultEntityHandler handler = (PreDefaultEntityHandler) parentEntity.getHandlerInstance();
                parentColumnName = handler.getReferringColumnName(refField);
                criteria = handler.getScopingCriteriaForField(refField);
            } else if (childEntity != null && !childEntity.isDynamicEntity() && parentTableName.equals(childEntity.getIdentifierField().getTableName())) {
                Field relationshipField = EntityFields.getRelationshipField(childEntity, parentEntity);
                if (relationshipField == null) {
                    LOGGER.log(Level.SEVERE, "Relationship field is not found");
                    throw new SDPAPIException(4004);
                }
                parentColumnName = relationshipField.getColumnName();
            } else if (refField.getRelationalField() != null && refField.getRelationalField().getColumnName() != null) {
                parentColumnName = refField.getRelationalField().getColumnName();
            } else {
                parentColumnName = SDPMetaDataUtil.getReferringColumnName(parentTableName, tableName, parentEntity);
            }
            // The "attachments" field falls back to the column that refers to resources when no
            // parent column was found.
            if (parentColumnName == null && refField.getName().equals("attachments")) {
                parentColumnName = SDPMetaDataUtil.getColumnThatRefersResources(parentTableName, tableName);
            }
            Column parentColumn = Column.getColumn(tableName, parentColumnName);
            criteria = new Criteria(parentColumn, parentEntityId, QueryConstants.EQUAL).and(criteria);
            // Rows must match the parent id, any scoping criteria and one of the child ids.
            criteria = new Criteria(column, childEntityIds, QueryConstants.IN).and(criteria);
            sq.addSelectColumn(column);
            sq.addSelectColumn(parentColumn);
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(refField.getOrigTableName());
            PrimaryKeyDefinition pkDefinition = tableDefinition.getPrimaryKey();
            if (pkDefinition != null) {
                List<String> columnList = pkDefinition.getColumnList();
                if (columnList != null) {
                    // Other primary-key columns are also selected, so that each matching row in
                    // the table comes back as its own row.
                    for (String pkColumn : columnList) {
                        if (!pkColumn.equals(columnName) && !pkColumn.equals(parentColumnName)) {
                            sq.addSelectColumn(Column.getColumn(tableName, pkColumn));
                        }
                    }
                }
            }

            sq.setCriteria(criteria);
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            int size = dataObject.size(tableName);
            // The count must equal the array length exactly. For example, ids [4, 7] with only 4
            // linked gives 1 row against 2 ids, so false; a repeated id such as [4, 4] also fails,
            // since 4 matches one row.
            if (size != childEntityIds.length) {
                LOGGER.log(Level.SEVERE, "Row not present in relationship table {0}", tableName);
                return false;
            }
        }
        return true;
    }

    /**
     * Default leaves the data object unchanged when a reference value changes.
     */
    public void modifyReferEntityData(Field field, Object oldValue, Object newValue, DataObject dataObject) throws Exception {

    }
}
