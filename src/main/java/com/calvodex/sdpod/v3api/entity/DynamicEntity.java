/*
 * Builds an Entity at run time from a JSON object rather than from a conf file, and register then
 * adds it to its portal's registry. The constructor passes name, path, handler, personality and
 * listeners to Entity, and Entity.init reads the rest. The portal comes from the template entity,
 * or is the default portal when there is no template.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * An entity made at run time by the host (for example a module defined by users), described by
 * conf JSON of the same form as the files and derived from a template entity whose table relations
 * it shares.
 */
public class DynamicEntity extends Entity {

	private final Entity templateEntity;

	public DynamicEntity(Entity templateEntity, JSONObject entityJSON) throws Exception {
		super(entityJSON.getString(EntityFieldConstants.ENTITY_NAME), entityJSON.optString(EntityFieldConstants.PATH, null),
				entityJSON.optString(EntityFieldConstants.HANDLER, null), entityJSON.optString(EntityFieldConstants.PERSONALITY, null),
				Entity.toStringList(entityJSON.optJSONArray(EntityFieldConstants.LISTENERS)));
		this.templateEntity = templateEntity;
		// The template is stored before init runs, so it is already set while the rest of the conf
		// is read.
		init(entityJSON, templateEntity != null ? templateEntity.getPortal() : EntityFieldConstants.DEFAULT_PORTAL);
	}

	public Entity getTemplateEntity() {
		return templateEntity;
	}

	@Override
	public boolean isDynamicEntity() {
		return true;
	}

	/**
	 * Makes the entity reachable by name and path in its portal, with its references resolved.
	 */
	public static void register(DynamicEntity entity) {
		// Registration and reference resolution both use the holder of the entity's own portal.
		// Registration happens first.
		EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(entity.getPortal());
		EntityLoader.register(holder, entity);
		EntityLoader.resolveReferences(holder, entity);
	}
}
