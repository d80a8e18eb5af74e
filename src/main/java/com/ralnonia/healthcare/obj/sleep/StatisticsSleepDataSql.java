/*
 * Holds only an empty main method, so running it does nothing.
 */
package com.ralnonia.healthcare.obj.sleep;

public class StatisticsSleepDataSql {

	public static void main(String[] args) {
	}
}
