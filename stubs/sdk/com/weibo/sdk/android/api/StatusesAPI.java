// Stand-in for the Weibo SDK (com.weibo.sdk.android.api): posts statuses, answering with the new status made from what was posted.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class StatusesAPI {

    private static final Random RANDOM = new Random();
    private final Oauth2AccessToken mToken;

    public StatusesAPI(Oauth2AccessToken token) {
        mToken = token;
    }

    public void update(String content, String lat, String lon, RequestListener listener) {
        post(content, null, listener);
    }

    /** A file that cannot be opened for reading is answered with onIOException. */
    public void upload(String content, String file, String lat, String lon, RequestListener listener) {
        try {
            new FileInputStream(file).close();
        } catch (IOException e) {
            listener.onIOException(e);
            return;
        }
        post(content, "http://pic.weibo.example/large/" + new File(file).getName(), listener);
    }

    public void uploadUrlText(String content, String url, String lat, String lon, RequestListener listener) {
        post(content, url, listener);
    }

    /** Answers on the calling thread: the new status as JSON text, or onError for a token that is not valid. */
    private void post(String content, String pic, RequestListener listener) {
        if (!mToken.isSessionValid()) {
            listener.onError(new WeiboException("invalid_access_token"));
            return;
        }
        Map<String, Object> status = new HashMap<String, Object>();
        status.put("id", 1000000000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 9000000000000000L);
        status.put("text", content);
        if (pic != null) {
            status.put("original_pic", pic);
        }
        listener.onComplete(new JSONObject(status).toString());
    }
}
