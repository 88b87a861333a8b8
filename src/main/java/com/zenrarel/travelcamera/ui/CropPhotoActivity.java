/*
 * Lets the user crop a photo handed in through the "cropUri" extra and returns the saved result to
 * the caller. dothings dispatches clicks by view id: picking another image, cropping, cancelling,
 * rotating, and toggling the aspect ratio. The ratio button's tag, "0" or "1", holds the toggle
 * state. That tag is also parsed as the orientation passed to BitmapUtils, and it is returned in
 * the result Intent together with the new image Uri.
 */
package com.zenrarel.travelcamera.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrarel.travelcamera.Config;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.gesture.crop.CropImageView;
import com.zenrarel.travelcamera.util.BitmapUtils;

public class CropPhotoActivity extends BaseActivity {


    CropImageView mCropImageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        mCropImageView = (CropImageView) findViewById(R.id.crop);
        // The image Uri is read and set 100 ms after onCreate through a main-thread Handler,
        // rather than immediately.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                final Uri mUri = getIntent().getParcelableExtra("cropUri");
                mCropImageView.setImageURI(mUri);
            }
        }, 100);
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    public void dothings(View v) {
        switch (v.getId()) {
            case R.id.change:
                // Request code 1 opens a picker for any image type; onActivityResult loads the
                // chosen image into the crop view.
                Intent diskIt = new Intent(Intent.ACTION_GET_CONTENT);
                diskIt.setType("image/*");
                startActivityForResult(diskIt, 1);
                break;
            case R.id.crop:
                final Bitmap cropBitmap = mCropImageView.getCroppedImage();
                if (cropBitmap == null) {
                    makeToast("剪切失败,请重试...", 1000);
                } else {
                    // The ratio button's current tag, "0" or "1", becomes the orientation saved
                    // with the picture and returned to the caller.
                    int orientation = Integer.parseInt("" + findViewById(R.id.ratio).getTag());
                    final Uri uri = BitmapUtils.savePictureToDisk(this, cropBitmap, orientation);
                    final Intent intent = new Intent();
                    intent.putExtra("cropUri", uri);
                    intent.putExtra("rotateOrientation", orientation);
                    setResult(RESULT_OK, intent);
                    LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
                    layout.removeAllViews();
                    finish();
                    System.gc();
                }
                break;
            case R.id.cancel:
                System.gc();
                finish();
                break;
            case R.id.rotate:
                mCropImageView.rotation();
                break;
            case R.id.ratio:
                final String tag = "" + v.getTag();
                // Tag "0" switches to a crop size of height by width and flips the tag to "1". Any
                // other tag, including none, switches back to width by height and sets the tag to
                // "0".
                if ("0".equals(tag)) {
                    mCropImageView.resetActualCropSize(Config.TARGET_BITMAP_HEIGHT, Config.TARGET_BITMAP_WIDTH);
                    ((ImageView) v).setImageResource(R.drawable.crop_4_3);
                    v.setTag("1");
                } else {
                    mCropImageView.resetActualCropSize(Config.TARGET_BITMAP_WIDTH, Config.TARGET_BITMAP_HEIGHT);
                    ((ImageView) v).setImageResource(R.drawable.crop_3_4);
                    v.setTag("0");
                }
                break;
            default:
                break;
        }
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any successful result that carries data replaces the image, whatever the request code.
        if (resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            mCropImageView.setImageURI(uri);
        }
    }
}
