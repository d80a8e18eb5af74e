/*
 * Draws a real-time trend chart: a translucent white grid with labels, a green band between max
 * and min, and a green smoothed curve through the values, which can be filled down to the
 * baseline. Each draw() pass recomputes the margins, and drawGraidHorizontal sets perWidth, which
 * drawLine then uses for x spacing; with no horizontal titles, perWidth stays 0 and every point
 * stacks at paddingLeft. Values and band edges both map as y = height - v * height / mMaxY.
 * setData appends, addData prepends with a cap of 100, and the setters for max, min, mMaxY, isFill
 * and titles do not invalidate.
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

public class RealTimeView extends View {
    float width;
    float height;
    /**
     * This offset is larger than the weekly chart's 0.2, so the curves here are rounder.
     */
    private static final float SMOOTHNESS = 0.35f; //用于控制控制点的位置
    private static final float STROKE_SIZE = 1.5f;
    private static final int CHART_COLOR = 0xFF0099CC;
    private static final int CIRCLE_SIZE = 0;
    private String[] vTitle;
    private String[] hTitle;
    private final float mCircleSize;
    private final float mStrokeSize;
    private final float mBorder;
    private final Paint mPaint;
    private final Paint fillPaint;
    private final Path mPath;
    private final Paint vGraidPaint;// 背景方格paint
    private final Paint hGraidPaint;// 背景方格paint
    private float perWidth;
    private final Paint textPaint; // 文字paint
    private List<Float> mValues = new ArrayList<Float>();
    private float scale = 1;
    private float paddingLeft;
    private float paddingButtom;
    private float mMaxY = 180.0f;
    private float mMinY;
    /**
     * The band's edges are in data units; both default to 0, which gives a band of no height until
     * they are set.
     */
    private float max;
    private float min;
    private float padding = 5;
    /**
     * When true, the area under the curve is filled with fillPaint after the stroke is drawn.
     */
    private boolean isFill = true;

    public RealTimeView(Context context) {
        this(context, null);
    }

    public RealTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RealTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scale = context.getResources().getDisplayMetrics().density;
        mCircleSize = CIRCLE_SIZE * scale;
        mStrokeSize = STROKE_SIZE * scale;
        mBorder = mCircleSize;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mStrokeSize);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(mStrokeSize);
        // This keeps the RGB of the line color #66FF66 and sets the alpha byte to 0x50 with the
        // mask, so the band and the fill are see-through.
        fillPaint.setColor(Color.parseColor("#66FF66") & 0xffffff | 0x50000000);
        mPath = new Path();
        vGraidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        vGraidPaint.setStrokeWidth(1f * scale);
        vGraidPaint.setColor(Color.WHITE);
        // Alpha 80 of 255 makes the grid and the labels faint.
        vGraidPaint.setAlpha(80);
        PathEffect effects = new DashPathEffect(new float[] { 4f * scale,
                4f * scale, 4f * scale, 4f * scale }, 1f * scale);
        vGraidPaint.setStyle(Paint.Style.STROKE);
        vGraidPaint.setPathEffect(effects);
        hGraidPaint = new Paint();
        hGraidPaint.setColor(Color.WHITE);
        hGraidPaint.setAlpha(80);
        hGraidPaint.setStrokeWidth(1f * scale);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(80);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(10 * scale);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        paddingLeft = getWidth() / 8f;
        paddingButtom = getHeight() / 10f;
        height = getHeight() - paddingButtom;
        // There is no right margin, so the plot runs to the right edge of the view.
        width = getWidth() - paddingLeft;
        drawGraidHorizontal(hTitle, paddingLeft, canvas, height, width);
        // 垂直方向的titile
        drawGraidVertical(vTitle, paddingButtom, canvas, height, width);
        //绘制半透明范围
        drawRect(max,min,canvas);
        if (mValues != null && mValues.size() != 0) {
            mPath.reset();
            drawLine(canvas, mValues);
        }

    }

    public void setData(List<Float> values) {
        // This appends instead of replacing; call clearData first to swap the series.
        mValues.addAll(values);
        invalidate();
    }
    /**
     * clear the data
     */
    public void clearData() {
        mValues.clear();
        invalidate();
    }

    /**
     * set the max Y, or it would be 180
     */
    public void setMaxY(int maxY) {
        mMaxY = maxY;
    }
    /**
     * set the title of x
     */
    public void setHTitle(String[] htitle) {
        this.hTitle = htitle;
    }
    /**
     * set the title of y
     */
    public void setVTitle(String[] vTitle) {
        this.vTitle = vTitle;
    }
    public  float getMax() {
        return max;
    }
    public  void setMax(float max) {
        this.max = max;
    }
    public float getMin() {
        return min;
    }
    public void setMin(float min) {
    	this.min = min;
    }
    /**
     * adds the value at the front; when there are more than 100 values,
     * the last one is dropped.
     */
    public void addData(float data) {
        // The newest value goes leftmost; the oldest is dropped above 100.
        mValues.add(0, data);
        if (mValues.size() > 100) {
            mValues.remove(mValues.size() - 1);
        }
        invalidate();
    }
    public void setIsFill(boolean isFill) {
        this.isFill = isFill;
    }
    /**
     * draw the vertical graid and the desc text
     */
    public void drawGraidVertical(String[] vGrids, float paddingButtom,
                                  Canvas canvas, float height, float width) {
        if (vGrids != null) {
            float perH = height / vGrids.length;
            for (int i = 0; i < vGrids.length; i++) {
                if (i == 0) {
                    // The first row is the solid baseline; the other rows are dashed and start
                    // 10dp inside the left margin.
                    canvas.drawLine(paddingLeft, height - i * perH, getWidth(),
                            height - i * perH, hGraidPaint);
                } else {
                    Path path = new Path();
                    path.moveTo(paddingLeft - 10 * scale, height - i * perH);
                    path.lineTo(getWidth(), height - i * perH);
                    canvas.drawPath(path, vGraidPaint);
                    // Only rows from index 1 get a label; the first title is never drawn.
                    drawText(0, height - i * perH + paddingButtom, paddingLeft - 20,
                            height - i * perH - paddingButtom, canvas, vGrids[i],
                            textPaint);
                }

            }
        }
    }
    /**
     * fill the band between max and min
     */
    public void drawRect(  float max,float min,
                                Canvas canvas) {
        // The arguments are turned into pixel rows; with height 450 and mMaxY 180, max 100 becomes
        // 200 and min 60 becomes 300, giving a band from 200 to 300.
        max = height - (height / mMaxY ) * max;
        min = height - (height / mMaxY ) * min;
        Path  path = new Path();
        path.moveTo(paddingLeft, max);
        path.lineTo(getWidth(), max);
        path.lineTo(getWidth(), min);
        path.lineTo(paddingLeft, min);
        path.close();
        canvas.drawPath(path, fillPaint);

    }
    /**
     * draw the horizontal graid and the desc text
     */
    public void drawGraidHorizontal(String[] hGrids, float paddingLeft,
                                    Canvas canvas, float height, float width) {
        if (hGrids != null) {
            // Dividing by length - 0.6 leaves 0.6 of a column free on the right: with width 700
            // and 7 titles, perWidth = 109.375 and the last line is 43.75px from the edge.
            perWidth = (float) (width / (hGrids.length - 0.6));
            for (int i = 0; i < hGrids.length; i++) {

                // Every title gets a full-height solid line, the first being the y axis.
                canvas.drawLine(perWidth * i + paddingLeft, 0, perWidth * i
                        + paddingLeft, height, hGraidPaint);

                canvas.drawText(hGrids[i], perWidth * i + paddingLeft,
                        getHeight(), textPaint);
            }
        }
    }
    private void drawText(float left, float top, float right, float bottom,
                          Canvas canvas, String text, Paint paint) {
        Rect targetRect = new Rect((int) left, (int) top, (int) right,
                (int) bottom);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        int baseline = targetRect.top
                + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top)
                / 2 - fontMetrics.top;
        // 左右居中
        canvas.drawText(text, targetRect.centerX(), baseline, paint);
    }   /**
     * 绘制折线
     */
    private void drawLine(Canvas canvas, List<Float> values) {
        final int size = values.size();
        final List<PointF> points = new ArrayList<PointF>(size);
        // 获取该集合中所有点的坐标
        for (int i = 0; i < size; i++) {
            // Each column spans 15 samples; with perWidth 109.375, the step is about 7.3px.
            final float x = i * (perWidth * 4 / 60 ) + paddingLeft;
            float y = height - (mValues.get(i) *
                    (height / mMaxY));
            points.add(new PointF(x, y));
        }
        float lX = 0; // 上一个点的lx值
        float lY = 0; // 上一个点的ly值
        PointF p0, p1, p;
        mPath.moveTo(points.get(0).x, points.get(0).y);
        int nextIndex;
        List<Float> yList = new ArrayList<Float>();
        // Unlike the weekly chart, no vertex is skipped here.
        for (int i = 1; i < size; i++) {
            p = points.get(i);
            p0 = points.get(i - 1);
            final float x0 = p0.x + lX;
            final float y0 = p0.y + lY;
            if ((nextIndex = i + 1) < size) { // 后面还有点
                p1 = points.get(nextIndex);
            } else { // 后面没点了，控制点坐标沿用当前点坐标
                p1 = points.get(i);
            }
            lX = ((p1.x - p0.x) / 2) * SMOOTHNESS;
            lY = ((p1.y - p0.y) / 2) * SMOOTHNESS;
            final float x1 = p.x - lX;
            final float y1 = p.y - lY;

            float rx = x0, ry = y0, rx1 = x1, ry1 = y1;
            if (y0 > height) {
                ry = height;
            }
            if (y1 > height) {
                ry1 = height;
            }
            // The end point is clamped to the baseline, and the fill below closes along that same
            // row, since mBorder is 0.
            p.y = (p.y > height ? height : p.y);
            mPath.cubicTo(rx, ry, rx1, ry1, p.x, p.y);
            yList.add(ry);
            yList.add(ry1);
            yList.add(p.y);
            Collections.sort(yList);
            float maxY = yList.get(yList.size() - 1);
        }
        // The line color is only set here, before each stroke.
        mPaint.setColor(Color.parseColor("#66FF66"));
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mPath, mPaint);
        if (size > 0 && isFill) {
            fillPaint.setStyle(Paint.Style.FILL);
            // The stroked path is extended down to the baseline under the last point, back under
            // the first point and closed, so the fill covers the area under the curve.
            mPath.lineTo(points.get(size - 1).x, height + mBorder);
            mPath.lineTo(points.get(0).x, height + mBorder);
            mPath.close();
            canvas.drawPath(mPath, fillPaint);
        }
    }

}
