package com.zenrarel.travelcamera.gesture;

/**
 * A view whose image is moved and scaled by gestures and animations: the image centre is drawn at
 * (getImageX(), getImageY()) scaled by getScale().
 */
public interface BaseGestureView {
    /**
     * Waits up to timeout milliseconds for a draw; true when one happened.
     */
    boolean waitForDraw(long timeout) throws InterruptedException;

    void redraw();

    float getScale();

    float getImageX();

    float getImageY();

    float getCenterX();

    float getCenterY();
}
