/*
 * Stand-in for the Android-BitmapCache library (v1.0 API), written from the app's calls: a bitmap
 * together with the key it is cached under.
 */
package uk.co.senab.bitmapcache;

import android.graphics.Bitmap;

public class CacheableBitmapWrapper {
    final String mUrl;
    /** The bitmap's size in bytes when wrapped, so the cache counts it the same after a recycle. */
    final int mSize;
    private final Bitmap mBitmap;

    public CacheableBitmapWrapper(String url, Bitmap bitmap) {
        mUrl = url;
        mBitmap = bitmap;
        mSize = bitmap == null ? 0 : bitmap.getByteCount();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** True while the bitmap is there and not recycled. */
    public boolean hasValidBitmap() {
        return mBitmap != null && !mBitmap.isRecycled();
    }
}
