/*
 * Pairs a status string with its time; compareTo looks only at time, so sorting needs non-null
 * times and events at the same instant compare equal.
 */
package com.ralnonia.healthcare.obj.sleep;

import java.util.Date;

/**
 * 睡眠事件，按时间先后排序
 */
public class SleepEvent implements Comparable<SleepEvent> {

	private String status;// 事件状态
	private Date time;// 事件时间

	public SleepEvent(String status, Date time) {
		this.status = status;
		this.time = time;
	}

	public String getStatus() {
		return status;
	}

	public Date getTime() {
		return time;
	}

	@Override
	public int compareTo(SleepEvent another) {
		return time.compareTo(another.time);
	}

}
