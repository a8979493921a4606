/*
 * Converts objects to and from bytes. The two track hooks receive the start and end times and the
 * byte count of each conversion, and do nothing by default.
 */
package com.calvodex.sdpod.v3api.serializers;

public interface SDPSerializer {
	public byte[] getBytes(Object object);
	public Object fromBytes(byte[] data);	
	
	public default void trackGetBytes(Object object, long timeBefore, long timeAfter, int byteSize) {
		
	}
	public default void trackFromBytes(Object object, long timeBefore, long timeAfter, int byteSize) {
		
	}
}
