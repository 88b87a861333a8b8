/*
 * Password-recovery screen that validates an entered email and posts it to a remote service,
 * closing on success. `attemptForget` checks the address and shows a loading overlay. It then
 * sends the email as a form field to the forgot endpoint through a Retrofit 1 `RestAdapter`. Its
 * callback clears the loading state and picks a toast from the reply's `ret` code or the kind of
 * error. While a request is in flight, `isLoading` blocks key-up handling.
 */
package com.zenrarel.travelcamera.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.util.BitmapUtils;
import com.zenrarel.travelcamera.util.CheckUtils;
import com.zenrarel.travelcamera.util.LogUtils;
import com.zenrarel.travelcamera.util.UIUtils;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class ForgetActivity extends BaseActivity {

	private static final String TAG = LogUtils.makeLogTag("ForgetActivity");


    /**
     * Retrofit 1 interface; the email goes as a form-encoded field and the result comes back
     * asynchronously to the Callback.
     */
    interface ForgetService{
        @FormUrlEncoded
        @POST("/v2.0/passport/forgot")
        void exeForget(
                @Field("email") String email
                , Callback<Forget> cb);
    }

    private EditText editEmail;

	private String mEmail;

    private int mScreenWidth;
    private int mScreenHeight;
    private View mEmptyLayout;

    /**
     * True from the moment a request is sent until its success or failure callback runs.
     */
    private boolean isLoading = false;
    /**
     * While loading, key-ups are consumed without reaching the base handling, so the back key
     * cannot leave mid-request.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return isLoading ? false : super.onKeyUp(keyCode, event);
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);

        findViewById(R.id.back).setOnClickListener(mListener);
        findViewById(R.id.forget).setOnClickListener(mListener);

        Display display = getWindowManager().getDefaultDisplay();
        if (UIUtils.hasHoneycombMR2()) {
            Point outSize = new Point();
            display.getSize(outSize);
            mScreenWidth = outSize.x;
            mScreenHeight = outSize.y;

        } else {
            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();
        }

        // Background height keeps a 720:1360 aspect on the screen width, e.g. 1080 wide gives
        // 2040.
        int pictureHeight = mScreenWidth * 1360 / 720;

        ImageView bg = (ImageView) findViewById(R.id.bg);
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.start_background);
        Bitmap bgb = BitmapUtils.compressBitmap(b, 100, mScreenWidth, pictureHeight);
        bg.setImageBitmap(bgb);

        findViewById(R.id.back).setOnClickListener(mListener);
        findViewById(R.id.forget).setOnClickListener(mListener);

		editEmail = (EditText) findViewById(R.id.email);

        //loading
        mEmptyLayout = findViewById(android.R.id.empty);
        ((TextView)findViewById(android.R.id.message)).setText(R.string.submit_loading);
	}

	private void attemptForget() {
		mEmail = editEmail.getText().toString();

		int errorMsg = -1;
		boolean cancel = false;
		View focusView = null;

		// Empty input and a malformed address get separate messages; both return focus to the
		// email field and send nothing.
		if (TextUtils.isEmpty(mEmail)) {
			errorMsg = R.string.error_invalid_email_not_empty;
			cancel = true;
			focusView = editEmail;
		} else if (!CheckUtils.isValidEmail(mEmail)) {
			errorMsg = R.string.error_invalid_email;
			cancel = true;
			focusView = editEmail;
		} 

		if (cancel) {

			focusView.requestFocus();
			makeToast(errorMsg);

		} else {

            // Set before the request so key-ups are blocked and the overlay covers the form until
            // a callback resets it.
            isLoading = true;

            hideSoftInput(editEmail);

            mEmptyLayout.setVisibility(View.VISIBLE);

            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setServer("http://203.0.113.6:8002")
                    .build();

            ForgetService forgetService = restAdapter.create(ForgetService.class);

            forgetService.exeForget(mEmail, new Callback<Forget>() {
                @Override
                public void success(Forget forget, Response response) {
                    isLoading = false;
                    mEmptyLayout.setVisibility(View.GONE);
                    // Only a parsed reply with ret 200 counts as sent and closes the screen; a
                    // null body or any other code shows the failure toast.
                    if (forget != null && forget.ret == 200){
                        makeToast("发送成功！");
                        finish();
                    } else {
                        makeToast("发送失败！");
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    isLoading = false;
                    mEmptyLayout.setVisibility(View.GONE);
                    // Network errors get a different toast from HTTP or conversion errors.
                    if (retrofitError.isNetworkError()) {
                        makeToast("发送错误！");
                    } else {
                        makeToast("发送失败！!");
                    }
                }
            });
		}
	}

    /**
     * Reply body: ret is the service's status code, 200 meaning success.
     */
    public static class Forget {
        Integer ret;
        String msg;
    }

    /**
     * Back closes the screen; the forget button starts validation and the request.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int id = v.getId();
            switch (id) {
                case R.id.back: {
                    finish();
                    break;
                }
                case R.id.forget: {
                    attemptForget();
                    break;
                }
            }
        }
    };
}
