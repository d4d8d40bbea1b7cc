/*
 * Shows recent posts from followed users. Each post has a picture sized to half the screen width
 * with its aspect kept and a 500 ms fade, a caption, a poster name looked up by phone in
 * MiTuApplication.friendName, a time string shown as given, and comment and like counts.
 * setAlbumList replaces the data and addAlbumList appends to it, so further pages can be added
 * below what is already shown.
 */
package com.zalrenia.mitu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.bean.BeanUserFollowImage;
import com.zalrenia.mitu.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class RecentFollowImageListAdapter extends BaseAdapter {
    private Context mContext;
    private List<BeanUserFollowImage> mImageList = new ArrayList<>();
    /**
     * Half the screen width. Each picture takes this width once loaded.
     */
    private int mCellWidth = 0;


    public RecentFollowImageListAdapter(Context context) {
        mContext = context;
        mCellWidth = Utils.getScreenWidthPx(context) / 2;
    }

    /**
     * Replaces the contents. Use this for a first page or a refresh, and addAlbumList for later
     * pages.
     */
    public void setAlbumList(List<BeanUserFollowImage> imageList) {
        mImageList.clear();
        mImageList.addAll(imageList);
        notifyDataSetChanged();

    }

    /**
     * Appends after the current items, so positions of rows already shown stay the same.
     */
    public void addAlbumList(List<BeanUserFollowImage> imageList) {
        mImageList.addAll(imageList);
        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifyDataSetChanged, so the view shows stale rows until the next
     * notify.
     */
    private void clearAlbumList() {
        mImageList.clear();
    }

    @Override
    public int getCount() {
        return mImageList == null ? 0 : mImageList.size();
    }

    @Override
    public Object getItem(int position) {
        return mImageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        public ImageView mThumbImageView;
        public TextView mTitleTextView;
        private TextView mLikeNumberView;
        private TextView mCommentNumberView;
        public TextView mPosterNameView;
        public TextView mTimeTextsView;


    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A fresh cell is inflated and tagged with its holder. A recycled cell reuses its tag, so
        // every field must be set again below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_recent_follow_item, null);
            holder.mThumbImageView = (ImageView) convertView.findViewById(R.id.gallery_thumb);
            holder.mTitleTextView = (TextView) convertView.findViewById(R.id.gallery_title);
            holder.mCommentNumberView = (TextView) convertView.findViewById(R.id.gallery_comment_number_text);
            holder.mLikeNumberView = (TextView) convertView.findViewById(R.id.gallery_like_number_text);
            holder.mPosterNameView = (TextView) convertView.findViewById(R.id.gallery_poster_name);
            holder.mTimeTextsView = (TextView) convertView.findViewById(R.id.gallery_post_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bound to this position for the whole bind.
        final BeanUserFollowImage beanUserFollowImage = mImageList.get(position);

        // 图片描述
        holder.mTitleTextView.setText(beanUserFollowImage.getContent());
        ImageLoader.getInstance().displayImage(beanUserFollowImage.getUrl(), holder.mThumbImageView,
                MiTuApplication.getDisplayImageOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The cast needs the picture's parent to be a LinearLayout. Any other
                        // parent throws ClassCastException here.
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();

                        params.width = mCellWidth - Utils.dpToPx(0);
                        // Integer division runs first. For example, width 540 and bitmap
                        // 1080x1920 give ratio 500, then height 960, before the dpToPx term.
                        float zoomRadio = params.width * 1000 / loadedImage.getWidth();
                        params.height = (int) (loadedImage.getHeight() * zoomRadio) / 1000 - Utils.dpToPx(0);

                        // The size is applied before the fade, so the picture fades in already at
                        // its final size.
                        view.setLayoutParams(params);

                        if (loadedImage != null) {
                            FadeInBitmapDisplayer.animate(view, 500);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
        // 发布者名称
        holder.mPosterNameView.setText(MiTuApplication.friendName.get(beanUserFollowImage.getPhone()));

        // 发布时间

        holder.mTimeTextsView.setText(beanUserFollowImage.getTime());

        // Converting to a String matters because setText with an int treats it as a string
        // resource id and would look up a resource.
        holder.mCommentNumberView.setText(String.valueOf(beanUserFollowImage.getCommentSum()));
        holder.mLikeNumberView.setText(String.valueOf(beanUserFollowImage.getZanSum()));
        return convertView;
    }
}
