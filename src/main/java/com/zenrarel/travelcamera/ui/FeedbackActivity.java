/*
 * Collects a contact and a feedback message and posts them, with app and device details, as a
 * URL-encoded form to a feedback service. onCreate builds the device and app version strings once.
 * onClick validates both fields and then sends the request. The isLoading flag is set when a
 * request starts and cleared by its success or error callback, so repeated taps cannot send
 * duplicates while one is in flight. On success the screen closes.
 */
package com.zenrarel.travelcamera.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.network.AsyncBuilder;
import com.zenrarel.travelcamera.network.AsyncCallback;
import com.zenrarel.travelcamera.network.AsyncError;
import com.zenrarel.travelcamera.network.AsyncHttpRequest;
import com.zenrarel.travelcamera.network.HttpResponse;
import com.zenrarel.travelcamera.network.HttpURLEncode;
import com.zenrarel.travelcamera.util.LogUtils;

import java.io.IOException;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag("FeedbackActivity");
    private EditText mFeedbackContact;
    private EditText mFeedbackContent;
    private View mFeedbackSend;
    /**
     * Fixed app id sent with every submission; it is the same value the recommended-apps request
     * uses.
     */
    private int mAppId = 1008;
    private String mOsVersion;
    private String mAppVersion;
    private String mContact;
    private String mContent;
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        setTitle(R.string.title_settings_feedback);
        mFeedbackContact = (EditText) findViewById(R.id.feedback_contact);
        mFeedbackContent = (EditText) findViewById(R.id.feedback_content);
        mFeedbackSend = findViewById(R.id.feedback_submit);
        mFeedbackSend.setOnClickListener(this);
        StringBuilder oBuilder = new StringBuilder();
        // Space-joined device description in the form "Android <release> <manufacturer> <brand>
        // <model> <display>".
        oBuilder.append("Android").append(" ").append(Build.VERSION.RELEASE).append(" ")
                .append(Build.MANUFACTURER).append(" ").append(Build.BRAND).append(" ")
                .append(Build.MODEL).append(" ").append(Build.DISPLAY);
        mOsVersion = oBuilder.toString();
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
            int versionCode = pi.versionCode;
            String versionName = pi.versionName;
            StringBuilder appBuilder = new StringBuilder();
            // Yields "Client <versionName> Build <versionCode>"; if the package lookup fails,
            // mAppVersion stays null.
            appBuilder.append("Client ").append(versionName).append(" Build ").append(versionCode);
            mAppVersion = appBuilder.toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isLoading = false;
    }


    public void onClick(View view) {
        // Taps while a submission is pending are ignored.
        if (!isLoading) {
            mContact = mFeedbackContact.getText().toString();
            mContent = mFeedbackContent.getText().toString();
            // Contact is checked before content, so only the first empty field gets a toast.
            if (TextUtils.isEmpty(mContact)) {
                makeToast("联系方式不能为空！");
            } else if (TextUtils.isEmpty(mContent)){
                makeToast("反馈内容不能为空！");
            } else {
                isLoading = true;
                AsyncBuilder asyncBuilder = new AsyncBuilder("http://www.feedback-service.example/feedback/api/feedback", "POST");
                HttpURLEncode.Builder httpEncodeBuilder = new HttpURLEncode.Builder();
                httpEncodeBuilder.add("appid", String.valueOf(mAppId));
                httpEncodeBuilder.add("email", mContact);
                httpEncodeBuilder.add("os_version", mOsVersion);
                httpEncodeBuilder.add("client_version", mAppVersion);
                httpEncodeBuilder.add("content", mContent);
                // The encoded form fields become the POST body.
                asyncBuilder.setContent(httpEncodeBuilder.build());
                AsyncHttpRequest<Boolean> request = new AsyncHttpRequest<Boolean>(
                        new AsyncCallback<Boolean>() {

                            @Override
                            public Boolean onResponse(HttpResponse response)
                                    throws IOException {
                                // The response body is not read, so any response that reaches this
                                // callback counts as success.
                                return true;
                            }

                            @Override
                            public void onResult(Boolean result,
                                                 boolean fromCancel) {
                                // Success shows a toast, re-enables submission and closes the
                                // screen.
                                makeToast("提交成功！");
                                isLoading = false;
                                finish();
                            }

                            @Override
                            public void onError(AsyncError e) {
                                makeToast("提交失败！");
                                // On error the screen stays open with the input intact, and
                                // clearing the flag lets the user retry.
                                isLoading = false;
                            }

                        }, this);
                request.execute(asyncBuilder);
            }
        }
    }
}
