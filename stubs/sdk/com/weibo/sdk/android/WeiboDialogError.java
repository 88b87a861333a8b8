// Stand-in for the Weibo SDK (com.weibo.sdk.android): an error of the sign-in screen.
package com.weibo.sdk.android;

public class WeiboDialogError extends Exception {
}
