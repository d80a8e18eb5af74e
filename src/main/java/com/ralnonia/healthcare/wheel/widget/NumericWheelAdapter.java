package com.ralnonia.healthcare.wheel.widget;

/**
 * Items min..max as numbers; item i shows min + i. The label (unit such as "cm" or 年) is drawn
 * beside the current item. With max < min there are no items and only the label is shown.
 */
public class NumericWheelAdapter {

	private int minValue;
	private int maxValue;
	private String label;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null);
	}

	public NumericWheelAdapter(int minValue, int maxValue, String label) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.label = label;
	}

	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}

	public String getItem(int index) {
		return Integer.toString(minValue + index);
	}

	/** Longest item text, in characters, so the wheel can size its text column. */
	public int getMaximumLength() {
		if (getItemsCount() == 0) {
			return 0;
		}
		return Math.max(Integer.toString(minValue).length(), Integer.toString(maxValue).length());
	}

	public String getLabel() {
		return label;
	}
}
