// Stand-in for the QQ SDK (com.tencent.tauth): the sign-in result listener.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

    void onComplete(JSONObject values);

    void onError(UiError e);

    void onCancel();
}
