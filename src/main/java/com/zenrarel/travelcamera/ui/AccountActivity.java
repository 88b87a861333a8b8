/*
 * Sign-in screen offering registration, password login, and Sina Weibo or QQ sign-in. A
 * third-party flow first authorizes through the platform SDK, then fetches the user's profile,
 * then attemptSignUp posts the platform openid to the server. A returned token is stored, and a
 * sync broadcast is sent so NetworkReceiver can start the upload service before the screen closes.
 * While a flow runs, isLoading blocks key-up handling and the empty view shows progress. SDK
 * failures, errors and cancels end in complete(true), which hides the progress and shows a sign-in
 * error.
 */
package com.zenrarel.travelcamera.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;
import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.receiver.NetworkReceiver;
import com.zenrarel.travelcamera.util.BitmapUtils;
import com.zenrarel.travelcamera.util.LogUtils;
import com.zenrarel.travelcamera.util.NetworkUtils;
import com.zenrarel.travelcamera.util.UIUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public class AccountActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag("AccountActivity");
    /**
     * Set in each onCreate and cleared only by forcedFinish; also used as the Context for the
     * register and login intents.
     */
    private static AccountActivity mInstance;

    private int mScreenWidth;
    private int mScreenHeight;

    private View mEmptyLayout;
    private TextView mTOSLinkView;

    private SsoHandler mSsoHandler;
    private Tencent mTencent;
    private Weibo mWeibo;

    /**
     * Localized labels that the platforms' gender fields are compared with; a match gives gender 1
     * and anything else gives 2.
     */
    private String mSinaMale;
    private String mQQMale;
    /**
     * True from the start of a platform flow until complete or the server reply; it is written
     * from SDK threads as well as the main thread.
     */
    private boolean isLoading = false;

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        mInstance = this;
        mSinaMale = getResources().getString(R.string.sina_gender_male);
        mQQMale = getResources().getString(R.string.qq_gender_male);

        Display display = getWindowManager().getDefaultDisplay();
        // Display.getSize exists from API 13; older releases fall back to getWidth and getHeight.
        if(UIUtils.hasHoneycombMR2()) {
            Point outSize = new Point();
            display.getSize(outSize);
            mScreenWidth = outSize.x;
            mScreenHeight = outSize.y;
        } else {
            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();
        }
        // Keeps the background in a 720 by 1360 proportion at full screen width; multiplying
        // before dividing keeps integer precision, e.g. 1080 * 1360 / 720 = 2040.
        int pictureHeight = mScreenWidth * 1360 / 720;
        ImageView bg = (ImageView)findViewById(R.id.bg);
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.start_background);
        Bitmap bgb = BitmapUtils.compressBitmap(b, 100, mScreenWidth, pictureHeight);
        bg.setImageBitmap(bgb);

        mTencent = Tencent.createInstance(Config.QQ_APP_ID, getApplicationContext());
        // Weibo client built from the app key and its redirect address, used by the SsoHandler in
        // attemptSWSignIn.
        mWeibo = Weibo.getInstance(Config.SINA_WEIBO_APP_KEY,"http://www.redirect.example");

        findViewById(R.id.sign_up).setOnClickListener(mListener);
        findViewById(R.id.sign_in).setOnClickListener(mListener);
        findViewById(R.id.sina_sign_in).setOnClickListener(mListener);
        findViewById(R.id.qq_sign_in).setOnClickListener(mListener);

        mEmptyLayout = findViewById(android.R.id.empty);
        mTOSLinkView = (TextView) findViewById(R.id.link_terms_of_service);
        ((TextView)findViewById(android.R.id.message)).setText(R.string.sign_in_loading);

        CharSequence linkText = getResources().getString(R.string.link_terms_of_service);
        String linkURL = getResources().getString(R.string.link_terms_of_service_url);
        // The link runs from this resource offset to the end of the text; setSpan throws if the
        // offset is past the text length.
        int linkBegin = getResources().getInteger(R.integer.link_terms_of_service_begin);

        SpannableString sp = new SpannableString(linkText);
        sp.setSpan(new URLSpan(linkURL), linkBegin, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_terms_of_service)), linkBegin, linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTOSLinkView.setText(sp);
        // Without LinkMovementMethod the URLSpan is drawn, but taps do not open it.
        mTOSLinkView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Both get the result; each takes only its own request code.
        if(mSsoHandler != null){
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if(mTencent != null) {
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Activity handles Back on key-up, so returning false while loading keeps Back from
        // leaving the screen in the middle of a sign-in.
        return isLoading ? false : super.onKeyUp(keyCode, event);
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.sign_up:
                    AccountActivity.this.startActivity(new Intent().setClass(mInstance, RegisterActivity.class));
                    break;
                case R.id.sign_in:
                    AccountActivity.this.startActivity(new Intent().setClass(mInstance, LoginActivity.class));
                    break;
                case R.id.sina_sign_in:
                    attemptSWSignIn();
                    break;
                case R.id.qq_sign_in:
                    attemptQQSignIn();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the progress view, then logs in at the server endpoint for the given platform with the
     * openid; the reply decides whether the token is stored and the screen closes.
     */
    public void attemptSignUp(final String platform, final String openid, final String nickname, final int gender, final String avatar) {
        // The SDKs call this from their request threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmptyLayout.setVisibility(View.VISIBLE);
            }
        });
        isLoading = true;
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setServer("http://203.0.113.10:8002")
                .build();
        LoginService loginService = restAdapter.create(LoginService.class);
        // The platform name fills both the path segment and the platform form field, e.g. "qq"
        // posts to /v2.0/user/qq.
        loginService.exeLogin(platform, openid, platform, new retrofit.Callback<Login>() {
            @Override
            public void success(Login login, Response response) {
                isLoading = false;
                // Retrofit delivers these callbacks on the Android main thread, so the views are
                // updated directly here.
                mEmptyLayout.setVisibility(View.GONE);
                // A reply counts as success only when it carries a token; a body without one gets
                // the failure toast.
                if (login != null && login.data != null && login.data.token != null) {
                    makeToast("登录成功！");
                    SharedPreferences spf =  PreferenceManager.getDefaultSharedPreferences(AccountActivity.this);
                    spf.edit().putString("token", login.data.token).commit();
                    Intent it = new Intent(NetworkReceiver.SYNC_ACTION);
                    // NetworkReceiver reads this extra to decide whether to start the sync
                    // service, so the broadcast carries the current network state.
                    it.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, NetworkUtils.getNetworkInfo(AccountActivity.this));
                    sendBroadcast(it);
                    AccountActivity.this.finish();
                } else {
                    makeToast("登录失败！");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                isLoading = false;
                mEmptyLayout.setVisibility(View.GONE);
                // Network errors get their own message; HTTP and conversion errors share the
                // generic failure text.
                if(retrofitError.isNetworkError()) {
                    makeToast("网络错误！");
                } else {
                    makeToast("登录失败！!");
                }
            }
        });
    }

    /**
     * Receives the QQ login result: success starts the profile request, while an error or a user
     * cancel both end with the error toast.
     */
    private class CIUiListener implements IUiListener {
        @Override
        public void onComplete(JSONObject jsonObject) {
            AccountActivity.this.isLoading = true;
            AccountActivity.this.mEmptyLayout.setVisibility(View.VISIBLE);
            // CIRequestListener gets the profile reply and either continues to attemptSignUp or
            // ends the flow.
            mTencent.requestAsync("user/get_simple_userinfo", null, "GET",
                    new CIRequestListener(), null);

        }

        @Override
        public void onError(UiError e) {
            complete(true);
        }

        @Override
        public void onCancel() {
            complete(true);
        }
    }

    private class CIRequestListener implements IRequestListener {
        @Override
        public void onComplete(JSONObject jsonObject, Object o) {
            try {
                // A reply without ret, or with any profile field missing, throws JSONException and
                // ends the flow through complete(true).
                final int ret = jsonObject.getInt("ret");
                if(ret == 0) {
                    final String openid = mTencent.getOpenId();
                    // Example: a gender value equal to the localized male label gives 1; any other
                    // value, female included, gives 2.
                    final int gender = mQQMale.equals(jsonObject.getString("gender")) ? 1 : 2;
                    final String nickname = jsonObject.getString("nickname");
                    final String avatar = jsonObject.getString("figureurl_qq_2");
                    attemptSignUp("qq", openid, nickname, gender, avatar);
                } else if(ret == 100030) {
                    // reAuth opens UI, so it is posted to the main looper from this request
                    // thread.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTencent.reAuth(AccountActivity.this, 
                                    "get_simple_userinfo", new CIUiListener());
                        }
                    });
                } else {
                    complete(true);
                }
            } catch(JSONException e) {
                complete(true);
            }
        }

        /**
         * Every transport failure reported by the QQ SDK ends the flow in the same way.
         */
        @Override
        public void onIOException(IOException e, Object o) {
            complete(true);
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object o) {
            complete(true);
        }

        @Override
        public void onJSONException(JSONException e, Object o) {
            complete(true);
        }

        @Override
        public void onConnectTimeoutException(ConnectTimeoutException e, Object o) {
            complete(true);
        }

        @Override
        public void onSocketTimeoutException(SocketTimeoutException e, Object o) {
            complete(true);
        }

        @Override
        public void onNetworkUnavailableException(NetworkUnavailableException e, Object o) {
            complete(true);
        }

        @Override
        public void onHttpStatusException(HttpStatusException e, Object o) {
            complete(true);
        }

        @Override
        public void onUnknowException(Exception e, Object o) {
            complete(true);
        }
    }

    /**
     * Ends a platform flow from any thread: clears isLoading at once, then hides the progress view
     * and, when hasError is true, shows the sign-in error, both through runOnUiThread.
     */
    private void complete(boolean hasError) {
        this.isLoading = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccountActivity.this.mEmptyLayout.setVisibility(View.INVISIBLE);
            }
        });

        if(hasError) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AccountActivity.this.makeToast(R.string.error_sign_in);
                }
            });
        }
    }

    private void attemptQQSignIn() {
        // Opens QQ authorization for the configured scope; the result comes back through
        // onActivityResult to mTencent and then to CIUiListener.
        mTencent.login(this, Config.QQ_APP_SCOPE, new CIUiListener());
    }

    private void attemptSWSignIn() {
        // A new handler is created for each attempt; keeping it in the field lets onActivityResult
        // pass the SSO result back to this attempt.
        mSsoHandler = new SsoHandler(AccountActivity.this, mWeibo);
        // Parses the Weibo user profile: id becomes the openid, name the nickname and avatar_large
        // the avatar.
        final RequestListener listener = new RequestListener(){
            @Override
            public void onComplete(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String openid = jsonObject.getString("id");
                    int gender = mSinaMale.equals(jsonObject.getString("gender")) ? 1 : 2;
                    String nickname = jsonObject.getString("name");
                    String avatar = jsonObject.getString("avatar_large");
                    attemptSignUp("sina", openid, nickname, gender, avatar);
                } catch (JSONException e) {
                    complete(true);
                }
            }

            @Override
            public void onIOException(IOException e) {
                complete(true);
            }

            @Override
            public void onError(WeiboException e) {
                complete(true);
            }
        };

        // On success, the bundle's uid, access_token and expires_in build the token used for the
        // profile request.
        mSsoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle bundle) {
                isLoading = true;
                mEmptyLayout.setVisibility(View.VISIBLE);

                String uid = bundle.getString("uid");
                String expires_in = bundle.getString("expires_in");
                String access_token = bundle.getString("access_token");

                Oauth2AccessToken oauth2AccessToken = new Oauth2AccessToken();
                oauth2AccessToken.setToken(access_token);
                oauth2AccessToken.setExpiresIn(expires_in);
                try {
                    UsersAPI usersAPI = new UsersAPI(oauth2AccessToken);
                    // Long.parseLong rejects a missing or non-numeric uid with
                    // NumberFormatException, which ends the flow as an error.
                    usersAPI.show(Long.parseLong(uid), listener);
                } catch (NumberFormatException e) {
                    complete(true);
                }
            }

            @Override
            public void onWeiboException(WeiboException weiboException) {
                complete(true);
            }

            @Override
            public void onError(WeiboDialogError weiboDialogError) {
                complete(true);
            }

            // A cancelled authorization gets the same error toast as a failure.
            @Override
            public void onCancel() {
                complete(true);
            }
        });
    }

    /**
     * Lets other screens close this one; clearing mInstance makes a second call do nothing.
     */
    public static void forcedFinish() {
        if(mInstance != null) {
            mInstance.finish();
            mInstance = null;
        }
    }

    /**
     * Form-encoded POST whose reply is parsed into Login and delivered through the callback.
     */
    interface LoginService {
        @POST("/v2.0/user/{platform}")
        @FormUrlEncoded
        void exeLogin(@Path("platform") String platform, @Field("openid") String openid, @Field("platform") String platform1, retrofit.Callback<Login> callback);
    }

    /**
     * Gson mapping of the login reply; only data.token is read, and a reply with no data block
     * leaves it null.
     */
    public static class Login {
        Data data;
        String ok;
        Integer ret;

        static class Data {
            String token;
        }
    }
}
