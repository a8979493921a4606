/*
 * Keeps one registry of entity metadata per portal: entities by name, id and path, hierarchy and
 * group lists, cached handlers, validators, event hooks, field property lists and table relations.
 * init creates one empty holder per portal name in a static map. Name, path and id lookups use the
 * current portal from APIFrameworkUtil and fall back to the "fw_default" holder when the entry is
 * missing. Handler, validator and field-property caches use the entity's own portal instead. init
 * must run before any accessor, because a portal without a holder yields null and the accessors
 * then throw NullPointerException.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.collections.LRUCache;
import com.calvodex.sdpod.v3api.entity.metadata.EntityTableRelation;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.interfaces.EntityValidator;
import com.calvodex.sdpod.v3api.listener.EntityGlobalListener;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetaDataHolder {

    private final Map<String, Entity> entityNameMap = new HashMap<>();
    public Map<Long, Entity> entityIdMap = new HashMap<>();
    private final Map<String, Entity> entityPathMap = new HashMap<>();
    private final Map<String, List<String>> entityHierarchyMap = new HashMap<>();
    private final Map<String, List<String>> entityGroupMap = new HashMap<>();
    private final Map<Entity, APIHandler> entityHandlerMap = new ConcurrentHashMap<>();
    private final Map<Entity, Map<String, List<Field>>> entityFieldPropertyMap = new LRUCache<>(10000);
    private final Map<Entity, EntityValidator> entityValidatorMap = new ConcurrentHashMap<>();
    private final List<EntityGlobalListener> globalListeners = new ArrayList<>();
    /**
     * The outer map is a plain HashMap with initial capacity 2; only the per-entity listener maps
     * are concurrent.
     */
    private final Map<Entity, ConcurrentHashMap<EntityListener, HashSet<String>>> entityEventHookMap = new HashMap<Entity, ConcurrentHashMap<EntityListener, HashSet<String>>>(2);
    /**
     * Not final, because finalizeEntityTableRelation replaces it with an unmodifiable view; after
     * that, set and remove throw UnsupportedOperationException.
     */
    private Map<Entity, EntityTableRelation> entityTableRelations = new HashMap<>();

    /**
     * A plain static HashMap that init clears and fills again.
     */
    private static final Map<String, EntityMetaDataHolder> PORTAL_MAP = new HashMap<>();

    /**
     * Any earlier registrations are dropped, duplicate portal names collapse into one holder, and
     * a list without "fw_default" leaves getDefaultPortal returning null.
     */
    protected static void init(List<String> portals) {
        PORTAL_MAP.clear();
        for (String portal : portals) {
            PORTAL_MAP.put(portal, new EntityMetaDataHolder());
        }
    }

    //Accessor methods for current portal
    private static EntityMetaDataHolder getEntityMetaDataHolder() {
        // Returns null when the current portal was not passed to init.
        String portal = APIFrameworkUtil.getCurrentPortal();
        return getHolderForPortal(portal);
    }

    protected static EntityMetaDataHolder getDefaultPortal() {
        return PORTAL_MAP.get("fw_default");
    }

    public static EntityMetaDataHolder getHolderForPortal(String portal) {
        return PORTAL_MAP.get(portal);
    }
    //End Accessor methods

    private EntityMetaDataHolder() {
        //Never Called outside
    }

    //Start Entity Map Methods

    public Map<String, Entity> getEntityMap() {
        return entityNameMap;
    }

    private Map<String, Entity> getEntityPathMap() {
        return entityPathMap;
    }

    public void addToEntityIdMap(Long entityId, Entity entity) {
        entityIdMap.put(entityId, entity);
    }

    protected void addToEntityNameMap(Entity entity) {
        entityNameMap.put(entity.getName(), entity);
    }

    /**
     * Default entries are copied first and current-portal entries second, so a name defined in
     * both, e.g. "request" mapped to A in the default and B in the portal, ends up as B.
     */
    public static Map<String, Entity> getEntityNameMap() {
        Map<String, Entity> defaultentityNameMap = new HashMap<>();

        EntityMetaDataHolder holder = getDefaultPortal();
        //Adding default entity name map
        defaultentityNameMap.putAll(holder.entityNameMap);
        //Adding portal specific entity name map
        holder = getEntityMetaDataHolder();
        defaultentityNameMap.putAll(holder.entityNameMap);

        return defaultentityNameMap;
    }

    /**
     * Current portal first; the default portal is searched only when the name is absent there. The
     * path and id lookups below follow the same order.
     */
    protected static Entity getEntityByName(String name) {
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        Entity entity = holder.getEntityMap().get(name);
        if (entity == null) {
            //search in default portal if entity not found in current portal.
            holder = getDefaultPortal();
            entity = holder.getEntityMap().get(name);
        }
        return entity;
    }

    protected static Entity getEntityByPath(String path) {
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        Entity entity = holder.entityPathMap.get(path);
        if (entity == null) {
            holder = getDefaultPortal();
            entity = holder.entityPathMap.get(path);
        }
        return entity;
    }

    protected static Entity getEntityById(Long id) {
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        Entity entity = holder.entityIdMap.get(id);
        if (entity == null) {
            holder = getDefaultPortal();
            entity = holder.entityIdMap.get(id);
        }
        return entity;
    }

    protected void addToEntityPathMap(String path, Entity entity) {
        entityPathMap.put(path, entity);
    }

    /**
     * Reads the default and current-portal holders rather than this instance's map, so the result
     * is the same whichever holder it is called on, and portal entries override default ones.
     */
    public Map<String, List<String>> getEntityHierarchyMap() {
        Map<String, List<String>> entityHierarchyMap = new HashMap<>();
        //Adding default entity hierarchy map
        EntityMetaDataHolder holder = getDefaultPortal();
        entityHierarchyMap.putAll(holder.entityHierarchyMap);
        //Adding portal specific entity hierarchy map
        holder = getEntityMetaDataHolder();
        entityHierarchyMap.putAll(holder.entityHierarchyMap);
        return entityHierarchyMap;
    }

    public static Map<String, List<String>> getHierarchyMap() {
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        Map<String, List<String>> entityHierarchyMap = holder.getEntityHierarchyMap();
        if (entityHierarchyMap == null) {
            holder = getDefaultPortal();
            entityHierarchyMap = holder.getEntityHierarchyMap();
        }
        return entityHierarchyMap;
    }

    /**
     * Returns the live map of the current portal, so callers that change it change the registry.
     */
    protected static Map<String, List<String>> getEntityGroupMap() {
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        Map<String, List<String>> entityGroupMap = holder.entityGroupMap;
        if (entityGroupMap == null) {
            holder = getDefaultPortal();
            entityGroupMap = holder.entityGroupMap;
        }
        return entityGroupMap;
    }

    /**
     * Appends to an existing list without checking for duplicates; a missing or null list is
     * replaced with a new one-element list.
     */
    protected void addEntityToGroup(String groupName, String entityName) {
        if (entityGroupMap.containsKey(groupName) && entityGroupMap.get(groupName) != null) {
            entityGroupMap.get(groupName).add(entityName);
        } else {
            List<String> temp = new ArrayList<String>();
            temp.add(entityName);
            entityGroupMap.put(groupName, temp);
        }
    }
    //End Entity Map
    protected static APIHandler getApiHandler(Entity entity) {
        // The handler cache is chosen by the entity's portal, not the request's, so a
        // default-portal entity shares one handler across all portals.
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        return holder.entityHandlerMap.get(entity);
    }

    protected static void addToHandlerMap(Entity entity, APIHandler handler) {
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        Map<Entity, APIHandler> entityHandlerMap = holder.entityHandlerMap;
        entityHandlerMap.put(entity, handler);
    }

    /**
     * The inner map for an entity is created on first use; a second call with the same property
     * replaces the earlier list.
     */
    protected static void addToFieldPropertyMap(Entity entity, String property, List<Field> fields) {
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        if (!holder.entityFieldPropertyMap.containsKey(entity)) {
            Map<String, List<Field>> fieldPropertyMap = new HashMap<>();
            holder.entityFieldPropertyMap.put(entity, fieldPropertyMap);
        }
        holder.entityFieldPropertyMap.get(entity).put(property, fields);
    }

    /**
     * Returns null when the entity has no entry or the property was never stored.
     */
    protected static List<Field> getFromFieldPropertyMap(Entity entity, String property) {
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        if (holder.entityFieldPropertyMap.containsKey(entity)) {
            return holder.entityFieldPropertyMap.get(entity).get(property);
        }
        return null;
    }

    public static void addEntityValidatorInstanceToMap(Entity entity, EntityValidator validator) {
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        holder.entityValidatorMap.put(entity, validator);
    }

    public static EntityValidator getEntityValidatorFromMap(Entity entity) {
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        return holder.entityValidatorMap.get(entity);
    }

    //Global Listeners
    public void addToGlobalListeners(EntityGlobalListener listener) {
        //Global Listeners will be consolidated respective to it's portal
        globalListeners.add(listener);
    }

    /**
     * Reads only the default holder's listeners, whatever the current portal is, and returns a new
     * list so callers cannot change the registered one.
     */
    public static List<EntityGlobalListener> getGlobalListeners() {

        List<EntityGlobalListener> listeners = new ArrayList<>();
        //Adding default global listeners without considering it's portal.
        listeners.addAll(getDefaultPortal().globalListeners);
        return listeners;
    }

    //Entity Event Listeners

    public static Map<Entity, ConcurrentHashMap<EntityListener, HashSet<String>>> getEntityEventHookMap() {
        // Returns the live map of the current portal, not a copy.
        EntityMetaDataHolder holder = getEntityMetaDataHolder();
        return holder.entityEventHookMap;
    }

    protected static List<String> getPortals() {
        return ApiInterfaceUtil.getApiInterfaceImpl().getPortals();
    }

    public EntityTableRelation getEntityTableRelations(Entity entity) {
        // A dynamic entity with a template uses the template's relations; if the cast fails, the
        // exception is ignored and the entity itself is looked up.
        try {
            if (entity.isDynamicEntity() && ((DynamicEntity) entity).getTemplateEntity() != null) {
                entity = ((DynamicEntity) entity).getTemplateEntity();
            }
        } catch (Exception e) {
            //ignoring exception
        }
        return entityTableRelations.get(entity);
    }

    public void setEntityTableRelations(Entity entity, EntityTableRelation tableRelations) {
        entityTableRelations.put(entity, tableRelations);
    }

    public void removeEntityTableRelation(Entity entity) {
        entityTableRelations.remove(entity);
    }

    public void finalizeEntityTableRelation() {
        entityTableRelations = Collections.unmodifiableMap(entityTableRelations);
    }

    public static EntityTableRelation getEntityTableRelation(Entity entity) {
        return getHolderForPortal(entity.getPortal()).getEntityTableRelations(entity);
    }

    /**
     * Null or non-dynamic entities are ignored, so static registrations cannot be removed here.
     */
    protected static void removeDynamicEntity(Entity entity) {
        if (entity == null || !entity.isDynamicEntity()) {
            return;
        }
        EntityMetaDataHolder holder = getHolderForPortal(entity.getPortal());
        String entityName = entity.getName();
        // Cached handler, validator, hooks and field properties are cleared first, then the name,
        // path, hierarchy and id entries in the entity's own portal.
        holder.resetEntityConfigurations(entity);
        String path = entity.getPath();
        holder.entityNameMap.remove(entityName);
        if (path != null) {
            holder.entityPathMap.remove(path);
        }
        holder.entityHierarchyMap.remove(entityName);
        // The entity's id is not known here, so every id entry whose value equals the entity is
        // removed.
        holder.entityIdMap.values().removeAll(Collections.singleton(entity));
    }

    protected void resetEntityConfigurations(Entity entity) {
        entityHandlerMap.remove(entity);
        entityValidatorMap.remove(entity);
        entityEventHookMap.remove(entity);
        entityFieldPropertyMap.remove(entity);
    }
}
