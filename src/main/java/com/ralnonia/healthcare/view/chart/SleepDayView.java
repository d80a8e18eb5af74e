/*
 * Draws one night's sleep as a horizontal chart whose width grows with the report span. onMeasure
 * sizes the view from the report's start and end. draw layers sleep periods, deep and light bars,
 * wake markers and an hourly axis over a band centred on the view's mid-height. Every x position
 * is (elapsed time from a list's first entry × perWidth + padding) × scale, so each list is sorted
 * in place before drawing. Without a report the view shows a centred no-data string sized from the
 * static width and height.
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
import com.ralnonia.healthcare.obj.sleep.SleepEvent;
import com.ralnonia.healthcare.obj.sleep.SleepInfo;
import com.ralnonia.healthcare.obj.sleep.SleepReport;
import com.ralnonia.healthcare.obj.sleep.TimeQuantum;
import com.ralnonia.healthcare.utils.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SleepDayView extends View{

	private Canvas mCanvas;
	private List<SleepInfo> sleepInfos;
	private List<SleepEvent> sleepEvents;
	private List<TimeQuantum> sleepTimeScopes;
	private SleepReport sleepReport;
	
	//分辨率基准
	public static float width = 0;
	/**
	 * Static, so the last value written by the (Context, int, int) constructor applies to every
	 * instance; the other constructors leave it unchanged.
	 */
	public static float height = 0;
	/**
	 * Display density; every layout length in this class is multiplied by it before drawing.
	 */
	float scale = 0;
	
	//一分钟时   段与象素的转换比列   
	public static float perWidth = 0.60f;
			
	//长条左右两侧的留白
	public static float padding = 45; 
	
	//长条从中线向上、向下各占的高度
	public static float paddingCenter = 15; 
	
	//两段睡眠之间的间隔小于该分钟数时合并显示
	public static int leaveTime = 30;
	//醒的事件大于3分钟
	public static  int eventTime = 3; 
	
	/**
	 * Background drawn above each wake marker; its size sets the box the minute label is centred
	 * in.
	 */
	Bitmap timeImage = null;
	
	Paint  paint;
	public SleepDayView(Context context) { 
		super(context);
		scale = context.getResources().getDisplayMetrics().density;
		timeImage = BitmapFactory.decodeResource(getResources(),R.drawable.sleep_event_bg);
		  paint = new Paint();
			paint.setAntiAlias(true);  
		
	}
	
	/**
	 * Only constructor that sets a text size on the shared paint and writes the static width and
	 * height used for the no-data layout.
	 */
	public SleepDayView(Context context, int width, int height) {
		super(context);
		paint = new Paint();
	    timeImage = BitmapFactory.decodeResource(getResources(),R.drawable.sleep_event_bg);
		paint.setAntiAlias(true);
		scale = context.getResources().getDisplayMetrics().density;
		paint.setTextSize(20 * scale);
		SleepDayView.width = width;
		SleepDayView.height = height;
	}

	public SleepDayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scale = context.getResources().getDisplayMetrics().density;
		timeImage = BitmapFactory.decodeResource(getResources(),R.drawable.sleep_event_bg);
		paint = new Paint();
		paint.setAntiAlias(true);
	}
	
	public SleepDayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scale = context.getResources().getDisplayMetrics().density;
		timeImage = BitmapFactory.decodeResource(getResources(),R.drawable.sleep_event_bg);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if(sleepReport == null){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension((int) (width),(int) (height));
			 
		}else{
			// Width example: a span of 480 with perWidth 0.6, padding 45 and density 2 gives (480
			// × 0.6 + 90) × 2 = 756 px; the height is fixed at 100 dp.
			setMeasuredDimension((int) ((Utils.TimeSuTime(sleepReport.getStartTime(), sleepReport.getEndTime()) * perWidth + (2 * padding))*scale ),
					Utils.dip2px(getContext(),100));
			scale = getContext().getResources().getDisplayMetrics().density;
		}
	}
	
	/**
	 * Requires sleepReport to be set; applies the same size as onMeasure, then requests layout so
	 * the parent measures the new width.
	 */
	public void updateView(){

		setMeasuredDimension((int) ((Utils.TimeSuTime(sleepReport.getStartTime(), sleepReport.getEndTime()) * perWidth + (2 * padding))*scale ),
				Utils.dip2px(getContext(),100));
		scale = getContext().getResources().getDisplayMetrics().density;
		requestLayout();
	
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// Later layers paint over earlier ones: bars cover the period rectangles in the same band,
		// wake lines go over both, and the hour axis sits below the band.
		if(sleepReport == null){
			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			// Uses whatever colour, size and alignment the shared paint currently holds; drawEvent
			// also changes its size and alignment.
			drawText( 0, 0, width, height, canvas, getResources().getString(R.string.today_no_date), paint);
		}else{
			
			drawSleeptimeScope(sleepTimeScopes, canvas); 
			drawBar(sleepInfos, canvas);
			drawEvent(sleepEvents, canvas);
			drawTime(sleepReport.getStartTime(), sleepReport.getEndTime(), canvas);
			
		}
	
	
	}

	public void setSleepInfo(List<SleepInfo> sleepInfos) {
		this.sleepInfos = sleepInfos;
		invalidate();
	}

	public void setSleepEvent(List<SleepEvent> sleepEvents) {
		this.sleepEvents = sleepEvents;
		invalidate();
	}

	/**
	 * Unlike the other setters this does not invalidate, so new periods appear only at the next
	 * redraw.
	 */
	public void setSleeptimeScope(List<TimeQuantum> sleepTimeScopes) {
		this.sleepTimeScopes = sleepTimeScopes;
	}

	/*
	 * 画睡眠时间段：
	 * 以第一个时间段的开始时间为原点，用 Utils.TimeSuTime(begin,end) 得到相差的分钟数，
	 * 再乘以 perWidth 转换成象素，在中线上下画出长条
	 */

	public void drawSleeptimeScope(List<TimeQuantum> sleepTimeScopes,Canvas canvas) {
		// Sorting mutates the caller's list, and the first period after sorting becomes the x
		// origin for every period rectangle.
		if (sleepTimeScopes != null) {
			// 升序排列
			Collections.sort(sleepTimeScopes);  
			 
			for (int i = 0; i < sleepTimeScopes.size(); i++) {
				float left = (Utils.TimeSuTime(sleepTimeScopes.get(0).getBegin(),sleepTimeScopes.get(i).getBegin() ) * perWidth + padding) * scale;
				float top = getHeight() / 2 - paddingCenter * scale;
				float right = 0.0f;
				// Periods shorter than 60 (TimesSuTimes divided by 1000) are widened to one
				// perWidth unit so they stay visible.
				if (Utils.TimesSuTimes(sleepTimeScopes.get(i).getBegin(),sleepTimeScopes.get(i).getEnd())/1000 < 60) {
				   	right = left + (1 * perWidth) * scale;
				}else{
					right = left+(Utils.TimeSuTime(sleepTimeScopes.get(i).getBegin(),sleepTimeScopes.get(i).getEnd()) * perWidth)*scale;
				}
				float buttom = getHeight() / 2 + paddingCenter * scale;
				RectF oval = new RectF(left, top, right, buttom);
				paint.setColor(Color.parseColor("#65FAEE"));
				canvas.drawRect(oval, paint);
				
				//两段之间的间隔小于 leaveTime 时补齐间隔
				if(i>0){ 
					// Gap example: a previous period ending 100 from the origin and a gap of 20,
					// at density 2, gives left = (100 × 0.6 + 45) × 2 − 2 = 208 and right = 208 +
					// 20 × 0.6 × 2 + 2 = 234, slightly overlapping both neighbours in the period
					// colour still set on the paint.
					float gapMins = Utils.TimeSuTime(sleepTimeScopes.get(i-1).getEnd(),sleepTimeScopes.get(i).getBegin());
					if(gapMins < leaveTime){
						//补白 大时间段之间
						left = (Utils.TimeSuTime(sleepTimeScopes.get(0).getBegin(),sleepTimeScopes.get(i-1).getEnd() ) * perWidth + padding) * scale-2;
						top = getHeight() / 2 - paddingCenter * scale;
						right = left+(gapMins * perWidth)*scale+2;
						buttom = getHeight() / 2 + paddingCenter * scale;
						oval = new RectF(left, top, right, buttom);
						canvas.drawRect(oval, paint);
					}
				}
			}
		}
	}
	
	/*
	 * 画深睡、浅睡长条：
	 * 以第一段的开始时间为原点，分钟数乘以 perWidth 转换成象素，深睡与浅睡用不同颜色
	 */

	public void drawBar(List<SleepInfo> sleepInfos, Canvas canvas) {
		if (sleepInfos != null ) {
			// 升序排列 保证开始时间正确
			Collections.sort(sleepInfos);
			 
			for (int i = 0; i < sleepInfos.size(); i++) {
				// The origin is the first SleepInfo's begin, independent of the period list, so
				// bars line up with periods only when both lists start at the same time.
				float left = (Utils.TimeSuTime(sleepInfos.get(0).getBegin(),sleepInfos.get(i).getBegin() ) * perWidth + padding) * scale;
				float top = getHeight() / 2 - paddingCenter * scale;
				float right = left+(Utils.TimeSuTime(sleepInfos.get(i).getBegin(),sleepInfos.get(i).getEnd() ) * perWidth)*scale;
				float buttom = getHeight() / 2 + paddingCenter * scale;
				RectF oval = new RectF(left, top, right, buttom);
				// getStatus() must be non-null; any status other than "deep" is drawn in the light
				// colour.
				if(sleepInfos.get(i).getStatus().equals("deep")){
					paint.setColor(Color.parseColor("#4371F5")); 
				}else{
					paint.setColor(Color.parseColor("#65FAEE")); 
				}
				canvas.drawRect(oval, paint);
				
			}
		}
	}

	/*
	 * 画醒来事件：
	 * 相邻事件间隔在 eventTime 与 leaveTime 之间时，画一条红线并在上方标出分钟数
	 */
	public void drawEvent(List<SleepEvent> sleepEvents, Canvas canvas) {
		if (sleepEvents != null) {
			// 升序排列 保证开始时间正确
			Collections.sort(sleepEvents);
			for (int i = 0; i < sleepEvents.size(); i++) {
				float left = (Utils.TimeSuTime(sleepEvents.get(0).getTime(),sleepEvents.get(i).getTime() ) * perWidth + padding) * scale;
				float top = getHeight() / 2 - paddingCenter * scale;
				float right = left + (1 * scale);
				float buttom = getHeight() / 2 + paddingCenter * scale;
				
				//把bitmap移动到红线上方居中
				if(i > 0 && sleepEvents.size() > i+1 && i%2 == 0){
					// Only even indices that are neither first nor last are checked, each against
					// the event just before it; a marker is drawn when the gap lies strictly
					// between eventTime and leaveTime, so 12 is drawn but 3 or 30 are not.
					float mins =  Utils.TimeSuTime(sleepEvents.get(i-1).getTime(),sleepEvents.get(i).getTime() );
					if(mins < leaveTime && mins > eventTime){
						left = (Utils.TimeSuTime(sleepEvents.get(0).getTime(),sleepEvents.get(i).getTime() ) * perWidth + padding) * scale;
						// The red line starts 1.3 × paddingCenter above the centre, rising above
						// the band, and the bitmap sits directly on top of it, centred on the
						// line.
						top = (float) (getHeight() / 2 - paddingCenter * 1.3* scale);
						right = left + (1 * scale);
						buttom = getHeight() / 2 + paddingCenter * scale;
						RectF oval = new RectF(left, top, right, buttom);
						paint.setColor(Color.RED);
						canvas.drawRect(oval, paint);
						canvas.drawBitmap(timeImage, left-(timeImage.getWidth())/2, top-timeImage.getHeight(), paint);
						paint.setColor(Color.WHITE);
						// The shared paint keeps this size and centre alignment afterwards, which
						// affects any later text drawn with it.
						paint.setTextSize(11 * scale);
						paint.setTextAlign(Paint.Align.CENTER);
						// The minute count is truncated to an int and centred inside the bitmap's
						// rectangle.
						drawText(left-(timeImage.getWidth())/2, top-timeImage.getHeight(), left+(timeImage.getWidth())/2, top, canvas, (int)mins+getResources().getString(R.string.minute),paint);
					}
				}	
			}
		}
	}
	
	/**
	 * 画时间
	 * 
	 * @param beginTime
	 * @param endTime
	 * @param canvas
	 */
	public void drawTime(Date beginTime, Date endTime, Canvas canvas) {
		
		float allMins =  Utils.TimeSuTime(beginTime,endTime );
				
		float mins =  allMins- (60-beginTime.getMinutes());
		
		// Pixel distance from the start time to the next full hour; a start at 22:40 with density
		// 2 gives 20 × 0.6 × 2 = 24.
		float firstHourWidth = (60-beginTime.getMinutes()) * perWidth*scale; 
					
		float buttom = getHeight() / 2 + paddingCenter * scale;
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth( 1*scale);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(15 * scale);
		
		/*
		 * 从开始时间之后的第一个整点起，每隔一小时(60 * perWidth 象素)画一条刻度线并标出小时数
		 */  
		for (int i = -1; i <= mins/60+1; i++) {
			// Tick i marks hour start + 1 + i, so i = −1 is the start hour itself, left of the
			// origin. Tracing 22:40 to 06:10 (span 450) at density 2: mins = 430, i runs −1 to 8,
			// and ticks fall at 42, 114, 186 … px, labelled 22, 23, 0 … 7.
			long tickX =  (long) (i * perWidth*60*scale +firstHourWidth+padding*scale);
			canvas.drawLine(tickX,buttom,tickX,buttom+paddingCenter*scale,paint);
			
			int timeHour = beginTime.getHours()+1+i;
			if(timeHour >= 24){
				timeHour = timeHour - 24;
			}
			if(timeHour <= endTime.getHours()){
				
			}
			canvas.drawText(String.valueOf(timeHour), tickX, buttom+30*scale, paint);
		}
	}
	
	public void setSleepReport(SleepReport sleepReport){
		this.sleepReport = sleepReport;
	}
	
	//居中画文字 无需调整Y坐标
    private void drawText(float left, float top,float right, float buttom, Canvas canvas, String text,
            Paint paint) {
        Rect targetRect = new Rect((int) left,(int) top,(int) right,(int) buttom);

        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // Baseline that centres the font box vertically: with a rect top 0, height 100, font top
        // −40 and bottom 10, 0 + (100 − 10 − 40) / 2 + 40 = 65, placing the glyphs from 25 to 75;
        // horizontal centring relies on the paint's CENTER alignment.
        int baseline = targetRect.top
                + (targetRect.bottom - targetRect.top - fontMetrics.bottom + fontMetrics.top) / 2
                - fontMetrics.top;
      
        canvas.drawText(text, targetRect.centerX(), baseline, paint);
    }
}
