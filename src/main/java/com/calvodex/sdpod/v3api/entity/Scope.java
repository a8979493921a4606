/*
 * Builds, from the optional "scope" object of a configuration JSON, the portals, permitted and
 * forbidden roles and editions a configuration applies to, and answers whether the current user
 * and edition pass them. getScopeObject is the only way to create one. The role and edition checks
 * read the registered API implementation from ApiInterfaceUtil on each call, so their results
 * follow whatever implementation is registered at that moment.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scope {

	/**
	 * Starts as the single portal fw_default, added by the constructor; getScopeObject keeps that
	 * default only when a scope object is present without a portals key.
	 */
	private List<String> portals = new ArrayList<>();
	private List<String> permittedRoles = new ArrayList<>();
	private List<String> forbiddenRoles = new ArrayList<>();

	private List<String> editions = new ArrayList<>();

	private Scope() {
		portals.add("fw_default");
	}

	/**
	 * Without a scope key, portals become every portal EntityMetaDataHolder reports, and roles and
	 * editions stay empty. With one, a portals array replaces the default, while roles and
	 * editions are appended from their arrays.
	 */
	public static Scope getScopeObject(JSONObject confJSON) {
		Scope scope = new Scope();
		if (confJSON.has("scope")) {
			JSONObject scopeObject = confJSON.getJSONObject("scope");
			if (scopeObject.has("portals")) {
				scope.portals.clear();
				JSONArray portalsArray = scopeObject.optJSONArray("portals");
				for (int i = 0; i < portalsArray.length(); i++) {
					scope.portals.add(portalsArray.getString(i));
				}
			}

			if (scopeObject.has("roles")) {

				JSONObject rolesObject = scopeObject.optJSONObject("roles");
				if (rolesObject.has("permitted")) {
					JSONArray roles = rolesObject.optJSONArray("permitted");
					for (int i = 0; i < roles.length(); i++) {
						scope.permittedRoles.add(roles.getString(i));
					}
				}
				if (rolesObject.has("forbidden")) {
					JSONArray roles = rolesObject.optJSONArray("forbidden");
					for (int i = 0; i < roles.length(); i++) {
						scope.forbiddenRoles.add(roles.getString(i));
					}
				}
			}
			if (scopeObject.has("for_edition")) {
				JSONArray editionsArray = scopeObject.optJSONArray("for_edition");
				for (int i = 0; i < editionsArray.length(); i++) {
					scope.editions.add(editionsArray.getString(i));
				}
			}
		} else {
			scope.portals.clear();
			scope.portals.addAll(EntityMetaDataHolder.getPortals());
		}
		return scope;
	}

	public boolean isPermittedForUser() {
		ApiCredential credential = ApiInterfaceUtil.getApiInterfaceImpl() == null ? null
				: ApiInterfaceUtil.getApiInterfaceImpl().getApiCredential();
		// No credential, including when no API implementation is registered, lets every user
		// through.
		if (credential == null) {
			return true;
		}
		// Forbidden roles are checked before permitted ones, so a user holding a role from each
		// list is refused.
		for (String role : forbiddenRoles) {
			if (credential.isUserInRole(role)) {
				return false;
			}
		}
		// if permitted roles is empty that means after forbidden check done then it
		// will treat as ">all permitted <none forbidden> roles"

		// so when design listener scope we should take care setting them
		if (permittedRoles.isEmpty()) {
			return true;
		}
		for (String role : permittedRoles) {
			if (credential.isUserInRole(role)) {
				return true;
			}
		}
		return false;// this means user doesnt have any of the permitted roles which is not forbidden

	}

	/**
	 * Returns the field itself, so a caller's changes alter this scope.
	 */
	public List<String> getAllowedPortalsList() {
		return this.portals;
	}
	
	public List<String> getAllowedEditions() {
		return this.editions;
	}

	/**
	 * Passes when no editions are listed or no API implementation is registered; otherwise one
	 * allowed edition is enough, e.g. editions [a, b] with only b allowed passes.
	 */
	public boolean isPermittedForEdition() {
		if(!editions.isEmpty() && ApiInterfaceUtil.getApiInterfaceImpl() != null) {
			for (String edition : editions) {
				if (ApiInterfaceUtil.getApiInterfaceImpl().isEditionAllowed(edition)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}
}
