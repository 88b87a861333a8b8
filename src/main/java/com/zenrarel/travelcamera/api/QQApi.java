/*
 * Connects the app to QQ through the Tencent SDK: it signs the user in, keeps the session in
 * ApiHelper's database and uploads photos. The constructor and isSignIn load the stored row into
 * the Tencent object. signIn opens the login dialog, whose listener keeps the openid and token in
 * fields and then requests the user's profile; the profile listener writes the finished ApiStore
 * and reports to the OAuth listener. sharePart sends a scaled, Base64-encoded JPEG and reports
 * through the share listener.
 */
package com.zenrarel.travelcamera.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.zenrarel.travelcamera.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ空间
 * 
 */
public class QQApi extends AbstractApi {

    private static final String TAG = LogUtils.makeLogTag("QQApi");
    /**
     * The SDK session object; every request here uses the openid and token set on it.
     */
    private Tencent mTencent;
    /**
     * Set by the login callback and read by the profile callback that follows it; these fields
     * carry the login result between the two requests.
     */
    private String mUId;
    private String mAccessToken;
    private String mExpiresIn;
    /**
     * The last row read or written for QQ; null when none is stored.
     */
    private ApiStore mApiStore;

    
    public QQApi(Activity activity){
        super(activity);        
        mTencent = Tencent.createInstance(Config.QQ_API_ID, activity);
        mApiStore = mApiHelper.getApiStore(ApiType.QQ);
        // A stored row primes the SDK with its openid and the seconds it has left: a token saved
        // to run out one hour from now is passed as "3600".
        if(mApiStore != null){
            String accessToken = mApiStore.getAccessToken();
            String expiresIn = getExpiresIn(mApiStore);
            mTencent.setOpenId(mApiStore.getApiId());
            mTencent.setAccessToken(accessToken, expiresIn);
        }
    }
    
    @Override
    public boolean isSignIn() {
        // Re-reads storage on every call, so a signOut made through another instance is seen here.
        // The SDK then decides validity from the stored token and the seconds it has left.
        mApiStore = mApiHelper.getApiStore(ApiType.QQ);
        if (mApiStore == null) {
            return false;
        } else {
            String accessToken = mApiStore.getAccessToken();
            String expiresIn = getExpiresIn(mApiStore);
            mTencent.setOpenId(mApiStore.getApiId());
            mTencent.setAccessToken(accessToken, expiresIn);
            return mTencent.isSessionValid();
        }
    }

    @Override
    public void signIn() {
        // This only starts the login; success is not reported until the profile request in
        // CIRequestListener has saved the row.
        mTencent.login(mActivity, Config.QQ_API_SCOPE, new CIUiListener());
    }

    @Override
    public void signOut() {
        // The stored row goes, so isSignIn returns false afterwards, and so does the token on
        // mTencent, so sharePart no longer posts with it.
        mApiHelper.deleteApiStore(ApiType.QQ);
        mTencent.setAccessToken(null, "0");
    }

    @Override
    public void sharePart(Part part) {
        Bundle params = new Bundle();
        // inSampleSize 2 halves each dimension, so a 1200 x 1600 photo decodes to 600 x 800, a
        // quarter of the pixels. Setting inJustDecodeBounds to false makes it decode the pixels
        // rather than only measure them.
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        //按一半尺寸解码图片
        newOpts.inSampleSize = 2;
        newOpts.inJustDecodeBounds = false;
        //将图片文件解码成bitmap
        Bitmap bitmapOrg = BitmapFactory.decodeFile(part.getFilePath(), newOpts);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //把bitmap转换成字节数组输出流
        bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        //把字节数组输出流转换成byte数组
        byte[] bytes = baos.toByteArray();
        // The JPEG, at quality 100, is sent as a Base64 string in the "picture" parameter.
        String imageString = Base64.encodeToString(bytes, Base64.DEFAULT);
        params.putString("picture", imageString);
        // The upload runs asynchronously; each exception callback and any non-zero ret end in
        // fail, and only ret 0 reaches onComplete.
        mTencent.requestAsync("photo/upload_pic", params, "POST", new IRequestListener() {
            
            @Override
            public void onUnknowException(Exception arg0, Object arg1) {
                fail(arg0);
            }
            
            @Override
            public void onSocketTimeoutException(SocketTimeoutException arg0, Object arg1) {
                fail(arg0);
            }
            
            @Override
            public void onNetworkUnavailableException(NetworkUnavailableException arg0,
                    Object arg1) {
                fail(arg0);
            }
            
            @Override
            public void onMalformedURLException(MalformedURLException arg0, Object arg1) {
                fail(arg0);
            }
            
            @Override
            public void onJSONException(JSONException arg0, Object arg1) {
                fail(arg0);
            }
            
            @Override
            public void onIOException(IOException arg0, Object arg1) {
                fail(arg0);
            }
            
            @Override
            public void onHttpStatusException(HttpStatusException arg0, Object arg1) {
                fail(arg0);
            }
            
            @Override
            public void onConnectTimeoutException(ConnectTimeoutException arg0, Object arg1) {
                fail(arg0);
            }
            
            @Override
            public void onComplete(JSONObject arg0, Object arg1) {
                LogUtils.LOGE("TAG", ">>>>>>>>>>>>>>>>" + arg0);
                // A nonzero ret is the server's error code.
                if (arg0.optInt("ret", -1) != 0) {
                    fail(new Exception("" + arg0));
                } else if (mShareListener != null) {
                    mShareListener.onComplete();
                }
            }

            // Reports an upload error if a share listener is set; all eight exception callbacks
            // route here.
            private void fail(Exception e) {
                if (mShareListener != null) {
                    mShareListener.onError(e);
                }
            }
        }, null);
    }
    
