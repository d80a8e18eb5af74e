/*
 * Collects one account's sleep statistics in a single object: total time, bedtime ranges,
 * per-sleep info, grade, daily heart and breathing ranges, averages, the fast and slow periods for
 * each rate, movement data and the event list. It only stores and returns what it is given.
 * Setters keep the passed reference, so a list or object changed after setting is changed inside
 * this object too, and any field never set reads as null or 0.
 */
package com.ralnonia.healthcare.obj.sleep;

import java.util.List;

/**    
* 本地睡眠数据统计数据类
 * 
*/
public class StatisticsSleepData{

	private String account;//用户account
	
	private long totaltime;// 累计时间
	
	private List<TimeQuantum> sleeptimeScope;// 就寝时间区间
	
	private List<SleepInfo> sleepInfoList;// 睡眠信息
	
	private Grade grade;//睡眠评分的一些信息
	
	/**
	 * The capitalised field names make the setter parameters hRScope and rRScope differ from the
	 * fields, which is why those setters assign without this.
	 */
	private QuotaScope HRScope;//日常心率区间
	private QuotaScope RRScope;//日常呼吸率区间
	
	private int averageHR; // 平均心率
	
	private int averageRR;// 平均呼吸率
	
	// 心率异常
	private SleepException HRException;
	// 呼吸率异常
	private SleepException RRException;
	//活动次数，活动时间
	private Moves moves;
	
	private List<SleepEvent> sleepEventList;// 睡眠事件列表
	
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public long getTotaltime() {
		return totaltime;
	}

	public void setTotaltime(long totaltime) {
		this.totaltime = totaltime;
	}

	public List<TimeQuantum> getSleeptimeScope() {
		return sleeptimeScope;
	}

	public void setSleeptimeScope(List<TimeQuantum> sleeptimeScope) {
		this.sleeptimeScope = sleeptimeScope;
	}

	public List<SleepInfo> getSleepInfoList() {
		return sleepInfoList;
	}

	public void setSleepInfoList(List<SleepInfo> sleepInfoList) {
		// The list is stored as given, not copied, and getSleepInfoList returns that same list.
		this.sleepInfoList = sleepInfoList;
	}

	public Grade getGrade() {
		return grade;
	}

	public void setGrade(Grade grade) {
		this.grade = grade;
	}

	public QuotaScope getHRScope() {
		return HRScope;
	}

	public void setHRScope(QuotaScope hRScope) {
		HRScope = hRScope;
	}

	public QuotaScope getRRScope() {
		return RRScope;
	}

	public void setRRScope(QuotaScope rRScope) {
		RRScope = rRScope;
	}

	public int getAverageHR() {
		return averageHR;
	}

	public void setAverageHR(int averageHR) {
		this.averageHR = averageHR;
	}

	public int getAverageRR() {
		return averageRR;
	}

	public void setAverageRR(int averageRR) {
		this.averageRR = averageRR;
	}

	public SleepException getHRException() {
		return HRException;
	}

	public void setHRException(SleepException hRException) {
		HRException = hRException;
	}

	public SleepException getRRException() {
		return RRException;
	}

	public void setRRException(SleepException rRException) {
		RRException = rRException;
	}

	public Moves getMoves() {
		return moves;
	}

	public void setMoves(Moves moves) {
		this.moves = moves;
	}

	public List<SleepEvent> getSleepEventList() {
		return sleepEventList;
	}

	public void setSleepEventList(List<SleepEvent> sleepEventList) {
		// As with the other list fields, null is accepted and later returned as null.
		this.sleepEventList = sleepEventList;
	}
	
}
