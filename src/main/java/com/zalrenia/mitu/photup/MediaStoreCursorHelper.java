package com.zalrenia.mitu.photup;

import android.net.Uri;
import android.provider.MediaStore.Images;

/**
 * Where the photo grid reads the user's photos from, and the columns it needs.
 */
public class MediaStoreCursorHelper {

    public static final Uri MEDIA_STORE_CONTENT_URI = Images.Media.EXTERNAL_CONTENT_URI;

    public static final String[] PHOTOS_PROJECTION = {Images.Media._ID};
}
