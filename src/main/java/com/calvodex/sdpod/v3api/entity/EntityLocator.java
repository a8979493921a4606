/*
 * Resolves a REST request path into a URIParseResult and builds handler objects for entities.
 * getURIParseResult splits the path with getURLTokenList and maps the first segment to an entity.
 * It then walks the remaining segments: numbers set the current id, and field names step to
 * another entity while chaining NavigationInfo records. Any other segment becomes a convenience
 * operation, and the segments after it are collected as comma-joined parameters. getEntityHandler
 * builds the handler class named by the entity through reflection and stores it in
 * EntityMetaDataHolder, so later calls for the same entity reuse that instance.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityLocator {

	private static final Logger LOGGER = Logger.getLogger(EntityLocator.class.getName());

	//Handles common operation based on URL: ex. contacts/1 : gets contact with id 1
	//If URL needs to be resolved to a particular entity,it uses the entity directly.
	//If one needs to navigate to entities through recursive foreign key relationships, fields will be used.
	//Ex: <domain>/contacts/1/requests - entity x:requests is obtained through y:contacts

	public static void init() {

	}

	/**
	 * Returns the segment at index as a Long, or null when it does not parse, so "12" gives 12 and
	 * "requests" gives null; an index outside the list throws from List.get.
	 */
	private static Long checkAndGetIdFromToken(List<String> urlTokens, int index) {
		String str = urlTokens.get(index);
		Long id = null;
		try {
			id = Long.parseLong(str);
		} catch (Exception e) {
			//No Issues
		}
		return id;
	}

	/**
	 * Example trace: "/api/v3/contacts/1/requests" becomes the tokens [contacts, 1, requests];
	 * "/contacts" gives the start entity and "1" sets the id; if requests is a standalone field of
	 * contacts, a NavigationInfo of (contacts, 1, field) is recorded and the result entity becomes
	 * the field's referenced entity with a null id.
	 */
	public static URIParseResult getURIParseResult(String reqPath) throws SDPAPIException {
		LOGGER.log(Level.FINE, () -> String.format("request path %s", reqPath));
		URIParseResult result = new URIParseResult();

		List<String> urlTokens = getURLTokenList(reqPath);
		int size = urlTokens.size();
		String token;

		Entity curEntity = null;
		Long curEntityId = null;
		Field curField = null;
		NavigationInfo navInfo = null;

		// This is checked on the raw path before tokenizing; when true, later segments are not
		// folded into operation parameters, so the metainfo segment is still read as an operation.
		Boolean metaInfoCall = isMetaInfoCall(reqPath);

		// An empty path such as "/" yields no tokens, and get(0) then throws
		// IndexOutOfBoundsException.
		token = urlTokens.get(0);
		result.firstTokenInPath = token;
		curEntity = Entity.getByPath("/" + token);
		if (curEntity == null) {
			throw new SDPAPIException(4007);
		}

		for(int i = 1; i < size; i++) {
			token = urlTokens.get(i);

			Long id = null;
			try {
				id = Long.parseLong(token);
			} catch (Exception ignore) {
				LOGGER.log(Level.FINE, "given token is not a number");
			}
			// Once an operation name is set, later segments become parameters, e.g.
			// "contacts/1/close/x/y" gives the operation "close" and the parameter "x,y" when
			// close is not a field. "download" is never taken as a parameter. Under allowed_values
			// only a numeric last segment becomes a parameter, and other segments keep navigating.
			if (!metaInfoCall && result.convenienceOperationName != null && !"download".equals(token)
					&& (!"allowed_values".equals(result.convenienceOperationName) || (id != null && i == size - 1))) {
				String convenienceOperationParam = (result.convenienceOperationParam != null) ? result.convenienceOperationParam + "," : "";
				convenienceOperationParam += token;
				result.convenienceOperationParam = convenienceOperationParam;
				continue;
			}
			// A number replaces any earlier id, so with two numbers in a row only the last one is
			// kept.
			if (id != null) {
				curEntityId = id;
				continue;
			}
			Field field = EntityFields.getFieldByName(curEntity, token);
			// A segment that is neither a number nor a field is read as an operation; "_"-prefixed
			// names are mapped through the entity, and plain names set operationWithoutUnderscore.
			if (field == null) {
				String operationName = token;
				if(token.startsWith("_")) {
					operationName = curEntity.getOperationName(token);
				}
				else {
					result.operationWithoutUnderscore = true;
				}
				result.convenienceOperationName = operationName;
				continue;
			}
			// A UDF holder uses the next segment as the key of its dynamic field; ++i skips that
			// segment in the loop, and a holder in the last position makes get throw.
			if (field.isUDFFieldHolder()) {
				String tempToken = urlTokens.get(++i);
				Field dynamicField = UDFValueHandler.getDynamicField(field, tempToken);
				if (dynamicField == null) {
					throw new SDPAPIException(4007);
				}
				field = dynamicField;
			}

			// A field that is not standalone CRUD can only be reached to list its allowed values,
			// so it needs an option source (UDF holder, allowed values, selectable dynamic field,
			// reference or enum); otherwise the request fails with 4007.
			if (!field.isStandaloneCRUD()) {
				if (FieldType.ENUM.equals(field.getFieldType())) {
					result.convenienceOperationName = "allowed_values";
				}
				if (field.isUDFFieldHolder() || field.hasAllowedValues() || (field.isDynamicField() && field.isSelectable()) || field.getRefEntity() != null || FieldType.ENUM.equals(field.getFieldType())) {
					result.convenienceOperationName = "allowed_values";
				} else {
					throw new SDPAPIException(4007);
				}
			}
			curField = field;
			// Each record links to the previous one, keeping the entity, id and field from before
			// this step.
			navInfo = new NavigationInfo(curEntity, curEntityId, curField, navInfo);
			// Enum fields leave curEntity unchanged. Dynamic fields without a reference and UDF
			// holders move to their option entity. A udf_field reference to option uses the option
			// entity for the current id, and falls back to the plain reference when there is none.
			if (!FieldType.ENUM.equals(field.getFieldType())) {
				if ((field.isDynamicField() && field.getRefEntity() == null) || field.isUDFFieldHolder()) {
					curEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(field);
				} else {
					curEntity = field.getRefEntity();
					if (field.getEntity().getName().equals("udf_field") && field.getRefEntity() != null && "option".equals(field.getRefEntity().getName())) {
						Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(curEntityId);
						if (optionEntity != null) {
							curEntity = optionEntity;
						}
					}
				}
			}
			if ("allowed_values".equals(result.convenienceOperationName) && "images".equals(field.getName())) {
				result.convenienceOperationName = null;
			}
			// The id and field are reset, so an id reaches the result only when it comes after the
			// last field segment.
			curEntityId = null;
			curField = null;
		}
		if(!"metainfo".equals(result.convenienceOperationName) && metaInfoCall) {
			result.convenienceOperationName = "metainfo";
		}
		if("export".equals(result.convenienceOperationName)){
			result.forExport = true;
		}

		result.entity = curEntity;
		result.entityId = curEntityId;
		result.navigationInfo = navInfo;

		return result;
	}

	/**
	 * One trailing slash is removed first, so "contacts/metainfo/" also counts.
	 */
	private static boolean isMetaInfoCall(String path) {
		path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		return path.endsWith("/metainfo") || path.endsWith("/_metainfo");
	}

	private static List<String>  getURLTokenList(String reqPath) {
		List<String> urlTokenList = new ArrayList<>();

		// Each replaceAll removes every match of its pattern anywhere in the path, so
		// "/api/v3/contacts" becomes "/contacts".
		reqPath = reqPath.replaceAll("/xml", "");

		reqPath = reqPath.replaceAll("/json", "");

		reqPath = reqPath.replaceAll("/v3", "");

		reqPath = reqPath.replaceAll("/api", "");

		// StringTokenizer skips empty segments, so doubled or leading slashes add no empty tokens.
		StringTokenizer token = new StringTokenizer(reqPath, "/");

		while (token.hasMoreTokens()) {
			urlTokenList.add(token.nextToken());
		}
		return urlTokenList;
	}

	/**
	 * Handlers are cached per entity in the entity's own portal holder, so a cache hit returns the
	 * existing instance.
	 */
	public static APIHandler getEntityHandler(Entity entity) throws SDPAPIException {
		APIHandler apiHandler = EntityMetaDataHolder.getApiHandler(entity);
		if (apiHandler != null) {
			return apiHandler;
		}

		String handlerclass = String.join(".", APIConfiguration.getBaseDirectory(), "handlerimpl", entity.getHandler());
		try {
			Class handler = Class.forName(handlerclass);
			Constructor constructor;
			// The handler class must declare a public constructor that takes exactly the type
			// matched here, since getConstructor only finds public ones.
			if (entity instanceof SettingsEntity) {
				constructor = handler.getConstructor(SettingsEntity.class);
			} else if (entity instanceof ManyToManyRelationship) {
				constructor = handler.getConstructor(ManyToManyRelationship.class);
			} else {
				constructor = handler.getConstructor(Entity.class);
			}
			apiHandler = (APIHandler) constructor.newInstance(entity);
			EntityMetaDataHolder.addToHandlerMap(entity, apiHandler);
			return apiHandler;
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw new SDPAPIException(4004);
		}
	}

}
