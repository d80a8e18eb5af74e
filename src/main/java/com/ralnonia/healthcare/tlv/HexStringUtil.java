/*
 * Converts byte arrays to and from hex text, two characters per byte.
 */
package com.ralnonia.healthcare.tlv;

public class HexStringUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 字节数组转大写十六进制字符串，每字节两位
	 */
	public static String byteArrayToHexstring(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Masks after the shift because bytes are signed: (byte)0xA5 >> 4 is -6, and & 0x0f
			// turns it into 10, which gives 'A'.
			sb.append(HEX[(bytes[i] >> 4) & 0x0f]);
			sb.append(HEX[bytes[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * 十六进制字符串（大小写均可）转字节数组
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// An odd length ignores the last character; a non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
