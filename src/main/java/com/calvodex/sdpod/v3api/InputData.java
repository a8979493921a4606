/*
 * InputData parses an API request's input body into typed pieces that later handlers read: entity
 * ids, bean objects built from the JSON, list and export settings, include and exclude lists,
 * uploaded files and a few flags. For HTTP calls, constructInputData reads the request through
 * SecurityRequestWrapper and passes the parsed input_data and ids to the URI-based constructor,
 * which resolves the entity's singular and plural keys from the URI and builds beans under them.
 * The other constructors wrap JSON or ready-made beans for internal callers. Tracked beans record
 * which keys came from the caller's JSON. currentJSON and currentEntityID are filled only through
 * setters, except that the attachment constructor seeds currentEntityID.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.UploadedFileItem;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.exim.ExportInfo;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds one entity's input: either a single bean in jsonObject or several beans in
 * jsonArray, plus request-level options.
 */
public class InputData
{
	/**
	 * When set by the URI constructor, a single body object is expanded into one bean per id here.
	 */
	private Long [] entityIDs;
	private EntityBeanObject [] jsonArray;
	private EntityBeanObject jsonObject;
	private JSONObject inputJSON;
	private JSONObject listInfo;
	/**
	 * May hold either a plain ListInfo or an AggregateInfo, depending on which keys the input
	 * carried.
	 */
	public ListInfo listInfoObj;
	public ExportInfo exportInfo;
	private Entity entity;
	private Map params;
	/**
	 * Never assigned by the constructors; callers set this through setCurrentBeanObject.
	 */
	private EntityBeanObject currentJSON;
	private Long currentEntityID;
	
	Long entityId = null;
	String operationParam = null;
	/**
	 * Stays null for constructors that neither read the request nor receive files, so readers of
	 * getFileList must allow null.
	 */
	private List<UploadedFileItem> fileList = null;
	
	private List<String> include;
	
	private List<String> fieldsRequired;
	private List<String> excludedFields; 
	
	private boolean addRecentItem = false;
	
	public  boolean includeInactiveValue = false;
	
	private String contextParam;
	
	/**
	 * Builds InputData from a live request, where the body arrives as the input_data parameter and
	 * the id list as the ids parameter.
	 */
	public static InputData constructInputData(URIParseResult uri, HttpServletRequest request, boolean isJson) throws Exception {
		SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
		JSONObject inputJSON = null;
		Map params = wrapper.getParameterMap();
	    // A body under input_data is accepted only on JSON requests; otherwise SDPAPIException
	    // 4013 is thrown before anything is parsed.
	    if (params.containsKey("input_data")) {
	    	if(!isJson){
	    		throw new SDPAPIException(4013);
	    	}
	    	inputJSON = wrapper.getJSONObjectParameter("input_data");
	    }
		InputData data = new InputData(inputJSON, uri, request.getParameter("ids"), params);
		// On this path fileList is always a non-null list, empty when the request carries no
		// files.
		data.fileList = new ArrayList<>();
		if (wrapper.isMultipartRequest()) {
			data.fileList.addAll(wrapper.getMultipartFiles());
		}
		// A file imported from input_stream is appended after any multipart files, so it ends up
		// last in the list.
		if (wrapper.getURLObject("input_stream")!=null) {
			UploadedFileItem item = (UploadedFileItem) ((SecurityRequestWrapper) request).getURLObject("input_stream").getImportedDataAsFile();
			if(item!=null) {
				data.fileList.add(item);
			}
		}
		return data;
	}

