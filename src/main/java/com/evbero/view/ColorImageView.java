/*
 * Shows a colored disc behind a light bulb image, with the disc color set from three percentages.
 * setRGB scales each percentage to 0..255 and stores it. Each onDraw paints an oval in that color
 * at alpha 200 and centres the bulb bitmap over it. The handler only calls postInvalidate, as a
 * way to ask for a redraw.
 */
package com.evbero.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evbero.wifi.R;

public class ColorImageView extends ImageView {


    private int r = 0;
    private int g = 0;
    private int b = 0;
    private Paint paint = new Paint();


    public Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            postInvalidate();
        }
    };

    public ColorImageView(Context context) {
        super(context);
        initpaint();
    }

    public ColorImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initpaint();
    }

    public ColorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initpaint();
    }


    //输入为0到100的百分比，换算成0到255
    public void setRGB(int r, int g, int b) {
        // Example: 50 percent gives 0.5 * 255 = 127.5, which truncates to 127; 100 gives 255.
        // Nothing here clamps the input, so callers must keep it within 0..100.
        double doubleR =  (r/100.0) *255 ;
        double doubleG =  (g/100.0)*255 ;
        double doubleB =   (b/100.0)*255 ;
        this.r =(int)doubleR;
        this.g = (int)doubleG;
        this.b = (int)doubleB;
        // The parameters shadow the fields, so this logs the percentages, not the scaled values.
        System.out.println("r="+r+", g="+g+", b="+b);


        invalidate();
    }



    private void initpaint() {
        paint.setAntiAlias(true);
        paint.setARGB(0xff, 0, 0, 0);
        paint.setTextSize(30);
        paint.setStrokeWidth(5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();  //获取自定义控件的高度
        int width = getWidth(); //获取自定义控件的宽度
        paint.setAntiAlias(true);
        // Alpha 200 leaves the disc slightly see-through over whatever the ImageView drew first.
        paint.setARGB(200, r, g, b);
        paint.setStrokeWidth(5);
        // The oval's box is a height-by-height square centred horizontally. For width 300 and
        // height 200 it spans x 50 to 250, giving a circle. If the view is narrower than it is
        // tall, the left edge is negative and the circle is clipped at the sides.
        RectF rf2=new RectF((width-height)/2, 0, width-(width-height)/2, height);
        canvas.drawOval(rf2, paint);
        // The bulb is decoded on each draw and centred using its own pixel size.
        Bitmap bmp= BitmapFactory.decodeResource(this.getResources(), R.drawable.light_bulb_off);
        canvas.drawBitmap(bmp, width/2-bmp.getWidth()/2, height/2-bmp.getHeight()/2, paint);
    }

}
