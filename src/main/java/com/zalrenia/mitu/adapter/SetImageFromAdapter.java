package com.zalrenia.mitu.adapter;

import android.content.Context;

import com.zalrenia.mitu.data.bean.BeanSetImageFromGallery;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums an image is in: the same rows and tap-to-check as SelectAlbumUploadAdapter, read back
 * as the checked albums.
 */
public class SetImageFromAdapter extends SelectAlbumUploadAdapter {

    public SetImageFromAdapter(Context context) {
        super(context);
    }

    /**
     * The checked albums in row order; an empty list when none is checked.
     */
    public List<BeanSetImageFromGallery> getCheckedGallery() {
        List<BeanSetImageFromGallery> checkedList = new ArrayList<>();
        for (BeanSetImageFromGallery gallery : getmGalleryList()) {
            if (gallery.isChecked()) {
                checkedList.add(gallery);
            }
        }
        return checkedList;
    }
}
