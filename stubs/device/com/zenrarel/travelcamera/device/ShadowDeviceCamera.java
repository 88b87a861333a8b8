// Stands in for the camera hardware under Robolectric: a shadow of android.hardware.Camera.
package com.zenrarel.travelcamera.device;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * A back camera 0 and a front camera 1. Focusing succeeds, and a picture hands its JPEG callback
 * the bytes given to setPicture; both answer on the main looper, as the hardware answers later,
 * and not after release. Registered in robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static byte[] picture = new byte[0];

    @RealObject
    private Camera realCamera;

    /**
     * Sets the JPEG that every takePicture hands over (it stays until set again).
     */
    public static void setPicture(byte[] jpeg) {
        picture = jpeg;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        if (cameraId == 1) {
            info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 270;
        } else {
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
        }
    }

    @Implementation
    protected void autoFocus(Camera.AutoFocusCallback callback) {
        super.autoFocus(callback);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Skipped when cancelled, already answered or released meanwhile.
                if (hasRequestedAutoFocus() && !isReleased()) {
                    invokeAutoFocusCallback(true, realCamera);
                }
            }
        });
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        final byte[] data = picture;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isReleased()) {
                    return;
                }
                if (shutter != null) {
                    shutter.onShutter();
                }
                // No raw buffer was added, so the raw callback gets null, as on a device.
                if (raw != null) {
                    raw.onPictureTaken(null, realCamera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, realCamera);
                }
            }
        });
    }
}
