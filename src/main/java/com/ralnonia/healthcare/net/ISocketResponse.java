/*
 * Callback for socket replies, delivered either as text or as raw bytes.
 */
package com.ralnonia.healthcare.net;

public interface ISocketResponse {
	public void onSocketResponse(String strResult);
	public void onSocketResponse(byte[] strResult);
}
