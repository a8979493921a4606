/*
 * Resolves the host's implementation classes by their configured names and caches one instance per
 * interface, replacing it when the configured name changes. Each getter reads the configuration on
 * every call and compares it with the cached name. Only on a mismatch does it load, under a
 * class-wide lock with a second check. Validator lookups go through the cached ApiInterface.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.utils.APIConfiguration;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the host's ApiInterface and TxnInterface implementations: the classes named by
 * APIConfiguration's interface keys, in its handler directory. Each is created once per configured
 * name; when it cannot be loaded the getter returns null.
 */
public final class ApiInterfaceUtil
{
	private static final Logger LOGGER = Logger.getLogger(ApiInterfaceUtil.class.getName());

	/**
	 * volatile, so the unlocked first read sees a fully built Loaded published by another thread.
	 * Each holder pairs a name with its instance so the two always change together.
	 */
	private static volatile Loaded<ApiInterface> apiImpl;
	private static volatile Loaded<TxnInterface> txnImpl;

	private ApiInterfaceUtil()
	{
	}

	public static ApiInterface getApiInterfaceImpl()
	{
		String className = getClassName(APIConfiguration.getApiInterfaceClass());
		Loaded<ApiInterface> loaded = apiImpl;
		// For example, when the configured name changes from A to B, the next call sees the
		// mismatch, locks, checks again, loads B and replaces the cache.
		if (loaded == null || !loaded.className.equals(className))
		{
			synchronized (ApiInterfaceUtil.class)
			{
				loaded = apiImpl;
				if (loaded == null || !loaded.className.equals(className))
				{
					// A failed load caches null under that name, so it is not retried until the
					// configured name changes.
					loaded = new Loaded<>(className, load(className, ApiInterface.class));
					apiImpl = loaded;
				}
			}
		}
		return loaded.instance;
	}

	public static TxnInterface getTxnInterfaceImpl()
	{
		String className = getClassName(APIConfiguration.getTxnInterfaceClass());
		Loaded<TxnInterface> loaded = txnImpl;
		if (loaded == null || !loaded.className.equals(className))
		{
			synchronized (ApiInterfaceUtil.class)
			{
				loaded = txnImpl;
				if (loaded == null || !loaded.className.equals(className))
				{
					loaded = new Loaded<>(className, load(className, TxnInterface.class));
					txnImpl = loaded;
				}
			}
		}
		return loaded.instance;
	}

	/**
	 * The host decides which names have a validator; null means none.
	 */
	public static APIFieldCustomValidator getFieldCustomValidatorInstance(String name)
	{
		ApiInterface impl = getApiInterfaceImpl();
		if (impl == null || name == null)
		{
			return null;
		}
		return impl.getCustomFieldValidatorInstance(name);
	}

	private static String getClassName(String configured)
	{
		// The handler directory, then PACKAGE_SEPARATOR, then the configured value, give the fully
		// qualified class name.
		return APIConfiguration.getHandlerDirectory() + APIConfiguration.PACKAGE_SEPARATOR + configured;
	}

	private static <T> T load(String className, Class<T> type)
	{
		try
		{
			// Needs an accessible no-argument constructor. type.cast throws when the class does
			// not implement the interface, and that is caught like any other load failure.
			return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
		}
		catch (Exception | LinkageError e)
		{
			// LinkageError is caught as well, so a missing or broken class yields null instead of
			// propagating.
			LOGGER.log(Level.SEVERE, "Could not load the " + type.getSimpleName() + " implementation " + className, e);
			return null;
		}
	}

	private static final class Loaded<T>
	{
		final String className;
		final T instance;

		Loaded(String className, T instance)
		{
			this.className = className;
			this.instance = instance;
		}
	}
}