    /**
     * Receives the login dialog's result. Success does not finish sign-in by itself: it clears
     * WebView cookies, keeps the openid, token and expires_in in fields, and asks for the user's
     * profile, which completes the flow.
     */
    class CIUiListener implements IUiListener {

        @Override
        public void onComplete(JSONObject values) {
            try {
            	try {
					// Cookie clearing is best effort; a failure is only logged and login
					// continues.
					CookieSyncManager.createInstance(mActivity);
		        	CookieManager.getInstance().removeAllCookie();
				} catch(Exception e) {
		        	LogUtils.LOGE(TAG, "" + e);
				}
            	// A missing key throws JSONException, which is reported as a sign-in error before
            	// the profile request is made.
            	mUId = values.getString("openid");
                mAccessToken = values.getString("access_token");
                mExpiresIn = values.getString("expires_in");
                // The reply goes to CIRequestListener, which needs the three fields set above.
                mTencent.requestAsync("user/get_simple_userinfo", null, "GET", new CIRequestListener(), null);
            } catch (JSONException e) {
                mOAuthListener.onError(e);
            }
        }

        @Override
        public void onError(UiError e) {
            if(mOAuthListener != null) {
                mOAuthListener.onError(null);
            }
        }

        @Override
        public void onCancel() {
            if(mOAuthListener != null) {
                mOAuthListener.onCancel();
            }
        }
    }
    
    /**
     * Handles the profile reply, the last step of sign-in, and turns each network or parsing
     * failure into an OAuth error.
     */
    class CIRequestListener implements IRequestListener {

        @Override
        public void onComplete(JSONObject response, Object state) {
            try {
                // ret 0 means success; a missing ret throws JSONException and is reported as an
                // error.
                int ret = response.getInt("ret");
                if (ret == 0) {
                    String nickname = response.getString("nickname");
                    String avatar = response.getString("figureurl_qq_2");
                    ApiStore apiStore = new ApiStore();
                    apiStore.setApiType(ApiType.QQ);
                    apiStore.setApiId(mUId);
                    apiStore.setNickname(nickname);
                    apiStore.setAvatar(avatar);
                    apiStore.setExpiresIn(mExpiresIn);
                    apiStore.setAccessToken(mAccessToken);
                    // The expiry is fixed when the row is saved: expires_in "7776000" gives now
                    // plus 7,776,000,000 ms, so later reads work out the seconds actually left.
                    apiStore.setExpiresTime(getExpiresTime(mExpiresIn));
                    mApiStore = apiStore;
                    // The row is saved before onComplete, so a listener that checks isSignIn
                    // already finds it.
                    mApiHelper.setApiStore(apiStore);
                    if (mOAuthListener != null) {
                        mOAuthListener.onComplete();
                    }
                } else if(ret == 100030){//100030 授权过期，需要增量授权
                    // Restarts the dialog with a new CIUiListener, so a successful reauthorization
                    // runs the openid, token and profile steps again.
                    mTencent.reAuth(mActivity, "get_simple_userinfo", new CIUiListener());
                } else if (mOAuthListener != null) {
                    mOAuthListener.onError(new Exception("" + response));
                }
            } catch (JSONException e) {
                mOAuthListener.onError(e);
            }
        }

        @Override
        public void onIOException(IOException e, Object state) {
            mOAuthListener.onError(e);
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            mOAuthListener.onError(e);
        }

        @Override
        public void onJSONException(JSONException e, Object state) {
            mOAuthListener.onError(e);
        }

        @Override
        public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
            mOAuthListener.onError(e);
        }

        @Override
        public void onSocketTimeoutException(SocketTimeoutException e, Object state) {
            mOAuthListener.onError(e);
        }

        @Override
        public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
            mOAuthListener.onError(e);
        }

        @Override
        public void onHttpStatusException(HttpStatusException e, Object state) {
            mOAuthListener.onError(e);
        }

        @Override
        public void onUnknowException(Exception e, Object state) {
            mOAuthListener.onError(e);
        }
        
    }
    
    /**
     * Returns the same Tencent instance used for login and upload.
     */
    public Tencent getTencent(){
        return mTencent;
    }
}
