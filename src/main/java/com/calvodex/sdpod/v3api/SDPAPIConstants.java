/*
 * Holds shared API constants, here the ascending and descending sort orders.
 */
package com.calvodex.sdpod.v3api;

public final class SDPAPIConstants
{
	public enum SortOrder
	{
		ASC, DESC
	}

	private SDPAPIConstants()
	{
	}
}
