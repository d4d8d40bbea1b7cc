package com.danikula.videocache;

/**
 * The content length and MIME type kept for a URL by an {@link IMimeCache}.
 */
public class UrlMime {
    public final int length;
    public final String mime;

    public UrlMime(int length, String mime) {
        this.length = length;
        this.mime = mime;
    }
}
