package com.zenrarel.travelcamera.network;

import java.io.IOException;

/**
 * Why a request failed: the I/O exception, or else the status code outside 2xx.
 */
public class AsyncError {
    private final IOException mException;
    private final int mStatusCode;

    AsyncError(IOException exception, int statusCode) {
        mException = exception;
        mStatusCode = statusCode;
    }

    /** The I/O error, or null when the server answered with a failing status. */
    public IOException getException() {
        return mException;
    }

    /** The status code, or 0 when the request failed with an I/O error. */
    public int getStatusCode() {
        return mStatusCode;
    }
}
