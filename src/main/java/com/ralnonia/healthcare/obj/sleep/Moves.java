/*
 * Pairs a movement count with its list of time spans; the two are set separately, so nothing ties
 * times to the list size.
 */
package com.ralnonia.healthcare.obj.sleep;

import java.util.List;

/**
 * 活动次数和活动时间段
 */
public class Moves {

	private int times;// 活动次数
	private List<TimeQuantum> timeList;// 活动时间段

	public int getTimes() {
		return times;
	}

	public void setTimes(int times) {
		this.times = times;
	}

	public List<TimeQuantum> getTimeList() {
		return timeList;
	}

	public void setTimeList(List<TimeQuantum> timeList) {
		this.timeList = timeList;
	}

}
