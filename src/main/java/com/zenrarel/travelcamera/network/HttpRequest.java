/*
 * Opens an HttpURLConnection, sends the body with its own Content-Type if one is set, and reads
 * the whole answer into a string. The connection is disconnected in every case, including on an
 * exception. copy moves the bytes of the answer and of file parts, and it closes its input when
 * done.
 */
package com.zenrarel.travelcamera.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request on HttpURLConnection (so the system's HTTP proxy setting applies).
 */
public class HttpRequest {
    private final String mMethod;
    private final String mUrl;
    /**
     * Both timeouts stay 0 until set, which HttpURLConnection treats as waiting without limit.
     */
    private int mConnectTimeout;
    private int mReadTimeout;
    private HttpContent mContent;

    public HttpRequest(String method, String url) {
        mMethod = method;
        mUrl = url;
    }

    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    public void setContent(HttpContent content) {
        mContent = content;
    }

    /** Sends the request; the answer comes back whatever its status. */
    public HttpResponse execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        try {
            conn.setRequestMethod(mMethod);
            conn.setConnectTimeout(mConnectTimeout);
            conn.setReadTimeout(mReadTimeout);
            if (mContent != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", mContent.getContentType());
                OutputStream out = conn.getOutputStream();
                try {
                    mContent.writeTo(out);
                } finally {
                    // Closing the output stream finishes the request body before getResponseCode
                    // waits for the answer.
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            // From 400 up, getInputStream would throw, so the error body is read instead;
            // getErrorStream can return null when there is no body, which leaves the content
            // empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                copy(in, body);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return new HttpResponse(status, body.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /** Copies in to out, then closes in. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[8192];
            // Reads until read returns -1, the end of the stream, writing only the n bytes filled
            // each time.
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        } finally {
            // The input is closed even when a write fails; FilePart relies on this to close its
            // FileInputStream.
            in.close();
        }
    }
}
