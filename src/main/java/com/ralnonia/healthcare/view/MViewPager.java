package com.ralnonia.healthcare.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MViewPager extends ViewPager {
	/** 按下时的 x 坐标 */
	private float downX;
	/**
	 * 最近一次拖动的方向: 0 = 手指从右向左(往下一页), 1 = 从左向右(往上一页), -1 = 还没有拖动过。
	 */
	private int fangxiang = -1;

	public MViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Every touch passes here, including those a page consumes, so the direction is the net
	 * horizontal move of the current (or last) gesture since its ACTION_DOWN.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			fangxiang = -1;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (event.getX() < downX) {
				fangxiang = 0;
			} else if (event.getX() > downX) {
				fangxiang = 1;
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	public int getFangxiang() {
		return fangxiang;
	}
}
