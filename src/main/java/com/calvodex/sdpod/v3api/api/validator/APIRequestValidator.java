/*
 * Static entry point that applies APIRequest.validateRequest to a request; the class holds no
 * state and cannot be instantiated.
 */
package com.calvodex.sdpod.v3api.api.validator;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Checks that a request opts into through its policy's validations, so that an internal request
 * can be held to what a client request gets. ROLE_CHECK is honoured by the role and authorization
 * checks themselves; validate gives the request the URL check of a client request (ids and
 * parent links, 4007 on failure).
 */
public final class APIRequestValidator
{
	public enum ValidationType
	{
		ROLE_CHECK
	}

	private APIRequestValidator()
	{
	}

	/**
	 * Any validation failure propagates unchanged as the exception validateRequest throws.
	 */
	public static void validate(APIRequest request) throws Exception
	{
		APIRequest.validateRequest(request);
	}
}
