/*
 * Shows a vertical, full-width list of photos and keeps the photo nearest the list's vertical
 * centre lined up in the middle, so the user can share or delete that photo from a bottom bar. The
 * photo list arrives through the intent or the saved state, and the adapter draws each photo 3:4
 * or 4:3 tall. Empty header and footer views pad the list so the first and last photos can reach
 * the centre. `onScroll` tracks which photo crosses the centre line into `mPosition`, and idle
 * scroll snaps that photo to the centre. The delete and share actions act on `mPosition`, and a
 * delete is reported to the caller as `RESULT_OK` on back.
 */
package com.zenrarel.travelcamera.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.data.Photo;
import com.zenrarel.travelcamera.db.ClientDBHelper;
import com.zenrarel.travelcamera.util.BitmapUtils;
import com.zenrarel.travelcamera.util.FootPrintUtils;
import com.zenrarel.travelcamera.util.LogUtils;
import com.zenrarel.travelcamera.util.UIUtils;

import java.io.File;
import java.util.ArrayList;

public class FootPrintDetailActivity extends BaseActivity implements AbsListView.OnScrollListener
, View.OnClickListener
{
    private static final String TAG = LogUtils.makeLogTag("FootPrintDetailActivity");

    private ListView mListView;
    private View mEmptyView;
    private View mHeader;
    private View mFooter;
    /**
     * Height of the list in pixels, read in the first layout pass; every centring offset is
     * (mHeight - photo height) / 2.
     */
    private int mHeight;
    /**
     * Starts as the display width and becomes the list's measured width once it is laid out.
     */
    private int mWidth;
    private int mHeaderHeight;
    private ArrayList<Photo> mThumbs = new ArrayList<>();
    private PictureAdapter mPictureAdapter;
    /**
     * 1-based adapter position of the current photo; position 0 is the header view, so photo k of
     * mThumbs sits at position k + 1.
     */
    private int mPosition;
    /**
     * Photo to show first, as an adapter position; it seeds mPosition and the first centring in
     * the layout listener.
     */
    private int mIndex;
    private Picasso mPicasso;

    /**
     * Portrait display height derived from the display width, e.g. 1080 wide gives 1440.
     */
    private int mPicHeight;
    /**
     * Set once any photo is deleted; survives recreation and makes back return RESULT_OK.
     */
    private boolean isDeleted = false;

    private LinearLayout mOptionBottom;


    /**
     * Last first-visible position from onScroll, read by the idle snap to tell whether the header
     * is still on screen.
     */
    int firstVisibleItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_footprint_detail);

        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            final ArrayList<Photo> temp = intent.getParcelableArrayListExtra("photoList");
            if (temp != null){
                mThumbs.addAll(temp);
            }
            // The caller's index is 0-based, so 1 is added to skip the header row; index 0 becomes
            // position 1.
            mIndex = intent.getIntExtra("index", 0) + 1;
        }
        else{
            // Saved "index" already holds the 1-based mPosition, so it is used without adding 1.
            mThumbs = savedInstanceState.getParcelableArrayList("thumbs");
            mIndex = savedInstanceState.getInt("index");
            isDeleted = savedInstanceState.getBoolean("deleted");
            mHeaderHeight = 0;
        }

        mPosition = mIndex;
        mPicasso = new Picasso.Builder(this).build();
        mEmptyView = findViewById(android.R.id.message);
        mListView = (ListView) findViewById(android.R.id.list);
        mOptionBottom = (LinearLayout) findViewById(R.id.option_bottom_bar);
        findViewById(R.id.option_bottom_bar_share).setOnClickListener(this);
        findViewById(R.id.option_bottom_bar_delete).setOnClickListener(this);

        // With no photos the empty message shows and the share/delete bar is hidden, since both
        // actions need a current photo.
        if (mThumbs.size() == 0){
            mEmptyView.setVisibility(View.VISIBLE);
            mOptionBottom.setVisibility(View.GONE);
        }
        else{
            mEmptyView.setVisibility(View.GONE);
            mOptionBottom.setVisibility(View.VISIBLE);
        }

        mListView.setOnScrollListener(this);

        mHeader = new View(this);
        mFooter = new View(this);

        mTitle.setBackgroundResource(R.drawable.ic_top_logo);

        mWidth = getResources().getDisplayMetrics().widthPixels;
        mPicHeight = mWidth * 4 / 3;


        // Runs after every layout pass, but only centres the first photo while mHeaderHeight is
        // still 0; updateHeaderAndFooter then sets it, so later layouts leave the scroll alone.
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mHeaderHeight == 0 && mIndex <= mThumbs.size()){
                    mWidth = mListView.getWidth();
                    mHeight = mListView.getHeight();
                    mOptionBottom.setVisibility(View.VISIBLE);

                    final int height = mThumbs.get(mIndex - 1).photoHeight;
                    final int width = mThumbs.get(mIndex - 1).photoWidth;
                    // Landscape photos (width > height) are 3/4 of the list width tall, all others
                    // 4/3, the same rule the adapter uses for sizing.
                    final int picHeight = (width > height) ? mWidth * 3 / 4 : mWidth * 4 / 3;

                    // Offset that puts the photo's middle on the list's middle, e.g. height 1600
                    // and a 810-pixel landscape photo give a top of 395.
                    final int top = (mHeight - picHeight)/2;
                    mListView.setSelectionFromTop(mIndex, top);
                    updateHeaderAndFooter();
                }
            }
        });

        mListView.addHeaderView(mHeader);
        mListView.addFooterView(mFooter);
        mPictureAdapter = new PictureAdapter();
        mListView.setAdapter(mPictureAdapter);
    }

    @Override
    public void onClickBack(View v){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (isDeleted){
            setResult(RESULT_OK);
        }
        finish();
        super.onBackPressed();
    }

    /**
     * Sizes the spacer views from the first and last photos; needs mHeight and mWidth from layout,
     * so it runs after the first layout pass and after each delete.
     */
    private void updateHeaderAndFooter() {
        if (mThumbs.size() > 0) {
            final int height1 = mThumbs.get(0).photoHeight;
            final int width1 = mThumbs.get(0).photoWidth;
            final int picHeight1 = (width1 > height1) ? mWidth * 3 / 4 : mWidth * 4 / 3;
            // e.g. list height 1600 with a 1440-pixel portrait first photo gives 80.
            mHeaderHeight = (mHeight - picHeight1) / 2;

            final int height2 = mThumbs.get(mThumbs.size() - 1).photoHeight;
            final int width2 = mThumbs.get(mThumbs.size() - 1).photoWidth;
            final int picHeight2 = (width2 > height2) ? mWidth * 3 / 4 : mWidth * 4 / 3;
            // Footer height lets the last photo scroll up until it is centred.
            int footerHeight = (mHeight - picHeight2) / 2;

            // The header only gets real height when there is a single photo; otherwise it
            // collapses to 0.
            if (mThumbs.size() == 1) {
                mHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight));
            } else {
                mHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }

            mFooter.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));
        }
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId){
            case R.id.option_bottom_bar_delete:{
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
                myAlertDialog.setMessage("确认删除？");
                myAlertDialog.setPositiveButton("确认",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {

                                // Guards a stale mPosition that points past the end of the list.
                                if (mPosition > mThumbs.size()){
                                    return;
                                }
                                int itemCount = mThumbs.size();

                                final Photo pi = mThumbs.get(mPosition - 1);

                                // Photos not yet uploaded are removed by their local row id,
                                // uploaded ones by their server photoId.
                                if (pi.photoIsUpload == 0){
                                    Photo.deletePhotoById("" + pi.id, new ClientDBHelper(FootPrintDetailActivity.this));
                                }
                                else{
                                    Photo.deletePhotoByPhotoId(pi.photoId, new ClientDBHelper(FootPrintDetailActivity.this));
                                }
                                // The local image file is removed too, when it exists.
                                File file = new File(pi.photoPath);
                                if (file.exists()){
                                    file.delete();
                                }

                                mThumbs.remove(mPosition - 1);

                                isDeleted = true;
                                // When the last photo was deleted, step back one but never below
                                // 1, e.g. 3 photos at position 3 leave position 2; otherwise the
                                // next photo slides into the same position.
                                if (mPosition == itemCount){
                                    mPosition--;
                                    mPosition = (mPosition >= 1)? mPosition : 1;
                                }

                                mPictureAdapter.notifyDataSetChanged();

                                if (mThumbs.size() == 0){
                                    mEmptyView.setVisibility(View.VISIBLE);
                                    mOptionBottom.setVisibility(View.GONE);
                                }
                                else{
                                    mEmptyView.setVisibility(View.GONE);
                                    mOptionBottom.setVisibility(View.VISIBLE);
                                }

                                // Recomputes the footer and header so the new last photo can still
                                // be centred.
                                updateHeaderAndFooter();
                            }
                        });
                myAlertDialog.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                myAlertDialog.show();
                break;
            }
            case R.id.option_bottom_bar_share:{
                Photo pi = mThumbs.get(mPosition - 1);
                String name;
                // Uploaded photos whose local file is gone are shared by remote URL; all others by
                // local path, the same choice getView makes.
                if (pi.photoIsUpload != 0 && !new File(pi.photoPath).exists()){
                    name = pi.photoUrl;
                }
                else{
                    name = pi.photoPath;
                }

                Intent it = new Intent();
                it.setClass(this, ShareActivity.class);
                it.putExtra("name", name);
                it.putExtra(ShareActivity.FROM_FPD, true);
                startActivity(it);
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the list, the 1-based current position and the delete flag read back in onCreate.
        if (mThumbs != null) {
            outState.putParcelableArrayList("thumbs", mThumbs);
            outState.putInt("index", mPosition);
            outState.putBoolean("deleted", isDeleted);
        }
    }

    @Override
    public void onClickTitle(View v) {
        // Calls the footprint screen's forcedFinish, then closes this screen with the
        // top-in/bottom-out animation.
        FootPrintActivity.forcedFinish();
        finish();
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Hides the bar for every state except fling, so it disappears while the finger drags; a
        // fling leaves its visibility as it was.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING){
            if (mOptionBottom.getVisibility() == View.VISIBLE){
                mOptionBottom.setVisibility(View.INVISIBLE);
            }
        }
        // When scrolling stops the bar comes back and the current photo is snapped to the centre.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (mOptionBottom.getVisibility() == View.INVISIBLE){
                mOptionBottom.setVisibility(View.VISIBLE);
            }

            // Posted so the snap reads child positions after the list finishes its current layout.
            mListView.post(new Runnable() {
                @Override @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void run() {
                    if (mThumbs.size() > 0) {
                        // The header is still visible, so the list is at its top and the first
                        // photo is chosen.
                        if (firstVisibleItem == 0){
                            mPosition = 1;
                        }

                        if (firstVisibleItem == 1) {
                        /* 头部已滚出，根据第一张图片的位置决定对齐第一张还是第二张 */
                            final View first = mListView.getChildAt(0);
                            final int top = (null == first) ? 0 : first.getTop();
                            final int height = mThumbs.get(0).photoHeight;
                            final int width = mThumbs.get(0).photoWidth;
                            if (mThumbs.size() == 1) {
                                mPosition = 1;
                            } else {
                                int picHeight1 = (width > height) ? mWidth * 3 / 4 : mWidth * 4 / 3;
                                final int height2 = mThumbs.get(1).photoHeight;
                                final int width2 = mThumbs.get(1).photoWidth;
                                int picHeight2 = (width2 > height2) ? mWidth * 3 / 4 : mWidth * 4 / 3;
                                // Keeps photo 1 while its bottom edge (top + its height) lies
                                // below the top photo 2 would take when centred; otherwise photo 2
                                // is nearer the centre.
                                if ((mHeight - picHeight2) / 2 < picHeight1 + top) {
                                    mPosition = 1;
                                } else {
                                    mPosition = 2;
                                }
                            }
                        }

                        // Recomputes the centring offset for the chosen photo, so the snap lands
                        // its middle on the list's middle.
                        final int height = mThumbs.get(mPosition - 1).photoHeight;
                        final int width = mThumbs.get(mPosition - 1).photoWidth;
                        final int picHeight = (width > height) ? mWidth * 3 / 4 : mWidth * 4 / 3;
                        final int top = (mHeight - picHeight) / 2;

                        // Smooth scrolling needs Honeycomb; older devices jump straight to the
                        // position.
                        if (UIUtils.hasHoneycomb()) {
                            mListView.smoothScrollToPositionFromTop(mPosition, top);
                        } else {
                            mListView.setSelectionFromTop(mPosition, top);
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Stored for the idle snap, which handles positions 0 and 1 itself.
        this.firstVisibleItem = firstVisibleItem;

        if (firstVisibleItem == 0 || firstVisibleItem == 1){
           return;
        }

        // Vertical centre of the list; the photo whose bottom edge first reaches it becomes
        // current.
        final int centerLineBottom = mHeight / 2;  //获取中心线距离顶部高度
        int bottom = 0;
        boolean isFirst = true;

        for (int i = 0; i < visibleItemCount; i++) {
            final View v = mListView.getChildAt(i);

            if (null == v) {
                return;
            }

            final int itemHeight = v.getHeight();
            // The first child may be partly scrolled off, so its top (negative or zero) is added
            // to get its real bottom edge; later children just add their heights.
            if (isFirst){
                final int itemTop = v.getTop();
                isFirst = false;
                bottom = bottom + itemHeight + itemTop;
            }
            else{
                bottom += itemHeight;
            }

            // e.g. centre 800, first child top -200 and height 810 gives bottom 610, not yet; a
            // 1440-pixel second child reaches 2050, so mPosition = firstVisibleItem + 1.
            if (bottom >= centerLineBottom) {
                mPosition = firstVisibleItem + i;
                return;
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This Picasso instance is built per activity in onCreate, so it is shut down here.
        if (mPicasso != null){
            mPicasso.shutdown();
        }
    }

    /**
     * Caches the photo view in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView mThumb;
    }

    private class PictureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mThumbs.size();
        }

        @Override
        public Object getItem(int position) {
            // No caller here uses items; rows read mThumbs directly by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is a FrameLayout row; anything else gets a
            // freshly inflated row.
            if (convertView == null || !(convertView instanceof FrameLayout)) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_foot_print, parent, false);
            }

            final ViewHolder tempViews = (ViewHolder) convertView.getTag();
            final ViewHolder views = (tempViews != null) ? tempViews : new ViewHolder();

            if (tempViews == null) {
                convertView.setTag(views);
                views.mThumb = (ImageView) convertView.findViewById(R.id.foot_print_thumb);
                views.mThumb.setBackgroundResource(R.drawable.footprint_thumb_bg);
            }

            int viewWidth, viewHeight;
            final int height = mThumbs.get(position).photoHeight;
            final int width = mThumbs.get(position).photoWidth;
            // Landscape photos get 3/4 of the list width in height, all others the 4:3 portrait
            // height from onCreate.
            if (height < width) {
                viewWidth = mWidth;
                viewHeight = mWidth * 3 / 4;
            } else {
                viewWidth = mWidth;
                viewHeight = mPicHeight;
            }

            views.mThumb.setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));

            final Photo photo = mThumbs.get(position);
            final File file = new File(photo.photoPath);
            // An uploaded photo whose local file is missing loads from its URL, resized and
            // centred inside the row.
            if (photo.photoIsUpload != 0 && !file.exists()) {
                mPicasso.load(photo.photoUrl)
                        .placeholder(R.drawable.footprint_thumb_bg)
                        .error(R.drawable.footprint_thumb_bg)
                        .resize(viewWidth, viewHeight)
                        .centerInside()
                        .into(views.mThumb, new Callback() {
                            @Override
                            public void onSuccess() {
                                // After the row shows the remote image it is loaded again as a
                                // full bitmap and written to disk on a new thread, keyed by the
                                // province code of the photo's address and its time.
                                mPicasso.load(photo.photoUrl).into(new Target() {
                                    @Override
                                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                BitmapUtils.savePictureToDisk(FootPrintDetailActivity.this, FootPrintUtils.getProvinceCode(photo.photoAddress), bitmap, photo.photoTime);
                                            }
                                        }).start();
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {

                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                                    }
                                });
                            }

                            @Override
                            public void onError() {

                            }
                        });
            }
            else {
                // Otherwise the local file is loaded with the same size and placeholder.
                mPicasso.load(file)
                        .placeholder(R.drawable.footprint_thumb_bg)
                        .error(R.drawable.footprint_thumb_bg)
                        .resize(viewWidth, viewHeight)
                        .centerInside()
                        .into(views.mThumb);
            }

            return convertView;
        }
    }
}
