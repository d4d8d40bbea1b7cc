/*
 * Stand-in for the Android-BitmapCache library (v1.0 API), written from the app's calls: an
 * ImageView that shows a cached bitmap.
 */
package uk.co.senab.bitmapcache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CacheableImageView extends ImageView {

    public CacheableImageView(Context context) {
        super(context);
    }

    public CacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageCachedBitmap(CacheableBitmapWrapper wrapper) {
        setImageDrawable(wrapper == null ? null : new BitmapDrawable(getResources(), wrapper.getBitmap()));
    }
}
