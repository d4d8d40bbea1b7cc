package com.zalrenia.mitu.photup.events;

import com.zalrenia.mitu.photup.model.PhotoUpload;

import java.util.Collections;
import java.util.List;

/**
 * Posted when photos have been taken out of the selection: one, or a list of them at once.
 */
public class PhotoSelectionRemovedEvent {

    private final List<PhotoUpload> mTargets;

    public PhotoSelectionRemovedEvent(PhotoUpload target) {
        this(Collections.singletonList(target));
    }

    public PhotoSelectionRemovedEvent(List<PhotoUpload> targets) {
        mTargets = targets;
    }

    public boolean isSingleChange() {
        return mTargets.size() == 1;
    }

    /**
     * The removed photo, or the first of them.
     */
    public PhotoUpload getTarget() {
        return mTargets.get(0);
    }
}
