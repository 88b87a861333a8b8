package com.zenrarel.travelcamera.api;

import android.app.Activity;

/**
 * 信息平台抽象类
 * 
 */
public abstract class AbstractApi implements Api {

    protected final Activity mActivity;
    protected final ApiHelper mApiHelper;
    protected OnOAuthListener mOAuthListener;
    protected OnShareListener mShareListener;

    /**
     * Each instance opens its own ApiHelper on the activity. Both listeners stay null until their
     * setters are called.
     */
    public AbstractApi(Activity activity) {
        mActivity = activity;
        mApiHelper = new ApiHelper(activity);
    }

    @Override
    public void setOAuthListener(OnOAuthListener listener) {
        mOAuthListener = listener;
    }

    @Override
    public void setShareListener(OnShareListener listener) {
        mShareListener = listener;
    }

    public OnOAuthListener getOnOAuthListener() {
        return mOAuthListener;
    }

    public OnShareListener getOnShareListener() {
        return mShareListener;
    }

    /**
     * The seconds a stored token has left, from its expires_time. A row saved without one gives
     * its expires_in.
     */
    protected static String getExpiresIn(ApiStore apiStore) {
        String expiresTime = apiStore.getExpiresTime();
        return expiresTime == null ? apiStore.getExpiresIn()
                : String.valueOf((Long.parseLong(expiresTime) - System.currentTimeMillis()) / 1000);
    }

    /** The time, in ms, at which a token that lasts expiresIn seconds from now runs out. */
    protected static String getExpiresTime(String expiresIn) {
        return String.valueOf(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000);
    }

}
