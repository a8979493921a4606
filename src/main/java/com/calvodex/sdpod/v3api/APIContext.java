/*
 * Keeps per-thread API state in two thread-locals: a lazily created map of string-keyed values
 * (URI context, version, JSON flag, current portal, secondary-DB redirect flag) and a stack of
 * APIRequest objects. setAPIrequest pushes a request, getAPIRequest reads the top one so nested
 * calls see the innermost request, and removeAPIRequest pops it. getLoggedInUserId and
 * getNavigationInfo read from the top request and return null when the stack is empty.
 * clearThreadLocal drops the map and empties the stack for the current thread.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class APIContext
{
	/**
	 * Raw map created on first use by getThreadLocal; it lives until clearThreadLocal removes it
	 * for this thread.
	 */
	private static ThreadLocal<Map> tl = new ThreadLocal<Map>();
	private static final Logger LOGGER = Logger.getLogger(APIContext.class.getName());
	public static final String V1 = "v1";
	public static final String V2 = "v2";
	public static final String V3 = "v3";
	
	/**
	 * One shared instance, but because it extends ThreadLocal each thread works on its own list.
	 */
	private static APIRequestStack requestStack = new APIRequestStack();
	/**
	 * Each push should be matched by removeAPIRequest; otherwise a later getAPIRequest on the same
	 * thread still returns this request.
	 */
	public static void setAPIrequest(APIRequest credential)
	{
		LOGGER.log(Level.FINEST,"setAPIrequest invoked");
		requestStack.push(credential);
	}

	public static APIRequest getAPIRequest()
	{
		LOGGER.log(Level.FINEST,"getAPIRequest invoked");
		return requestStack.peek();
	}

	public static void removeAPIRequest()
	{
		LOGGER.log(Level.FINEST,"removeAPIRequest invoked");
		requestStack.remove();
	}
	
	public static void flushAPIRequests()
	{
		LOGGER.log(Level.FINEST,"flushAPIRequests invoked");
		requestStack.flush();
	}
	
	public static Long getLoggedInUserId()
	{
		APIRequest req = getAPIRequest();
		if(req != null)
		{
			return req.userId;
		}
		return null;
	}

	/**
	 * Creates and registers an empty map on first access, so callers never receive null.
	 */
	public static Map getThreadLocal()
	{
		Map obj = tl.get();
		if (obj == null)
		{
			obj = new HashMap();
			tl.set(obj);
		}
		return obj;
	}

	/**
	 * The map is recreated empty on the next access; the stack list stays registered for the
	 * thread but is emptied.
	 */
	public static void clearThreadLocal()
	{
		tl.remove();
		requestStack.flush();
		LOGGER.log(Level.FINER,"clearing all details in threadlocal.....");

	}

	/**
	 * A null key is ignored, while a null value is stored as a mapping.
	 */
	private static void storeInThreadLocal(Object key, Object value)
	{
		if (key != null)
		{
			Map map = getThreadLocal();
			map.put(key, value);
		}
	}

	private static Object getFromThreadLocal(Object key)
	{
		if (key != null)
		{
			Map map = getThreadLocal();
			return map.get(key);
		}
		return null;
	}

	public static void storeURIContext(URIParseResult result)
	{
		storeInThreadLocal("uricontext", result);
	}

	public static URIParseResult getURIContext()
	{
		return (URIParseResult) getFromThreadLocal("uricontext");
	}

	public static NavigationInfo getNavigationInfo()
	{
		APIRequest apiReq = getAPIRequest();
		if(apiReq != null)
		{
			return apiReq.navigationInfo;
		}
		return null;
	}
	
	/**
	 * The version is stored only when the Accept header is missing or ends with "v3+json"; for
	 * "text/html", getVersion keeps whatever was stored earlier on this thread, or null. isJSON is
	 * stored as true in every case.
	 */
	public static void storeAcceptsHeaderInfo(HttpServletRequest request)
	{
		String value = request.getHeader("Accept");

		if (value == null || value.endsWith("v3+json"))
		{
			storeInThreadLocal("version", V3);
		}
		storeInThreadLocal("isJSON", Boolean.TRUE);
	}
	
	public static String getVersion()
	{
		return (String) getFromThreadLocal("version");
	}

	public static void storeCurrentPortal(String portal)
	{
		storeInThreadLocal("current_portal", portal);
	}

	public static String getCurrentPortal()
	{
		return (String) getFromThreadLocal("current_portal");
	}

	public static boolean isJSON()
	{
		Boolean val = (Boolean) getFromThreadLocal("isJSON");
		if (val != null)
		{
			return val;
		}
		return false;
	}
	/**
	 * Requires a request on the stack, because the result of getAPIRequest is dereferenced without
	 * a null check.
	 */
	public static String getClientIP(){
		AgentInfo agentInfo = APIContext.getAPIRequest().getAgentInfo(); 
		if(agentInfo == null) return null;
		return agentInfo.getRemoteIpAddress();
	}
	public static String getUserAgent(){
		AgentInfo agentInfo = APIContext.getAPIRequest().getAgentInfo(); 
		if(agentInfo == null) return null;
		return agentInfo.toString();
	}
	/**
	 * Returns false unless enableRedirectionToSecondaryDB ran on this thread since the last
	 * clearThreadLocal.
	 */
	public static boolean canRedirectToSecondaryDB()
	{
		Boolean val = (Boolean) getFromThreadLocal("Redirect2SecondaryDB");
		if (val != null)
		{
			return val;
		}
		return false;
	}

	public static void enableRedirectionToSecondaryDB()
	{
		storeInThreadLocal("Redirect2SecondaryDB", true);
	}
	/**
	 * Uses the list as a stack whose top is the last element; the initial capacity of 2 covers one
	 * nested request without resizing.
	 */
	private static class APIRequestStack extends ThreadLocal
	{
		private static final Logger LOGGER = Logger.getLogger(APIRequestStack.class.getName());

		@Override
		protected Object initialValue()
		{
			LOGGER.log(Level.FINEST,"initialValue invoked");
			return new ArrayList<APIRequest>(2);
		}

		public void push(APIRequest request)
		{
			ArrayList requestStack = (ArrayList) super.get();
			requestStack.add(request);
		}

		/**
		 * Example: after pushing A and then B, the size is 2, lastIndex is 1, and B is returned;
		 * an empty list gives lastIndex -1 and null.
		 */
		public APIRequest peek()
		{
			ArrayList requestStack = (ArrayList) super.get();
			int stackSize = requestStack.size();
			LOGGER.log(Level.FINEST,"requestStackSize in thread local is : {0}",new Integer(stackSize));
			int lastIndex = stackSize - 1;
			APIRequest credential = null;
			if (lastIndex >= 0)
			{
				credential = (APIRequest) requestStack.get(lastIndex);
			}
			return credential;
		}

		/**
		 * Overrides ThreadLocal.remove so that it pops only the top entry and leaves the
		 * thread-local in place; on an empty stack it does nothing.
		 */
		@Override
		public void remove()
		{
			ArrayList requestStack = (ArrayList) super.get();
			int stackSize = requestStack.size();
			if (stackSize > 0)
			{
				requestStack.remove(stackSize - 1);
			}
		}

		public void flush()
		{
			ArrayList requestStack = (ArrayList) super.get();
			int size = requestStack.size();
			LOGGER.log(Level.FINEST,"No of entries in stack to be cleaned = {0}",new Integer(size));
			requestStack.clear();
		}
	}

}
