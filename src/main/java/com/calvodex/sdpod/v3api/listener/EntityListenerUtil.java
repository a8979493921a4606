/*
 * Dispatches entity events to the listeners registered on an entity and to global listeners.
 * Before-DB hooks run in order and let the first exception reach the caller, while after-DB, bulk
 * and global dispatch log each listener's failure and move on to the next. Bulk hooks are filtered
 * through canExecuteHookForOperation. That method reads each listener's ListenerEvent annotations
 * once per entity and caches the resulting keys in the shared map from EntityMetaDataHolder, but
 * dynamic entities are rescanned on every call. Each key combines event type, policy and hook
 * name, and a fixed set of combinations is rejected at scan time.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityListenerUtil
{
	private static final Logger LOGGER = Logger.getLogger(EntityListenerUtil.class.getName());
	/**
	 * Keys of annotation combinations dropped when listeners are scanned; filled once here and
	 * read only by isListenerEventValid.
	 */
	private static Set<String> invalidListenerEvents = new HashSet<String>(2);
	static
	{
		//bulkCompletionEvent is not supported for MARKED_AS_DELETED
		invalidListenerEvents.add(getHookEventTypeHash(EntityListener.HookType.bulkCompletionEvent, EventType.MARKED_AS_DELETED, EntityListener.PolicyType.ALL));
		// All three policies are listed because lookups match the exact key, so the pair is
		// rejected whatever policy the annotation names.
		invalidListenerEvents.add(getHookEventTypeHash(EntityListener.HookType.bulkCompletionEvent, EventType.MARKED_AS_DELETED, EntityListener.PolicyType.FROM_CLIENT));
		invalidListenerEvents.add(getHookEventTypeHash(EntityListener.HookType.bulkCompletionEvent, EventType.MARKED_AS_DELETED, EntityListener.PolicyType.IMPORT));
	}
	
	/**
	 * No annotation filter applies here: every listener's beforeDBEvent runs, and the first
	 * exception stops the loop and propagates, so later listeners are skipped.
	 */
	public static void beforeDBEventListeners(EntityEvent event) throws Exception
	{
		List<EntityListener> entityListeners = event.getEntity().getListeners();

		if(entityListeners != null)
		{
			// Marks the call as pre-write; afterDBEventListeners sets the same flag true, so a
			// listener can read which phase it is in.
			event.isPostDBCall = false;
			for (EntityListener listener : entityListeners)
			{
				LOGGER.log(Level.FINE,"Going to call Before DB Listener : {0} for {1}",new Object[]{listener.getClass(), event.getType().name()});
				listener.beforeDBEvent(event);
			}
		}
	}

	/**
	 * Differing values are not part of the constructor and are attached after the event is built.
	 */
	public static EntityEvent getEntityEvent(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> differingValues, EntityMessages messages) {
		EntityEvent event = new EntityEvent(request, oldBean, newBean, messages);
		event.differingValues = differingValues;
		return event;
	}

	/**
	 * A listener's Exception is logged and the next listener still runs; the outer catch covers
	 * failures in getEntity or getListeners and any Error from a listener, which ends the loop, so
	 * this method never throws.
	 */
	public static void afterDBEventListeners(EntityEvent event)
	{
		try 
		{
			List<EntityListener> entityListeners = event.getEntity().getListeners();

			if(entityListeners != null)
			{
				event.isPostDBCall = true;
				for (EntityListener listener : entityListeners)
				{
					try
					{
						LOGGER.log(Level.FINE,"Going to call After DB Listener : {0} for {1}",new Object[]{listener.getClass(), event.getType().name()});
						listener.afterDBEvent(event);
					}
					catch(Exception e)
					{
						LOGGER.log(Level.SEVERE,e,()->String.format("Error while calling after DB Listener %s for %s",listener.getClass(),event.getType().name()));
					}
				}
			}
		} 
		catch (Throwable th) 
		{
			LOGGER.log(Level.SEVERE, "Error while fetching the list of EntityListener", th);
		}
	}

	/**
	 * The event carries no old or new bean and no messages, so bulk-initiation hooks see only data
	 * derived from the request.
	 */
	public static void onBulkInitiationEventListeners(APIRequest apiRequest)
	{
		EntityEvent event = new EntityEvent(apiRequest, null, null, null);
		onBulkInitiationEventListeners(event);
	}

	/**
	 * Unlike after-DB dispatch, a listener runs only when one of its annotations opts in for this
	 * event type with the request's policy or with ALL; a lookup or hook exception is logged for
	 * that listener alone.
	 */
	public static void onBulkInitiationEventListeners(EntityEvent event)
	{
		try
		{
			List<EntityListener> entityListeners = event.getEntity().getListeners();

			if(entityListeners != null)
			{
				for (EntityListener listener : entityListeners)
				{
					try	
					{
						LOGGER.log(Level.FINE,"Going to call bulk initiation event Listener : {0} for {1}",new Object[]{listener.getClass(), event.getType().name()});
						if(canExecuteHookForOperation(event.getEntity(), listener, event.getType(), EntityListener.HookType.bulkInitiationEvent, EntityListener.PolicyType.getPolicyForRequest(event.request))){
							listener.bulkInitiationEvent(event);
						}
					}
					catch (Exception e)
					{
						LOGGER.log(Level.SEVERE,e,()->String.format("Error while calling bulk initiation event Listener %s for %s",listener.getClass(),event.getType().name()));
					}
				}
			}
		}
		catch (Throwable th)
		{
			LOGGER.log(Level.SEVERE, "Error while fetching the list of EntityListener", th);
		}
	}

	/**
	 * Fires completion for each event collected on the request; a null list is a no-op.
	 */
	public static void onBulkCompletionEventListeners(APIRequest apiRequest)
	{
		List<EntityEvent> bulkEvents = apiRequest.bulkEvents;
		if(bulkEvents == null)
		{
			return;
		}
		for(EntityEvent event: bulkEvents)
		{
			onBulkCompletionEventListeners(event);
		}
	}

	public static void onBulkCompletionEventListeners(EntityEvent event)
	{
		try
		{
			List<EntityListener> entityListeners = event.getEntity().getListeners();

			if(entityListeners != null)
			{
				for (EntityListener listener : entityListeners)
				{
					try
					{
						LOGGER.log(Level.FINE,"Going to call bulk Completion event Listener : {0} for {1}",new Object[]{listener.getClass(), event.getType().name()});
						if(canExecuteHookForOperation(event.getEntity(), listener, event.getType(), EntityListener.HookType.bulkCompletionEvent, EntityListener.PolicyType.getPolicyForRequest(event.request))){
							listener.bulkCompletionEvent(event);
						}
					}
					catch (Exception e)
					{
						LOGGER.log(Level.SEVERE,e,()->String.format("Error while calling bulk Completion event Listener %s for %s",listener.getClass(),event.getType().name()));
					}
				}
			}
		}
		catch (Throwable th)
		{
			LOGGER.log(Level.SEVERE, "Error while fetching the list of EntityListener", th);
		}
	}

	/**
	 * Global listeners are called for every event with no annotation filter; a null or empty list
	 * returns at once.
	 */
	public static void notifyGlobalEventListeners(EntityEvent event)
	{
		List<EntityGlobalListener> globalListeners = EntityMetaDataHolder.getGlobalListeners();
		if(globalListeners == null || globalListeners.isEmpty())
		{
			return;
		}
		for (EntityGlobalListener listener : globalListeners) {
			try
			{
				LOGGER.log(Level.FINE,"Going to call Global Event Listener : {0} for {1}",new Object[]{listener.getClass(), event.getType().name()});
				listener.listen(event);
			}
			catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE,e,()->String.format("Error while calling Global Event Listener %s for %s",listener.getClass(),event.getType().name()));
			}
		}
	}
	
	/**
	 * Only listeners returning true from isNotificationNeededForDeleteFailure are called, through
	 * afterDBEvent with deleteSuccess false, and any exception propagates to the caller instead of
	 * being logged.
	 */
	public static void notifyDeleteFailedEvent(EntityEvent event) throws Exception
	{
		List<EntityListener> entityListeners = event.getEntity().getListeners();

		if(entityListeners != null)
		{
			event.deleteSuccess = false;
			for (EntityListener listener : entityListeners)
			{
				if(listener.isNotificationNeededForDeleteFailure())
				{
					LOGGER.log(Level.FINE,"Going to call After DB Listener : {0} for {1}",new Object[]{listener.getClass(), event.getType().name()});
					listener.afterDBEvent(event);
				}
			}
		}
	}

	public static void notifyGlobalEventListeners(List<EntityEvent> allEvents)
	{
		if(allEvents == null)
		{
			return;
		}
		for(EntityEvent event: allEvents)
		{
			notifyGlobalEventListeners(event);
		}
	}
	
	/**
	 * Calls each event in turn; one event's listener failures are logged and do not stop the
	 * others.
	 */
	public static void notifyAfterDBListeners(List<EntityEvent> allEvents)
	{
		if(allEvents == null)
		{
			return;
		}
		for(EntityEvent event: allEvents)
		{
			afterDBEventListeners(event);
		}
	}
	
	/**
	 * On the first call for an entity, scans every listener, stores a map from listener to its
	 * allowed keys, and caches it unless the entity is dynamic. An entity with no listeners or no
	 * valid annotations is cached as null, so later calls return false without rescanning.
	 */
	public static boolean canExecuteHookForOperation(Entity e, EntityListener el, EventType et, EntityListener.HookType ht,
			EntityListener.PolicyType pt) throws Exception
	{
		Map<Entity,ConcurrentHashMap<EntityListener,HashSet<String>>> entityEventHookMap = EntityMetaDataHolder.getEntityEventHookMap();

		ConcurrentHashMap<EntityListener,HashSet<String>> hooksForListeners = new ConcurrentHashMap<EntityListener, HashSet<String>>(2);

		if (!(entityEventHookMap.containsKey(e))) {
			// The cast requires getListeners to return an ArrayList; any other list type throws
			// ClassCastException.
			ArrayList<EntityListener> availableListeners = (ArrayList<EntityListener>) e.getListeners();

			if (availableListeners.isEmpty()) {
				if(!e.isDynamicEntity()) {
					entityEventHookMap.put(e, null);
				}
				return false;
			}

			for (EntityListener listener : availableListeners) {
				// getDeclaredMethods sees only methods declared on the listener's own class, so
				// annotations on inherited hook methods are not picked up.
				Method[] methods = listener.getClass().getDeclaredMethods();

				HashSet<String> hooks = new HashSet<String>(2);
				for (Method method : methods) {
					EntityListener.ListenerEvent[] listenerEvents = method
							.getAnnotationsByType(EntityListener.ListenerEvent.class);
					for (EntityListener.ListenerEvent listenerEvent : listenerEvents) {
						if (isListenerEventValid(EntityListener.HookType.getHookTypeForMethod(method),
								listenerEvent.eventType(), listenerEvent.policyType())) {
							hooks.add(getHookEventTypeHash(EntityListener.HookType.getHookTypeForMethod(method),
									listenerEvent.eventType(), listenerEvent.policyType()));
						}
					}
				}
				// Listeners without valid annotations get no entry, so lookups for them return
				// false.
				if (!hooks.isEmpty()) {
					hooksForListeners.put(listener, hooks);
				}
			}
			if (hooksForListeners.isEmpty()) {
				if(!e.isDynamicEntity()) {
					entityEventHookMap.put(e, null);
				}
				return false;
			}
			if(!e.isDynamicEntity()) {
				entityEventHookMap.put(e, hooksForListeners);
			}
		}

		// An empty local map here means the scan was skipped because the entity was already
		// cached, so the cached value is read; a dynamic entity scanned on this call uses the
		// local map directly.
		if (hooksForListeners.isEmpty()) {
			hooksForListeners = entityEventHookMap.get(e);
		}
		// E.g. an UPDATE/ALL annotation on bulkCompletionEvent stores
		// UPDATE_ALL_bulkCompletionEvent; an IMPORT request misses
		// UPDATE_IMPORT_bulkCompletionEvent and then matches the ALL key.
		if(hooksForListeners != null){
			HashSet<String> callableHooks = hooksForListeners.get(el);
			if (callableHooks != null) {
				// matches a hook registered for the given policy or for ALL
				return (callableHooks.contains(getHookEventTypeHash(ht, et, pt))
						|| callableHooks.contains(getHookEventTypeHash(ht, et, EntityListener.PolicyType.ALL)));
			}
		}
		return false;
	}

	/**
	 * Builds keys as eventType_policy_hook, with a null policy treated as ALL, e.g. ADD, IMPORT
	 * and bulkInitiationEvent give ADD_IMPORT_bulkInitiationEvent.
	 */
	private static String getHookEventTypeHash(EntityListener.HookType ht, EventType et, EntityListener.PolicyType p) {
		if (p == null) {
			return et.toString() + "_" + EntityListener.PolicyType.ALL.toString() + "_" + ht.toString();
		}
		return et.toString() + "_" + p.toString() + "_" + ht.toString();
	}
	
	/**
	 * Rejects annotations on methods whose names match no hook, annotations with a null field, and
	 * the listed unsupported combinations.
	 */
	private static boolean isListenerEventValid(EntityListener.HookType ht, EventType et, EntityListener.PolicyType pt){
		return (ht != null && et != null && pt != null && !invalidListenerEvents.contains(getHookEventTypeHash(ht, et, pt)));
	}
}
