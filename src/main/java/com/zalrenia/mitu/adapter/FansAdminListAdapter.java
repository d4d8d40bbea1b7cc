/*
 * Backs a list of fans in which each row shows a round avatar beside the fan's name and phone. The
 * avatar is fetched from a URL built from that phone. setFansData swaps in a new list and asks the
 * view to redraw. getView then binds one BeanFan per row, reusing recycled rows through a
 * ViewHolder kept in the row's tag. The avatar loads through the shared ImageLoader and fades in
 * once a bitmap arrives.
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
import com.zalrenia.mitu.data.bean.BeanFan;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class FansAdminListAdapter extends BaseAdapter {

    /**
     * Rows currently shown. setFansData copies the caller's elements in, so later adds or removes
     * on the caller's list change nothing here until the next call.
     */
    private List<BeanFan> mFansList = new ArrayList<>();

    private Context mContext;

    public FansAdminListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Replaces every row instead of appending, so passing an empty list clears the view.
     */
    public void setFansData(List<BeanFan> fansData) {
        mFansList.clear();
        mFansList.addAll(fansData);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFansList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFansList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it does not stay with a fan once the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a fresh row is inflated and searched for its child views. A recycled row already
        // carries its ViewHolder as its tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gallery_fans, null);
            viewHolder.fansAvatarView = (ImageView) convertView.findViewById(R.id.item_fans_avatar);
            viewHolder.fansNameView = (TextView) convertView.findViewById(R.id.fans_item_name_view);
            viewHolder.fansPhoneView = (TextView) convertView.findViewById(R.id.fans_item_phone_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        BeanFan fan = (BeanFan) getItem(position);
        // The avatar is addressed only by the phone, appended with no separator or encoding. A
        // null phone yields a URL ending in "null".
        String avatarUrl = "http://avatar-cdn.example/" + fan.getPhone();
        // The round-avatar "Two" display options are what set this adapter apart from
        // FansListAdapter.
        ImageLoader.getInstance().displayImage(avatarUrl, viewHolder.fansAvatarView, MiTuApplication.getRoundAvatarTwoDisplayImageOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // Fade in over 500 ms only when a bitmap actually came back.
                if (bitmap != null) {
                    FadeInBitmapDisplayer.animate(view, 500);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        viewHolder.fansNameView.setText(fan.getName());
        viewHolder.fansPhoneView.setText(fan.getPhone());
        return convertView;
    }

    private static class ViewHolder {
        public ImageView fansAvatarView;
        public TextView fansNameView;
        public TextView fansPhoneView;
    }

}
