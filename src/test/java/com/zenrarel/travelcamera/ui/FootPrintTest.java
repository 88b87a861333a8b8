/*
 * Robolectric tests for the footprint list, which groups photos into one row per day, newest
 * first, and for its photo detail screen. Each test prepares photos with photo(): rows inserted
 * through Photo.insertPhoto, JPEG files in the save folder that setUp empties, or both. It then
 * opens the activities and drives clicks, confirm dialogs and activity results, and checks the day
 * rows, the database, the files on disk and the started intents. The insertDB preference makes the
 * list screen take in the folder's files and then clear the flag. A detail screen is built from
 * the intent a thumb tap starts, and its result is passed back with receiveResult so that the list
 * reloads.
 */
package com.zenrarel.travelcamera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.TestSupport;
import com.zenrarel.travelcamera.data.Photo;
import com.zenrarel.travelcamera.db.ClientDBHelper;
import com.zenrarel.travelcamera.server.StubServer;
import com.zenrarel.travelcamera.util.FootPrintUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Native graphics mode makes BitmapFactory decode the actual JPEG bytes, and the width and height
 * checks on the fetched photo depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FootPrintTest {
    private ClientDBHelper db;

    @Before
    public void setUp() {
        // Each test gets a new helper over the application context.
        db = new ClientDBHelper(RuntimeEnvironment.getApplication());
        File dir = new File(Config.SAVE_DIRECTORY);
        // mkdirs runs before listFiles so the directory exists and listFiles returns an array
        // rather than null on a first run.
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            // Leftover files would be taken in by the insertDB tests or count as present on disk,
            // so the folder is emptied before each test.
            f.delete();
        }
    }


    /** A photo as the camera saves it: XBD_<time>[_<province>].jpg in the save folder, pending upload. */
    public static Photo photo(String time, int province, boolean onDisk) throws Exception {
        Photo p = new Photo();
        // For example, time "2014-01-10_12-00-00-00" with province 11 gives
        // XBD_2014-01-10_12-00-00-00_11.jpg. A province of zero or less drops the suffix, so -1
        // gives XBD_2014-01-08_09-00-00-00.jpg.
        p.photoFilename = "XBD_" + time + (province > 0 ? "_" + province : "") + ".jpg";
        p.photoPath = Config.SAVE_DIRECTORY + p.photoFilename;
        // The id starts out as the time string. The tests for uploaded photos overwrite it with
        // the server's id.
        p.photoId = p.photoTime = time;
        // The first ten characters must be yyyy-MM-dd. For example, "2014-01-10" splits into year
        // "2014", month "01" and day "10", which set the photo's day group.
        String[] ymd = time.substring(0, 10).split("-");
        p.photoYear = ymd[0];
        p.photoMonth = ymd[1];
        p.photoDay = ymd[2];
        // The address is the province name, which the list later joins into a day row's city text.
        p.photoAddress = FootPrintUtils.getProvince(province);
        // A portrait size. The rotation test overrides it with landscape dimensions.
        p.photoWidth = 1200;
        p.photoHeight = 1600;
        // Only the file is written here; the row is left to the caller. With onDisk false, the
        // photo exists only as a row, which the tests use for a pending photo whose file is gone.
        if (onDisk) {
            new File(Config.SAVE_DIRECTORY).mkdirs();
            FileOutputStream out = new FileOutputStream(p.photoPath);
            out.write(TestSupport.jpeg(12, 16, Color.RED));
            out.close();
        }
        return p;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Checks the listed days: day, then cities, for each row. */
    private static void assertDays(Activity f, String... dayCitys) {
        ListView list = (ListView) f.findViewById(android.R.id.list);
        ListAdapter days = list.getAdapter();
        assertEquals(dayCitys.length / 2, days.getCount());
        for (int i = 0; i < days.getCount(); i++) {
            // Each row is built without a convertView, so no earlier row's values can carry over.
            View row = days.getView(i, null, list);
            assertEquals(dayCitys[2 * i], text(row, R.id.item_day));
            assertEquals("2014/01", text(row, R.id.item_year_month));
            assertEquals(dayCitys[2 * i + 1], text(row, R.id.item_citys));
        }
    }

    /** Taps a thumb of the first day's grid; gives the detail screen's intent. */
    private static Intent tapThumb(Activity f, int position) {
        ListView list = (ListView) f.findViewById(android.R.id.list);
        // Only the list's first laid-out child is used, so this always taps into the first day
        // shown.
        GridView grid = (GridView) list.getChildAt(0).findViewById(R.id.item_grid);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // The detail screen is started for a result. If no activity was started,
        // getNextStartedActivityForResult returns null and this line throws.
        return shadowOf(f).getNextStartedActivityForResult().intent;
    }

    @Test
    public void groupsByDayNewestFirstAndFetchesUploadedPhotoMissingOnDisk() throws Exception {
        // The stub serves a 40x30 blue JPEG under id 77. That size differs from the 12x16 files
        // photo() writes, so the saved file can be told apart.
        StubServer.Photo sp = new StubServer.Photo();
        sp.id = "77";
        sp.bytes = TestSupport.jpeg(40, 30, Color.BLUE);
        StubServer.start().photos.put(sp.id, sp);
        Photo u = photo("2014-01-10_11-00-00-00", 11, false);
        // This row is marked uploaded, has no local path, and has a URL that names file 77, so the
        // screen has to download it.
        u.photoIsUpload = 1;
        u.photoId = sp.id;
        u.photoPath = null;
        u.photoUrl = "http://203.0.113.10:8002/v2.0/photo/file/77.jpg";
        // the 09th's only photo is pending and gone from disk
        for (Photo p : new Photo[] {photo("2014-01-10_12-00-00-00", 11, true), u, photo("2014-01-09_10-00-00-00", 31, false),
                photo("2014-01-08_12-00-00-00", 31, true), photo("2014-01-08_11-00-00-00", 11, true)}) {
            // Five rows are inserted. The list should drop the 09th's pending photo because its
            // file is missing, and it should fetch the 10th's uploaded one.
            Photo.insertPhoto(p, db);
        }
        Activity f = Robolectric.buildActivity(FootPrintActivity.class).setup().get();
        // This is the name photo() would give the uploaded photo (time 2014-01-10_11-00-00-00,
        // province 11), so the download must be saved under the camera's naming.
        final String saved = Config.SAVE_DIRECTORY + "XBD_2014-01-10_11-00-00-00_11.jpg";
        // time passes: Picasso's dispatcher hands its results over in delayed batches
        TestSupport.idleUntil("the downloaded photo saved back", () -> {
            // Each poll advances the main looper by 100 ms so that the delayed batches can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return new File(saved).length() > 0;
        });
        // Gives the screen 200 ms more of idle time after the file appears and before the checks.
        TestSupport.idleFor(200);
        Bitmap b = BitmapFactory.decodeFile(saved);
        // The 40x30 size shows that the saved file holds the stub's bytes.
        assertEquals(40, b.getWidth());
        assertEquals(30, b.getHeight());
        String bj = FootPrintUtils.getProvince(11), sh = FootPrintUtils.getProvince(31);
        // the 09th left the list and the database; the thumbs still open the detail at their place
        assertDays(f, "10", bj, "08", sh + "," + bj);
        // Five rows were inserted and only the 09th's row was removed, which leaves four.
        assertEquals(4, Photo.queryAllPhotos(db).size());
        // Tapping the second thumb of the 10th must send index 1.
        assertEquals(1, tapThumb(f, 1).getIntExtra("index", -1));
    }

    @Test
    public void cloudOpensAccountWhenSignedOutAndSaysItSyncsWhenSignedIn() {
        FootPrintActivity f = Robolectric.buildActivity(FootPrintActivity.class).setup().get();
        // With no photos, the screen shows its empty message in the view with
        // android.R.id.message.
        assertEquals("没有照片，去拍点吧!", text(f.getWindow().getDecorView(), android.R.id.message));
        View cloud = f.findViewById(R.id.bar_ok);
        // Without a token, the cloud button opens the account screen.
        cloud.performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(f).getNextStartedActivity().getComponent().getClassName());
        // commit() writes synchronously, so the next click sees the token. With a token, the click
        // starts no activity and only shows a toast.
        PreferenceManager.getDefaultSharedPreferences(f).edit().putString("token", "t").commit();
        cloud.performClick();
        assertNull(shadowOf(f).getNextStartedActivity());
        assertEquals("已经登录,正在同步！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withInsertDbShowsFolderPhotosAndTakesThemInOnce() throws Exception {
        photo("2014-01-09_11-12-13-00", 11, true);
        photo("2014-01-09_10-00-00-00", 31, true);
        photo("2014-01-08_09-00-00-00", -1, true);
        // An empty file without the XBD_ prefix. The later count of exactly three rows shows it
        // was not taken in.
        new File(Config.SAVE_DIRECTORY, "IMG_1.jpg").createNewFile();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // No rows exist; the flag alone makes the list read the three files in the folder.
        sp.edit().putBoolean("insertDB", true).commit();
        Activity f = Robolectric.buildActivity(FootPrintActivity.class).setup().get();
        // The days are shown straight after setup, before the rows are written. The 08th's photo
        // has province -1, so it has no address and its city text is empty.
        assertDays(f, "09", FootPrintUtils.getProvince(11) + "," + FootPrintUtils.getProvince(31), "08", "");
        TestSupport.idleUntil("the folder taken in", () -> Photo.queryAllPhotos(db).size() == 3);
        // The flag is cleared after the take-in, so the next opening does not read the folder
        // again.
        assertFalse(sp.getBoolean("insertDB", true));
    }

    @Test
    public void detailOpenedAfterADeleteAndReloadPagesThroughTheShownPhotos() throws Exception {
        // saved by the camera (rows and files), then the footprint's first opening reads the folder
        for (Photo p : new Photo[] {photo("2014-01-09_12-00-00-00", 31, true), photo("2014-01-09_11-00-00-00", 31, true),
                photo("2014-01-08_10-00-00-00", 31, true)}) {
            // Rows and files already exist before the take-in, which covers taking in a folder
            // whose photos are already in the table.
            Photo.insertPhoto(p, db);
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        sp.edit().putBoolean("insertDB", true).commit();
        Activity f = Robolectric.buildActivity(FootPrintActivity.class).setup().get();
        // The test waits for the take-in to finish before tapping, so the tap sees the final list.
        TestSupport.idleUntil("the folder taken in", () -> !sp.getBoolean("insertDB", true));
        Intent detail = tapThumb(f, 0);
        FootPrintDetailActivity d = Robolectric.buildActivity(FootPrintDetailActivity.class, detail).setup().get();
        d.findViewById(R.id.option_bottom_bar_delete).performClick();
        // The positive button confirms the delete of the shown photo, which is the 09th's 12:00
        // one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        d.onBackPressed();
        // The detail intent stands in as the request, and RESULT_OK makes the list reload.
        shadowOf(f).receiveResult(detail, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // the reload drops the photo whose file is gone from the grid, the table and the pages
        String sh = FootPrintUtils.getProvince(31);
        assertDays(f, "09", sh, "08", sh);
        // Three rows minus the deleted one leaves two, which also shows the take-in added no
        // duplicate rows.
        assertEquals(2, Photo.queryAllPhotos(db).size());
        // The new detail intent must carry only the two photos still shown. Its second page is the
        // 08th's file.
        ArrayList<Photo> pages = tapThumb(f, 0).getParcelableArrayListExtra("photoList");
        assertEquals(2, pages.size());
        assertEquals(Config.SAVE_DIRECTORY + "XBD_2014-01-08_10-00-00-00_31.jpg", pages.get(1).photoPath);
    }

    @Test
    public void detailDeleteAsksThenRemovesFromDbAndDiskAndShareOpensShare() throws Exception {
        Photo x = photo("2014-01-09_12-00-00-00", 11, true), y = photo("2014-01-09_11-00-00-00", 11, true);
        Photo z = photo("2014-01-08_10-00-00-00", 31, true);
        // y counts as uploaded and keeps server id 88, while x and z stay pending.
        y.photoIsUpload = 1;
        y.photoId = "88";
        for (Photo p : new Photo[] {x, y, z}) {
            Photo.insertPhoto(p, db);
        }
        FootPrintActivity f = Robolectric.buildActivity(FootPrintActivity.class).setup().get();
        Intent detail = tapThumb(f, 0);
        FootPrintDetailActivity d = Robolectric.buildActivity(FootPrintDetailActivity.class, detail).setup().get();
        View delete = d.findViewById(R.id.option_bottom_bar_delete);
        delete.performClick();
        // The negative button cancels, so all three rows must remain.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idleFor(100);
        assertEquals(3, Photo.queryAllPhotos(db).size());
        // The first delete removes x, the photo at index 0. The detail then shows y, so the second
        // delete removes y, and each delete must remove the file from disk.
        for (Photo gone : new Photo[] {x, y}) {
            assertTrue(new File(gone.photoPath).exists());
            delete.performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idleFor(100);
            assertFalse(new File(gone.photoPath).exists());
        }
        // the pending photo's row is gone; the uploaded one's stays, marked deleted
        assertEquals(2, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "photos"));
        assertEquals(-1, DatabaseUtils.longForQuery(db.getReadableDatabase(),
                "select is_upload from photos where photo_id = ?", new String[] {"88"}));
        d.findViewById(R.id.option_bottom_bar_share).performClick();
        // After two deletes the detail shows z, so sharing passes z's path as the name extra.
        Intent share = shadowOf(d).getNextStartedActivity();
        assertEquals(z.photoPath, share.getStringExtra("name"));
        ShareActivity s = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // A share screen opened from the detail hides the retake button.
        assertEquals(View.GONE, s.findViewById(R.id.retake_picture).getVisibility());
        d.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        shadowOf(f).receiveResult(detail, Activity.RESULT_OK, null);
        // Only the 08th remains after the reload.
        assertDays(f, "08", FootPrintUtils.getProvince(31));
    }

    @Test
    public void deletingTheLastOfThreeSharesTheNewLastOneShownAlsoAfterARotation() throws Exception {
        ArrayList<Photo> photos = new ArrayList<Photo>();
        for (String time : new String[] {"2014-01-09_12-00-00-00", "2014-01-09_11-00-00-00", "2014-01-08_10-00-00-00"}) {
            // landscape: the shown photo and its neighbour fit the screen together
            Photo p = photo(time, 11, true);
            p.photoWidth = 1600;
            p.photoHeight = 1200;
            photos.add(Photo.insertPhoto(p, db));
        }
        // The detail opens directly on the last of the three photos (index 2), with the whole list
        // as its pages.
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), FootPrintDetailActivity.class)
                .putExtra("index", 2).putParcelableArrayListExtra("photoList", photos);
        ActivityController<FootPrintDetailActivity> c = Robolectric.buildActivity(FootPrintDetailActivity.class, detail).setup();
        c.get().findViewById(R.id.option_bottom_bar_delete).performClick();
        // Deleting the last page must move the detail to the photo before it, which is
        // photos.get(1).
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleFor(100);
        // Turn 0 shares straight after the delete. Turn 1 first recreates the activity, and the
        // share must still target the photo that became last.
        for (int turn = 0; turn < 2; turn++) {
            if (turn == 1) {
                c.recreate();
                TestSupport.idleFor(100);
            }
            c.get().findViewById(R.id.option_bottom_bar_share).performClick();
            assertEquals(photos.get(1).photoPath, shadowOf(c.get()).getNextStartedActivity().getStringExtra("name"));
        }
        c.get().onBackPressed();
        // After a delete the detail returns RESULT_OK even when it was recreated, which tells the
        // list to reload.
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
    }
}
