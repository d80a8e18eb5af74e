/*
 * Read-only triple of scores, for sleep, heart rate and breathing rate, set once in the
 * constructor.
 */
package com.ralnonia.healthcare.obj.sleep;

/**
 * 评分：睡眠、心率、呼吸率
 */
public class Grade {

	private int sleep;// 睡眠评分
	private int hr;// 心率评分
	private int rr;// 呼吸率评分

	public Grade(int sleep, int hr, int rr) {
		this.sleep = sleep;
		this.hr = hr;
		this.rr = rr;
	}

	public int getSleep() {
		return sleep;
	}

	public int getHr() {
		return hr;
	}

	public int getRr() {
		return rr;
	}

}
