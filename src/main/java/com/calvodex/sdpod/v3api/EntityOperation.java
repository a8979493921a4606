/*
 * Pairs each entity operation with the lowercase HTTP method name it is sent under and with its
 * matching protocol-buffer enum constant, which each constant returns from its own getProto body.
 * getOperationForMethod maps a method name back to its constant.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.proto.EntityOperation.EntityOperationProto;

public enum EntityOperation {
	ADD("post") {
		public com.calvodex.sdpod.v3api.proto.EntityOperation.EntityOperationProto getProto() {
			return EntityOperationProto.ADD;
		}
	},
	UPDATE("put") {
		public com.calvodex.sdpod.v3api.proto.EntityOperation.EntityOperationProto getProto() {
			return EntityOperationProto.UPDATE;
		}
	},
	DELETE("delete") {
		public com.calvodex.sdpod.v3api.proto.EntityOperation.EntityOperationProto getProto() {
			return EntityOperationProto.DELETE;
		}
	},
	GET("get") {
		public com.calvodex.sdpod.v3api.proto.EntityOperation.EntityOperationProto getProto() {
			return EntityOperationProto.GET;
		}
	};
	private String httpmethod;


	EntityOperation(String httpmethod) {
		this.httpmethod = httpmethod;
	}

	public String getHttpMethod() {
		return this.httpmethod;
	}
	public abstract EntityOperationProto getProto();

	/**
	 * The match is exact and case-sensitive, so "POST" or any unknown name returns null, and a
	 * null argument throws from the string switch.
	 */
	public static EntityOperation getOperationForMethod(String method ) {
		switch (method) {
			case "post": {
				return ADD;
			}
			case "put": {
				return UPDATE;
			}
			case "get": {
				return GET;
			}
			case "delete": {
				return DELETE;
			}
		}

		return null;
	}

}
