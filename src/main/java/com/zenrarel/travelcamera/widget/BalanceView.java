/*
 * Draws a level indicator: a fixed white horizontal line and a red line through the same centre,
 * tilted by an angle in degrees. Both onMeasure and setDegree feed the stored angle to
 * calculateEndpoints, so the red line follows both size changes and angle changes.
 */
package com.zenrarel.travelcamera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class BalanceView extends View {

	private Paint mBalancePaint;
	private Paint mDynamicPaint;
	private float startX;
	private float startY;
	private float endX;
	private float endY;
	private float displaySide;
	private float center;
	/**
	 * Kept so that onMeasure can recompute the endpoints after a size change, not only when the
	 * angle changes.
	 */
	private float degree;
	
	public BalanceView(Context context) {
		super(context);
		initPaint();
	}

	public BalanceView(Context context, AttributeSet attr){
		super(context, attr);
		initPaint();
	}
	
	public BalanceView(Context context, AttributeSet attr, int defStyle){
		super(context, attr, defStyle);
		initPaint();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		displaySide = MeasureSpec.getSize(widthMeasureSpec);
		center = displaySide / 2;
		calculateEndpoints(degree);
	}

	public void initPaint() {
		mBalancePaint = new Paint();
		mBalancePaint.setStyle(Paint.Style.STROKE);
		mBalancePaint.setStrokeWidth(2);
		mBalancePaint.setAntiAlias(true);
		mBalancePaint.setColor(Color.WHITE);

		mDynamicPaint = new Paint();
		mDynamicPaint.setStyle(Paint.Style.STROKE);
		mDynamicPaint.setStrokeWidth(2);
		mDynamicPaint.setAntiAlias(true);
		mDynamicPaint.setColor(Color.RED);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.drawLine(startX, startY, endX, endY, mDynamicPaint);
		// The y coordinate is half the measured width, not half the height, so the line sits at
		// the centre only when the view is square.
		canvas.drawLine(0, center, displaySide, center, mBalancePaint);
		canvas.restore();
	}

	/**
	 * The angle is in degrees and kept for the next measure. Endpoints are recomputed and the view
	 * redrawn.
	 */
	public void setDegree(float degree) {
		this.degree = degree;
		calculateEndpoints(degree);
		invalidate();
	}
	
	/**
	 * Places the endpoints at distance center on either side of (center, center), at (90 - degree)
	 * degrees from the vertical. For degree 0, sin(90°)·c = c and cos(90°)·c ≈ 0, so the line runs
	 * from (2c, c) to (0, c) and overlaps the white line. For degree 90, the line becomes
	 * vertical.
	 */
	private void calculateEndpoints(float degree){
		float sinX = (float) (Math.sin(((90 - degree) * Math.PI / 180)) * center);
		float cosY = (float) (Math.cos(((90 - degree) * Math.PI / 180)) * center);
		startX = center + sinX;
		startY = center + cosY;
		endX = center - sinX;
		endY = center - cosY;
	}
}
