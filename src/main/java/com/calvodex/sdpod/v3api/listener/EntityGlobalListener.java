/*
 * A single callback for record events of every entity; an exception it throws reaches the caller
 * of listen.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Told of every committed record event, whatever its entity.
 */
public interface EntityGlobalListener
{
	void listen(EntityEvent event) throws Exception;
}
