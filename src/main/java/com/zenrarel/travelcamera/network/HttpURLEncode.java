/*
 * Builds an application/x-www-form-urlencoded body. The Builder joins name=value pairs with &,
 * encoding each name and value in UTF-8, and build() turns the text into fixed bytes that writeTo
 * sends unchanged.
 */
package com.zenrarel.travelcamera.network;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * An application/x-www-form-urlencoded body in UTF-8.
 */
public class HttpURLEncode extends HttpContent {
    private final byte[] mData;

    private HttpURLEncode(byte[] data) {
        mData = data;
    }

    @Override
    String getContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    @Override
    void writeTo(OutputStream out) throws IOException {
        out.write(mData);
    }

    public static class Builder {
        private final StringBuilder mForm = new StringBuilder();

        public Builder add(String name, String value) {
            try {
                // The & goes only between pairs, so add("a b", "x&y") then add("n", null) gives
                // a+b=x%26y&n=.
                if (mForm.length() > 0) mForm.append('&');
                mForm.append(URLEncoder.encode(name, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this branch cannot be reached in practice.
                throw new AssertionError(e);
            }
            return this;
        }

        public HttpURLEncode build() {
            // mForm is not cleared, so later adds after build() extend the same form for the next
            // build.
            return new HttpURLEncode(mForm.toString().getBytes(Charset.forName("UTF-8")));
        }
    }
}
