package com.zalrenia.mitu.photup.model;

/**
 * A folder of photos in the media store. The id is null for the bucket of all photos.
 */
public class MediaStoreBucket {

    private final String mId;
    private final String mName;

    public MediaStoreBucket(String id, String name) {
        mId = id;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    /**
     * The name shown in the bucket spinner.
     */
    @Override
    public String toString() {
        return mName;
    }
}
