/*
 * Describes the authenticated API user, with their type, roles and permission checks, and converts
 * a credential into its protobuf message.
 */
package com.calvodex.sdpod.v3api.interfaces;

import java.util.List;

public interface ApiCredential {
    public Long getUserId();

    public String getUserType();

    public List getRoles();

    public boolean isUserInRole(String roleName);
    
    public boolean isUserContainsPermission(Long portalId, String permissionName);
    
    /**
     * Copies only the user id, user type and roles into the proto. Role membership and portal
     * permission checks have no counterpart in the message.
     */
    static com.calvodex.sdpod.v3api.proto.ApiCredential.ApiCredentialProto getApiCredentialProto(ApiCredential credential) 
    {
        com.calvodex.sdpod.v3api.proto.ApiCredential.ApiCredentialProto.Builder builder = com.calvodex.sdpod.v3api.proto.ApiCredential.ApiCredentialProto.newBuilder();
        builder.setUserId(credential.getUserId());
        builder.setUserType(credential.getUserType());
        builder.addAllRoles(credential.getRoles());
        return builder.build();
    }
}
