/*
 * Draws a one-row status strip: up to seven labels in the bottom quarter, six rounded bars across
 * the middle coloured from the count array, and, above each bar whose count is positive, a bitmap
 * badge showing that count followed by a string resource. onDraw runs drawTimes, drawBar and
 * drawAlarm in that order. drawTimes sets the side padding that the other two read, so the bars
 * only line up with the labels once it has run.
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

public class AlarmCountView extends View
{
    /**
     * Holds one entry per bar. drawBar and drawAlarm read indexes 0 to 5, so an array passed to
     * setCount needs at least six entries.
     */
    private int[] count = new int[6];
    private String[] times = new String[7];
    Bitmap timeImage = null;
    private float scale;
    private Paint textPaint;
    private float paddingLeft;
    private float paddingRight;
    private Paint barPaint;
    
    public AlarmCountView(Context context)
    {
        this(context, null);
    }
    
    public AlarmCountView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public AlarmCountView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        scale = context.getResources().getDisplayMetrics().density;
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * scale);
        
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        timeImage = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_event_bg);
    }
    
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawTimes(canvas);
        drawBar(canvas);
        drawAlarm(canvas);
    }
    
    public void drawTimes(Canvas canvas)
    {
        // getWidth() / 7 is integer division done before the float conversion, so a 705 px view
        // gets 100 px slots, the same as a 700 px view.
        float textPerWidth = getWidth() / 7;
        for (int i = 0; i < times.length; i++)
        {
            float left = textPerWidth * i;
            float right = left + textPerWidth;
            if (times[i] != null)
            {
                drawText(left, getHeight() / 4 * 3, right, getHeight(), canvas, times[i], textPaint);
            }
        }
        // Half a label slot, e.g. 50 for a 700 px view; drawBar and drawAlarm use it as their side
        // margins.
        paddingLeft = paddingRight = textPerWidth / 2;
    }
    
    public void drawBar(Canvas canvas)
    {
        // Six bars plus five gaps of a fifth of a bar fill exactly seven bar widths, so the row
        // spans the padded width. At 700 px the bar is ≈ 85.71, the gap ≈ 17.14, and bar 5 ends at
        // 50 + 5 × 102.86 + 85.71 ≈ 650.
        float rectfPerWidth = (getWidth() - paddingLeft - paddingRight) / 7f;
        float rectfJianxiWidth = rectfPerWidth / 5;
        for (int i = 0; i < 6; i++)
        {
            float left = paddingLeft + (rectfPerWidth + rectfJianxiWidth) * i;
            float right = left + rectfPerWidth;
            RectF oval = new RectF(left, getHeight()/4f*2, right, getHeight()/4f*2.5f);
            // -1 shows grey, 0 green and anything above 0 red; any other negative value keeps
            // whatever colour barPaint held from the previous bar.
            if(count[i] == -1){
                barPaint.setColor(Color.GRAY);
            }
            else if(count[i] == 0){
                barPaint.setColor(Color.GREEN);
            }else if(count[i] > 0){
                barPaint.setColor(Color.RED);
            }
            canvas.drawRoundRect(oval, 2, 2, barPaint);
        }
    }
    
    public void drawAlarm(Canvas canvas)
    {
        float rectfPerWidth = (getWidth() - paddingLeft - paddingRight) / 7f;
        float rectfJianxiWidth = rectfPerWidth / 5;
        for (int i = 0; i < 6; i++)
        {
            if(count[i] > 0){
                textPaint.setColor(Color.RED);
                // Centres the badge over bar i: the bar's left edge plus half its width, minus
                // half the bitmap width.
                float left = paddingLeft + (rectfPerWidth + rectfJianxiWidth) * i + rectfPerWidth / 2f - timeImage.getWidth() / 2;
                canvas.drawBitmap(timeImage, left, 0, textPaint);
                
                // The badge text is 11 * scale; the time labels' 12 * scale is put back after it.
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(11 * scale);
                textPaint.setTextAlign(Paint.Align.CENTER);
                drawText(left, 0, left+timeImage.getWidth(), timeImage.getHeight() + 0, canvas, String.valueOf(count[i]+getResources().getString(R.string.times)),
                    textPaint);
                textPaint.setTextSize(12 * scale);
            }
        }
    }
    
    private void drawText(float left, float top, float right, float buttom, Canvas canvas, String text, Paint paint)
    {
        Rect targetRect = new Rect((int)left, (int)top, (int)right, (int)buttom);
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Centres the glyph box vertically in the rect, where fm.top is negative. With a rect from
        // 0 to 40, fm.top -30 and fm.bottom 8, the box is 38 high, leaving 1 px above, so baseline
        // = 0 + 1 + 30 = 31.
        int baseline = targetRect.top + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
        canvas.drawText(text, targetRect.centerX(), baseline, paint);
    }
    
    public void setCount(int[] count)
    {
        // Keeps the caller's array itself and does not invalidate, so a new count only shows after
        // setTimes or another redraw.
        this.count = count;
    }
    
    public void setTimes(String[] times)
    {
        this.times = times;
        invalidate();
    }
}
