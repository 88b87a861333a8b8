/*
 * Draws a watermark bitmap over the view, lets the user long-press and drag it, and sends taps on
 * two hotspots or elsewhere to a listener. draw() builds the bitmap and hotspot rectangles through
 * WatermarkViewHelper. rotate() turns the bitmap 90 degrees when the parent DirectionalViewPager
 * has orientation 1. The bitmap is placed from fractional coordinates kept in Watermark: leftV and
 * topV when vertical, leftH and topH when horizontal. A Mode field decides what onDraw does; touch
 * events and a rotate broadcast change it and call invalidate.
 */
package com.zenrarel.travelcamera.watermark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.view.MotionEvent;
import android.view.View;

import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.data.Watermark;
import com.zenrarel.travelcamera.data.WatermarkItemValue;
import com.zenrarel.travelcamera.util.LogUtils;
import com.zenrarel.travelcamera.widget.DirectionalViewPager;

import java.util.List;

public class WatermarkView extends View {

    private static final String TAG = LogUtils.makeLogTag("WatermarkView");

    private Watermark mWatermark;
    private boolean isHorizontal = false;
    private Mode mMode = Mode.DRAW;
    /**
     * Stays null until onDraw first runs draw(), so the first onDraw must be in DRAW or
     * DRAW_ROTATE mode.
     */
    private Bitmap mWatermarkBitmap;
    private WatermarkViewHelper mDrawUtils;

    private Matrix mRotateMatrix;
    /**
     * The drawing area is always taken as 3:4. For example, a width of 1080 gives a height of
     * 1440, whatever the view's real height is.
     */
    private float mScreenWidth;
    private float mScreenHeight;
    private Paint mPaint;
    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mRotateFilter;
    private int mWatermarkLeft;// - 水印和屏幕的相对位置
    private int mWatermarkTop;

    /**
     * The value -10086 means there is no previous move point yet, so the first dragWatermark call
     * of a drag only records the finger.
     */
    private float oldLastMoveX = -10086;
    private float oldLastMoveY = -10086;
    private long downMillis = 0;

    private Paint mFramePaint;
    WatermarkItemValue mLocationInfo = null;
    /**
     * These are upper limits for the fractional positions, which keep the bitmap inside the area.
     * draw() recomputes them.
     */
    private float mHorizontalMaxLeft;
    private float mHorizontalMaxTop;
    private float mVerticalMaxLeft;
    private float mVerticalMaxTop;

    /**
     * True while mWatermarkBitmap is the 90-degree rotated copy, so rotate() never turns it twice
     * in the same direction.
     */
    private boolean isRoate = false;
    /**
     * Each row is {left, right, top, bottom, editable} in view pixels, in the argument order
     * ensureClick expects. Row 1 is the edit-text hotspot and row 2 the location hotspot. onDraw
     * refills these rows every frame.
     */
    private int[][] mScreenXYS = new int[][]{
            new int[]{
                    0, 0, 0, 0, 0},
            new int[]{
                    0, 0, 0, 0, 0},
            new int[]{
                    0, 0, 0, 0, 0},};
    /**
     * These are the same rectangles, relative to the unrotated bitmap. draw() replaces them from
     * the helper.
     */
    private int[][] mWatermarkXYS = new int[][]{
            new int[]{
                    0, 0, 0, 0, 0},
            new int[]{
                    0, 0, 0, 0, 0},
            new int[]{
                    0, 0, 0, 0, 0}};

    private OnWatermarkListener mWatermarkListener;

    //水印视图的绘制与拖动模式
    public enum Mode {
        /**
         * DRAG_PRESS comes from a down inside the bitmap, DRAG_MOVE from moving after a 400 ms
         * hold, and DRAG_RELEASE from lifting during a drag. ROTATE comes from the broadcast. At
         * the end of onDraw, ROTATE and DRAG_RELEASE fall back to DRAW.
         */
        DRAW, ROTATE, DRAW_ROTATE, DRAG_PRESS, DRAG_MOVE, DRAG_RELEASE
    }

