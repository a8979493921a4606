/*
 * Reads each entity conf file, completes each entity from the one it extends, and builds one
 * Entity per portal its scope allows into that portal's EntityMetaDataHolder. loadEntities runs
 * the steps in a fixed order. readConfs parses the files, resolveExtends merges inheritance into
 * the parsed JSON in place, and build and register create and index the instances. Only once every
 * portal is filled does resolveReferences link reference fields, since a field may point to an
 * entity from a later file or another portal. Relation definitions, global listeners and the
 * host's dynamic entities come last.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityGlobalListener;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the entity confs into {@link EntityMetaDataHolder}. Each "*.json" file of
 * {@code <confDir>/<entity_conf_directory>} holds one entity object.
 */
final class EntityLoader {

	private static final Logger LOGGER = Logger.getLogger(EntityLoader.class.getName());

	/**
	 * Keys an entity never takes over from the entity it extends.
	 */
	private static final List<String> NOT_INHERITED = Arrays.asList(EntityFieldConstants.ENTITY_NAME, EntityFieldConstants.PATH, EntityFieldConstants.PATHS,
			EntityFieldConstants.PLURAL_NAME, EntityFieldConstants.EXTENDS, EntityFieldConstants.EXTENDS_ALL);

	private EntityLoader() {
	}

	/**
	 * Replaces whatever was loaded before. APIFrameworkUtil.initConfiguration must have run, and
	 * the tables must exist, since the table relations are read from the database metadata.
	 */
	static synchronized void loadEntities(String confDir) throws Exception {
		// Copied into a new list so that adding the default portal leaves the host's own list
		// untouched.
		List<String> portals = new ArrayList<>(ApiInterfaceUtil.getApiInterfaceImpl().getPortals());
		if (!portals.contains(EntityFieldConstants.DEFAULT_PORTAL)) {
			// Every lookup falls back to the default portal, so it always has a holder.
			portals.add(EntityFieldConstants.DEFAULT_PORTAL);
		}
		EntityMetaDataHolder.init(portals);

		Map<String, JSONObject> confs = readConfs(new File(confDir, APIConfiguration.getConfFolder()));
		Map<String, JSONObject> resolved = new LinkedHashMap<>();
		// Each top-level entity gets a fresh inProgress set. resolveExtends puts a parent into
		// resolved before its child, so with "incident" extending "base", resolved holds base then
		// incident, and base is returned at once when its turn comes.
		for (String entityName : confs.keySet()) {
			resolveExtends(entityName, confs, resolved, new HashSet<>());
		}

		for (JSONObject entityJSON : resolved.values()) {
			// A new Entity is built for each allowed portal, so portals never share an instance; a
			// portal with no holder is skipped with a warning instead of failing the whole load.
			for (String portal : Scope.getScopeObject(entityJSON).getAllowedPortalsList()) {
				EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
				if (holder == null) {
					LOGGER.log(Level.WARNING, "entity {0} is scoped to unknown portal {1}", new Object[] { entityJSON.getString(EntityFieldConstants.ENTITY_NAME), portal });
					continue;
				}
				register(holder, build(entityJSON, portal));
			}
		}

		// Runs only after every portal is registered, so a reference resolves whatever the file
		// order, and the default portal used as fallback is already complete.
		for (String portal : portals) {
			EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
			for (Entity entity : holder.getEntityMap().values()) {
				resolveReferences(holder, entity);
			}
		}
		// Runs per portal once every holder is filled and its references are linked.
		for (String portal : portals) {
			DynamicTableJoinUtil.initializeRelationDefinitions(portal, EntityMetaDataHolder.getHolderForPortal(portal), false);
		}
		addGlobalListeners();
		ApiInterfaceUtil.getApiInterfaceImpl().initDynamicEntities();
		// The count is of conf files, not of the per-portal instances built from them.
		LOGGER.log(Level.INFO, "{0} entities loaded", confs.size());
	}

