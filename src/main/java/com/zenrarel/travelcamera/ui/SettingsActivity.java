/*
 * Settings screen that toggles a Wi-Fi-only preference, opens the feedback, about, app-list and
 * store pages, links and unlinks QQ and Weibo accounts, and checks for a newer app version.
 * onCreate creates both account APIs through ApiFactory, shows their sign-in state and starts an
 * update check. The check's callbacks store the download URL in mDownloadUrl, which onUpdateApp
 * either opens or fetches again. Starting a sign-in keeps the SDK's handler objects so that
 * onActivityResult can pass them the login result. Every icon change and toast from the sign-in
 * listeners is posted through sHandler.
 */
package com.zenrarel.travelcamera.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.sso.SsoHandler;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.api.ApiFactory;
import com.zenrarel.travelcamera.api.ApiType;
import com.zenrarel.travelcamera.api.OnOAuthListener;
import com.zenrarel.travelcamera.api.QQApi;
import com.zenrarel.travelcamera.api.WeiBoApi;
import com.zenrarel.travelcamera.network.AsyncBuilder;
import com.zenrarel.travelcamera.network.AsyncCallback;
import com.zenrarel.travelcamera.network.AsyncError;
import com.zenrarel.travelcamera.network.AsyncHttpRequest;
import com.zenrarel.travelcamera.network.HttpResponse;
import com.zenrarel.travelcamera.util.LogUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {
    private static final String TAG = LogUtils.makeLogTag("SettingsActivity");

    /**
     * Shows the update icon while a download URL is known, and no image otherwise.
     */
    private ImageView mVersionUpdateStatus;
    private ImageView mQQApiView, mWeiBoApiView, mOnlyWIFI;
    /**
     * Written only by the update check's callbacks: a non-empty value means a download URL was
     * returned, and null means none was returned or the check failed.
     */
    private String mDownloadUrl;
    private QQApi mQQApi;
    private WeiBoApi mWeiBoApi;

    /**
     * Both are assigned only after a sign-in is started from this screen and stay null until then,
     * so onActivityResult skips them.
     */
    private SsoHandler mSsoHandler;
    private Tencent mTencent;
    private SharedPreferences mPreference;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread whatever thread a sign-in callback arrives on.
     */
    private final Handler sHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.title_setting);
        mVersionUpdateStatus = (ImageView) findViewById(R.id.version_update_status);
        mQQApiView = (ImageView) findViewById(R.id.api_qzone);
        mWeiBoApiView = (ImageView) findViewById(R.id.api_weibo);

        mQQApiView.setOnClickListener(listener);
        mWeiBoApiView.setOnClickListener(listener);

        // The factory returns a general type, which is cast to the concrete QQ and Weibo APIs.
        mQQApi = (QQApi) ApiFactory.createApi(ApiType.QQ, this);
        mWeiBoApi = (WeiBoApi) ApiFactory.createApi(ApiType.WEIBO, this);

        mOnlyWIFI = (ImageView) findViewById(R.id.only_wifi);

        mPreference = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference defaults to true when never set; the icon is changed only in the false
        // case, and otherwise the layout's own image stays.
        if (!mPreference.getBoolean("only_wifi", true)) {
            mOnlyWIFI.setImageResource(R.drawable.ic_sign_out);
        }

        // Shows each account's stored sign-in state, then starts the update check in the
        // background.
        changeSignStatus(mQQApi.isSignIn(), mQQApiView);
        changeSignStatus(mWeiBoApi.isSignIn(), mWeiBoApiView);
        checkUpdate();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both get the result; each takes only its own request code.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (mTencent != null) {
            mTencent.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Dispatches taps on the settings rows by view id; unknown ids are ignored.
     */
    public void onOptionSettings(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.only_wifi:
                // With the default of true, the first tap on a fresh install turns Wi-Fi-only off
                // and shows the sign-out icon; the next tap turns it back on.
                if (mPreference.getBoolean("only_wifi", true)) {
                    mPreference.edit().putBoolean("only_wifi", false).commit();
                    mOnlyWIFI.setImageResource(R.drawable.ic_sign_out);
                } else {
                    mPreference.edit().putBoolean("only_wifi", true).commit();
                    mOnlyWIFI.setImageResource(R.drawable.ic_sign_in);
                }
                break;
            case R.id.settings_feedback:
                startActivity(new Intent().setClass(this, FeedbackActivity.class));
                break;
            case R.id.settings_check_update:
                onUpdateApp();
                break;

            // Tries the store app's market scheme first and falls back to the web store page when
            // no activity handles that scheme.
            case R.id.settings_review:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.zenrarel.travelcamera")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://play.google.com/store/apps/details?id=com.zenrarel.travelcamera")));
                }
                break;
            case R.id.settings_about:
                startActivity(new Intent().setClass(this, AboutActivity.class));
                break;
            case R.id.settings_best_app:
                startActivity(new Intent().setClass(this, BestAppsActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Once a check has found a URL, a tap opens it in a viewer; otherwise the tap starts a new
     * check, and a later tap can then open the result.
     */
    public void onUpdateApp() {
        if (!TextUtils.isEmpty(mDownloadUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDownloadUrl));
            startActivity(intent);
        } else {
            // 检测更新版本
            checkUpdate();
        }
    }

    /**
     * 检查更新
     */
    public void checkUpdate() {
        // The callback parses the body into a URL string, then shows or clears the update status
        // from that result.
        AsyncHttpRequest<String> request = new AsyncHttpRequest<>(new AsyncCallback<String>() {
            @Override
            public String onResponse(HttpResponse response) throws IOException {
                // The URL is read from data.url. A missing key or malformed JSON throws
                // JSONException, which is caught, so null is returned.
                String content = response.getContent();
                String result = null;
                // 解析出URL地址
                try {
                    result = new JSONObject(content).getJSONObject("data").getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            public void onResult(String result, boolean fromCancel) {
                // An empty or null result clears both the stored URL and the icon, so onUpdateApp
                // will check again.
                if (!TextUtils.isEmpty(result)) {
                    mDownloadUrl = result;
                    mVersionUpdateStatus.setImageResource(R.drawable.ic_check_update);
                } else {
                    mDownloadUrl = null;
                    mVersionUpdateStatus.setImageBitmap(null);
                }
            }

            @Override
            public void onError(AsyncError error) {
                // A request error also clears the URL and icon, leaving the same state as "no
                // update".
                mDownloadUrl = null;
                mVersionUpdateStatus.setImageBitmap(null);
            }

        }, this);
        PackageManager pm = this.getPackageManager();
        try {
            // The installed versionCode is appended as the version query parameter of the GET
            // request.
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            int versionCode = pi.versionCode;
            request.execute(new AsyncBuilder("http://www.feedback-host.example/feedback/api/version?platform=android&appid=YOUR_APP_ID&version="
                    + versionCode, "GET"));
        } catch (PackageManager.NameNotFoundException e) {
            // The request is only executed after the package lookup succeeds, so reaching this
            // catch means no check is made and the previous state stays.
            e.printStackTrace();
        }
    }

    /**
     * Sends taps on the two account icons to their toggle methods.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.api_weibo:
                    onOptionWeiBo();
                    break;
                case R.id.api_qzone:
                    onOptionQQ();
                    break;
                default:
                    break;
            }
        }
    };

    public void onOptionQQ() {
        // The listener is replaced on each tap, so its callbacks always update the QQ icon and
        // show the matching toast.
        mQQApi.setOAuthListener(new OnOAuthListener() {
            @Override
            public void onComplete() {
                onSuccessToast();
                changeSignStatus(true, mQQApiView);
            }

            @Override
            public void onError(Exception e) {
                onFailureToast();
                changeSignStatus(false, mQQApiView);
            }

            @Override
            public void onCancel() {
                onCancelToast();
                changeSignStatus(false, mQQApiView);
            }
        });

        // A tap signs out if already signed in and updates the icon at once. Otherwise the sign-in
        // result comes through the listener, and the Tencent instance is kept so onActivityResult
        // can pass it the login result.
        if (mQQApi.isSignIn()) {
            mQQApi.signOut();
            changeSignStatus(false, mQQApiView);
        } else {
            mQQApi.signIn();
            mTencent = mQQApi.getTencent();
        }
    }

    public void onOptionWeiBo() {
        // Same flow as QQ, but for Weibo, with the listener updating the Weibo icon.
        mWeiBoApi.setOAuthListener(new OnOAuthListener() {
            @Override
            public void onComplete() {
                onSuccessToast();
                changeSignStatus(true, mWeiBoApiView);
            }

            @Override
            public void onError(Exception e) {
                onFailureToast();
                changeSignStatus(false, mWeiBoApiView);
            }

            @Override
            public void onCancel() {
                onCancelToast();
                changeSignStatus(false, mWeiBoApiView);
            }
        });

        if (mWeiBoApi.isSignIn()) {
            mWeiBoApi.signOut();
            changeSignStatus(false, mWeiBoApiView);
        } else {
            mWeiBoApi.signIn();
            // The SSO handler is kept so that onActivityResult can pass it the authorization
            // result.
            mSsoHandler = mWeiBoApi.getSsoHandler();
        }

    }

    /**
     * Posts the icon change to sHandler, so it is safe to call from a sign-in callback on any
     * thread; true shows the signed-in icon and false the signed-out one.
     */
    public void changeSignStatus(final boolean isSign, final ImageView v) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isSign) {
                    v.setImageResource(R.drawable.ic_sign_in);
                } else {
                    v.setImageResource(R.drawable.ic_sign_out);
                }
            }
        });
    }

    /**
     * This toast and the two below are posted through sHandler for the same reason, so sign-in
     * listeners can call them from any thread.
     */
    public void onSuccessToast() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SettingsActivity.this, "认证成功", Toast.LENGTH_SHORT).show();
            }
        });

    }

    public void onFailureToast() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SettingsActivity.this, "认证失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onCancelToast() {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SettingsActivity.this, "取消认证", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
