/*
 * Defines the callback contract for per-entity listeners: four no-op default hooks, for before and
 * after the database write and for the start and end of a bulk run, which implementations override
 * as needed. The ListenerEvent annotation, repeatable through ListenerEvents, marks a hook method
 * with the event type and request policy it should fire for. HookType links a method back to its
 * hook by exact method name, and PolicyType classifies a request, with import taking precedence
 * over client origin.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

public interface EntityListener
{
	public static enum HookType {
		beforeDBEvent, afterDBEvent, bulkCompletionEvent, bulkInitiationEvent;

		/**
		 * Matching is by name only, so an annotated method with any other name yields null and its
		 * annotations are ignored.
		 */
		public static HookType getHookTypeForMethod(Method method) {
			for (HookType ht : values()) {
				if (ht.toString().equals(method.getName())) {
					return ht;
				}
			}
			return null;
		}
	}

	public static enum PolicyType {
		ALL, IMPORT, FROM_CLIENT;

		public static PolicyType getPolicyForRequest(APIRequest req) {
			// A request flagged both as import and from the client is classified IMPORT, because
			// import is checked first.
			if (req.requestPolicy.isImport) {
				return IMPORT;
			}
			if (req.requestPolicy.fromClient) {
				return FROM_CLIENT;
			}
			return ALL;
		}
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@Repeatable(ListenerEvents.class)
	@Documented
	public @interface ListenerEvent {
		EventType eventType();

		/**
		 * With no policy given, a hook fires only for requests classed FROM_CLIENT, or when the
		 * lookup also accepts ALL.
		 */
		PolicyType policyType() default PolicyType.FROM_CLIENT;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	@Documented
	public @interface ListenerEvents {
		ListenerEvent[] value();
	}

	public default void beforeDBEvent(EntityEvent event) throws Exception {
	};

	public default void afterDBEvent(EntityEvent event) throws Exception {
	};

	public default void bulkInitiationEvent(EntityEvent event) throws Exception {
	};

	public default void bulkCompletionEvent(EntityEvent event) throws Exception {
	};

	// To handle delete failure scenario notification need to override this and return true.
	@Deprecated
	public default boolean isNotificationNeededForDeleteFailure()
	{
		return false;
	}
}
