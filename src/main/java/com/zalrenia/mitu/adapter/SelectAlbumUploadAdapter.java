/*
 * Lists albums to choose as upload targets. Each row shows a round avatar, the album title, an
 * owner name looked up by phone in MiTuApplication.friendName, and a check mark. Tapping a row
 * flips the bean's checked flag and the mark directly, so the choice lives on each
 * BeanSetImageFromGallery. getmGalleryList exposes the live list for reading those flags. Nothing
 * clears other rows, so several albums can be checked at once.
 */
package com.zalrenia.mitu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.bean.BeanSetImageFromGallery;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class SelectAlbumUploadAdapter extends BaseAdapter {
    private Context mContext = null;


    /**
     * Owned list that setUserInfoAlumData refills. The checked flags on its beans are the
     * selection state.
     */
    private List<BeanSetImageFromGallery> mGalleryList = new ArrayList<>();


    /**
     * Returns the internal list itself, not a copy. Edits made through it change the adapter
     * without any notifyDataSetChanged.
     */
    public List<BeanSetImageFromGallery> getmGalleryList() {
        return mGalleryList;
    }

    // 构造方法
    public SelectAlbumUploadAdapter(Context context) {
        mContext = context;
    }


    /**
     * Clears and then copies the references, so the adapter does not share the caller's list, only
     * its beans.
     */
    public void setUserInfoAlumData(List<BeanSetImageFromGallery> galleryList) {
        this.mGalleryList.clear();
        this.mGalleryList.addAll(galleryList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGalleryList.size();
    }

    @Override
    public Object getItem(int position) {
        return mGalleryList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    private static class ViewHolder {
        private ImageView mHeadImageView;
        private ImageView mCheckedView;
        private TextView mTitleView;
        private TextView name;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A fresh row is inflated and tagged with its holder. A recycled row reuses its tag and is
        // fully rebound below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_select_file_from, null);
            viewHolder.mHeadImageView = (ImageView) convertView.findViewById(R.id.item_set_image_from_gallery_image);
            viewHolder.mTitleView = (TextView) convertView.findViewById(R.id.item_set_image_from_gallery_title);
            viewHolder.mCheckedView = (ImageView) convertView.findViewById(R.id.item_set_image_from_checked);
            viewHolder.name = (TextView)convertView.findViewById(R.id.item_set_image_from_gallery_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Bound to this position. The click listener below reads mGalleryList again when the tap
        // happens.
        BeanSetImageFromGallery beanSetImageFromGallery = (BeanSetImageFromGallery) getItem(position);
        //设置头像
        ImageLoader.getInstance().displayImage(beanSetImageFromGallery.getHeadImage(), viewHolder.mHeadImageView,
                MiTuApplication.getRoundAvatarDisplayImageOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Fades only when a bitmap arrived.
                        if (loadedImage != null) {
                            FadeInBitmapDisplayer.animate(view, 500);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
        viewHolder.mTitleView.setText(beanSetImageFromGallery.getName());
        // A phone missing from the map gives null, which TextView shows as empty text.
        viewHolder.name.setText(MiTuApplication.friendName.get(beanSetImageFromGallery.getPhone()));

        // Both branches set visibility because a recycled row may still show the previous row's
        // mark.
        if (mGalleryList.get(position).isChecked()) {
            viewHolder.mCheckedView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mCheckedView.setVisibility(View.INVISIBLE);
        }

        final ViewHolder finalViewHolder = viewHolder;
        // Set again on every bind so a recycled row toggles its current position, not the one it
        // was first made for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Updates the flag and the mark in place instead of calling notifyDataSetChanged,
                // so only this row redraws.
                if (mGalleryList.get(position).isChecked()) {
                    mGalleryList.get(position).setChecked(false);
                    finalViewHolder.mCheckedView.setVisibility(View.INVISIBLE);
                } else {
                    mGalleryList.get(position).setChecked(true);
                    finalViewHolder.mCheckedView.setVisibility(View.VISIBLE);
                }
            }
        });

        return convertView;
    }

}
