// Stand-in for the Weibo SDK (com.weibo.sdk.android): the sign-in result listener.
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onError(WeiboDialogError e);

    void onCancel();
}