    public WatermarkView(Context context, Watermark watermark, int screenWidth) {
        super(context);
        mWatermark = watermark;
        mScreenWidth = screenWidth;
        mScreenHeight = mScreenWidth * 4 / 3;
        mPaint = new Paint();
        mFramePaint = new Paint();
        mFramePaint.setStyle(Paint.Style.STROKE);
        PathEffect pathEffect = new DashPathEffect(new float[] {
                2, 2, 2, 2
        }, 1);
        mFramePaint.setPathEffect(pathEffect);
        mFramePaint.setColor(Color.parseColor("#49d3ac"));
        // The broadcast only switches to ROTATE once a bitmap exists. onDraw then re-rotates the
        // existing bitmap without rebuilding it.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Config.ROTATEVIEW_RECEIVER.equals(intent.getAction()) && mWatermarkBitmap != null) {
                    mMode = Mode.ROTATE;
                    invalidate();
                }
            }
        };
        mRotateFilter = new IntentFilter();
        mRotateFilter.addAction(Config.ROTATEVIEW_RECEIVER);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on each attach and unregistered in onDetachedFromWindow.
        getContext().registerReceiver(mBroadcastReceiver, mRotateFilter);
    }

    /**
     * 绘制图像
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The parent is cast to DirectionalViewPager. Its tag, when set, supplies the location
        // info used by the next draw(), and orientation 1 counts as horizontal.
        if ( getParent() != null) {
        	if (((DirectionalViewPager) getParent()).getTag() != null) {	        	
				mLocationInfo = (WatermarkItemValue) ((DirectionalViewPager) getParent()).getTag();
			}
			isHorizontal = ((DirectionalViewPager) getParent()).getOrientation() == 1;
            //第一次自动调用绘图和旋转
            if (mMode == Mode.DRAW && isHorizontal) {
                mMode = Mode.DRAW_ROTATE;
            }
        }
        // The drag modes reuse the current bitmap. Only DRAW and DRAW_ROTATE rebuild it.
        if (mMode == Mode.DRAW) {
            draw();
        } else if (mMode == Mode.ROTATE) {
            rotate();
        } else if (mMode == Mode.DRAW_ROTATE) {
            draw();
            rotate();
        }
        if (isHorizontal) {
            // When horizontal, topH is measured from the right edge. With topH 0.1, width 1080 and
            // a rotated bitmap 200 wide, left = 972 - 200 = 772, so the bitmap's right edge sits
            // 108 px from the right.
            mWatermarkLeft = (int)((1 - mWatermark.topH)  * mScreenWidth) - mWatermarkBitmap.getWidth() ;
            mWatermarkTop = (int)(mWatermark.leftH * mScreenHeight);
        } else {
            mWatermarkLeft = (int)(mWatermark.leftV * mScreenWidth);
            mWatermarkTop =  (int)(mWatermark.topV * mScreenHeight);
        }
        canvas.drawBitmap(mWatermarkBitmap, mWatermarkLeft, mWatermarkTop, mPaint);
        //显示边框
        if (mMode == Mode.DRAG_PRESS || mMode == Mode.DRAG_MOVE) {
            canvas.drawRect(mWatermarkLeft, mWatermarkTop, mWatermarkLeft + mWatermarkBitmap.getWidth(), mWatermarkTop
                    + mWatermarkBitmap.getHeight(), mFramePaint);
        }
        // When horizontal, rectangles are first mapped onto the rotated bitmap, then shifted to
        // the bitmap's on-screen position.
        int len = mWatermarkXYS.length;
        for (int i = 0; i < len; i++) {
            if (isHorizontal) {
                mScreenXYS[i] = calculateScreenXY(calculateWatermarkXY(mWatermarkXYS[i]), mWatermarkLeft, mWatermarkTop);
            } else {
                mScreenXYS[i] = calculateScreenXY(mWatermarkXYS[i], mWatermarkLeft, mWatermarkTop);
            }
        }

        if (mMode == Mode.ROTATE || mMode == Mode.DRAG_RELEASE) {
            mMode = Mode.DRAW;
        }
    }

    /**
     * Builds a new, unrotated bitmap, so isRoate is reset. The horizontal limits swap width and
     * height because that bitmap will be rotated. For a 300x100 bitmap at 1080x1440,
     * mVerticalMaxLeft = 1 - 300/1080 ≈ 0.72 and mHorizontalMaxLeft = 1 - 100/1080 ≈ 0.91.
     */
    public void draw() {
        mDrawUtils = new WatermarkViewHelper(getContext(), (int)mScreenWidth, mWatermark, mLocationInfo);
        mWatermarkBitmap = mDrawUtils.drawBitmap(null);
        mWatermarkXYS = mDrawUtils.getXYS();
        isRoate = false;
        mHorizontalMaxLeft = 1 - mWatermarkBitmap.getHeight() / mScreenWidth;
        mHorizontalMaxTop = 1 - mWatermarkBitmap.getWidth() / mScreenHeight;
        mVerticalMaxLeft = 1 - mWatermarkBitmap.getWidth() / mScreenWidth;
        mVerticalMaxTop = 1 - mWatermarkBitmap.getHeight() / mScreenHeight;
    }

    //判断图片当前是否为旋转方式，进行矩阵旋转还原
    public void rotate() {
        // The matrix is reused between calls. If the bitmap's rotation already matches
        // isHorizontal, nothing changes.
        if (mRotateMatrix == null) {
            mRotateMatrix = new Matrix();
        } else {
            mRotateMatrix.reset();
        }
        if (isRoate && !isHorizontal) {
            mRotateMatrix.postRotate(-90);
            mWatermarkBitmap = Bitmap.createBitmap(mWatermarkBitmap, 0, 0, mWatermarkBitmap.getWidth(),
                    mWatermarkBitmap.getHeight(), mRotateMatrix, true);
            isRoate = false;
        } else if (!isRoate && isHorizontal) {
            mRotateMatrix.postRotate(90);
            mWatermarkBitmap = Bitmap.createBitmap(mWatermarkBitmap, 0, 0, mWatermarkBitmap.getWidth(),
                    mWatermarkBitmap.getHeight(), mRotateMatrix, true);
            isRoate = true;
        }

    }

    /**
     * Maps an unrotated rectangle onto the bitmap after a 90-degree turn. It must run after
     * rotate(), since the rotated width equals the original height H. For example, with H = 100, a
     * rectangle with left 10, right 50, top 5 and bottom 20 becomes left 80, right 95, top 10 and
     * bottom 50.
     */
    public int[] calculateWatermarkXY(int[] temp) {
        int[] xy = new int[5];
        int verticalHeight = mWatermarkBitmap.getWidth();
        xy[0] =  verticalHeight - temp[3];
        xy[2] =  temp[0];
        xy[1] = verticalHeight - temp[2];
        xy[3] =  temp[1];
        xy[4] = temp[4];
        return xy;

    }

    public int[] calculateScreenXY(int[] temp, int left, int top) {
        return new int[]{
                temp[0] + left, temp[1] + left, temp[2] + top, temp[3] + top, temp[4]
        };
    }

    /**
     * An editable value of 0 turns the hotspot off. Every edge counts as inside.
     */
    public boolean ensureClick(int editable, int x, int y, int left, int right, int top, int bottom) {
        if (editable != 0 && x >= left && x <= right) {
            if (y >= top && y <= bottom) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before the first draw there is nothing to hit, and the event is still consumed.
        if (mWatermarkBitmap == null) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downMillis = System.currentTimeMillis();
            // A down outside the bitmap leaves the mode as it is, so a later up is handled as a
            // tap.
            if (ensureClick(1, (int)x, (int)y, mWatermarkLeft, mWatermarkLeft + mWatermarkBitmap.getWidth(),
                    mWatermarkTop, mWatermarkTop + mWatermarkBitmap.getHeight())) {
                mMode = Mode.DRAG_PRESS;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A drag starts only when the finger is still on the bitmap more than 400 ms after the
            // down. Then the parent's UnSwitch is called and the bitmap is drawn at alpha 75 of
            // 255.
            if (mMode == Mode.DRAG_MOVE) {
                dragWatermark(x, y);
                invalidate();
            } else if (mMode == Mode.DRAG_PRESS && ensureClick(1, (int)x, (int)y, mWatermarkLeft,
                    mWatermarkLeft + mWatermarkBitmap.getWidth(), mWatermarkTop,
                    mWatermarkTop + mWatermarkBitmap.getHeight())
                    && (System.currentTimeMillis() - downMillis) > 400) {
                ((DirectionalViewPager) getParent()).UnSwitch();
                mMode = Mode.DRAG_MOVE;
                mPaint.setAlpha(75);
                invalidate();

            }
        } else {
            // Every other action, not just ACTION_UP, ends a drag. A new Paint restores full
            // opacity, and the sentinels are reset for the next drag.
            if (mMode == Mode.DRAG_MOVE) {
                mMode = Mode.DRAG_RELEASE;
                oldLastMoveX = -10086;
                oldLastMoveY = -10086;
                mPaint = new Paint();
                invalidate();
            } else {
                // Only ACTION_UP is tested against the hotspots. Any other action here, such as a
                // cancel, also reaches toFocus.
                mMode = Mode.DRAW;
                if (event.getAction() == MotionEvent.ACTION_UP
                        && ensureClick(mScreenXYS[1][4], (int)x, (int)y, mScreenXYS[1][0], mScreenXYS[1][1],
                                mScreenXYS[1][2], mScreenXYS[1][3])) {
                    if (mWatermarkListener != null) {
                        mWatermarkListener.toEditeText(mDrawUtils.getTotalText(), mDrawUtils.getTotalLength());
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        && ensureClick(mScreenXYS[2][4], (int)x, (int)y, mScreenXYS[2][0], mScreenXYS[2][1],
                                mScreenXYS[2][2], mScreenXYS[2][3])) {
                    if (mWatermarkListener != null) {
                        mWatermarkListener.toChangeLocation();
                    }
                } else {
                    if (mWatermarkListener != null) {
                        mWatermarkListener.toFocus(x, y);
                    }
                }
            }
        }
        
        return true;
    }

    /**
     * Each move adds the finger's change divided by the area size to the position, then clamps it
     * between 0 and the max from draw(). When vertical, a 54 px move right at width 1080 raises
     * leftV by 0.05. When horizontal, moving right lowers topH because topH is measured from the
     * right edge.
     */
    public void dragWatermark(float x, float y) {
        float moveX;
        float moveY;
        if (oldLastMoveX == -10086 && oldLastMoveY == -10086) {
            oldLastMoveX = x;
            oldLastMoveY = y;
            return;
        } else {
            moveX = x - oldLastMoveX;
            moveY = y - oldLastMoveY;
            if (isHorizontal) {
                mWatermark.topH -= (moveX / mScreenWidth);
                mWatermark.leftH += (moveY / mScreenHeight);
                mWatermark.topH = mWatermark.topH < 0 ? 0 : mWatermark.topH;
                mWatermark.topH = mWatermark.topH >  mHorizontalMaxLeft ? mHorizontalMaxLeft : mWatermark.topH;
                mWatermark.leftH = mWatermark.leftH < 0 ? 0 : mWatermark.leftH;
                mWatermark.leftH = mWatermark.leftH > mHorizontalMaxTop ? mHorizontalMaxTop : mWatermark.leftH;
            } else {
                mWatermark.leftV += (moveX / mScreenWidth);
                mWatermark.topV += (moveY / mScreenHeight);
                mWatermark.leftV = mWatermark.leftV < 0 ? 0 : mWatermark.leftV;
                mWatermark.leftV = mWatermark.leftV > mVerticalMaxLeft ? mVerticalMaxLeft : mWatermark.leftV;
                mWatermark.topV = mWatermark.topV < 0 ? 0 : mWatermark.topV;
                mWatermark.topV = mWatermark.topV > mVerticalMaxTop ? mVerticalMaxTop : mWatermark.topV;
            }
            oldLastMoveX = x;
            oldLastMoveY = y;
        }
    }

    /**
     * toChangeIcon is not called from this view.
     */
    public interface OnWatermarkListener {
        public void toChangeIcon(String icon, List<String> icons);

        public void toEditeText(String editableText, int editableTextLen);

        public void toChangeLocation();

        public void toFocus(float x, float y);
    }

    public void setWatermarkListener(OnWatermarkListener watermarkListener) {
        mWatermarkListener = watermarkListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Matches the registerReceiver in onAttachedToWindow. After the bitmap is recycled and set
        // to null, onTouchEvent ignores touches.
        getContext().unregisterReceiver(mBroadcastReceiver);
        if (mWatermarkBitmap != null && !mWatermarkBitmap.isRecycled()) {
            mWatermarkBitmap.recycle();
            mWatermarkBitmap = null;
        }
    }
}
