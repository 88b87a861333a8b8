package com.zenrarel.travelcamera.api;

/**
 * 配置
 * 
 */
public class Config {

    /**
     * 微博平台APP　KEY
     */
    public static final String WEIBO_API_ID = "YOUR_WEIBO_APP_KEY";

    /**
     * 微博平台APP　URL
     */
    public static final String WEIBO_API_URL = "http://www.travelcam.example";

    /**
     * QQ平台APP　KEY
     */
    public static final String QQ_API_ID = "YOUR_QQ_APP_ID";

    /**
     * QQ平台APP　SCOPE
     */
    public static final String QQ_API_SCOPE = "get_simple_userinfo,add_share,upload_pic";
}
