package com.ralnonia.healthcare.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that pages vertically. The pages are still laid out side by side; a page transformer
 * moves each one from its horizontal slot to the matching vertical slot, and touch events have x
 * and y swapped before ViewPager sees them. A vertical drag therefore pages this pager, while a
 * horizontal drag looks vertical to it and is left to the (horizontal) pagers inside the pages.
 */
public class VerticalViewPager extends ViewPager {

	/** 最近一次事件的真实坐标, canScroll 用它找手指下的子控件 */
	private float lastX, lastY;

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// position 0 is the current page, -1 the one above, 1 the one below
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(page.getHeight() * position);
			}
		});
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	/** Swaps x and y, scaled to the other axis; applying it twice restores the event. */
	private MotionEvent swapXY(MotionEvent ev) {
		float w = getWidth();
		float h = getHeight();
		ev.setLocation(ev.getY() / h * w, ev.getX() / w * h);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		lastX = ev.getX();
		lastY = ev.getY();
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(swapXY(ev));
		swapXY(ev);
		return handled;
	}

	/**
	 * ViewPager asks this before taking a drag: dx is the swapped, i.e. vertical, move. A view
	 * under the finger that can still scroll vertically keeps the drag.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		return canScrollVertically(this, false, -dx, (int) lastX, (int) lastY);
	}

	private boolean canScrollVertically(View v, boolean checkV, int direction, int x, int y) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			int scrollX = v.getScrollX();
			int scrollY = v.getScrollY();
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				// pages of this pager keep their horizontal slot; their translation cancels the scroll
				int left = child.getLeft() + (int) child.getTranslationX();
				int top = child.getTop() + (int) child.getTranslationY();
				if (x + scrollX >= left && x + scrollX < left + child.getWidth()
						&& y + scrollY >= top && y + scrollY < top + child.getHeight()
						&& canScrollVertically(child, true, direction, x + scrollX - left, y + scrollY - top)) {
					return true;
				}
			}
		}
		return checkV && v.canScrollVertically(direction);
	}
}
