// Stand-in for the GL renderer's offscreen buffer: renders a renderer's image at a fixed size on the CPU.
package com.zenrarel.travelcamera.filter;

import android.graphics.Bitmap;

public class PixelBuffer {

    private final int mWidth;
    private final int mHeight;
    private GPUImageRenderer mRenderer;

    public PixelBuffer(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setRenderer(GPUImageRenderer renderer) {
        mRenderer = renderer;
    }

    /** A new mutable ARGB bitmap of the buffer's size with the renderer's image drawn through its filter. */
    public Bitmap getBitmap() {
        return mRenderer.draw(mWidth, mHeight);
    }

    public void destroy() {
        mRenderer = null;
    }
}
