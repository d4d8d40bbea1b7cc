/*
 * Feeds a two-column grid of a gallery's images. Each cell shows the picture at half the screen
 * width, an uploader name, an optional caption and a status or relative-time line. setImageList
 * and addImageList both append, so a full refresh needs clearImageList first. getView picks one of
 * two layouts per item from isAuth: pending items show only a waiting label, while the rest show
 * caption, name and time. The picture loads through the shared ImageLoader, and the cell height is
 * then set from the bitmap's aspect ratio.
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
import com.zalrenia.mitu.data.bean.BeanGalleryListImage;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.StringUtils;
import com.zalrenia.mitu.utils.TimeUtils;
import com.zalrenia.mitu.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class GalleryDetailImageListAdapter extends BaseAdapter {
    private List<BeanGalleryListImage> mImageList = new ArrayList<>();
    private OnRecyclerViewItemClickListener mListener = null;

    private Context mContext = null;
    /**
     * Half the screen width in pixels, computed once in the constructor. Every loaded image is
     * resized to this width.
     */
    private int mCellWidth = 0;

    public GalleryDetailImageListAdapter(Context context) {
        this.mContext = context;
        mCellWidth = Utils.getScreenWidthPx(context) / 2;
    }

    /**
     * Appends exactly like addImageList rather than replacing. Call clearImageList first to avoid
     * duplicate rows.
     */
    public void setImageList(List<BeanGalleryListImage> imageList) {
        this.mImageList.addAll(imageList);
        notifyDataSetChanged();
    }

    public void addImageList(List<BeanGalleryListImage> imageList) {
        this.mImageList.addAll(imageList);
        notifyDataSetChanged();
    }

    public void clearImageList() {
        this.mImageList.clear();
        notifyDataSetChanged();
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_gallery_detail_image, null);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.detail_image);
            holder.mIntroTextView = (TextView) convertView.findViewById(R.id.detail_image_intro);
            holder.mPhoneTextsView = (TextView) convertView.findViewById(R.id.detail_image_phone);
            holder.mTimeTextsView = (TextView) convertView.findViewById(R.id.detail_image_update_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final BeanGalleryListImage beanImageDetail = mImageList.get(position);
        //判断是不是未审核界面
        if (beanImageDetail.isAuth()) {
            // Pending item: the caption is hidden and the time slot shows the waiting label in
            // blue. The name comes only from the friendName map, with no fallback to the phone.
            holder.mIntroTextView.setVisibility(View.GONE);
            holder.mTimeTextsView.setTextColor(mContext.getResources().getColor(R.color.light_blue_400));
            holder.mTimeTextsView.setText(mContext.getResources().getString(R.string.gallery_detail_image_un_waiting_auth));
            holder.mPhoneTextsView.setText(MiTuApplication.friendName.get(beanImageDetail.getPhone()));
        }
        //审核过后的界面
        else {
            // Visibility is set in both branches because a recycled row keeps the previous item's
            // state.
            if (StringUtils.isEmpty(beanImageDetail.getContent())) {
                holder.mIntroTextView.setVisibility(View.GONE);
            } else {
                holder.mIntroTextView.setVisibility(View.VISIBLE);
                holder.mIntroTextView.setText(beanImageDetail.getContent());
            }
            // Prefer the contact name mapped to this phone, falling back to the raw phone.
            if (MiTuApplication.friendName.get(beanImageDetail.getPhone()) != null) {
                holder.mPhoneTextsView.setText(MiTuApplication.friendName.get(beanImageDetail.getPhone()));
            }else{
                holder.mPhoneTextsView.setText(beanImageDetail.getPhone());
            }
            long timeStamp = beanImageDetail.getTime();
            long nowTimeStamp = System.currentTimeMillis();
            String easyTimeString = TimeUtils.getEasyTimeString(timeStamp, nowTimeStamp);
            // Characters 14 to 26 of the key, 13 in all, are parsed as a long, so a key shorter
            // than 27 characters or with non-digits there throws. When the item time is greater,
            // the label gets a '#' prefix; for example, key digits 1000000000000 against time
            // 1000000000500 give "#" plus the relative time.
            long keyTime = Long.parseLong(beanImageDetail.getKey().substring(14, 27));
            MyLog.i("timeStamp=" + timeStamp + "  keyTime=" + keyTime);
            if (timeStamp > keyTime) {
                easyTimeString = "#" + easyTimeString;
            }
            // The grey is reset here because a recycled row may still carry the blue set in the
            // pending branch.
            holder.mTimeTextsView.setTextColor(mContext.getResources().getColor(R.color.grey_400));
            holder.mTimeTextsView.setText(easyTimeString);
        }

        //图片显示设置
        if (holder.mImageView.getTag() == null || !beanImageDetail.getUrl().equals(holder.mImageView.getTag())) {
            // Tagging the URL lets a recycled cell that already shows this URL skip reloading. A
            // null URL would throw in the equals check above.
            holder.mImageView.setTag(beanImageDetail.getUrl());
            ImageLoader.getInstance().displayImage(beanImageDetail.getUrl(), holder.mImageView, MiTuApplication.getDisplayImageOptions(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Width becomes the cell width, and height keeps the aspect ratio using a
                    // ratio scaled by 1000. With a 540 px cell and a 1080 x 1920 bitmap, ratio =
                    // 540000 / 1080 = 500 and height = 1920 * 500 / 1000 = 960. The ratio is an
                    // int division, so a 700 px wide bitmap gives 771 rather than 771.43. The cast
                    // needs the ImageView to sit in a LinearLayout.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
                    lp.width = mCellWidth - Utils.dpToPx(0);
                    float ratio = (lp.width * 1000) / loadedImage.getWidth();
                    lp.height = ((int) ((loadedImage.getHeight() * ratio) / 1000)) - Utils.dpToPx(0);
                    view.setLayoutParams(lp);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }

        return convertView;
    }

    private static class ViewHolder {
        public ImageView mImageView;
        public TextView mIntroTextView;
        public TextView mPhoneTextsView;
        public TextView mTimeTextsView;
    }


}
