/*
 * Sends the request and lets the callback parse the answer on a background thread, then reports on
 * the main thread. A status outside 200 to 299 and an IOException both become an AsyncError for
 * onError. A cancelled task reports through onResult with fromCancel true.
 */
package com.zenrarel.travelcamera.network;

import android.content.Context;

import com.zenrarel.travelcamera.util.AsyncTask;

import java.io.IOException;

/**
 * Runs the request and the callback's onResponse in the background, then hands the result (or the
 * error) to the callback on the main thread.
 */
public class AsyncHttpRequest<T> extends AsyncTask<AsyncBuilder, Void, T> {
    private final AsyncCallback<T> mCallback;
    private AsyncError mError;

    public AsyncHttpRequest(AsyncCallback<T> callback, Context context) {
        mCallback = callback;
    }

    @Override
    protected T doInBackground(AsyncBuilder... params) {
        try {
            HttpResponse response = params[0].build().execute();
            int status = response.getStatusCode();
            // For example, 404 becomes an error with status 404 and onResponse never runs, while
            // 204 goes on to onResponse.
            if (status < 200 || status >= 300) {
                mError = new AsyncError(null, status);
                return null;
            }
            // An IOException thrown by onResponse is caught below and reported like a network
            // failure, with status 0.
            return mCallback.onResponse(response);
        } catch (IOException e) {
            mError = new AsyncError(e, 0);
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        // mError is set only in doInBackground, so a non-null value means the request or
        // onResponse failed and result is null.
        if (mError != null) {
            mCallback.onError(mError);
        } else {
            mCallback.onResult(result, false);
        }
    }

    /**
     * After a cancel only this runs, not onPostExecute, so a stored mError is never passed to
     * onError.
     */
    @Override
    protected void onCancelled(T result) {
        mCallback.onResult(result, true);
    }
}
