package com.ralnonia.healthcare.swipelistview.listview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralnonia.healthcare.R;

/**
 * ListView whose rows slide sideways to uncover what lies behind them. Each row holds a front
 * view (id R.id.front) laid over a back view (id R.id.back). A horizontal drag on a row moves its
 * front view; on release (or a sideways fling) the row opens, the front view moved aside so that
 * only offsetLeft/offsetRight pixels of it stay visible, or closes again. A long press opens a
 * row too, when enabled. Only the reveal action is implemented. Changing the adapter's data
 * closes all rows.
 */
public class SwipeListView extends ListView {

	public final static int SWIPE_MODE_DEFAULT = -1;
	public final static int SWIPE_MODE_NONE = 0;
	public final static int SWIPE_MODE_BOTH = 1;
	public final static int SWIPE_MODE_RIGHT = 2;
	public final static int SWIPE_MODE_LEFT = 3;

	public final static int SWIPE_ACTION_REVEAL = 0;

	private SwipeListViewListener swipeListViewListener;
	private int swipeMode = SWIPE_MODE_BOTH;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;
	private int swipeActionRight = SWIPE_ACTION_REVEAL;
	private float leftOffset = 0;
	private float rightOffset = 0;
	private long configShortAnimationTime;
	private long animationTime;
	private boolean swipeOpenOnLongPress = true;

	/** 已打开的行, 以及是否向右打开 */
	private SparseBooleanArray opened = new SparseBooleanArray();
	private SparseBooleanArray openedRight = new SparseBooleanArray();

	private int touchSlop;
	private int minFlingVelocity;
	private VelocityTracker velocityTracker;

	// 当前这次触摸
	private float downX, downY;
	private int downPosition = INVALID_POSITION;
	private int downSwipeMode;
	private View frontView;
	private boolean swiping, swipingRight, verticalScroll, longPressed;

