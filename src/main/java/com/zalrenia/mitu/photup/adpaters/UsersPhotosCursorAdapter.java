/*
 * Binds each media store row to an item_photo_grid cell: the row's _ID becomes a content URI, and
 * the cell is given the shared PhotoUpload for that URI.
 */
package com.zalrenia.mitu.photup.adpaters;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.View;
import android.widget.ResourceCursorAdapter;

import com.zalrenia.mitu.R;
import com.zalrenia.mitu.photup.MediaStoreCursorHelper;
import com.zalrenia.mitu.photup.model.PhotoUpload;
import com.zalrenia.mitu.photup.views.PhotoItemLayout;

/**
 * The photo cells of a media store cursor, each a {@link PhotoItemLayout}.
 */
public class UsersPhotosCursorAdapter extends ResourceCursorAdapter {

    public UsersPhotosCursorAdapter(Context context, Cursor c) {
        // Flags 0 turn off auto-requery and the content observer, so changes in the media store
        // show only after a new cursor is supplied.
        super(context, R.layout.item_photo_grid, c, 0);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // getColumnIndexOrThrow throws when the cursor lacks _ID, so the cursor must come from a
        // projection that includes it, such as PHOTOS_PROJECTION.
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(ImageColumns._ID));
        ((PhotoItemLayout) view).setPhotoSelection(PhotoUpload.getSelection(
                ContentUris.withAppendedId(MediaStoreCursorHelper.MEDIA_STORE_CONTENT_URI, id)));
    }
}
