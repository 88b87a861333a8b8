package com.zenrarel.travelcamera.gesture;

/**
 * One step of an animation of a BaseGestureView.
 */
public interface Animation {
    /**
     * Moves the view on by the time since the last step (milliseconds). Returns true while the
     * animation goes on.
     */
    boolean update(BaseGestureView view, long time);
}
