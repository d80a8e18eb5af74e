/*
 * Holds one coupon's state, amount, week flag and count on each instance, while the standard time,
 * end time and current number are static fields, so every instance and every caller shares a
 * single copy of those three and a later set overwrites the value for all.
 */
package com.ralnonia.healthcare.obj;

public class Coupons_Data {
	
	private int state;
	private int money;
	private int isweek;
	private int num;
	private static int standard_time;
	
	private static int end_time;
	private static  int current_num;
	
	public static void setEnd_time(int end_time) {
		Coupons_Data.end_time = end_time;
	}

	public static int getEnd_time() {
		return end_time;
	}

	public static void setStandard_time(int standard_time) {
		Coupons_Data.standard_time = standard_time;
	}

	public static int getStandard_time() {
		return standard_time;
	}

	/**
	 * FREE_WEEK, WEEK and MOUNTH are plain int codes 0, 1 and 2; nothing in this class ties them
	 * to isweek or state, so callers choose which field carries them.
	 */
	public static final int FREE_WEEK=0;
	public static final int WEEK=1;
	public static final int MOUNTH=2;
	
	
	
	public static void setCurrent_num(int current_num) {
		Coupons_Data.current_num = current_num;
	}

	public static int getCurrent_num() {
		return current_num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getNum() {
		return num;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}


	public void setIsweek(int isweek) {
		this.isweek = isweek;
	}

	public int getIsweek() {
		return isweek;
	}


	public int getMoney() {
		return money;
	}

	public void setMoney(int money) {
		this.money = money;
	}

}
