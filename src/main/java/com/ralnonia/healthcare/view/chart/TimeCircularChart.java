/*
 * Draws a 12-hour clock dial and lets the user turn it by dragging. The outer ring is coloured
 * from per-minute state arrays, and the dial also shows hour labels, a centred HH:mm readout and a
 * bitmap pointer. Touch events turn finger positions into angles through Point2AngleUtil, and
 * angleToChange turns two successive angles into a signed step. commitChanged adds that step to
 * beginAngle, clamps it to 0..720 and notifies the listener before a redraw. onDraw reads
 * beginAngle both as the pointer rotation and as half the minutes shown, so 720 gives 24:00.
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
import android.view.MotionEvent;
import android.view.View;

import com.ralnonia.healthcare.R;
import com.ralnonia.healthcare.utils.Point2AngleUtil;

import java.util.Date;

public class TimeCircularChart extends View {

	/**
	 * Largest step, in degrees, between two touch samples that angleToChange reads as a direct
	 * move. A bigger difference is taken as crossing the 0/360 seam, and a difference of exactly
	 * ±180 yields no change.
	 */
	public static final double DIFFER_CHANGE = 180D;

	public static final double CRITICAL = 270D;

	protected float mCenterX;

	protected float mCenterY;

	protected float mLength;

	/**
	 * Dial position in degrees, kept within 0..720 by commitChanged. onDraw uses it as the pointer
	 * rotation and doubles it to get the minutes shown, so 30 degrees moves one hour label.
	 */
	protected double beginAngle;

	/**
	 * Finger angle of the previous touch sample; each ACTION_MOVE shifts mAngle into it before
	 * reading the new one.
	 */
	protected double preAngle;

	protected double mAngle;

	protected Paint mPaint;
	private Paint mCenterPaint;

	Paint paint;

	private OnAngleChangedListener mOnAngleChangedListener;

	public void setOnAngleChangedListener(OnAngleChangedListener onAngleChangedListener) {
		this.mOnAngleChangedListener = onAngleChangedListener;
	}

	public TimeCircularChart(Context context) {
		this(context, null);
	}
	
	private float scale;
	

	/**
	 * This and the three-argument constructor set scale and call initPoint, which loads the
	 * bitmaps and paints that onDraw uses.
	 */
	public TimeCircularChart(Context context, AttributeSet attrs) {
		super(context,attrs);
		// Density converts the dp sizes used for strokes, text and ring insets into pixels.
		scale = context.getResources().getDisplayMetrics().density;
		initPoint();
	}

	public TimeCircularChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
		scale = context.getResources().getDisplayMetrics().density;
		initPoint();
	}
	
	private float yellowAngle = 20;
	
	private float redAngle = 50;
	
	private float blueAngle = 30;
	
	/**
	 * Width in dp, multiplied by scale in initPoint.
	 */
	private float paintStrokeWidth = 5;
	
	/**
	 * Ring states, one entry per half degree, so 720 entries fill the circle. With hour labels 30
	 * degrees apart, each entry covers one minute. ON_SLEEP and ALARM are drawn and any other
	 * value leaves a gap. Both arrays start all zero, which getIsResultNull reports as empty.
	 */
	private int[] result_Moon=new int[720];
	private int[] result_unMoon=new int[720];

	
	private void initPoint(){
		// Both bitmaps must exist before onDraw, which sizes mRadius from yuan's width and draws
		// both in drawzhizhen.
		zhizhen =  BitmapFactory.decodeResource(getResources(), R.drawable.time_jiantou);
		yuan =  BitmapFactory.decodeResource(getResources(), R.drawable.time_yuan);
		paint = new Paint();
		paint.setStrokeWidth(paintStrokeWidth*scale);
		paint.setStrokeJoin(Paint.Join.ROUND); //设置了合并效果(线与线之间连接处)
		paint.setStrokeCap(Paint.Cap.ROUND);//设置圆角效果(线的两端端点处)
		paint.setColor(Color.GRAY);
		paint.setAntiAlias(true);
		
		//刻度线画笔
				mClockPaint = new Paint();
				//设置画笔风格 空心
				mClockPaint.setStyle(Paint.Style.STROKE);
				//设置颜色
				mClockPaint.setColor(Color.WHITE);
				//设置透明度
				mClockPaint.setAlpha(60);
				//设置抗锯齿
				mClockPaint.setAntiAlias(true);
				mClockPaint.setStrokeWidth(10*scale);

				
				//画数字画笔
				mTickMiddlePaint = new Paint();
				//设置抗锯齿
				mTickMiddlePaint.setAntiAlias(true);
				//设置画笔宽度
				mTickMiddlePaint.setStrokeWidth(2*scale);
				//设置画笔字号大小
				mTickMiddlePaint.setTextSize(12*scale);
				//对齐方式
				mTickMiddlePaint.setTextAlign(Paint.Align.CENTER);
				mTickMiddlePaint.setColor(Color.WHITE);
				
				//当前时间画笔
				timePaint = new Paint();
				//设置抗锯齿
				timePaint.setAntiAlias(true);
				//设置画笔宽度
				timePaint.setStrokeWidth(2*scale);
				//设置画笔字号大小
				timePaint.setTextSize(12*scale);
				//对齐方式
				timePaint.setTextAlign(Paint.Align.CENTER);
				timePaint.setColor(Color.WHITE);
				
				arcPaint = new Paint();  
				arcPaint.setColor(Color.GREEN); 
				arcPaint.setStyle(Paint.Style.STROKE);
				arcPaint.setStrokeWidth(10*scale);
				arcPaint.setAntiAlias(true);
				
			 // Runs after the field initializer, so a new view starts in mode 0: result_unMoon is
			 // drawn and the hour labels read 1 to 12.
			 isMoon=0;
	}
	
	protected void init(float length,Paint paint){
		this.mLength=length;
		this.mPaint=paint;
	}
	
	private float mRadius;
	private int centerX;
	private int centerY;
	
	private Paint mClockPaint;
	private Paint mTickMiddlePaint;
	private Paint timePaint;
	private Paint arcPaint;
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// centerX/centerY become the pivot of the pointer rotation in onDraw; the
		// mCenterX/mCenterY set here are recomputed from getWidth/getHeight on every draw.
		centerX = MeasureSpec.getSize(widthMeasureSpec)/2;
		centerY = MeasureSpec.getSize(heightMeasureSpec)/2;
		init(MeasureSpec.getSize(widthMeasureSpec)/2,paint);
		
		setmLength(MeasureSpec.getSize(widthMeasureSpec)/2);
		setmCenterX(centerX);
		setmCenterY(centerY);
	}

	public final int ALARM = 0x2;
	public final int ON_SLEEP = 0x1;
	/**
	 * 0xFFFFFFFF is -1 as an int.
	 */
	public final int UN_SLEEP = 0xFFFFFFFF;
	private int isMoon=0x1;
	 @Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);

		mCenterX = getWidth() / 2;
		mCenterY = getHeight() / 2;
		// Shrinks the face by half of yuan's width so it stays clear of the edge where drawzhizhen
		// places that bitmap.
		mRadius = Math.min(getWidth() / 2, getHeight() / 2) - yuan.getWidth() / 2;
		
		float leftratio=16f,toratio=16f,rightratio=16f,buttomratio=16f;
		// Ring inset 16dp from every edge; drawCircularColor paints its arcs on this oval.
		RectF ringRect = new RectF(leftratio*scale, toratio*scale, getWidth()-rightratio*scale, getHeight()-buttomratio*scale);   
		
		if(isMoon==ON_SLEEP){
			drawCircularColor( canvas,ringRect,result_Moon);
		}else{
			drawCircularColor( canvas,ringRect,result_unMoon);
		}
	
		//画表盘
				canvas.drawCircle(mCenterX, mCenterY, mRadius, mClockPaint);
			
				//画数字刻度线
				for(int i = -90 ; i < 270 ; i += 30){
					int hour=(i + 90)/30;
					if(i % 30 == 0){ 
						drawTick(canvas, mTickMiddlePaint, i);
						if(hour==0)
							hour=12;
						if(isMoon==0)
							drawTickTime(canvas, mTickMiddlePaint, i, String.valueOf(hour));
						else
							drawTickTime(canvas, mTickMiddlePaint, i, String.valueOf(hour+12));
					}
				}
				
				//时间
				RectF rectf = new RectF(15f, 15f, getWidth()-15, getHeight()-15);  
				String time="";
				// Example: a beginAngle of 400.5 gives 801 minutes, shown as "13:21"; any fraction
				// left after doubling is dropped by the cast.
				int fenzhong=(int)(beginAngle*2);
				if(fenzhong/60>=10){
					time=String.valueOf(fenzhong/60);
				}else{
					time="0"+fenzhong/60;
				}
					if(fenzhong%60>=10)
						time=time+":"+String.valueOf(fenzhong%60);
					else 
						time=time+":"+"0"+fenzhong%60;
				
				drawText(0,0,getWidth(),getHeight(),  canvas,  time, timePaint);
			
				
				//画指针
		canvas.rotate((float)beginAngle, centerX, centerY);
		drawzhizhen(canvas);
	}
            
	/**
	 * 计算时间对应的角度
	 * @param time
	 * @return
	 */
	private float getAngleByTime(Date time){
		int h=time.getHours();
		float angle=0;
		
		return angle;
	}
	
	/**
	 * 画刻度
	 * @param mCanvas
	 * @param mPaint
	 * @param angle
	 */
	private void drawTick(Canvas mCanvas, Paint mPaint, int angle){
		// The tick runs from 5/6 to 10/11 of mRadius along the angle, with 0 degrees pointing
		// right.
		mCanvas.drawLine(mCenterX + (int) ((mRadius - mRadius / 6) * Math.cos(Math.PI * angle / 180)), 
				mCenterY + (int) ((mRadius - mRadius / 6) * Math.sin(Math.PI * angle / 180)),
				mCenterX + (int) ((mRadius - mRadius / 11) * Math.cos(Math.PI * angle / 180)), 
				mCenterY + (int) ((mRadius - mRadius / 11) * Math.sin(Math.PI * angle / 180)), mPaint);
	}
	
	/**
	 * 画刻度值
	 * @param mCanvas
	 * @param mPaint
	 * @param angle
	 * @param text
	 */
	private void drawTickTime(Canvas mCanvas, Paint mPaint, int angle, String text){
		// With sin(pi/2)=1 this is int(5r/6)+int(10r/11), so mRadius-dis is negative and the
		// flipped cos and sin below cancel the sign. Example r=100: dis=173 and r-dis=-73. At -90,
		// x stays at mCenterX and y is mCenterY+5-73, inside the ticks; r/20 nudges the text down
		// toward its baseline.
		float tickEndsSum = (mCenterY + (int) ((mRadius- mRadius / 6) * Math.sin(Math.PI/2))) 
				- mCenterY + (int) ((mRadius - mRadius / 11) * Math.sin(Math.PI/2));  
		//刻度线两端到圆心的距离之和,用于把数字画在刻度线内侧
		int dis = (int) Math.abs(tickEndsSum);
		
		mCanvas.drawText(text, mCenterX + (int) ((mRadius - dis) * Math.cos(Math.PI * (angle-180) / -180)),
				mCenterY + mRadius / 20 + (int) ((mRadius - dis) * Math.sin(Math.PI * (angle-180) / 180)), 
				mPaint);
	}
	
	
	/**
	 * Draws a radius from the centre; 0 degrees points right and angles grow clockwise because
	 * screen y grows downward.
	 */
	private void drawPointerByLength(Canvas mCanvas, Paint mPaint, double angle, float length) {
		mCanvas.drawLine(mCenterX, mCenterY, 
				mCenterX + (float) (length * Math.cos(Math.PI * angle / 180)),
				mCenterY + (float) (length * Math.sin(Math.PI * angle / 180)), mPaint);
	}
	
	private void drawBeginLine(Canvas mCanvas, Paint mPaint, double angle, float length) {
		mCanvas.drawLine(mCenterX, mCenterY, 
				mCenterX + (float) (length * Math.cos(Math.PI * angle / 180)),
				mCenterY + (float) (length * Math.sin(Math.PI * angle / 180)), mPaint);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Keeps a scrolling parent from taking the gesture, so the whole drag reaches
		// onTouchEvent.
		getParent().requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true for every action, ACTION_DOWN included, is what makes the view receive
		// the following move events.
		switch (event.getAction()) {
		// ACTION_DOWN
			case MotionEvent.ACTION_DOWN: {
				mAngle = pointToAngle(event.getX(), event.getY());
				break;
			}
			// ACTION_MOVE
			case MotionEvent.ACTION_MOVE: {
				preAngle = mAngle;
				mAngle = pointToAngle(event.getX(), event.getY());
				// Each move applies only the step since the last sample, so dragging can pass a
				// full circle; beginAngle allows two turns.
				commitChanged(preAngle, mAngle);
				
				postInvalidate();
				
				break;
			}
			case MotionEvent.ACTION_UP:
				break;
		}

		return true;
	}
	

	/**
	 * setOnAngleChangedListener has to be called before the first drag, since the listener is
	 * called directly. A null change (exactly 180 apart) is dropped without notifying.
	 */
	private void commitChanged(double pre, double cur) {
		AngleChange change = angleToChange(pre, cur);
		if(change != null){
			
			if(change.isAdd){
				beginAngle=beginAngle+change.changedAngle;
				// Clamping keeps the readout within 00:00..24:00, but the listener still receives
				// the unclamped step.
				if(beginAngle>720){
					beginAngle=720;
				}
			}else{
				beginAngle=beginAngle-change.changedAngle;
				if(beginAngle<0){
					beginAngle=0;
				}
			}
			mOnAngleChangedListener.onAngleChanged(change.isAdd,change.changedAngle,beginAngle);
		}
	}

	/**
	 * Picks the shorter way round. Example: pre 350 and cur 10 differ by -340, so the second
	 * branch adds 20 degrees. Pre 10 and cur 350 differ by 340, so the last branch subtracts 20.
	 * Equal angles take the first branch and add 0.
	 */
	private AngleChange angleToChange(double preAngle, double curAngle){
		AngleChange result = new AngleChange();
		if(curAngle >= preAngle && curAngle - preAngle < DIFFER_CHANGE){
			result.changedAngle = ((curAngle - preAngle));
			result.isAdd = true;
		} else if (curAngle - preAngle < -DIFFER_CHANGE){
			result.changedAngle = ((360.0 + curAngle - preAngle));
			result.isAdd = true;
		} else if (curAngle <= preAngle && curAngle - preAngle > -DIFFER_CHANGE) {
			result.isAdd = false;
			result.changedAngle = ((preAngle - curAngle));
		} else if (curAngle - preAngle > DIFFER_CHANGE) {
			result.isAdd = false;
			result.changedAngle = ((360.0 + preAngle - curAngle));
		} else {
			return null;
		}
		return result;
	}
	
	
	private double pointToAngle(double x, double y) {
		return (Point2AngleUtil.pointToAngle(x, y, mCenterX, mCenterY));
	}

	public void setAngle(double angle) {
		this.mAngle = angle;
	}

	public double getAngle() {
		return mAngle;
	}

	public double getBeginAngle() {
		return beginAngle;
	}

	public void setBeginAngle(double beginAngle) {
		this.beginAngle = beginAngle;
	}

	public float getmLength() {
		return mLength;
	}

	public void setmLength(float mLength) {
		this.mLength = mLength;
	}

	public Paint getmPaint() {
		return mPaint;
	}

	public void setmPaint(Paint mPaint) {
		this.mPaint = mPaint;
	}

	public float getmCenterX() {
		return mCenterX;
	}

	public void setmCenterX(int mCenterX) {
		this.mCenterX = mCenterX;
	}

	public float getmCenterY() {
		return mCenterY;
	}

	public void setmCenterY(int mCenterY) {
		this.mCenterY = mCenterY;
	}
	/**
	 * 	定义角度变化的接口。
	 */
	public interface OnAngleChangedListener {
		/**
		 * Receives the direction and size in degrees of one drag step, plus the resulting
		 * beginAngle.
		 */
		void onAngleChanged(boolean isAdd, double changedAngle, final double angle);
	}

	
	Bitmap zhizhen ;
	Bitmap yuan;
	
	public void drawzhizhen(Canvas canvas) {
		// Draws on the canvas that onDraw has already rotated: the pointer at top centre and yuan
		// at bottom centre, both turning with beginAngle.
		canvas.drawBitmap(zhizhen, getWidth() / 2 - zhizhen.getWidth() / 2, 0, mCenterPaint);
	
		canvas.drawBitmap(yuan, getWidth() / 2 - yuan.getWidth() / 2, getHeight() - yuan.getHeight(), mCenterPaint);
	}

	/**
	 * 绘制文字 TextView的中间
	 * @param left
	 * @param top
	 * @param right
	 * @param buttom
	 * @param mCanvas
	 * @param text
	 * @param mPaint
	 */
	private void drawText(float left, float top, float right, float buttom, Canvas mCanvas, String text, Paint mPaint) {
		Rect bound = new Rect((int) left, (int) top, (int) right, (int) buttom);
		final Paint.FontMetricsInt fontMetrics = mPaint.getFontMetricsInt();
		// Centres the text vertically. Example: bounds 0..400 with font top -14 and bottom 4 give
		// (400-4-14)/2+14 = 205, so the glyphs span 191 to 209 around 200.
		final int baseline = bound.top + (bound.bottom - bound.top - fontMetrics.bottom + fontMetrics.top) / 2 - fontMetrics.top;
		mCanvas.drawText(text, bound.centerX(), baseline, mPaint);
	}
	
	
	public void setResult(int[] result){
		// The target array depends on the mode at call time, so setIsMoon must come first. The
		// reference is stored as is, so later changes to the caller's array appear on the next
		// draw.
		if(getIsMoon()){
			result_Moon=result;
		}else{
			result_unMoon=result;
		}
			
		//开始画
		invalidate();
	}
	public boolean getIsResultNull(){
		boolean flag=true;
		
		// True when either array's first entry is 0, the value both arrays start with.
		if(result_Moon[0]==0||result_unMoon[0]==0){
			flag=true;
		}else{
			flag=false;
		}
		return flag;
	}
	
	/**
	 * Takes effect at the next draw: onDraw compares it with ON_SLEEP to pick the ring array and
	 * with 0 to pick the labels.
	 */
	public void setIsMoon(int is){
		isMoon=is;
	}

	public boolean getIsMoon(){
		boolean flag=false;
		if(isMoon==ON_SLEEP){
			flag=true;
		}else{
			flag=false;
		}
		return flag;
	}
	/**
	 * Walks the array once, merging runs of equal values. When the value changes at i, the run
	 * from pre_i is drawn from -90+pre_j (top of the ring) sweeping (i-pre_i)*0.5 degrees.
	 * Example: entries 0..119 ON_SLEEP, then UN_SLEEP, give one green arc of 60 degrees clockwise
	 * from the top. result must not be empty.
	 */
	public void drawCircularColor(Canvas canvas,RectF ringRect,int[] result){
		float viewLength=0.5f;
		int pre_infomation=result[0];
		int pre_i=0;
		float pre_j=0;
		// j is i*viewLength, the start angle of entry i, so pre_j is where the current run begins.
		float j=viewLength;
		for(int i=1;i<result.length;i++){
			if(pre_infomation!=result[i]){
				if(pre_infomation!=UN_SLEEP){
					if(pre_infomation==ON_SLEEP){
					
						arcPaint.setColor(Color.GREEN); 
						canvas.drawArc(ringRect, -90+pre_j, (i-pre_i)*viewLength, false, arcPaint);   
					}else if(pre_infomation==ALARM){
								
								arcPaint.setColor(Color.RED);  
								canvas.drawArc(ringRect, -90+pre_j, (i-pre_i)*viewLength, false, arcPaint);   
									 
					}
				}
				pre_infomation=result[i];
				pre_i=i;
				pre_j=j;
			}
			j=j+viewLength;
		}
		// Closes the last run, which the loop never draws because no later value differs from it;
		// the sweep is measured up to 720 entries.
		if(pre_infomation!=UN_SLEEP){
			if(pre_infomation==ON_SLEEP){
				arcPaint.setColor(Color.GREEN); 
				canvas.drawArc(ringRect, -90+pre_j, (720-pre_i)*viewLength, false, arcPaint);   
			}else if(pre_infomation==ALARM){
					arcPaint.setColor(Color.RED);  
					canvas.drawArc(ringRect, -90+pre_j, (720-pre_i)*viewLength, false, arcPaint);    
			}
		}
	}
	/**
	 * Result of angleToChange: the direction and the positive size of one step.
	 */
	public class AngleChange{
		public boolean isAdd;
		public double changedAngle;
	}
}
