// Stand-in for a Getui SDK internal (push service, not rebuilt): hands the bytes on as text, encoding nothing.
package com.igexin.push.f;

public class b {

	public static String a(byte[] data) {
		return new String(data);
	}
}
