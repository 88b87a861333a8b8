/*
 * Runs the camera screen. It opens a hardware camera preview, or imports a photo from the gallery
 * through a crop screen, then shows the picture on a GPU view with selectable tone-curve filters
 * under a pager of watermark views. Saving composes the final JPEG, records it in the database and
 * opens the share screen. A first shutter tap focuses and captures, and onCameraStopped hands the
 * bytes to setPreviewPhoto, whose LoadPictureTask fills mOriginalBitmap and switches the controls
 * to review mode. A second tap (isConfirmed) starts SavePictureTask, which waits for that bitmap,
 * while isLocked spans capture to the end of loading and blocks the album, foot print and save
 * actions. A location fix triggers a nearby-places request whose results fill the location list
 * and, through changeLocation, the pager tag that the save reads, and the orientation listener
 * reduces device rotation to portrait or landscape for the controls and a broadcast.
 */
package com.zenrarel.travelcamera.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;
import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.data.Photo;
import com.zenrarel.travelcamera.data.Watermark;
import com.zenrarel.travelcamera.data.WatermarkItemValue;
import com.zenrarel.travelcamera.db.ClientDBHelper;
import com.zenrarel.travelcamera.filter.GPUImage;
import com.zenrarel.travelcamera.filter.GPUImageRenderer;
import com.zenrarel.travelcamera.filter.GPUImageToneCurveFilter;
import com.zenrarel.travelcamera.filter.GPUImageView;
import com.zenrarel.travelcamera.filter.PixelBuffer;
import com.zenrarel.travelcamera.network.AsyncBuilder;
import com.zenrarel.travelcamera.network.AsyncCallback;
import com.zenrarel.travelcamera.network.AsyncError;
import com.zenrarel.travelcamera.network.AsyncHttpRequest;
import com.zenrarel.travelcamera.network.HttpResponse;
import com.zenrarel.travelcamera.util.AnimationUtils;
import com.zenrarel.travelcamera.util.AsyncTask;
import com.zenrarel.travelcamera.util.BitmapUtils;
import com.zenrarel.travelcamera.util.FootPrintUtils;
import com.zenrarel.travelcamera.util.LocationHelper;
import com.zenrarel.travelcamera.util.LogUtils;
import com.zenrarel.travelcamera.util.UIUtils;
import com.zenrarel.travelcamera.watermark.WatermarkView;
import com.zenrarel.travelcamera.watermark.WatermarkViewHelper;
import com.zenrarel.travelcamera.widget.DirectionalViewPager;
import com.zenrarel.travelcamera.widget.FocusView;
import com.zenrarel.travelcamera.widget.OnCameraStatusListener;
import com.zenrarel.travelcamera.widget.OnFocusListener;
import com.zenrarel.travelcamera.widget.VersionedCamera;
import com.zenrarel.travelcamera.widget.VersionedPreview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the listener interfaces itself, so the camera, focus view, location helper, location
 * list, root layout and watermark pager all call back into this one object.
 */
