package com.ralnonia.healthcare.wheel.widget;

/**
 * Told each time the current item of a wheel changes, by touch scrolling or by setCurrentItem.
 */
public interface OnWheelChangedListener {

	/**
	 * @param wheel the wheel whose current item changed
	 * @param oldValue the previous item index
	 * @param newValue the new item index
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
