package com.zenrarel.travelcamera.network;

/**
 * The status code and the body (as UTF-8 text) of an answered request.
 */
public class HttpResponse {
    private final int mStatusCode;
    private final String mContent;

    HttpResponse(int statusCode, String content) {
        mStatusCode = statusCode;
        mContent = content;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getContent() {
        return mContent;
    }
}
