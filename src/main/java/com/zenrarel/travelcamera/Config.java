/*
 * Holds app-wide constants: server addresses and path, social platform keys and scopes, bitmap
 * sizes, the photo save directory and the names used for a rotate-view broadcast. All are static
 * finals, so none change at run time.
 */
package com.zenrarel.travelcamera;

import android.os.Environment;

public class Config {
    public static final String API_URL = "http://www.travelcam.example";
    public static final String API_V2_URL = "http://203.0.113.6:8002";    
    public static final String BASE_URL = "http://203.0.113.6:8002";    
    public static final String BASE_PATH = "/v1/";
    
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String QQ_APP_SCOPE = "get_simple_userinfo,add_share,add_t";
    
    public static final String SINA_WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    public static final String SINA_WEIBO_REDIRECT_URL = "http://www.travelcam.example";
    public static final String WEIXIN_API_KEY = "YOUR_WEIXIN_APP_ID";
    public static final int TARGET_BITMAP_WIDTH = 1200;
    public static final int TARGET_BITMAP_HEIGHT = 1600;
    public static final int SERVER_BITMAP_WIDTH = 640;

    /**
     * The shown QQApi and WeiBoApi resolve Config to the class in their own package, not to this
     * one.
     */
    public static final String QQ_API_ID ="YOUR_QQ_APP_ID";
    public static final String QQ_WEIBO_APP_KEY = "YOUR_QQ_WEIBO_APP_KEY";
    public static final String WEIBO_API_ID ="YOUR_WEIBO_APP_KEY";
    /**
     * Built once, when the class is first loaded, from the public DCIM directory; the trailing
     * slash lets a file name be appended directly.
     */
    public static final String SAVE_DIRECTORY = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/旅行相机/";
    public static final String ROTATEVIEW_RECEIVER = "com.zenrarel.travelcamera.RotateView";
    public static final String ROTATEVIEW_ORIENTATION = "rotateOrientation";
    
    public static final String SAVE_FOLDER = "XBD";
    public static final String SAVE_TYPE = ".jpg";

}
