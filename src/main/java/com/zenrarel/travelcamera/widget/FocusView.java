/*
 * Draws a focus image centred on a point set by setPosition. onDraw reads the bitmap of the
 * drawable given to setFocusImage, so that call must come before the first draw, and it records
 * the drawn size for the two getters.
 */
package com.zenrarel.travelcamera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View{
	private final String TAG = getClass().getCanonicalName();
	private float bitmap_x;
	private float bitmap_y;
	private float drawBitmap_w;
	private float drawBitmap_h;
	private Drawable mDrawable;
	
	public FocusView(Context context) {
		super(context);
	}
	
	public FocusView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public void setFocusImage(int drawable){
		mDrawable = getResources().getDrawable(drawable);
	}
	
	/**
	 * No redraw is requested here, so the caller must invalidate the view to show the new point.
	 */
	public void setPosition(float x, float y){
		bitmap_x = x;
		bitmap_y = y;
	}
	
	public float getDrawBitmapWidth(){
		return drawBitmap_w;
	}
	
	public float getDrawBitmapHeight(){
		return drawBitmap_h;
	}
	
	/**
	 * The cast requires the resource to be a bitmap drawable; a different drawable type throws
	 * ClassCastException.
	 */
	private Bitmap getFocusImage(){
	    BitmapDrawable bd = (BitmapDrawable) mDrawable;
	    return bd.getBitmap();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);
		Bitmap drawBitmap = getFocusImage();
		// Updated on every draw, so both getters return 0 until the view has been drawn once.
		drawBitmap_w = drawBitmap.getWidth();
		drawBitmap_h = drawBitmap.getHeight();
		// Offsets by half the bitmap size so the image centre lands on the point; a 60×60 bitmap
		// at (100, 200) is drawn from (70, 170).
		canvas.drawBitmap(drawBitmap, bitmap_x - drawBitmap_w / 2, bitmap_y - drawBitmap_h / 2, mPaint);
		super.onDraw(canvas);
	}
}