	/**
	 * Parses the request body against the entity and navigation taken from the URI; ids are parsed
	 * even when there is no body.
	 */
	public InputData(JSONObject input, URIParseResult uriResult, String ids, Map params) throws Exception
	{
		this.inputJSON = input;
		this.entity = uriResult.entity;
		this.entityId = uriResult.entityId;
		this.operationParam = uriResult.convenienceOperationParam;
		this.params = params;
		
		if (ids != null)
		{
			// Ids are comma separated and trimmed, so "12, 15" gives [12, 15]; a non-numeric token
			// makes Long.parseLong throw NumberFormatException.
			String[] idsArr = ids.split(",");
			int len = idsArr.length;
			entityIDs = new Long[len];
			for (int i=0; i<len; i++)
			{
				entityIDs[i] = Long.parseLong(idsArr[i].trim());
			}
		}
		
		// With no body, only the entity, id, operation parameter, params and ids are set; include,
		// list info and the beans stay null.
		if (input == null) {
			return;
		}
		
		//Input parsing is skipped for settings entities that are not row based
		if(uriResult.entity instanceof SettingsEntity && !((SettingsEntity)uriResult.entity).isRowBasedSettings())
		{
			return;
		}

		/*
		 * If entityName is not null and entity in the URI also need to be given in the input.
		 * If entityName is null then the entityName is obtained from the last navigation in the URI(e.g: requests in task).
		 */
		String singularName = null;
		String pluralName = null;
		// Without navigation, an entity with paths takes its plural key from the first URI token
		// and derives the singular key from it; otherwise the entity's own names are used. With
		// navigation, the reference field's names are used instead.
		if(uriResult.navigationInfo == null)
		{
			if(entity != null)
			{
				if(entity.getPaths() != null)
				{
					String firstToken = uriResult.firstTokenInPath;
					pluralName = firstToken;
					singularName = APIFrameworkUtil.getConvertedSingularName(pluralName);
				}
				else
				{
					singularName = entity.getName();
					pluralName = entity.getPluralName();
				}
			}
		}
		else	//requests_template_fields,direct lookup childs,task(nav on list)
		{
			Field field = uriResult.navigationInfo.getRefField();
			if(field != null)
			{
				singularName = field.getSingularFieldName();
				pluralName = field.getName();
			}
		}
		
		if(singularName != null && input.has(singularName))
		{
			if(entity != null)
			{
				// With ids present, the single body object is applied to every id, so ids 3,7 with
				// one object give two beans with the same values.
				if(entityIDs != null)	//bulk update&delete using ids
				{
					JSONObject inputObj = input.getJSONObject(singularName);
					int idsLen = entityIDs.length;
					jsonArray = new EntityBeanObject[idsLen];
					String keysInInput[] = JSONObject.getNames(inputObj);
					for(int i=0; i<idsLen; i++)
					{
						// Builds a separate top-level object from the same keys for each id, so
						// each bean is merged from its own object.
						JSONObject copiedJSON = new JSONObject(inputObj, keysInInput);//pass inside each for loop
						jsonArray[i] = getTrackedEntityBeanObject(copiedJSON, entity, uriResult.navigationInfo);
					}
				}
				else if(input.get(singularName) instanceof JSONArray)
				{
					JSONArray inputObj = input.getJSONArray(singularName);
					jsonArray = new EntityBeanObject[inputObj.length()];
					for(int i=0; i<inputObj.length(); i++)
					{
						jsonArray[i] = getTrackedEntityBeanObject(inputObj.getJSONObject(i), entity, uriResult.navigationInfo);
					}
				}
				else
				{
					JSONObject inputObj = input.getJSONObject(singularName);
					jsonObject = getTrackedEntityBeanObject(inputObj, entity, uriResult.navigationInfo);
				}
			}
		}
		else
		{
			// Fallback when the singular key is absent: an array under the plural key. With a null
			// entity the slots are left null.
			JSONArray arr = input.optJSONArray(pluralName);
			if (arr != null)
			{
				int len = arr.length();
				jsonArray = new EntityBeanObject[len];
				for (int i=0; i<len; i++)
				{
					if (entity != null)
					{
						jsonArray[i] = getTrackedEntityBeanObject(arr.getJSONObject(i), entity, uriResult.navigationInfo);
					}
				}
			}
		}
		if (input.has("export_info"))
		{
			exportInfo = new ExportInfo(input.getJSONObject("export_info"));
		}
		if(input.has("list_info"))
		{
			listInfo = input.getJSONObject("list_info");
			// History calls build ListInfo with a null entity so that system fields are returned.
			if("history".equals(uriResult.convenienceOperationName)) {	//Removing module name for history APIs to return system fields   
				listInfoObj = new ListInfo(null, listInfo, uriResult);
			}else {
				listInfoObj = new ListInfo(entity, listInfo, uriResult);
			}
		}
		// Runs after list_info, so an aggregate request replaces any ListInfo built above.
		if(input.has("aggregated_on") || input.has("timespan")) { 
			//Aggregate queries use the whole input as list info
			listInfo = input;
			listInfoObj = new AggregateInfo(listInfo);
		}
		if (input.has("include"))
		{
			this.include = new ArrayList<String>();
			JSONArray includeArr = input.getJSONArray("include");
			int len = includeArr.length();
			for (int i=0; i<len; i++)
			{
				include.add(includeArr.getString(i));
			}
		}
		if (input.has("exclude_fields"))
		{
			this.excludedFields = new ArrayList<String>();
			JSONArray excludedArr = input.getJSONArray("exclude_fields");
			int len = excludedArr.length();
			for (int i=0; i<len; i++)
			{
				excludedFields.add(excludedArr.getString(i));
			}
		}
		if (input.has("fields_required"))
		{
			// inputJSON equals input here, so this reads the same body.
			JSONArray columns = inputJSON.getJSONArray("fields_required");
			int length = columns.length();
			fieldsRequired = new ArrayList<String>();
			for (int i=0; i<length; i++)
			{
				// Duplicates are dropped while the first-seen order is kept, so ["a","b","a"]
				// becomes ["a","b"].
				if (!fieldsRequired.contains(columns.getString(i)))
				{
					fieldsRequired.add(columns.getString(i));
				}
			}
			// Without list_info, a default page of start 1 and 10 rows is created so the required
			// fields have a ListInfo to attach to.
			if (listInfoObj == null)
			{
				JSONObject listInfoJSON = new JSONObject();
				listInfoJSON.put("start_index", "1");
				listInfoJSON.put("row_count", "10");
				listInfoObj = new ListInfo(entity, listInfoJSON);
			}
			listInfoObj.setFieldsRequired(fieldsRequired);
		}
		if(input.has("add_recent_item"))
		{
			addRecentItem = input.optBoolean("add_recent_item");
		}
		if(input.has("include_inactive_value"))
		{
			includeInactiveValue = input.optBoolean("include_inactive_value");
		}
		
		if(inputJSON.has("for"))
		{
			contextParam = inputJSON.getString("for");
		}
		
	}
	
