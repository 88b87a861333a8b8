package com.zenrarel.travelcamera.api;

/**
 * What to share: a text with a local picture, a picture url, or the text alone.
 */
public class Part {
    private String content;
    private String filePath;
    private String fileUrl;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
