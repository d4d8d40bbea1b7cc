/*
 * Builds the folder list for the photo picker off the UI thread: execute creates and starts a
 * task, and doInBackground queries each image's bucket id and name, newest first. It keeps one
 * entry per bucket id after a fixed all-photos entry, and onPostExecute passes the list to the
 * listener.
 */
package com.zalrenia.mitu.photup.tasks;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore.Images.ImageColumns;

import com.zalrenia.mitu.photup.MediaStoreCursorHelper;
import com.zalrenia.mitu.photup.model.MediaStoreBucket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the folders that hold photos in the background: first a bucket of all photos, then each
 * folder once, the one with the newest photo first.
 */
public class MediaStoreBucketsAsyncTask extends AsyncTask<Void, Void, List<MediaStoreBucket>> {

    public interface MediaStoreBucketsResultListener {
        /**
         * Called on the UI thread.
         */
        void onBucketsLoaded(List<MediaStoreBucket> buckets);
    }

    private static final String[] BUCKETS_PROJECTION = {ImageColumns.BUCKET_ID,
            ImageColumns.BUCKET_DISPLAY_NAME};

    private final ContentResolver mResolver;
    private final MediaStoreBucketsResultListener mListener;

    /**
     * Each call starts a new task; the constructor is private, so this is the only entry point.
     */
    public static void execute(Context context, MediaStoreBucketsResultListener listener) {
        new MediaStoreBucketsAsyncTask(context, listener).execute();
    }

    private MediaStoreBucketsAsyncTask(Context context, MediaStoreBucketsResultListener listener) {
        mResolver = context.getContentResolver();
        mListener = listener;
    }

    @Override
    protected List<MediaStoreBucket> doInBackground(Void... params) {
        List<MediaStoreBucket> buckets = new ArrayList<MediaStoreBucket>();
        buckets.add(new MediaStoreBucket(null, "全部照片"));
        // Sorting by DATE_ADDED descending makes a bucket's first row its newest photo, so folders
        // come out in the order of their latest addition.
        Cursor cursor = mResolver.query(MediaStoreCursorHelper.MEDIA_STORE_CONTENT_URI,
                BUCKETS_PROJECTION, null, null, ImageColumns.DATE_ADDED + " desc");
        // A null cursor leaves only the all-photos entry in the result.
        if (cursor != null) {
            Set<String> ids = new HashSet<String>();
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                // Set.add returns false for an id already seen, so later rows of the same folder
                // are skipped: rows A, B, A give all-photos, A, B.
                if (ids.add(id)) {
                    buckets.add(new MediaStoreBucket(id, cursor.getString(1)));
                }
            }
            cursor.close();
        }
        return buckets;
    }

    @Override
    protected void onPostExecute(List<MediaStoreBucket> buckets) {
        mListener.onBucketsLoaded(buckets);
    }
}
