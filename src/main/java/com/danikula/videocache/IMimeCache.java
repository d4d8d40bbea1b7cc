/*
 * Stores and looks up MIME type and content length by URL.
 */
package com.danikula.videocache;

/**
 * MIME 缓存
 */
public interface IMimeCache {
    UrlMime getMime(String url);

    void putMime(String url, int contentLength, String mime);
}
