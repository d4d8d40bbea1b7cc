/*
 * Shows fans as rows made of a round avatar, the fan's name and the fan's phone. The avatar URL is
 * formed by appending the phone to a fixed base. setFanData replaces the backing list and notifies
 * the view. getView fills each row from one BeanFan, recycling child views through a ViewHolder
 * stored as the row tag. Avatars are loaded asynchronously by the shared ImageLoader and fade in
 * on success. The code matches FansAdminListAdapter apart from the setter's name and the avatar
 * display options.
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

public class FansListAdapter extends BaseAdapter {

    /**
     * Backing rows. The setter copies elements in, so the caller's list can change afterwards
     * without affecting what is shown.
     */
    private List<BeanFan> mFansList = new ArrayList<>();

    private Context mContext;

    public FansListAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Clears before adding, so each call replaces the whole list. An empty argument leaves the
     * list blank.
     */
    public void setFanData(List<BeanFan> fanData){
        mFansList.clear();
        mFansList.addAll(fanData);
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
        // Uses the position as id, so ids shift when the data is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated and its views are looked up once. Afterwards the holder is read
        // back from the tag.
        if (convertView == null){
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gallery_fans,null);
            viewHolder.fansAvatarView = (ImageView) convertView.findViewById(R.id.item_fans_avatar);
            viewHolder.fansNameView = (TextView) convertView.findViewById(R.id.fans_item_name_view);
            viewHolder.fansPhoneView = (TextView) convertView.findViewById(R.id.fans_item_phone_view);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        BeanFan fan = (BeanFan) getItem(position);
        // Built by plain concatenation, so a null phone becomes the literal text "null" at the end
        // of the URL.
        String avatarUrl = "http://avatar-cdn.example/" + fan.getPhone();
        ImageLoader.getInstance().displayImage(avatarUrl, viewHolder.fansAvatarView, MiTuApplication.getRoundAvatarDisplayImageOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                // The 500 ms fade runs only when a non-null bitmap was delivered.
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
