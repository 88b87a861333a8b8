// Stand-in for the QQ SDK (com.tencent.tauth): signs in at once with no screen and answers the open API itself.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.open.HttpStatusException;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class Tencent {

    /** Seconds a new access token lasts (90 days). */
    private static final long EXPIRES_IN = 7776000L;
    private static final Random RANDOM = new Random();
    /** The device's one QQ user: its openid is made at the first sign-in and kept for the process. */
    private static String sUserOpenId;

    private final String mAppId;
    private String mOpenId;
    private String mAccessToken;
    private long mExpiresTime;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** Signs the device's user in: a new access token, given to the listener and kept. */
    public void login(Activity activity, String scope, IUiListener listener) {
        if (sUserOpenId == null) {
            sUserOpenId = hex(32);
        }
        setOpenId(sUserOpenId);
        setAccessToken(hex(32), String.valueOf(EXPIRES_IN));
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("openid", mOpenId);
        values.put("access_token", mAccessToken);
        values.put("expires_in", EXPIRES_IN);
        listener.onComplete(new JSONObject(values));
    }

    public void reAuth(Activity activity, String scope, IUiListener listener) {
        login(activity, scope, listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No sign-in screen is ever started, so no result comes back.
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    /** expiresIn: seconds from now, as text. */
    public void setAccessToken(String accessToken, String expiresIn) {
        mAccessToken = accessToken;
        mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public boolean isSessionValid() {
        return mAccessToken != null && System.currentTimeMillis() < mExpiresTime;
    }

    /** Answers the open API from the session and the given parameters, on the calling thread. */
    public void requestAsync(String graphPath, Bundle params, String httpMethod,
            IRequestListener listener, Object state) {
        Map<String, Object> answer = new HashMap<String, Object>();
        if (!isSessionValid()) {
            answer.put("ret", 100030);
        } else if ("user/get_simple_userinfo".equals(graphPath)) {
            answer.put("ret", 0);
            answer.put("nickname", "QQ" + mOpenId.substring(0, 6));
            answer.put("figureurl_qq_2", "http://avatar.qq.example/" + mAppId + "/" + mOpenId + "/100");
            answer.put("gender", Character.digit(mOpenId.charAt(mOpenId.length() - 1), 16) % 2 == 0 ? "男" : "女");
        } else if ("photo/upload_pic".equals(graphPath)) {
            // -1: the picture parameter is missing.
            answer.put("ret", params != null && params.containsKey("picture") ? 0 : -1);
        } else {
            listener.onHttpStatusException(new HttpStatusException("http status code error:404"), state);
            return;
        }
        listener.onComplete(new JSONObject(answer), state);
    }

    private static String hex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Character.toUpperCase(Character.forDigit(RANDOM.nextInt(16), 16)));
        }
        return sb.toString();
    }
}