	private ListAdapter observedAdapter;
	private DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// 行的位置可能已变, 全部按关闭处理
			opened.clear();
			openedRight.clear();
			if (swipeListViewListener != null) {
				swipeListViewListener.onListChanged();
			}
		}
	};

	private Runnable longPress = new Runnable() {
		@Override
		public void run() {
			if (frontView == null || swiping || opened.get(downPosition) || !(canSwipe(false) || canSwipe(true))) {
				return;
			}
			longPressed = true;
			cancelChildren();
			animateFront(frontView, downPosition, true, !canSwipe(false));
		}
	};

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		configShortAnimationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		animationTime = configShortAnimationTime;
	}

	public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
		this.swipeListViewListener = swipeListViewListener;
	}

	/** One of SWIPE_MODE_NONE, _BOTH, _RIGHT, _LEFT: the directions a closed row may be swiped. */
	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	/** Action of a swipe to the left; anything but SWIPE_ACTION_REVEAL disables it. */
	public void setSwipeActionLeft(int swipeActionLeft) {
		this.swipeActionLeft = swipeActionLeft;
	}

	public void setSwipeActionRight(int swipeActionRight) {
		this.swipeActionRight = swipeActionRight;
	}

	/** Pixels of the front view left showing when a row is open to the left. */
	public void setOffsetLeft(float offsetLeft) {
		this.leftOffset = offsetLeft;
	}

	public void setOffsetRight(float offsetRight) {
		this.rightOffset = offsetRight;
	}

	/** Duration of the open/close animation; 0 or less means the system's short duration. */
	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime > 0 ? animationTime : configShortAnimationTime;
	}

	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
		this.swipeOpenOnLongPress = swipeOpenOnLongPress;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataSetObserver);
		}
		super.setAdapter(adapter);
		observedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
	}

	/** To be called from getView: puts the row's front view where the row's open state says. */
	public void recycle(View convertView, int position) {
		View front = convertView.findViewById(R.id.front);
		if (front != null) {
			front.setTranslationX(opened.get(position) ? openTarget(openedRight.get(position)) : 0);
		}
	}

	/** Closes the row at position with the animation, if it is open. */
	public void closeAnimate(int position) {
		if (opened.get(position)) {
			View row = getChildAt(position - getFirstVisiblePosition());
			animateFront(row == null ? null : row.findViewById(R.id.front), position, false,
					openedRight.get(position));
		}
	}

	/** Translation of an open front view. */
	private float openTarget(boolean right) {
		return right ? getWidth() - rightOffset : -(getWidth() - leftOffset);
	}

	/** Whether the touched row may start a swipe in this direction. */
	private boolean canSwipe(boolean right) {
		if (opened.get(downPosition)) {
			// 打开的行只能往关闭的方向拖
			return right != openedRight.get(downPosition);
		}
		if (right) {
			return (downSwipeMode == SWIPE_MODE_BOTH || downSwipeMode == SWIPE_MODE_RIGHT)
					&& swipeActionRight == SWIPE_ACTION_REVEAL;
		}
		return (downSwipeMode == SWIPE_MODE_BOTH || downSwipeMode == SWIPE_MODE_LEFT)
				&& swipeActionLeft == SWIPE_ACTION_REVEAL;
	}

	/** Cancels the touch for the rows and for the list's own scrolling and clicks. */
	private void cancelChildren() {
		long now = SystemClock.uptimeMillis();
		MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, downX, downY, 0);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startTouch(ev);
		}
		if (frontView == null) {
			return super.dispatchTouchEvent(ev);
		}
		velocityTracker.addMovement(ev);
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (longPressed) {
				return true;
			}
			if (!swiping && !verticalScroll && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
				removeCallbacks(longPress);
				if (Math.abs(dy) > Math.abs(dx)) {
					verticalScroll = true;
				} else if (canSwipe(dx > 0)) {
					startSwipe(dx > 0);
				}
			}
			if (swiping) {
				moveFront(dx);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(longPress);
			boolean consumed = swiping || longPressed;
			if (swiping) {
				endSwipe();
			} else if (!longPressed && ev.getActionMasked() == MotionEvent.ACTION_UP && !verticalScroll
					&& Math.abs(dx) <= touchSlop && swipeListViewListener != null) {
				// 点在前视图上还是露出来的后视图上
				float left = frontView.getTranslationX();
				for (View v = frontView; v != null && v != this; v = (View) v.getParent()) {
					left += v.getLeft();
				}
				if (ev.getX() >= left && ev.getX() < left + frontView.getWidth()) {
					swipeListViewListener.onClickFrontView(downPosition);
				} else {
					swipeListViewListener.onClickBackView(downPosition);
				}
			}
			velocityTracker.recycle();
			velocityTracker = null;
			frontView = null;
			if (consumed) {
				return true;
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void startTouch(MotionEvent ev) {
		removeCallbacks(longPress);
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		frontView = null;
		swiping = false;
		verticalScroll = false;
		longPressed = false;
		downX = ev.getX();
		downY = ev.getY();
		downPosition = pointToPosition((int) downX, (int) downY);
		if (!isEnabled() || downPosition == INVALID_POSITION) {
			return;
		}
		View row = getChildAt(downPosition - getFirstVisiblePosition());
		frontView = row == null ? null : row.findViewById(R.id.front);
		if (frontView == null) {
			return;
		}
		downSwipeMode = swipeMode;
		if (swipeListViewListener != null) {
			int mode = swipeListViewListener.onChangeSwipeMode(downPosition);
			if (mode != SWIPE_MODE_DEFAULT) {
				downSwipeMode = mode;
			}
		}
		velocityTracker = VelocityTracker.obtain();
		if (swipeOpenOnLongPress) {
			postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
		}
	}

	private void startSwipe(boolean right) {
		swiping = true;
		boolean wasOpened = opened.get(downPosition);
		swipingRight = wasOpened ? openedRight.get(downPosition) : right;
		cancelChildren();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (swipeListViewListener != null) {
			if (wasOpened) {
				swipeListViewListener.onStartClose(downPosition, swipingRight);
			} else {
				swipeListViewListener.onStartOpen(downPosition, SWIPE_ACTION_REVEAL, swipingRight);
			}
		}
	}

	/** Moves the front view by dx from where the touch began, kept between closed and open. */
	private void moveFront(float dx) {
		float target = openTarget(swipingRight);
		float x = (opened.get(downPosition) ? target : 0) + dx;
		x = Math.max(Math.min(0, target), Math.min(Math.max(0, target), x));
		frontView.setTranslationX(x);
		if (swipeListViewListener != null) {
			swipeListViewListener.onMove(downPosition, x);
		}
	}

	/** Opens the row if dragged past half the way or flung sideways toward open, else closes it. */
	private void endSwipe() {
		velocityTracker.computeCurrentVelocity(1000);
		float vx = velocityTracker.getXVelocity();
		float vy = velocityTracker.getYVelocity();
		float target = openTarget(swipingRight);
		boolean open = Math.abs(frontView.getTranslationX()) > Math.abs(target) / 2;
		if (Math.abs(vx) > minFlingVelocity && Math.abs(vx) > 2 * Math.abs(vy)) {
			open = vx > 0 == swipingRight;
		}
		animateFront(frontView, downPosition, open, swipingRight);
	}

	/**
	 * Records the row's new state and animates its front view there; onOpened/onClosed follow
	 * when the animation ends, if the state changed. A row not on screen changes state at once.
	 */
	private void animateFront(View front, final int position, final boolean open, final boolean right) {
		final boolean changed = open != opened.get(position);
		if (open) {
			opened.put(position, true);
			openedRight.put(position, right);
		} else {
			opened.delete(position);
			openedRight.delete(position);
		}
		AnimatorListenerAdapter end = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (changed && swipeListViewListener != null) {
					if (open) {
						swipeListViewListener.onOpened(position, right);
					} else {
						swipeListViewListener.onClosed(position, right);
					}
				}
			}
		};
		if (front == null) {
			end.onAnimationEnd(null);
			return;
		}
		ObjectAnimator animator = ObjectAnimator.ofFloat(front, View.TRANSLATION_X, open ? openTarget(right) : 0);
		animator.setDuration(animationTime);
		animator.addListener(end);
		animator.start();
	}
}
