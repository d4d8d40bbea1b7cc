package com.zalrenia.mitu.photup.events;

import com.zalrenia.mitu.photup.model.PhotoUpload;

/**
 * Posted when one photo has been added to the selection.
 */
public class PhotoSelectionAddedEvent {

    private final PhotoUpload mTarget;

    public PhotoSelectionAddedEvent(PhotoUpload target) {
        mTarget = target;
    }

    public boolean isSingleChange() {
        return true;
    }

    public PhotoUpload getTarget() {
        return mTarget;
    }
}