	/**
	 * Used for attachment uploads: params is replaced by a single addtoattachment entry, and no
	 * beans are built from the JSON.
	 */
	public InputData(JSONObject inputJSON, Entity entity, Long entityId, HttpServletRequest request, String addToAttachment) throws Exception
	{
		this.inputJSON = inputJSON;
		this.entityId = entityId;
		this.entity = entity;	
		this.currentEntityID = entityId;
		
		params = new HashMap();
		params.put("addtoattachment", new String[]{addToAttachment});
		
		SecurityRequestWrapper wrapper = SecurityRequestWrapper.getInstance(request);
		// fileList is set only for multipart requests and otherwise stays null.
		if (wrapper.isMultipartRequest()) {
			fileList = wrapper.getMultipartFiles();
		}
	}
	
	/*
	 * Contructor used by custom operations that have parent info.
	 * e.g ->  POST request/{id}/assets;
	 * 		   POST tasks/{id}/sub_tasks/{id}/asset (likewise parent info and entity parent class are different)
	 */
	public InputData(JSONObject inputJSON, NavigationInfo navigationInfo, Entity entity, Long entityId, boolean trackInputKeys) throws Exception
	{
		
		// inputJSON is stored wrapped under the entity name, or under the reference field's
		// singular name when navigating; with navigation but no reference field it stays null.
		Field referenceField = null;
		if(navigationInfo == null)
		{
			this.inputJSON = new JSONObject().put(entity.getName(), inputJSON);
		}
		else
		{
			referenceField = navigationInfo.getRefField();
			if(referenceField != null)
			{
				this.inputJSON = new JSONObject().put(referenceField.getSingularFieldName(), inputJSON);
			}
		}
		
		this.entity = entity;
		this.entityId = entityId;
		JSONObject objForBean = null;
		// Input already wrapped as {"<entity name>": {...}} with that key alone is unwrapped to
		// the inner object; anything else is used whole as the bean source.
		if(inputJSON != null && inputJSON.length() == 1 && inputJSON.has(entity.getName()))
		{
			objForBean = inputJSON.optJSONObject(entity.getName());
		}
		else if(navigationInfo != null && referenceField != null && inputJSON != null && inputJSON.length() == 1 && inputJSON.has(referenceField.getSingularFieldName()))
		{
			objForBean = inputJSON.optJSONObject(referenceField.getSingularFieldName());
		}
		else
		{
			objForBean = inputJSON;
		}
		// Tracked beans record the user-given keys; untracked ones come straight from
		// EntityBeanObject.getNewBeanObject.
		if(!trackInputKeys)
		{
			this.jsonObject = EntityBeanObject.getNewBeanObject(entity, objForBean);
		}
		else
		{
			this.jsonObject = getTrackedEntityBeanObject(objForBean, entity);
		}
	}
	
