/*
 * Tests XBDService, the background sync, against StubServer. A connectivity broadcast decides
 * whether the service is started, and a started service uploads the photos still pending in the
 * database and pulls in photos the account has on the server. The signed-in state is the "token"
 * preference, written by signedIn() or by the test. holdUploads() occupies both threads of
 * AsyncTask.DUAL_THREAD_EXECUTOR so uploads queue behind a latch, and TestSupport's idle loops let
 * worker threads and main-looper callbacks interleave in real time before the database and the
 * server's records are checked.
 */
package com.zenrarel.travelcamera.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zenrarel.travelcamera.TestSupport;
import com.zenrarel.travelcamera.data.Photo;
import com.zenrarel.travelcamera.db.ClientDBHelper;
import com.zenrarel.travelcamera.network.HttpRequest;
import com.zenrarel.travelcamera.network.HttpURLEncode;
import com.zenrarel.travelcamera.server.StubServer;
import com.zenrarel.travelcamera.ui.FootPrintTest;
import com.zenrarel.travelcamera.util.AsyncTask;
import com.zenrarel.travelcamera.util.FootPrintUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String SERVER = "http://203.0.113.10:8002";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ClientDBHelper db = new ClientDBHelper(app);


    /** The host's broadcast of a connected network of that type; gives the service it started, or null. */
    private Intent networkChange(int type) {
        // A connected, available network of the given type, as carried by the connectivity
        // broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        // Receivers run on the main looper, so the broadcast is only handled once it idles.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when the receiver started no service; the next call would return a later one,
        // since this one is consumed.
        return shadowOf(app).getNextStartedService();
    }

    /** Signs up an account at a fresh server and keeps its token; gives the server. */
    private StubServer signedIn(String email) throws Exception {
        // Stopping first gives a server with no accounts or photos from earlier tests, which the
        // photo counts below rely on.
        StubServer.stop();
        StubServer server = StubServer.start();
        HttpRequest signUp = new HttpRequest("POST", SERVER + "/v2.0/user/sign-up");
        signUp.setContent(new HttpURLEncode.Builder().add("email", email).add("passwd", "secret").build());
        // commit writes synchronously, so the service sees the token as soon as it starts.
        prefs.edit().putString("token", new JSONObject(signUp.execute().getContent()).getString("data")).commit();
        return server;
    }

    /** Keeps both upload threads busy until the latch is counted down. */
    private static CountDownLatch holdUploads() {
        final CountDownLatch hold = new CountDownLatch(1);
        for (int i = 0; i < 2; i++) {
            // Each task blocks on the latch, so work submitted afterwards waits in the queue until
            // countDown.
            AsyncTask.DUAL_THREAD_EXECUTOR.execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                }
            });
        }
        return hold;
    }

    /** Runs the started service as the host would. */
    private static void run(Intent service) {
        assertEquals(XBDService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the service is created and given start id
        // 1 here.
        Robolectric.buildService(XBDService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void onWifiUploadsPendingPhotosAndTakesInTheAccountsPhotos() throws Exception {
        StubServer.stop();
        StubServer server = StubServer.start();
        HttpRequest signUp = new HttpRequest("POST", SERVER + "/v2.0/user/sign-up");
        signUp.setContent(new HttpURLEncode.Builder().add("email", "t5.sync@a.example").add("passwd", "secret").build());
        String token = new JSONObject(signUp.execute().getContent()).getString("data");
        // a photo the account uploaded from elsewhere
        StubServer.Photo there = new StubServer.Photo();
        // A photo that exists only on the server, attached to the account so the sync must bring
        // it into the database.
        there.id = "500";
        there.takingTime = 1389000000000L;
        there.width = 1600;
        there.height = 1200;
        there.location = "L";
        server.photos.put(there.id, there);
        server.tokens.get(token).photos.add(there);
        // A local photo with a real file, pending upload; its bytes are compared with what the
        // server received.
        Photo here = Photo.insertPhoto(FootPrintTest.photo("2014-01-09_11-12-13-00", 11, true), db);
        prefs.edit().putString("token", token).commit();

        run(networkChange(ConnectivityManager.TYPE_WIFI));
        // Waits until the upload and the download are both done: nothing pending and two rows.
        TestSupport.idleUntil("the upload and the sync", () -> Photo.queryIsUpdatePhotos(db).isEmpty()
                && Photo.queryAllPhotos(db).size() == 2);
        List<Photo> all = Photo.queryAllPhotos(db);
        // The local photo is newer than the server one, and queryAllPhotos lists newest first.
        Photo up = all.get(0), in = all.get(1);
        StubServer.Photo got = server.photos.get(up.photoId);
        assertEquals(here.id, up.id);
        assertEquals(1, up.photoIsUpload);
        // The URL is built from the id the server gave the upload.
        assertEquals(SERVER + "/v2.0/photo/file/" + got.id + ".jpg", up.photoUrl);
        assertArrayEquals(Files.readAllBytes(new File(here.photoPath).toPath()), got.bytes);
        assertEquals(here.photoFilename, got.fileName);
        // The upload sends photoTime converted to a timestamp, and the download below converts the
        // server's timestamp back to text.
        assertEquals(FootPrintUtils.datetime2Timestamp(here.photoTime), got.takingTime);
        assertEquals(here.photoAddress, got.location);
        assertEquals(1200, got.width);
        assertEquals(1600, got.height);
        assertEquals("500", in.photoId);
        assertEquals(1, in.photoIsUpload);
        assertEquals(SERVER + "/v2.0/photo/file/500.jpg", in.photoUrl);
        assertEquals(FootPrintUtils.timestamp2Datetime("1389000000000"), in.photoTime);
        // photoDay is the day-of-month characters of the stored time text.
        assertEquals(in.photoTime.substring(8, 10), in.photoDay);
        assertEquals("L", in.photoAddress);
        assertEquals(1600, in.photoWidth);
    }

    @Test
    public void offWifiStopsUnlessAnyNetworkIsAllowedAndARefusedTokenIsCleared() throws Exception {
        // With only_wifi unset, a mobile network starts nothing and the service is stopped.
        assertNull(networkChange(ConnectivityManager.TYPE_MOBILE));
        assertEquals(XBDService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        prefs.edit().putBoolean("only_wifi", false).commit();
        // With mobile allowed the service is started; the server is started and the token set
        // afterwards, before the service runs.
        Intent service = networkChange(ConnectivityManager.TYPE_MOBILE);
        StubServer.start();
        prefs.edit().putString("token", "unknown").commit();
        Photo.insertPhoto(FootPrintTest.photo("2014-01-09_11-12-13-00", -1, true), db);
        run(service);
        // The server refuses the unknown token; the service clears it to "" and the photo stays
        // pending.
        TestSupport.idleUntil("the refused token cleared", () -> "".equals(prefs.getString("token", null)));
        assertEquals(1, Photo.queryIsUpdatePhotos(db).size());
    }

    @Test
    public void aStartWhileUploadsRunUploadsEachPhotoOnceAndDestroyStillCancelsThem() throws Exception {
        StubServer server = signedIn("t5.again@a.example");
        Photo.insertPhoto(FootPrintTest.photo("2014-01-09_11-12-13-00", 11, true), db);
        // First pass: two starts while uploads are held must still upload the photo once; second
        // pass: the service is destroyed before the held uploads are released, so the newly added
        // photo must not upload.
        for (boolean destroy : new boolean[] {false, true}) {
            // A fresh latch each pass so the service's upload queues behind the two blocking
            // tasks.
            CountDownLatch hold = holdUploads();
            ServiceController<XBDService> service = Robolectric.buildService(XBDService.class).create();
            service.startCommand(0, 1);
            TestSupport.idleFor(300);
            // A second start id while the first upload is still queued.
            service.startCommand(0, 2);
            TestSupport.idleFor(300);
            if (destroy) {
                service.destroy();
            }
            hold.countDown();
            if (!destroy) {
                TestSupport.idleUntil("the upload", () -> Photo.queryIsUpdatePhotos(db).isEmpty());
                // A second pending photo for the destroy pass; it must still be pending at the
                // end.
                Photo.insertPhoto(FootPrintTest.photo("2014-01-08_11-12-13-00", 11, true), db);
            }
            TestSupport.idleFor(500);
            // Still one server photo after each pass: no duplicate upload in the first, no upload
            // after destroy in the second.
            assertEquals(1, server.photos.size());
        }
        assertEquals(1, Photo.queryIsUpdatePhotos(db).size());
    }

    @Test
    public void anUploadAnswerThatIsEmptyOrNotJsonOrWithoutRetLeavesThePhotoPending() throws Exception {
        StubServer server = signedIn("t5.broken@a.example");
        Photo.insertPhoto(FootPrintTest.photo("2014-01-09_11-12-13-00", 11, true), db);
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // A crash on a worker thread would otherwise go unnoticed; the previous handler is
        // restored in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // Empty, not JSON, and JSON without "ret": each must leave the photo pending without a
            // crash.
            for (String answer : new String[] {"", "<html>Bad Gateway</html>", "{\"msg\":\"busy\"}"}) {
                server.uploadAnswer = answer;
                Robolectric.buildService(XBDService.class).create().startCommand(0, 1);
                // The wait relies on the server clearing uploadAnswer once it has sent it.
                TestSupport.idleUntil("the upload answered", () -> server.uploadAnswer == null);
                TestSupport.idleFor(300);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", crashes.toString());
        assertEquals(1, Photo.queryIsUpdatePhotos(db).size());
        // The server stored nothing, so the pending row is not masking an upload that actually
        // went through.
        assertEquals(0, server.photos.size());
    }
}
