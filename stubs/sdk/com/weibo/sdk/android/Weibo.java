// Stand-in for the Weibo SDK (com.weibo.sdk.android): signs in at once with no screen.
package com.weibo.sdk.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.Random;

public class Weibo {

    /** Seconds a new access token lasts (30 days). */
    private static final String EXPIRES_IN = "2592000";
    private static final Random RANDOM = new Random();
    private static Weibo sInstance;
    /** The device's one Weibo user: its uid is made at the first sign-in and kept for the process. */
    private static String sUserUid;

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        if (sInstance == null) {
            sInstance = new Weibo();
        }
        return sInstance;
    }

    /** Signs the device's user in: a new access token with the user's numeric uid, on the calling thread. */
    public void authorize(Activity activity, WeiboAuthListener listener) {
        if (sUserUid == null) {
            sUserUid = String.valueOf(1000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 9000000000L);
        }
        StringBuilder token = new StringBuilder("2.00");
        while (token.length() < 32) {
            token.append(Character.forDigit(RANDOM.nextInt(36), 36));
        }
        Bundle values = new Bundle();
        values.putString("access_token", token.toString());
        values.putString("expires_in", EXPIRES_IN);
        values.putString("uid", sUserUid);
        listener.onComplete(values);
    }
}
