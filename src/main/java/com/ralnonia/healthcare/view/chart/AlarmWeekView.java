/*
 * Draws a week of seven rounded columns, each coloured by whether its sleep reports contain
 * heart-rate or breathing-rate exceptions, with labels beneath and badges for non-zero alarm
 * counts. draw() recomputes padding, column width and gap from the current size, then runs
 * drawGraidHorizontal for badges and labels and drawBar for the columns, so both use the layout
 * from the same pass. setData and setAlarmCount redraw at once; setHTitle and setDataType wait for
 * the next redraw.
 */
package com.ralnonia.healthcare.view.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ralnonia.healthcare.R;
import com.ralnonia.healthcare.StatisitcsAty;
import com.ralnonia.healthcare.obj.sleep.SleepReport;

import java.util.ArrayList;
import java.util.List;

public class AlarmWeekView extends View
{
    private float scale = 1f;
    /**
     * 画笔
     */
    private final Paint mPaint;
    private final Paint hGraidPaint;
    private final Paint textPaint;
    private float paddingTop;
    private float paddingButtom;
    private float paddingLeft;
    private float paddingRight;
    private float perWidth;
    private float jianxiWidth;
    Bitmap timeImage = null;
    Bitmap timeImage2 = null;
    /**
     * Chooses which exceptions drawBar counts: XINLV reads the HR set, HUXI the RR set, and any
     * other value counts nothing, leaving every reported day green.
     */
    private StatisitcsAty.DATATYPE dataType;
    private List<SleepReport> sleepReportList = new ArrayList<SleepReport>();
    
