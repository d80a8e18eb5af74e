/*
 * Groups, for one measured quantity, the longest fast and the longest slow stretch with the lists
 * of TimeQuantum periods where it ran fast or slow. StatisticsSleepData holds one instance for
 * heart rate and one for breathing rate.
 */
package com.ralnonia.healthcare.obj.sleep;

import java.util.List;

/**
 * 较快和较慢的时间段统计
 */
public class SleepException {

	/**
	 * These fields have package access, so code in this package can read them without the getters;
	 * no units are fixed here.
	 */
	int longestFast;//最长的较快时间
	int longestSlow;// 最长的较慢时间
	List<TimeQuantum> fastTimes;// 睡眠过程中较快的时间段
	List<TimeQuantum> slowTimes;// 睡眠过程中较慢的时间段
	
	
	public int getLongestFast() {
		return longestFast;
	}
	public void setLongestFast(int longestFast) {
		this.longestFast = longestFast;
	}
	public int getLongestSlow() {
		return longestSlow;
	}
	public void setLongestSlow(int longestSlow) {
		this.longestSlow = longestSlow;
	}
	public List<TimeQuantum> getFastTimes() {
		return fastTimes;
	}
	public void setFastTimes(List<TimeQuantum> fastTimes) {
		this.fastTimes = fastTimes;
	}
	public List<TimeQuantum> getSlowTimes() {
		return slowTimes;
	}
	public void setSlowTimes(List<TimeQuantum> slowTimes) {
		this.slowTimes = slowTimes;
	}
	
	
	
	
}
