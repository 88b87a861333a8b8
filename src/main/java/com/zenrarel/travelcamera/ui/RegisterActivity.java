/*
 * Lets a user create an account with an email and password. onCreate scales a background image to
 * the screen width and connects the sign-up and back buttons to one listener. A sign-up click
 * checks the fields and posts them through a Retrofit RegisterService, showing a loading overlay
 * until a callback runs. While the request is pending, isLoading blocks key handling. If the
 * response carries data, that string is stored as the "token" preference, a sync broadcast goes
 * out and the activity finishes.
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
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.receiver.NetworkReceiver;
import com.zenrarel.travelcamera.util.BitmapUtils;
import com.zenrarel.travelcamera.util.CheckUtils;
import com.zenrarel.travelcamera.util.LogUtils;
import com.zenrarel.travelcamera.util.NetworkUtils;
import com.zenrarel.travelcamera.util.UIUtils;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class RegisterActivity extends BaseActivity {

    private static final String TAG = LogUtils.makeLogTag("RegisterActivity");
    private static final boolean MALE_VALUE = true;

    private int mScreenWidth, mScreenHeight;
    private boolean isMale = MALE_VALUE;
    /**
     * Set just before the sign-up request and cleared by both callbacks; onKeyUp checks it.
     */
    private boolean isLoading = false;

    private View mEmptyLayout;
    private String mEmail;
    private String mPassword;
    private EditText editEmail, editPassword;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // 获取屏幕宽、高
        Display display = getWindowManager().getDefaultDisplay();
        // getSize needs API 13, as the TargetApi annotation marks; older devices read the
        // deprecated width and height getters.
        if (UIUtils.hasHoneycombMR2()) {
            Point outSize = new Point();
            display.getSize(outSize);
            mScreenWidth = outSize.x;
            mScreenHeight = outSize.y;
        } else {
            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();
        }

        // Integer scaling by 1360/720: a 720-pixel-wide screen gives 720 * 1360 / 720 = 1360
        // pixels of height.
        int pictureHeight = mScreenWidth * 1360 / 720;
        ImageView bg = (ImageView) findViewById(R.id.bg);
        Bitmap b = BitmapFactory.decodeResource(getResources(),
                R.drawable.start_background);
        Bitmap bgb = BitmapUtils.compressBitmap(b, 100, mScreenWidth,
                pictureHeight);
        bg.setImageBitmap(bgb);

        editEmail = (EditText) findViewById(R.id.email);
        editPassword = (EditText) findViewById(R.id.password);
        mEmptyLayout = findViewById(android.R.id.empty);
        ((TextView) findViewById(android.R.id.message)).setText(R.string.sign_up_loading);

        // Both buttons go to mListener, which switches on the view id.
        findViewById(R.id.sign_up).setOnClickListener(mListener);
        findViewById(R.id.back).setOnClickListener(mListener);
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning false while loading keeps key-ups away from the superclass, so back and other
        // keys cannot act until the request finishes.
        if (isLoading) {
            return false;
        } else
            return super.onKeyUp(keyCode, event);
    }

    /**
     * Validates the fields, then either reports a single error or sends the asynchronous
     * registration, whose result is handled only in the callback.
     */
    private void attemptSignUp() {
        mEmail = editEmail.getText().toString();
        mPassword = editPassword.getText().toString();

        int errorMsg = -1;
        boolean cancel = false;
        View focusView = null;

        // The password must be 6 to 20 characters inclusive: "abc12" (5 characters) fails, and
        // "abc123" passes.
        if (TextUtils.isEmpty(mPassword)) {
            errorMsg = R.string.error_invalid_password_not_empty;
            cancel = true;
            focusView = editPassword;
        } else if (mPassword.length() < 6 || mPassword.length() > 20) {
            errorMsg = R.string.error_invalid_password;
            cancel = true;
            focusView = editPassword;
        }

        // The email checks run after the password checks and overwrite their message and focus, so
        // an email problem is the one reported when both fields fail.
        if (TextUtils.isEmpty(mEmail)) {
            errorMsg = R.string.error_invalid_email_not_empty;
            cancel = true;
            focusView = editEmail;
        } else if (!CheckUtils.isValidEmail(mEmail)) {
            errorMsg = R.string.error_invalid_email;
            cancel = true;
            focusView = editEmail;
        }


        // Whenever cancel is true, focusView has been set by the same branch, so it is never null
        // here.
        if (cancel) {
            focusView.requestFocus();
            makeToast(errorMsg);
        } else {
            isLoading = true;
            // 隐藏屏幕键盘
            hideSoftInput(editPassword);
            mEmptyLayout.setVisibility(View.VISIBLE);
            // A new adapter and proxy are built per attempt; exeRegister returns immediately.
            RestAdapter adapter = new RestAdapter.Builder().setServer("http://203.0.113.10:8002").build();
            RegisterService service = adapter.create(RegisterService.class);
            service.exeRegister(mEmail, mPassword, new retrofit.Callback<Register>() {
                @Override
                public void success(Register register, Response response) {

                    // The flag and overlay are reset before the body is examined, so the screen is
                    // restored on every outcome.
                    isLoading = false;
                    mEmptyLayout.setVisibility(View.GONE);

                    // Unlike login, data is a plain string that is itself stored as the token. Any
                    // non-null value counts as success, even an empty string.
                    if (register != null && register.data != null) {
                        makeToast("注册成功！");
                        // 设置token
                        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this);
                        // commit() is synchronous, so the token is saved before the broadcast
                        // below.
                        spf.edit().putString("token", register.data).commit();

                        AccountActivity.forcedFinish();

                        // 同步数据
                        Intent it = new Intent(NetworkReceiver.SYNC_ACTION);
                        // The SYNC_ACTION broadcast carries the current network info under
                        // ConnectivityManager's standard extra key.
                        it.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, NetworkUtils.getNetworkInfo(RegisterActivity.this));
                        sendBroadcast(it);

                        // 关闭自己
                        finish();
                    } else {
                        makeToast("注册失败！");
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    isLoading = false;
                    mEmptyLayout.setVisibility(View.GONE);

                    // isNetworkError picks the I/O-failure toast; HTTP and conversion errors get
                    // the other message.
                    if (retrofitError.isNetworkError()) {
                        makeToast("注册错误！");
                    } else {
                        makeToast("注册失败！!");
                    }
                }
            });
        }
    }

    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                case R.id.back:
                    finish();
                    break;
                case R.id.sign_up:
                    attemptSignUp();
                    break;
            }
        }
    };


    /**
     * Form-encoded POST to the sign-up path, with the same email and passwd field names as login;
     * the callback parameter makes it asynchronous.
     */
    interface RegisterService {
        @FormUrlEncoded
        @POST("/v2.0/user/sign-up")
        public void exeRegister(@Field("email") String email, @Field("passwd") String password,
                                retrofit.Callback<Register> cb);
    }

    /**
     * The body is mapped by field name; only data is read, as the token string.
     */
    public static class Register {
        Integer ret;
        String data;
    }

}
