/*
 * Holds the pieces parsed from an API URI: entity, id, convenience operation and parameter, and
 * the chain of parent navigation. toURIString rebuilds a path from them, walking NavigationInfo
 * from the outermost parent inward. clone gives the copy its own NavigationInfo object.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

public class URIParseResult implements Cloneable {

	public Entity entity;

	public Long entityId;

	public String convenienceOperationName;

	public String convenienceOperationParam;

	public NavigationInfo navigationInfo;

	public String firstTokenInPath;

	public boolean operationWithoutUnderscore;
	
	public boolean forExport;

	public URIParseResult() {
		; // DO NOTHING
	}

	/**
	 * operationWithoutUnderscore is copied only when an operation name exists, and forExport is
	 * left false.
	 */
	public URIParseResult(APIRequest apiRequest) {
		this.entity = apiRequest.entity;
		this.entityId = apiRequest.entityId;

		this.convenienceOperationName = apiRequest.convenienceOperationName;
		this.convenienceOperationParam = apiRequest.convenienceOperationParam;

		this.navigationInfo = apiRequest.navigationInfo;

		this.firstTokenInPath = apiRequest.firstTokenInPath;

		if (this.convenienceOperationName != null) {
			this.operationWithoutUnderscore = apiRequest.operationWithoutUnderscore;
		}
	}

	public String toString() {
		return "{name=" + entity + ", id=" + "" + ", op=" + convenienceOperationName + ", opval="
				+ convenienceOperationParam + ", nav=" + navigationInfo + "}";
	}

	/**
	 * Appends the base path, then /entityId, /operation and /param, each only when present. The
	 * base comes from the navigation chain or the entity path, and a blank entity path falls back
	 * to "/" plus firstTokenInPath. Example: path "/requests", id 5, operation "close" gives
	 * "/requests/5/_close".
	 */
	public String toURIString() {
		StringBuilder pathBuilder = new StringBuilder();
		if (navigationInfo != null) {
			pathBuilder.append(getPath(navigationInfo, navigationInfo.getGrandParentInfo()));
		} else {
			pathBuilder.append(entity.getPath().trim());
			if (pathBuilder.length() == 0) {
				pathBuilder.append("/");
				pathBuilder.append(this.firstTokenInPath);
			}
		}

		if (entityId != null) {
			pathBuilder.append("/");
			pathBuilder.append(entityId);
		}

		if (convenienceOperationName != null) {
			String operationName = convenienceOperationName;
			// The prefix is skipped when the request form had no underscore or the name already
			// has one, so "_close" is not doubled.
			if (!operationWithoutUnderscore && !convenienceOperationName.startsWith("_")) {
				operationName = "_" + operationName;
			}

			pathBuilder.append("/");
			pathBuilder.append(operationName);
		}

		if (convenienceOperationParam != null) {
			pathBuilder.append("/");
			pathBuilder.append(convenienceOperationParam);
		}
		return pathBuilder.toString();
	}

	/**
	 * Recurses into parentInfo first, so the outermost parent's path is written before inner
	 * segments. At inner levels with no explicit reference field, the grandparent-to-parent
	 * relationship field is used, and a dynamic field under a UDF holder is written as
	 * holder/field. Example: parent path "/requests", parentId 7, field "notes" gives
	 * "/requests/7/notes".
	 */
	private String getPath(NavigationInfo currentInfo, NavigationInfo parentInfo) {
		StringBuilder pathBuilder = new StringBuilder();
		Entity parentEntity = currentInfo.getParentEntity();
		Long parentId = currentInfo.getParentId();
		Field relField = currentInfo.getRefField();

		if (parentInfo != null) {
			pathBuilder.append(getPath(parentInfo, parentInfo.getGrandParentInfo()));
			if (relField == null) {
				Entity grandParentEntity = parentInfo.getParentEntity();
				relField = EntityFields.getRelationshipField(grandParentEntity, parentEntity);
			}
		} else {
			pathBuilder.append(parentEntity.getPath().trim());

			if (pathBuilder.length() == 0) {
				pathBuilder.append("/");
				pathBuilder.append(this.firstTokenInPath);
			}
		}
		if (relField != null) {
			String relFieldName = relField.getName();
			if(relField.isDynamicField()) {
				DynamicField udfField = (DynamicField) relField;
				Field udfHolder = udfField.getUdfHolder();
				if(udfHolder != null) {
					relFieldName = udfHolder.getName()+"/"+relFieldName;
				}
			}
			if (parentId != null) {
				pathBuilder.append("/");
				pathBuilder.append(parentId);
				pathBuilder.append("/");
				pathBuilder.append(relFieldName);
			} else {
				pathBuilder.append("/");
				pathBuilder.append(relFieldName);
			}
		}
		return pathBuilder.toString();
	}

	/**
	 * super.clone already copies every field. Only navigationInfo is replaced by its own clone,
	 * while entity stays shared.
	 */
	public URIParseResult clone() throws CloneNotSupportedException {
		URIParseResult clone = (URIParseResult) super.clone();
		clone.entity = this.entity;
		clone.entityId = this.entityId;
		clone.convenienceOperationName = this.convenienceOperationName;
		clone.convenienceOperationParam = this.convenienceOperationParam;
		if (this.navigationInfo != null) {
			clone.navigationInfo = (NavigationInfo) this.navigationInfo.clone();
		}
		clone.firstTokenInPath = this.firstTokenInPath;
		clone.operationWithoutUnderscore = this.operationWithoutUnderscore;
		clone.forExport = this.forExport;
		
		return clone;
	}
}
