/*
 * Callback receiving an object's short id, size and raw bytes.
 */
package com.ralnonia.healthcare.tlv;

public interface SaveTLVOBJCallback {

	void saveTLVOBJ(short id, int size, byte[] obj);
}
