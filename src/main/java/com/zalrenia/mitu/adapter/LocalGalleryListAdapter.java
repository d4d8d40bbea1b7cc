/*
 * Shows local media file names as grid cells, each with a thumbnail loaded by ImageLoader from a
 * file URI and a check mark when the name is in the selection list. Names ending in "mp4" are
 * resolved against the video directory given to addVideo, and all other names against the
 * directory given to the constructor. Taps and long presses do not edit the selection here. They
 * post SelectLocalImage or LongSelectLocalImage events on the default EventBus, so the check mark
 * changes only when the shared selection list changes and the row is bound again.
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

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.event.LongSelectLocalImage;
import com.zalrenia.mitu.event.SelectLocalImage;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LocalGalleryListAdapter extends BaseAdapter {

    /**
     * Directory that names ending in "mp4" are resolved against. It stays null until addVideo
     * runs.
     */
    private String videoDir;

    /**
     * Keeps the thumbnail and check-mark views of an inflated cell so a recycled cell skips
     * findViewById.
     */
    private static class ViewHolder {
        public ImageView mThumbImageView;
        public ImageView checked;

    }

    /**
     * Folder that non-video names are resolved against. Entries in mAlbumList are bare names that
     * get joined to it with "/".
     */
    private String dirPath;
    private String TAG = "LocalGalleryListAdapter";

    private Context mContext;
    private List<String> mAlbumList = new ArrayList<>();
    private int mCellWidth = 0;
    /**
     * Names currently shown as checked. setSelectList stores the caller's list itself, so the
     * caller's later edits appear when rows are next bound.
     */
    private List<String> selectList = new ArrayList<>();

    public LocalGalleryListAdapter(Context context, String dirPath) {
        this.dirPath = dirPath;
        mContext = context;
        // Half the screen width, giving two columns. Each thumbnail takes this width once its
        // image loads.
        mCellWidth = Utils.getScreenWidthPx(context)/2;
    }

    /**
     * 添加视频显示到最前面
     */
    public void addVideo(List<String> videoLists, String videoDir) {
        // Only one video directory is kept, so a second call changes the URI for every video name
        // already listed.
        this.videoDir = videoDir;
        // Inserting at index 0 keeps the given order ahead of existing entries. A second call puts
        // its batch before the first one.
        mAlbumList.addAll(0, videoLists);
        notifyDataSetChanged();
    }

    public void setAlbumList(List<String> albumList) {
        // Because setSelectList shares the caller's list, this clear also empties that caller's
        // list. A new album therefore always starts with nothing checked.
        selectList.clear();
        mAlbumList.clear();
        mAlbumList.addAll(albumList);
        notifyDataSetChanged();
    }


    public void setSelectList(List<String> selectList) {
        this.selectList = selectList;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means a fresh cell: inflate it and cache its views in the tag.
        // Otherwise reuse the holder, and every field below must be reset for the new position.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_local_gallery_list, null);
            holder.mThumbImageView = (ImageView) convertView.findViewById(R.id.gallery_local);
            holder.checked = (ImageView) convertView.findViewById(R.id.gallery_checked);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String path = mAlbumList.get(position);
        // Both branches set visibility because a recycled cell may still show the previous row's
        // mark.
        if (selectList.contains(path)) {
            holder.checked.setVisibility(View.VISIBLE);
        } else {
            holder.checked.setVisibility(View.GONE);
        }

        String uri = "file://" + dirPath + "/" + path;
        // 判断文件是视频还是照片
        if (path.endsWith("mp4")) {
            uri = "file://" + videoDir + "/" + path;
        }
        ImageLoader.getInstance().displayImage(uri, holder.mThumbImageView,
                MiTuApplication.getDisplayImageOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The cast needs the thumbnail's parent to be a RelativeLayout. Any other
                        // parent throws ClassCastException here.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

                        params.width = mCellWidth - Utils.dpToPx(0);
                        // Integer division runs first, so the ratio is truncated to
                        // thousandths. For example, width 540 and bitmap 1080x1920 give
                        // 540*1000/1080 = 500, then height 1920*500/1000 = 960, before the dpToPx
                        // term.
                        float zoomRadio = params.width * 1000 / loadedImage.getWidth();
                        params.height = (int) (loadedImage.getHeight() * zoomRadio) / 1000 - Utils.dpToPx(0);

                        view.setLayoutParams(params);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });

        // A final copy is needed so the anonymous click listener can capture this cell's holder.
        final ViewHolder finalHolder = holder;
        // Listeners are set again on every bind so a recycled cell reports the path of its current
        // row, not the one it was first made for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Membership is checked at tap time. A checked name posts false, meaning remove,
                // and an unchecked name posts true, meaning add.
                if (selectList.contains(path)) {
                    //如果包含就删除
                    EventBus.getDefault().post(new SelectLocalImage(path, finalHolder.checked, false));
                } else {
                    //如果不包含就添加
                    EventBus.getDefault().post(new SelectLocalImage(path, finalHolder.checked, true));
                }
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MyLog.i(TAG, "长按了" + path);
                EventBus.getDefault().post(new LongSelectLocalImage(path));
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        });
        return convertView;
    }
}
