/*
 * Tests the crop screen under Robolectric with native graphics. A picture picked from the album
 * goes from the camera screen through CropPhotoActivity and back into the camera's confirm mode
 * and save, and CropImageView's zoom limits, drag limits, frame ratio, rotation and cancel are
 * checked directly. picked writes a four-coloured 600 x 800 JPEG and registers it in the test
 * media store, so the colour at a known corner shows which part of the picture a crop kept. touch
 * builds raw multi-pointer MotionEvents, which pinch and drag combine, and crop starts the screen
 * and gives the main looper 200 ms to load the picture.
 */
package com.zenrarel.travelcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.TestSupport;
import com.zenrarel.travelcamera.data.Watermark;
import com.zenrarel.travelcamera.device.MediaStoreProvider;
import com.zenrarel.travelcamera.gesture.crop.CropImageView;
import com.zenrarel.travelcamera.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropPhotoTest {

    /** A picked 600x800 JPEG in quarters red, green / blue, yellow: its file and media store row. */
    private static Uri picked() throws Exception {
        // Registering the provider here gives each test that calls picked a media store to insert
        // into.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        Paint p = new Paint();
        for (int i = 0; i < 4; i++) {
            p.setColor(colors[i]);
            // Quarter i spans columns from i % 2 * 300 and rows from i / 2 * 400: red top-left,
            // green top-right, blue bottom-left, yellow bottom-right.
            new Canvas(b).drawRect(i % 2 * 300, i / 2 * 400, i % 2 * 300 + 300, i / 2 * 400 + 400, p);
        }
        File f = File.createTempFile("picked", ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ContentValues row = new ContentValues();
        // Only the _data column, the file path, is stored; the returned content uri names this
        // row.
        row.put("_data", f.getPath());
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    private static void assertColor(int expected, Bitmap b, int x, int y) {
        int c = b.getPixel(x, y);
        // The sum of the three channel differences must stay below 90; for example 0xfff01010
        // against red differs by 15 + 16 + 16 = 47 and passes.
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - Color.red(expected))
                + Math.abs(Color.green(c) - Color.green(expected)) + Math.abs(Color.blue(c) - Color.blue(expected)) < 90);
    }

    /** Starts the crop screen as the camera screen asks for it and waits for the picture. */
    private static CropPhotoActivity crop(Intent intent) {
        CropPhotoActivity a = Robolectric.buildActivity(CropPhotoActivity.class, intent).setup().get();
        // Gives the main looper 200 ms for the picture to load before the test reads the view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return a;
    }

    /** Dispatches a touch with one pointer per (x, y) pair; index 1 for pointer actions. */
    private static void touch(View v, int action, float... xy) {
        // The pointer count is half the number of coordinates, and pointer ids run 0 to n - 1 in
        // order.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Two fingers 100 apart on the view, spread to the given distance, lifted. */
    private static void pinch(View v, float distance) {
        touch(v, MotionEvent.ACTION_DOWN, 100, 200);
        // The second finger goes down at index 1, set in the action's pointer-index bits; the two
        // fingers start 100 px apart on y 200.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 200, 200);
        // The second finger moves so the spread becomes distance: 2000 gives 20 times the starting
        // spread, and 1 gives one hundredth.
        touch(v, MotionEvent.ACTION_MOVE, 100, 200, 100 + distance, 200);
        touch(v, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 200, 100 + distance, 200);
        touch(v, MotionEvent.ACTION_UP, 100, 200);
    }

    private static void drag(View v, float by) {
        touch(v, MotionEvent.ACTION_DOWN, 160, 200);
        // Moves by the same amount along both axes in a single step.
        touch(v, MotionEvent.ACTION_MOVE, 160 + by, 200 + by);
        touch(v, MotionEvent.ACTION_UP, 160 + by, 200 + by);
    }

    @Test
    public void albumPictureIsCroppedIntoConfirmModeAndSaved() throws Exception {
        StubServer.start();
        Uri uri = picked();
        Watermark.initWatermarks(RuntimeEnvironment.getApplication());
        ActivityController<CameraActivity> cc = Robolectric.buildActivity(CameraActivity.class).setup();
        final CameraActivity camera = cc.get();
        camera.findViewById(R.id.photo_album).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands the picked uri back to the camera as the picker's result, after which the camera
        // starts the crop screen.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Intent toCrop = shadowOf(camera).getNextStartedActivity();
        CropPhotoActivity crop = crop(toCrop);
        // The camera is paused while the crop screen is in front and resumed only after it
        // receives the crop result.
        cc.pause();
        ViewGroup bar = (ViewGroup) crop.findViewById(R.id.layout);
        // The last child of the bottom bar confirms the crop.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ShadowActivity sc = shadowOf(crop);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, sc.getResultCode());
        Bitmap cut = BitmapFactory.decodeStream(crop.getContentResolver().openInputStream(
                (Uri) sc.getResultIntent().getParcelableExtra("cropUri")));
        // The 600 x 800 pick comes back as a 1200 x 1600 crop.
        assertEquals(1200, cut.getWidth());
        assertEquals(1600, cut.getHeight());
        shadowOf(camera).receiveResult(toCrop, sc.getResultCode(), sc.getResultIntent());
        cc.resume();
        // Confirm mode is reached once the original bitmap is set and the album button shows the
        // retake label.
        TestSupport.idleUntil("confirm mode", () -> ReflectionHelpers.getField(camera, "mOriginalBitmap") != null
                && camera.getString(R.string.retake_picture).equals(
                ((Button) camera.findViewById(R.id.photo_album)).getText().toString()));
        Bitmap shown = ReflectionHelpers.getField(camera, "mOriginalBitmap");
        assertEquals(1200, shown.getWidth());
        assertEquals(1600, shown.getHeight());
        // The top-left stays red and the bottom-right yellow, so the crop kept the whole picture
        // upright.
        assertColor(Color.RED, shown, 100, 100);
        assertColor(Color.YELLOW, shown, 1100, 1500);

        // In confirm mode the shutter saves the picture and opens the share screen with the saved
        // path.
        camera.findViewById(R.id.tack_picture).performClick();
        final Intent[] share = new Intent[1];
        TestSupport.idleUntil("share screen", () -> (share[0] = shadowOf(camera).getNextStartedActivity()) != null);
        assertEquals(ShareActivity.class.getName(), share[0].getComponent().getClassName());
        String name = share[0].getStringExtra("name");
        assertTrue(name, name.startsWith(Config.SAVE_DIRECTORY + "XBD_"));
        Bitmap photo = BitmapFactory.decodeFile(name);
        assertEquals(1200, photo.getWidth());
        assertEquals(1600, photo.getHeight());
        // This class has no setUp, so the server started at the beginning of this test is stopped
        // here.
        StubServer.stop();
    }

    @Test
    public void cropRules() throws Exception {
        CropPhotoActivity a = crop(new Intent().putExtra("cropUri", picked()));
        CropImageView v = (CropImageView) a.findViewById(R.id.crop);
        // The scale after the picture is fitted to the frame; both zoom limits are compared with
        // it.
        float fit = v.getScale();
        // A pinch is held to five times the fitted scale and, pinched in, to the scale that covers the frame.
        pinch(v, 2000);
        assertEquals(5 * fit, v.getScale(), 1e-4);
        // A drag that would uncover the frame stops with the picture's corner at the frame's.
        drag(v, 5000);
        // Image X and Y are centres, so subtracting half the scaled size gives the edges; the left
        // edge must be at 0, and the top at (height - width * 4/3) / 2, the top of a 3:4 frame
        // centred vertically.
        assertEquals(0, v.getImageX() - v.getScaledWidth() / 2f, 1);
        assertEquals((v.getHeight() - v.getWidth() * 4 / 3f) / 2, v.getImageY() - v.getScaledHeight() / 2f, 1);
        // Dragged right and down, the top-left part of the picture fills the frame, so even the
        // crop's far corner is red.
        assertColor(Color.RED, v.getCroppedImage(), 1100, 1500);
        drag(v, -5000);
        // Dragged the other way, the bottom-right quarter fills the frame, and even the crop's
        // near corner is yellow.
        assertColor(Color.YELLOW, v.getCroppedImage(), 100, 100);
        // A spread from 100 down to 1 would zoom far out, but the scale stops at the fitted scale.
        pinch(v, 1);
        assertEquals(fit, v.getScale(), 1e-4);

        View ratio = a.findViewById(R.id.ratio);
        // The ratio button toggles its tag between "0" and "1"; at "1" the crop comes out 1600 x
        // 1200, and back at "0" it is 1600 high again.
        ratio.performClick();
        assertEquals("1", ratio.getTag());
        Bitmap cut = v.getCroppedImage();
        assertEquals(1600, cut.getWidth());
        assertEquals(1200, cut.getHeight());
        ratio.performClick();
        assertEquals("0", ratio.getTag());
        assertEquals(1600, v.getCroppedImage().getHeight());

        int w = v.getImageWidth();
        int h = v.getImageHeight();
        // Rotating swaps the image's width and height, and the red top-left quarter moves to the
        // top-right, checked 10 px in from that corner.
        a.findViewById(R.id.rotate).performClick();
        assertEquals(h, v.getImageWidth());
        assertEquals(w, v.getImageHeight());
        assertColor(Color.RED, ((BitmapDrawable) v.getDrawable()).getBitmap(), h - 10, 10);

        a.findViewById(R.id.cancel).performClick();
        assertTrue(a.isFinishing());
        // Cancel finishes with RESULT_CANCELED and no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }

    @Test
    public void fileUriOfWidePictureCropsUnderWideFrame() throws Exception {
        File f = File.createTempFile("wide", ".jpg");
        FileOutputStream out = new FileOutputStream(f);
        // An 1100 x 1000 blue JPEG is written straight to a file and opened by a file uri instead
        // of a media store uri.
        out.write(TestSupport.jpeg(1100, 1000, Color.BLUE));
        out.close();
        CropPhotoActivity a = crop(new Intent().putExtra("cropUri", Uri.fromFile(f)));
        CropImageView v = (CropImageView) a.findViewById(R.id.crop);
        // The picture is loaded at its full width of 1100.
        assertEquals(1100, v.getImageWidth());
        // Under the 4:3 frame the 11:10 picture is fitted to the frame's width.
        a.findViewById(R.id.ratio).performClick();
        Bitmap cut = v.getCroppedImage();
        assertEquals(1600, cut.getWidth());
        // Still blue at x 1590, near the right edge, so the picture covers the whole width of the
        // frame.
        assertColor(Color.BLUE, cut, 1590, 600);
    }
}
