// Stand-in for the GL renderer: keeps its own copy of the image (as a texture would) and draws it through its filter on the CPU.
package com.zenrarel.travelcamera.filter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class GPUImageRenderer {

    private GPUImageToneCurveFilter mFilter;
    private Bitmap mImage;

    public GPUImageRenderer(GPUImageToneCurveFilter filter) {
        mFilter = filter;
    }

    void setFilter(GPUImageToneCurveFilter filter) {
        mFilter = filter;
    }

    /** recycle: the given bitmap is recycled once copied in. A null bitmap changes nothing. */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return;
        }
        mImage = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (recycle) {
            bitmap.recycle();
        }
    }

    public void deleteImage() {
        mImage = null;
    }

    /** A new mutable ARGB bitmap of that size: the image stretched over it, then filtered; blank with no image. */
    Bitmap draw(int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (mImage != null) {
            new Canvas(frame).drawBitmap(mImage, null, new Rect(0, 0, width, height),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            int[] pixels = new int[width * height];
            frame.getPixels(pixels, 0, width, 0, 0, width, height);
            mFilter.apply(pixels);
            frame.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        return frame;
    }
}
