/*
 * Touch-tracking view that prints, for each drag move, whether it went right or left of the
 * previous touch sample. The current and last touch points are kept in fields across events.
 */
package com.evbero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SetView extends View {
	private Context context;

	private int mCurrX;
	private int mCurrY;
	private int mLastX;
	/**上次轨迹上的一点的Y坐标值**/
	private int mLastY;
	private Paint paint = new Paint();
	private Paint paint1 = new Paint();

	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			postInvalidate();
		}
	};

	public SetView(Context context) {
		super(context);
		
		this.context = context;
		
	}

	/**
	 * Only this constructor sets up the paints; this two-argument form is the one layout inflation
	 * uses.
	 */
	public SetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		initpaint();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = this.getWidth();
		int height = this.getHeight();
		int length = width / 7;
	}

	private void initpaint() {
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextSize(20);
		paint.setStrokeWidth(4);

		paint1.setAntiAlias(true);
		paint1.setColor(Color.BLACK);
		paint1.setTextSize(30);
		paint1.setStrokeWidth(4);

	}


	public void Calculate_Random(double[] rBand){


	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mLastX = mCurrX;
		mLastY = mCurrY;
		mCurrX = (int) event.getX();
		mCurrY = (int) event.getY();
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN: 
				// On a new touch the last point is set to the touch point, so the first move
				// compares against where the finger landed, not the previous gesture.
				mLastX = mCurrX;
				mLastY = mCurrY;
				break;
			case MotionEvent.ACTION_MOVE:
				// Equal x counts as a left move, since the else branch takes every case that is
				// not an increase.
				if(mCurrX>mLastX)
					System.out.println("向右滑动");
				else
					System.out.println("向左滑动");
				
				break;
			default:
				break;
		}
		// Each touch event requests a redraw, and returning true keeps the view receiving the rest
		// of the gesture.
		invalidate();
		return 	true;
	}


}
