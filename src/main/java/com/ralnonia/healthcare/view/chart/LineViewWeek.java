/*
 * Draws a white weekly line chart on a translucent background, with an x axis, a y axis, labels, a
 * smoothed curve through the values and a colored dot for each nonzero value. Each draw() pass
 * recomputes the margins and plot size from the current view size, and drawLine and drawCricle
 * read those fields, so they only place points correctly when draw() calls them. A value v sits at
 * y = height - v * height / mMaxY and at x = paddingLeft + i * width / count. setData, clearData
 * and addData invalidate the view, while setMaxY, setCount and the title setters only take effect
 * at the next redraw.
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

import com.ralnonia.healthcare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 折线图
 */
public class LineViewWeek extends View {
    float width;
    float height;
    /**
     * Control points sit this fraction of half the neighbor span away from each vertex; a value of
     * 0 would give straight segments.
     */
    private static final float SMOOTHNESS = 0.2f; //用于控制控制点的位置
    private static final float STROKE_SIZE = 1.5f;
    /**
     * Zero makes mCircleSize and mBorder zero.
     */
    private static final int CIRCLE_SIZE = 0;
    private String[] vTitle;
    private String[] hTitle;
    private final float mCircleSize;
    private final float mStrokeSize;
    private final float mBorder;
    private final Paint mPaint;
    private final Paint fillPaint;
    private final Paint circlePaint;
    private final Path mPath;
    private final Paint vGraidPaint;// 背景方格paint
    private final Paint hGraidPaint;// 背景方格paint

    private final Paint textPaint; // 文字paint
    private List<Float> mValues = new ArrayList<Float>();
    private float scale = 1;
    private float paddingLeft;
    private float paddingButtom;
    private float paddingRight;
    /**
     * Value drawn at the top of the plot; with height 450 and 125, a value of 100 lands at 450 -
     * 100 * 3.6 = 90.
     */
    private float mMaxY = 125f;
    /**
     * Number of x intervals across the plot: with 6, index 6 reaches paddingLeft + width, so the
     * seventh value sits at the right edge.
     */
    float count = 6;

    public LineViewWeek(Context context) {
        this(context, null);
    }

    public LineViewWeek(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineViewWeek(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Density turns the dp sizes below into pixels.
        scale = context.getResources().getDisplayMetrics().density;
        mCircleSize = CIRCLE_SIZE * scale;
        mStrokeSize = STROKE_SIZE * scale;
        mBorder = mCircleSize;
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mStrokeSize);
        mPaint.setColor(Color.WHITE);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(mStrokeSize);
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(mStrokeSize);
        mPath = new Path();
        vGraidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        vGraidPaint.setStrokeWidth(1f * scale);
        vGraidPaint.setColor(Color.WHITE);
        PathEffect effects = new DashPathEffect(new float[] { 4f * scale,
                4f * scale, 4f * scale, 4f * scale }, 1f * scale);
        vGraidPaint.setStyle(Paint.Style.STROKE);
        vGraidPaint.setPathEffect(effects);
        hGraidPaint = new Paint();
        hGraidPaint.setColor(Color.WHITE);
        hGraidPaint.setStrokeWidth(1f * scale);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(10 * scale);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawColor(Color.parseColor("#19FFFFFF"));
        // Margins follow the view size each frame; an 800x500 view gives paddingLeft 100,
        // paddingRight 80, paddingButtom 50, height 450 and width 620.
        paddingLeft = getWidth() / 8f;
        paddingRight = getWidth() / 10f;
        paddingButtom = getHeight() / 10f;
        height = getHeight() - paddingButtom;
        width = getWidth() - paddingLeft - paddingRight;
        drawGraidHorizontal(hTitle, paddingLeft, canvas, height, width);
        drawGraidVertical(vTitle, paddingButtom, canvas, height, width);
        if (mValues != null && mValues.size() != 0) {
            // drawLine only appends to mPath, so it must be emptied or earlier frames' segments
            // would pile up.
            mPath.reset();
            drawLine(canvas, mValues);
            drawCricle(canvas, mValues);
        }

    }

