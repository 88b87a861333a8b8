package com.zenrarel.travelcamera.api;

/**
 * 信息平台登录监听器
 * 
 */
public interface ApiListener {

    /**
     * 登录验证成功的时候调用
     */
    public void onComplte();

    /**
     * 登录验证异常的时候调用
     */
    public void onError(Exception e);

    /**
     * 登录验证取消的时候调用
     */
    public void onCancel();
}