	/**
	 * Builds one bean per array element and leaves inputJSON unset; each element is unwrapped when
	 * its only key is the entity name.
	 */
	public InputData(JSONArray arr, Entity entity, Long[] entityId, boolean trackInputKeys) throws Exception
	{
		this.entity = entity;
		this.entityIDs = entityId;
		if (arr != null)
		{
			int len = arr.length();
			jsonArray = new EntityBeanObject[len];
			for (int i=0; i<len; i++)
			{
				if (entity != null)
				{
					JSONObject object = arr.getJSONObject(i);
					JSONObject objForBean = null;
					if(object != null && object.length() == 1 && object.has(entity.getName()))
					{
						objForBean = object.optJSONObject(entity.getName());
					}
					else
					{
						objForBean = object;
					}
					if(!trackInputKeys)
					{
						// The untracked path here builds through entity.getBeanObject, whereas the
						// single-object constructors use EntityBeanObject.getNewBeanObject.
						this.jsonArray[i] = entity.getBeanObject(objForBean);
					}
					else
					{
						this.jsonArray[i] = getTrackedEntityBeanObject(objForBean, entity);
					}
				}
			}
		}
	}

	public InputData(JSONObject obj, Entity entity, Long[] entityIds, boolean trackInputKeys) throws Exception
	{
		this(obj, null, entity, entityIds, trackInputKeys);
	}
	
