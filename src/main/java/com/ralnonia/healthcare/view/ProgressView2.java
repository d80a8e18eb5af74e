/*
 * Draws a static score ring with no animation: an optional translucent filled disc, a thin
 * full-circle outline and a thicker arc clockwise from the top covering mResult percent. setResult
 * stores the value, picks one color band for both outline and arc, and redraws. setClicked toggles
 * the disc through its alpha, which isClicked reads back.
 */
package com.ralnonia.healthcare.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView2 extends View {

	private Paint linePaint;
	private Paint centerPaint;
	private Paint textPaint;
	private Paint mPaint;
	private Paint bgPaint;

	private Thread proThread;
	private int width;
	private int height;
	private float mResult = 0;
	private float scale = 1;
	private boolean isRun = true;

	public ProgressView2(Context context) {
		this(context, null);

	}

	public ProgressView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Density scale makes the arc 3 dp and the outline 1 dp thick.
		scale = context.getResources().getDisplayMetrics().density;

		mPaint = new Paint();
		mPaint.setColor(Color.GREEN);
		mPaint.setStyle(Style.STROKE);
		mPaint.setStrokeWidth(3 * scale);
		mPaint.setAntiAlias(true);

		linePaint = new Paint();
		linePaint.setColor(Color.WHITE);
		linePaint.setStrokeWidth(1 * scale);
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Style.STROKE);

		centerPaint = new Paint();
		centerPaint.setColor(Color.WHITE);
		centerPaint.setAntiAlias(true);
		centerPaint.setStyle(Style.FILL);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(3 * scale);
		textPaint.setTextSize(40);
		textPaint.setStyle(Style.FILL);
		textPaint.setTextAlign(Align.CENTER);

		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setColor(Color.WHITE);
		// Alpha 0 keeps the disc invisible until setClicked(true).
		bgPaint.setAlpha(0);
		bgPaint.setStyle(Style.FILL);
	}

	public void setPaint(Paint paint) {
		mPaint = paint;
	}

	public void setPaintColor(int color) {
		mPaint.setColor(color);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		height = getHeight();
		width = getWidth();
		RectF rectf = new RectF(5, 5, width - 5, height - 5);

		// Drawn first so outline and arc paint over it; FILL with a 360-degree sweep fills the
		// whole oval.
		canvas.drawArc(rectf, 90, 360f, false, bgPaint);
		canvas.drawArc(rectf, 90, 360f, false, linePaint);

		if (mResult == 0) {
			canvas.drawArc(rectf, -90, 0f, false, mPaint);
		} else {
			// Start -90 is the top; mResult 50 sweeps 180 degrees to the bottom, and 100 or more
			// draws the full circle.
			canvas.drawArc(rectf, -90, 360 * (mResult / 100), false, mPaint);
		}
	}

	public void setResult(final float result) {
		this.mResult = result;
		// Above 79 is green, 60 to 79 yellow, 1 to 59 red, anything else white; a value such as
		// 59.5 or 0.5 matches no band and shows white.
		if (result > 79) {
			mPaint.setColor(Color.parseColor("#66FF66"));
			linePaint.setColor(Color.parseColor("#66FF66"));
		} else if (result >= 60 && result <= 79) {
			mPaint.setColor(Color.parseColor("#FFFF66"));
			linePaint.setColor(Color.parseColor("#FFFF66"));
		} else if (result >= 1 && result <= 59) {
			mPaint.setColor(Color.parseColor("#FF6666"));
			linePaint.setColor(Color.parseColor("#FF6666"));
		} else {
			mPaint.setColor(Color.parseColor("#FFFFFF"));
			linePaint.setColor(Color.parseColor("#FFFFFF"));		
		}
		invalidate();
	}
	
	public void setClicked(boolean isClicked){
		if(isClicked){
			// Alpha 80 of 255 gives a faint white disc behind the ring.
			bgPaint.setAlpha(80);
		}else{
			bgPaint.setAlpha(0);
		}
		invalidate();
	}
	
	public boolean isClicked(){
		// Clicked state is not stored separately; any nonzero alpha counts as clicked.
		return bgPaint.getAlpha()!=0;
	}

	/**
	 * Centers text vertically in the lower half of the view, between height / 2 and height.
	 */
	private void drawText(Canvas canvas, String text, Paint paint) {
		Rect targetRect = new Rect(0, height / 2, width, height);
		FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		int baseline = targetRect.top
				+ (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top)
				/ 2 - fontMetrics.top;

		canvas.drawText(text, targetRect.centerX(), baseline, paint);
	}
}
