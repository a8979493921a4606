/*
 * Adds nothing to PreDefaultEntityHandler; it gives that behaviour a concrete class that can be
 * created for an entity.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler for plain entities: an entity conf names it with "handler": "DefaultEntityHandler".
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

	public DefaultEntityHandler(Entity entity) {
		super(entity);
	}
}
