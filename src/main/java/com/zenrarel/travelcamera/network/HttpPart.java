package com.zenrarel.travelcamera.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart/form-data body: a field name, and a file name and type for a file.
 */
public abstract class HttpPart {
    final String name;
    final String contentType;
    final String filename;

    HttpPart(String name, String contentType, String filename) {
        this.name = name;
        this.contentType = contentType;
        this.filename = filename;
    }

    abstract void writeBody(OutputStream out) throws IOException;

    /** Sends the bytes of a file. */
    public static class FilePart extends HttpPart {
        private final File mFile;

        public FilePart(File file, String name, String contentType, String filename) {
            super(name, contentType, filename);
            mFile = file;
        }

        @Override
        void writeBody(OutputStream out) throws IOException {
            HttpRequest.copy(new FileInputStream(mFile), out);
        }
    }
}