	/**
	 * Bulk variant: one bean per id, each built from a copy of obj. A null entityIds throws
	 * NullPointerException at its length.
	 */
	public InputData (JSONObject obj, NavigationInfo navigationInfo, Entity entity, Long [] entityIds, boolean trackInputKeys) throws Exception
	{
		this.entity = entity;
		this.entityIDs = entityIds;
		int len = entityIds.length;
		jsonArray = new EntityBeanObject[len];
		String keysInInput[] = JSONObject.getNames(obj);
		for (int i=0; i<len; i++)
		{
			JSONObject inputJSON = new JSONObject(obj, keysInInput);
			JSONObject objForBean = null;
			Field referenceField = null;
			if(navigationInfo == null)
			{
				// Reassigned on every pass, so inputJSON ends up wrapping the copy made for the
				// last id.
				this.inputJSON = new JSONObject().put(entity.getName(), inputJSON);
			}
			else
			{
				referenceField = navigationInfo.getRefField();
				if(referenceField != null) {
					this.inputJSON = new JSONObject().put(referenceField.getSingularFieldName(), inputJSON);
				}
			}
			// The inputJSON tested here is the per-id copy declared in the loop, which hides the
			// field of the same name.
			if(inputJSON.length() == 1 && inputJSON.has(entity.getName()))
			{
				objForBean = inputJSON.optJSONObject(entity.getName());
			}
			else if(navigationInfo != null && referenceField != null && inputJSON != null && inputJSON.length() == 1 && inputJSON.has(referenceField.getSingularFieldName()))
			{
				objForBean = inputJSON.optJSONObject(referenceField.getSingularFieldName());
			}
			else
			{
				objForBean = inputJSON;
			}
			if(!trackInputKeys)
			{
				jsonArray[i] = EntityBeanObject.getNewBeanObject(entity, objForBean);
			}
			else
			{
				jsonArray[i] = getTrackedEntityBeanObject(objForBean, entity);
			}
		}
	}
	
	/**
	 * Wraps an existing bean under the entity name so getInputJSON returns the same shape that the
	 * JSON constructors build.
	 */
	public InputData (EntityBeanObject beanObj, Entity entity, Long entityID, boolean trackInputKeys) throws Exception
	{
		this.entity = entity;
		this.entityId = entityID;
		this.inputJSON = new JSONObject().put(entity.getName(), beanObj);
		this.jsonObject = beanObj;
	}
	
	/**
	 * beanArr is used as is and also listed under the entity name in inputJSON; a null array
	 * throws NullPointerException in the loop.
	 */
	public InputData (EntityBeanObject[] beanArr, Entity entity, Long[] entityIDs, boolean trackInputKeys) throws Exception
	{
		this.entity = entity;
		this.entityIDs = entityIDs;
		JSONArray tempArr = new JSONArray();
		for(EntityBeanObject beanObj : beanArr)
		{
			tempArr.put(beanObj);
		}
		this.inputJSON = new JSONObject().put(entity.getName(), tempArr);
		this.jsonArray = beanArr;
	}
	
	public InputData(JSONObject inputJSON, Entity entity, Long entityId) throws Exception
	{
		this(inputJSON, null, entity, entityId, false);
	}
	
	public InputData(JSONArray arr,Entity entity,Long[] entityId) throws Exception
	{
		this(arr,entity, entityId, false);
	}
	
	public InputData(Entity entity,JSONObject listinfo) throws SDPAPIException
	{
		this.entity = entity;
		this.listInfo = listinfo;
		if(listinfo != null)
		{
			this.listInfoObj = new ListInfo(entity, listinfo);
		}
	}
	
	public InputData(Entity entity,ListInfo listinfo)
	{
		this.entity = entity;
		this.listInfoObj = listinfo;
	}
	
	public InputData(Entity entity,ListInfo listinfo,ExportInfo exportInfo)
	{
		this.entity = entity;
		this.listInfoObj = listinfo;
		this.exportInfo = exportInfo;
	}
	
	public InputData(Entity entity) 
	{
		this.entity = entity;
	}
	
	public InputData(JSONObject inputJSON, Entity entity) 
	{
		this.inputJSON = inputJSON;
		this.entity = entity;
	}
	
	
	public static InputData getInputDataForCustomOperation(JSONObject inputJSON, Entity entity, Long entityID) throws Exception 
	{
		return getInputDataForCustomOperation(inputJSON, null, entity, entityID);
	}
	
