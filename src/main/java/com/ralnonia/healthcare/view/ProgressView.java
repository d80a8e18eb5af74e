/*
 * Draws a circular progress ring: a dashed full circle as the track, then a clockwise arc from the
 * top covering mResult percent, colored by a red-yellow-green sweep gradient. onMeasure sizes the
 * dashes to the measured width and onDraw repaints from mResult. setResult animates mResult toward
 * a target on a worker thread that posts redraws, so mResult and isRun are shared across threads.
 */
package com.ralnonia.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

	private LinearGradient lg;

	private Paint linePaint;
	private Paint centerPaint;
	private Paint textPaint;
	private Paint mPaint;

	private Thread proThread;
	private int width;
	private int height;
	/**
	 * Percent of the ring to fill; 100 is a full circle.
	 */
	private float mResult = 0;
	/**
	 * Cleared by setResult so a running animation loop stops at its next check.
	 */
	private boolean isRun = true;
	private float scale;

	public ProgressView(Context context) {
		this(context, null);

	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scale = context.getResources().getDisplayMetrics().density;

		mPaint = new Paint();
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(6 * scale);
		mPaint.setAntiAlias(true);

		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(5 * scale);
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Style.STROKE);

		centerPaint = new Paint();
		centerPaint.setColor(Color.WHITE);
		centerPaint.setAntiAlias(true);
		centerPaint.setStyle(Style.FILL);

		textPaint = new Paint();
		textPaint.setColor(Color.BLUE);
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(3 * scale);
		textPaint.setTextSize(40);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Align.CENTER);
	}

	public void setPaint(Paint paint) {
		mPaint = paint;
	}

	public void setPaintColor(int color) {
		mPaint.setColor(color);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Lasts only until onDraw replaces mPaint's shader with the sweep gradient.
		lg = new LinearGradient(0, 0,
				MeasureSpec.getSize(widthMeasureSpec),
				MeasureSpec.getSize(heightMeasureSpec), Color.RED, Color.BLUE,
				Shader.TileMode.MIRROR);
		mPaint.setShader(lg);
		// circumference of the circle, split into 200 dash segments
		double zhouchang = (2 * Math.PI)
				* ((MeasureSpec.getSize(widthMeasureSpec)) / 2);
		float dashLength = (float) zhouchang / 200;
		// The pattern is off for dashLength and then on for dashLength, which gives 100 dashes and
		// 100 equal gaps per turn.
		PathEffect effects = new DashPathEffect(
				new float[] { 0, dashLength, dashLength, 0 }, 1);
		linePaint.setPathEffect(effects);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		height = getHeight();
		width = getWidth();
		RectF rectf = new RectF(15, 15, width - 15, height - 15);
		Shader mSweepGradient = new SweepGradient(width / 2, height / 2,
				new int[] { Color.parseColor("#FF6666"),
						Color.parseColor("#FFFF66"),
						Color.parseColor("#66FF66") }, null);
		// Rotating by -90 degrees starts the colors at the top, where the arc starts, so a short
		// arc is red and a near-full one ends green.
		Matrix mMatrix = new Matrix();
		mMatrix.setRotate(-90, width / 2, height / 2);
		mSweepGradient.setLocalMatrix(mMatrix);
		mPaint.setShader(mSweepGradient);

		canvas.drawArc(rectf, -90, 360f, false, linePaint);
		// For example mResult 75 sweeps 270 degrees, ending at nine o'clock.
		canvas.drawArc(rectf, -90, 360f * (mResult / 100), false, mPaint);
	}

	/**
	 * Stops any earlier animation by clearing isRun and interrupting its thread, then sleeps 100
	 * ms on the calling thread before starting a new one.
	 */
	public void setResult(final float result) {
		this.isRun = false;
		try {
			if (proThread != null) {
				proThread.interrupt();
			}
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
		proThread = new Thread(new Runnable() {

			@Override
			public void run() {
				isRun = true;
				postInvalidate();
				// Steps by whole units every 5 ms, so a result of 80 takes about 400 ms; 0 or less
				// skips the loop.
				for (float i = 0; i < result; i++) {
					if (!isRun) {
						break;
					}
					mResult = i;
					postInvalidate();
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Written after the loop, even when it stopped early, so a fractional target such
				// as 80.5 shows exactly.
				mResult = result;
				postInvalidate();
			}
		});
		proThread.start();

	}

	/**
	 * Centers text vertically across the whole view with the midpoint-minus-half-font-height
	 * baseline.
	 */
	private void drawText(Canvas canvas, String text, Paint paint) {
		Rect targetRect = new Rect(0, 0, width, height);
		FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		int baseline = targetRect.top
				+ (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top)
				/ 2 - fontMetrics.top;

		canvas.drawText(text, targetRect.centerX(), baseline, paint);
	}
}
