// Stand-in for the Weibo SDK (com.weibo.sdk.android.sso): single sign-on, here the same instant sign-in as Weibo.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {

    private final Activity mActivity;
    private final Weibo mWeibo;

    public SsoHandler(Activity activity, Weibo weibo) {
        mActivity = activity;
        mWeibo = weibo;
    }

    public void authorize(WeiboAuthListener listener) {
        mWeibo.authorize(mActivity, listener);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        // No sign-in screen is ever started, so no result comes back.
    }
}
