/*
 * Contract for objects that serve an API request; by default they report the user as holding no
 * role.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

public interface APIHandler {

    void handleAPICall(APIRequest request) throws Exception;
    default boolean isUserInRole (String role) {
        return false;
    }
}