	/**
	 * After construction, inputJSON is replaced by a re-parsed copy of the wrapped body, so
	 * getInputJSON returns the unwrapped object, not the wrapper.
	 */
	public static InputData getInputDataForCustomOperation(JSONObject inputJSON, NavigationInfo navigationInfo, Entity entity, Long [] entityIds, Boolean trackKeys) throws Exception 
	{
 		InputData inputData = new InputData(inputJSON, navigationInfo, entity, entityIds, trackKeys);
		if (inputJSON != null && inputJSON != JSONObject.NULL) {
			if (navigationInfo == null) {
				inputData.inputJSON = new JSONObject(inputData.inputJSON.optJSONObject(entity.getName()).toString());
			} else {
				Field field = navigationInfo.getRefField();
				if (field != null) {
					inputData.inputJSON = new JSONObject(inputData.inputJSON.optJSONObject(field.getSingularFieldName()).toString());
				}
			}
		}
		return inputData;
	}
	/**
	 * Single-id custom operation: besides unwrapping inputJSON, it reads include, exclude_fields,
	 * list_info, for and include_inactive_value from the top level of the raw input.
	 */
	public static InputData getInputDataForCustomOperation(JSONObject inputJSON, NavigationInfo navInfo, Entity entity, Long entityID) throws Exception 
	{
		InputData inputData = new InputData(inputJSON, navInfo, entity, entityID, false);
		if (inputJSON != null && inputJSON != JSONObject.NULL) 
		{
			if (navInfo == null) {
				inputData.inputJSON = new JSONObject(inputData.inputJSON.optJSONObject(entity.getName()).toString());
			} else {
				Field field = navInfo.getRefField();
				if (field != null) {
					inputData.inputJSON = new JSONObject(inputData.inputJSON.optJSONObject(field.getSingularFieldName()).toString());
				}
			}
			if (inputJSON.has("include"))
			{
				inputData.include = new ArrayList<String>();
				JSONArray includeArr = inputJSON.getJSONArray("include");
				int len = includeArr.length();
				for (int i=0; i<len; i++)
				{
					inputData.include.add(includeArr.getString(i));
				}
			}
			if (inputJSON.has("exclude_fields"))
			{
				inputData.excludedFields = new ArrayList<String>();
				JSONArray excludedArr = inputJSON.getJSONArray("exclude_fields");
				int len = excludedArr.length();
				for (int i=0; i<len; i++)
				{
					inputData.excludedFields.add(excludedArr.getString(i));
				}
			}
			if(inputJSON.has("list_info"))
			{
				inputData.listInfo = inputJSON.getJSONObject("list_info");
				inputData.listInfoObj = new ListInfo(entity, inputData.listInfo);
			}
			
			if(inputJSON.has("for"))
			{
				inputData.contextParam = inputJSON.getString("for");
			}
			
			if(inputJSON.has("include_inactive_value"))
			{
				// Uses getBoolean, which throws JSONException for a non-boolean value, whereas the
				// URI constructor uses optBoolean and falls back to false.
				inputData.includeInactiveValue = inputJSON.getBoolean("include_inactive_value");
			}
		}
		return inputData;
	}
	
	public Long[] getEntityIDs()
	{
		return entityIDs;
	}
	
	public EntityBeanObject[] getBeanObjectArrayInInput()
	{
		return jsonArray;
	}
	
	public EntityBeanObject getBeanObjectInInput()
	{
		return jsonObject;
	}
	
	public EntityBeanObject getCurrentBeanObject()
	{
		return currentJSON;
	}
	
	public void setCurrentBeanObject(EntityBeanObject jobj)
	{
		currentJSON = jobj;
	}
	
	public Long getCurrentEntityID()
	{
		return currentEntityID;
	}
	
	public void setCurrentEntityID(Long id)
	{
		currentEntityID = id;
	}
	
	public JSONObject getInputJSON()
	{
		return inputJSON;
	}
	
	public JSONObject getListInfoJSON()
	{
		return listInfo;
	}
	
	public ListInfo getListInfo()
	{
		return listInfoObj;
	}
	
	public Long getEntityId()
	{
		return entityId;
	}
	
	public Entity getEntity() {
		return entity;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}
	
	public void setEntityIds(Long [] ids) {
		this.entityIDs = ids;
	}
	
