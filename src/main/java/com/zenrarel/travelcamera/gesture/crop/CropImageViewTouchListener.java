package com.zenrarel.travelcamera.gesture.crop;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * One finger moves the picture of a CropImageView, two fingers scale it between the min and max
 * scale, and a tap without a move is a click. The picture always covers the crop frame (the full
 * width, from showTop, of the frame height), and the view's dot is kept at half the scaled
 * picture's size less half the frame's, from which getCroppedImage cuts the frame's region.
 */
public class CropImageViewTouchListener implements View.OnTouchListener {
    private final CropImageView view;
    private final int displayWidth;
    private final float showTop;
    private final float frameHeight;
    private final int touchSlop;
    private float fitScaleHorizontal = 1.0f;
    private float fitScaleVertical = 1.0f;
    private float minScale;
    private float maxScale;
    private int canvasWidth;
    private int canvasHeight;
    private View.OnClickListener onClickListener;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean moved;
    private boolean pinching;
    private float startDistance;
    private float startScale;

    public CropImageViewTouchListener(CropImageView view, int displayWidth, int displayHeight, float showTop) {
        this.view = view;
        this.displayWidth = displayWidth;
        this.showTop = showTop;
        // The frame is centred vertically, so it leaves showTop above and below.
        this.frameHeight = displayHeight - 2 * showTop;
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        updateDot();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                pinching = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinching = true;
                    moved = true;
                    startDistance = distance(event);
                    startScale = view.getScale();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching) {
                    if (event.getPointerCount() >= 2 && startDistance > 0) {
                        scaleTo(startScale * distance(event) / startDistance,
                                (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    }
                } else {
                    float x = event.getX();
                    float y = event.getY();
                    if (!moved && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                        moved = true;
                    }
                    if (moved) {
                        moveTo(view.getImageX() + x - lastX, view.getImageY() + y - lastY);
                        lastX = x;
                        lastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 2) {
                    // The finger left behind goes on moving the picture from where it is.
                    pinching = false;
                    int rest = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(rest);
                    lastY = event.getY(rest);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && onClickListener != null) {
                    onClickListener.onClick(view);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Scales about the focus point, within the min and max scale and never below the scale at
     * which the picture still covers the frame.
     */
    private void scaleTo(float scale, float focusX, float focusY) {
        float cover = Math.max(displayWidth / (float) view.getImageWidth(), frameHeight / view.getImageHeight());
        scale = Math.max(Math.max(minScale, cover), Math.min(scale, maxScale));
        float ratio = scale / view.getScale();
        float x = focusX + (view.getImageX() - focusX) * ratio;
        float y = focusY + (view.getImageY() - focusY) * ratio;
        view.setScale(scale);
        updateDot();
        moveTo(x, y);
    }

    /**
     * Puts the picture's centre at (x, y), stopped where an edge of the picture would enter the
     * frame, and redraws.
     */
    private void moveTo(float x, float y) {
        float halfWidth = view.getImageWidth() * view.getScale() / 2;
        float halfHeight = view.getImageHeight() * view.getScale() / 2;
        x = Math.max(displayWidth - halfWidth, Math.min(halfWidth, x));
        y = Math.max(showTop + frameHeight - halfHeight, Math.min(showTop + halfHeight, y));
        view.setPosition(x, y);
        view.redraw();
    }

    private void updateDot() {
        float scale = view.getScale();
        view.setDot((view.getImageWidth() * scale - displayWidth) / 2, (view.getImageHeight() * scale - frameHeight) / 2);
    }

    public void setFitScaleHorizontal(float fitScaleHorizontal) {
        this.fitScaleHorizontal = fitScaleHorizontal;
    }

    public void setFitScaleVertical(float fitScaleVertical) {
        this.fitScaleVertical = fitScaleVertical;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public void setCanvasHeight(int canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
