/*
 * Exercises the camera screen under Robolectric with native graphics: shooting and saving with
 * filters and templates, flash and camera switching, tap-to-focus, editing template text and
 * place, template updates from the stub server, rotation broadcasts, and the failure paths for
 * camera, location, geocoder and storage. Each test restarts the stub server and registers
 * MediaStoreProvider under the media authority. open then loads the built-in templates and builds
 * CameraActivity, keeping it and its watermark pager in fields that the helpers share. The helpers
 * follow the screen's order: locate feeds a GPS fix and waits for the place the pager carries as
 * its tag, shoot stages a sideways JPEG and makes the first shutter press, and save makes the
 * second and returns the path handed to the share screen. Pixel checks draw views into bitmaps and
 * compare colours within small tolerances, and shadows replace Geocoder and, in one test, the
 * camera open call.
 */
package com.zenrarel.travelcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.TestSupport;
import com.zenrarel.travelcamera.data.Photo;
import com.zenrarel.travelcamera.data.Watermark;
import com.zenrarel.travelcamera.data.WatermarkItem;
import com.zenrarel.travelcamera.data.WatermarkItemValue;
import com.zenrarel.travelcamera.db.ClientDBHelper;
import com.zenrarel.travelcamera.device.MediaStoreProvider;
import com.zenrarel.travelcamera.device.ShadowDeviceCamera;
import com.zenrarel.travelcamera.server.StubServer;
import com.zenrarel.travelcamera.util.BitmapUtils;
import com.zenrarel.travelcamera.util.LocationHelper;
import com.zenrarel.travelcamera.watermark.WatermarkView;
import com.zenrarel.travelcamera.watermark.WatermarkViewHelper;
import com.zenrarel.travelcamera.widget.DirectionalViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = CameraTest.BeijingGeocoder.class)
public class CameraTest {

