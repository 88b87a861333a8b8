/*
 * Offers share targets for one saved image whose path comes from the launching intent's "name"
 * extra and is kept across recreation under IMAGE_PATH. Three buttons hand the image file straight
 * to another installed app through an explicit ACTION_SEND intent, after checking that the package
 * is installed and that the named activity resolves. The Weibo button goes through the app's Api
 * layer instead: when not signed in it starts sign-in and keeps the SDK's SsoHandler so
 * onActivityResult can forward the login result, and once signed in it opens ShareEditActivity
 * with the API type and image path. OAuth listener toasts are posted through a Handler bound to
 * the UI thread.
 */
package com.zenrarel.travelcamera.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.sso.SsoHandler;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.api.Api;
import com.zenrarel.travelcamera.api.ApiFactory;
import com.zenrarel.travelcamera.api.ApiType;
import com.zenrarel.travelcamera.api.OnOAuthListener;
import com.zenrarel.travelcamera.api.QQApi;
import com.zenrarel.travelcamera.api.WeiBoApi;
import com.zenrarel.travelcamera.util.LogUtils;

import java.io.File;

/**
 * The Activity to request authorization of social websites.
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = LogUtils.makeLogTag("ShareActivity");
	//FootPrint default tag
	public static final String FOOTPRINT= "zenrarel";

	/**
	 * Key used both for this screen's saved-state bundle and for the extra handed to
	 * ShareEditActivity.
	 */
	public static final String IMAGE_PATH = "image_path";

	/**
	 * Boolean extra and saved-state key; when true, onCreate hides the save confirmation,
	 * show-picture and retake views.
	 */
	public static final String FROM_FPD = "from_fpd";
	
	public static final String WEIXIN_TYPE = "weixin_type";
	
	public static final int WINXIN_CHAT = 0;
	
	public static final int WINXIN_CIRCLE = 1;

	/**
	 * Created during construction on the UI thread, so runnables posted here run on that thread
	 * whatever thread an OAuth callback arrives on.
	 */
	private final Handler sHandler = new Handler();

	/**
	 * Set only after a Weibo sign-in has been started; while null, onActivityResult has nothing to
	 * forward to it.
	 */
	private SsoHandler mSsoHandler;
	/**
	 * Set only after a QQ sign-in has been started by onQQ; while null, onActivityResult skips it.
	 */
	private Tencent mTencent;
	
	private String mImgPath;
	private boolean isFromFpd=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the intent so the path survives recreation; a first launch reads
		// the path from the "name" extra, not from IMAGE_PATH.
		if (savedInstanceState != null) {
			mImgPath = savedInstanceState.getString(IMAGE_PATH);
			isFromFpd = savedInstanceState.getBoolean(FROM_FPD,false);
		} else {
			mImgPath = getIntent().getStringExtra("name");
			isFromFpd = getIntent().getBooleanExtra(FROM_FPD,false);
		}

		setContentView(R.layout.activity_share);
		// These views are only hidden; the listeners set below still attach to them.
		if(isFromFpd){
			findViewById(R.id.picture_save_ok).setVisibility(View.GONE);
			findViewById(R.id.show_picture).setVisibility(View.GONE);
			findViewById(R.id.retake_picture).setVisibility(View.GONE);
		}
		findViewById(R.id.api_weixin).setOnClickListener(this);
		findViewById(R.id.api_weixin_circle).setOnClickListener(this);
		findViewById(R.id.api_qzone).setOnClickListener(this);
		findViewById(R.id.api_weibo).setOnClickListener(this);
		findViewById(R.id.retake_picture).setOnClickListener(this);
		setTitle(R.string.title_share);
		findViewById(R.id.show_picture).setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Both sign-in flows return through this callback. Each handler gets the result and takes
		// only its own request code.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(IMAGE_PATH, mImgPath);
		outState.putBoolean(FROM_FPD, isFromFpd);
	}

	@Override
	public void onClickBack(View v) {
		super.onClickBack(v);
		// Called after super, which finishes the activity, so the slide animation replaces the
		// default closing transition.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.api_weixin://微信朋友
		{
			// Two separate checks give two different toasts: one when the package is missing,
			// another when it is installed but the explicit share activity does not resolve.
			boolean appExist = checkAppExist(this, "com.tencent.mm");
			if (!appExist) 
				makeToast("\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1\uff01");
			else {
				Intent it = new Intent();
				ComponentName compChat =
		                new ComponentName("com.tencent.mm",
		                		"com.tencent.mm.ui.tools.ShareImgUI");
		    	it.setComponent(compChat);
		    	
		    	if(getPackageManager().resolveActivity(it, 0)==null) 
		    		makeToast("\u8bf7\u5148\u5347\u7ea7\u5fae\u4fe1\u5230\u6700\u65b0\u7248\u672c\uff01");
		    	else {
		    		// Action, type and stream are added only after resolution succeeds; the stream
		    		// is a file URI built directly from mImgPath.
		    		it.setAction(Intent.ACTION_SEND);
					it.setType("image/*");
					it.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(mImgPath)));
					startActivity(it);
		    	}
			}

			break;
		}
		// Same flow as the chat target above, differing only in the target activity class.
		case R.id.api_weixin_circle://微信朋友圈
		{
			boolean appExist = checkAppExist(this, "com.tencent.mm");
			if (!appExist) 
				makeToast("\u8bf7\u5148\u5b89\u88c5\u5fae\u4fe1\uff01");
			else {
				Intent it = new Intent();
				ComponentName compCircle =
		                new ComponentName("com.tencent.mm",
		                		"com.tencent.mm.ui.tools.ShareToTimeLineUI");
		    	it.setComponent(compCircle);
		    	if(getPackageManager().resolveActivity(it, 0)==null) 
		    		makeToast("\u8bf7\u5148\u5347\u7ea7\u5fae\u4fe1\u5230\u6700\u65b0\u7248\u672c\uff01");
		    	else {
		    		it.setAction(Intent.ACTION_SEND);
					it.setType("image/*");
					it.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(mImgPath)));
					startActivity(it);
		    	}
			}
			break;
		}
		// Same flow again, with a different package and publish activity.
		case R.id.api_qzone:// 简单的利用第3方应用做Qzone的发表动作
		{
			boolean appExist = checkAppExist(this, "com.qzone");
			if (!appExist) 
				makeToast("\u8bf7\u5148\u5b89\u88c5QQ\u7a7a\u95f4\uff01");
			else {
				Intent it = new Intent();
				ComponentName compQzone =
		                new ComponentName("com.qzone",
		                		"com.qzone.ui.operation.QZonePublishMoodActivity");
		    	it.setComponent(compQzone);
		    	if(getPackageManager().resolveActivity(it, 0)==null) 
		    		makeToast("\u8bf7\u5148\u5347\u7ea7QQ\u7a7a\u95f4\u5230\u6700\u65b0\u7248\u672c\uff01");
		    	else {
		    		it.setAction(Intent.ACTION_SEND);
					it.setType("image/*");
					it.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(mImgPath)));
					startActivity(it);
		    	}
			}
			break;
		}
		case R.id.api_weibo:
		{
			onWeibo();
			break;
		}
		case R.id.show_picture:
			// This screen finishes after starting FootPrintActivity, so back from there does not
			// return here.
			startActivity(new Intent(this, FootPrintActivity.class));
			finish();
			break;
		case R.id.retake_picture:
			// Finishing returns to whatever launched this screen, using the same slide transition
			// as back.
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}
	}
	
	/**
	 * 通过apk包名检查系统是否已安装该app
	 * @param pkName
	 * @return true:installed, false:not installed. 
	 */
	public boolean checkAppExist(Context context,String pkName) {
	    // A null or empty package name counts as not installed without asking the PackageManager.
	    if (TextUtils.isEmpty(pkName))
	        return false;
	    PackageManager manager = context.getPackageManager();
	    try {
	    	// getApplicationInfo throws NameNotFoundException for an unknown package; the flag
	    	// also matches packages uninstalled with their data kept.
	    	manager.getApplicationInfo(pkName, PackageManager.GET_UNINSTALLED_PACKAGES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return false;
	}

	/**
	 * 分享到QQ。未授权时先登录，
	 * 已授权则直接跳转到编辑页面
	 */
	public void onQQ() {
		// A fresh Api is built on each call; a user already signed in goes straight to the edit
		// screen and sees no OAuth toast.
		final Api qqApi = ApiFactory.createApi(ApiType.QQ, this);
		qqApi.setOAuthListener(new OnOAuthListener() {

			@Override
			public void onComplete() {
				onSuccessToast();
		    	Intent it = new Intent();
		    	it.setClass(ShareActivity.this, ShareEditActivity.class);
		    	it.putExtra(ShareEditActivity.API_TYPE, ApiType.QQ.toString());
				it.putExtra(ShareActivity.IMAGE_PATH,
						mImgPath);
		    	startActivity(it);
			}

			@Override
			public void onError(Exception e) {
				onFailureToast();
			}

			@Override
			public void onCancel() {
				onCancelToast();
			}
		});

		if (qqApi.isSignIn()) {
	    	Intent it = new Intent();
	    	it.setClass(this, ShareEditActivity.class);
	    	it.putExtra(ShareEditActivity.API_TYPE, ApiType.QQ.toString());
			it.putExtra(ShareActivity.IMAGE_PATH,
					mImgPath);
	    	startActivity(it);
		} else {
			qqApi.signIn();
			// Fetched after signIn so onActivityResult can pass the login result to the Tencent
			// instance; the cast expects the factory to return a QQApi for ApiType.QQ.
			mTencent = ((QQApi) qqApi).getTencent();
		}
	}

	public void onWeibo() {
		// Mirrors onQQ for Weibo; on completion the listener opens the edit screen with the WEIBO
		// type.
		final Api wbApi = ApiFactory.createApi(ApiType.WEIBO, this);
		wbApi.setOAuthListener(new OnOAuthListener() {

			@Override
			public void onComplete() {
				onSuccessToast();
		    	Intent it = new Intent();
		    	it.setClass(ShareActivity.this, ShareEditActivity.class);
		    	it.putExtra(ShareEditActivity.API_TYPE, ApiType.WEIBO.toString());
				it.putExtra(ShareActivity.IMAGE_PATH,
						mImgPath);
		    	startActivity(it);
			}

			@Override
			public void onError(Exception e) {
				onFailureToast();
			}

			@Override
			public void onCancel() {
				onCancelToast();
			}
		});

		if (wbApi.isSignIn()) {
	    	Intent it = new Intent();
	    	it.setClass(this, ShareEditActivity.class);
	    	it.putExtra(ShareEditActivity.API_TYPE, ApiType.WEIBO.toString());
			it.putExtra(ShareActivity.IMAGE_PATH,
					mImgPath);
	    	startActivity(it);
		} else {
			wbApi.signIn();
			// Kept so onActivityResult can call authorizeCallBack with the sign-in result; the
			// cast expects a WeiBoApi for ApiType.WEIBO.
			mSsoHandler = ((WeiBoApi) wbApi).getSsoHandler();
		}
	}

	/**
	 * Posting through sHandler keeps the toast on the UI thread; the failure and cancel variants
	 * below work the same way.
	 */
	public void onSuccessToast() {
		sHandler.post(new Runnable() {

			@Override
			public void run() {
				makeToast(R.string.oauthor_success);
			}
		});
	}

	public void onFailureToast() {
		sHandler.post(new Runnable() {

			@Override
			public void run() {
				makeToast(R.string.oauthor_failure);
			}
		});
	}

	public void onCancelToast() {
		sHandler.post(new Runnable() {

			@Override
			public void run() {
				makeToast(R.string.oauthor_cancel);
			}
		});
	}
}
