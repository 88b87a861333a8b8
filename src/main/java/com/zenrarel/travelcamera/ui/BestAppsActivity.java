/*
 * Loads a list of recommended apps from a remote JSON endpoint and shows it in a ListView.
 * onCreate starts an AsyncHttpRequest with this activity as its callback. onResponse pulls the
 * "data" array out of the response body, and onResult swaps a non-null array into
 * mBestAppJsonArray and refreshes the adapter. The inner adapter reads its rows straight from that
 * shared array. It binds each row's name, description and download link, and loads each logo
 * through a Picasso instance that onDestroy shuts down.
 */
package com.zenrarel.travelcamera.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenrarel.travelcamera.R;
import com.zenrarel.travelcamera.network.AsyncBuilder;
import com.zenrarel.travelcamera.network.AsyncCallback;
import com.zenrarel.travelcamera.network.AsyncError;
import com.zenrarel.travelcamera.network.AsyncHttpRequest;
import com.zenrarel.travelcamera.network.HttpResponse;
import com.zenrarel.travelcamera.util.LogUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shows a list of recommended apps. */
public class BestAppsActivity extends BaseActivity implements AsyncCallback<JSONArray> {
    private static final String TAG = LogUtils.makeLogTag("BestAppsActivity");
    private ListView mListView;
    private Picasso mPicasso;
    /**
     * Starts as an empty array rather than null, so the adapter reports zero rows until a response
     * arrives.
     */
    private JSONArray mBestAppJsonArray = new JSONArray();
    private BestAppAdapter mBestAppAdapter = new BestAppAdapter();
    /**
     * Pixel size that each logo is resized to; it is read from a dimension resource in onCreate.
     */
    private int mIconSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_best_apps);
        setTitle(R.string.title_settings_best_apps);
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setAdapter(mBestAppAdapter);
        // GET request with appid and platform query parameters; the body is expected to be a JSON
        // object whose "data" field holds the app array.
        AsyncBuilder asyncBuilder = new AsyncBuilder("http://www.feedback-service.example/feedback/api/apps/recommend?appid=1008&platform=android", "GET");
        AsyncHttpRequest<JSONArray> request = new AsyncHttpRequest<JSONArray>(this, this);
        request.execute(asyncBuilder);
        // Picasso instance built for and owned by this activity, and shut down in onDestroy.
        mPicasso = new Picasso.Builder(this).build();
        mIconSize = getResources().getDimensionPixelSize(R.dimen.best_app_icon_size);
    }

    @Override
    public JSONArray onResponse(HttpResponse response) throws IOException {
        String content = response.getContent();
        JSONArray bestAppJsonArray = null;
        try {
            JSONObject jsonObject = new JSONObject(content);
            bestAppJsonArray = jsonObject.getJSONArray("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bestAppJsonArray;
    }

    @Override
    public void onResult(JSONArray result, boolean fromCancel) {
        if (result != null) {
            mBestAppJsonArray = result;
            mBestAppAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(AsyncError e) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPicasso != null)
            mPicasso.shutdown();
    }

    private class BestAppAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count follows whichever array onResult last installed, so it is zero before
            // the first successful response.
            return mBestAppJsonArray.length();
        }

        @Override
        public Object getItem(int i) {
            // Returns the JSON object at position i, or null if that entry is not an object.
            JSONObject bestAppJsonObj = null;
            try {
                bestAppJsonObj = mBestAppJsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return bestAppJsonObj;
        }

        @Override
        public long getItemId(int i) {
            // Rows have no stable ids, so the position itself serves as the id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_best_apps, parent, false);
            }

            // The ViewHolder caches the child views on the row's tag. As a result, findViewById
            // and the click listener setup run only once per inflated row, not on every rebind.
            ViewHolder views = (ViewHolder) convertView.getTag();
            if (views == null) {
                views = new ViewHolder();
                convertView.setTag(views);
                views.mAppIcon = (ImageView) convertView.findViewById(R.id.list_item_app_icon);
                views.mAppTitle = (TextView) convertView.findViewById(R.id.list_item_app_title);
                views.mAppDesc = (TextView) convertView.findViewById(R.id.list_item_app_desc);
                views.mAppDownload = convertView.findViewById(R.id.list_item_app_download);
                // One listener per row view reads the URL from the button's tag at click time. It
                // stays correct when the row is recycled for another position, because the tag is
                // reset on each bind below.
                views.mAppDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String downloadUrl = (String) view.getTag();
                        // An empty or missing URL tag makes the click do nothing; otherwise the
                        // URL opens through an ACTION_VIEW Intent.
                        if (!TextUtils.isEmpty(downloadUrl)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(downloadUrl));
                            startActivity(intent);
                        }
                    }
                });
            }
            try {
                // getString throws when a key is absent, which skips the rest of this binding and
                // logs the error.
                JSONObject bestAppJsonObj = mBestAppJsonArray.getJSONObject(position);
                String title = bestAppJsonObj.getString("name");
                String desc = bestAppJsonObj.getString("desc");
                String downloadUrl = bestAppJsonObj.getString("download_url");
                String icon = bestAppJsonObj.getString("logo");
                if (!TextUtils.isEmpty(icon)) {
                    mPicasso.load(icon).placeholder(R.drawable.ic_app_icon_def)
                            .error(R.drawable.ic_app_icon_def)
                            .resize(mIconSize, mIconSize).centerInside()
                            .into(views.mAppIcon);
                } else {
                    // Cancelling first stops a still-pending load for the row this view showed
                    // before from replacing the default icon.
                    mPicasso.cancelRequest(views.mAppIcon);
                    views.mAppIcon.setImageResource(R.drawable.ic_app_icon_def);
                }
                // Stores the URL where the click listener above reads it.
                views.mAppDownload.setTag(downloadUrl);
                if (!TextUtils.isEmpty(title)) {
                    views.mAppTitle.setText(title);
                } else {
                    // Cleared explicitly so that a recycled row does not keep the previous title;
                    // the description is handled the same way below.
                    views.mAppTitle.setText(null);
                }
                if (!TextUtils.isEmpty(desc)) {
                    views.mAppDesc.setText(desc);
                } else {
                    views.mAppDesc.setText(null);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    static class ViewHolder {
        ImageView mAppIcon;
        TextView mAppTitle;
        TextView mAppDesc;
        View mAppDownload;
    }
}