    /** The host's geocoder: every point lies in Beijing (Robolectric's own answers nothing). */
    @Implements(Geocoder.class)
    public static class BeijingGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.CHINA);
            address.setAdminArea("北京市");
            address.setLocality("北京市");
            return Collections.singletonList(address);
        }
    }

    /** A camera that cannot be opened, as when another app holds it. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowDeviceCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Both are replaced on every open call, so the helpers always act on the latest screen.
     */
    private CameraActivity a;
    private DirectionalViewPager pager;

    @Before
    public void setUp() {
        StubServer.stop();
        StubServer.start();
        // Registers the test media store provider, which the storage test later queries for image
        // rows.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }


    /** Loads the built-in templates as the splash does, then opens the camera screen. */
    private void open() {
        Watermark.initWatermarks(RuntimeEnvironment.getApplication());
        a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        pager = (DirectionalViewPager) a.findViewById(R.id.watermark_preview);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A fix at Tian'anmen Square: the nearest of the server's places goes onto the template. */
    private void locate() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9032);
        fix.setLongitude(116.3975);
        // The fix is stamped with the current time so the screen takes it as a current position.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The place arrives asynchronously after the fix, and the pager's tag stays null until it
        // does.
        TestSupport.idleUntil("the place", () -> pager.getTag() != null);
        WatermarkItemValue place = (WatermarkItemValue) pager.getTag();
        assertEquals("天安门广场", place.value);
        assertEquals("晴 -6~3℃", place.filed2);
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a button with no listener
        // fails here.
        assertTrue(a.findViewById(id).performClick());
    }

    /** First shutter press: focus, shot, and the picture loads for confirming. */
    private void shoot(int color) throws Exception {
        // Camera frames arrive sideways.
        ShadowDeviceCamera.setPicture(TestSupport.jpeg(1600, 1200, color));
        click(R.id.tack_picture);
        // The first press locks the screen while the captured picture loads; seeing the lock set
        // right after the click shows the capture started.
        assertTrue(a.isLocked);
        TestSupport.idleUntil("the picture", () -> !a.isLocked);
    }

    /** Second shutter press: saves; gives the path handed to the share screen. */
    private String save() throws Exception {
        click(R.id.tack_picture);
        // peek leaves the intent queued, so the next line can take it and check its target.
        TestSupport.idleUntil("the share screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return share.getStringExtra("name");
    }

    private static Bitmap draw(View v) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void assertColor(int expected, int actual) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 4, and ignores
        // alpha; for example 0xff4080c0 matches 0xff4284bd but not 0xff4088c0.
        for (int s = 0; s < 24; s += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> s & 255) - (actual >> s & 255)) <= 4);
        }
    }

    /** A finger tap on the watermark pager (the preview), in its coordinates. */
    private void tap(float x, float y) {
        draw(pager);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // Down and up share one event time and position, so together they form a tap rather
            // than a drag.
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            pager.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The centre of what the focus view draws. */
    private int[] focusCentre() {
        Bitmap b = draw(a.findViewById(R.id.autoFocus_img));
        // Bounding box of the non-transparent pixels, starting from an empty box.
        int minX = b.getWidth(), minY = b.getHeight(), maxX = -1, maxY = -1;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (Color.alpha(b.getPixel(x, y)) != 0) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        // The centre rounds half up: pixels 128 to 191 give (128 + 191 + 1) / 2 = 160.
        return new int[] { (minX + maxX + 1) / 2, (minY + maxY + 1) / 2 };
    }

    private static int imageRes(View button) {
        // Reads which drawable resource the button's bitmap came from, so the flash icon can be
        // compared by resource id.
        return shadowOf((BitmapDrawable) ((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    private List<String> wids(String category) {
        List<String> wids = new ArrayList<String>();
        // A new database helper for each query makes each call see the templates stored at that
        // moment.
        for (Watermark w : Watermark.queryShowWatermark(category, new ClientDBHelper(a))) {
            wids.add(w.wid);
        }
        return wids;
    }

    @Test
    public void shootAndSaveWithFirstFilterAndTemplate() throws Exception {
        open();
        locate();
        // Category "6" shows template 7, its icon (wm_food) at (0.05, 0.7) of the picture.
        click(R.id.watermark_menu_6);
        shoot(0xff4080c0);
        String path = save();
        File file = new File(path);
        // The saved file must sit directly in Config.SAVE_DIRECTORY.
        assertEquals(new File(Config.SAVE_DIRECTORY), file.getParentFile());
        // Beijing's province code ends the name.
        assertTrue(file.getName(), file.getName().matches("XBD_\\d{4}-\\d\\d-\\d\\d_[\\d-]+_11\\.jpg"));
        Bitmap photo = BitmapFactory.decodeFile(path);
        // The 1600 x 1200 sideways capture is saved upright as 1200 x 1600.
        assertEquals(1200, photo.getWidth());
        assertEquals(1600, photo.getHeight());
        // The first filter leaves the picture as taken; the 96 px icon sits at (60, 1120).
        assertColor(0xff4080c0, photo.getPixel(600, 400));
        // The icon sits at 0.05 * 1200 = 60 and 0.7 * 1600 = 1120, so the icon's pixel (48, 48)
        // lands at (108, 1168) in the photo.
        assertColor(BitmapFactory.decodeStream(a.getAssets().open("wm_food.png")).getPixel(48, 48),
                photo.getPixel(108, 1168));
        // The save adds exactly one row that is not yet uploaded, carrying the file path, the file
        // name and the geocoded address.
        List<Photo> rows = Photo.queryIsUpdatePhotos(new ClientDBHelper(a));
        assertEquals(1, rows.size());
        assertEquals(path, rows.get(0).photoPath);
        assertEquals(file.getName(), rows.get(0).photoFilename);
        assertEquals(0, rows.get(0).photoIsUpload);
        assertEquals("北京市", rows.get(0).photoAddress);
    }

    @Test
    public void templateWithServerIconSaves() throws Exception {
        // Template 903 (category 5) has its icon on the server only; the save downloads it.
        prefs().edit().putLong("last_update_watermark_time", 1389052800L).commit();
        // The first open starts the template update; once 903 is stored, the second open rebuilds
        // the screen so its pager lists the new template.
        open();
        TestSupport.idleUntil("the new template", () -> wids("5").contains("903"));
        open();
        click(R.id.watermark_menu_5);
        // Selects template 903 by its position in category 5, without animation.
        pager.setCurrentItem(wids("5").indexOf("903"), false);
        shoot(0xff4080c0);
        // This second shutter press starts the save, which needs the icon that exists only on the
        // server.
        click(R.id.tack_picture);
        // Nothing but the image loader may hold the download's target now.
        System.gc();
        // Time passes: the image loader hands its results over in delayed batches.
        TestSupport.idleUntil("the share screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        // R.id.saveing_ver must be GONE once the share screen has started.
        assertEquals(View.GONE, a.findViewById(R.id.saveing_ver).getVisibility());
    }

    @Test
    public void filterChangesPreviewAndSavedPixels() throws Exception {
        open();
        shoot(0xff4080c0);
        ViewGroup container = (ViewGroup) a.findViewById(R.id.preview_container);
        // The last child of the container is the preview of the captured picture.
        View preview = container.getChildAt(container.getChildCount() - 1);
        assertColor(0xff4080c0, draw(preview).getPixel(160, 200));
        // bronze: red 0->30, 255->255; green 0->10, 255->230; blue 0->0, 255->170; all channels as is.
        click(R.id.filter_menu_2);
        // The curves map linearly between the listed ends: red 30 + 64 * 225/255 ≈ 86, green 10 +
        // 128 * 220/255 ≈ 120, and blue 192 * 170/255 = 128.
        int bronze = Color.rgb(86, 120, 128);
        assertColor(bronze, draw(preview).getPixel(160, 200));
        // The saved file shows the same filtered colour as the preview.
        assertColor(bronze, BitmapFactory.decodeFile(save()).getPixel(600, 400));
    }

    @Test
    public void flashAndCameraSwitch() throws Exception {
        open();
        View flash = a.findViewById(R.id.camera_change_flash);
        assertEquals(R.drawable.flashlight_off, imageRes(flash));
        click(R.id.camera_change_flash);
        // Turning the flash on is stored under last_is_flash and shown with the on icon.
        assertTrue(prefs().getBoolean("last_is_flash", false));
        assertEquals(R.drawable.flashlight_on, imageRes(flash));
        // The front camera has no flash and no focus.
        click(R.id.change_my_camera);
        // The switch stores the camera id and opens camera 1; the flash button is then disabled
        // and the focus image hidden.
        assertEquals(1, prefs().getInt("last_camera_id", 0));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertFalse(flash.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.autoFocus_img).getVisibility());
        click(R.id.change_my_camera);
        // Switching back stores 0 and reopens camera 0; the default 1 in the lookup makes sure the
        // 0 was actually written.
        assertEquals(0, prefs().getInt("last_camera_id", 1));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(flash.isEnabled());
        // The next start keeps the flash setting.
        open();
        assertEquals(R.drawable.flashlight_on, imageRes(a.findViewById(R.id.camera_change_flash)));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = BusyCamera.class)
    public void cameraThatFailsToOpenIsTriedAgainOnResume() throws Exception {
        Watermark.initWatermarks(RuntimeEnvironment.getApplication());
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
        // The failed open is reported with a toast during setup, and setup still completes.
        assertEquals("无法连接到相机服务！", ShadowToast.getTextOfLatestToast());
        // Resetting the toasts makes the next assertion see a toast shown on resume, not the one
        // from setup.
        ShadowToast.reset();
        c.pause().resume();
        assertEquals("无法连接到相机服务！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapMovesFocus() throws Exception {
        open();
        // 320 x 470 screen: the preview is 320 x 426 and the focus image 64 x 64.
        assertEquals(160, focusCentre()[0]);
        assertEquals(213, focusCentre()[1]);
        // A tap centres the focus image on the touch point.
        tap(80, 100);
        assertEquals(80, focusCentre()[0]);
        assertEquals(100, focusCentre()[1]);
        // After 100 ms of idle time the focus image is hidden again.
        TestSupport.idleFor(100);
        assertEquals(View.GONE, a.findViewById(R.id.autoFocus_img).getVisibility());
        // Near the edges the image stays whole inside the preview.
        tap(3, 420);
        // The centre is clamped to half the 64 px image from each edge: x 3 becomes 32, and y 420
        // becomes 426 - 32 = 394.
        assertEquals(32, focusCentre()[0]);
        assertEquals(426 - 32, focusCentre()[1]);
    }

    @Test
    public void watermarkTextAndPlace() throws Exception {
        open();
        locate();
        // The first template (0.05, 0.7 of 320 x 426, 160 x 85): its text at (32, 4), 10 wide,
        // its place at (32, 34).
        tap(60, 306);
        TextView tip = (TextView) a.findViewById(R.id.tooltip);
        EditText text = (EditText) a.findViewById(R.id.edit_text);
        // The tooltip shows the typed length over the 10-character limit.
        assertEquals("0/10", tip.getText().toString());
        text.setText("一二三四五六七八九十壹贰");
        assertEquals("12/10", tip.getText().toString());
        // While typing, 12 characters show as 12/10; after confirm, reopening the editor shows
        // only the first ten.
        click(R.id.confirm);
        tap(60, 306);
        assertEquals("一二三四五六七八九十", text.getText().toString());

        // y 335 is about 37 inside the template, on the place item at y 34, which opens the place
        // picker.
        tap(60, 335);
        assertEquals(View.VISIBLE, a.findViewById(R.id.location).getVisibility());
        ListView list = (ListView) a.findViewById(android.R.id.list);
        Object picked = list.getAdapter().getItem(2);
        // Clicking the third list entry must make that exact object the pager's tag.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertSame(picked, pager.getTag());

        EditText place = (EditText) a.findViewById(R.id.location_edit);
        // Confirming an empty place edit shows a toast and keeps the place picked from the list.
        click(R.id.location_confirm);
        assertEquals("请输入位置", ShadowToast.getTextOfLatestToast());
        assertSame(picked, pager.getTag());
        place.setText("西湖边");
        click(R.id.location_confirm);
        // A typed place replaces the tag with a value that holds the text.
        assertEquals("西湖边", ((WatermarkItemValue) pager.getTag()).value);
    }

    @Test
    public void noLocationServiceGivesToast() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(LocationManager.class);
        // With both the GPS and network providers disabled, opening the screen must show a toast.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open();
        assertEquals("请打开定位服务！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void templateUpdateFromServer() throws Exception {
        // Known up to template 901's time: the server sends 902 and 903.
        prefs().edit().putLong("last_update_watermark_time", 1388534400L).commit();
        open();
        // Waits until the update from the server has stored template 903 under category 5.
        TestSupport.idleUntil("the new templates", () -> wids("5").contains("903"));
        assertTrue(wids("2").contains("902"));
        assertFalse(wids("1").contains("901"));
        // The stored update time is moved to a value later than the one set before opening.
        assertEquals(1389571200L, prefs().getLong("last_update_watermark_time", 0));
    }

    @Test
    public void rotatingViewsSurviveDetachAndAttach() throws Exception {
        open();
        // A rotating button, a filter menu text and the first template page.
        View[] views = { a.findViewById(R.id.photo_album), a.findViewById(R.id.filter_menu_1), pager.getChildAt(0) };
        // A button, a text and a template each detached and attached twice still turn.
        for (View v : views) {
            ViewGroup parent = (ViewGroup) v.getParent();
            int at = parent.indexOfChild(v);
            for (int i = 0; i < 2; i++) {
                parent.removeView(v);
                parent.addView(v, at);
            }
        }
        views[2].draw(new Canvas(Bitmap.createBitmap(320, 426, Bitmap.Config.ARGB_8888)));
        // After the detach and attach cycles, an orientation of 1 must still reach all three
        // views: both rotating views target 270 degrees, and the template enters ROTATE mode.
        a.sendBroadcast(new Intent(Config.ROTATEVIEW_RECEIVER).putExtra(Config.ROTATEVIEW_ORIENTATION, 1));
        // Runs the queued broadcast delivery on the main looper before the fields are read.
        shadowOf(a.getMainLooper()).idle();
        assertEquals(270, (int) ReflectionHelpers.getField(views[0], "mTargetDegree"));
        assertEquals(270, (int) ReflectionHelpers.getField(views[1], "mTargetDegree"));
        assertEquals(WatermarkView.Mode.ROTATE, ReflectionHelpers.getField(views[2], "mMode"));
    }

    /** A geocoder with no network. */
    @Implements(Geocoder.class)
    public static class OfflineGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
            // Every lookup fails with IOException, as it would with no network.
            throw new IOException("offline");
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = OfflineGeocoder.class)
    public void geocoderErrorIsReportedOnceOnMainThread() throws Exception {
        // A copy-on-write list lets the listener add from any thread while the test reads it.
        final List<Thread> errors = new CopyOnWriteArrayList<Thread>();
        open();
        LocationHelper helper = new LocationHelper(a);
        helper.setOnLocationInfoListener(new LocationHelper.OnLocationInfoListener() {
            public void onLocationInfo(String provider, double latitude, double longitude, String[] addressLine) {
            }

            public void onError(int errorCode) {
                // Only error code 3 is recorded, together with the thread it was reported on.
                if (errorCode == 3) {
                    errors.add(Thread.currentThread());
                }
            }

            public void onNetworkError() {
            }
        });
        // A fix with default coordinates and the current time, so it counts as a fresh cached fix.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) a.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The fresh cached fix is looked up at once.
        helper.onResume();
        TestSupport.idleFor(500);
        // Exactly one entry, the main thread: the error was reported once, on the main thread,
        // within 500 ms of idle time.
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), errors);
    }

    @Test
    public void placeWithOneCellLeftIsCut() {
        // A full-width template one tenth high that holds one place item of type 2, text size 30
        // and length 10.
        Watermark w = new Watermark();
        w.width = 1;
        w.height = 0.1;
        WatermarkItem item = new WatermarkItem();
        item.type = 2;
        item.size = 30;
        item.value = new WatermarkItemValue();
        item.value.length = 10;
        w.items = Collections.singletonList(item);
        WatermarkItemValue place = new WatermarkItemValue();
        place.value = "天安门广场";
        // Built once so that the static fontWidths map has a cell width for size 30 before the
        // item's left edge is set from it.
        new WatermarkViewHelper(RuntimeEnvironment.getApplication(), 640, w, place);
        Map<Integer, Integer> cells = ReflectionHelpers.getStaticField(WatermarkViewHelper.class, "fontWidths");
        // One and a half cells from the right edge: the place does not fit and is cut.
        item.left = 1 - cells.get(30) * 1.5 / 640;
        // The test passes if drawing the cut place into a null bitmap raises no exception.
        new WatermarkViewHelper(RuntimeEnvironment.getApplication(), 640, w, place).drawBitmap(null);
    }

    @Test
    public void pictureThatCannotBeWrittenIsNotRegistered() throws Exception {
        // The photo folder and the storage root are plain files, so nothing can be written.
        Context app = RuntimeEnvironment.getApplication();
        File[] dirs = { new File(Config.SAVE_DIRECTORY), Environment.getExternalStorageDirectory() };
        for (File dir : dirs) {
            dir.mkdirs();
            // Each folder is moved aside to a -away name and replaced by an empty file; the
            // assertion fails if either step does not succeed.
            assertTrue(dir.renameTo(new File(dir + "-away")) && dir.createNewFile());
        }
        try {
            // The byte-array overload returns an empty string when it cannot write, and the bitmap
            // overload returns null.
            assertEquals("", BitmapUtils.savePictureToDisk(app, 11, TestSupport.jpeg(40, 30, Color.RED), null));
            assertNull(BitmapUtils.savePictureToDisk(app, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 0));
            // Neither failed save may leave a media store row.
            assertEquals(0, app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null).getCount());
        } finally {
            // Runs even when an assertion failed: the plain file is deleted and the folder renamed
            // back.
            for (File dir : dirs) {
                dir.delete();
                new File(dir + "-away").renameTo(dir);
            }
        }
    }
}
