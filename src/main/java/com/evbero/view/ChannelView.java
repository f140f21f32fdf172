/*
 * Frequency slider view. It draws a background bitmap, a vertical marker line at the touched x,
 * and the current value followed by "HZ". Dragging maps the touch x across the view width to a
 * value from 87.5 to 108 with one decimal. Lifting the finger hands that text to the DataChange
 * listener. The handler only calls postInvalidate, so sending it a message triggers a redraw.
 */
package com.evbero.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evbero.wifi.R;

import java.text.DecimalFormat;

public class ChannelView extends View {
	private Context context;

	private int width, height;
	/**
	 * The marker starts at 100 pixels until the first move; this position is not derived from the
	 * initial hzText of 87.5.
	 */
	private int x=100;
	/**当前点的X坐标值**/
	private int mCurrX;
	/**当前点的Y坐标值**/
	private int mCurrY;
	private int mLastX;
	/**上次轨迹上的一点的Y坐标值**/
	private int mLastY;
	private boolean isDisplay=false;
	private  String hzText="87.5";
	private Paint paint = new Paint();
	private Paint paint1 = new Paint();
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			postInvalidate();
		}
	};


	public ChannelView(Context context) {
		super(context);
		this.context = context;
		
	}

	public void setHzText(String hzText) {
		this.hzText = hzText;
	}

	public  String getHzText(){
		return hzText;
	}

	/**
	 * Only this constructor calls initpaint; a view built with the one-argument constructor draws
	 * with a default Paint.
	 */
	public ChannelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initpaint();
	}

	DataChange dataChange;
	/**
	 * Set this before the first finger lift, since ACTION_UP calls the listener without a null
	 * check.
	 */
	public void setHzChange(DataChange hzChange) {
		this.dataChange = hzChange;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		width = this.getWidth();
		height = this.getHeight();
		int length = width / 7;
		
		// The bitmap is decoded on every draw and placed with its top edge at half the view
		// height.
		Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.sign_bg);
		canvas.drawBitmap(bmp, 10, height/2, paint);
		
		//当前频率的指示线
		canvas.drawLine( x, height/3,  x ,
					height, paint);
		// The text is anchored at four fifths of the width and height, near the bottom-right
		// corner.
		canvas.drawText(hzText+"HZ",  width*4/5,
						height*4/5, paint);
	}

	private void initpaint() {
		//Y轴主线
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(30);
		paint.setStrokeWidth(5);

		//Y轴小线
		paint1.setAntiAlias(true);
		paint1.setColor(Color.BLACK);
		paint1.setTextSize(30);
		paint1.setStrokeWidth(4);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mLastX = mCurrX;
		mLastY = mCurrY;
		mCurrX = (int) event.getX();
		mCurrY = (int) event.getY();
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN: 
				isDisplay=true;
				break;
			case MotionEvent.ACTION_MOVE:
				// The marker follows the raw touch x even outside the view, while the value below
				// is clamped.
				x=mCurrX;
				//按触点位置把频率映射到87.5~108之间
				double temp= 87.5 +(mCurrX/(width*1.0f))*20.5;
				if(temp< 87.5)
					temp=87.5;
				if(temp> 108)
					temp=108;
				// ".#" keeps at most one decimal and drops a zero decimal, so 108 shows as "108".
				// It uses the default locale's decimal separator.
				DecimalFormat  df   =new  DecimalFormat(".#"); 
				hzText=df.format(temp);
				
				mhandler.sendEmptyMessage(0);
				break;
			case MotionEvent.ACTION_UP:
				isDisplay=false;

				mhandler.sendEmptyMessage(0);
				// Only the finger lift reports the value; moves only redraw.
				dataChange.OnDataChange(hzText);

				break;
			default:
				break;
		}

		invalidate();
		return true;

	}

}
