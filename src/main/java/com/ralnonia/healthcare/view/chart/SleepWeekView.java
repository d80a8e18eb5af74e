/*
 * Draws a week of sleep as one column per entry in hTitle: deep-sleep bars rise to a shared
 * baseline, light-sleep bars hang below a grade block, and the block's colour reflects each day's
 * grade. draw recomputes paddings and the row unit from the current size on every frame. It then
 * paints the weekday labels with grey placeholder blocks, the vertical labels and finally the data
 * bars, which cover the placeholders. The chart height is split into heightCount rows: deep bars
 * end at row 12, the grade block fills rows 13–15 and light bars start at row 16.
 */
package com.ralnonia.healthcare.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralnonia.healthcare.obj.sleep.SleepStatusDay;

import java.util.ArrayList;
import java.util.List;

public class SleepWeekView extends View {
	
	private static final int CIRCLE_SIZE = 0;
	private static final float STROKE_SIZE = 1.5f;
	/**
	 * Number of equal rows the chart height is divided into; perHieht is one row in pixels.
	 */
	private float heightCount = 28;
	private float paddingButtom;
	private float paddingTop;
	private float paddingLeft;
	private float perHieht = 0;
	
	/**
	 * Accumulates across setData calls, so clearData is needed to replace a week rather than add
	 * to it.
	 */
	private List<SleepStatusDay> mSleepStatusDayList = new ArrayList<SleepStatusDay>();
	
    // paint to draw bars
    private final Paint mPaint;
    private final float mCircleSize;
    private final float mStrokeSize;
    private final Paint vGraidPaint;
    private final Paint hGraidPaint;
    
    private float scale = 1;
    
    private final Paint textPaint;
    
	public SleepWeekView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		scale = context.getResources().getDisplayMetrics().density;
		
