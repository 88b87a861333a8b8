/*
 * Maps an ApiType to its platform implementation and returns a new instance on each call; each
 * constructor reads that platform's saved session from the database.
 */
package com.zenrarel.travelcamera.api;

import android.app.Activity;

/**
 * 信息平台工厂类
 * 
 */
public class ApiFactory {

    public static Api createApi(ApiType apiType, Activity activity) {
        AbstractApi api;
        switch (apiType) {
            case WEIBO:
                api = new WeiBoApi(activity);
                break;
            case QQ:
                api = new QQApi(activity);
                break;
            default:
                throw new UnsupportedOperationException("Unknown api type: " + apiType);
        }
        return api;
    }
}
