/*
 * Draws a fixed vertical scale: a gray bar with seven evenly spaced horizontal ticks, labelled top
 * to bottom from leftLabels on the left and rightLabels on the right. onDraw lays out each tick
 * from the current height, and drawText centers each label on its tick.
 */
package com.ralnonia.healthcare.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ralnonia.healthcare.R;

import java.util.ArrayList;
import java.util.List;

public class FanDuPanl extends View {

	Paint paint = null;
	float scale = 0;
	private int padding = 0;

	/**
	 * Raw pixels, not scaled by density: horW is tick length, horH tick thickness, vorW bar width.
	 */
	private int horW = 70;
	private int horH = 2;
	private int vorW = 6;

	/**
	 * onDraw divides by item - 1 and reads labels 0 to item - 1, so item must be at least 2 and no
	 * larger than either list.
	 */
	private int item = 7;

	public List<String> leftLabels = null;
	public List<String> rightLabels = null;
	private int textW = 100;
	private int textH = 40;
	private float textSize = 0;

	public FanDuPanl(Context context, AttributeSet attrs) {
		super(context, attrs);

		scale = context.getResources().getDisplayMetrics().density;
		textSize = 17.0f * scale;
		paint = new Paint();

		leftLabels = new ArrayList<String>();
		rightLabels = new ArrayList<String>();
		leftLabels.add("180");
		leftLabels.add("150");
		leftLabels.add("120");
		leftLabels.add("90");
		leftLabels.add("60");
		leftLabels.add("30");
		leftLabels.add("0");

		rightLabels.add("48");
		rightLabels.add("40");
		rightLabels.add("32");
		rightLabels.add("24");
		rightLabels.add("16");
		rightLabels.add("8");
		rightLabels.add("0");

		Bitmap bit = BitmapFactory.decodeResource(getResources(),
				R.drawable.seek_thumb_normal);
		padding = bit.getHeight();
		// Odd heights round up so padding / 2 is exact, e.g. 25 becomes 26 and the end ticks sit
		// 13 px in.
		padding = padding % 2 == 0 ? padding : padding + 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		canvas.drawRect(getWidth() / 2 - vorW / 2, padding / 2 + 0,
				getWidth() / 2 + vorW / 2, getHeight() - padding / 2, paint);
		// With height 400, padding 26 and horH 2 the free space is 360, so tick 3 spans 180 + 6 +
		// 13 = 199 to 201 and tick 6 ends at 387, height - padding / 2.
		for (int i = 0; i < item; i++) {
			canvas.drawRect(getWidth() / 2 - horW / 2,
					(float) ((getHeight() - padding - item * horH) * i
							/ (item - 1))
							+ horH * i + padding / 2,
					getWidth() / 2 + horW / 2,
					(getHeight() - padding - item * horH) * i / (item - 1) + (i + 1) * horH
							+ padding / 2, paint);
			paint.setTextAlign(Align.RIGHT);
			paint.setTextSize(textSize);

			// The box's vertical midpoint equals the tick's and its centerX is the tick's left
			// end, so right-aligned text ends against the tick.
			drawText(
					getWidth() / 2 - horW / 2 - textW,
					(float) ((getHeight() - padding - item * horH) * i
							/ (item - 1))
							+ horH * i
							+ padding / 2 - horH / 2 + padding / 2,
					getWidth() / 2 - horW / 2 + textW,
					(getHeight() - padding - item * horH) * i
							/ (item - 1)
							+ ((i + 1) * horH - padding / 2 + horH / 2+ padding / 2),
					canvas, leftLabels.get(i), paint);

			paint.setTextAlign(Align.LEFT);
			drawText(
					getWidth() / 2 + horW / 2 - textW,
					(float) ((getHeight() - padding - item * horH) * i
							/ (item - 1))
							+ horH * i
							+ padding / 2 - horH / 2 + padding / 2,
					getWidth() / 2 + horW / 2 + textW,
					(getHeight() - padding - item * horH) * i / (item - 1) + ((i + 1) * horH
							- padding / 2 + horH / 2+ padding / 2),
					canvas, rightLabels.get(i), paint);

		}
	}
	
	/**
	 * Baseline is the box midpoint shifted by half of font top plus bottom; box 100 to 140, top
	 * -16, bottom 4 gives 126.
	 */
	private void drawText(float left,float tpo,float rigth, float buttom, Canvas canvas,String txt,Paint paint){
		Rect targetRect = new Rect((int)left, (int)tpo,(int)rigth, (int)buttom);
		FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		int baseline = targetRect.top 
				+ (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top)
				/ 2 - fontMetrics.top;
		canvas.drawText(txt, targetRect.centerX(), baseline, paint);
	} 
}
