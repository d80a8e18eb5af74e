/*
 * Converts a point to its angle around a center, in degrees.
 */
package com.ralnonia.healthcare.utils;

public class Point2AngleUtil {

	/**
	 * 点(x,y)相对圆心(cx,cy)的角度，单位为度，范围[0,360)。屏幕y轴向下，所以角度沿顺时针增大，
	 * 0度在圆心正右方。
	 */
	public static double pointToAngle(double x, double y, double cx, double cy) {
		double angle = Math.toDegrees(Math.atan2(y - cy, x - cx));
		// atan2 gives -180 to 180, so -90 becomes 270 while 90 stays 90.
		return (angle + 360) % 360;
	}
}
