// Stand-in for the Weibo SDK (com.weibo.sdk.android): an error answer of the Weibo API.
package com.weibo.sdk.android;

public class WeiboException extends Exception {

    public WeiboException(String message) {
        super(message);
    }
}
