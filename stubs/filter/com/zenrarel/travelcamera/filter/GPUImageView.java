// Stand-in for the GL renderer's preview view: a plain View that draws its image through its filter on the CPU.
package com.zenrarel.travelcamera.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class GPUImageView extends View {

    private final GPUImage mGPUImage = new GPUImage();

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImage getGPUImage() {
        return mGPUImage;
    }

    public void setImage(Bitmap bitmap) {
        setImage(bitmap, false);
    }

    public void setImage(Bitmap bitmap, boolean recycle) {
        mGPUImage.getGPUImageRenderer().setImageBitmap(bitmap, recycle);
        invalidate();
    }

    public void setFilter(GPUImageToneCurveFilter filter) {
        mGPUImage.getGPUImageRenderer().setFilter(filter);
        invalidate();
    }

    public void requestRender() {
        invalidate();
    }

    /** The image is stretched over the whole view. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() > 0 && getHeight() > 0) {
            canvas.drawBitmap(mGPUImage.getGPUImageRenderer().draw(getWidth(), getHeight()), 0, 0, null);
        }
    }
}