public class CameraActivity extends BaseActivity implements
		View.OnClickListener, //
		OnCameraStatusListener, //
		OnFocusListener, //
		LocationHelper.OnLocationInfoListener, //
		AdapterView.OnItemClickListener, //
		ViewTreeObserver.OnGlobalLayoutListener, //
		ViewPager.OnPageChangeListener {

	private static final String TAG = LogUtils.makeLogTag("CameraActivity");

	/**
	 * When fewer cameras than this are reported, resetCameraStatus disables the switch-camera
	 * button.
	 */
	private static final int CAMERA_NUMBER_SUM_MAX = 2;
	private static final String LAST_IS_FLASH = "last_is_flash";
	private static final String LAST_CAMERA_ID = "last_camera_id";
	/**
	 * Preference key for the server timestamp saved after a successful watermark update; the next
	 * updateWatermark sends it back.
	 */
	private static final String LAST_UPDATE_WATERMARK_TIME = "last_update_watermark_time";
	private static final String CONTENT_FILE_TYPE = "image/*";
	/**
	 * Request code for CropPhotoActivity, whose result carries the "cropUri" and
	 * "rotateOrientation" extras.
	 */
	public static final int REQUEST_IMAGE_CROP_CODE = 1;
	/**
	 * Request code for the gallery pick; the picked Uri is handed on to the crop screen.
	 */
	private static final int REQUEST_IMAGE_CODE = 0;
	/**
	 * Preview width divided by height; init derives mPreviewHeight from it, so a 1080-pixel-wide
	 * screen gives 1080 / 0.75 = 1440.
	 */
	private static final float ASPECT_RATIO = 0.75f;

	/**
	 * Size of the saved picture in portrait; loaded pictures are scaled to these sizes, and
	 * onPostExecute records the two swapped for landscape.
	 */
	private static final int PICTURE_WIDTH = 1200;
	private static final int PICTURE_HEIGHT = 1600;

	/**
	 * Set on return from the crop screen so the onResume that follows keeps the imported photo
	 * instead of reopening the camera; onResume clears it again.
	 */
	private boolean isFromDisk = false;
	/**
	 * Result of the last autofocus; when true the shutter takes the picture at once instead of
	 * focusing first.
	 */
	private boolean isFocusSuccess = false;
	/**
	 * Set while the shutter waits on autofocus, so onAutoFocus takes the picture once focusing
	 * ends.
	 */
	private boolean isNowTaking = false;
	private boolean isFlash;
	/**
	 * True once a picture has been handed to setPreviewPhoto; from then on the shutter saves
	 * instead of capturing, the album button retakes and taps no longer focus.
	 */
	private boolean isConfirmed = false;
	/**
	 * True while the GPU filter view, not the live camera, fills the preview; onResume then
	 * re-binds the image and filter instead of reopening the camera.
	 */
	private boolean isFilterPreview = false;
	/**
	 * Index of the open camera, persisted under LAST_CAMERA_ID; index 0 gets flash and
	 * tap-to-focus, and index 1 ignores focus taps and rotates its pictures the other way.
	 */
	private int mCameraId;
	/**
	 * View id of the chosen filter menu item, 0 before any choice; SavePictureTask skips GPU
	 * rendering when it equals filter_menu_1.
	 */
	private int mLastFilterId = 0;
	/**
	 * Screen size in pixels, read once in init.
	 */
	private int mScreenWidth, mScreenHeight;
	/**
	 * mPreviewHeight is the 3:4 preview height, and mBottomBarMinHeight becomes the bottom bar
	 * height set in initView.
	 */
	private int mPreviewHeight, mBottomBarMinHeight;
	/**
	 * Index in mCurrentWatermarks of the page shown; onPageSelected keeps it, and the save and
	 * text-edit paths read it.
	 */
	private int mPagerSelectIndex;
	/**
	 * Posts the delayed main-thread steps that follow loading and saving.
	 */
	private final Handler sHandler = new Handler();

	private OrientationEventListener mOrientationListener;
	/**
	 * Last rounded orientation accepted by the listener; only a change re-lays out the controls.
	 */
	private int mLastOrientation;

	/**
	 * Refreshed in every onResume; when it is false, the shutter, album and foot print actions
	 * show a toast and stop.
	 */
	private boolean hasExternalStorage = true;
	private VersionedCamera mVersionCamera;
	private VersionedPreview mPreview;
	private GPUImageView mFilterPreview;
	private Button mFilter;
	private Button mWatermark;
	private SharedPreferences mSharedPreferences;
	/**
	 * Tone-curve filter of the chosen menu item, shown on the preview and reused by
	 * SavePictureTask for the full-size render.
	 */
	private GPUImageToneCurveFilter mCurrentFilter;
	/**
	 * Picture under review, written by LoadPictureTask; SavePictureTask polls until it is
	 * non-null, and retakePicture and onResume recycle it.
	 */
	private Bitmap mOriginalBitmap;
	private Button mFromDiskBtn;
	private Button mFootPrintBtn;
	private RelativeLayout mBottomLayoutBar;
	private LinearLayout mTopLayoutBar;
	private ImageButton mCameraIdBtn;
	private ImageButton mFlashBtn;
	private ImageButton mSettingBtn;
	private FrameLayout mPreviewContainer;
	private LinearLayout mFilterMenu;
	private RelativeLayout mGuideLayout;
	private ImageView mTakePicture;
	private FocusView mFocusView;
	/**
	 * Saving progress overlays for portrait and landscape; only one is shown, chosen from the
	 * pager orientation.
	 */
	private View mSavePictureProgressV;
	private View mSavePictureProgressH;
	// Holds the icon download's target, which the image loader keeps only weakly.
	private Target mIconTarget;

	/**
	 * Watermarks of the selected column; the pager adapter counts and builds its pages from it, so
	 * it must be replaced before a new adapter is set.
	 */
	private List<Watermark> mCurrentWatermarks = new ArrayList<Watermark>();
	/**
	 * Highlighted column view; its tag is the column key into mAllWatermarks and mWatermarkSelect.
	 */
	private View mSelectWatermarkMenu;
	private ClientDBHelper mDBHelper;
	/**
	 * Watermark lists per column key, "1" to "7", loaded from the database in initWatermark and
	 * written back when the column changes.
	 */
	private Map<String, List<Watermark>> mAllWatermarks;
	private LinearLayout mWatermarkMenu;
	private DirectionalViewPager mWatermarkPager;
	/**
	 * Page index last shown in each column, restored when the user returns to that column.
	 */
	private Map<String, Integer> mWatermarkSelect;

	/**
	 * Text edit bar that onGlobalLayout shows above the soft keyboard and hides when the keyboard
	 * closes.
	 */
	private View mWatermarkEditView;

	private View mRootView;

	// Last measured height of the window area not visible (soft keyboard)
	private int oldHeight = -1;

	private EditText editText;
	/**
	 * Shows the "length/limit" counter; its tag holds the limit that the confirm button cuts the
	 * text to.
	 */
	private TextView hintText;
	private ImageView clearText;
	private TextView confirmText;
	// The counter's watcher for the text being edited; each edit replaces it.
	private TextWatcher mTextWatcher;

	/**
	 * Current layout of the top controls, kept by setRotateView and read when the flash icon
	 * changes.
	 */
	private boolean isPortrait = true;

	/**
	 * Set when the shutter starts a capture and cleared when LoadPictureTask finishes; while it is
	 * set, the album, foot print, save and back-to-retake actions do nothing.
	 */
	public boolean isLocked = false;
	public boolean isLoading = false;

	/**
	 * Moves the settings button and the top bar, and swaps the icons between portrait and
	 * landscape variants; in landscape the bar turns vertical and sits above the bottom bar. It
	 * records isPortrait even when called before initView has found the buttons, and in that case
	 * returns without touching any view.
	 */
	private void setRotateView(boolean portrait) {
		isPortrait = portrait;
		if (null == mSettingBtn) {
			return;
		}
		int rotateMargin1 = getResources().getDimensionPixelOffset(
				R.dimen.rotate_margin_1);
		int rotateMargin2 = getResources().getDimensionPixelOffset(
				R.dimen.rotate_margin_2);

		RelativeLayout.LayoutParams btnSettingsLP = (RelativeLayout.LayoutParams) mSettingBtn
				.getLayoutParams();

		RelativeLayout.LayoutParams layoutBarLP = (RelativeLayout.LayoutParams) mTopLayoutBar
				.getLayoutParams();
		LinearLayout.LayoutParams btnSwitchCameraLP = (LinearLayout.LayoutParams) mCameraIdBtn
				.getLayoutParams();

		// Both layouts use the same settings background; only its image and position change.
		mSettingBtn.setBackgroundResource(R.drawable.camera_setting_btn_ground);
		// Portrait: bar across the top, switch-camera button spaced to the left, plain icons.
		if (isPortrait) {
			btnSettingsLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			btnSettingsLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			btnSettingsLP.rightMargin = 0;
			btnSettingsLP.leftMargin = rotateMargin1;

			mTopLayoutBar.setOrientation(LinearLayout.HORIZONTAL);
			layoutBarLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			layoutBarLP.addRule(RelativeLayout.ABOVE, 0);

			layoutBarLP.topMargin = rotateMargin1;
			layoutBarLP.bottomMargin = 0;

			btnSwitchCameraLP.leftMargin = rotateMargin2;
			btnSwitchCameraLP.topMargin = 0;

			mSettingBtn.setImageResource(R.drawable.camera_setting_mark);
			mTopLayoutBar.setOrientation(LinearLayout.HORIZONTAL);
			mCameraIdBtn.setImageResource(R.drawable.camera_change);
			mCameraIdBtn
					.setBackgroundResource(R.drawable.btn_camera_change);
			// The flash icon shows the current isFlash value in the matching orientation.
			if (isFlash) {
				mFlashBtn.setImageResource(R.drawable.flashlight_on);
			} else {
				mFlashBtn.setImageResource(R.drawable.flashlight_off);
			}
			mFlashBtn.setBackgroundResource(R.drawable.btn_camera_flashlight);
		} else {
			// Landscape: settings button at the right edge, bar stacked vertically above the
			// bottom bar, "_x" icons.
			btnSettingsLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			btnSettingsLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			btnSettingsLP.rightMargin = rotateMargin1;
			btnSettingsLP.leftMargin = 0;

			mTopLayoutBar.setOrientation(LinearLayout.VERTICAL);

			layoutBarLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			layoutBarLP.addRule(RelativeLayout.ABOVE, R.id.bottom_layout_bar);

			layoutBarLP.rightMargin = rotateMargin1;
			layoutBarLP.bottomMargin = rotateMargin1;
			layoutBarLP.topMargin = 0;

			btnSwitchCameraLP.leftMargin = 0;
			btnSwitchCameraLP.topMargin = rotateMargin2;

			mSettingBtn.setImageResource(R.drawable.camera_setting_mark_x);
			mTopLayoutBar.setOrientation(LinearLayout.VERTICAL);
			mCameraIdBtn.setImageResource(R.drawable.camera_change_x);
			mCameraIdBtn
					.setBackgroundResource(R.drawable.btn_camera_change_x);
			if (isFlash) {
				mFlashBtn.setImageResource(R.drawable.flashlight_on_x);
			} else {
				mFlashBtn.setImageResource(R.drawable.flashlight_off_x);
			}
			mFlashBtn
					.setBackgroundResource(R.drawable.btn_camera_flashlight_x);
		}
	}

	/**
	 * Snaps an angle to the nearest multiple of 90, with boundaries at 45, 135, 225 and 315. So 44
	 * gives 0, 45 gives 90, 134 gives 90, 135 gives 180, and 315 to 359 wrap back to 0.
	 */
	public int roundOrientation(int orientationInput) {
		int orientation = orientationInput;
		// An unknown orientation is treated as 0.
		if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
			orientation = 0;
		}

		// Folds angles of 360 or more back into range, since the listener passes its reading plus
		// 90; 400 becomes 40 and then rounds to 0.
		orientation = orientation % 360;
		int retVal = 0;
		if (orientation < (0 * 90) + 45) {
			retVal = 0;
		} else if (orientation < (1 * 90) + 45) {
			retVal = 90;
		} else if (orientation < (2 * 90) + 45) {
			retVal = 180;
		} else if (orientation < (3 * 90) + 45) {
			retVal = 270;
		} else {
			retVal = 0;
		}

		return retVal;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Turns device rotation into one of two layouts and re-lays out the controls only when
		// that result changes.
		mOrientationListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int orientation) {
				// Shifting by 90 makes an upright device (0) round to 90, which means portrait,
				// and a device turned to 270 round to 360, i.e. 0, which means landscape. Readings
				// near 90 and 180 round to 180 and 270 and fail the check below.
				int newOrientation = roundOrientation(orientation + 90);
				if (newOrientation != mLastOrientation && newOrientation <= 90) {
					mLastOrientation = newOrientation;

					// Same code as the "rotateOrientation" extra: 0 means portrait and 1 means
					// landscape, matching setRotateView(orientationCode == 0).
					int orientationCode = 1;
					if (newOrientation == 90) {
						orientationCode = 0;
					}
					// Before initWatermark has run there is no pager, so only the controls are
					// rotated and no broadcast goes out.
					if (null != mWatermarkPager) {
						mWatermarkPager
								.setOrientation(orientationCode);
						Intent rotateOrientation = new Intent(
								Config.ROTATEVIEW_RECEIVER);
						rotateOrientation.putExtra(Config.ROTATEVIEW_ORIENTATION,
								orientationCode);
						CameraActivity.this.sendBroadcast(rotateOrientation);
					}
					setRotateView(orientationCode == 0);
				}
			}

		};
		// Enabled here and again by resetCameraPreview and retakePicture; capture and review mode
		// disable it so the layout stays fixed.
		mOrientationListener.enable();
		// Keeps the display on while the camera screen is in front.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_camera);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A fixed default timestamp is used until a successful update has stored the server's own.
		long lastUpdateTime = mSharedPreferences.getLong(
				LAST_UPDATE_WATERMARK_TIME, 1385538792l);

		// Starts the watermark update before the views exist; its callbacks touch only the
		// preferences and the database.
		updateWatermark(lastUpdateTime);

		// init must run first, since it computes the screen and preview sizes that the later init
		// steps use for layout.
		init();
		initView();
		initLocation();
		initWatermark();
	}

	/**
	 * Creates the location helper, reads the screen size and the saved camera and flash settings,
	 * and sizes the preview and bottom bar. For a 1080 x 1920 screen the preview is 1440 high, and
	 * the bottom bar takes the 480 left below it unless the taking_bar_min_height dimension is
	 * larger.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@SuppressWarnings("deprecation")
	private void init() {
		mLocationHelper = new LocationHelper(this);
		mLocationHelper.setOnLocationInfoListener(this);
		Display display = getWindowManager().getDefaultDisplay();
		// Display.getSize needs API 13; older devices use the deprecated width and height getters.
		if (UIUtils.hasHoneycombMR2()) {
			Point outSize = new Point();
			display.getSize(outSize);
			mScreenWidth = outSize.x;
			mScreenHeight = outSize.y;
		} else {
			mScreenWidth = display.getWidth();
			mScreenHeight = display.getHeight();
		}

		mCameraId = mSharedPreferences.getInt(LAST_CAMERA_ID, 0);
		isFlash = mSharedPreferences.getBoolean(LAST_IS_FLASH, false);
		mPreviewHeight = (int) (mScreenWidth / ASPECT_RATIO);
		mBottomBarMinHeight = getResources().getDimensionPixelOffset(
				R.dimen.taking_bar_min_height);
		// abs keeps the result positive on screens shorter than the preview, where the difference
		// would be negative.
		mBottomBarMinHeight = Math.abs(mScreenHeight
				- mPreviewHeight) > mBottomBarMinHeight ? Math.abs(mScreenHeight
				- mPreviewHeight)
				: mBottomBarMinHeight;
	}

	/**
	 * Finds the controls, wires the filter and watermark menus and the camera buttons, places the
	 * first-run guide relative to the preview and fixes the bottom bar height.
	 */
	public void initView() {
		mSavePictureProgressV = findViewById(R.id.saveing_ver);
		mSavePictureProgressH = findViewById(R.id.saveing_hor);
		// Setting a listener, even null, makes the overlays clickable, so while shown they swallow
		// taps meant for the controls beneath.
		mSavePictureProgressV.setOnClickListener(null);
		mSavePictureProgressH.setOnClickListener(null);
		// All ten filter items share one listener, which tells them apart by view id.
		findViewById(R.id.filter_menu_1).setOnClickListener(mOnFilterListener);
		findViewById(R.id.filter_menu_2).setOnClickListener(mOnFilterListener);
		findViewById(R.id.filter_menu_3).setOnClickListener(mOnFilterListener);
		findViewById(R.id.filter_menu_4).setOnClickListener(mOnFilterListener);
		findViewById(R.id.filter_menu_5).setOnClickListener(mOnFilterListener);
		findViewById(R.id.filter_menu_6).setOnClickListener(mOnFilterListener);
		findViewById(R.id.filter_menu_7).setOnClickListener(mOnFilterListener);
		findViewById(R.id.filter_menu_8).setOnClickListener(mOnFilterListener);
		findViewById(R.id.filter_menu_9).setOnClickListener(mOnFilterListener);
		findViewById(R.id.filter_menu_10)
				.setOnClickListener(mOnFilterListener);

		// The six watermark column items share one listener, which reads the column key from each
		// item's tag.
		findViewById(R.id.watermark_menu_1).setOnClickListener(
				mOnWatermarkListener);
		findViewById(R.id.watermark_menu_2).setOnClickListener(
				mOnWatermarkListener);
		findViewById(R.id.watermark_menu_3).setOnClickListener(
				mOnWatermarkListener);
		findViewById(R.id.watermark_menu_4).setOnClickListener(
				mOnWatermarkListener);
		findViewById(R.id.watermark_menu_5).setOnClickListener(
				mOnWatermarkListener);
		findViewById(R.id.watermark_menu_6).setOnClickListener(
				mOnWatermarkListener);

		// The guide shows on each launch until the user taps it or presses back, either of which
		// stores false under this key.
		boolean showGuide = mSharedPreferences.getBoolean("guide_layout", true);

		if (showGuide) {
			mGuideLayout = (RelativeLayout) findViewById(R.id.guide_layout);
			ImageView mGuide1 = (ImageView) findViewById(R.id.ic_guide_1);
			LayoutParams lp1 = (LayoutParams) mGuide1.getLayoutParams();
			// Guide images are placed as fractions of the screen width and preview height so they
			// line up with the controls on any screen; guide 6 is measured from the bottom, above
			// the bottom bar.
			lp1.setMargins((int) (mScreenWidth * 0.05f),
					(int) (mPreviewHeight * 0.10f), 0, 0);

			FrameLayout mGuide2 = (FrameLayout) findViewById(R.id.ic_guide_2);
			LayoutParams lp2 = (LayoutParams) mGuide2.getLayoutParams();
			lp2.setMargins(0, (int) (mPreviewHeight * 0.37f), 0, 0);

			ImageView mGuide5 = (ImageView) findViewById(R.id.ic_guide_5);
			LayoutParams lp5 = (LayoutParams) mGuide5.getLayoutParams();
			lp5.setMargins((int) (mScreenWidth * 0.35f),
					(int) (mPreviewHeight * 0.73f), 0, 0);

			ImageView mGuide6 = (ImageView) findViewById(R.id.ic_guide_6);
			LayoutParams lp6 = (LayoutParams) mGuide6.getLayoutParams();
			lp6.setMargins(
					0,
					0,
					(int) (mScreenWidth * 0.19f),
					(int) (45f + mBottomBarMinHeight * 0.5f));

			mGuideLayout.setVisibility(View.VISIBLE);
			mGuideLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mSharedPreferences.edit()
							.putBoolean("guide_layout", false).commit();
					mGuideLayout.setVisibility(View.GONE);
				}
			});
		}

		mPreviewContainer = (FrameLayout) findViewById(R.id.preview_container);
		mTopLayoutBar = (LinearLayout) findViewById(R.id.top_layout_bar);
		mBottomLayoutBar = (RelativeLayout) findViewById(R.id.bottom_layout_bar);
		mTakePicture = (ImageView) findViewById(R.id.tack_picture);
		mCameraIdBtn = (ImageButton) findViewById(R.id.change_my_camera);
		mFlashBtn = (ImageButton) findViewById(R.id.camera_change_flash);
		mSettingBtn = (ImageButton) findViewById(R.id.camera_setting);
		mFromDiskBtn = (Button) findViewById(R.id.photo_album);
		mFootPrintBtn = (Button) findViewById(R.id.foot_print);
		mFocusView = (FocusView) findViewById(R.id.autoFocus_img);
		mFocusView.setFocusImage(R.drawable.camera_focus);
		mFocusView.setPosition(mScreenWidth / 2, mPreviewHeight / 2);

		mFilter = (Button) findViewById(R.id.filter);
		mWatermark = (Button) findViewById(R.id.watermark);
		mFilterMenu = (LinearLayout) findViewById(R.id.filter_menu);

		mTakePicture.setOnClickListener(this);
		mFlashBtn.setOnClickListener(this);
		mSettingBtn.setOnClickListener(this);
		mCameraIdBtn.setOnClickListener(this);
		// The bottom bar gets exactly the height computed in init and is anchored to the bottom,
		// under the preview.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				mBottomBarMinHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mBottomLayoutBar.setLayoutParams(lp);

		// Portrait flash icon; setRotateView switches to the landscape variant later if needed.
		if (isFlash) {
			mFlashBtn.setImageResource(R.drawable.flashlight_on);
		} else {
			mFlashBtn.setImageResource(R.drawable.flashlight_off);
		}
	}

	/**
	 * A gallery pick is sent on to the crop screen. A crop result is shown as the photo to review,
	 * with the orientation the crop screen reports applied as the orientation listener would apply
	 * it. Cancelled results and missing data are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == REQUEST_IMAGE_CODE) {
				cropDiskPicture(data.getData());
			} else if (requestCode == REQUEST_IMAGE_CROP_CODE) {
				// Set before the onResume that follows this result, so that resume keeps the
				// imported picture.
				isFromDisk = true;
				Uri mUri = data.getParcelableExtra("cropUri");
				// With no "cropUri" extra the flag stays set, and the next onResume skips
				// reopening the camera once.
				if (null != mUri) {
					int orientationCode = data.getIntExtra("rotateOrientation", 0);
					mFocusView.setVisibility(View.GONE);
					mWatermarkPager.setOrientation(orientationCode);
					Intent rotateOrientation = new Intent(
							Config.ROTATEVIEW_RECEIVER);
					rotateOrientation.putExtra(Config.ROTATEVIEW_ORIENTATION,
							orientationCode);
					CameraActivity.this.sendBroadcast(rotateOrientation);
					setRotateView(orientationCode == 0);
					setPreviewPhoto(null, mUri);
				}
			}
		}
	}

	/**
	 * Picks one of three paths. Just after a crop result it does nothing more; in review mode it
	 * re-binds the picture and filter to the GPU view; otherwise it drops any old picture and
	 * reopens the camera in capture mode.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		hasExternalStorage = hasExternalStorage();
		mLocationHelper.onResume();
		if (isFromDisk) {
			isFromDisk = false;
			return;
		} else if (isFilterPreview && null != mFilterPreview) {
			// Clears the GPU view's old image before setting mOriginalBitmap again with the
			// current filter and asking for a redraw.
			mFilterPreview.getGPUImage().deleteImage();
			mFilterPreview.setImage(mOriginalBitmap);
			mFilterPreview.setFilter(mCurrentFilter);
			mFilterPreview.requestRender();

		} else {
			// Recycles any picture left from an earlier review so its memory is freed before the
			// camera reopens.
			if (null != mOriginalBitmap && !mOriginalBitmap.isRecycled()) {
				mOriginalBitmap.recycle();
			}
			mOriginalBitmap = null;
			resetCameraStatus(mCameraId);
			resetCameraPreview();
			mTakePicture.setClickable(true);
		}
	}

	/**
	 * Releases the camera and stops location and orientation updates while in the background;
	 * errors from these steps are swallowed so pausing always completes.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			mLocationHelper.onPause();
			if (mVersionCamera != null) {
				mVersionCamera.stopPreview();
				mVersionCamera.release();
				mVersionCamera = null;
			}
			mOrientationListener.disable();
		} catch (Exception e) {
		}
	}

	/**
	 * Releases the camera if it is still held when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mVersionCamera != null) {
			mVersionCamera.stopPreview();
			mVersionCamera.release();
			mVersionCamera = null;
		}
	}

	/**
	 * Handles the settings button, the flash toggle, the camera switch and the shutter. The
	 * shutter captures when no picture is under review and saves when one is.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camera_setting:
			startActivity(new Intent().setClass(CameraActivity.this,
					SettingsActivity.class));
			break;
		case R.id.camera_change_flash:
			// The new setting is saved and shown at once; it reaches the camera only through
			// switchFlash, before a capture or a focus.
			isFlash = !isFlash;
			mSharedPreferences.edit().putBoolean(LAST_IS_FLASH, isFlash)
					.commit();
			if (isFlash) {
				if (isPortrait) {
					mFlashBtn.setImageResource(R.drawable.flashlight_on);
				} else {
					mFlashBtn.setImageResource(R.drawable.flashlight_on_x);
				}
			} else {
				if (isPortrait) {
					mFlashBtn.setImageResource(R.drawable.flashlight_off);
				} else {
					mFlashBtn
							.setImageResource(R.drawable.flashlight_off_x);
				}
			}
			break;
		case R.id.change_my_camera:
			switchCamera();
			break;
		case R.id.tack_picture:
			// Captures and saves write to external storage, so both stop here when none is
			// available.
			if (!hasExternalStorage) {
				makeToast("当前没有挂载 SD 卡！");
				return;
			}
			// Blocks repeated taps until loading re-enables the button in onProgressUpdate; the
			// save path re-enables it right away.
			mTakePicture.setClickable(false);
			if (isConfirmed) {
				mTakePicture.setClickable(true);
				// A save requested while the picture is still loading is ignored.
				if (!isLocked) {
					if (mWatermarkPager.getOrientation() == 1) {
						mSavePictureProgressH.setVisibility(View.VISIBLE);
					} else {
						mSavePictureProgressV.setVisibility(View.VISIBLE);
					}
					// Saving needs the selected watermark's icon. The asset folder is tried first,
					// under the last segment of the icon path, so "/a/b/c.png" gives "c.png".
					String icon = mCurrentWatermarks.get(mPagerSelectIndex).icon;
					InputStream input = null;
					try {
						// The stream is only opened to test that the asset exists and is closed in
						// finally; when it opens, the save runs with no downloaded icon.
						input = getResources().getAssets().open(
								icon.substring(icon.lastIndexOf("/") + 1));
						savePictureToDisk(CameraActivity.this, null);
					} catch (Exception e) {
						// When the asset can't be opened, the icon is fetched from the server by
						// its path and the save starts once it arrives; a failed download only
						// hides the progress overlay.
						Picasso.with(CameraActivity.this)
								.load("http://203.0.113.1:8002" + icon)
								.into(mIconTarget = new Target() {

									@Override
									public void onPrepareLoad(
											Drawable placeHolderDrawable) {
									}

									@Override
									public void onBitmapLoaded(Bitmap bitmap,
											LoadedFrom from) {
										savePictureToDisk(CameraActivity.this,
												bitmap);
									}

									@Override
									public void onBitmapFailed(
											Drawable errorDrawable) {
										mSavePictureProgressV
												.setVisibility(View.GONE);
										mSavePictureProgressH
												.setVisibility(View.GONE);
									}
								});
					} finally {
						if (null != input) {
							try {
								input.close();
							} catch (Exception e) {
							}
						}
					}

				}
				return;
			}
			// Freezes the layout for the capture so the picture and the controls keep one
			// orientation.
			mOrientationListener.disable();
			switchFlash(isFlash);
			isLocked = true;
			// A focus that already succeeded is reused; otherwise autofocus runs first and
			// onAutoFocus takes the picture.
			if (isFocusSuccess) {
				mFocusView.setVisibility(View.GONE);
				mVersionCamera.takePicture();
			} else {
				isNowTaking = true;
				try {
					mVersionCamera.tackOnAutoFocus();
				} catch (Exception e) {
					// Focusing could not start: take the picture as after a failed focus.
					onAutoFocus(false);
				}
			}
			break;
		}
	}

	/**
	 * Records the focus result and hides the indicator. When the shutter is waiting (isNowTaking),
	 * the picture is taken whether or not focusing succeeded; a focus started by a tap only
	 * records the result.
	 */
	@Override
	public void onAutoFocus(boolean success) {
		if (success) {
			mFocusView.setVisibility(View.GONE);
			isFocusSuccess = true;
		} else {
			mFocusView.setVisibility(View.GONE);
			isFocusSuccess = false;
		}
		if (isNowTaking) {
			isNowTaking = false;
			mFocusView.setVisibility(View.GONE);
			mVersionCamera.takePicture();
		}
	}

	/**
	 * The crop screen gets the picked Uri under "cropUri" and answers with
	 * REQUEST_IMAGE_CROP_CODE, which onActivityResult handles.
	 */
	private void cropDiskPicture(Uri uri) {
		Intent intent = new Intent();
		intent.setClass(this, CropPhotoActivity.class);
		intent.putExtra("cropUri", uri);
		startActivityForResult(intent, REQUEST_IMAGE_CROP_CODE);
	}

	/**
	 * Sets the flash mode on the open camera. If the camera rejects the parameters, for instance
	 * one without flash, the error is only logged and the capture goes on.
	 */
	private void switchFlash(boolean isFlash) {
		Camera.Parameters parameters = (Camera.Parameters) mVersionCamera
				.getParameters();
		if (isFlash) {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		} else {
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
		try {
			mVersionCamera.setParameters(parameters);
		} catch (RuntimeException e) {
			LogUtils.LOGE(TAG, e.toString());
		}
	}

	/**
	 * Turns a tap on the preview into a 200 x 200 focus area in the camera's -1000..1000 space.
	 * The reference square is as wide as the screen and centred vertically in the preview, so
	 * width 1080 and preview 1440 give top 180 and bottom 1260. A tap at (540, 720) is then
	 * relative (540, 540), with centre (0, 0) and area (-100, -100, 100, 100).
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setFocusAreas(float X, float Y) {
		Camera.Parameters parameters = (Camera.Parameters) mVersionCamera
				.getParameters();
		// Below API 13 the focus mode is left as it is; below API 14 only the focus mode is set,
		// without an area.
		if (!UIUtils.hasHoneycombMR2()) {
			return;
		}
		if (UIUtils.hasIceCreamSandwich()
				&& parameters.getMaxNumFocusAreas() == 0) {
			return;
		}
		Rect areaFocusRect = new Rect();
		areaFocusRect.set(0, 0, mScreenWidth, mPreviewHeight);
		areaFocusRect.top += (mPreviewHeight - mScreenWidth) / 2;
		areaFocusRect.bottom -= areaFocusRect.top;

		float relativeX = X - areaFocusRect.left, relativeY = Y
				- areaFocusRect.top;

		// The centre is clamped to ±900 so the ±100 area stays inside ±1000; a tap at the right
		// edge maps to 1000 and is pulled back to 900.
		int focusCenterX = (int) Math.min(900, Math.max(-900,
				-1000 + (2000 * (relativeX / areaFocusRect.width()))));
		int focusCenterY = (int) Math.min(900, Math.max(-900,
				-1000 + (2000 * (relativeY / areaFocusRect.height()))));

		areaFocusRect.set(focusCenterX - 100, focusCenterY - 100,
				focusCenterX + 100, focusCenterY + 100);

		List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
		if (UIUtils.hasIceCreamSandwich()) {
			focusAreas.add(new Camera.Area(areaFocusRect, 1));
			parameters.setFocusAreas(focusAreas);
		}
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		mVersionCamera.setParameters(parameters);
	}

	/**
	 * Prepares the controls for the camera just chosen. Index 0 gets flash, a centred focus
	 * indicator and a cleared focus result, and the switch button is disabled below API 9 or with
	 * fewer than two cameras; other indexes lose flash and the indicator.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void resetCameraStatus(int cameraId) {
		if (cameraId == 0) {
			mFlashBtn.setEnabled(true);
			isFocusSuccess = false;
			mFocusView.setPosition(mScreenWidth / 2, mPreviewHeight / 2);
			mFocusView.setVisibility(View.VISIBLE);
			if (UIUtils.hasGingerbread()) {
				if (Camera.getNumberOfCameras() < CAMERA_NUMBER_SUM_MAX) {
					mCameraIdBtn.setEnabled(false);
				}
			} else {
				mCameraIdBtn.setEnabled(false);
			}
		} else {
			mFlashBtn.setEnabled(false);
			mFocusView.setVisibility(View.GONE);
		}
	}

	/**
	 * Moves to the first camera facing the other way from the current one, judged by whether the
	 * current index is 0, then saves the index and reopens the preview. If no camera faces that
	 * way, nothing changes.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void switchCamera() {
		int cameraSize = Camera.getNumberOfCameras();
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < cameraSize; i++) {
			Camera.getCameraInfo(i, info);
			if (mCameraId == 0) {
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					mCameraId = i;
					mSharedPreferences.edit()
							.putInt(LAST_CAMERA_ID, mCameraId).commit();
					resetCameraStatus(mCameraId);
					resetCameraPreview(true);
					return;
				}
			} else {
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					mCameraId = i;
					mSharedPreferences.edit()
							.putInt(LAST_CAMERA_ID, mCameraId).commit();
					resetCameraStatus(mCameraId);
					resetCameraPreview(true);
					return;
				}
			}
		}
	}

	/**
	 * Receives the captured picture bytes and moves to review mode.
	 */
	@Override
	public void onCameraStopped(byte[] data) {
		setPreviewPhoto(data, null);
	}

	public void resetCameraPreview() {
		resetCameraPreview(false);
	}

	/**
	 * Releases any open camera, opens the one at mCameraId, puts a fresh preview of full width and
	 * mPreviewHeight in the container, then frees the GPU view's images. When the camera can't be
	 * opened the user gets a toast, isFilterPreview stays true and no preview is added.
	 */
	public void resetCameraPreview(boolean forceInit) {
		// Capture mode follows the device orientation again.
		mOrientationListener.enable();
		isFilterPreview = false;
		if (mVersionCamera != null) {
			mVersionCamera.stopPreview();
			mVersionCamera.release();
			mVersionCamera = null;
		}
		try {
			mVersionCamera = VersionedCamera.newInstance(mCameraId);
		} catch (RuntimeException e) {
			makeToast("无法连接到相机服务！");
			LogUtils.LOGE(TAG, e.toString());
		} finally {
			if (mVersionCamera == null) {
				isFilterPreview = true;
				return;
			}
		}
		mVersionCamera.setOnCameraStatusListener(this);

		mPreview = VersionedPreview.newInstance(CameraActivity.this);
		mPreview.setCamera(mVersionCamera);
		mPreview.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, mPreviewHeight));
		// Clearing the container also removes the filter view left from a review.
		mPreviewContainer.removeAllViews();
		mPreviewContainer.addView(mPreview);
		if (mFilterPreview != null) {
			GPUImage image = mFilterPreview.getGPUImage();
			if (image != null) {
				image.deleteImage();
				GPUImageRenderer renderer = image.getGPUImageRenderer();
				if (renderer != null) {
					renderer.deleteImage();
				}
			}
		}
		mFilterPreview = null;
	}

	/**
	 * Lays an invisible GPU view over the camera preview, resets the filter choice to the first
	 * menu item through the shared listener and releases the camera. LoadPictureTask makes the
	 * view visible once the picture is set.
	 */
	public void initFilterPreview() {
		isFilterPreview = true;
		mFilterPreview = new GPUImageView(CameraActivity.this);
		mFilterPreview.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, mPreviewHeight));
		mFilterPreview.setVisibility(View.INVISIBLE);
		mPreviewContainer.addView(mFilterPreview);

		// The listener acts only when the item differs from mLastFilterId.
		mOnFilterListener.onClick(mFilterMenu
				.findViewById(R.id.filter_menu_1));
		if (mVersionCamera != null) {
			mVersionCamera.stopPreview();
			mVersionCamera.release();
			mVersionCamera = null;
		}
	}

	/**
	 * Called 200 ms after the picture is on the GPU view, so the camera surface goes only once the
	 * filtered image covers it.
	 */
	public void replaceFilterPreview() {
		mPreviewContainer.removeView(mPreview);
		mPreview = null;
	}

	/**
	 * Restores the capture-mode controls after a review. It frees the picture, re-enables
	 * orientation, shows the top bar and foot print button, turns the shutter and album button
	 * back, and hides the filter button and menu. The caller or onResume reopens the camera.
	 */
	public void retakePicture() {
		if (null != mOriginalBitmap && !mOriginalBitmap.isRecycled()) {
			mOriginalBitmap.recycle();
		}
		mOriginalBitmap = null;
		mOrientationListener.enable();
		isConfirmed = false;
		mFootPrintBtn.setVisibility(View.VISIBLE);
		mFromDiskBtn.setBackgroundResource(R.drawable.left_btn_bg_unselect);
		mTakePicture.setClickable(true);
		mTakePicture.setImageResource(R.drawable.camera_tack_pic);
		mTopLayoutBar.setVisibility(View.VISIBLE);
		mFromDiskBtn.setText(R.string.camera_photo_album);
		// With the filter button hidden, the watermark button stands alone and takes the
		// single-button background, selected only while its menu is open.
		if (mWatermarkMenu.getVisibility() == View.VISIBLE) {
			mWatermark.setBackgroundResource(R.drawable.camera_btn_bg_select);
		} else {
			mWatermark.setBackgroundResource(R.drawable.camera_btn_bg_unselect);
		}
		mFilter.setVisibility(View.GONE);
		mFilter.setBackgroundResource(R.drawable.left_btn_bg_unselect);
		if (mFilterMenu.getVisibility() == View.VISIBLE) {
			AnimationUtils.hide(mFilterMenu);
		}
	}

	/**
	 * Takes either camera bytes or an image Uri, bytes winning when both are given, and loads the
	 * picture in the background. isConfirmed is set at once, before the picture exists, so a save
	 * started early waits in SavePictureTask for mOriginalBitmap.
	 */
	public void setPreviewPhoto(byte[] data, Uri uri) {
		isFilterPreview = true;
		initFilterPreview();

		if (data != null) {
			new LoadPictureTask(data, mCameraId)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new LoadPictureTask(uri, CameraActivity.this)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		isConfirmed = true;
	}

	/**
	 * Asks for garbage collection and finalization before the save, which allocates several
	 * full-size bitmaps. The task records the pager orientation at this moment.
	 */
	public void savePictureToDisk(Context context, Bitmap watermarkIcon) {
		System.gc();
		System.runFinalization();
		new SavePictureTask(context, mWatermarkPager.getOrientation(), watermarkIcon)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Loads the watermark lists for column keys "1" to "7" from the database and starts on column
	 * "1", page 0. It also attaches the pager, sized to the preview, and the keyboard watcher.
	 */
	public void initWatermark() {
		locationInfo = new WatermarkItemValue();
		mWatermarkMenu = (LinearLayout) findViewById(R.id.watermark_menu);
		mWatermarkPager = (DirectionalViewPager) findViewById(R.id.watermark_preview);
		mWatermarkPager.setOnPageChangeListener(this);
		mWatermarkPager.setLayoutParams(new RelativeLayout.LayoutParams(
				mScreenWidth, mPreviewHeight));
		mWatermarkEditView = findViewById(R.id.watermark_edit);

		mDBHelper = new ClientDBHelper(this);
		mAllWatermarks = new HashMap<String, List<Watermark>>();
		mWatermarkSelect = new HashMap<String, Integer>();
		mRootView = findViewById(R.id.root);
		// The root layout listener detects the soft keyboard for the text edit bar.
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		mWatermarkPager.setOnPageChangeListener(this);
		for (int i = 1; i < 8; i++) {
			// Each column starts with page 0 selected.
			mAllWatermarks.put(i + "", Watermark.queryShowWatermark(i + "",
					mDBHelper));
			mWatermarkSelect.put(i + "", 0);
		}

		mSelectWatermarkMenu = findViewById(R.id.watermark_menu_1);
		mSelectWatermarkMenu
				.setBackgroundResource(R.drawable.watermark_columns_selected);

		mCurrentWatermarks = mAllWatermarks.get("1");

		mWatermarkPager.setAdapter(new WatermarkAdapter());
		mPagerSelectIndex = 0;

		initWatermarkEditViews();
	}

	/**
	 * Wires the edit bar. The clear button empties the field, and confirm writes the text into the
	 * selected watermark, cut to the limit stored in the counter's tag.
	 */
	public void initWatermarkEditViews() {
		hintText = (TextView) mWatermarkEditView.findViewById(R.id.tooltip);
		editText = (EditText) mWatermarkEditView.findViewById(R.id.edit_text);
		clearText = (ImageView) mWatermarkEditView.findViewById(R.id.btn_clear);
		confirmText = (TextView) mWatermarkEditView.findViewById(R.id.confirm);
		clearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
				clearText.setVisibility(View.GONE);
			}
		});
		confirmText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Appending "" turns the Editable into a String.
				String text = editText.getText() + "";
				if (!TextUtils.isEmpty(text)) {
					// The tag is the Integer set in toEditeText; with no tag the text reads "null"
					// and the limit becomes 0, so the text is cut to empty. A limit of 8 cuts a
					// 10-character text to its first 8.
					String maxLengthText = hintText.getTag() + "";
					if (TextUtils.isEmpty(maxLengthText)) {
						maxLengthText = "0";
					} else if ("null".equals(maxLengthText)) {
						maxLengthText = "0";
					}
					int maxLenght = Integer.parseInt(maxLengthText);
					if (text.length() > maxLenght) {
						text = text.substring(0, maxLenght);
					}
					// The edited watermark is put back at the same index and the adapter is told
					// of the change.
					Watermark watermark = mCurrentWatermarks.get(mPagerSelectIndex);
					watermark.setTextValue(text);
					mCurrentWatermarks.remove(mPagerSelectIndex);
					mCurrentWatermarks.add(mPagerSelectIndex, watermark);
					if (mWatermarkPager.getAdapter() != null) {
						mWatermarkPager.getAdapter().notifyDataSetChanged();
					}
				}
				// The keyboard is hidden in every case, and onGlobalLayout then hides the edit
				// bar.
				hideSoftInput(editText);

			}
		});
	}

	/**
	 * Builds one WatermarkView per entry of mCurrentWatermarks and receives their requests to edit
	 * text, change location or focus. A new adapter is set whenever the list, the column or the
	 * location changes.
	 */
	private class WatermarkAdapter extends PagerAdapter implements
			WatermarkView.OnWatermarkListener {

		public WatermarkAdapter() {
		}

		@Override
		public void toChangeIcon(String icon, List<String> icons) {
		}

		/**
		 * Opens the keyboard with the watermark text, the cursor at the end and a counter
		 * "length/len". The old watcher is removed first so only one watcher updates the counter.
		 */
		@Override
		public void toEditeText(String text, final int len) {

			editText.removeTextChangedListener(mTextWatcher);
			toggleSoftInput();
			editText.setText(text);
			int textLength = text.length();
			editText.setSelection(textLength);
			editText.setFocusable(true);

			hintText.setText("");
			hintText.setText(textLength + "/" + len);
			hintText.setTag(len);

			editText.addTextChangedListener(mTextWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					int textLength = 0;
					// An empty field leaves the count at 0; the clear button appears only once
					// there is text.
					if (!TextUtils.isEmpty(s)) {
						clearText.setVisibility(View.VISIBLE);
						textLength = s.length();
					}
					hintText.setTag(len);
					// Over the limit the count turns red: 12 characters against 10 give "12/10",
					// with "12" in red and the span starting at "/" in white.
					if (textLength > len) {
						String hint = textLength + "/" + len;
						int index = hint.indexOf("/");
						Spannable msp = new SpannableString(hint);
						msp.setSpan(new ForegroundColorSpan(Color.RED), 0,
								index,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						msp.setSpan(new ForegroundColorSpan(Color.WHITE),
								index, hint.length() - 1,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						hintText.setText(msp);
					} else {
						hintText.setText(textLength + "/" + len);
					}

				}
			});
		}

		/**
		 * Opens the location picker panel from a watermark's location item.
		 */
		@Override
		public void toChangeLocation() {
			mLocationView.setVisibility(View.VISIBLE);
			AnimationUtils.show(mLocationView);
		}

		/**
		 * A tap on a watermark page closes the keyboard, then focuses the camera at that point.
		 */
		@Override
		public void toFocus(float x, float y) {
			hideSoftInput(mLocationEdit);
			onFocusToCamera(x, y);
		}

		@Override
		public int getCount() {
			return mCurrentWatermarks.size();
		}

		/**
		 * Adds the page at child index 0 and tags it with its position; the page itself is the key
		 * returned to the pager.
		 */
		@Override
		public Object instantiateItem(View arg0, int position) {
			WatermarkView v = new WatermarkView(CameraActivity.this,
					mCurrentWatermarks.get(position), mScreenWidth);
			v.setWatermarkListener(this);
			v.setTag(position);
			((DirectionalViewPager) arg0).addView(v, 0);
			return v;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((DirectionalViewPager) arg0).removeView((View) arg2);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		/**
		 * No pager state is kept across recreation.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}

	}

	/**
	 * Stores the chosen location as the pager's tag, where SavePictureTask reads it, and rebuilds
	 * the pages with a new adapter so the watermarks show it. The current page is kept, without
	 * animation.
	 */
	public void changeLocation(final WatermarkItemValue locationInfo) {
		if (null != mWatermarkPager) {
			mWatermarkPager.setTag(locationInfo);
			mWatermarkPager.setAdapter(new WatermarkAdapter());
			mWatermarkPager.setCurrentItem(mPagerSelectIndex, false);
			mWatermarkPager.requestLayout();
			mWatermarkPager.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Any swipe closes the location keyboard.
		hideSoftInput(mLocationEdit);

	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the selected page, which the save, the edit confirm and the column switch use.
		mPagerSelectIndex = position;
	}

	/**
	 * Measures the soft keyboard as the root view height minus the visible frame height and acts
	 * only when that value changes. Above 100 pixels and below the screen height, the edit bar is
	 * placed that far from the bottom and shown 100 ms later. At 0 the bar is moved back and
	 * hidden; other values leave it as it is.
	 */
	@Override
	public void onGlobalLayout() {
		Rect r = new Rect();
		mRootView.getWindowVisibleDisplayFrame(r);
		// A root 1920 high with a visible frame of 1120 gives 800, so the bar sits 800 pixels
		// above the bottom.
		int iHeight = mRootView.getRootView().getHeight() - (r.bottom - r.top);

		if (oldHeight != iHeight) {
			oldHeight = iHeight;
			if (iHeight > 100 && iHeight < mScreenHeight) {
				RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rllp.bottomMargin = iHeight;
				rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mWatermarkEditView.setLayoutParams(rllp);

				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						mWatermarkEditView.setVisibility(View.VISIBLE);
					}
				}, 100);

			} else if (iHeight == 0) {
				RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rllp.bottomMargin = iHeight;
				rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				mWatermarkEditView.setLayoutParams(rllp);

				mWatermarkEditView.setVisibility(View.GONE);
			}
		}
	}

	private View mLocationView;
	private View mLocationBack;
	private TextView mLocationTitle;
	private EditText mLocationEdit;
	private ListView mLocationList;
	private LocationAdapter mAdapter;
	private LocationHelper mLocationHelper;
	/**
	 * Location typed by the user or named from the fix; initWatermark creates it, and
	 * onLocationInfo and the confirm button update it.
	 */
	private WatermarkItemValue locationInfo;
	/**
	 * Province code from the first address line, -1 until a fix arrives; SavePictureTask passes it
	 * to the file save.
	 */
	private int mProvinceCode = -1;

	/**
	 * Finds the location panel, wires its back button to hide the panel and the keyboard, and
	 * listens for taps on the place list.
	 */
	public void initLocation() {
		mLocationView = findViewById(R.id.location);
		mLocationBack = findViewById(R.id.actionbar_back);
		mLocationBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationUtils.hide(mLocationView);
				hideSoftInput(mLocationEdit);
			}
		});
		mLocationTitle = (TextView) findViewById(R.id.actionbar_title);
		mLocationEdit = (EditText) findViewById(R.id.location_edit);
		mLocationList = (ListView) findViewById(android.R.id.list);

		mLocationTitle.setText(R.string.title_select_location);
		mLocationList.setOnItemClickListener(this);
	}

	/**
	 * Click handler for the bottom buttons and the location panel. The album and foot print
	 * buttons do nothing while locked and stop when there is no storage; the filter and watermark
	 * buttons open one menu at a time.
	 */
	public void onBottomMenu(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.photo_album:
			if (!isLocked) {
				if (!hasExternalStorage) {
					makeToast("当前没有挂载 SD 卡！");
					return;
				}
				// In review mode the album button acts as retake: it reopens the camera and, for
				// camera 0, recentres the focus indicator.
				if (isConfirmed) {
					retakePicture();
					resetCameraPreview(true);
					if (mCameraId == 0) {
						isFocusSuccess = false;
						mFocusView.setPosition(mScreenWidth / 2,
								mPreviewHeight / 2);
						mFocusView.setVisibility(View.VISIBLE);
					}
				} else {
					Intent diskIt = new Intent(Intent.ACTION_GET_CONTENT);
					diskIt.setType(CONTENT_FILE_TYPE);
					startActivityForResult(diskIt, REQUEST_IMAGE_CODE);
				}
			}
			break;
		case R.id.foot_print:
			if (!isLocked) {
				if (!hasExternalStorage) {
					makeToast("当前没有挂载 SD 卡！");
					return;
				}
				intent = new Intent().setClass(CameraActivity.this,
						FootPrintActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
			}
			break;
		case R.id.filter:
			mWatermark.setBackgroundResource(R.drawable.right_btn_bg_unselect);
			mWatermarkMenu.setVisibility(View.GONE);
			// Opening the filter menu closes the watermark menu and the reverse, and each button
			// takes the matching selected background.
			if (mFilterMenu.getVisibility() == View.VISIBLE) {
				mFilter.setBackgroundResource(R.drawable.left_btn_bg_unselect);
				AnimationUtils.hide(mFilterMenu);
			} else {
				mFilter.setBackgroundResource(R.drawable.left_btn_bg_select);
				mFilterMenu.setVisibility(View.VISIBLE);
				AnimationUtils.show(mFilterMenu);
			}
			break;
		case R.id.watermark:
			mFilter.setBackgroundResource(R.drawable.left_btn_bg_unselect);
			mFilterMenu.setVisibility(View.GONE);
			if (mWatermarkMenu.getVisibility() == View.VISIBLE) {
				// Whether the filter button is shown decides between the right-half background and
				// the single-button background.
				if (mFilter.getVisibility() == View.VISIBLE) {
					mWatermark
							.setBackgroundResource(R.drawable.right_btn_bg_unselect);
				} else {
					mWatermark
							.setBackgroundResource(R.drawable.camera_btn_bg_unselect);
				}
				AnimationUtils.hide(mWatermarkMenu);
			} else {
				if (mFilter.getVisibility() == View.VISIBLE) {
					mWatermark
							.setBackgroundResource(R.drawable.right_btn_bg_select);
				} else {
					mWatermark
							.setBackgroundResource(R.drawable.camera_btn_bg_select);
				}
				mWatermarkMenu.setVisibility(View.VISIBLE);
				AnimationUtils.show(mWatermarkMenu);
			}
			break;
		case R.id.location_clear:
			mLocationEdit.setText("");
			break;
		case R.id.location_confirm:
			// Typed text becomes the location with orientation 1, while places from the server
			// carry 0; empty text only shows a toast.
			String key = mLocationEdit.getText() + "";
			if (TextUtils.isEmpty(key)) {
				Toast.makeText(this, "请输入位置", 1000).show();
			} else {
				locationInfo.orientation = 1;
				locationInfo.value = key;
				changeLocation(locationInfo);
				hideSoftInput(mLocationEdit);
				AnimationUtils.hide(mLocationView);
			}
			break;
		}
	}

	/**
	 * Moves the focus indicator to a tap and autofocuses there, except on camera 1 and in review
	 * mode. The point is clamped by half the indicator bitmap so the indicator stays inside the
	 * preview. With a 1440 preview and a half-height of 60, y 1400 becomes 1380, y 30 becomes 60,
	 * and y 1500 is ignored.
	 */
	@Override
	public void onFocusToCamera(float x, float y) {
		if (mCameraId == 1) {
			return;
		}
		if (isConfirmed) {
			return;
		}
		float bitmap_width = mFocusView.getDrawBitmapWidth() / 2.0f;
		float bitmap_height = mFocusView.getDrawBitmapHeight() / 2.0f;
		if (y >= (mPreviewHeight - bitmap_height) && y < mPreviewHeight) {
			y = mPreviewHeight - bitmap_height;
		} else if (y < bitmap_height) {
			y = bitmap_height;
		} else if (y > mPreviewHeight) {
			return;
		}
		// x is clamped the same way, between half the bitmap width and the screen width minus it.
		if (x >= (mScreenWidth - bitmap_width)) {
			x = mScreenWidth - bitmap_width;
		} else if (x <= bitmap_width) {
			x = bitmap_width;
		}

		mFocusView.setPosition(x, y);
		mFocusView.invalidate();

		// Flash and the focus area are applied before autofocus starts; a failure to start
		// focusing is ignored.
		switchFlash(isFlash);
		setFocusAreas(x, y);
		mFocusView.setVisibility(View.VISIBLE);
		try {
			mVersionCamera.tackOnAutoFocus();
		} catch (Exception e) {
		}
	}

	/**
	 * Asks the server for watermarks changed since updateTime. A reply with "ret" 200 is parsed
	 * from "data", its "timestamp" is saved for the next request and the list is stored in the
	 * database. Any other reply, or a parse error, yields null and nothing is stored. The columns
	 * read by initWatermark come from the database as it is at that moment.
	 */
	public void updateWatermark(long updateTime) {
		new AsyncHttpRequest<List<Watermark>>(
				new AsyncCallback<List<Watermark>>() {

					@Override
					public List<Watermark> onResponse(HttpResponse response)
							throws IOException {
						try {
							JSONObject rootObj = new JSONObject(response
									.getContent());
							if (rootObj.getInt("ret") == 200) {
								List<Watermark> watermarks = Watermark.parseRoughlyJson(
										rootObj.getString("data"), false);
								long currentUpdateTime = rootObj
										.getLong("timestamp");
								mSharedPreferences.edit()
										.putLong(LAST_UPDATE_WATERMARK_TIME,
												currentUpdateTime).commit();
								return watermarks;
							}
						} catch (Exception e) {
						}
						return null;
					}

					@Override
					public void onResult(List<Watermark> result,
							boolean fromCancel) {
						if (null != result && result.size() > 0) {
							Watermark.insertWatermarks(result,
									new ClientDBHelper(CameraActivity.this));
						}
					}

					@Override
					public void onError(AsyncError error) {

					}
				}, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new AsyncBuilder("http://203.0.113.1:8002/v1.0/wm/update?category_id="
						+ 0 + "&timestamp=" + updateTime));
	}

	/**
	 * Names the location from the second address line, or from the first when the second is empty,
	 * and takes the province code from the first line. It then asks the server for nearby places
	 * at "longitude,latitude". It reads at least two address lines.
	 */
	@Override
	public void onLocationInfo(String provider, //
			double latitude, double longitude, //
			final String[] addressLines) {

		if (TextUtils.isEmpty(addressLines[1])) {
			locationInfo.name = addressLines[0];
		} else {
			locationInfo.name = addressLines[1];
		}

		mProvinceCode = FootPrintUtils.getProvinceCode(addressLines[0]);

		new AsyncHttpRequest<List<WatermarkItemValue>>(
				new AsyncCallback<List<WatermarkItemValue>>() {

					@Override
					public List<WatermarkItemValue> onResponse(
							HttpResponse response) throws IOException {
						List<WatermarkItemValue> resultList = new ArrayList<WatermarkItemValue>();
						try {
							JSONObject rootObj = new JSONObject(response
									.getContent());
							// A reply with "status" 1 gives the weather and the place list; a
							// "null" or missing weather leaves locationInfo's filed2 empty.
							if (rootObj.getInt("status") == 1) {
								String weather = "";
								try {
									weather = rootObj.getJSONObject("weather")
											.getString("weather");
									if ("null".equals(weather)) {
										locationInfo.filed2 = "";
									} else {
										locationInfo.filed2 = weather;
									}
								} catch (Exception e) {
									locationInfo.filed2 = "";
									e.printStackTrace();
								}
								JSONArray jsonArray = rootObj
										.getJSONArray("pois");
								// Each place gets its name as value, its type as filed, the same
								// address name and weather, and orientation 0. A parse error
								// returns the places read so far.
								for (int i = 0, len = jsonArray.length(); i < len; i++) {
									WatermarkItemValue item = new WatermarkItemValue();
									JSONObject itemObj = jsonArray
											.getJSONObject(i);
									item.value = itemObj.getString("name");
									item.filed = itemObj.getString("type");

									if (TextUtils.isEmpty(addressLines[1])) {
										item.name = addressLines[0];
									} else {
										item.name = addressLines[1];
									}
									item.filed2 = weather;
									item.orientation = 0;
									resultList.add(item);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return resultList;
					}

					@Override
					public void onResult(List<WatermarkItemValue> result,
							boolean fromCancel) {
						// The first place is applied to the watermarks at once, and the list
						// offers all of them.
						if (null != result && result.size() > 0) {
							mAdapter = new LocationAdapter(result);
							mLocationList.setAdapter(mAdapter);
							changeLocation(result.get(0));
						}
					}

					@Override
					public void onError(AsyncError error) {
					}
				}, this).execute(new AsyncBuilder(
				"http://203.0.113.1:8080/location?location=" + longitude + ","
						+ latitude));
	}

	/**
	 * Lists the nearby places; each row shows the place name and an icon picked from its type.
	 */
	public class LocationAdapter extends BaseAdapter {

		private List<WatermarkItemValue> datas;

		public LocationAdapter(List<WatermarkItemValue> datas) {
			this.datas = datas;
		}

		public void replaceDatas(List<WatermarkItemValue> datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (null == convertView) {
				// Rows are inflated once and reused; each row's name view is tagged with its item,
				// which onItemClick reads back.
				convertView = getLayoutInflater().inflate(
						R.layout.location_item, null);
			}
			WatermarkItemValue item = datas.get(position);
			((TextView) convertView.findViewById(R.id.location_name))
					.setText(item.value);
			convertView.findViewById(R.id.location_name).setTag(item);
			((ImageView) convertView.findViewById(R.id.location_icon))
					.setImageResource(getIconId(item.filed));
			return convertView;
		}

		/**
		 * Checks the type for fixed substrings in a fixed order and returns the icon of the first
		 * group that matches; an empty type or no match gives location_icon_0.
		 */
		public int getIconId(String type) {
			if (!TextUtils.isEmpty(type)) {
				if (type.indexOf("教堂") != -1 || type.indexOf("回教寺") != -1) {
					// 宗教名胜
					return R.drawable.location_icon_1;
				} else if (type.indexOf("ktv") != -1
						|| type.indexOf("KTV") != -1
						|| type.indexOf("娱乐场所") != -1) {
					return R.drawable.location_icon_2;
				} else if (type.indexOf("公园") != -1 || type.indexOf("植物园") != -1
						|| type.indexOf("风景名胜") != -1 || type.indexOf("景点") != -1
						|| type.indexOf("游乐") != -1) {
					return R.drawable.location_icon_3;
				} else if (type.indexOf("火车") != -1) {
					return R.drawable.location_icon_4;
				} else if (type.indexOf("图书") != -1 || type.indexOf("图书馆") != -1) {
					return R.drawable.location_icon_5;
				} else if (type.indexOf("学校") != -1 || type.indexOf("高等院校") != -1) {
					return R.drawable.location_icon_6;
				} else if (type.indexOf("电影") != -1 || type.indexOf("影剧院") != -1) {
					return R.drawable.location_icon_7;
				} else if (type.indexOf("运动") != -1
						|| type.indexOf("体育休闲服务") != -1) {
					return R.drawable.location_icon_8;
				} else if (type.indexOf("住宿") != -1 || type.indexOf("宾馆") != -1
						|| type.indexOf("酒店") != -1 || type.indexOf("度假村") != -1) {
					return R.drawable.location_icon_9;
				}
			}
			return R.drawable.location_icon_0;
		}
	}

	/**
	 * Applies the place tagged on the tapped row's name view and closes the panel.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AnimationUtils.hide(mLocationView);
		changeLocation((WatermarkItemValue) view.findViewById(
				R.id.location_name).getTag());
	}

	/**
	 * Network errors from the location helper are ignored.
	 */
	@Override
	public void onNetworkError() {
	}

	/**
	 * Only code 2 from the location helper gets a toast; other codes are ignored.
	 */
	@Override
	public void onError(int code) {
		if (code == 2) {
			makeToast("请打开定位服务！");
		}
	}

	/**
	 * Back first dismisses the guide and remembers that, then closes the location panel, then
	 * leaves review mode once loading is done. Only in capture mode does it reach the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (null != mGuideLayout
					&& mGuideLayout.getVisibility() == View.VISIBLE) {
				mSharedPreferences.edit().putBoolean("guide_layout", false)
						.commit();
				mGuideLayout.setVisibility(View.GONE);
			} else if (mLocationView.getVisibility() == View.VISIBLE) {
				AnimationUtils.hide(mLocationView);
			} else if (isConfirmed) {
				// As with the retake button, not while the shot is still loading: retakePicture
				// recycles the bitmap that the load task is turning.
				if (!isLocked) {
					retakePicture();
					resetCameraPreview(true);
				}
			} else {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * This screen lays out its own bars without an action bar.
	 */
	@Override
	protected boolean hasActionBar() {
		return false;
	}

	/**
	 * Storage counts as available when it is mounted, or when it isn't removable.
	 */
	public static boolean hasExternalStorage() {
		return (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState()) || !isExternalStorageRemovable());
	}

	/**
	 * Before API 9 storage is assumed removable, so the mounted state alone decides.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isExternalStorageRemovable() {
		if (UIUtils.hasGingerbread()) {
			return Environment.isExternalStorageRemovable();
		}
		return true;
	}

	/**
	 * Composes and saves the final picture on a worker thread, then records it, opens the share
	 * screen and resets to capture mode.
	 */
	private class SavePictureTask extends AsyncTask<Void, Void, String> {

		private final Context mContext;
		private int mOrientation;
		private Bitmap watermarkBitmap;

		public SavePictureTask(Context context, int oritentation,
				Bitmap watermarkBitmap) {
			this.mContext = context;
			this.mOrientation = oritentation;
			this.watermarkBitmap = watermarkBitmap;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Waits in 50 ms steps, with no upper bound, for LoadPictureTask to set
			// mOriginalBitmap, because the save can start while the picture is still loading.
			do {
				SystemClock.sleep(50);
			} while (mOriginalBitmap == null);
			String path = null;
			Watermark watermark = mCurrentWatermarks.get(mPagerSelectIndex);
			WatermarkItemValue locationInfo = null;
			if (mWatermarkPager.getTag() != null) {
				locationInfo = (WatermarkItemValue) mWatermarkPager.getTag();
			}
			Bitmap syntheticBitmap;

			// The first filter item leaves the picture unchanged, so the original is used
			// directly. Other filters are rendered off screen at 1200 x 1600 with the current tone
			// curve, and the renderer and buffer are freed afterwards.
			if (mLastFilterId == R.id.filter_menu_1) {
				syntheticBitmap = BitmapUtils.drawWatermark(mOriginalBitmap,
						new WatermarkViewHelper(CameraActivity.this,
								PICTURE_WIDTH, watermark, locationInfo)
								.drawBitmap(watermarkBitmap), mOrientation,
						watermark);
			} else {
				GPUImageRenderer renderer = new GPUImageRenderer(
						mCurrentFilter);
				PixelBuffer buffer = new PixelBuffer(PICTURE_WIDTH,
						PICTURE_HEIGHT);
				buffer.setRenderer(renderer);
				renderer.setImageBitmap(mOriginalBitmap, false);
				Bitmap filterBitmap = buffer.getBitmap();

				// WatermarkViewHelper draws the watermark at the picture width, using the selected
				// watermark, the pager's location tag and any downloaded icon.
				syntheticBitmap = BitmapUtils.drawWatermark(filterBitmap,
						new WatermarkViewHelper(CameraActivity.this,
								PICTURE_WIDTH, watermark, locationInfo)
								.drawBitmap(watermarkBitmap), mOrientation,
						watermark);
				renderer.deleteImage();
				buffer.destroy();
			}

			// When no composed bitmap comes back, nothing is written and the path stays null.
			if (syntheticBitmap != null) {
				Bitmap rotatebitmap;
				// Landscape pictures are turned -90 degrees before encoding; this reads the
				// pager's orientation now, while mOrientation holds the value at the save request.
				if (mWatermarkPager.getOrientation() == 1) {
					rotatebitmap = BitmapUtils.rotateBitmap(syntheticBitmap,
							-90);
				} else {
					rotatebitmap = syntheticBitmap;
				}
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
					// Encodes as JPEG at quality 80 and writes it with the province code; the
					// returned file name goes to onPostExecute.
					rotatebitmap.compress(CompressFormat.JPEG, 80, bos);
					path = BitmapUtils.savePictureToDisk(mContext,
							mProvinceCode, bos.toByteArray(), null);
				} finally {
					// In portrait both names refer to one bitmap, and the isRecycled checks keep
					// it from being recycled twice.
					if (syntheticBitmap != null
							&& !syntheticBitmap.isRecycled()) {
						// destroy the bitmap
						syntheticBitmap.recycle();
					}
					if (rotatebitmap != null && !rotatebitmap.isRecycled()) {
						rotatebitmap.recycle();
					}
					if (null != watermarkBitmap
							&& !watermarkBitmap.isRecycled()) {
						watermarkBitmap.recycle();
						watermarkBitmap = null;
					}
					if (bos != null) {
						try {
							bos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			return path;
		}

		/**
		 * Hides the progress overlays and, when a file was written, parses its name into a Photo
		 * record. A name like "XBD_Y-M-D_T_P.jpg" gives date "Y-M-D", split on "-" into year,
		 * month and day, time and id "Y-M-D_T", and an address from province code P; without a
		 * third part the address is empty.
		 */
		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			mSavePictureProgressV.setVisibility(View.GONE);
			mSavePictureProgressH.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(s)) {
				String[] data = s.replace("XBD_", "").replace(".jpg", "")
						.split("_");
				String date = data[0];
				String[] ymd = date.split("-");

				Photo photo = new Photo();
				photo.photoFilename = s;
				photo.photoPath = Config.SAVE_DIRECTORY + s;
				photo.photoYear = ymd[0];
				photo.photoMonth = ymd[1];
				photo.photoDay = ymd[2];
				photo.photoTime = date + "_" + data[1];
				photo.photoId = date + "_" + data[1];
				// Landscape pictures have the sizes swapped.
				if (mOrientation == 0) {
					photo.photoWidth = PICTURE_WIDTH;
					photo.photoHeight = PICTURE_HEIGHT;
				} else {
					photo.photoWidth = PICTURE_HEIGHT;
					photo.photoHeight = PICTURE_WIDTH;
				}
				if (data.length == 3) {
					photo.photoAddress = FootPrintUtils.getProvince(Integer
							.parseInt(data[2]));
				} else {
					photo.photoAddress = "";
				}
				// The record is stored before the share screen opens with the full path.
				Photo.insertPhoto(photo, new ClientDBHelper(CameraActivity.this));

				Intent intent = new Intent();
				intent.setClass(CameraActivity.this, ShareActivity.class);
				intent.putExtra("name", photo.photoPath);
				startActivity(intent);

				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}

			// After 200 ms the controls return to capture mode and the camera and GPU view are
			// released; with isFilterPreview false, the next onResume reopens the camera.
			sHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					retakePicture();
					isFilterPreview = false;
					if (mVersionCamera != null) {
						mVersionCamera.stopPreview();
						mVersionCamera.release();
						mVersionCamera = null;
					}
					if (mFilterPreview != null) {
						GPUImage image = mFilterPreview.getGPUImage();
						if (image != null) {
							image.deleteImage();
							GPUImageRenderer renderer = image
									.getGPUImageRenderer();
							if (renderer != null) {
								renderer.deleteImage();
							}
						}
					}
					mFilterPreview = null;
				}
			}, 200);
		}
	}

	/**
	 * Loads the picture to review on a worker thread, from a content Uri or from camera bytes,
	 * into mOriginalBitmap. It switches the controls to review mode through publishProgress and
	 * hands the result to the GPU view when done.
	 */
	private class LoadPictureTask extends AsyncTask<Void, Bitmap, Bitmap> {

		private Context mContext;
		private byte[] mPictureBytes;
		private int mCameraId;
		private Uri mPictureUri;

		public LoadPictureTask(Uri uri, Context context) {
			this.mContext = context;
			this.mPictureUri = uri;
		}

		public LoadPictureTask(byte[] bytes, int cameraId) {
			this.mPictureBytes = bytes;
			this.mCameraId = cameraId;
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			// A Uri picture is decoded whole and scaled to 1200 x 1600, each axis on its own, so a
			// 600 x 800 image is doubled. A read error leaves mOriginalBitmap as it was and skips
			// the switch to review mode.
			if (mPictureUri != null) {
				try {
					// mOriginalBitmap takes only the finished picture, which a save started
					// meanwhile waits for.
					InputStream input = mContext.getContentResolver()
							.openInputStream(mPictureUri);
					Bitmap source = BitmapFactory.decodeStream(input);
					input.close();

					int bw = source.getWidth();
					int bh = source.getHeight();
					Matrix m = new Matrix();
					float scaleWidth = (PICTURE_WIDTH * 1.0f / bw);
					float scaleHeight = (PICTURE_HEIGHT * 1.0f / bh);
					m.postScale(scaleWidth, scaleHeight);
					Bitmap scaled = Bitmap.createBitmap(source, 0, 0, bw,
							bh, m, true);
					// A 1200x1600 picture comes back as the immutable source, and the watermark is drawn
					// on it.
					if (source == scaled) {
						scaled = scaled.copy(Bitmap.Config.ARGB_8888, true);
					}

					if (source != scaled) {
						source.recycle();
						mOriginalBitmap = scaled;
					}
					publishProgress((Bitmap) null);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Camera bytes are first decoded for their bounds only, to choose a sample size
				// near 1200 x 1600, then decoded at that size.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(mPictureBytes, 0,
						mPictureBytes.length, options);
				options.inSampleSize = BitmapUtils.calculateInSampleSize(
						options, PICTURE_WIDTH, PICTURE_HEIGHT);
				options.inJustDecodeBounds = false;
				mOriginalBitmap = BitmapFactory.decodeByteArray(mPictureBytes,
						0, mPictureBytes.length, options);
				// The controls switch to review mode before the rotation below, which then
				// replaces mOriginalBitmap.
				publishProgress((Bitmap) null);
				// Camera 1 is turned -90 degrees and every other camera 90.
				int degrees = 90;
				if (mCameraId == 1) {
					degrees = -90;
				}
				mOriginalBitmap = rotateBitmap(mOriginalBitmap, degrees);
			}
			return mOriginalBitmap;
		}

		/**
		 * Scales the long side to 1600 and the short side to 1200 and rotates about the centre in
		 * one pass; 1632 x 1224 turned 90 degrees gives 1600 x 1200, rotated to 1200 x 1600. The
		 * source is recycled when a new bitmap results, and on out-of-memory the input comes back
		 * unchanged.
		 */
		public Bitmap rotateBitmap(Bitmap b, int degrees) {
			int bw = b.getWidth();
			int bh = b.getHeight();
			if (degrees != 0 && b != null) {
				Matrix m = new Matrix();
				float scaleWidth = (PICTURE_WIDTH * 1.0f / bw);
				float scaleHeight = (PICTURE_WIDTH * 1.0f / bh);
				if (bw > bh) {
					scaleWidth = (PICTURE_HEIGHT * 1.0f / bw);
				}
				if (bh > bw) {
					scaleHeight = (PICTURE_HEIGHT * 1.0f / bh);
				}
				m.postScale(scaleWidth, scaleHeight);
				if (degrees != 0) {
					m.postRotate(degrees, (float) bw / 2, (float) bh / 2);
				}

				try {
					Bitmap rotated = Bitmap.createBitmap(b, 0, 0, bw, bh, m, true);
					if (b != rotated) {
						b.recycle();
						b = rotated;
					}
				} catch (OutOfMemoryError e) {
				}
			}
			return b;
		}

		/**
		 * Switches the controls to review mode. The top bar is hidden, the shutter becomes save
		 * and is re-enabled, the filter button and menu open, and the watermark menu closes. The
		 * album button becomes retake, foot print is hidden and orientation is frozen.
		 */
		@Override
		protected void onProgressUpdate(Bitmap... values) {
			super.onProgressUpdate(values);
			mTopLayoutBar.setVisibility(View.GONE);
			mTakePicture.setClickable(true);
			mTakePicture.setImageResource(R.drawable.save_picture);

			mFilter.setVisibility(View.VISIBLE);
			mFilter.setBackgroundResource(R.drawable.left_btn_bg_select);
			mFilterMenu.setVisibility(View.VISIBLE);
			AnimationUtils.show(mFilterMenu);
			mWatermarkMenu.setVisibility(View.GONE);
			mWatermark.setBackgroundResource(R.drawable.right_btn_bg_unselect);

			mFromDiskBtn
					.setBackgroundResource(R.drawable.camera_btn_bg_unselect);
			mFromDiskBtn.setText(R.string.retake_picture);
			mOrientationListener.disable();
			mFootPrintBtn.setVisibility(View.GONE);
		}

		/**
		 * Ends the lock and, when both a picture and a GPU view exist, shows the picture on that
		 * view and drops the camera surface 200 ms later.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			isLocked = false;
			if (mOriginalBitmap != null && mFilterPreview != null) {
				mFilterPreview.setImage(mOriginalBitmap, false);
				mFilterPreview.setVisibility(View.VISIBLE);
				sHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						replaceFilterPreview();
					}
				}, 200);

			}
		}
	}

	/**
	 * Selecting a filter item other than the current one highlights it, loads its curve file from
	 * the raw resources and applies a new tone-curve filter to the GPU view. filter_menu_1 has no
	 * file and gets the filter with no curve loaded, and the previous item's highlight is cleared.
	 * It relies on mFilterPreview existing, as it does from initFilterPreview on.
	 */
	View.OnClickListener mOnFilterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InputStream filterStream = null;
			if (v != null) {
				int actionId = v.getId();
				if (actionId != mLastFilterId) {
					v.setBackgroundResource(R.drawable.filter_menu_selected);
					switch (actionId) {
					case R.id.filter_menu_2:
						filterStream = getResources().openRawResource(
								R.raw.bronze);
						break;
					case R.id.filter_menu_3:
						filterStream = getResources().openRawResource(
								R.raw.x_pro_ii);
						break;
					case R.id.filter_menu_4:
						filterStream = getResources().openRawResource(
								R.raw.one_nine_seven_seven);
						break;
					case R.id.filter_menu_5:
						filterStream = getResources().openRawResource(
								R.raw.brannan);
						break;
					case R.id.filter_menu_6:
						filterStream = getResources().openRawResource(
								R.raw.nashville);
						break;
					case R.id.filter_menu_7:
						filterStream = getResources().openRawResource(
								R.raw.gotham);
						break;
					case R.id.filter_menu_8:
						filterStream = getResources().openRawResource(
								R.raw.lord_kelvin);
						break;
					case R.id.filter_menu_9:
						filterStream = getResources().openRawResource(
								R.raw.hefe);
						break;
					case R.id.filter_menu_10:
						filterStream = getResources().openRawResource(
								R.raw.sun_kissed);
						break;
					}

					View currentView = mFilterMenu
							.findViewById(mLastFilterId);
					if (null != currentView) {
						currentView.setBackgroundDrawable(null);
					}
					mLastFilterId = actionId;

					mCurrentFilter = new GPUImageToneCurveFilter();
					if (null != filterStream) {
						mCurrentFilter.setFromCurveFileInputStream(filterStream);
					}
					mFilterPreview.setFilter(mCurrentFilter);
					mFilterPreview.requestRender();
				}
			}
		}
	};

	/**
	 * Closes the watermark menu. When a different column is tapped, it saves the current list and
	 * page under the old column's key, then loads the new column's list and saved page into a
	 * fresh adapter.
	 */
	View.OnClickListener mOnWatermarkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AnimationUtils.hide(mWatermarkMenu);
			if (mFilter.getVisibility() == View.VISIBLE) {
				mWatermark
						.setBackgroundResource(R.drawable.right_btn_bg_unselect);
			} else {
				mWatermark
						.setBackgroundResource(R.drawable.camera_btn_bg_unselect);
			}
			if (v != mSelectWatermarkMenu) {
				String oldColumnData = mSelectWatermarkMenu.getTag() + "";
				mAllWatermarks.put(oldColumnData, mCurrentWatermarks);
				mWatermarkSelect.put(oldColumnData, mPagerSelectIndex);
				mSelectWatermarkMenu.setBackgroundDrawable(null);
				mPagerSelectIndex = 0;

				String newColumData = v.getTag() + "";
				v.setBackgroundResource(R.drawable.watermark_columns_selected);

				mCurrentWatermarks = mAllWatermarks.get(newColumData);
				int selectIndex = mWatermarkSelect.get(newColumData);
				mSelectWatermarkMenu = v;
				mWatermarkPager.setAdapter(new WatermarkAdapter());
				mWatermarkPager.setCurrentItem(selectIndex, false);
			}
		}
	};
}
