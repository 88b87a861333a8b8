/*
 * Shows a picture behind a fixed crop frame, lets touches pan and zoom it through a
 * CropImageViewTouchListener, and cuts the framed part out as a bitmap of the requested output
 * size. The output size comes from layout attributes or setActualCropSize, and calculateFrame
 * derives the frame's height and top from it each time the view is measured. Loading an image
 * clears the layout flag and fits the scale; setupCanvas then centres the image and builds a fresh
 * touch listener with its scale bounds. onDraw translates the canvas to the image centre (x, y)
 * and scales by scaleAdjust, and getCroppedImage uses those same values with the dot offset to map
 * the frame back into bitmap pixels.
 */
package com.zenrarel.travelcamera.gesture.crop;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenrarel.travelcamera.gesture.Animation;
import com.zenrarel.travelcamera.gesture.Animator;
import com.zenrarel.travelcamera.gesture.BaseGestureView;
import com.zenrarel.travelcamera.util.BitmapUtils;

import java.io.InputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CropImageView extends View implements BaseGestureView {
    public final static String LOCAL_NS = "http://schemas.polites.com/android";
    /**
     * Starts with no permits; onDraw adds one after a drawn frame and waitForDraw takes it, so a
     * waiter wakes only once a frame has been drawn after layout.
     */
    private final Semaphore drawLock = new Semaphore(0);
    private View.OnTouchListener customOnTouchListener;
    private Drawable drawable;
    /**
     * Point the canvas is translated to in onDraw; because the drawable's bounds are centred on
     * the origin, this is where the image centre lands in view coordinates.
     */
    private float x = 0;
    private float y = 0;
    /**
     * True once setupCanvas has fitted the current drawable; cleared whenever a new drawable or
     * crop size needs a refit.
     */
    private boolean layout = false;
    /**
     * Current display scale, used by onDraw and getCroppedImage; it starts at the fitted scale
     * minScale when a drawable is set.
     */
    private float scaleAdjust = 1.0f;
    /**
     * Relative zoom limit: the touch listener receives maxScale times scaleAdjust as its absolute
     * maximum.
     */
    private float maxScale = 5.0f;
    private float minScale = 1.0f;
    private float fitScaleHorizontal = 1.0f;
    private float fitScaleVertical = 1.0f;
    private Animator animator;
    private float centerX;
    private float centerY;
    private boolean recycle = false;
    private int alpha = 255;
    private ColorFilter colorFilter;
    private int displayWidth;
    private int displayHeight;
    /**
     * Half the image's intrinsic width and height, rounded; used to centre the drawable's bounds
     * on the origin.
     */
    private int hWidth;
    private int hHeight;
    private int imageOrientation;
    private View.OnClickListener onClickListener;
    /**
     * Output size in pixels of the cropped bitmap; its ratio also sets the frame's shape.
     */
    private int actualCropWidth;
    private int actualCropHeight;
    /**
     * Offset set through setDot and consumed by getCroppedImage when it locates the crop
     * rectangle.
     */
    private float dotX;
    private float dotY;
    /**
     * Frame height and its top edge in view pixels, recomputed by calculateFrame.
     */
    private float showHeight;
    private float showTop;
    private Paint mBorderPaint;
    private Paint mBackgroundPaint;

    public CropImageView(Context context) {
        super(context);
        this.initPaints();
        this.initImage();
    }

    public CropImageView(Context context, AttributeSet set, int defaultStyle) {
        this(context, set);
    }

    /**
     * Reads the output size, zoom limit and recycle flag from attributes in LOCAL_NS; each size
     * defaults to -1 so a missing attribute can be told apart from a non-positive value, and both
     * cases throw.
     */
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initPaints();
        actualCropWidth = attrs.getAttributeIntValue(LOCAL_NS, "out-width", -1);
        actualCropHeight = attrs.getAttributeIntValue(LOCAL_NS, "out-height", -1);
        if (actualCropWidth == -1) {
            throw new IllegalArgumentException("'gesture-image:out-width'\u00a0attribute\u00a0should\u00a0be\u00a0defined" + "\u00a0Validates resource references inside Android XML files");
        }
        if (actualCropWidth <= 0) {
            throw new IllegalArgumentException("'gesture-image:out-width'\u00a0value Must be greater than zero ");
        }
        if (actualCropHeight == -1) {
            throw new IllegalArgumentException("'gesture-image:out-height'\u00a0attribute\u00a0should\u00a0be\u00a0defined" + "\u00a0Validates resource references inside Android XML files");
        }
        if (actualCropHeight <= 0) {
            throw new IllegalArgumentException("'gesture-image:out-height'\u00a0value Must be greater than zero ");
        }
        this.setActualCropSize(actualCropWidth, actualCropHeight);
        this.setMaxScale(attrs.getAttributeFloatValue(LOCAL_NS, "max-scale", this.maxScale));
        this.setRecycle(attrs.getAttributeBooleanValue(LOCAL_NS, "recycle", this.recycle));
        // drawable is still null here, so initImage only requests layout and a redraw.
        this.initImage();
    }

    public void initPaints() {
        // The border stroke is 2dp converted to pixels for the current screen density.
        float lineThicknessPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        mBorderPaint = new Paint();
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStrokeWidth(lineThicknessPx);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(Color.parseColor("#B0000000"));
    }

    /**
     * With an image, the side that is fixed by orientation comes from the measure spec, and the
     * other side follows the image ratio when the layout asks for wrap_content. Example in
     * portrait: width 1080 and a 2000x1500 image give height round(1080 * 0.75) = 810.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (drawable != null) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.displayHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (this.getLayoutParams().width == LinearLayout.LayoutParams.WRAP_CONTENT) {
                    float ratio = (float) getImageWidth() / (float) getImageHeight();
                    displayWidth = Math.round(displayHeight * ratio);
                } else {
                    displayWidth = MeasureSpec.getSize(widthMeasureSpec);
                }
            } else {
                this.displayWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (this.getLayoutParams().height == LinearLayout.LayoutParams.WRAP_CONTENT) {
                    float ratio = (float) getImageHeight() / (float) getImageWidth();
                    displayHeight = Math.round(displayWidth * ratio);
                } else {
                    displayHeight = MeasureSpec.getSize(heightMeasureSpec);
                }
            }
        } else {
            this.displayHeight = MeasureSpec.getSize(heightMeasureSpec);
            this.displayWidth = MeasureSpec.getSize(widthMeasureSpec);
        }
        // The frame depends on the display size just computed, so it is recalculated before the
        // dimensions are reported.
        calculateFrame();
        this.setMeasuredDimension(displayWidth, displayHeight);
    }

    // The crop frame spans the full width with the output aspect ratio and is centred vertically.
    public void calculateFrame() {
        // Example: display 1080x1920 and output 600x400 give showHeight 1080 * 400 / 600 = 720 and
        // showTop (1920 - 720) / 2 = 600.
        showHeight = displayWidth * actualCropHeight / (float) actualCropWidth;
        showTop = (displayHeight - showHeight) / 2;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // setupCanvas itself does nothing once layout is true, so this only fits a drawable that
        // has not been fitted yet.
        if (changed || !layout) {
            this.setupCanvas(displayWidth, displayHeight);
        }
    }

    /**
     * Builds a new touch listener each time it runs and installs a wrapper through
     * super.setOnTouchListener, because this class's own setOnTouchListener only stores the
     * caller's listener.
     */
    public void initCropImageViewTouchListener() {
        this.mCropImageViewTouchListener = new CropImageViewTouchListener(this, displayWidth, displayHeight, showTop);
        this.mCropImageViewTouchListener.setFitScaleHorizontal(fitScaleHorizontal);
        this.mCropImageViewTouchListener.setFitScaleVertical(fitScaleVertical);
        // The lower zoom bound is minScale times the fit scale of the axis the image is fitted to;
        // the upper bound is maxScale relative to the current scale.
        if (isPortrait()) {
            this.mCropImageViewTouchListener.setMinScale(minScale * fitScaleVertical);
        } else {
            this.mCropImageViewTouchListener.setMinScale(minScale * fitScaleHorizontal);
        }
        this.mCropImageViewTouchListener.setMaxScale(maxScale * scaleAdjust);
        this.mCropImageViewTouchListener.setCanvasWidth(this.displayWidth);
        this.mCropImageViewTouchListener.setCanvasHeight(this.displayHeight);
        this.mCropImageViewTouchListener.setOnClickListener(onClickListener);
        // Centring the bounds on the origin makes the translation to (x, y) in onDraw place the
        // image centre there.
        drawable.setBounds(-this.hWidth, -this.hHeight, this.hWidth, this.hHeight);
        super.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (customOnTouchListener != null) {
                    customOnTouchListener.onTouch(v, event);
                }
                // The caller's listener sees the event first but its return value is ignored; only
                // the crop listener decides whether the event is consumed.
                return mCropImageViewTouchListener.onTouch(v, event);
            }
        });
    }

    private CropImageViewTouchListener mCropImageViewTouchListener;

    /**
     * Runs once per drawable: the layout flag is set last, so a later call is skipped until
     * setImageDrawable or resetActualCropSize clears it.
     */
    protected void setupCanvas(int measuredWidth, int measuredHeight) {
        if (drawable != null && !layout) {
            int imageWidth = getImageWidth();
            int imageHeight = getImageHeight();
            hWidth = Math.round((float) imageWidth / 2);
            hHeight = Math.round((float) imageHeight / 2);
            // Padding is removed so the fit scale and the starting centre refer to the drawable
            // area.
            int canvasWidth = measuredWidth - (getPaddingLeft() + getPaddingRight());
            int canvasHeight = measuredHeight - (getPaddingTop() + getPaddingBottom());
            this.computeCropScale(imageWidth, imageHeight, canvasWidth);
            centerX = canvasWidth / 2f;
            centerY = canvasHeight / 2f;
            // The image starts centred, which puts it centred in the vertically centred frame.
            x = centerX;
            y = centerY;
            initCropImageViewTouchListener();
            layout = true;
        }
    }

    /**
     * Fitting to width when isPortrait is true, else to the frame height. Example: canvas width
     * 1080 and a 1500-wide image give fitScaleVertical 0.72; frame height 720 and a 1000-high
     * image give fitScaleHorizontal 0.72.
     */
    protected void computeCropScale(int imageWidth, int imageHeight, int measuredWidth) {
        if (isPortrait()) {
            fitScaleVertical = ((float) measuredWidth / (float) imageWidth);
        } else {
            fitScaleHorizontal = (showHeight / (float) imageHeight);
        }
    }

    /**
     * Only a BitmapDrawable can be recycled; any other drawable type, or none, counts as not
     * recycled.
     */
    protected boolean isRecycled() {
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                return bitmap.isRecycled();
            }
        }
        return false;
    }

    /**
     * Recycles the shown bitmap only when the recycle flag is set; the drawable reference itself
     * is kept.
     */
    protected void recycle() {
        if (recycle && drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layout) {
            // A recycled bitmap is skipped so drawing it does not fail, but the frame overlay
            // below is still painted.
            if (drawable != null && !this.isRecycled()) {
                canvas.save();
                float adjustedScale = scaleAdjust;
                canvas.translate(x, y);
                if (adjustedScale != 1.0f) {
                    canvas.scale(adjustedScale, adjustedScale);
                }
                drawable.draw(canvas);
                canvas.restore();
            }
            // Keeps at most one permit available, however many frames are drawn before someone
            // waits.
            if (drawLock.availablePermits() <= 0) {
                drawLock.release();
            }
        }
        // The dimmed bands above and below and the border are drawn after the image so they cover
        // it, and they are drawn even before layout.
        canvas.drawRect(0, 0, displayWidth, showTop, mBackgroundPaint);
        canvas.drawRect(0, showTop + showHeight, displayWidth, displayHeight, mBackgroundPaint);
        canvas.drawRect(0, showTop, displayWidth, showTop + showHeight, mBorderPaint);
    }

    @Override
    public boolean waitForDraw(long timeout) throws InterruptedException {
        // Takes the permit left by onDraw; returns false if no frame is drawn within the timeout
        // in milliseconds.
        return drawLock.tryAcquire(timeout, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onAttachedToWindow() {
        // A new animator is created and started on every attach and finished on detach; before
        // attach, animationStart and animationStop do nothing.
        this.animator = new Animator(this, "CropImageViewAnimator");
        this.animator.start();
        super.onAttachedToWindow();
    }

    public void animationStart(Animation animation) {
        if (this.animator != null) {
            this.animator.play(animation);
        }
    }

    public void animationStop() {
        if (this.animator != null) {
            this.animator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.finish();
        }
        // With recycling enabled the bitmap is released and the drawable dropped, so a new image
        // must be set after re-attaching.
        if (recycle && drawable != null) {
            if (!this.isRecycled()) {
                this.recycle();
                drawable = null;
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * Refits the scale to the frame and reapplies the stored alpha and color filter. Example:
     * frame height 720 and a 1440-high image in landscape fit give minScale and scaleAdjust 0.5.
     */
    protected void initImage() {
        if (drawable != null) {
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            if (isPortrait()) {
                minScale = (float) displayWidth / (float) width;
            } else {
                minScale = showHeight / (float) height;
            }
            scaleAdjust = minScale;
            drawable.setAlpha(alpha);
            drawable.setFilterBitmap(true);
            if (colorFilter != null) {
                drawable.setColorFilter(colorFilter);
            }
        }
        // While not laid out, a layout pass is requested so onLayout can run setupCanvas.
        if (!layout) {
            this.requestLayout();
            this.redraw();
        }
    }

    public void setImageURI(Uri mUri) {
        // Content URIs are decoded twice: first only for bounds to pick a sample size against the
        // frame, then for real, because the first read consumes the stream, which is therefore
        // closed and reopened.
        if ("content".equals(mUri.getScheme())) {
            try {
                String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                Cursor cur = getContext().getContentResolver().query(mUri, orientationColumn, null, null, null);
                if (cur != null && cur.moveToFirst()) {
                    // The media store orientation column gives the rotation in degrees that is
                    // applied after decoding.
                    imageOrientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                }
                InputStream in = null;
                Bitmap bmp = null;
                try {
                    in = getContext().getContentResolver().openInputStream(mUri);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(in, null, options);
                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, displayWidth, (int) showHeight);
                    options.inJustDecodeBounds = false;
                    if (in != null) {
                        in.close();
                    }
                    in = getContext().getContentResolver().openInputStream(mUri);
                    bmp = BitmapFactory.decodeStream(in, null, options);
                    if (imageOrientation != 0) {
                        bmp = rotateBitmap(bmp, imageOrientation);
                    }
                    float bw = bmp.getWidth();
                    float bh = bmp.getHeight();
                    // Upscale so the bitmap covers the crop frame in either orientation.
                    float scale = 1.0f;
                    if (bw < displayWidth) {
                        scale = displayWidth / bw;
                    }
                    if (bh < showHeight && scale < showHeight / bh) {
                        scale = showHeight / bh;
                    }
                    if (bw < showHeight && scale < showHeight / bw) {
                        scale = showHeight / bw;
                    }
                    if (bh < displayWidth && scale < displayWidth / bh) {
                        scale = displayWidth / bh;
                    }
                    if (scale > 1.0f) {
                        bmp = Bitmap.createScaledBitmap(bmp, (int) (bw * scale), (int) (bh * scale), false);
                    }
                    this.setImageDrawable(new BitmapDrawable(this.getResources(), bmp));
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (cur != null) {
                        cur.close();
                    }
                    if (bmp != null && bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            } catch (Exception e) {
                // Any failure while querying or decoding is logged and leaves drawable unchanged,
                // so the check below reports it.
                Log.w("CropImageView", "Unable to open content: " + mUri, e);
            }
        } else {
            // Other schemes are read as a file path; a null drawable from here goes through the
            // null branch of setImageDrawable.
            this.setImageDrawable(Drawable.createFromPath(mUri.getPath()));
        }
        if (drawable == null) {
            Toast.makeText(getContext(), "图片无法加载...", 1000).show();
            Log.e("CropImageView", "resolveUri failed on bad bitmap uri: " + mUri);
        }
    }

    public void setImageBitmap(Bitmap image) {
        this.setImageDrawable(new BitmapDrawable(getResources(), image));

    }

    /**
     * Only swaps the drawable: position, scale, bounds, layout flag and touch listener stay as
     * they were, and no redraw is requested.
     */
    public void resetImageBitmap(Bitmap image) {
        drawable = new BitmapDrawable(getResources(), image);
    }

    /**
     * A null drawable only requests layout; a real one stops any animation, fits the scale to the
     * frame with the current display size, and rebuilds the canvas and touch listener at once.
     */
    private void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            this.drawable = drawable;
            this.initImage();
        } else {
            this.drawable = drawable;
            this.animationStop();
            layout = false;
            if (isPortrait()) {
                minScale = (float) displayWidth / (float) (drawable.getIntrinsicWidth());
                scaleAdjust = minScale;
            } else {
                minScale = showHeight / (float) (drawable.getIntrinsicHeight());
                scaleAdjust = minScale;
            }
            this.setupCanvas(displayWidth, displayHeight);
            this.redraw();
        }
    }

    /**
     * Width and height shown on screen: the intrinsic size times the current scale, rounded.
     */
    public int getScaledWidth() {
        return Math.round(getImageWidth() * getScale());
    }

    public int getScaledHeight() {
        return Math.round(getImageHeight() * getScale());
    }

    /**
     * Both sizes are 0 without a drawable, which callers such as isPortrait rely on.
     */
    public int getImageWidth() {
        return drawable != null ? drawable.getIntrinsicWidth() : 0;
    }

    public int getImageHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : 0;
    }

    public void moveBy(float x, float y) {
        this.x += x;
        this.y += y;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public void redraw() {
        this.postInvalidate();
    }

    /**
     * Also updates a listener that already exists, using the current scale as the base. Example:
     * maxScale 5 and scaleAdjust 0.5 give an absolute maximum of 2.5.
     */
    public void setMaxScale(float max) {
        maxScale = max;
        if (mCropImageViewTouchListener != null) {
            mCropImageViewTouchListener.setMaxScale(scaleAdjust * maxScale);
        }
    }

    /**
     * Only the displayed and cropped scale changes; the touch listener's bounds keep their values.
     */
    public void setScale(float scale) {
        this.scaleAdjust = scale;
    }

    @Override
    public float getScale() {
        return scaleAdjust;
    }

    @Override
    public float getImageX() {
        return x;
    }

    @Override
    public float getImageY() {
        return y;
    }

    public boolean isRecycle() {
        return recycle;
    }

    public void setRecycle(boolean recycle) {
        this.recycle = recycle;
    }

    /**
     * Picks the smaller of the rounded height and width ratios, then raises it until the decoded
     * pixel count is at most twice the requested area. Example: 3000x4000 against 1080x720 gives
     * ratios 3 and 6, so 3, and 12,000,000 / 9 = 1,333,333 stays under 1,555,200.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

    /**
     * Rotates about the bitmap centre; when a new bitmap results, the input is recycled, so
     * callers must use only the returned one. On OutOfMemoryError the input is returned unrotated.
     */
    public Bitmap rotateBitmap(Bitmap b, int degrees) {
        if (degrees != 0 && b != null) {
            Matrix m = new Matrix();
            if (degrees != 0) {
                m.postRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);
            }
            try {
                Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (b != rotated) {
                    b.recycle();
                    b = rotated;
                }
                System.gc();
            } catch (OutOfMemoryError ex) {
                Log.e("xl", "rotate----------------error:OutOfMemoryError");
            }
        }
        return b;
    }

    /**
     * Needs a BitmapDrawable, since the cast throws for any other type; the rotated bitmap then
     * goes through setImageBitmap, which refits and recentres it.
     */
    public void rotation() {
        if (drawable != null) {
            this.animationStop();
            setImageBitmap(rotateBitmap(((BitmapDrawable) drawable).getBitmap(), 90));
        }
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * Alpha and color filter are stored so initImage can apply them to a later drawable.
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    public void setColorFilter(ColorFilter cf) {
        colorFilter = cf;
        if (drawable != null) {
            drawable.setColorFilter(cf);
        }
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        customOnTouchListener = l;
    }

    @Override
    public float getCenterX() {
        return centerX;
    }

    @Override
    public float getCenterY() {
        return centerY;
    }

    // True when the image is fitted to the frame width, false when fitted to the frame height.
    public boolean isPortrait() {
        // A square image gives true only for a frame wider than tall. A taller or wider image gives
        // true when its aspect ratio is at most the frame's. Example: image 3:4 and frame 1:1 give
        // true, and image 6:5 and frame 4:3 give true.
        boolean result = false;
        // With no drawable both sizes are 0, so this branch is taken and only the frame ratio
        // decides.
        if (this.getImageHeight() == this.getImageWidth()) {
            if (actualCropWidth / (float) (actualCropHeight) > 1) {
                result = true;
            }
        } else {
            if (this.getImageWidth() < this.getImageHeight()) {
                if (this.getImageWidth() / (float) (this.getImageHeight()) <= actualCropWidth / (float) (actualCropHeight)) {
                    result = true;
                }
            } else {
                result = this.getImageWidth() / (float) (this.getImageHeight()) <= actualCropWidth / (float) (actualCropHeight);
            }
        }
        return result;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Stored so a listener built later gets it too, and forwarded to the current one.
        onClickListener = l;
        if (mCropImageViewTouchListener != null) {
            mCropImageViewTouchListener.setOnClickListener(l);
        }
    }

    /**
     * Validates the new size, recomputes the frame from the current display size without a new
     * measure pass, and refits any drawable at once.
     */
    public void resetActualCropSize(int actualCropWidth, int actualCropHeight) {
        if (this.actualCropHeight == 0 || this.actualCropHeight == 0) {
            throw new IllegalAccessError("The invoker method must first before calling" + " setActualCropSize(int,int) method");
        }
        if (actualCropWidth <= 0 || actualCropHeight <= 0) {
            throw new IllegalArgumentException("actualCropWidth/actualCropHeight Must be greater than zero ");
        }
        this.setActualCropSize(actualCropWidth, actualCropHeight);
        if (drawable != null) {
            this.animationStop();
            layout = false;
            if (isPortrait()) {
                minScale = (float) displayWidth / (float) (drawable.getIntrinsicWidth());
                scaleAdjust = minScale;
            } else {
                minScale = showHeight / (float) (drawable.getIntrinsicHeight());
                scaleAdjust = minScale;
            }
            this.setupCanvas(displayWidth, displayHeight);
        }
        this.redraw();
    }

    /**
     * Recomputes the frame immediately, so displayWidth and displayHeight should already hold the
     * measured size for the result to match the screen.
     */
    public void setActualCropSize(int actualCropWidth, int actualCropHeight) {
        this.actualCropWidth = actualCropWidth;
        this.actualCropHeight = actualCropHeight;
        this.calculateFrame();
    }

    public void setDot(float x, float y) {
        this.dotX = x;
        this.dotY = y;
    }

    public Bitmap getCroppedImage() {
        if (actualCropHeight == 0 || actualCropHeight == 0) {
            throw new IllegalAccessError("The invoker method must first before calling" + " setActualCropSize(int,int) method");
        }
        Bitmap finalBitmap = null;
        try {
            // Shifts the dot by how far the image centre sits from the frame centre (displayWidth
            // / 2, showTop + showHeight / 2); dividing by scaleAdjust below turns view pixels into
            // bitmap pixels.
            float cropX = dotX - (x - displayWidth / 2f);
            float cropY = dotY - (y - showTop - showHeight / 2);
            // The source rectangle covers the whole frame in bitmap pixels. Example: frame
            // 1080x720 at scale 0.5 reads 2160x1440 bitmap pixels, which are then scaled to the
            // output size.
            Bitmap croppedBitmap = Bitmap.createBitmap(((BitmapDrawable) drawable).getBitmap(), (int) (cropX / scaleAdjust), (int) (cropY / scaleAdjust), (int) (displayWidth / scaleAdjust), (int) (showHeight / scaleAdjust));
            finalBitmap = Bitmap.createScaledBitmap(croppedBitmap, actualCropWidth, actualCropHeight, false);
            if (croppedBitmap != null && croppedBitmap.isRecycled()) {
                croppedBitmap.recycle();
                System.gc();
            }
            // With recycling enabled the shown bitmap is released after cropping; onDraw then
            // skips the image and draws only the frame.
            this.recycle();
        } catch (Exception e) {
            Log.e("xl", "getCroppedImage-----------------" + e.getMessage());
        }
        return finalBitmap;
    }
}
