// Stand-in for the Weibo SDK (com.weibo.sdk.android.api): answers a user's profile made from the uid asked for.
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UsersAPI {

    private final Oauth2AccessToken mToken;

    public UsersAPI(Oauth2AccessToken token) {
        mToken = token;
    }

    /** Answers on the calling thread: the user as JSON text, or onError for a token that is not valid. */
    public void show(long uid, RequestListener listener) {
        if (!mToken.isSessionValid()) {
            listener.onError(new WeiboException("invalid_access_token"));
            return;
        }
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("id", uid);
        user.put("name", "用户" + uid);
        user.put("gender", uid % 2 == 0 ? "m" : "f");
        user.put("profile_image_url", "http://avatar.weibo.example/50/" + uid);
        user.put("avatar_large", "http://avatar.weibo.example/180/" + uid);
        listener.onComplete(new JSONObject(user).toString());
    }
}
