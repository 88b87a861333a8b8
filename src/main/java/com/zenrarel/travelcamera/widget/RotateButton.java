/*
 * A button whose content is drawn rotated, animating toward a target angle at a fixed speed. While
 * the button is attached to a window, it listens for an orientation broadcast: 0 maps to 0° and
 * any other value maps to -90°, which is stored as 270. setDegree records the target, start point
 * and timing. onDraw moves the current angle forward from the elapsed time, keeps invalidating
 * until it reaches the target, and then rotates the canvas about the content centre before the
 * button draws itself.
 */
package com.zenrarel.travelcamera.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.util.LogUtils;

public class RotateButton extends Button {
    private static final String TAG = LogUtils.makeLogTag("RotateButton");

    // Rotation speed in degrees per second.
    private static final int ANIMATION_SPEED = 180;

    private BroadcastReceiver mRotateReceiver;
    private IntentFilter mRotateFilter;

    // The current degree of the RotateButton.
    private int mCurrentDegree = 0;
    // The start degree of the RotateButton in rotation animation.
    private int mStartDegree = 0;
    // The target degree of the RotateButton in rotation animation.
    private int mTargetDegree = 0;
    // Whether the current rotation animation runs clockwise.
    private boolean mClockwise = false;

    /**
     * Both times use the AnimationUtils clock; their difference is the length of the animation.
     */
    private long mAnimationStartTime = 0;
    private long mAnimationEndTime = 0;

    public RotateButton(Context context) {
        this(context, null);
    }

    public RotateButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mRotateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Config.ROTATEVIEW_RECEIVER.equals(action)) {
                    // The extra defaults to 0 when it is missing, so a broadcast without it turns
                    // the button upright.
                    int orientation = intent.getIntExtra(Config.ROTATEVIEW_ORIENTATION, 0);
                    if(orientation == 0){
                        setDegree(0);
                    }else {
                        setDegree(-90);
                    }
                }
            }
        };
        mRotateFilter = new IntentFilter();
        mRotateFilter.addAction(Config.ROTATEVIEW_RECEIVER);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on each attach. It pairs with the unregister in onDetachedFromWindow.
        getContext().registerReceiver(mRotateReceiver, mRotateFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(mRotateReceiver);
    }

    public void setDegree(int degree) {
        // Java's % keeps the sign of the dividend, so a negative remainder is raised by 360; for
        // example, -90 becomes 270.
        int targetDegree = degree >= 0 ? (degree % 360) : (degree % 360 + 360);
        // Repeating the current target does nothing, so repeated broadcasts do not restart the
        // animation.
        if (targetDegree != mTargetDegree) {
            mTargetDegree = targetDegree;
            // The animation starts from the angle currently shown, so retargeting mid-animation
            // continues without a jump.
            mStartDegree = mCurrentDegree;
            mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();

            // Rotate along the shorter way.
            int diff = mTargetDegree - mCurrentDegree;
            if (diff < 0) diff += 360;
            if (diff > 180) diff -= 360;
            mClockwise = diff >= 0;

            // The animation duration is proportional to the rotated angle.
            mAnimationEndTime = mAnimationStartTime + Math.abs(diff) * 1000 / ANIMATION_SPEED;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The view is skipped until it has a size, because the centre translation below depends on
        // it.
        if (w == 0 || h == 0) return;
        int saveCount = canvas.save();
        if (mCurrentDegree != mTargetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();
            if (time < mAnimationEndTime) {
                // Example: going from 0 counter-clockwise toward 270, 250 ms in, the step is
                // 180·250/1000 = 45. -45 normalises to 315.
                int deltaTime = (int)(time - mAnimationStartTime);
                int degreeStep = ANIMATION_SPEED * deltaTime / 1000;
                if (!mClockwise) degreeStep = -degreeStep;
                int degree = mStartDegree + degreeStep;
                degree = degree >= 0 ? (degree % 360) : (degree % 360 + 360);
                mCurrentDegree = degree;
                // Schedules the next frame; the animation ends only when the else branch snaps to
                // the target.
                invalidate();
            } else {
                // Once the time is up, snapping avoids stopping a few degrees short because of
                // integer rounding in the step.
                mCurrentDegree = mTargetDegree;
            }
        }

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();

        int width = getWidth() - left - right;
        int height = getHeight() - top - bottom;

        // Moves the origin to the padded content centre, rotates by the negative angle and shifts
        // back by half the full size, so super.onDraw paints rotated about that centre.
        // rotate(-270) equals a 90° turn.
        canvas.translate(width / 2 + left, height / 2 + top);
        canvas.rotate(-mCurrentDegree);
        canvas.translate(-w / 2, -h / 2);
        super.onDraw(canvas);
        // Restores the canvas state saved above, so the rotation does not affect later drawing.
        canvas.restoreToCount(saveCount);
    }
}
