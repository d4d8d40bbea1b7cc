package com.zalrenia.mitu.photup.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.photup.util.Utils;

import java.io.File;
import java.util.HashMap;

/**
 * A photo of the media store that can be selected for upload. There is one instance per photo
 * URI, so every cell showing the photo shares its state; two instances are equal when their URIs
 * are.
 */
public class PhotoUpload {

    /** Largest side of a thumbnail in pixels. */
    private static final int THUMBNAIL_SIZE = 256;

    private static final HashMap<Uri, PhotoUpload> sCache = new HashMap<Uri, PhotoUpload>();

    private final Uri mOriginalPhotoUri;
    private int mUploadState;

    /**
     * @return The instance for this photo, created on first use.
     */
    public static synchronized PhotoUpload getSelection(Uri originalPhotoUri) {
        PhotoUpload upload = sCache.get(originalPhotoUri);
        if (upload == null) {
            upload = new PhotoUpload(originalPhotoUri);
            sCache.put(originalPhotoUri, upload);
        }
        return upload;
    }

    public static synchronized void clearCache() {
        sCache.clear();
    }

    private PhotoUpload(Uri originalPhotoUri) {
        mOriginalPhotoUri = originalPhotoUri;
    }

    public Uri getOriginalPhotoUri() {
        return mOriginalPhotoUri;
    }

    public int getUploadState() {
        return mUploadState;
    }

    public void setUploadState(int uploadState) {
        mUploadState = uploadState;
    }

    /**
     * @return Whether the media store still lists the photo and its file is still there.
     */
    public boolean isValid(Context context) {
        String path = Utils.getPathFromContentUri(context.getContentResolver(), mOriginalPhotoUri);
        return path != null && new File(path).exists();
    }

    public String getThumbnailImageKey() {
        return "thumb_" + mOriginalPhotoUri;
    }

    public String getDisplayImageKey() {
        return "display_" + mOriginalPhotoUri;
    }

    public Bitmap getThumbnailImage(Context context) {
        return decode(context, THUMBNAIL_SIZE);
    }

    /**
     * The photo scaled down to about the screen's smaller side.
     */
    public Bitmap getDisplayImage(Context context) {
        return decode(context, MiTuApplication.getApplication(context).getSmallestScreenDimension());
    }

    /**
     * Decodes the photo's file, halving it until its larger side is at most maxSize: a 4000 px wide
     * photo and 256 give a sample size of 16. Null when the file can't be read.
     */
    private Bitmap decode(Context context, int maxSize) {
        String path = Utils.getPathFromContentUri(context.getContentResolver(), mOriginalPhotoUri);
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PhotoUpload && mOriginalPhotoUri.equals(((PhotoUpload) o).mOriginalPhotoUri);
    }

    @Override
    public int hashCode() {
        return mOriginalPhotoUri.hashCode();
    }
}
