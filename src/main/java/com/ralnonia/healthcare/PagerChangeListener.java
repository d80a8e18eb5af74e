/*
 * Callback contract for reporting which page number was selected.
 */
package com.ralnonia.healthcare;

public interface PagerChangeListener {
	
	void onSelect(int pageNumber);
}
