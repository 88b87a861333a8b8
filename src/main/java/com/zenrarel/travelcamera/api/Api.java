/*
 * Declares the contract each social platform implements: sign in, check and clear a session, and
 * share a Part, with sign-in and share results delivered through the two registered listeners.
 */
package com.zenrarel.travelcamera.api;

public interface Api {

    /**
     * 信息平台登录验证，成功或出错通过OnOAuthListener监听返回
     */
    public void signIn();

    /**
     * 判断是否登录
     */
    public boolean isSignIn();

    /**
     * 信息平台取消验证
     */
    public void signOut();

    /**
     * 信息平台分享，成功或出错通过OnShareListener监听返回
     */
    public void sharePart(Part part);

    /**
     * 信息平台authorize验证监听器
     */
    public void setOAuthListener(OnOAuthListener listener);

    /**
     * 信息平台sharePart监听器
     */
    public void setShareListener(OnShareListener listener);
}
