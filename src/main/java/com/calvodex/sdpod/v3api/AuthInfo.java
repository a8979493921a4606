/*
 * Describes one authorization check: the target entity and operation, plus context such as parent
 * navigation, the previous bean and the referring field. Two factories build one from an operation
 * definition used for links. They return null when that operation is not published to the API. The
 * first targets the parent entity itself, and the second targets the entity a field refers to.
 * `isPublishApi` decides publication from entity or field flags. A "publish_api" setting under the
 * operation's "constraints" or "security" can then override that decision.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthInfo {
	public Entity originalEntity;
	public EntityOperation originalEntityOperation;
	public String operationName;
	public boolean isGetList=false;
	public boolean childOperation=false;
	public NavigationInfo parentInfo=null;
	public boolean checkParent=true;
	public EntityOperation parentOpertionToCheck=null;
	public EntityBeanObject oldBean=null;
	public Field referringField=null;
	/**
	 * Only the three-argument constructor sets this; both link factories pass true.
	 */
	private boolean fromLinks=false;
	@Deprecated
	public AuthInfo(Entity entity, EntityOperation operation) {
		this.originalEntity = entity;
		this.originalEntityOperation = operation;
	}

	public AuthInfo(Entity entity, EntityOperation operation, boolean fromLinks) {
		this.originalEntity = entity;
		this.originalEntityOperation = operation;
		this.fromLinks = fromLinks;
	}
	
	/**
	 * Chains to the two-argument constructor, so fromLinks stays false.
	 */
	public AuthInfo(Entity entity, EntityOperation operation, EntityBeanObject ebo) {
		this(entity, operation);
		this.oldBean = ebo;
	}

	@Override
	public String toString() {
		return "Original Entity: "+ originalEntity + ", original entity operation: "+ originalEntityOperation+", operation name: "+ operationName+ ", isGetList: "+ isGetList;
	}
	
	public boolean isFromLinks() {
		return fromLinks;
	}
	
	
	public static AuthInfo getAuthInfoForLinks(JSONObject operationObj, Entity parentEntity, NavigationInfo modifiedNavInfo, EntityBeanObject ebo) {
		
		if(! isPublishApi(null, operationObj, parentEntity)) {
			return null;
		}
		Operation operation = new Operation(operationObj);
		EntityOperation entityOperation = APIFrameworkUtil.getEntityOperationForAction(operation.getName(), operation.getMethod());
		AuthInfo authInfo = new AuthInfo(parentEntity, entityOperation, true);
		authInfo.operationName = operation.getName();
		// Only the exact name "get_list" counts as a list read.
		authInfo.isGetList = operation.getName().equals("get_list");
		authInfo.parentInfo = modifiedNavInfo;
		authInfo.oldBean = ebo;
		return authInfo;
	}

	/**
	 * `modifiedNavInfo` must be non-null because its parent entity is read first. This variant
	 * leaves oldBean null and checkParent true.
	 */
	public static AuthInfo getAuthInfoForLinks(Field refField, JSONObject operationObj,NavigationInfo modifiedNavInfo) {

		if(! isPublishApi(refField, operationObj, modifiedNavInfo.getParentEntity())) {
			return null;
		}
		Operation operation = new Operation(operationObj);
		EntityOperation entityOperation = APIFrameworkUtil.getEntityOperationForAction(operation.getName(), operation.getMethod());
		AuthInfo authInfo = new AuthInfo(refField.getRefEntity(), entityOperation, true);
		authInfo.operationName = operation.getName();
		authInfo.isGetList = operation.getName().equals("get_list");
		authInfo.parentInfo = modifiedNavInfo;
		return authInfo;
	}
	
	private static boolean isPublishApi(Field field, JSONObject oper, Entity entity) {
		boolean publishApi = false;
		if(field != null) {
			// A field whose sub-API is marked internal is rejected before the constraints are
			// read, so no "publish_api" override can publish it.
			if(field.isSubAPIMarkedInternal()) {
				return false;
			}
			publishApi = (field.getRefEntity() != null && field.getRefEntity().isAPIPublished()) || field.isSubAPIPublished();
			
		}
		else {
			// Without a field, the current navigation context's referring field decides. Here an
			// internal mark only sets the default, which the constraints below may still override.
			NavigationInfo navigationInfo = APIContext.getNavigationInfo();
			if(navigationInfo != null && navigationInfo.getRefField() != null) {
				publishApi =  !navigationInfo.getRefField().isSubAPIMarkedInternal() && (entity.isAPIPublished() || navigationInfo.getRefField().isSubAPIPublished()) ;
			}                                               
			else {
				publishApi = entity.isAPIPublished();
			}
		}
		
		if(oper.has("constraints") || oper.has("security")) {
			// When both keys are present, "constraints" wins over "security".
			Object obj = oper.has("constraints")?oper.get("constraints"):oper.get("security");
			if(obj instanceof JSONObject) {
				JSONObject jsonObj = (JSONObject) obj;
				// In object form, a missing "publish_api" keeps the value computed above.
				if(jsonObj.has("publish_api")) {
					publishApi = jsonObj.getBoolean("publish_api");
				}
				return publishApi;
			}
			else {
				// In array form, the first entry whose "constraint_name" is "publish_api",
				// ignoring case, decides. Any form other than an object or an array throws
				// `ClassCastException`.
				JSONArray constraintArray = (JSONArray) obj;
				if(constraintArray != null){
					int length = constraintArray.length();
					for(int i = 0; i< length; i++) {
						JSONObject constraint = constraintArray.getJSONObject(i);
						if("publish_api".equalsIgnoreCase(constraint.getString("constraint_name"))) {
							publishApi = constraint.getBoolean("constraint_value");
							break;
						}
					}
				}
			}
		}
		return publishApi;
	}
	
	
}
