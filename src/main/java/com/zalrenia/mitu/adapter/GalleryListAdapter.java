/*
 * Feeds a two-column grid of albums. Each cell shows a cover sized to half the screen width, the
 * album name, its image count and a relative update time. Albums owned by the signed-in user also
 * show a count of images awaiting approval. setAlbumList and addAlbumList both append and notify,
 * while clearAlbumList empties the list without notifying. getView reuses recycled cells through a
 * ViewHolder and reloads the cover only when its URL differs from the one tagged on the ImageView.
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
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.ArrayList;
import java.util.List;

public class GalleryListAdapter extends BaseAdapter {

    private final static String TAG = "GalleryListAdapter";
    private List<BeanUserInfoAlbum> mAlbumList = new ArrayList<>();
    private Context mContext;
    private int mCellWidth = 0;

    public GalleryListAdapter(Context context) {
        mContext = context;
        // Half the screen width in pixels, fixed at construction. Covers are resized to this
        // width.
        mCellWidth = Utils.getScreenWidthPx(context) / 2;
    }

    /**
     * Appends exactly as addAlbumList does, so replacing needs clearAlbumList first.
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
     * Does not call notifyDataSetChanged, so the view keeps its old count until a following set or
     * add call notifies it.
     */
    public void clearAlbumList() {
        mAlbumList.clear();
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


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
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
        final BeanUserInfoAlbum beanUserInfoAlbum = (BeanUserInfoAlbum) getItem(position);
        holder.mTitleTextView.setText(beanUserInfoAlbum.getName());


        // Tagging the cover URL lets a recycled cell already showing this album's cover skip a
        // reload. getHeadimage must not be null for the equals call.
        if (holder.mThumbImageView.getTag() == null || !beanUserInfoAlbum.getHeadimage().equals(holder.mThumbImageView.getTag())) {
            holder.mThumbImageView.setTag(beanUserInfoAlbum.getHeadimage());
            ImageLoader.getInstance().displayImage(beanUserInfoAlbum.getHeadimage(), holder.mThumbImageView, MiTuApplication.getDisplayImageOptions(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // An album without images has an empty cover URL and completes with no bitmap.
                    if (loadedImage == null) return;
                    // Width becomes the cell width, and height follows the aspect ratio through an
                    // integer ratio scaled by 1000. A 540 px cell and a 1080 x 720 cover give
                    // ratio 500 and height 720 * 500 / 1000 = 360. The cast needs a RelativeLayout
                    // parent.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    lp.width = mCellWidth - Utils.dpToPx(0);
                    float ratio = (lp.width * 1000) / loadedImage.getWidth();
                    lp.height = ((int) ((loadedImage.getHeight() * ratio) / 1000)) - Utils.dpToPx(0);
                    // The 500 ms fade starts only after the new size has been applied.
                    view.setLayoutParams(lp);
                    if (loadedImage != null) {
                        FadeInBitmapDisplayer.animate(view, 500);
                    }
                }


                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            }, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {

                }
            });
        }

        // The first element of getImageList is shown as the image count followed by 张. An empty
        // list throws here.
        holder.mNumberTextView.setText(beanUserInfoAlbum.getImageList().get(0) + "张");

        // The badge can show only when the signed-in user's phone ends with the album's phone, so
        // a suffix match counts as ownership.
        if (UserInfoConfig.getInstance().getBeanUserInfo().getPhone().endsWith(beanUserInfoAlbum.getPhone())) {
            // The first getUnAuthImage element is parsed with Long.valueOf. Above zero it shows
            // the pending count; otherwise the badge goes INVISIBLE and keeps its space. Every
            // branch sets visibility because cells are recycled.
            if ((Long.valueOf(beanUserInfoAlbum.getUnAuthImage().get(0))) > 0) {
                holder.mUnAuthTextView.setVisibility(View.VISIBLE);
                holder.mUnAuthTextView.setText("待审核照片" + beanUserInfoAlbum.getUnAuthImage().get(0) + "张");
            } else {
                holder.mUnAuthTextView.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.mUnAuthTextView.setVisibility(View.INVISIBLE);
        }


        long timeStamp = beanUserInfoAlbum.getTime();
        long nowTimestamp = System.currentTimeMillis();
        String easyTime = TimeUtils.getEasyTimeString(timeStamp, nowTimestamp);
        holder.mTimeTextsView.setText(easyTime);


        return convertView;
    }


    private static class ViewHolder {
        public ImageView mThumbImageView;
        public TextView mNumberTextView;
        public TextView mTitleTextView;
        public TextView mTimeTextsView;
        private TextView mUnAuthTextView;
    }

}
