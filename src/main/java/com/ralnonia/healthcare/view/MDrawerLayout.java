/*
 * A DrawerLayout that handles touches only while its right drawer is open. Otherwise it neither
 * intercepts nor consumes events, so they reach its children.
 */
package com.ralnonia.healthcare.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

public class MDrawerLayout extends DrawerLayout {
	public MDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercepted = false;
		// Exceptions from the superclass are swallowed, leaving intercepted false.
		try {
			if (this.isDrawerOpen(Gravity.RIGHT)) {
				intercepted = super.onInterceptTouchEvent(event);
			}
		} catch (Exception e) {
		}
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.isDrawerOpen(Gravity.RIGHT)) {
			return super.onTouchEvent(event);
		}
		return false;
	}

}
