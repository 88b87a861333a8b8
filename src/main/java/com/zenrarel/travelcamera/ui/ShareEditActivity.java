/*
 * Lets the user add a description to one image and share it through the Api chosen by the API_TYPE
 * extra, which must name an ApiType constant. onCreate builds that Api, registers this activity as
 * its share listener and shows a preview: paths under Config.SAVE_DIRECTORY are decoded directly,
 * any other path is loaded and resized by Picasso. Pressing OK sends a Part holding the text and
 * path, and isShare blocks repeat sends until onComplete or onError clears it. Both callbacks post
 * their UI changes through sHandler.
 */
package com.zenrarel.travelcamera.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.api.Api;
import com.zenrarel.travelcamera.api.ApiFactory;
import com.zenrarel.travelcamera.api.ApiType;
import com.zenrarel.travelcamera.api.OnShareListener;
import com.zenrarel.travelcamera.api.Part;
import com.zenrarel.travelcamera.util.LogUtils;

/**
 * The Activity to share image to social website.
 *
 */
public class ShareEditActivity extends BaseActivity implements OnShareListener {

	private static final String TAG = LogUtils.makeLogTag("ShareEditActivity");

	public static final String API_TYPE = "api:type";

	private ApiType mApiType;
	private Api mApi;

	private ImageView mPicturePreview;
	private EditText mPictureDesc;
	private View mEmptyLayout;
	private TextView mEmptyMsg;

	private String mImgPath;

	/**
	 * Created on the UI thread, so the share callbacks can update views through it from any
	 * thread.
	 */
	private final Handler sHandler = new Handler();

	/**
	 * True while a share request is outstanding; cleared by either listener callback.
	 */
	private boolean isShare=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_share_edit);
		setOkVisibility(View.VISIBLE);
		setTitle(R.string.title_share);

		Intent it = getIntent();
		mImgPath = it.getStringExtra(ShareActivity.IMAGE_PATH);
		String typeName = it.getStringExtra(API_TYPE);
		// valueOf throws IllegalArgumentException for a name that is not an ApiType constant.
		mApiType = ApiType.valueOf(typeName);
		mApi = ApiFactory.createApi(mApiType, this);
		mApi.setShareListener(this);

		mPictureDesc = (EditText) findViewById(R.id.picture_desc);
		mPicturePreview = (ImageView) findViewById(R.id.picture_preview);

		// The framework's empty and message ids form the progress overlay shown while a share is
		// in flight.
		mEmptyLayout = findViewById(android.R.id.empty);
		mEmptyMsg = (TextView) findViewById(android.R.id.message);
		mEmptyMsg.setText(R.string.status_send_description);

		// Local saves are decoded at full size and a null decode leaves the preview empty; other
		// paths are scaled by Picasso to the share thumbnail dimensions.
		if(mImgPath.startsWith(Config.SAVE_DIRECTORY)){
		Bitmap bitmap = BitmapFactory.decodeFile(mImgPath);
			if(bitmap!=null)
		mPicturePreview.setImageBitmap(bitmap);
		}else{
		Picasso.with(this).load(mImgPath).resizeDimen(R.dimen.share_thumb_width,R.dimen.share_thumb_height)
				.into(mPicturePreview);
		}
	}

	@Override
	public void onClickOk(View v) {
		// A second press before a callback arrives does nothing, so one tap sends exactly one
		// Part.
		if(!isShare) {
			isShare=true;
		mEmptyLayout.setVisibility(View.VISIBLE);
		String pictureDesc = mPictureDesc.getText().toString();
		Part part = new Part();
		part.setContent(pictureDesc);
		part.setFilePath(mImgPath);
		mApi.sharePart(part);
		}
	}

	@Override
	public void onComplete() {
		// On success the screen closes; on error it stays open so OK can be pressed again.
		isShare=false;
		sHandler.post(new Runnable() {

			@Override
			public void run() {
				mEmptyLayout.setVisibility(View.INVISIBLE);
				makeToast(R.string.share_success);
			}
		});

		finish();
	}

	@Override
	public void onError(Exception e) {
		// Clearing the flag here is what allows a retry after a failed share.
		isShare=false;
		sHandler.post(new Runnable() {

			@Override
			public void run() {
				mEmptyLayout.setVisibility(View.INVISIBLE);
				makeToast(R.string.share_failure);
			}
		});
	}

}
