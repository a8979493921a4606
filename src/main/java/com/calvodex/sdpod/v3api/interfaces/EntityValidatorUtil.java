/*
 * Gives the validator for an entity, building it at most once while construction succeeds: the
 * EntityMetaDataHolder cache is checked first, and only on a miss is the class chosen, built by
 * reflection and stored, so later calls return the same instance.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;

/**
 * The validator of an entity: the class named by its "validator" key, else DefaultEntityValidator.
 * A simple class name is looked up in the entity.validator package of the base directory. The
 * instance is built with the entity and cached in EntityMetaDataHolder.
 */
public final class EntityValidatorUtil
{
	private EntityValidatorUtil()
	{
	}

	public static EntityValidator getEntityValidatorInstance(Entity entity) throws Exception
	{
		EntityValidator validator = EntityMetaDataHolder.getEntityValidatorFromMap(entity);
		if (validator == null)
		{
			String className = entity.getValidatorClass();
			if (className == null || className.isEmpty())
			{
				validator = new DefaultEntityValidator(entity);
			}
			else
			{
				if (className.indexOf('.') < 0)
				{
					className = APIConfiguration.getBaseDirectory() + ".entity.validator." + className;
				}
				// The class needs a public constructor taking an Entity, since getConstructor
				// finds only public ones, and a class that is not an EntityValidator fails the
				// cast with ClassCastException.
				validator = (EntityValidator) Class.forName(className).getConstructor(Entity.class).newInstance(entity);
			}
			// Reached only after construction succeeded; a reflection failure above throws first
			// and leaves the cache empty, so the next call tries again.
			EntityMetaDataHolder.addEntityValidatorInstanceToMap(entity, validator);
		}
		return validator;
	}
}
