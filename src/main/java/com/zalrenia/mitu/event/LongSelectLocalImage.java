package com.zalrenia.mitu.event;

/**
 * A long press on a local image.
 */
public class LongSelectLocalImage {
    private String path;

    public LongSelectLocalImage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
