package com.zalrenia.mitu.event;

import android.widget.ImageView;

/**
 * A tap on a local image: select is the state to switch to, checkedView the row's check mark.
 */
public class SelectLocalImage {
    private String path;
    private ImageView checkedView;
    private boolean select;

    public SelectLocalImage(String path, ImageView checkedView, boolean select) {
        this.path = path;
        this.checkedView = checkedView;
        this.select = select;
    }

    public String getPath() {
        return path;
    }

    public ImageView getCheckedView() {
        return checkedView;
    }

    public boolean isSelect() {
        return select;
    }
}
