package com.zenrarel.travelcamera.network;

import java.io.IOException;

/**
 * The steps of an AsyncHttpRequest: onResponse in the background, then onResult or onError on the
 * main thread.
 */
public interface AsyncCallback<T> {
    T onResponse(HttpResponse response) throws IOException;

    void onResult(T result, boolean fromCancel);

    void onError(AsyncError error);
}
