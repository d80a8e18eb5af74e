/*
 * Draws a column of numbers from a NumericWheelAdapter and lets the user drag or fling it. The
 * position is held as currentItem plus scrollingOffset, the pixel distance of that item from the
 * middle band. doScroll moves the offset and picks a new current item through setCurrentItem,
 * which tells the listeners. onTouchEvent feeds drags to doScroll and, on release, starts either a
 * Scroller fling or justify. computeScroll then applies each Scroller step: fling steps go through
 * doScroll, settle steps go straight into the offset, and a settle follows every fling. The
 * justifying flag records which of the two runs on the shared Scroller.
 */
package com.ralnonia.healthcare.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling number wheel. The current item sits in the middle band with its label beside it; a
 * vertical drag moves the items, and the current item (the one nearest the middle) changes, and
 * listeners are told, as the items pass. On release the wheel flings and then settles on the
 * current item.
 */
public class WheelView extends View {

	/** 可见的行数 */
	private static final int VISIBLE_ITEMS = 5;
	/** 对齐动画时长 ms */
	private static final int SCROLLING_DURATION = 400;

	/**
	 * A null adapter counts as zero items, and the draw and touch paths check getItemsCount before
	 * they read it.
	 */
	private NumericWheelAdapter adapter;
	private int currentItem = 0;
	/**
	 * When true, indices wrap modulo the item count in drawing and scrolling, and a fling is given
	 * near-unbounded limits.
	 */
	private boolean isCyclic = false;
	/**
	 * setCurrentItem walks a copy of this list, so a listener may add listeners during its
	 * callback.
	 */
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private Paint itemsPaint;
	private Paint valuePaint;
	private Paint labelPaint;
	private Paint centerPaint;
	/**
	 * Twice the text size. For example, 20sp at scaledDensity 2 gives textSize 40px, itemHeight 80
	 * and labelGap 10.
	 */
	private int itemHeight;
	private float labelGap;

