/*
 * Stand-in for the Android-BitmapCache library (v1.0 API), written from the app's calls: an LRU
 * memory cache of bitmaps, keyed by their url, whose size is a fraction of the heap.
 */
package uk.co.senab.bitmapcache;

import android.content.Context;
import android.support.v4.util.LruCache;

public class BitmapLruCache extends LruCache<String, CacheableBitmapWrapper> {

    /**
     * @param percentageOfHeap the share of {@link Runtime#maxMemory()} the bitmaps may take, e.g. 1 / 6f
     */
    public BitmapLruCache(Context context, float percentageOfHeap) {
        super(Math.round(Runtime.getRuntime().maxMemory() * percentageOfHeap));
    }

    /** Caches the wrapper under its url; null is ignored. */
    public CacheableBitmapWrapper put(CacheableBitmapWrapper wrapper) {
        return wrapper == null ? null : put(wrapper.mUrl, wrapper);
    }

    /** Empties the cache. */
    public void trimMemory() {
        evictAll();
    }

    @Override
    protected int sizeOf(String key, CacheableBitmapWrapper value) {
        return value.mSize;
    }
}
