/*
 * Gives direct library tests one entry point that reuses the servlet tests' single server start.
 */
package com.calvodex.sdpod.v3api;

/**
 * For tests that call the library directly: loads conf/ the one way the framework starts, through
 * the servlet, and only once per test run, shared with the servlet tests.
 */
public final class LibraryTestSupport
{
	private LibraryTestSupport()
	{
	}

	public static void start() throws Exception
	{
		ServletTestBase.startServer();
	}
}
