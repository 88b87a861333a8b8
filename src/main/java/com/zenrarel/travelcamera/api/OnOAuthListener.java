package com.zenrarel.travelcamera.api;

/**
 * 信息平台登录监听器类
 * 
 */
public interface OnOAuthListener {

    /**
     * 登录验证成功的时候调用
     */
    public void onComplete();

    /**
     * 登录验证异常的时候调用
     */
    public void onError(Exception e);

    /**
     * 登录验证取消的时候调用
     */
    public void onCancel();
}
