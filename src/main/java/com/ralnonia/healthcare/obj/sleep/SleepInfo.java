/*
 * One stretch of a single sleep status, read-only after construction; sorting puts stretches in
 * start order, and compareTo ignores end and status, so two stretches starting together compare
 * equal.
 */
package com.ralnonia.healthcare.obj.sleep;

import java.util.Date;

/**
 * 睡眠信息：一段时间内的睡眠状态（deep/light等），按开始时间先后排序
 */
public class SleepInfo implements Comparable<SleepInfo> {

	private Date begin;// 开始时间
	private Date end;// 结束时间
	private String status;// 睡眠状态

	public SleepInfo(Date begin, Date end, String status) {
		this.begin = begin;
		this.end = end;
		this.status = status;
	}

	public Date getBegin() {
		return begin;
	}

	public Date getEnd() {
		return end;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public int compareTo(SleepInfo another) {
		return begin.compareTo(another.begin);
	}

}
