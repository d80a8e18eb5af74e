// Stand-in for a Getui SDK internal (push service, not rebuilt): the values com/igexin/push/core/c/i..p store.
package com.igexin.push.core;

public class g {

	public static long R;
	public static long S;
	public static long O;
	public static long T;
	public static long J;
	public static long N;
	public static long t;
	public static String P = "";
}
