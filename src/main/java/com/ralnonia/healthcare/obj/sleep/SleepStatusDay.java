/*
 * One column of a week view, holding the day's position, its date, deep and light sleep time and
 * the score, each set by its own setter. Fields start at zero, so a day never filled reads back as
 * 0 for every number and null for the date.
 */
package com.ralnonia.healthcare.obj.sleep;

import java.util.Date;

/**
 * 一周中某一天的睡眠状态（深睡、浅睡时间和评分）
 */
public class SleepStatusDay {

	private int weekDay;// 星期几（列序号）
	private Date date;// 日期
	private float deepTime;// 深睡时间
	private float lightTime;// 浅睡时间
	private int grade;// 睡眠评分

	public int getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(int weekDay) {
		this.weekDay = weekDay;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public float getDeepTime() {
		return deepTime;
	}

	public void setDeepTime(float deepTime) {
		this.deepTime = deepTime;
	}

	public float getLightTime() {
		return lightTime;
	}

	public void setLightTime(float lightTime) {
		this.lightTime = lightTime;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

}
