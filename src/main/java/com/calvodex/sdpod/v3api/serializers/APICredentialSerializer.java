/*
 * Writes an ApiCredential as the bytes of its proto form. fromBytes returns null for any input.
 */
package com.calvodex.sdpod.v3api.serializers;

import com.calvodex.sdpod.v3api.interfaces.ApiCredential;

public class APICredentialSerializer extends DefaultSDPSerializer {
	
	@Override
	public byte[] getBytes(Object object) {
		ApiCredential credential = (ApiCredential) object;
		return ApiCredential.getApiCredentialProto(credential).toByteArray();
	}
	
	
	@Override
	public Object fromBytes(byte[] data) {
		return null;
	}
}
