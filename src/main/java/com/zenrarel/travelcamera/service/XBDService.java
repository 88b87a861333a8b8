/*
 * Keeps the local photo table and the server in step while a login token is stored. Each start
 * runs two flows side by side: a sync request that pulls the server's photo list into the
 * database, and a local query whose result starts one upload task per photo. Upload tasks are kept
 * in a map by local photo id, which onDestroy walks to cancel them. A server reply with ret 405
 * clears the stored token, and later starts then do nothing.
 */
package com.zenrarel.travelcamera.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrarel.travelcamera.data.Photo;
import com.zenrarel.travelcamera.db.ClientDBHelper;
import com.zenrarel.travelcamera.network.HttpMultipart;
import com.zenrarel.travelcamera.network.HttpPart;
import com.zenrarel.travelcamera.network.HttpRequest;
import com.zenrarel.travelcamera.network.HttpResponse;
import com.zenrarel.travelcamera.util.AsyncTask;
import com.zenrarel.travelcamera.util.FootPrintUtils;
import com.zenrarel.travelcamera.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public class XBDService extends Service {
    private static final String TAG = LogUtils.makeLogTag("XBDService");

    private List<Photo> mPhotos = new ArrayList<Photo>();
    /**
     * Upload tasks by local photo id; a finished task stays here until a later start puts a new
     * task under the same id.
     */
    private Map<Long, UploadPhotosTask> mUpdatePhotosTasks = new LinkedHashMap<Long, UploadPhotosTask>();

    /**
     * Asks for up to 10000 records from offset 0 and returns at once; the callback maps each
     * record to a Photo marked as uploaded and inserts them all in one batch.
     */
    private void updatePhotos() {
        LogUtils.LOGI(TAG, "Start Sync~~~~");
        final SharedPreferences spf =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String token = spf.getString("token", null);
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setServer("http://203.0.113.10:8002")
                .build();
        UpdateService updateService = restAdapter.create(UpdateService.class);
        updateService.exeUpdate(token, 0, 10000, new retrofit.Callback<Update>() {
            @Override
            public void success(Update update, Response response) {
                // Returns when there is no body, or when the list is missing and ret is not 405; a
                // 405 is still handled when data is absent.
                if(update == null || update.data == null && !Integer.valueOf(405).equals(update.ret)) return;
                if(Integer.valueOf(405).equals(update.ret)) {
                    // An empty token counts as signed out: onStart checks it with
                    // TextUtils.isEmpty, so no further sync or upload starts.
                    spf.edit().putString("token", "").commit();
                } else {
                    List<Photo> photos = new ArrayList<Photo>();
                    for (Update.Item item : update.data) {
                        if(item == null) continue;
                        Photo photo = new Photo();
                        photo.photoId = item.id;
                        photo.photoIsUpload = 1;
                        photo.photoUrl = item.url;
                        // Width and height are boxed in the reply, so a missing field arrives as
                        // null and is stored as 0.
                        if(item.width == null) {
                            photo.photoWidth = 0;
                        } else {
                            photo.photoWidth = item.width;
                        }
                        if(item.height == null) {
                            photo.photoHeight = 0;
                        } else {
                            photo.photoHeight = item.height;
                        }
                        photo.photoTime = FootPrintUtils.timestamp2Datetime(item.taking_time);
                        // Takes the formatted time up to its first underscore and splits that on
                        // hyphens; the first three pieces become year, month and day, so the
                        // format must hold at least two hyphens before the underscore.
                        String[] ymd = photo.photoTime.split("_")[0].split("-");
                        photo.photoYear = ymd[0];
                        photo.photoMonth = ymd[1];
                        photo.photoDay = ymd[2];
                        photo.photoAddress = item.location;
                        photos.add(photo);
                    }
                    Photo.insertPhotos(photos, new ClientDBHelper(getBaseContext()));
                    LogUtils.LOGI(TAG, "Stop Sync~~~~");
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                LogUtils.LOGI(TAG, "Stop Sync~~~~");
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        String token = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("token", null);
        // Both flows need a token; without one a start does nothing, and the service stays running
        // with no work.
        if(!TextUtils.isEmpty(token)) {
            GetPhotosTask getPhotosTask = new GetPhotosTask();
            // The local query runs asynchronously, so the downloads from updatePhotos and the
            // uploads it triggers proceed with no ordering between them.
            getPhotosTask.execute();
            updatePhotos();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels with interruption; an upload already past its isCancelled check may still
        // complete its request.
        for (Map.Entry < Long, UploadPhotosTask > entry : mUpdatePhotosTasks.entrySet()) {
            UploadPhotosTask task = entry.getValue();
            if(task == null) continue;

            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }
    }

    private final class GetPhotosTask extends AsyncTask<Void, Void, List<Photo>> {
        @Override
        protected List<Photo> doInBackground(Void... params) {
            return Photo.queryIsUpdatePhotos(new ClientDBHelper(getBaseContext()));
        }

        @Override
        protected void onPostExecute(List<Photo> result) {
            super. onPostExecute(result);
            if (result != null) {
                mPhotos.clear();
                mPhotos.addAll(result);
            }

            LogUtils.LOGI(TAG, "Start Upload~~~~");
            // A null result uploads nothing and leaves mPhotos with its previous contents.
            if (result == null) return;
            for (Photo p : result) {
                if(p == null) continue;
                // A photo whose upload still runs from an earlier start keeps that task.
                if(mUpdatePhotosTasks.containsKey(p.id) && mUpdatePhotosTasks.get(p.id).getStatus() != AsyncTask.Status.FINISHED) continue;

                UploadPhotosTask task = new UploadPhotosTask();
                mUpdatePhotosTasks.put(p.id, task);

                // Every upload is queued on the same shared executor.
                task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, p);
            }
        }
    }

    private final class UploadPhotosTask extends AsyncTask<Photo, Void, Upload> {
        Photo mPhoto;

        @Override
        protected Upload doInBackground(Photo... params) {
            // Kept in a field because onPostExecute needs the local id to record the server's
            // reply.
            mPhoto = params[0];
            if (isCancelled()) {
                return null;
            }

            Upload upload;
            try {
                final SharedPreferences spf =  PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // Read at upload time, so once an earlier reply has cleared the token, later
                // uploads send the empty value.
                String token = spf.getString("token", null);
                HttpRequest request = new HttpRequest("POST", "http://203.0.113.10:8002/v2.0/photo/upload");
                // Connect and read each time out after 20000 ms, so one upload can take about 40
                // seconds before it gives up.
                request.setConnectTimeout(20000);
                request.setReadTimeout(20000);
                HttpMultipart.Builder builder = new HttpMultipart.Builder()
                        .addParam("token", token)
                        .addParam("taking_time", "" + FootPrintUtils.datetime2Timestamp(mPhoto.photoTime))
                        .addParam("location", mPhoto.photoAddress)
                        .addParam("width", String.valueOf(mPhoto.photoWidth))
                        .addParam("height", String.valueOf(mPhoto.photoHeight))
                        .addPart(new HttpPart.FilePart(new File(mPhoto.photoPath), "imgFile", "image/jpg", mPhoto.photoFilename));
                request.setContent(builder.build());
                HttpResponse response = request.execute();
                String result = response.getContent();
                Gson gson = new Gson();
                upload = gson.fromJson(result, Upload.class);
                if(upload != null && upload.ret != null && upload.ret == 405) {
                    spf.edit().putString("token", "").commit();
                }
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
                upload = null;
            }
            return upload;
        }

        @Override
        protected void onPostExecute(Upload result) {
            super. onPostExecute(result);
            // Only ret 200 with a data block writes back; any other reply leaves the local row
            // unchanged.
            if (result == null || result.ret == null || result.ret != 200 || result.data == null) {
                return;
            }

            Photo.updatePhotoById(mPhoto.id, result.data.id, result.data.url, new ClientDBHelper(getBaseContext()));
        }

        @Override
        protected void onCancelled(Upload result) {
            super.onCancelled(result);
            // Same handling as onPostExecute, so an upload the server accepted before the cancel
            // still gets its server id and url recorded.
            if (result == null || result.ret == null || result.ret != 200 || result.data == null) {
                return;
            }

            Photo.updatePhotoById(mPhoto.id, result.data.id, result.data.url, new ClientDBHelper(getBaseContext()));
        }
    }

    /**
     * Gson mapping of the upload reply; the field names match the JSON keys, and ret is boxed so a
     * missing value reads as null.
     */
    public static class Upload {
        public Data data;
        public String msg;
        public Integer ret;

        public static class Data {
            public String height;
            public String id;
            public String location;
            public String taking_time;
            public String url;
            public String user_id;
            public String width;
        }
    }

    /**
     * Gson mapping of the sync reply; width and height are boxed so missing values reach the null
     * checks in updatePhotos.
     */
    public static class Update {
        public List<Item> data;
        public Integer ret;

        public static class Item {
            public Integer height;
            public String id;
            public String location;
            public String taking_time;
            public String url;
            public Integer width;
        }
    }

    /**
     * Retrofit interface for the sync request; skip and take go as query parameters, and the reply
     * arrives through the callback.
     */
    interface UpdateService {
        @GET("/v2.0/photo/sync")
        void exeUpdate(@Query("token") String token, @Query("skip") int skip, @Query("take") int take, retrofit.Callback<Update> callback);
    }
}
