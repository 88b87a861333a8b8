// Stand-in for the Weibo SDK (com.weibo.sdk.android.net): the API request listener.
package com.weibo.sdk.android.net;

import com.weibo.sdk.android.WeiboException;

import java.io.IOException;

public interface RequestListener {

    void onComplete(String response);

    void onIOException(IOException e);

    void onError(WeiboException e);
}
