/*
 * Writes a multipart/form-data body whose parts were collected by the Builder. getContentType and
 * writeTo share the same instance boundary, so the header and the delimiters always match. Each
 * part is written as a delimiter line, its headers, a blank line, its bytes and a CRLF, and a
 * closing delimiter ends the body.
 */
package com.zenrarel.travelcamera.network;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart/form-data body with its boundary.
 */
public class HttpMultipart extends HttpContent {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Each body gets its own boundary: the fixed prefix followed by the clock's nanoseconds in
     * hex.
     */
    private final String mBoundary = "----TravelCamera" + Long.toHexString(System.nanoTime());
    private final List<HttpPart> mParts;

    private HttpMultipart(List<HttpPart> parts) {
        mParts = parts;
    }

    @Override
    String getContentType() {
        return "multipart/form-data; boundary=" + mBoundary;
    }

    @Override
    void writeTo(OutputStream out) throws IOException {
        for (HttpPart part : mParts) {
            // A file part's head looks like: --boundary CRLF Content-Disposition: form-data;
            // name="photo"; filename="a.jpg" CRLF Content-Type: image/jpeg CRLF CRLF.
            StringBuilder head = new StringBuilder("--").append(mBoundary)
                    .append("\r\nContent-Disposition: form-data; name=\"").append(part.name).append('"');
            if (part.filename != null) head.append("; filename=\"").append(part.filename).append('"');
            if (part.contentType != null) head.append("\r\nContent-Type: ").append(part.contentType);
            out.write(head.append("\r\n\r\n").toString().getBytes(UTF_8));
            part.writeBody(out);
            // This CRLF ends the part's bytes, so the next delimiter starts on its own line.
            out.write("\r\n".getBytes(UTF_8));
        }
        // The trailing two dashes mark the last delimiter, after which the server stops reading
        // parts.
        out.write(("--" + mBoundary + "--\r\n").getBytes(UTF_8));
    }

    public static class Builder {
        private final List<HttpPart> mParts = new ArrayList<HttpPart>();

        public Builder addParam(String name, String value) {
            // The text is encoded once, when it is added, and a null value is sent as an empty
            // field.
            final byte[] data = (value == null ? "" : value).getBytes(UTF_8);
            return addPart(new HttpPart(name, null, null) {
                @Override
                void writeBody(OutputStream out) throws IOException {
                    out.write(data);
                }
            });
        }

        public Builder addPart(HttpPart part) {
            mParts.add(part);
            return this;
        }

        public HttpMultipart build() {
            // The list is copied, so parts added to the Builder later do not change a body that is
            // already built.
            return new HttpMultipart(new ArrayList<HttpPart>(mParts));
        }
    }
}
