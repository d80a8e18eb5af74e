/*
 * Declares the callbacks a swipe-enabled list reports to its listener. They cover swipe-mode
 * queries, front and back view clicks, open, close and move steps, choice-mode changes, first and
 * last item notices, and dismissals.
 */
package com.ralnonia.healthcare.swipelistview.listview;

public interface SwipeListViewListener {

	int onChangeSwipeMode(int position);

	void onClickFrontView(int position);

	void onClickBackView(int position);

	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onListChanged();

	void onMove(int position, float x);

	void onStartOpen(int position, int action, boolean right);

	void onStartClose(int position, boolean right);

	void onChoiceChanged(int position, boolean selected);

	void onChoiceStarted();

	void onChoiceEnded();
	
	void onFirstListItem();
	
	void onLastListItem();

	void onDismiss(int[] reverseSortedPositions);

}
