/*
 * Plots a list of floats as a smoothed, optionally filled curve over a labelled grid. draw()
 * derives the plot area from the view size, draws vertical lines with bottom labels and dashed
 * horizontal lines with side labels, then, if there is data, rebuilds the shared path in drawLine.
 * Values scale so that mMaxY reaches the top and 0 sits on the baseline, and index i lies width /
 * count × i right of the left padding.
 */
package com.ralnonia.healthcare.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LineView extends View {

	/**
	 * The color of the lines
	 */
	private static final int CHART_COLOR = 0xFF0099CC;

	/**
	 * Special values for positioning
	 */
	private static final float STROKE_SIZE = 1.5f;

	private static final int CIRCLE_SIZE = 0;

	private static final float SMOOTHNESS = 0.2f;

	private final float mCircleSize;
	private final float mStrokeSize;
	private final float mBorder;
	private float scale = 1f;
	/**
	 * 画笔
	 */
	private final Paint mPaint;
	private final Paint fillPaint;
	private final Path mPath;

	// Data for providing and rendering the view
	private List<Float> mValues = new ArrayList<Float>();
	private float mMaxY = 180;

	private final Paint hGraidPaint;
	private final Paint textPaint;
	private String[] hTitle;
	private String[] vTitle;

	private boolean isFill = true;
	private final Paint vGraidPaint;

	public LineView(Context context) {
		this(context, null);
	}

	public LineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		scale = context.getResources().getDisplayMetrics().density;

		mCircleSize = CIRCLE_SIZE * scale;
		mStrokeSize = STROKE_SIZE * scale;
		mBorder = mCircleSize;

		// 初始化画笔
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(mStrokeSize);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStrokeWidth(mStrokeSize);

		mPath = new Path();
		vGraidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		vGraidPaint.setStrokeWidth(1 * scale);
		vGraidPaint.setColor(Color.WHITE);
		vGraidPaint.setAlpha(80);
		PathEffect effects = new DashPathEffect(new float[] { 4 * scale,
				4 * scale, 4 * scale, 4 * scale }, 1 * scale);
		vGraidPaint.setStyle(Paint.Style.STROKE);
		vGraidPaint.setPathEffect(effects);

		hGraidPaint = new Paint();
		hGraidPaint.setColor(Color.WHITE);
		hGraidPaint.setAlpha(80);
		hGraidPaint.setStrokeWidth(1 * scale);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAlpha(80);
		textPaint.setStrokeWidth(2);
		textPaint.setTextSize(10 * scale);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	private float paddingLeft;
	private float paddingRight;
	private float paddingButtom;

	public void draw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		// For an 800 × 400 view this gives paddingLeft 100, paddingRight 80 and paddingButtom 40,
		// so height (the baseline y) is 360 and width is 620.
		paddingLeft = getWidth() / 8f;
		paddingRight = getWidth() / 10f;
		paddingButtom = getHeight() / 10f;

		height = getHeight() - (paddingButtom);
		width = getWidth() - paddingLeft - paddingRight;

		drawGraidHorizontal(hTitle, paddingLeft, canvas, height, width);
		drawGraidVertical(vTitle, paddingButtom, canvas, height, width);
		if (mValues == null || mValues.size() == 0) {
			return;
		}

		// mPath is a field reused across draws; without the reset each frame would append its
		// curve to the earlier ones.
		mPath.reset();
		drawLine(canvas, mValues);

	}

	public void setData(List<Float> values) {
		// A null argument makes addAll throw, and the swallowed exception leaves the values
		// cleared and the view not invalidated.
		try {
			mValues.clear();
			mValues.addAll(values);

			invalidate();
		} catch (Exception e) {
		}
	}

	public void clearData() {
		mValues.clear();
		invalidate();

	}

	public void setMaxY(int max) {
		mMaxY = max;
	}

	public void setHTitle(String[] titles) {
		this.hTitle = titles;
	}

	public void setVTitle(String[] titles) {
		this.vTitle = titles;
	}

	public void addData(float val) {
		// Newest first: it is drawn at the left edge and older values shift right. With the
		// default count of 59, index 59 lands on the right grid line and later indexes fall past
		// it.
		mValues.add(0, val);
		if (mValues.size() > 100) {
			mValues.remove(mValues.size() - 1);
		}
		invalidate();
	}

	public void setIsFill(boolean b) {
		isFill = b;
	}

	float height;
	float width;
	float count = 59;

	public void setCount(float count) {
		this.count = count;
	}

	public void drawGraidVertical(String[] graids, float paddingButtom,
			Canvas canvas, float height, float width) {
		if (graids == null) {
			return;
		}
		// Line i sits i × perH above the baseline, so with height 360 and four titles the lines
		// are at 360, 270, 180 and 90.
		float perH = height / graids.length;
		for (int i = 0; i < graids.length; i++) {
			// The baseline is solid and unlabelled, so graids[0] is never drawn. The other lines
			// are dashed, start 10 × scale left of the plot, and carry a label centred on the
			// line, because its rect reaches paddingButtom either side.
			if (i == 0) {
				canvas.drawLine(paddingLeft, height - i * perH, getWidth()
						- paddingRight, height - i * perH, hGraidPaint);
			} else {
				Path path = new Path();
				path.moveTo(paddingLeft - 10 * scale, height - i * perH);
				path.lineTo(getWidth() - paddingRight , height - i * perH);
				canvas.drawPath(path, vGraidPaint);
				drawText(0, height - i * perH + paddingButtom, paddingLeft - 20,
						height - i * perH - paddingButtom, canvas, graids[i],
						textPaint);
			}
		}
	}

	public void drawGraidHorizontal(String[] graids, float paddingLeft,
			Canvas canvas, float height, float width) {
		if (graids == null) {
			return;
		}
		// n titles give n − 1 gaps, so the outer lines fall on both plot edges: width 620 and five
		// titles give lines every 155 px from x 100 to 720.
		float perW = (width) / (graids.length - 1);
		for (int i = 0; i < graids.length; i++) {
			canvas.drawLine(i * perW + paddingLeft, 0,
					i * perW + paddingLeft, height, hGraidPaint);
			// The rect runs from perW*i to 2*paddingLeft + perW*i, so its centre lies on grid line
			// i.
			drawText(perW * i, getHeight() - paddingButtom, paddingLeft * 2 + i
					* perW, getHeight(), canvas, graids[i], textPaint);
		}
	}

	private void drawText(float left, float top, float right, float buttom,
			Canvas canvas, String text, Paint paint) {
		Rect targetRect = new Rect((int) left, (int) top, (int) right,
				(int) buttom);
		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		int baseline = targetRect.top
				+ (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top)
				/ 2 - fontMetrics.top;
		// 水平居中
		canvas.drawText(text, targetRect.centerX(), baseline, paint);
	}

	private void drawLine(Canvas canvas, List<Float> values) {
		int size = values.size();
		List<PointF> points = new ArrayList<>(size);
		// 遍历并计算坐标
		for (int i = 0; i < size; i++) {

			float x = (width / (count) * i + paddingLeft);
			try{
				// For example, a value of 90 with height 360 and mMaxY 180 gives y 180. A null
				// element fails unboxing and is caught, which puts that point on the baseline.
				float y = height - (values.get(i)
						* ((height) / mMaxY));
				points.add(new PointF(x, y));
			}catch(Exception e){
				float y = height;
				points.add(new PointF(x, y));
			}
		}

		float lX = 0;
		float lY = 0;
		mPath.moveTo(points.get(0).x, points.get(0).y);

		List<Float> yList = new ArrayList<>();
		for (int i = 1; i < size; i++) {
			final PointF point = points.get(i);
			// 跳过 y 为 -1 的点
			if (point.y == -1f) {
				continue;
			}
			// 计算bezier曲线的手柄
			final PointF fromPoint = points.get(i - 1);

			// The first control point is the previous point plus the handle from the last pass
			// (zero for the first segment). The new handle is a tenth of the span from the
			// previous to the next point, e.g. (100,200) to (300,100) gives (20,-10). It is
			// subtracted from this point for the second control point; the last point uses itself
			// as its next point.
			final float c1X = fromPoint.x + lX;
			float c1Y = fromPoint.y + lY;
			// 计算这个点的下一个点
			final PointF toPoint = points.get(i + 1 < size ? i + 1 : i);

			lX = ((toPoint.x - fromPoint.x) / 2) * 0.2f;
			lY = ((toPoint.y - fromPoint.y) / 2) * 0.2f;

			float c2X = point.x - lX;
			float c2Y = point.y - lY;

			// Clamping keeps negative values and overshooting handles on or above the baseline.
			// Clamping point.y writes into the stored PointF, so the next segment and the fill
			// also use the clamped value.
			if (c1Y > height) {
				c1Y = height;
			}
			if (c2Y > height) {
				c2Y = height;
			}

			point.y = point.y>height?height:point.y;
			
			mPath.cubicTo(c1X, c1Y, c2X, c2Y, point.x, point.y);
			
			yList.add(c1Y);
			yList.add(c2Y);
			yList.add(point.y);

			Collections.sort(yList);
		    
			float maxY = yList.get(yList.size() - 1);
		}
		mPaint.setColor(Color.parseColor("#66FF66"));
		
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mPath, mPaint);
		// The stroke is drawn before the path is extended, so the drops to the baseline (mBorder
		// is 0) appear only in the fill, which uses the line colour at alpha 0x50.
		if (size > 0 && isFill) {
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor((Color.parseColor("#66FF66") & 0xFFFFFF)
					| 0x50000000);
			mPath.lineTo(points.get(size - 1).x, height + mBorder);
			mPath.lineTo(points.get(0).x, height + mBorder);
			mPath.close();
			canvas.drawPath(mPath, fillPaint);
		}
	}
}
