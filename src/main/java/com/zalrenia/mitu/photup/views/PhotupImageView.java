package com.zalrenia.mitu.photup.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.photup.model.PhotoUpload;
import com.zalrenia.mitu.photup.tasks.PhotupThreadRunnable;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapWrapper;
import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * CacheableImageView with helper methods for displaying PhotoUploads.
 */
public class PhotupImageView extends CacheableImageView {

    /**
     * Callback for requestFullSize. A cache hit calls it right away on the calling thread; a
     * background load calls it through the view's post().
     */
    public interface OnPhotoLoadListener {
        /**
         * Called on UI thread when the load has finished.
         * @param photo the resulting Bitmap.
         */
        void onPhotoLoadFinished(Bitmap photo);
    }

    /**
     * Handle of the pending background load. It is null when nothing is pending and is only
     * assigned on a cache miss.
     */
    private Future<?> mCurrentRunnable;
    private boolean mFadeInDrawables = false;
    private Drawable mFadeFromDrawable;
    private int mFadeDuration;

    public PhotupImageView(Context context) {
        super(context);
    }

    public PhotupImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Interrupts the running load. The loader then caches its bitmap instead of posting it, unless
     * it has already posted. Does nothing when no load is pending.
     */
    public void cancelRequest() {
        if (mCurrentRunnable != null) {
            mCurrentRunnable.cancel(true);
            mCurrentRunnable = null;
        }
    }

    /**
     * Returns null for a null drawable and for any non-BitmapDrawable, including the
     * TransitionDrawable set while fading is on.
     */
    public Bitmap getCurrentBitmap() {
        final Drawable d = getDrawable();
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        return null;
    }

    /**
     * The drawable is cleared before recycling so the view never draws a recycled bitmap.
     */
    public void recycleBitmap() {
        final Bitmap b = getCurrentBitmap();
        if (b != null) {
            setImageDrawable(null);
            b.recycle();
        }
    }

    /**
     * A previous load is cancelled first so its result can't overwrite this one.
     */
    public void requestFullSize(final PhotoUpload upload, final boolean honourFilter,
                                boolean clearDrawableOnLoad, OnPhotoLoadListener listener) {
        resetForRequest(clearDrawableOnLoad);

        // Grab the cache
        BitmapLruCache cache = MiTuApplication.getApplication(getContext()).getImageCache();
        // Check whether we have a thumbnail in the cache...
        CacheableBitmapWrapper thumb = cache.get(upload.getThumbnailImageKey());
        if (thumb != null && thumb.hasValidBitmap()) {
            // ...if we do, immediately set the drawable (from cache) so that it is displayed whilst
            // we load the fullsize.
            setImageCachedBitmap(thumb);
        } else {
            // We didn't have a cached thumbnail, so just clear the drawable
            setImageDrawable(null);
        }

        // Now request the full size photo
        requestImage(upload, true, listener);
    }

    /**
     * Same as the four-argument form, always clearing the drawable first.
     */
    public void requestFullSize(PhotoUpload upload, boolean honourFilter,
                                OnPhotoLoadListener listener) {
        requestFullSize(upload, honourFilter, true, listener);
    }

    /**
     * Always clears the view and passes no listener.
     */
    public void requestThumbnail(PhotoUpload upload, boolean honourFilter) {
        resetForRequest(true);

        // Now request the thumbnail
        requestImage(upload, false, null);
    }

    /**
     * The fade-from drawable and duration are created once, on first enable, and kept when fading
     * is turned off.
     */
    public void setFadeInDrawables(boolean fadeIn) {
        mFadeInDrawables = fadeIn;
        if (fadeIn && mFadeFromDrawable == null) {
            // Lazy creation of the fade-from drawable and anim duration

            // Use a transparent colour as the fade-from drawable
            mFadeFromDrawable = new ColorDrawable(Color.TRANSPARENT);

            // Read the default duration from resources
            mFadeDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        }
    }

