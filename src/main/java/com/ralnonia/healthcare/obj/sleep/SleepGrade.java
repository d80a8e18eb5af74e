/*
 * Pairs a session's end time with its Grade; ordering uses endtime alone, so objects made with the
 * no-argument constructor throw NullPointerException when sorted.
 */
package com.ralnonia.healthcare.obj.sleep;

import java.util.Date;

/**
 * 某次睡眠（以结束时间标记）的评分，按时间先后排序
 */
public class SleepGrade implements Comparable<SleepGrade> {

	private Date endtime;// 结束时间
	private Grade grade;// 评分

	public SleepGrade() {
	}

	public SleepGrade(Date endtime, Grade grade) {
		this.endtime = endtime;
		this.grade = grade;
	}

	public void setGrade(Grade grade) {
		this.grade = grade;
	}

	@Override
	public int compareTo(SleepGrade another) {
		return endtime.compareTo(another.endtime);
	}

}