	private static Map<String, JSONObject> readConfs(File folder) throws Exception {
		// listFiles returns null when the folder is missing or is not a directory; that becomes an
		// error, not an empty load.
		File[] files = folder.listFiles((dir, fileName) -> fileName.endsWith(".json"));
		if (files == null) {
			throw new IllegalArgumentException("entity conf folder " + folder + " not found");
		}
		// Sorting by path gives the same order of confs, and so of resolved, on every run.
		Arrays.sort(files);
		Map<String, JSONObject> confs = new LinkedHashMap<>();
		for (File file : files) {
			JSONObject entityJSON = APIFrameworkUtil.getJSONObjectFromFile(file);
			// A file without the entity name key fails here with a JSONException.
			String entityName = entityJSON.getString(EntityFieldConstants.ENTITY_NAME);
			// put returns the earlier object for a repeated name; the message names the later file
			// in sorted order.
			if (confs.put(entityName, entityJSON) != null) {
				throw new IllegalArgumentException("entity " + entityName + " is defined twice (" + file.getName() + ")");
			}
		}
		return confs;
	}

	/**
	 * "extends" names the entity whose keys fill the keys this entity leaves out. With
	 * "extends_all" the fields are merged too: the parent's fields this entity does not redefine
	 * are added after its own.
	 */
	private static JSONObject resolveExtends(String entityName, Map<String, JSONObject> confs, Map<String, JSONObject> resolved, Set<String> inProgress) {
		// An entity already in resolved has had its parent merged, so it is returned as is and
		// never merged twice.
		JSONObject entityJSON = resolved.get(entityName);
		if (entityJSON != null) {
			return entityJSON;
		}
		entityJSON = confs.get(entityName);
		if (entityJSON == null) {
			throw new IllegalArgumentException("entity " + entityName + " is extended but not defined");
		}
		// inProgress holds the chain from the top-level entity down, so meeting a name again means
		// a loop such as a extends b and b extends a.
		if (!inProgress.add(entityName)) {
			throw new IllegalArgumentException("entity " + entityName + " extends itself");
		}
		String parentName = entityJSON.optString(EntityFieldConstants.EXTENDS, null);
		if (parentName != null) {
			// The parent is resolved first, so a grandparent's keys and fields reach the child
			// through the parent.
			JSONObject parentJSON = resolveExtends(parentName, confs, resolved, inProgress);
			// Example: own fields [id, title] and parent fields [id, status] give [id, title,
			// status], keeping the child's id. The merge changes the child's own fields array in
			// place.
			if (entityJSON.optBoolean(EntityFieldConstants.EXTENDS_ALL) && entityJSON.has(EntityFieldConstants.FIELDS) && parentJSON.has(EntityFieldConstants.FIELDS)) {
				JSONArray ownFields = entityJSON.getJSONArray(EntityFieldConstants.FIELDS);
				Set<String> ownNames = new HashSet<>();
				for (int i = 0; i < ownFields.length(); i++) {
					ownNames.add(ownFields.getJSONObject(i).getString(EntityFieldConstants.FIELD_NAME));
				}
				JSONArray parentFields = parentJSON.getJSONArray(EntityFieldConstants.FIELDS);
				for (int i = 0; i < parentFields.length(); i++) {
					if (!ownNames.contains(parentFields.getJSONObject(i).getString(EntityFieldConstants.FIELD_NAME))) {
						ownFields.put(parentFields.getJSONObject(i));
					}
				}
			}
			// Runs after the field merge; NOT_INHERITED is passed so those keys stay the child's
			// own.
			APIFrameworkUtil.inheritJSON(entityJSON, parentJSON, NOT_INHERITED);
		}
		resolved.put(entityName, entityJSON);
		return entityJSON;
	}

