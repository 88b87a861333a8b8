/*
 * Collects a url, a method and an optional body. Each build() call makes a fresh HttpRequest from
 * them, and AsyncHttpRequest builds from the first builder it is given.
 */
package com.zenrarel.travelcamera.network;

/**
 * What an AsyncHttpRequest sends: url, method (GET unless given) and body.
 */
public class AsyncBuilder {
    private final String mUrl;
    private final String mMethod;
    private HttpContent mContent;

    public AsyncBuilder(String url) {
        this(url, "GET");
    }

    public AsyncBuilder(String url, String method) {
        mUrl = url;
        mMethod = method;
    }

    public AsyncBuilder setContent(HttpContent content) {
        mContent = content;
        return this;
    }

    /**
     * Timeouts are left unset, so the request keeps 0, which HttpURLConnection treats as no limit.
     */
    HttpRequest build() {
        HttpRequest request = new HttpRequest(mMethod, mUrl);
        request.setContent(mContent);
        return request;
    }
}