    public void setData(List<Float> values) {
        // The values are copied into mValues, so later changes to the caller's list do not reach
        // the chart.
        mValues.clear();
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
     * set the max Y, or it would be 125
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

    /**
     * adds the value at the front; when there are more than 100 values,
     * the last one is dropped.
     */
    public void addData(float data) {
        // The newest value goes to index 0 and is drawn leftmost; the oldest is dropped once there
        // are more than 100.
        mValues.add(0, data);
        if (mValues.size() > 100) {
            mValues.remove(mValues.size() - 1);
        }
        invalidate();
    }

    public void setCount(float count) {
        this.count = count;
    }

    /**
     * draw the vertical graid and the desc text
     */
    public void drawGraidVertical(String[] vGrids, float paddingButtom,
                                  Canvas canvas, float height, float width) {
        if (vGrids != null) {
            // Label i sits at height - i * perH, so the first label is on the baseline and the
            // last is one step below the top, which gets no label.
            float perH = height / vGrids.length;
            for (int i = 0; i < vGrids.length; i++) {
                if (i == 0) {
                    // Only the first row gets a line: the x axis across the plot.
                    canvas.drawLine(paddingLeft, height - i * perH, getWidth()
                            - paddingRight, height - i * perH, hGraidPaint);
                    // The box spans from 0 to paddingLeft - 20 and from paddingButtom below to
                    // paddingButtom above the row, so drawText centers the label on the row inside
                    // the left margin.
                    drawText(0, height - i * perH + paddingButtom, paddingLeft
                                    - 20, height - i * perH - paddingButtom, canvas,
                            vGrids[i], textPaint);
                } else {
                    drawText(0, height - i * perH + paddingButtom, paddingLeft
                                    - 20, height - i * perH - paddingButtom, canvas,
                            vGrids[i], textPaint);
                }

            }
        }
    }

    /**
     * draw the horizontal graid and the desc text
     */
    public void drawGraidHorizontal(String[] xgrids, float paddingL,
                                    Canvas canvas, float height, float width) {
        // The y axis runs from paddingButtom down to the baseline.
        canvas.drawLine(paddingL, paddingButtom, paddingL, height, hGraidPaint);

        if (xgrids != null) {
            // Dividing by length - 1 puts the first label at paddingL and the last at paddingL +
            // width; with 7 labels and width 620, the step is about 103.3.
            float perW = width / (xgrids.length - 1);
            for (int i = 0; i < xgrids.length; i++) {
                if (i == 0) {
                    canvas.drawLine(i * perW + paddingL, 0, i * perW
                            + paddingL, height, hGraidPaint);
                }

                // Each label is centered on its column, with its baseline at the bottom edge of
                // the view.
                canvas.drawText(xgrids[i], i * perW + paddingL, getHeight(),
                        textPaint);

            }
        }
    }

    private void drawText(float left, float top, float right, float bottom,
                          Canvas canvas, String text, Paint paint) {
        Rect targetRect = new Rect((int) left, (int) top, (int) right,
                (int) bottom);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // This reduces to the box's vertical middle minus half of (fontMetrics.bottom +
        // fontMetrics.top), so text is centered even though callers pass top below bottom; with a
        // middle of 200, top -10 and bottom 3, the baseline is about 203.
        int baseline = targetRect.top
                + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top)
                / 2 - fontMetrics.top;
        // 左右居中
        canvas.drawText(text, targetRect.centerX(), baseline, paint);
    }

    /**
     * 绘制折线
     */
    private void drawLine(Canvas canvas, List<Float> values) {
        final int size = values.size();
        final List<PointF> points = new ArrayList<PointF>(size);
        // 获取该集合中所有点的坐标
        for (int i = 0; i < size; i++) {
            final float x = i * (width / count) + (paddingLeft);
            // Reads mValues, which is the list draw() passes in.
            float y = height - mValues.get(i) * (height / mMaxY);
            points.add(new PointF(x, y));
        }
        float lX = 0; // 上一个点的lx值
        float lY = 0; // 上一个点的ly值
        PointF p0, p1, p;
        mPath.moveTo(points.get(0).x, points.get(0).y);
        int nextIndex;
        List<Float> yList = new ArrayList<Float>();
        for (int i = 1; i < size; i++) {
            p = points.get(i);
            // A vertex whose computed y is exactly -1 adds no segment, but it still serves as p0
            // for the next one.
            if (p.y != -1) { // 跳过 y 为 -1 的点
                p0 = points.get(i - 1);
                // The first control point continues the previous segment's tangent: the last
                // vertex plus the carried lX/lY, which start at 0.
                final float x0 = p0.x + lX;
                final float y0 = p0.y + lY;
                if ((nextIndex = i + 1) < size) { // 后面还有点
                    p1 = points.get(nextIndex);
                } else { // 后面没点了，控制点坐标沿用当前点坐标
                    p1 = points.get(i);
                }
                // With width 620 and count 6, p0.x 100 and p1.x 306.7 give lX = 103.3 * 0.2 ≈
                // 20.7, so the curve enters p at p.x - 20.7 and leaves at p.x + 20.7, and the join
                // stays smooth.
                lX = ((p1.x - p0.x) / 2) * SMOOTHNESS;
                lY = ((p1.y - p0.y) / 2) * SMOOTHNESS;
                final float x1 = p.x - lX;
                final float y1 = p.y - lY;

                float rx = x0, ry = y0, rx1 = x1, ry1 = y1;
                // Control points and the end point below the baseline (from negative values) are
                // pulled up to it, so the curve never dips under the x axis.
                if (y0 > height) {
                    ry = height;
                }
                if (y1 > height) {
                    ry1 = height;
                }
                p.y = (p.y > height ? height : p.y);
                mPath.cubicTo(rx, ry, rx1, ry1, p.x, p.y);
                yList.add(ry);
                yList.add(ry1);
                yList.add(p.y);
                Collections.sort(yList);
                float maxY = yList.get(yList.size() - 1);
            }
        }
        mPaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * 绘制拐点
     */
    public void drawCricle(Canvas canvas, List<Float> values) {
        for (int i = 0; i < values.size(); i++) {
            // Same mapping as drawLine, so each dot sits on a vertex of the curve.
            float x = (i * (width / count) + (paddingLeft));
            float y = height - (values.get(i) *
                    (height / mMaxY));
            // Dot colors: below 60 red, from 60 to below 80 yellow, and 80 or more green.
            if (values.get(i) < 60) {
                circlePaint.setColor(getResources().getColor(R.color.red_sleep));
            } else if (values.get(i) >= 60 && values.get(i) < 80) {
                circlePaint.setColor(getResources().getColor(R.color.yellow_sleep));
            } else if (values.get(i) >= 80) {
                circlePaint.setColor(getResources().getColor(R.color.green_sleep));
            }
            // The color is picked first, but a zero value gets no dot.
            if (values.get(i) == 0) {
                continue;
            }
            // The radius is a fixed 3dp, not mCircleSize.
            canvas.drawCircle(x, y, 3 * scale, circlePaint);
        }
    }


}
