package com.zalrenia.mitu.photup.events;

/**
 * Posted when the list of uploading photos has changed.
 */
public class UploadsModifiedEvent {
}
