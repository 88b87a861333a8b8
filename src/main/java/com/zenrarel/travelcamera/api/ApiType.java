/*
 * Lists the supported platforms, each with the integer code used as ApiHelper's row key.
 */
package com.zenrarel.travelcamera.api;

/**
 * 信息平台类型
 * 
 */
public enum ApiType {

    WEIBO(0),
    QQ(1);

    private final int mType;

    private ApiType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
