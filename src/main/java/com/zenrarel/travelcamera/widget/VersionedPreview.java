/*
 * A view group that hosts a camera preview SurfaceView. newInstance picks a subclass by API level.
 * The surface, holder, camera, size lists and chosen sizes are static fields, so every instance
 * shares them, and the latest constructor or setCamera call replaces them. setCamera reads the
 * supported sizes and requests a layout. onMeasure then picks the largest 3:4 sizes. When the
 * surface is created, the camera gets the display and a frame callback. When the surface changes,
 * the preview is stopped, sizes and orientation are applied, and the preview is restarted. Each
 * frame invalidates the view.
 */
package com.zenrarel.travelcamera.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.zenrarel.travelcamera.util.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class VersionedPreview extends ViewGroup {
	private static final String TAG = LogUtils.makeLogTag("VersionedPreview");
	/**
	 * Static, so constructing a new instance replaces the surface and holder seen by every
	 * instance.
	 */
	private static SurfaceView mSurfaceView;
	private static SurfaceHolder mHolder;
	private static Camera.Size mPreviewSize = null;
	private static Camera.Size mPictureSize = null;
	private static List<Camera.Size> mSupportedPreviewSizes = null;
	private static List<Camera.Size> mSupportedPictureSizes = null;

	private static VersionedCamera mCamera;
	
	public VersionedPreview(Context context) {
		super(context);
	}

	/**
	 * Below Gingerbread, orientation is set through raw parameter keys; from Gingerbread on,
	 * setDisplayOrientation(90) is used instead.
	 */
	public static VersionedPreview newInstance(Context context) {
		VersionedPreview mVersionedPreview;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			mVersionedPreview = new FroyoDetected(context);
		} else {
			mVersionedPreview = new GingerbreadDetected(context);
		}
		return mVersionedPreview;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Sizes are chosen only after setCamera has filled the lists. get(0) is the largest 3:4
		// size, so at least one supported size of each kind must match 3:4, or get(0) throws.
		if (mSupportedPreviewSizes != null) {
			mPreviewSize = getOptimalSize(mSupportedPreviewSizes).get(0);
			mPictureSize = getOptimalSize(mSupportedPictureSizes).get(0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the first child is laid out, and only when the bounds changed.
		if (changed && getChildCount() > 0) {
			final View child = getChildAt(0);

			final int width = r - l;
			final int height = b - t;

			// The preview always fills the width with a 3:4 aspect ratio.
			int previewHeight = width * 4 / 3;

			// The child height comes from the width alone; a 720-pixel width gives 960, whatever
			// the available height is.
			child.layout(0, 0, width, previewHeight);
		}
	}
	
	/**
	 * Sets the camera shown by this preview.
	 */
	public abstract void setCamera(VersionedCamera camera);

	public Camera.Size getPreviewSize() {
		return mPreviewSize;
	}

	public Camera.Size getPictureSize() {
		return mPictureSize;
	}

	/**
	 * Keeps the sizes whose height/width ratio is within 0.001 of 0.75 and orders them largest
	 * pixel count first. For example, 1280×960 (0.75) is kept and 1920×1080 (0.5625) is dropped.
	 * Null input returns null, and input with no match returns an empty list. The list is
	 * re-sorted after each add, which ends in the same order as one final sort.
	 */
	private ArrayList<Camera.Size> getOptimalSize(List<Camera.Size> sizes) {
		final double ASPECT_TOLERANCE = 0.001;
		double targetRatio = 3.0 / 4.0;

		ArrayList<Camera.Size> optimalSize = null;
		if (sizes == null) {
			return null;
		} else {
			optimalSize = new ArrayList<Camera.Size>();
		}

		for (Camera.Size size : sizes) {
			double ratio = (double) size.height / size.width;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}

			// get largest size(Pixel)
			optimalSize.add(size);
			Comparator<Camera.Size> comp = new Comparator<Camera.Size>() {
				public int compare(Camera.Size a, Camera.Size b) {
					// 逆序
					return b.width * b.height - a.width * a.height;
				}
			};
			Collections.sort(optimalSize, comp);
		}
		return optimalSize;
	}

	private static class FroyoDetected extends VersionedPreview {
		private SurfaceHolder.Callback surfaceChange = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder surfaceholder) {
				if (mCamera != null) {
					try {
						// If attaching the display throws IOException, the exception is printed
						// and the frame callback is not set.
						mCamera.setPreviewDisplay(surfaceholder);
						mCamera.setPreviewCallback(previewFrame);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder surfaceholder) {
				if (mCamera != null) {
					// Stops the preview when the surface goes away, so frames are no longer pushed
					// to it.
					mCamera.stopPreview();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h) {
				if (mCamera != null) {
					Camera.Parameters parameters = (Camera.Parameters) mCamera.getParameters();
					
					// Uses the chosen sizes when onMeasure found them; otherwise, the surface's
					// own width and height are used for both the preview and the picture.
					if (mPreviewSize != null) {
						// 设置预览图尺寸
						parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
						// 设置图片尺寸
						parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
					}else{
						// 设置预览图尺寸
						parameters.setPreviewSize(w, h);
						// 设置图片尺寸
						parameters.setPictureSize(w, h);
					}
					
					// 兼容横屏和竖屏
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						// Orientation is passed as raw parameter keys; both branches set rotation
						// to 90, and they differ only in the orientation string.
						parameters.set("orientation", "portrait");
						parameters.set("rotation", 90);
					}
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
						parameters.set("orientation", "landscape");
						parameters.set("rotation", 90);
					}
					// The preview is stopped before new parameters are applied and restarted
					// after, because preview size changes require a stopped preview.
					mCamera.stopPreview();
					mCamera.setParameters(parameters);
					mCamera.startPreview();
				}
			}
		};

		private Camera.PreviewCallback previewFrame = new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera) {
				// Each preview frame triggers a redraw of this view group.
				FroyoDetected.this.invalidate();
			}
		};

		FroyoDetected(Context context) {
			super(context);
			// Replaces the shared static surface and holder, and adds the surface as the single
			// child that onLayout sizes.
			mSurfaceView = new SurfaceView(context);
			addView(mSurfaceView);
			mHolder = mSurfaceView.getHolder();
			mHolder.addCallback(surfaceChange);
			// Push buffers are required for camera preview on platform versions before API 11;
			// later versions ignore the setting.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void setCamera(VersionedCamera camera) {
			mCamera = camera;
			if (mCamera != null) {
				mSupportedPreviewSizes = ((Camera.Parameters) mCamera.getParameters()).getSupportedPreviewSizes();
				mSupportedPictureSizes = ((Camera.Parameters) mCamera.getParameters()).getSupportedPictureSizes();
				// The layout pass runs onMeasure, which turns the new size lists into chosen
				// sizes.
				requestLayout();
			}
		}
	}

	private static class GingerbreadDetected extends VersionedPreview {
		private SurfaceHolder.Callback surfaceChange = new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder surfaceholder) {
				if (mCamera != null) {
					try {
						mCamera.setPreviewDisplay(surfaceholder);
						mCamera.setPreviewCallback(previewFrame);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder surfaceholder) {
				if (mCamera != null) {
					mCamera.stopPreview();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h) {
				if (mCamera != null) {
					Camera.Parameters parameters = (Camera.Parameters) mCamera.getParameters();
					// A null check on parameters guards this path, which the other subclass's
					// surfaceChanged does not have.
					if (parameters != null) {
						if (mPreviewSize != null) {
							// 设置预览图尺寸
							parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
							// 设置图片尺寸
							parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
						}else{
							// 设置预览图尺寸
							parameters.setPreviewSize(w, h);
							// 设置图片尺寸
							parameters.setPictureSize(w, h);
						}
						mCamera.stopPreview();
						// Rotates the displayed preview by 90° whatever the configuration
						// orientation, and is applied while the preview is stopped.
						mCamera.setDisplayOrientation(90);
						mCamera.setParameters(parameters);
						mCamera.startPreview();
					}
				}
			}
		};

		private Camera.PreviewCallback previewFrame = new Camera.PreviewCallback() {
			public void onPreviewFrame(byte[] data, Camera camera) {
				GingerbreadDetected.this.invalidate();
			}
		};

		GingerbreadDetected(Context context) {
			super(context);
			mSurfaceView = new SurfaceView(context);
			// The surface becomes the only child, the one that onLayout sizes to 3:4.
			addView(mSurfaceView);
			mHolder = mSurfaceView.getHolder();
			mHolder.addCallback(surfaceChange);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void setCamera(VersionedCamera camera) {
			mCamera = camera;
			if (mCamera != null) {
				mSupportedPreviewSizes = ((Camera.Parameters) mCamera.getParameters()).getSupportedPreviewSizes();
				mSupportedPictureSizes = ((Camera.Parameters) mCamera.getParameters()).getSupportedPictureSizes();
				// Triggers a measure pass so that onMeasure picks sizes from the new lists before
				// the surface is configured.
				requestLayout();
			}
		}
	}
}
