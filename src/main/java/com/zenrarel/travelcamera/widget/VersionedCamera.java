package com.zenrarel.travelcamera.widget;

import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Wraps one opened android.hardware.Camera. The autofocus result and the bytes of a taken JPEG
 * go to the OnCameraStatusListener.
 */
public class VersionedCamera {
	private final Camera mCamera;
	private OnCameraStatusListener mListener;

	private VersionedCamera(Camera camera) {
		mCamera = camera;
	}

	/**
	 * Opens the camera with that id (before Gingerbread, the only camera). Throws a
	 * RuntimeException when the camera can't be opened.
	 */
	public static VersionedCamera newInstance(int cameraId) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			return new VersionedCamera(Camera.open());
		}
		return new VersionedCamera(Camera.open(cameraId));
	}

	/**
	 * Returns the Camera.Parameters.
	 */
	public Object getParameters() {
		return mCamera.getParameters();
	}

	public void setParameters(Object parameters) {
		mCamera.setParameters((Camera.Parameters) parameters);
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		mCamera.setPreviewDisplay(holder);
	}

	public void setPreviewCallback(Camera.PreviewCallback callback) {
		mCamera.setPreviewCallback(callback);
	}

	public void setDisplayOrientation(int degrees) {
		mCamera.setDisplayOrientation(degrees);
	}

	public void startPreview() {
		mCamera.startPreview();
	}

	public void stopPreview() {
		mCamera.stopPreview();
	}

	public void release() {
		mCamera.release();
	}

	public void setOnCameraStatusListener(OnCameraStatusListener listener) {
		mListener = listener;
	}

	/**
	 * Starts a focus; its result goes to onAutoFocus.
	 */
	public void tackOnAutoFocus() {
		mCamera.autoFocus(new Camera.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				mListener.onAutoFocus(success);
			}
		});
	}

	/**
	 * Takes a picture; its JPEG bytes go to onCameraStopped.
	 */
	public void takePicture() {
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				mListener.onCameraStopped(data);
			}
		});
	}
}
