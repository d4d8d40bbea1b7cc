/*
 * An adapter of exactly one item that inflates item_photo_camera on first use and hands back the
 * recycled view after that. It carries no data, so getItem gives null and getItemId gives 0.
 */
package com.zalrenia.mitu.photup.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalrenia.mitu.R;

/**
 * The single camera cell shown ahead of the photos. Its view's id is R.id.iv_camera_button.
 */
public class CameraBaseAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    public CameraBaseAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // attachToRoot is false so the list attaches the view itself, and the parent is used only
        // for layout params.
        return convertView != null ? convertView
                : mInflater.inflate(R.layout.item_photo_camera, parent, false);
    }
}
