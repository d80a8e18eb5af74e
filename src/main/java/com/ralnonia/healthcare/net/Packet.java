/*
 * Holds one frame's raw bytes, which SClient.send writes unchanged.
 */
package com.ralnonia.healthcare.net;

/**
 * 发往实时数据服务器的一帧数据
 */
public class Packet {
	private byte[] data;

	public Packet(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