		mCircleSize = CIRCLE_SIZE * scale;
		mStrokeSize = STROKE_SIZE * scale;
		
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.BLUE);
		
		vGraidPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		vGraidPaint.setStrokeWidth(1 * scale);
		vGraidPaint.setColor(Color.WHITE);
		vGraidPaint.setAlpha(80);
		
		 //画虚线
		PathEffect effects = new DashPathEffect(new float[]{4*scale,4*scale,4*scale,4*scale},1*scale);   
		vGraidPaint .setStyle(Paint.Style.STROKE);   
		vGraidPaint .setPathEffect(effects);  
		
		hGraidPaint = new Paint();
		hGraidPaint.setColor(Color.WHITE);
		hGraidPaint.setAlpha(80);
		hGraidPaint.setStrokeWidth(1 * scale);
		
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(2);
		textPaint.setTextSize(10 * scale);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public SleepWeekView(Context context) {
		this(context, null, 0);
	}
	
	public SleepWeekView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	float height;  
	float width;
	private String[] hTitle = {"星期一","星期二","星期三","星期四","星期五","星期六","星期日"};
	private String[] vTitle = {"4","2","0","0","6","12"};
			
	/**
	 * Example: a 700 × 560 view gives paddingLeft 70, top and bottom paddings of about 31.1, a
	 * chart height of about 497.8 and a row of about 17.8 px.
	 */
	public void draw(Canvas canvas){
		super.draw(canvas);
		canvas.drawColor(Color.TRANSPARENT);  
		// Reset on every frame because drawBar overwrites this field per column; drawGraidVertical
		// must run before drawBar to read the reset value.
		paddingLeft = this.getWidth() / 10f;
		paddingButtom = this.getHeight()/18f;
		paddingTop= this.getHeight()/18f;
		
		height = this.getHeight()-paddingButtom-paddingTop;  
		width = this.getWidth()-paddingLeft;
		perHieht =  height/heightCount;
		
		drawGraidHorizontal(hTitle, paddingLeft, canvas, this.getHeight(), width);
		drawGraidVertical(vTitle, paddingButtom, canvas, this.getHeight(), width);
		drawBar(canvas, mSleepStatusDayList);
	}
	
	 
	public void setData(List<SleepStatusDay> sleepStatusDayList) {
		mSleepStatusDayList.addAll(sleepStatusDayList);
		invalidate();
	}
	
	public void clearData(){
		mSleepStatusDayList.clear();
		invalidate();
	}
	
	
	/**
	 * Neither title setter invalidates; the length of hTitle also sets the column width used by
	 * drawBar.
	 */
	public void setHTitle(String[] hTitle){
		this.hTitle = hTitle;
	}
	
	public void setVTitle(String[] vTitle){
		this.vTitle = vTitle;
	}
	
	
	/**
	 * 画纵向刻度文字  图表高度均分
	 * @param canvas
	 */
	public void drawGraidVertical(String[] graids,float paddingButtom,Canvas canvas,float height, float width){
		//图表高度均分  算出 paddingTop+每个文字框的坐标
		if(graids != null){
			// The height passed in is the full view height, so each label gets an equal share of
			// the chart area between the top and bottom paddings.
			float perH = (height-paddingButtom-paddingTop)/graids.length;
			for(int i = 0; i < graids.length; i++){
				drawText(0, paddingTop+(i*perH), paddingLeft-20, paddingTop+(i*perH+perH), canvas, graids[i], textPaint);
			}
		}
	}
	
	/**
	 * 画横向星期文字及每天的默认评分块   横向均分
	 * @param canvas
	 */
	public void drawGraidHorizontal(String[] graids,float paddingLeft,Canvas canvas,float height, float width){
		//图表宽度均分  算出每一天的起始坐标
		if(graids != null){
			// Each column is width divided by the label count, offset by a tenth of the view
			// width; labels and blocks use its left four-fifths, leaving the rest as a gap.
			float perW = (width)/graids.length;
			for(int i = 0; i < graids.length; i++){
				// Labels sit in the bottom padding strip, between height − paddingButtom and
				// height.
				drawText(i*perW+this.getWidth() / 10f, height-paddingButtom, i*perW+this.getWidth() / 10f+ ((perW/5)*4), height, canvas, graids[i], textPaint);
				
				//没有数据时的评分块
				mPaint.setColor(Color.parseColor("#95ABBF"));
				RectF gradeBlock = new RectF((i*perW+this.getWidth() / 10f),13 * perHieht+ paddingTop,(i*perW+this.getWidth() / 10f)+ ((perW/5)*4),15 * perHieht+paddingTop);
				canvas.drawRoundRect(gradeBlock, 3, 3, mPaint);
			}
		}
	}
	
	private void drawText(float left, float top,float right, float buttom, Canvas canvas, String text,
			Paint paint) {
		Rect targetRect = new Rect((int) left,(int) top,(int) right,(int) buttom);

		Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
		int baseline = targetRect.top
				+ (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2
				- fontMetrics.top;

		canvas.drawText(text, targetRect.centerX(), baseline, paint);
	}
	
	/**
	 * 根据数据显示
	 * @param canvas
	 */
	private void drawBar(Canvas canvas,
			List<SleepStatusDay> sleepStatusDayList) {
		for(int i=0;i< sleepStatusDayList.size();i++){
			float perW = (width)/hTitle.length;
			// getWeekDay() is used directly as the zero-based column index, so 0 lands in the
			// first column; paddingLeft now holds this column's x.
			paddingLeft = sleepStatusDayList.get(i).getWeekDay()*perW+this.getWidth() / 10f;
			
			if(sleepStatusDayList.get(i) != null){
				
				float deepSleep = sleepStatusDayList.get(i).getDeepTime();
				float lightSleep = sleepStatusDayList.get(i).getLightTime();
				Log.e("bar",String.valueOf(deepSleep)+"   "+String.valueOf(lightSleep));
				
				//画深度睡眠  矩形
				float deepBase = 12 * perHieht+ paddingTop;
				// Deep-bar unit: 12 rows minus height/12, divided by 12, about 0.806 of a row;
				// with a 17.8 px row that is about 14.3 px, so the capped height of 12 × 14.3 ≈
				// 172 px stays below the chart top.
				float topPerHeight = (12 * perHieht - (height/6*0.5f))/12;
				
				mPaint.setColor(Color.parseColor("#4371F5")); 
				// Each deep value counts for three units of height, so 4 already fills the capped
				// height; larger values are clipped to it and get a 2 dp red strip along the top.
				if(deepSleep > 4){
					RectF deepBar = new RectF(paddingLeft,deepBase-((4*topPerHeight)*3),paddingLeft + ((perW/5)*4),
							deepBase);
					 
					RectF deepOverMark = new RectF(paddingLeft,deepBase-((4*topPerHeight)*3),paddingLeft + ((perW/5)*4),
							deepBase-((4*topPerHeight)*3)+2*scale);
					 
					canvas.drawRoundRect(deepBar, 3, 3, mPaint);
					mPaint.setColor(Color.parseColor("#FF6666")); //画超出上限的红色标记
					canvas.drawRoundRect(deepOverMark, 3, 3, mPaint);
				}else{
					RectF deepBar = new RectF(paddingLeft,deepBase-(deepSleep*topPerHeight*3),paddingLeft + ((perW/5)*4),
							deepBase);
					canvas.drawRoundRect(deepBar, 3, 3, mPaint);
				}
				
				//画浅睡眠  矩形
				float lightTop = 16 * perHieht+ paddingTop;
				// Same unit as topPerHeight, but light values count for one unit each, capped at
				// 12, with a 2 dp red strip at the bottom when exceeded.
				float buttomPerHeight = (12 * perHieht - (height/6*0.5f))/12;
				
				mPaint.setColor(Color.parseColor("#65FAFE")); 
				//超过12个格子时只画到12个格子，防止超出图表
				if(lightSleep>12){
					RectF lightBar = new RectF(paddingLeft,lightTop,paddingLeft + ((perW/5)*4),
							lightTop+(buttomPerHeight*12));
					canvas.drawRoundRect(lightBar, 3, 3, mPaint);
					//浅睡眠超过限制加个红色范围
				RectF lightOverMark = new RectF(paddingLeft,lightTop+(buttomPerHeight*12)-(2*scale),
							paddingLeft + ((perW/5)*4),
							lightTop+(buttomPerHeight*12));
					mPaint.setColor(Color.parseColor("#FF6666")); //画超出上限的红色标记
					canvas.drawRoundRect(lightOverMark, 0, 3, mPaint);
				}else{
					RectF lightBar = new RectF(paddingLeft,lightTop,paddingLeft + 
							((perW/5)*4),
							lightTop+(buttomPerHeight*lightSleep));
					canvas.drawRoundRect(lightBar, 3, 3, mPaint);
				}
				//没有数据的情况
				if(deepSleep == 0 && lightSleep == 0){
					// A day whose deep and light values are both zero keeps the grey placeholder
					// colour instead of a grade colour.
					mPaint.setColor(Color.parseColor("#95ABBF"));
					RectF gradeBlock = new RectF(paddingLeft,13 * perHieht+ paddingTop,
							paddingLeft + ((perW/5)*4),
							15 * perHieht+paddingTop);
					canvas.drawRoundRect(gradeBlock, 3, 3, mPaint);
				}else{
					//睡眠质量评分
					int grade = sleepStatusDayList.get(i).getGrade();
					// Grade bands: above 79 is green, 60 to 79 yellow, and anything lower red; for
					// example, 80 is green and 79 yellow.
					if(grade > 79){
						mPaint.setColor(Color.parseColor("#66FF66"));
					}else if(grade  >= 60 && grade <= 79){
						mPaint.setColor(Color.parseColor("#FFFF66"));
					}else{
						mPaint.setColor(Color.parseColor("#FF6666"));
					}
					
					RectF gradeBlock = new RectF(paddingLeft,13 * perHieht+ paddingTop,
							paddingLeft + ((perW/5)*4),
							15 * perHieht+paddingTop);
					canvas.drawRoundRect(gradeBlock, 3, 3, mPaint);
				}

			}
		}
	}
}
