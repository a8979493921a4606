/*
 * Describes one API operation on an entity, built from a JSON definition. It records the name,
 * HTTP method, roles, bulk and id requirements, and URL token. The static block builds lookup
 * tables for the five default operations and for the URL tokens of the predefined operations. The
 * JSON constructor normalizes the name and derives the method and internal name from those tables.
 * Equality and hashing use only the name, internal name, method, bulk and withoutID.
 */
package com.calvodex.sdpod.v3api.operation;

import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Operation {

	protected String       name           = null;
	protected List<String> roles          = new ArrayList<>();
	protected String       method         = "";
	protected boolean      bulk           = false;
	protected String       internalName   = null;
	protected boolean      isConvenienceOp= false;
	protected boolean      withoutID      = false;
	protected boolean      implied        = false;
	protected String       urlToken       = null;
	protected boolean      isPrivate      = false;
	protected boolean      isPublished    = true;
	/**
	 * The fixed HTTP method for each default operation name; it overrides any method given in the
	 * JSON.
	 */
	static final Map<String, String> DEFAULT_NAME_VS_METHOD;
	public static final Map<String, String> DEFAULT_OPERATIONS_NAME_MAP;
	public static final List<String> DEFAULT_OPERATIONS;

	static {
		Map<String, String> tempMap = new HashMap<>();
		tempMap.put("add", "post");
		tempMap.put("edit", "put");
		tempMap.put("delete", "delete");
		tempMap.put("get", "get");
		tempMap.put("get_list", "get");
		DEFAULT_NAME_VS_METHOD = Collections.unmodifiableMap(tempMap);
		// Keys are URL tokens with a leading underscore and values are operation names; for
		// example, close becomes the key _close.
		DEFAULT_OPERATIONS_NAME_MAP = new HashMap<>();
		DEFAULT_OPERATIONS = Arrays.asList("add", "edit", "delete", "get", "get_list");
		Set<String> nameSet = PreDefaultEntityHandler.DefaultOperations.OPERATIONS_MAP.keySet();
		for (String name : nameSet) {
			String urlToken = name;
			if (!urlToken.startsWith("_")) {
				urlToken = "_" + urlToken;
			}
			DEFAULT_OPERATIONS_NAME_MAP.put(urlToken, name);
		}
		DEFAULT_OPERATIONS_NAME_MAP.put("_upload", "upload");
		DEFAULT_OPERATIONS_NAME_MAP.put("_links", "_links");
		DEFAULT_OPERATIONS_NAME_MAP.put("_get_performed_by_for_history", "get_performed_by_for_history");
		DEFAULT_OPERATIONS_NAME_MAP.put("_get_records_for_history", "get_records_for_history");
	}

	public Operation() {
	}

	public Operation(JSONObject operationJSON) {

		// optString gives an empty string when name is missing, so the name is never null here.
		this.name = operationJSON.optString("name").toLowerCase();

		JSONArray rolesArr = operationJSON.has("roles")?operationJSON.getJSONArray("roles"):null;

		if (rolesArr != null) {
			int len = rolesArr.length();
			for (int i = 0; i < len; i++) {
				Object role = rolesArr.get(i);
				this.roles.add(role.toString());
			}
		}
		if(operationJSON.has("method")){
			this.method = operationJSON.optString("method");
		}
		else{
			// Operations that declare no method default to get.
			this.method="get";
		}
		// Default operations keep their name as the internal name along with the mapped method.
		// Other operations get the method appended; for example, close with method put gives
		// close_put. This keeps the same name under different methods distinct.
		this.internalName = this.name.toLowerCase();
		if (DEFAULT_NAME_VS_METHOD.containsKey(this.name)) {
			this.method = DEFAULT_NAME_VS_METHOD.get(this.name);
		} else {
			this.internalName = this.name.toLowerCase() + "_" + this.method;
		}

		this.bulk = operationJSON.optBoolean("bulk");

		// Any name outside the five defaults counts as a convenience operation.
		if(!DEFAULT_OPERATIONS.contains(this.name)){
			this.isConvenienceOp = true;
		}
		withoutID = operationJSON.optBoolean("without_id");
		// When without_id is absent, add and get_list default to true and edit, delete and get
		// default to false; otherwise the JSON value is used.
		if((this.name.equalsIgnoreCase("add") || this.name.equalsIgnoreCase("get_list") )&& !operationJSON.has("without_id")) {
			withoutID =  true;
		}
		else if((this.name.equalsIgnoreCase("edit") || this.name.equalsIgnoreCase("delete") || this.name.equalsIgnoreCase("get")) && !operationJSON.has("without_id")) {
			withoutID = false;
		}
		this.urlToken = operationJSON.optString("url_token");
		this.isPrivate = operationJSON.optBoolean("private");
		this.isPublished = operationJSON.optBoolean("is_published");
	}

	/**
	 * Copies the roles into a new list, so the copy and the source don't share it.
	 */
	public Operation(Operation op) {
		this.name = op.getName();
		this.bulk = op.isBulk();
		this.internalName = op.getInternalName();
		this.isConvenienceOp = op.isConvenienceOperation();
		this.method = op.getMethod();
		this.implied = op.implied;
		this.roles = new ArrayList<>();
		this.roles.addAll(op.getRoles());
		this.withoutID = op.withoutID;
		this.urlToken = op.urlToken;
		this.isPublished = op.isPublished;
	}

	public String getName() {
		return this.name;
	}

	public String getMethod() {
		return method;
	}

	public List<String> getRoles() {
		return roles;
	}

	public String getInternalName() {
		return internalName;
	}

	public boolean isBulk() {
		return bulk;
	}

	public boolean isWithoutID() {
		return withoutID;
	}

	public boolean isConvenienceOperation() {
		return !(DEFAULT_OPERATIONS.contains(name));
	}

	public String getUrlToken() {
		return urlToken;
	}

	public boolean isImplied() {
		return implied;
	}

	public boolean isPrivate() {
		return this.isPrivate;
	}

	public boolean isPublished() {
		return this.isPublished;
	}

	/**
	 * Uses the same fields as equals, so equal operations hash alike; roles and the URL token play
	 * no part.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (bulk ? 1231 : 1237);
		result = prime * result + ((internalName == null) ? 0 : internalName.hashCode());
		result = prime * result + ((method == null) ? 0 : method.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (withoutID ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Operation)) {
			return false;
		}
		Operation other = (Operation) obj;
		if (this.bulk != other.bulk) {
			return false;
		}
		if (internalName == null) {
			if (other.internalName != null)
				return false;
		} else if (!internalName.equals(other.internalName))
			return false;
		if (method == null) {
			if (other.method != null)
				return false;
		} else if (!method.equals(other.method))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (withoutID != other.withoutID) {
			return false;
		}
		return true;
	}

	/**
	 * Default operations map to the prefix path itself; other operations get a slash and a leading
	 * underscore. Example: /requests with close gives /requests/_close, and /requests with _close
	 * gives the same result.
	 */
	public static String getPathForOpertion(String prefixPath, String operation) {
		if (operation.equals("add") || operation.equals("edit") || operation.equals("get_list") || operation.equals("delete") || operation.equals("get")) {
			return prefixPath ;
		}
		String seperator = "/" + (operation.startsWith("_") ? "" : "_");
		return prefixPath + seperator + operation;
	}
}