	public void setFileList(List<UploadedFileItem> fileList) {
		this.fileList = fileList;
	}
	
	public List<UploadedFileItem> getFileList() {
		return this.fileList;
	}
	
	public String getOperationParam()
	{
		return operationParam;
	}
	
	public Map getParams() {
		return params;
	}

	public List<String> getInclude() {
		return include;
	}

	public List<String> getExcludedFields() {
		return excludedFields;
	}
	
	public void setExcludedFields(List<String> excludedField) {
		this.excludedFields = excludedField;
	}
	
	/**
	 * True when the parsed include list holds the key exactly, or when the first include request
	 * parameter contains it as a substring: a parameter "permissions,links" matches the key
	 * "links".
	 */
	public boolean isKeyInInclude(String key)
	{
		if (include != null)
		{
			if (include.contains(key))
			{
				return true;
			}
		}
		if (params != null)
		{
			// Servlet parameter maps hold String arrays, and only the first value is checked.
			String[] includeArr = (String[]) params.get("include");
			if (includeArr != null && includeArr.length > 0)
			{
				String includeStr = includeArr[0];
				if (includeStr != null)
				{
					if (includeStr.contains(key))
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public boolean isPermissionsNeeded()
	{
		return isKeyInInclude("permissions");
	}
	
	public boolean isAllowedValuesNeeded()
	{
		return isKeyInInclude("allowed_values");
	}
	
	public boolean isHateoasNeeded()
	{
		return isKeyInInclude("links");
	}
	
	public boolean isMetaInfoNeeded()
	{
		return isKeyInInclude("meta_info");
	}
	
	/**
	 * Tracking is switched on only around merge, so the recorded keys are those present in obj and
	 * not any values set on the bean later.
	 */
	private EntityBeanObject getTrackedEntityBeanObject(JSONObject obj, Entity entity) throws Exception
	{
		EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(entity);
		ebo.trackUserGivenJSONKeys(true);
		ebo.merge(obj);
		ebo.trackUserGivenJSONKeys(false);
		return ebo;
	}
	
	/**
	 * Also attaches the navigation info, so beans built under a parent URI keep that context.
	 */
	private EntityBeanObject getTrackedEntityBeanObject(JSONObject obj, Entity entity, NavigationInfo parentInfo) throws Exception
	{
		EntityBeanObject ebo = getTrackedEntityBeanObject(obj, entity);
		ebo.setParentInfo(parentInfo);
		return ebo;
	}
	
	/**
	 * A non-empty array takes precedence; the single bean is used only when the array is null or
	 * empty. Null slots left in the array would throw NullPointerException.
	 */
	public void setParentInfoForBeanObjects(NavigationInfo parentInfo) throws Exception
	{
		if(jsonArray != null && jsonArray.length > 0)
		{
			for(EntityBeanObject ebo : jsonArray)
			{
				ebo.setParentInfo(parentInfo);
			}
		}
		else if(jsonObject != JSONObject.NULL && jsonObject != null)
		{
			jsonObject.setParentInfo(parentInfo);
		}
	}

	public void setEntityIDs(Long[] entityIDs) {
		this.entityIDs = entityIDs;
	}

	public void setEntityBeanObject(EntityBeanObject obj) {
		this.jsonObject = obj;
	}
	
	public void setEntityBeanObjects(EntityBeanObject[] arr) {
		this.jsonArray = arr;
	}
	
	public void setListInfo(ListInfo listInfo) {
		this.listInfoObj = listInfo;
	}

	public void setParams(Map params) {
		this.params = params;
	}

	public void setInclude(List<String> include) {
		this.include = include;
	}
	
	/**
	 * False unless the URI constructor found add_recent_item in the body.
	 */
	public boolean isAddRecentItemEnabled()
	{
		return addRecentItem;
	}
	
	public boolean isIncludeInactiveValueEnabled()
	{
		return includeInactiveValue;
	}
	
	public String getContextParam()
	{
		return contextParam;
	}
}
