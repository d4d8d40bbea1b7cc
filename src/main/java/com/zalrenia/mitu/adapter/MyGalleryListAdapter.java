/*
 * Shows album cards. Each card has a cover sized to half the screen width with its aspect kept and
 * a 300 ms fade, plus the album name, a picture count and a relative update time. A pending-review
 * count is shown only on albums whose phone equals the signed-in user's phone. Data only grows
 * through setAlbumList or addAlbumList, and clearAlbumList empties it. The counts are taken from
 * the first element of each album's image list and unauth list.
 */
package com.zalrenia.mitu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.data.bean.BeanUserInfoAlbum;
import com.zalrenia.mitu.utils.TimeUtils;
import com.zalrenia.mitu.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class MyGalleryListAdapter extends BaseAdapter {
    private Context mContext;
    private List<BeanUserInfoAlbum> mAlbumList = new ArrayList<>();
    /**
     * Half the screen width. Each cover takes this width once loaded.
     */
    private int mCellWidth = 0;


    public MyGalleryListAdapter(Context context) {
        mContext = context;
        mCellWidth = Utils.getScreenWidthPx(context) / 2;
    }

    /**
     * Appends without clearing, the same as addAlbumList. Call clearAlbumList first to replace the
     * contents instead of extending them.
     */
    public void setAlbumList(List<BeanUserInfoAlbum> albumList) {
        mAlbumList.addAll(albumList);
        notifyDataSetChanged();

    }

    public void addAlbumList(List<BeanUserInfoAlbum> albumList) {
        mAlbumList.addAll(albumList);
        notifyDataSetChanged();
    }

    /**
     * Notifies at once, so the list shows empty until new data arrives.
     */
    public void clearAlbumList() {
        mAlbumList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAlbumList == null ? 0 : mAlbumList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAlbumList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the card's views so a recycled card skips findViewById.
     */
    private static class ViewHolder {
        public ImageView mThumbImageView;
        public TextView mTitleTextView;
        public TextView mNumberTextView;
        public TextView mTimeTextsView;
        private TextView mUnAuthTextView;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A fresh card is inflated and tagged with its holder. A recycled card reuses its tag, and
        // every field below is set again for the new album.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gallery_list, null);
            holder.mThumbImageView = (ImageView) convertView.findViewById(R.id.gallery_thumb);
            holder.mUnAuthTextView = (TextView) convertView.findViewById(R.id.gallery_un_auth_number);
            holder.mTitleTextView = (TextView) convertView.findViewById(R.id.gallery_name);
            holder.mNumberTextView = (TextView) convertView.findViewById(R.id.gallery_image_number);
            holder.mTimeTextsView = (TextView) convertView.findViewById(R.id.gallery_update_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bound to this position for the whole bind.
        final BeanUserInfoAlbum beanUserInfoAlbum = mAlbumList.get(position);

        // 相册标题
        holder.mTitleTextView.setText(beanUserInfoAlbum.getName());

        // 相册图片
        ImageLoader.getInstance().displayImage(beanUserInfoAlbum.getHeadimage(), holder.mThumbImageView,
                MiTuApplication.getDisplayImageOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The cast needs the cover's parent to be a RelativeLayout. Any other
                        // parent throws ClassCastException here.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

                        params.width = mCellWidth - Utils.dpToPx(0);
                        // Integer division runs first. For example, width 540 and bitmap
                        // 1080x1920 give ratio 500, then height 960, before the dpToPx term.
                        float zoomRadio = params.width * 1000 / loadedImage.getWidth();
                        params.height = (int) (loadedImage.getHeight() * zoomRadio) / 1000 - Utils.dpToPx(0);

                        // The size is applied before the fade starts, so the cover fades in
                        // already at its final size.
                        view.setLayoutParams(params);

                        if (loadedImage != null) {
                            FadeInBitmapDisplayer.animate(view, 300);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
        // 相册图片数量
        holder.mNumberTextView.setText(beanUserInfoAlbum.getImageList().get(0) + "张");

        // The pending label appears only on the signed-in user's own albums. Both getBeanUserInfo
        // and its phone must be non-null here.
        if (UserInfoConfig.getInstance().getBeanUserInfo().getPhone().equals(beanUserInfoAlbum.getPhone())) {
            // Only a count above zero shows the label. For example, "3" gives the pending text
            // with 3, while "0" hides it.
            if (Long.valueOf(beanUserInfoAlbum.getUnAuthImage().get(0)) > 0) {
                // 待审核图片数量
                holder.mUnAuthTextView.setVisibility(View.VISIBLE);
                holder.mUnAuthTextView.setText("待审核照片" + beanUserInfoAlbum.getUnAuthImage().get(0) + "张");
            } else {
                // INVISIBLE rather than GONE keeps the label's space in the layout, so cards keep
                // the same shape.
                holder.mUnAuthTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.mUnAuthTextView.setVisibility(View.INVISIBLE);
        }

        // 相册更新时间
        long timeStamp = beanUserInfoAlbum.getTime();
        // Time is measured against the moment of binding, so the text only updates when the row is
        // bound again.
        long nowTimestamp = System.currentTimeMillis();
        String easyTime = TimeUtils.getEasyTimeString(timeStamp, nowTimestamp);

        // Set on every bind because a recycled card may still show another album's time.
        holder.mTimeTextsView.setText(easyTime);
        return convertView;
    }
}