    public AlarmWeekView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        scale = context.getResources().getDisplayMetrics().density;
        timeImage = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_event_bg);
        timeImage2 = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_event_bg2);
        // 初始化画笔
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.GREEN);
        hGraidPaint = new Paint();
        hGraidPaint.setColor(Color.WHITE);
        hGraidPaint.setAlpha(80);
        hGraidPaint.setStrokeWidth(1 * scale);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(12 * scale);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }
    
    public AlarmWeekView(Context context)
    {
        this(context, null, 0);
        timeImage = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_event_bg);
        timeImage2 = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_event_bg2);
    }
    
    public AlarmWeekView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
        timeImage = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_event_bg);
        timeImage2 = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_event_bg2);
    }
    
    float height;
    float width;
    
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        paddingLeft = paddingRight = getWidth() / 20f;
        // Eight column widths hold seven columns and six gaps of a sixth of a column (6 × per / 6
        // = per). At 800 px the padding is 40, per 90 and the gap 15, so the row spans 7 × 90 + 6
        // × 15 = 720 = 800 − 2 × 40.
        perWidth = (getWidth() - paddingLeft - paddingRight) / 8f;
        jianxiWidth = perWidth / 6;
        // Top and bottom padding are each a third of the height, so the columns fill the middle
        // third.
        paddingButtom = getHeight() / 6f * 2;
        paddingTop = paddingButtom;
        height = getHeight() - (paddingButtom) - paddingTop;
        width = getWidth() - paddingLeft - paddingRight;
        
        // Passes the full view height, not the height field, so odd badges and the labels are
        // placed against the bottom of the view.
        drawGraidHorizontal(hTitle, paddingLeft, canvas, getHeight(), width);
        drawBar(canvas, sleepReportList);
    }
    
    public void setData(List<SleepReport> sleepReportList)
    {
        this.sleepReportList = sleepReportList;
        invalidate();
    }
    
    public void clearData()
    {
        // Clears the very list object that setData stored, which is the caller's own list.
        sleepReportList.clear();
        invalidate();
    }
    
    private String[] hTitle = null;
    
    public void setHTitle(String[] titles)
    {
        this.hTitle = titles;
    }
    
    /**
     * Indexed by title position in drawGraidHorizontal, so it needs at least as many entries as
     * hTitle.
     */
    private int[] alarmCount = new int[7];
    
    public void setAlarmCount(int[] count)
    {
        this.alarmCount = count;
        invalidate();
    }
    
    public void setDataType(StatisitcsAty.DATATYPE dataType)
    {
        this.dataType = dataType;
    }
    
    public void drawGraidHorizontal(String[] graids, float paddingLeft, Canvas canvas, float height, float width)
    {
        if (graids == null)
        {
            return;
        }
        // Each title index draws its label centred in the band from 3 × scale below the column
        // bottom (two-thirds of the view height) to the view bottom minus the first bitmap's
        // height plus 3 × scale. When alarmCount[i] is non-zero, it also draws a badge reading the
        // count followed by 次.
        for (int i = 0; i < graids.length; i++)
        {
            // 上面
            if (alarmCount[i] != 0)
            {
                // Even indexes use the first bitmap with its top at getHeight()/6 × 2 (integer
                // division first) minus the bitmap's width. Odd indexes use the second bitmap with
                // its bottom on the view bottom. Either way x centres the badge on column i,
                // shifting the column's left edge by half the width difference.
                if (i % 2 == 0)
                {
                    canvas.drawBitmap(timeImage, (jianxiWidth + perWidth) * i + paddingLeft - (timeImage.getWidth() - perWidth) / 2f,
                        getHeight() / 6 * 2f - timeImage.getWidth(), textPaint);
                    drawText((jianxiWidth + perWidth) * i + paddingLeft - (timeImage.getWidth() - perWidth) / 2f,
                        getHeight() / 6 * 2f - timeImage.getWidth(),
                        (jianxiWidth + perWidth) * i + paddingLeft - (timeImage.getWidth() - perWidth) / 2f + timeImage.getWidth(), getHeight() / 6 * 2f
                            - timeImage.getWidth() + timeImage.getHeight(), canvas, String.valueOf(alarmCount[i]) + "次", textPaint);
                }
                else
                {
                    canvas.drawBitmap(timeImage2, (jianxiWidth + perWidth) * i + paddingLeft - (timeImage2.getWidth() - perWidth) / 2f, height - timeImage2.getHeight(),
                        textPaint);
                    drawText((jianxiWidth + perWidth) * i + paddingLeft - (timeImage2.getWidth() - perWidth) / 2f, height - timeImage2.getHeight(),
                        (jianxiWidth + perWidth) * i + paddingLeft - (timeImage2.getWidth() - perWidth) / 2f + timeImage2.getWidth(), height
                            - timeImage2.getHeight() + timeImage2.getHeight(), canvas, String.valueOf(alarmCount[i]) + "次", textPaint);
                }
            }
            
            // 底部
            drawText(paddingLeft + (jianxiWidth + perWidth) * i, height - paddingButtom + 3 * scale, (jianxiWidth + perWidth) * i + paddingLeft + perWidth,
                height - timeImage.getHeight() + 3 * scale, canvas, graids[i], textPaint);
        }
    }
    
    private void drawText(float left, float top, float right, float buttom, Canvas canvas, String text, Paint paint)
    {
        Rect targetRect = new Rect((int)left, (int)top, (int)right, (int)buttom);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Centres the glyph box vertically as top + (rect height − glyph height) / 2 − fm.top,
        // with fm.top negative; horizontal centring comes from the paint's CENTER alignment at
        // centerX().
        int baseline = targetRect.top + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
        canvas.drawText(text, targetRect.centerX(), baseline, paint);
    }
    
    private void drawBar(Canvas canvas, List<SleepReport> sleepReportList)
    {
        // Corner radius in raw pixels, not scaled by density.
        float r = 8;
        // 上面的背景条
        mPaint.setColor(Color.parseColor("#95ABBF"));
        // Paints all seven columns in the neutral colour first; the reports then repaint only the
        // days they cover.
        for (int i = 0; i < 7; i++)
        {
            RectF column = new RectF(paddingLeft + (jianxiWidth + perWidth) * i, paddingTop, paddingLeft + (jianxiWidth + perWidth) * i + perWidth, getHeight()
                - paddingButtom);
            canvas.drawRoundRect(column, r, r, mPaint);
        }
        // 上面的异常背景
        for (int i = 0; i < sleepReportList.size(); i++)
        {
            // 星期
            int n = sleepReportList.get(i).getEndTime().getDay();
            // Maps getDay() to a column: 1 to 6 become 0 to 5 and 0 becomes 6. Several reports on
            // one day repaint the same column, and the later list entry decides its colour.
            if (n != 0)
            {
                n = n - 1;
            }
            else
            {
                n = 6;
            }
            int fastTimes = 0;
            int slowTimes = 0;
            if (dataType == StatisitcsAty.DATATYPE.XINLV)
            {
                fastTimes = sleepReportList.get(i).getStatisticsSleepData().getHRException().getFastTimes().size();
                slowTimes = sleepReportList.get(i).getStatisticsSleepData().getHRException().getSlowTimes().size();
            }
            else if (dataType == StatisitcsAty.DATATYPE.HUXI)
            {
                fastTimes = sleepReportList.get(i).getStatisticsSleepData().getRRException().getFastTimes().size();
                slowTimes = sleepReportList.get(i).getStatisticsSleepData().getRRException().getSlowTimes().size();
            }
            if (fastTimes + slowTimes > 0)
            {
                mPaint.setColor(Color.parseColor("#FF6666"));
            }
            else
            {
                mPaint.setColor(Color.GREEN);
            }
            RectF column = new RectF(paddingLeft + (jianxiWidth + perWidth) * n, paddingTop, paddingLeft + (jianxiWidth + perWidth) * n + perWidth, getHeight()
                - paddingButtom);
            canvas.drawRoundRect(column, r, r, mPaint);
        }
    }
}