    /**
     * While fading is on, every non-null drawable ends up wrapped in a TransitionDrawable. Null is
     * never wrapped, so clearing is immediate.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (mFadeInDrawables && drawable != null) {
            // We want to fade in the drawable, so wrap it in a TransitionDrawable and set that

            // Create the transition drawable with the fade-from drawable and the new drawable
            final TransitionDrawable trans = new TransitionDrawable(
                    new Drawable[]{mFadeFromDrawable, drawable});

            // Call through to our super class (skip our implementation), so that it is set on
            // the view
            super.setImageDrawable(trans);

            // Start the transition
            trans.startTransition(mFadeDuration);
        } else {
            // Call through to our super class as normal
            super.setImageDrawable(drawable);
        }
    }

    /**
     * A hit shows the image synchronously. A miss first drops an invalid cached entry so it won't
     * be hit again, then decodes off the UI thread.
     */
    private void requestImage(final PhotoUpload upload, final boolean fullSize,
                              final OnPhotoLoadListener listener) {
        final String imageKey;
        if (fullSize) {
            imageKey = upload.getDisplayImageKey();
        } else {
            imageKey = upload.getThumbnailImageKey();
        }

        // Grab the cache
        BitmapLruCache cache = MiTuApplication.getApplication(getContext()).getImageCache();

        // Check the cache first
        final CacheableBitmapWrapper cached = cache.get(imageKey);
        if (cached != null && cached.hasValidBitmap()) {
            setImageCachedBitmap(cached);
            if (listener != null) {
                listener.onPhotoLoadFinished(cached.getBitmap());
            }
        } else {
            // Check to see whether we need to remove a (recycled or partial) bitmap from the cache
            if (cached != null) {
                // The bitmap wrapper isn't null, but the bitmap wasn't valid, so remove from cache
                cache.remove(imageKey);
            }

            // If the bitmap wasn't in the cache, schedule a runnable on a background thread
            final MiTuApplication app = MiTuApplication.getApplication(getContext());
            mCurrentRunnable = app.getMultiThreadExecutorService().submit(
                    new PhotoLoadRunnable(this, upload, cache, fullSize, listener));
        }
    }

    private void resetForRequest(final boolean resetDrawable) {
        // Cancel any ongoing runnable
        cancelRequest();
        if (resetDrawable) {
            // Now set a null Drawable so that any current view is cleared whilst the decode is
            // running
            setImageDrawable(null);
        }
    }

    /**
     * Holds the view weakly so a queued load doesn't keep a discarded view alive.
     */
    static final class PhotoLoadRunnable extends PhotupThreadRunnable {
        private final WeakReference<PhotupImageView> mImageView;
        private final PhotoUpload mUpload;
        private final BitmapLruCache mCache;
        private final OnPhotoLoadListener mListener;
        private final boolean mFullSize;

        public PhotoLoadRunnable(final PhotupImageView imageView, final PhotoUpload upload,
                                 final BitmapLruCache cache, final boolean fullSize, final OnPhotoLoadListener listener) {
            // Keep a WeakReference to the ImageView so that we don't hold a strong reference
            mImageView = new WeakReference<>(imageView);
            mUpload = upload;
            mFullSize = fullSize;
            mCache = cache;
            mListener = listener;
        }

        @Override
        public void runImpl() {
            // If the view was collected, nothing is decoded or cached.
            final PhotupImageView imageView = mImageView.get();
            if (imageView == null) {
                // The ImageView has been GC'ed, so stop now
                return;
            }

            final Context context = imageView.getContext();

            // A null decode result leaves the wrapper null, so nothing is posted or cached.
            final Bitmap bitmap;
            if (mFullSize) {
                bitmap = mUpload.getDisplayImage(context);
            } else {
                bitmap = mUpload.getThumbnailImage(context);
            }

            CacheableBitmapWrapper wrapper = null;
            if (bitmap != null) {
                final String key = mFullSize ? mUpload.getDisplayImageKey()
                        : mUpload.getThumbnailImageKey();
                wrapper = new CacheableBitmapWrapper(key, bitmap);
            }

            if (isInterrupted() && wrapper != null) {
                // If we've been interrupted (e.g. image view has been recycled), make sure that we
                // add the loaded bitmap into the cache
                mCache.put(wrapper);
            } else if (wrapper != null) {
                // The decode was successful, so post back to the image view
                final CacheableBitmapWrapper loadedWrapper = wrapper;
                // Display, caching and the listener all run on the UI thread. The bitmap is shown
                // before it is put in the cache.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setImageCachedBitmap(loadedWrapper);
                        mCache.put(loadedWrapper);

                        if (mListener != null) {
                            mListener.onPhotoLoadFinished(loadedWrapper.getBitmap());
                        }
                    }
                });
            }
        }
    }
}
