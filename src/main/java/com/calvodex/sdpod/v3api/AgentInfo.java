/*
 * Captures the caller's remote address and User-Agent header once, at construction; toString gives
 * null when the request had no User-Agent header.
 */
package com.calvodex.sdpod.v3api;

import javax.servlet.http.HttpServletRequest;

/**
 * The client of a servlet request: its remote address and its User-Agent, which toString gives.
 */
public class AgentInfo
{
	private final String remoteIpAddress;
	private final String userAgent;

	public AgentInfo(HttpServletRequest request)
	{
		this.remoteIpAddress = request.getRemoteAddr();
		this.userAgent = request.getHeader("User-Agent");
	}

	public String getRemoteIpAddress()
	{
		return remoteIpAddress;
	}

	@Override
	public String toString()
	{
		return userAgent;
	}
}
