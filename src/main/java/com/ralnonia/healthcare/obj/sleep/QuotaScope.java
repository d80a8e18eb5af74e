/*
 * Read-only range bounds; the constructor takes max before min and does not check their order.
 */
package com.ralnonia.healthcare.obj.sleep;

/**
 * 指标区间（最大值，最小值）
 */
public class QuotaScope {

	private int MAX;// 最大值
	private int MIN;// 最小值

	public QuotaScope(int max, int min) {
		this.MAX = max;
		this.MIN = min;
	}

	public int getMAX() {
		return MAX;
	}

	public int getMIN() {
		return MIN;
	}

}
