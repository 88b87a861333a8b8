package com.zenrarel.travelcamera.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The watermark pager. Orientation 0 is portrait and 1 is landscape. In landscape the pages are
 * drawn turned 90 degrees clockwise, so a swipe along the phone's long side (vertical on the
 * screen) turns the page: the pager reads each touch with x and y swapped.
 */
public class DirectionalViewPager extends ViewPager {
	private static final Matrix SWAP_XY = new Matrix();
	static {
		SWAP_XY.setValues(new float[] { 0, 1, 0, 1, 0, 0, 0, 0, 1 });
	}

	private int mOrientation = 0;

	public DirectionalViewPager(Context context) {
		super(context);
	}

	public DirectionalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getOrientation() {
		return mOrientation;
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	/**
	 * Stops paging until the current touch ends (up or cancel clears it), so a child can drag.
	 */
	public void UnSwitch() {
		requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mOrientation != 1) {
			return super.onInterceptTouchEvent(ev);
		}
		MotionEvent swapped = swapXY(ev);
		boolean result = super.onInterceptTouchEvent(swapped);
		swapped.recycle();
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mOrientation != 1) {
			return super.onTouchEvent(ev);
		}
		MotionEvent swapped = swapXY(ev);
		boolean result = super.onTouchEvent(swapped);
		swapped.recycle();
		return result;
	}

	private MotionEvent swapXY(MotionEvent ev) {
		MotionEvent swapped = MotionEvent.obtain(ev);
		swapped.transform(SWAP_XY);
		return swapped;
	}
}
