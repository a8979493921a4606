/*
 * Issues and checks weak HTTP ETags for entity records and API responses, keeping them in one
 * shared map held in a data-object cache under key etag in segment ADMIN_CONF. The getETag methods
 * first look a key up in that map and, on a miss, build W/"<checksum>" from the data, store it and
 * return it. The isETagValid methods rebuild the same key and compare the incoming tag with the
 * stored one. Keys come from the getIDKey overloads, so a tag is only found again when issuing and
 * checking build the same key shape.
 */
package com.calvodex.sdpod.v3api.etag;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.CheckSumGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ETagStore {
	
	private static final ETagStore STORE = new ETagStore();
	
	private static final String CACHE_SEG = "ADMIN_CONF";
	private static final String CACHE_KEY = "etag";
	
	/**
	 * Union of all tables registered with the cached map since the map was last found missing; it
	 * is also the lock that serialises updates to the map.
	 */
	private static final Set<String> CACHED_TABLES = new HashSet<>();
	
	private ETagStore() {

	}
	
	public static ETagStore getInstance() {
		return STORE; 
	}
	
	public static String generateNewETag(EntityBeanObject entityData) throws Exception {
		return CheckSumGenerator.getCheckSum(entityData);
	}
	
	public static String generateNewETag(JSONObject jsonData) throws Exception {
		return CheckSumGenerator.getCheckSum(jsonData);
	}
	
	public static String getETagFromCache(EntityBeanObject entityData) throws Exception {
		String idKey = getIDKey(entityData);
		return (String) getETagFromCache(idKey);
	}
	
	public static String getETag(EntityBeanObject entityData) throws Exception {
		Entity entity = Entity.getByName(entityData.getEntityOrRelationName());
		String idKey = getIDKey(entityData);
		String etag = getETagFromCache(entityData);
		if(etag == null) {
			// Weak-validator form: for a checksum abc the stored and returned tag is W/"abc".
			etag = "W/\"" + generateNewETag(entityData) + "\"";
			Field idField = entity.getIdentifierField();
			List<String> tables = new ArrayList<>();
			// Tables whose change should invalidate the tag are taken from the identifier field's
			// table, else the settings table, else the many-to-many table; for any other entity
			// the list stays empty.
			if(idField != null) {
				tables.add(idField.getTableName());
			}
			else if(entity instanceof SettingsEntity) {
				tables.add(((SettingsEntity) entity).getSettingsTableName());
			}
			else if(entity instanceof ManyToManyRelationship) {
				tables.add(((ManyToManyRelationship) entity).getTableName());
			}
			addToCache(idKey, etag, tables);
		}
		return etag;
		
	}
	
	public static String getETag(JSONObject jsonData, String entityName, Long id, String operationName, List<String> tablesForCacheInvalidation) throws Exception {
		return getETag(jsonData, entityName, id, operationName, null, tablesForCacheInvalidation);
	}
	
	public static String getETag(JSONObject jsonData, String entityName, Long id, String operationName, NavigationInfo parentInfo, List<String> tablesForCacheInvalidation) throws Exception {
		
		// With parentInfo, the checksum of its text is appended to the key, so the same record
		// reached through different parents gets separate tags.
		String idKey = getIDKey(entityName,id, operationName, parentInfo);
		
		String etag = (String) getETagFromCache(idKey);
		
		if(etag == null) {
			etag = "W/\"" + generateNewETag(jsonData) + "\"";
			if(tablesForCacheInvalidation == null) {
				tablesForCacheInvalidation = new ArrayList<>();
			}
			addToCache(idKey,etag, tablesForCacheInvalidation );
		}
		return etag;
	}
	
	private static String getIDKey(EntityBeanObject entityData) {
		Long entityID = entityData.getId();
		String entityName = entityData.getEntityOrRelationName();
		// Key shape is entityName_id, e.g. request_5; isETagValid(Entity, Long, String) builds the
		// same shape from the entity's name.
		return entityName + "_" + entityID ;
	}
	
	private static String getIDKey(Entity entity, Long id) {
		return entity.getName() + "_" + id ;
	}
	
	private static String getIDKey(String entityName, String operationName) {
		return entityName + "_" + operationName;
	}
	
	private static String getIDKey(String entityName, Long id, String operationName) {
		
		// Without an id the key is entityName_operationName, e.g. request_get; with id 5 it is
		// request_5_get.
		if(id == null) {
			return getIDKey(entityName, operationName);
		}
		return entityName + "_" + id + "_" + operationName;
	}
	
	private static String getIDKey(String entityName, Long id, String operationName, NavigationInfo parentInfo ) {
		String idKey = getIDKey(entityName, id, operationName);
		// If the checksum throws, the exception is swallowed and the key stays without the parent
		// suffix.
		try {
			if(parentInfo != null) {
				idKey += "_"+CheckSumGenerator.getCheckSum(parentInfo.toString());
			}
		}
		catch(Exception ex) {
			//do nothing
		}
		return idKey;
	}
	
	private static Object getETagFromCache(String idKey) throws Exception {
		HashMap<String, Object> etagMap = (HashMap<String, Object>) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(CACHE_KEY, CACHE_SEG);
		// No map in the cache means every lookup misses, and getETag then generates and stores a
		// new tag.
		if(etagMap == null) {
			return null;
		}
		return etagMap.get(idKey);
	}
	
	/**
	 * Read, add, write back: the whole map is stored again with the tables of every entry in it,
	 * so invalidating any of them drops every ETag in the map.
	 */
	private static void addToCache(String idKey, Object checkSum, List<String> tables) throws Exception {
		// Locking serialises the read-modify-write of the map within this JVM, so concurrent
		// writers here do not lose each other's entries.
		synchronized(CACHED_TABLES) {
			HashMap<String, Object> etagMap = (HashMap<String, Object>) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(CACHE_KEY, CACHE_SEG) ;
			if(etagMap == null) {
				etagMap = new HashMap<>();
				// A missing map starts a fresh table set, so tables registered for earlier entries
				// are no longer passed along.
				CACHED_TABLES.clear();
			}
			etagMap.put(idKey, checkSum);
			CACHED_TABLES.addAll(tables);
			ApiInterfaceUtil.getApiInterfaceImpl().addToCache(CACHE_KEY, etagMap, CACHE_SEG, new ArrayList<>(CACHED_TABLES));
		}
	}
	
	@Deprecated
	public static boolean isETagValid(String entityName, Long id, String operationName, NavigationInfo parentInfo, String incomingETag) throws Exception {
		String idKey = getIDKey(entityName,id, operationName, parentInfo);
		String etag = (String) getETagFromCache(idKey);
		// Comparison is exact, so the incoming value must include the W/ prefix and quotes; a
		// missing entry counts as invalid.
		return etag != null && etag.equals(incomingETag);
	}
	
	public static boolean isETagValid(Entity entity, Long id, String incomingETag) throws Exception {
		String idKey = getIDKey(entity, id);
		String etagInStore = (String) getETagFromCache(idKey);
		return etagInStore != null && etagInStore.equals(incomingETag);
	}
	public static boolean isETagValid(Entity entity, Long id, String operationName, String incomingETag) throws Exception {
		return isETagValid(entity, id, operationName, null, incomingETag);
	}
	/**
	 * Matches tags stored by getETag(JSONObject, ...) only when entity name, id, operation and
	 * parent all match.
	 */
	public static boolean isETagValid(Entity entity, Long id, String operationName, NavigationInfo parentInfo, String incomingETag) throws Exception {
		String idKey = getIDKey(entity.getName(), id, operationName, parentInfo);
		String etagInStore = (String) getETagFromCache(idKey);
		return etagInStore != null && etagInStore.equals(incomingETag);
	}
}
