/*
 * Mutable report for one account over a start-to-end span, carrying its StatisticsSleepData, with
 * every field set by its own setter. Ordering uses endTime alone, so endTime must be set before
 * reports are sorted, and two reports ending at the same instant compare equal.
 */
package com.ralnonia.healthcare.obj.sleep;

import java.util.Date;

/**
 * 睡眠报告，按结束时间先后排序
 */
public class SleepReport implements Comparable<SleepReport> {

	private String account;// 用户account
	private Date startTime;// 开始时间
	private Date endTime;// 结束时间
	private StatisticsSleepData statisticsSleepData;// 统计数据

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public StatisticsSleepData getStatisticsSleepData() {
		return statisticsSleepData;
	}

	public void setStatisticsSleepData(StatisticsSleepData statisticsSleepData) {
		this.statisticsSleepData = statisticsSleepData;
	}

	@Override
	public int compareTo(SleepReport another) {
		return endTime.compareTo(another.endTime);
	}

}
