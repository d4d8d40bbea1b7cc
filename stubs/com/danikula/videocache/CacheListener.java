/*
 * Stand-in for the AndroidVideoCache library's listener, written from the app's calls.
 */
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
