/*
 * Rotary dial image that turns in 18-degree steps from 0 to 180 and reports the step as the text
 * "0" to "10". A horizontal drag of more than 30 pixels from the step point moves the dial one
 * step in the direction of the latest motion, then resets the step point, so a long drag turns
 * several steps. setRotate sets the step directly and getData reads it back. Touch changes are
 * passed to the DataChange listener, while setRotate does not notify it.
 */
package com.evbero.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.evbero.wifi.R;

public class SetImageView extends ImageView {
	
	
	 /**  X坐标点按下时的值**/
	private int startCurrX;
	 /**  Y坐标点按下时的值**/
	private int startCurrY;
	private int mCurrX;
	private int mCurrY;
	private int mLastX;
	/**上次轨迹上的一点的Y坐标值**/
	private int mLastY;
	
	/**
	 * Angle in degrees. It stays a multiple of 18 as long as setRotate gets whole steps, which
	 * rotateToNumber needs to find a label.
	 */
	private float rotate;
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			postInvalidate();
		}
	};
	public SetImageView(Context context) {
		super(context);
	}
	public SetImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public String getData(){
		// Any angle that is not a multiple of 18 between 0 and 180 falls through to the default
		// "0".
		return rotateToNumber((int)rotate);
	}
	
	public void setRotate(int rotate) {
		// Example: setRotate(5) gives 90 degrees, which reads back as "5".
		this.rotate = rotate*18;
		postInvalidate();
	}
	DataChange dataChange;
	/**
	 * Set this before the first qualifying drag, since the move handler calls the listener without
	 * a null check.
	 */
	public void setDataChange(DataChange dataChange) {
		this.dataChange = dataChange;
	}
	
	@Override
	protected void onDraw(Canvas canvasChart) {
		 super.onDraw(canvasChart);
		 Paint paint = new Paint();
		 Bitmap bmp= BitmapFactory.decodeResource(this.getResources(), R.drawable.fad_1);
		 Matrix mtx = new Matrix();
		 // The bitmap is shifted 12 pixels right and down, then rotated about its own centre;
		 // preRotate applies the rotation before the translation.
		 mtx.setTranslate(12, 12);		
		 mtx.preRotate(rotate, bmp.getWidth()/2.0f, bmp.getHeight()/2.0f);
		 canvasChart.drawBitmap(bmp, mtx, paint);	
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mLastX = mCurrX;
		mLastY = mCurrY;
		mCurrX = (int) event.getX();
		mCurrY = (int) event.getY();
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN: 
				// Each new touch resets the step point, so every gesture counts its 30 pixels from
				// where the finger landed.
				startCurrX = mCurrX;
				break;
			case MotionEvent.ACTION_MOVE:
				//横向滑动超过30像素时按一档(18度)旋转
				if(mCurrX-startCurrX>30){
					int temp=mCurrX - mLastX;
					if(temp>0){
						// Because rotate changes only by 18, this stops going up at 180 and the
						// check below stops going down at 0.
						if(rotate<180){
							rotate+=18;
						}
					}else if(temp<0){
						if(rotate>=18){
							rotate-=18;
						}
					}
					startCurrX = mCurrX;
					dataChange.OnDataChange(rotateToNumber((int)rotate));
				}else if(mCurrX-startCurrX<-30){
					int temp=mCurrX - mLastX;
					if(temp>0){
						if(rotate<180){
							rotate+=18;
						}
					}else if(temp<0){
						if(rotate>=18){
							rotate-=18;
						}
					}
					startCurrX = mCurrX;
					dataChange.OnDataChange(rotateToNumber((int)rotate));
				}
				break;
			default:
				break;
		}
		invalidate();
		return 	true;
	}
	private String rotateToNumber(int rotate){
		// Each label is the angle divided by 18, giving "0" for 0 up to "10" for 180.
		String result = "0";
		switch (rotate) {
		case 0:
			result = "0";
			break;
		case 18:
			result = "1";
			break;
		case 36:
			result = "2";
			break;
		case 54:
			result = "3";
			break;
		case 72:
			result = "4";
			break;
		case 90:
			result = "5";
			break;
		case 108:
			result = "6";
			break;
		case 126:
			result = "7";
			break;
		case 144:
			result = "8";
			break;
		case 162:
			result = "9";
			break;
		case 180:
			result = "10";
			break;
		}
		return result;
	}
	
}
