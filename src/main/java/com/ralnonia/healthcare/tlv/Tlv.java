package com.ralnonia.healthcare.tlv;

/**
 * 一个TLV单元：标签和值都以大写十六进制字符串保存，长度为值的字节数。
 */
public class Tlv {
	private String tag;
	private int length;
	private String value;

	public Tlv(String tag, int length, String value) {
		this.tag = tag;
		this.length = length;
		this.value = value;
	}

	public String getTag() {
		return tag;
	}

	public int getLength() {
		return length;
	}

	public String getValue() {
		return value;
	}
}
