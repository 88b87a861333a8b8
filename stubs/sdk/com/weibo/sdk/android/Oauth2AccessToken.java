// Stand-in for the Weibo SDK (com.weibo.sdk.android): an access token and when it runs out.
package com.weibo.sdk.android;

import android.text.TextUtils;

public class Oauth2AccessToken {

    private String mToken;
    private long mExpiresTime;

    public Oauth2AccessToken() {
    }

    public Oauth2AccessToken(String token, String expiresIn) {
        setToken(token);
        setExpiresIn(expiresIn);
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    /** expiresIn: seconds from now, as text. */
    public void setExpiresIn(String expiresIn) {
        mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
    }
}