	/**
	 * Builds the portal's instance of an entity by its "type": "settings" gives a SettingsEntity,
	 * "relationship" a ManyToManyRelationship, anything else a plain Entity.
	 */
	private static Entity build(JSONObject entityJSON, String portal) throws Exception {
		String name = entityJSON.getString(EntityFieldConstants.ENTITY_NAME);
		String path = entityJSON.optString(EntityFieldConstants.PATH, null);
		String handler = entityJSON.optString(EntityFieldConstants.HANDLER, null);
		String personality = entityJSON.optString(EntityFieldConstants.PERSONALITY, null);
		List<String> listeners = Entity.toStringList(entityJSON.optJSONArray(EntityFieldConstants.LISTENERS));
		Entity entity;
		switch (Entity.EntityType.fromConf(entityJSON.optString(EntityFieldConstants.TYPE, null))) {
			case SETTINGS:
				entity = new SettingsEntity(name, path, handler, personality, listeners, entityJSON);
				break;
			case RELATIONSHIP:
				entity = new ManyToManyRelationship(name, path, handler, personality, listeners);
				break;
			default:
				entity = new Entity(name, path, handler, personality, listeners);
		}
		// Every portal's instance is initialised from the same merged JSON object, with its own
		// portal name.
		entity.init(entityJSON, portal);
		return entity;
	}

	/**
	 * Indexes the entity by name, by its single path and by each extra path, and adds it by name
	 * to its group when it has one.
	 */
	static void register(EntityMetaDataHolder holder, Entity entity) {
		holder.addToEntityNameMap(entity);
		if (entity.getPath() != null) {
			holder.addToEntityPathMap(entity.getPath(), entity);
		}
		if (entity.getPaths() != null) {
			for (String path : entity.getPaths()) {
				holder.addToEntityPathMap(path, entity);
			}
		}
		if (entity.getEntityGroup() != null) {
			holder.addEntityToGroup(entity.getEntityGroup(), entity.getName());
		}
	}

	/**
	 * Links each reference field to its entity, looked up in the field's portal and then in the
	 * default portal, and records the entity as a user of the entities it holds as sub entities.
	 */
	static void resolveReferences(EntityMetaDataHolder holder, Entity entity) {
		EntityMetaDataHolder defaultHolder = EntityMetaDataHolder.getDefaultPortal();
		for (Field field : entity.getFields()) {
			String refName = field.getRefEntityName();
			if (refName == null) {
				continue;
			}
			Entity refEntity = holder.getEntityMap().get(refName);
			// The field's own portal wins and the default portal is the fallback, so an entity of
			// another portal may point to a default-portal entity.
			if (refEntity == null) {
				refEntity = defaultHolder.getEntityMap().get(refName);
			}
			if (refEntity == null) {
				LOGGER.log(Level.WARNING, "field {0} refers to unknown entity {1}", new Object[] { field, refName });
				continue;
			}
			field.setRefEntity(refEntity);
			// Only same-portal users are recorded, so an entity reached through the default-portal
			// fallback never lists users from other portals.
			if ((field.isCollection() || field.isStandaloneCRUD()) && refEntity.getPortal().equals(entity.getPortal())) {
				refEntity.addEntityThatUsesMe(entity, field.isStandaloneCRUD());
			}
		}
	}

	/**
	 * Global listeners are class names in "api_conf.global_listeners" of api-conf-app.json.
	 */
	private static void addGlobalListeners() throws Exception {
		JSONObject config = APIConfiguration.getConfigObject();
		JSONObject apiConf = config != null ? config.optJSONObject(APIConfiguration.API_CONF) : null;
		if (apiConf == null) {
			return;
		}
		for (String className : Entity.toStringList(apiConf.optJSONArray(EntityFieldConstants.GLOBAL_LISTENERS))) {
			// Each class needs a public no-argument constructor and must implement
			// EntityGlobalListener; any failure propagates out of loadEntities. All listeners go
			// to the default portal's holder.
			EntityGlobalListener listener = (EntityGlobalListener) Class.forName(className).getConstructor().newInstance();
			EntityMetaDataHolder.getDefaultPortal().addToGlobalListeners(listener);
		}
	}
}
