package com.zalrenia.mitu.recorder;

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
import com.zalrenia.mitu.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class UserVideoAdpter extends BaseAdapter {
	private String mDirPath;
	private List<String> mImgPath;
	private LayoutInflater mInflater;

	/**
	 * One third of the screen width, fixed at construction, e.g. 1080 px gives 360 px cells.
	 */
	private int mCellWidth = 0;

	private ArrayList<String> selected = new ArrayList<String>();

	public UserVideoAdpter(Context context, String path, List<String> images) {
		this.mDirPath = path;
		this.mImgPath = images;
		this.mInflater = LayoutInflater.from(context);

		this.mCellWidth = Utils.getScreenWidthPx(context) / 3;
	}

	@Override
	public int getCount() {
		return mImgPath.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return mImgPath.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder = null;
		// a new row is always inflated; convertView is not reused
		if (true) {
			convertView = mInflater.inflate(R.layout.activity_user_video_item, viewGroup, false);
			viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.id_item_image);
			viewHolder.checkedView = (ImageView) convertView.findViewById(R.id.video_check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The same URI string is used for loading, for the check-mark state and as the selection
		// entry.
		final String path = "file://"+mDirPath + "/" + mImgPath.get(position);
		// the fresh row shows whether this video is still selected
		viewHolder.checkedView.setVisibility(selected.contains(path) ? View.VISIBLE : View.GONE);
		ImageLoader.getInstance().displayImage(path, viewHolder.imageView, MiTuApplication.getDisplayImageOptions(), new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				// Height keeps the bitmap's aspect ratio through an integer ratio scaled by 1000.
				// For a 360-pixel cell and a 720×1280 bitmap, the ratio is 360000/720 = 500 and
				// the height is 1280×500/1000 = 640.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
				lp.width = mCellWidth - Utils.dpToPx(0);
				float ratio = (lp.width * 1000) / (bitmap.getWidth());
				lp.height = (int) (bitmap.getHeight() * ratio) / 1000 - Utils.dpToPx(0);
				view.setLayoutParams(lp);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
		final ViewHolder finalViewHolder = viewHolder;
		viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selected.contains(path)) {
					selected.remove(path);
					finalViewHolder.checkedView.setVisibility(View.GONE);
				} else {
					selected.add(path);
					finalViewHolder.checkedView.setVisibility(View.VISIBLE);
				}
				// Posts the live list rather than a copy, so every subscriber holds the adapter's
				// current selection.
				EventBus.getDefault().post(new VideoSelectionAddedEvent(selected));
			}
		});
		return convertView;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Holds the thumbnail and check-mark views of one grid cell.
	 */
	private class ViewHolder {
		ImageView imageView;
		ImageView checkedView;
	}

}