	/** 当前项偏离中间位置的像素, 正数表示内容向下移 */
	private int scrollingOffset = 0;
	private Scroller scroller;
	/**
	 * The Scroller's y at the previous frame, so computeScroll passes on only the change. It is
	 * reset to 0 before each startScroll or fling, because both start at y 0.
	 */
	private int lastScrollY;
	/**
	 * True while the Scroller runs the settle animation and false during a fling. computeScroll
	 * routes the steps by this flag.
	 */
	private boolean justifying = false;
	/**
	 * This is advanced by the whole-pixel delta only, so fractions of a pixel carry over to the
	 * next move.
	 */
	private float lastTouchY;
	private VelocityTracker velocityTracker;
	/**
	 * A release slower than this many px/s settles in place instead of flinging.
	 */
	private int minFlingVelocity;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = 20 * getResources().getDisplayMetrics().scaledDensity;
		itemsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		itemsPaint.setTextSize(textSize);
		itemsPaint.setColor(Color.GRAY);
		itemsPaint.setTextAlign(Align.RIGHT);
		valuePaint = new Paint(itemsPaint);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setFakeBoldText(true);
		labelPaint = new Paint(valuePaint);
		labelPaint.setTextAlign(Align.LEFT);
		centerPaint = new Paint();
		centerPaint.setColor(Color.parseColor("#E0E0E0"));
		itemHeight = (int) (textSize * 2);
		labelGap = textSize / 4;
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		// requestLayout is needed because the measured width depends on the adapter's longest item
		// and its label.
		requestLayout();
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	/**
	 * Index out of range is clamped to the nearest item; a wheel without items ignores the call.
	 * Listeners are told when the item changes.
	 */
	public void setCurrentItem(int index) {
		int n = getItemsCount();
		if (n == 0) {
			return;
		}
		// Clamps out-of-range indices. For example, with 10 items, 12 becomes 9 and -3 becomes 0.
		index = Math.max(0, Math.min(n - 1, index));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** A listener already added is not added again. */
	public void addChangingListener(OnWheelChangedListener listener) {
		if (!changingListeners.contains(listener)) {
			changingListeners.add(listener);
		}
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	/** Interpolator of the settle animation. */
	public void setInterpolator(Interpolator interpolator) {
		// Stops any running fling or settle before the Scroller is replaced, since the new one
		// starts idle.
		scroller.forceFinished(true);
		scroller = new Scroller(getContext(), interpolator);
	}

	private float getValueWidth() {
		// Uses the width of "0" for every character. An adapter from 150 to 220 has a longest item
		// of 3, so the width is 3 × width("0").
		return adapter == null ? 0 : valuePaint.measureText("0") * adapter.getMaximumLength();
	}

	private float getLabelWidth() {
		String label = adapter == null ? null : adapter.getLabel();
		return label == null || label.length() == 0 ? 0 : labelGap + labelPaint.measureText(label);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The number, the label and one labelGap of margin on each side, plus padding. resolveSize
		// lets the parent's spec cap or override it.
		int width = (int) (getValueWidth() + getLabelWidth() + 2 * labelGap) + getPaddingLeft() + getPaddingRight();
		int height = VISIBLE_ITEMS * itemHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, centerPaint);
		// 数字右对齐在 right, 单位紧跟其后, 两者整体水平居中
		float labelWidth = getLabelWidth();
		// Centres number and label together. The number's right edge is (W + v − l) / 2. For
		// example, W=200, v=60 and l=40 give 110, and the label starts at 110 + labelGap.
		float right = (getWidth() + getValueWidth() - labelWidth) / 2f;
		FontMetrics fm = valuePaint.getFontMetrics();
		// Shifts the baseline so the glyphs centre on a y. For example, ascent −30 and descent 8
		// give +11.
		float baseline = -(fm.ascent + fm.descent) / 2f;
		int n = getItemsCount();
		// Covers rows −3 to +3, which are the 5 visible rows and one more at each edge, so rows
		// sliding in during a scroll are drawn.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (isCyclic && n > 0) {
				// Wraps negative indices too. With n=10, index −2 gives (−2 % 10 + 10) % 10 = 8.
				index = (index % n + n) % n;
			}
			if (index < 0 || index >= n) {
				continue;
			}
			canvas.drawText(adapter.getItem(index), right, centerY + i * itemHeight + scrollingOffset + baseline,
					i == 0 ? valuePaint : itemsPaint);
		}
		if (labelWidth > 0) {
			// The label is drawn at the fixed middle and does not move with scrollingOffset.
			canvas.drawText(adapter.getLabel(), right + labelGap, centerY + baseline, labelPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getItemsCount() == 0) {
			return super.onTouchEvent(event);
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a fling or settle so the finger takes over from the present offset.
			scroller.forceFinished(true);
			lastTouchY = event.getY();
			if (getParent() != null) {
				// Keeps an enclosing pager or scroller from taking the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int delta = (int) (event.getY() - lastTouchY);
			if (delta != 0) {
				lastTouchY += delta;
				doScroll(delta);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocity = (int) velocityTracker.getYVelocity();
			velocityTracker.recycle();
			velocityTracker = null;
			if (Math.abs(velocity) > minFlingVelocity) {
				// 非循环时最多滚到两端
				int n = getItemsCount();
				// Positive y moves the content down toward lower indices. With n=10, current 3 and
				// itemHeight 80, the fling is bounded to [−480, 240], which reaches item 9 or item
				// 0. MAX_VALUE/2 keeps the negation from overflowing.
				int up = isCyclic ? Integer.MAX_VALUE / 2 : (n - 1 - currentItem) * itemHeight;
				int down = isCyclic ? Integer.MAX_VALUE / 2 : currentItem * itemHeight;
				justifying = false;
				lastScrollY = 0;
				scroller.fling(0, 0, 0, velocity, 0, 0, -up, down);
				invalidate();
			} else {
				justify();
			}
			break;
		}
		// Always true after DOWN, so the view receives the rest of the gesture.
		return true;
	}

	/**
	 * Moves the items by delta pixels. The current item becomes the one nearest to the middle, so
	 * it changes each time an item passes half way.
	 */
	private void doScroll(int delta) {
		int n = getItemsCount();
		if (n == 0) {
			return;
		}
		scrollingOffset += delta;
		// Rounds to the nearest item. For example, offset 50 with itemHeight 80 gives count 1, so
		// pos is current − 1 and the offset becomes 50 − 80 = −30.
		int count = Math.round((float) scrollingOffset / itemHeight);
		int pos = currentItem - count;
		if (isCyclic) {
			pos = (pos % n + n) % n;
		} else if (pos < 0) {
			// At the ends, count is set to the steps actually taken, so the offset update below
			// stays consistent with pos.
			count = currentItem;
			pos = 0;
		} else if (pos >= n) {
			count = currentItem - n + 1;
			pos = n - 1;
		}
		int offset = scrollingOffset;
		setCurrentItem(pos);
		// Restates the offset relative to the new current item.
		scrollingOffset = offset - count * itemHeight;
		// 两端最多拉出半行
		if (!isCyclic && (pos == 0 && scrollingOffset > 0 || pos == n - 1 && scrollingOffset < 0)) {
			// At the first or last item, the overshoot is limited to half a row, which is 40px
			// when itemHeight is 80.
			scrollingOffset = Math.max(-itemHeight / 2, Math.min(itemHeight / 2, scrollingOffset));
		}
		invalidate();
	}

	/** Slides the current item back to the middle (it is always the one nearest to it). */
	private void justify() {
		if (scrollingOffset != 0) {
			justifying = true;
			lastScrollY = 0;
			// Animates the offset from its value to 0 over 400 ms. Because |offset| ≤
			// itemHeight/2, the current item does not change.
			scroller.startScroll(0, 0, 0, -scrollingOffset, SCROLLING_DURATION);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// This returns false when no animation runs, so idle frames do nothing.
		if (scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			if (justifying) {
				// 只把当前项移回中间, 插值器的回弹不改变当前项
				scrollingOffset += y - lastScrollY;
				invalidate();
			} else {
				doScroll(y - lastScrollY);
			}
			lastScrollY = y;
			if (scroller.isFinished()) {
				if (justifying) {
					justifying = false;
				} else {
					// Once a fling stops, the wheel settles on whichever item is then nearest the
					// middle.
					justify();
				}
			}
			// Asks for another frame so computeScroll runs again until the Scroller finishes.
			postInvalidate();
		}
	}
}
