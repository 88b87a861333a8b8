package com.zenrarel.travelcamera.api;

/**
 * 信息平台分享监听器类
 * 
 */
public interface OnShareListener {

    /**
     * 分享成功的时候调用
     */
    public void onComplete();

      /**
     * 分享失败的时候调用
     */
    public void onError(Exception e);
}
