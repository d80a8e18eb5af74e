/*
 * Read-only tag and value, both hex text as cut by TLVUtils.builderTlvList.
 */
package com.ralnonia.healthcare.tlv;

/**
 * 一个TLV单元：标签和值都是十六进制字符串。
 */
public class Tlv {
	private String tag;
	private String value;

	public Tlv(String tag, String value) {
		this.tag = tag;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public String getValue() {
		return value;
	}
}
