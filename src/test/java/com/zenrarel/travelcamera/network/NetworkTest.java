/*
 * Sends real HTTP requests from the network package to StubServer and checks both what the server
 * recorded and what the callbacks received. bodiesArriveWhole covers a URL-encoded body and a
 * multipart body with a binary file, reserved characters and non-ASCII text, comparing each field
 * with the server's record. asyncRequest covers AsyncHttpRequest's success, HTTP error and
 * connection failure paths and the thread each callback runs on. Each async case goes through
 * run(), which waits for one callback and then a bit longer to catch a second.
 */
package com.zenrarel.travelcamera.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.zenrarel.travelcamera.TestSupport;
import com.zenrarel.travelcamera.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The network package against the server replacement, reached through the HTTP proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Test
    public void bodiesArriveWhole() throws Exception {
        StubServer server = StubServer.start();
        // The '+' in the email and the '&', '=', space and non-ASCII in the password must be
        // escaped by the form encoder and arrive unchanged.
        String email = "a+b@mail.example";
        HttpRequest signUp = new HttpRequest("POST", "http://203.0.113.10:8002/v2.0/user/sign-up");
        signUp.setContent(new HttpURLEncode.Builder().add("email", email).add("passwd", "p&=w 密").build());
        // The sign-up answer carries the token under "data", which the upload below needs.
        String token = new JSONObject(signUp.execute().getContent()).getString("data");
        assertEquals("p&=w 密", server.accounts.get(email).passwd);

        // Multiplying by 7 cycles through all 256 byte values, so the file holds bytes that are
        // not valid text and would be damaged by any text encoding of the body.
        byte[] bytes = new byte[3000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "up.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        HttpRequest upload = new HttpRequest("POST", "http://203.0.113.10:8002/v2.0/photo/upload");
        // Bounds a stalled multipart stream to 5 s instead of blocking the test.
        upload.setConnectTimeout(5000);
        upload.setReadTimeout(5000);
        upload.setContent(new HttpMultipart.Builder().addParam("token", token).addParam("taking_time", "1389060000000")
                .addParam("location", "北京市 天安门").addParam("width", "1200").addParam("height", "1600")
                .addPart(new HttpPart.FilePart(file, "imgFile", "image/jpg", "XBD_1.jpg")).build());
        JSONObject answer = new JSONObject(upload.execute().getContent());
        assertEquals(200, answer.getInt("ret"));
        StubServer.Photo photo = server.photos.get(answer.getJSONObject("data").getString("id"));
        assertArrayEquals(bytes, photo.bytes);
        assertEquals("XBD_1.jpg", photo.fileName);
        assertEquals("image/jpg", photo.contentType);
        assertEquals("北京市 天安门", photo.location);
        // The multipart text field must be parsed back into the same long.
        assertEquals(1389060000000L, photo.takingTime);
        assertEquals(1600, photo.height);
    }

    /** Records what reaches the callback, and on which thread. */
    static class Recorder implements AsyncCallback<String> {
        /**
         * Each onResult or onError adds one entry, so the list's size counts callbacks.
         */
        final List<String> calls = new ArrayList<String>();
        Thread responseThread, resultThread;
        AsyncError error;

        @Override
        public String onResponse(HttpResponse response) {
            responseThread = Thread.currentThread();
            return response.getContent();
        }

        @Override
        public void onResult(String result, boolean fromCancel) {
            resultThread = Thread.currentThread();
            calls.add("result " + fromCancel + " " + result);
        }

        @Override
        public void onError(AsyncError e) {
            error = e;
            calls.add("error");
        }
    }

    /**
     * A single AsyncBuilder request whose callbacks must fire exactly once; the extra 100 ms lets
     * a duplicate callback show up before the size check.
     */
    private static Recorder run(String url) throws Exception {
        final Recorder r = new Recorder();
        new AsyncHttpRequest<String>(r, RuntimeEnvironment.getApplication()).execute(new AsyncBuilder(url));
        TestSupport.idleUntil(url, () -> !r.calls.isEmpty());
        TestSupport.idleFor(100);
        assertEquals(1, r.calls.size());
        return r;
    }

    @Test
    public void asyncRequest() throws Exception {
        StubServer server = StubServer.start();
        // A newer version on the server makes the version check answer with the download URL.
        server.latestVersion = 20140301;
        Recorder ok = run("http://www.feedback-host.example/feedback/api/version?platform=android&appid=1&version=1");
        assertEquals("result false {\"data\":{\"url\":\"" + server.latestUrl + "\"}}", ok.calls.get(0));
        // onResponse ran on a worker thread and onResult on the main thread.
        assertTrue(ok.responseThread != Looper.getMainLooper().getThread());
        assertEquals(Looper.getMainLooper().getThread(), ok.resultThread);

        Recorder missing = run("http://203.0.113.10:8002/no/such/path");
        assertEquals("error", missing.calls.get(0));
        // An HTTP error goes straight to onError with its status, and onResponse is never called.
        assertEquals(404, missing.error.getStatusCode());
        assertNull(missing.responseThread);

        // Port 1 on this machine refuses (loopback is never proxied).
        Recorder refused = run("http://127.0.0.1:1/v1.0/wm/update?category_id=0&timestamp=0");
        // A connection failure reports the exception and no HTTP status of 200 or above.
        assertEquals("error", refused.calls.get(0));
        assertNotNull(refused.error.getException());
        assertFalse(refused.error.getStatusCode() >= 200);
    }
}
