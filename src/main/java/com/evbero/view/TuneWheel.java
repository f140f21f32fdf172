/*
 * Turns horizontal drags into value changes for a listener and redraws tick marks that move with
 * the finger. ACTION_DOWN fixes the start point. Each move reports whole steps only and advances
 * lastX by them, so leftover pixels carry into the next move.
 */
package com.evbero.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal tuning wheel. A drag reports WheelConfig.STEP_VALUE per WheelConfig.STEP_PIXELS:
 * direction 1 (to the left) lowers the value, direction 2 (to the right) raises it. Either
 * direction can be disabled, as at the ends of the band.
 */
public class TuneWheel extends View {

	public interface OnTuneWheelValueChangedListener {
		void onTuneWheelValueChanged(View v, float changedBy);
	}

	private OnTuneWheelValueChangedListener listener;
	/**
	 * Indexed by direction, 1 or 2; the drag code never reads index 0.
	 */
	private final boolean[] dragEnabled = { true, true, true };
	private float lastX;
	private final Paint paint = new Paint();

	public TuneWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setStrokeWidth(3);
	}

	public void setOnValueChangedListener(OnTuneWheelValueChangedListener listener) {
		this.listener = listener;
	}

	public void setDragEnable(int direction, boolean enable) {
		dragEnabled[direction] = enable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// The cast truncates toward zero: a 25-pixel drag to the right gives 2 steps, 25
			// pixels to the left gives -2, and the remaining 5 pixels stay pending.
			int steps = (int) ((event.getX() - lastX) / WheelConfig.STEP_PIXELS);
			if (steps != 0) {
				lastX += steps * WheelConfig.STEP_PIXELS;
				// In a disabled direction lastX still advances, so the drag is used up without a
				// report.
				if (dragEnabled[steps < 0 ? 1 : 2] && listener != null) {
					listener.onTuneWheelValueChanged(this, steps * WheelConfig.STEP_VALUE);
				}
				invalidate();
			}
		}
		// Claiming every event keeps the move events coming after the down.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float offset = lastX % WheelConfig.STEP_PIXELS;
		for (float x = offset; x < getWidth(); x += WheelConfig.STEP_PIXELS) {
			canvas.drawLine(x, getHeight() / 4f, x, getHeight() * 3 / 4f, paint);
		}
	}
}
