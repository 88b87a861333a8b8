/*
 * Connects the app to Sina Weibo through its SDK: it signs the user in, stores the session through
 * ApiHelper and posts statuses. The constructor loads any saved row into mApiStore. signIn opens
 * SSO or a web dialog, whose listener checks the token, fetches the user's name and avatar, then
 * saves the row and reports. sharePart builds a token from mApiStore and posts an image, URL or
 * text status, reporting through the share listener.
 */
package com.zenrarel.travelcamera.api;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;
import com.zenrarel.travelcamera.util.LogUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博
 * 
 */
public class WeiBoApi extends AbstractApi {

    private static final String TAG = LogUtils.makeLogTag("WeiBoApi");
    private Weibo mWeibo;
    /**
     * The session used for sharing; loaded from storage at construction, refreshed by isSignIn and
     * by sign-in, and cleared by signOut.
     */
    private ApiStore mApiStore;
    /**
     * Created only on the SSO path of signIn, so it stays null when the web dialog is used.
     */
    private SsoHandler mSsoHandler;

    public WeiBoApi(Activity activity) {
        super(activity);
        // Takes the app key and redirect URL from this package's Config.
        mWeibo = Weibo.getInstance(Config.WEIBO_API_ID, Config.WEIBO_API_URL);
        mApiStore = mApiHelper.getApiStore(ApiType.WEIBO);
    }

    @Override
    public boolean isSignIn() {
        // Re-reads storage on every call. Oauth2AccessToken judges validity from the token and the
        // seconds it has left.
        mApiStore = mApiHelper.getApiStore(ApiType.WEIBO);
        if (mApiStore == null) {
            return false;
        } else {
            String accessToken = mApiStore.getAccessToken();
            String expiresIn = getExpiresIn(mApiStore);
            // The seconds left are worked out from the stored expiry: a row due to run out in 120
            // s gives "120", and one already past gives a negative count.
            Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken(accessToken, expiresIn);
            return oauth2AccessToken.isSessionValid();
        }
    }

    @Override
    public void signIn() {
        try {
            // Probes for the SSO class first. If it loads, authorization goes through SsoHandler;
            // if not, the web dialog is used. Both send the result to AuthDialogListener.
            Class.forName("com.weibo.sdk.android.sso.SsoHandler");
            mSsoHandler = new SsoHandler(mActivity, mWeibo);
            mSsoHandler.authorize(new AuthDialogListener());
        } catch (ClassNotFoundException e) {
            mWeibo.authorize(mActivity, new AuthDialogListener());
        }
    }

    @Override
    public void signOut() {
        // The stored row and the session in memory both go, so sharePart no longer posts.
        mApiHelper.deleteApiStore(ApiType.WEIBO);
        mApiStore = null;
    }

    @Override
    public void sharePart(Part part) {
        // Without a session (none stored, or signed out) the share fails at once.
        if (mApiStore == null) {
            if (mShareListener != null) {
                mShareListener.onError(new WeiboException("not signed in"));
            }
            return;
        }
        String accessToken = mApiStore.getAccessToken();
        String expiresIn = getExpiresIn(mApiStore);
        Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken(accessToken, expiresIn);
        // A new token object is built for each share, from the stored values.
        StatusesAPI sApi = new StatusesAPI(oauth2AccessToken);
        ShareRequestListener listener = new ShareRequestListener();
        // The Part picks the post type. A file path uploads the image with the text, a URL goes
        // through uploadUrlText with the text, and with neither only the text is posted. The path
        // wins when both are set.
        if(part.getFilePath() != null) {//jpg
            sApi.upload(part.getContent(), part.getFilePath(), "", "", listener);
        } else if(part.getFileUrl() != null) {//预留URL类型
            sApi.uploadUrlText(part.getContent(), part.getFileUrl(), "", "", listener);
        } else {//text
            sApi.update(part.getContent(), "", "", listener);
        }
    }

    /**
     * Returns null until signIn has taken the SSO path.
     */
    public SsoHandler getSsoHandler() {
        return mSsoHandler;
    }

    /**
     * Handles the authorization result. A valid token leads to a user lookup, and only that
     * lookup's success saves the row and reports completion.
     */
    class AuthDialogListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            try {
                // Cookie clearing is best effort; a failure is only logged.
                CookieSyncManager.createInstance(mActivity);
                CookieManager.getInstance().removeAllCookie();
            } catch(Exception e) {
                LogUtils.LOGE(TAG, "" + e);
            }
            final String accessToken = values.getString("access_token");
            final String expiresIn = values.getString("expires_in");
            final String uid = values.getString("uid");
            Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken(accessToken, expiresIn);
            // A token that is not valid ends the flow here, with no listener call.
            if (oauth2AccessToken.isSessionValid()) {
                try {
                    UsersAPI uAPI = new UsersAPI(oauth2AccessToken);
                    // uid arrives as a string and must parse as a long; a non-numeric uid is
                    // caught below and reported as an error.
                    uAPI.show(Long.parseLong(uid), new RequestListener() {

                        @Override
                        public void onComplete(String response) {
                            try {
                                JSONObject responseJson = new JSONObject(response);
                                String nickname = responseJson.getString("name");
                                String avatar = responseJson.getString("profile_image_url");
                                ApiStore apiStore = new ApiStore();
                                apiStore.setApiType(ApiType.WEIBO);
                                apiStore.setApiId(uid);
                                apiStore.setNickname(nickname);
                                apiStore.setAvatar(avatar);
                                // expires_in is stored as received, with the time it runs out.
                                apiStore.setExpiresIn(expiresIn);
                                apiStore.setExpiresTime(getExpiresTime(expiresIn));
                                apiStore.setAccessToken(accessToken);
                                // The in-memory session is set along with the stored row, so a
                                // sharePart made right after sign-in uses the new token.
                                mApiStore = apiStore;
                                mApiHelper.setApiStore(apiStore);
                                if (mOAuthListener != null) {
                                    mOAuthListener.onComplete();
                                }
                            } catch (JSONException e) {
                                if (mOAuthListener != null) {
                                    mOAuthListener.onError(e);
                                }
                            }
                        }

                        @Override
                        public void onIOException(IOException e) {
                            if (mOAuthListener != null) {
                                mOAuthListener.onError(e);
                            }
                        }

                        @Override
                        public void onError(WeiboException e) {
                            if (mOAuthListener != null) {
                                mOAuthListener.onError(e);
                            }
                        }

                    });
                } catch (NumberFormatException e) {
                    if (mOAuthListener != null) {
                        mOAuthListener.onError(e);
                    }
                }
            }
        }

        /**
         * SDK and dialog errors pass straight to the OAuth listener when one is set.
         */
        @Override
        public void onWeiboException(WeiboException e) {
            if (mOAuthListener != null) {
                mOAuthListener.onError(e);
            }
        }

        @Override
        public void onError(WeiboDialogError e) {
            if (mOAuthListener != null) {
                mOAuthListener.onError(e);
            }
        }

        @Override
        public void onCancel() {
            if (mOAuthListener != null) {
                mOAuthListener.onCancel();
            }
        }
    }

    /**
     * Any response the SDK delivers to onComplete counts as success; the body is not inspected.
     */
    class ShareRequestListener implements RequestListener {

        @Override
        public void onComplete(String response) {
            if (mShareListener != null) {
                mShareListener.onComplete();
            }
        }

        @Override
        public void onIOException(IOException e) {
            if (mShareListener != null) {
                mShareListener.onError(e);
            }
        }

        @Override
        public void onError(WeiboException e) {
            if (mShareListener != null) {
                mShareListener.onError(e);
            }
        }

    }
}
