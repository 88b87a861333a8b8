// Stand-in for the GL renderer's front object: holds the renderer of a GPUImageView.
package com.zenrarel.travelcamera.filter;

public class GPUImage {

    private final GPUImageRenderer mRenderer = new GPUImageRenderer(new GPUImageToneCurveFilter());

    public void deleteImage() {
        mRenderer.deleteImage();
    }

    public GPUImageRenderer getGPUImageRenderer() {
        return mRenderer;
    }
}
