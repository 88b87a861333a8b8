/*
 * Shows a splash screen sized to the display and opens CameraActivity once two events have both
 * happened: a one-second timer and the end of first-run setup. Both arrive as messages to the
 * handler field, what 0 from the Timer and what 1 from setup, and each sets its own flag so that
 * whichever arrives second starts the camera. On a first start a worker thread fills the
 * watermarks and clears the firstStart preference while initIng animates a status text with what 2
 * messages; later starts send message 1 at once.
 */
package com.zenrarel.travelcamera.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.data.Watermark;
import com.zenrarel.travelcamera.db.ClientDBHelper;
import com.zenrarel.travelcamera.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The launcher Activity: shows the splash screen and initializes the watermarks on first start,
 * then opens the camera.
 */
public class WelcomeActivity extends BaseActivity {
	
	private static final String TAG = LogUtils.makeLogTag("WelcomeActivity");

	/**
	 * Both flags are written only in handleMessage; the camera opens once both are true.
	 */
	private boolean initFinish=false;
	private boolean witeFinish=false;
	/**
	 * Written on the UI thread in onDestroy and read by the animation thread, hence volatile.
	 */
	private volatile boolean destroyed=false;

    private	SharedPreferences mSharedPreferences;
	private ClientDBHelper DBHelper;
	private TextView initView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_welcome);
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		DBHelper = new ClientDBHelper(this);

		initView=(TextView)findViewById(R.id.initing);

		Watermark.queryShowWatermarkByWid("1", DBHelper);

		FrameLayout v = (FrameLayout) findViewById(R.id.welcome_bg);
		int mWidth = getResources().getDisplayMetrics().widthPixels;
		int mHeight = getResources().getDisplayMetrics().heightPixels;
		// Background height keeps a 720x1280 ratio from the screen width: a 1080 px wide screen
		// gives 1080*1280/720 = 1920 px.
		int mBGHeight = mWidth * 1280 / 720;
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.height = mBGHeight;
		v.setLayoutParams(lp);

		ImageView mLogo = (ImageView) findViewById(R.id.wl_logo);
		// Logo top margin is 300/1280 of the screen height, width 236/720 of the screen width,
		// height keeping 236:322. On 1080x1920: margin 450, width 354, height 354*322/236 = 483.
		int mLogoTM = mHeight * 300 / 1280;
		int mLogoWidth = mWidth * 236 / 720;
		int mLogoHeight = mLogoWidth * 322 / 236;
		FrameLayout.LayoutParams mLogoLP = (FrameLayout.LayoutParams) mLogo.getLayoutParams();
		mLogoLP.width = mLogoWidth;
		mLogoLP.height = mLogoHeight;
		mLogoLP.topMargin = mLogoTM;
		mLogo.setLayoutParams(mLogoLP);

		TextView mLogoText = (TextView) findViewById(R.id.wl_logo_text);
		FrameLayout.LayoutParams mLogoTextLP = (FrameLayout.LayoutParams) mLogoText.getLayoutParams();
		// The text sits 20 px below the logo's bottom edge: 450 + 483 + 20 = 953 px on that
		// screen.
		mLogoTextLP.topMargin = mLogoTM + mLogoHeight + 20;
		mLogoText.setLayoutParams(mLogoTextLP);

		ImageView mGfanLogo = (ImageView) findViewById(R.id.wl_gfan_logo);
		// Bottom logo spans the full width at a 720:254 ratio and starts at 1026/1280 of the
		// height: 1539 px down and 381 px tall on 1080x1920.
		int mGfanLogoTM = mHeight * 1026 / 1280;
		int mGfanLogoWidth = mWidth;
		int mGfanLogoHeight = mGfanLogoWidth * 254 / 720;
		FrameLayout.LayoutParams mGfanLogoLP = (FrameLayout.LayoutParams) mGfanLogo.getLayoutParams();
		mGfanLogoLP.width = mGfanLogoWidth;
		mGfanLogoLP.height = mGfanLogoHeight;
		mGfanLogoLP.topMargin = mGfanLogoTM;
		mGfanLogo.setLayoutParams(mGfanLogoLP);

		TimerTask task = new TimerTask() {
			public void run() {
				// TimerTask runs on the Timer's own thread, so it only sends a message rather than
				// touching views.
				handler.sendEmptyMessage(0);
			}
		};
		Timer timer = new Timer();
		timer.schedule(task, 1000);

		// firstStart defaults to true, so a fresh install runs setup.
		if (mSharedPreferences.getBoolean("firstStart", true)){
			initIng();
			new Thread(new Runnable() {
				@Override
				public void run() {
					Watermark.initWatermarks(WelcomeActivity.this);
					// The preferences change only after initWatermarks returns, so an interrupted
					// setup runs again on the next launch; commit writes synchronously on this
					// worker thread.
					mSharedPreferences.edit().putBoolean("firstStart", false).putBoolean("insertDB", true).commit();
					handler.sendEmptyMessage(1);
				}
			}).start();
		}else {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Created on the UI thread with the activity, so handleMessage runs there and may update
	 * views.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 0) {
				witeFinish=true;
			} else if (msg.what == 1) {
				initFinish=true;
			}  else if (msg.what == 2) {

				// Message 2 only refreshes the status text and returns before the completion
				// check.
				String text=""+msg.obj;
				initView.setText(text);
                return;
			}

			if(witeFinish&&initFinish) {

				Intent intent = new Intent().setClass(WelcomeActivity.this,
						CameraActivity.class);
				startActivity(intent);
				finish();
			}
		};
	};

	@Override
	protected boolean hasActionBar() {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Set before super so the animation thread stops at its next loop check.
		destroyed=true;
		super.onDestroy();
	}

	/**
	 * Must run on the UI thread because it touches initView before starting the animation thread.
	 */
	public void initIng(){
		initView.setText("\u521d\u6b21\u8fd0\u884c\uff0c\u521d\u59cb\u5316\u4e2d");
		initView.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// i runs 1 through 6 and then wraps to 0, giving 0 to 6 trailing dots in a cycle
				// of seven 200 ms frames, until the splash finishes or is destroyed.
				int i=1;
				while (!isFinishing()&&!destroyed){
					String temp="\u521d\u6b21\u8fd0\u884c\uff0c\u521d\u59cb\u5316\u4e2d";
					for(int k=0;k<i;k++){
						temp+=".";
					}

					Message message=handler.obtainMessage();
					message.what=2;
					message.obj=temp;
					// The text goes through the handler because this loop runs on a worker thread.
					handler.sendMessage(message);

					try {
						Thread.sleep(200);
					}catch (Exception e){
						makeToast("error");
					}
					if(i==6)
						i=0;
					else
						i++;
				}
			}
		}).start();
	}

}
