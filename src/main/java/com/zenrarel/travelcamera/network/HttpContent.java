package com.zenrarel.travelcamera.network;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A request body that goes with its own Content-Type (see HttpURLEncode and HttpMultipart).
 */
public abstract class HttpContent {
    abstract String getContentType();

    abstract void writeTo(OutputStream out) throws IOException;
}
