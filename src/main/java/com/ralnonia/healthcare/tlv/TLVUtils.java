/*
 * Splits hex text into consecutive tag-length-value records.
 */
package com.ralnonia.healthcare.tlv;

import java.util.ArrayList;
import java.util.List;

public class TLVUtils {

	/**
	 * 把十六进制字符串解析为连续的TLV列表：标签1字节，长度1字节（无符号），值为长度个字节。
	 */
	public static List<Tlv> builderTlvList(String hexString) {
		List<Tlv> tlvs = new ArrayList<Tlv>();
		int position = 0;
		while (position < hexString.length()) {
			String tag = hexString.substring(position, position + 2);
			int length = Integer.parseInt(hexString.substring(position + 2, position + 4), 16);
			// Example: "0102ABCD" gives tag "01", length 2 and value "ABCD", and position moves to
			// 8; a string cut short throws StringIndexOutOfBoundsException.
			String value = hexString.substring(position + 4, position + 4 + length * 2);
			tlvs.add(new Tlv(tag, value));
			position = position + 4 + length * 2;
		}
		return tlvs;
	}
}
