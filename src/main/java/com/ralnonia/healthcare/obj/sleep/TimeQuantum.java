/*
 * Read-only begin-end span; compareTo orders by begin alone, so sorting puts spans in start order,
 * ignores end, and needs non-null begin dates.
 */
package com.ralnonia.healthcare.obj.sleep;

import java.util.Date;

/**
 * 时间段（开始时间，结束时间），按开始时间先后排序
 */
public class TimeQuantum implements Comparable<TimeQuantum> {

	private Date begin;// 开始时间
	private Date end;// 结束时间

	public TimeQuantum(Date begin, Date end) {
		this.begin = begin;
		this.end = end;
	}

	public Date getBegin() {
		return begin;
	}

	public Date getEnd() {
		return end;
	}

	@Override
	public int compareTo(TimeQuantum another) {
		return begin.compareTo(another.begin);
	}

}
