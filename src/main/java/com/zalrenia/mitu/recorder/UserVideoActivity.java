/*
 * Lists the recorded .mp4 files in the app's external video folder in a grid and lets the user
 * select clips to preview or delete. The selection itself is held by UserVideoAdpter, which posts
 * a VideoSelectionAddedEvent on every tap. onEvent here keeps that list and relabels the two title
 * buttons. With exactly one clip selected, the post button opens MiTuPreviewActivity with the
 * plain file path and the incoming sequence number. If the folder does not exist, the recorder
 * screen opens instead. EventBus registration happens in onCreate before the data loads and is
 * undone in onDestroy.
 */
package com.zalrenia.mitu.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.badoo.mobile.util.WeakHandler;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.activity.BaseActivity;
import com.zalrenia.mitu.utils.MyLog;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserVideoActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "UserVideoActivity";
	private GridView mVideoGrid;
	private String[] fileList;
	private List<String> mImageList;
	private ImageButton iback;
	private Button mPostButton;
	private TextView delView;
	private UserVideoAdpter userVideoAdpter;
	/**
	 * Sequence number received from the caller and forwarded unchanged to the preview or recorder
	 * screen.
	 */
	private int mSeqNo = 0;
	
	private String mDirPath = "";
	/**
	 * Replaced by the adapter's own list whenever onEvent runs, so it always reflects the latest
	 * taps.
	 */
	private ArrayList<String> selected = new ArrayList<String>();
	private WeakHandler weakHandler = new WeakHandler();
	private ProgressBar progressBar = null;
	
	public static final String INTENT_DATA_SEQ_NO = "data_seq_no";

	/**
	 * Puts the names in descending string order: each pass swaps a larger later name into position
	 * i. For example, {"a","c","b"} becomes {"c","b","a"}.
	 */
	protected void date2view() {
		if (fileList == null) {
			Toast.makeText(UserVideoActivity.this, "没有拍摄的视频", Toast.LENGTH_LONG).show();
		} else {

			// 将文件名称按照创建时间排序
			for (int i = 0; i < fileList.length; i++) {
				for (int j = i + 1; j < fileList.length; j++) {
					if (fileList[i].compareTo(fileList[j]) < 0) {
						String tmp = fileList[i];
						fileList[i] = fileList[j];
						fileList[j] = tmp;
					}
				}
			}

		}
		mImageList = Arrays.asList(fileList);

		MyLog.i(TAG, "文件名称:" + mImageList.toString());
		// A new adapter is built on each load, so its selection starts empty.
		userVideoAdpter = new UserVideoAdpter(UserVideoActivity.this, mDirPath, mImageList);
		mVideoGrid.setAdapter(userVideoAdpter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_video);
		mSeqNo = getIntent().getIntExtra(INTENT_DATA_SEQ_NO, 0);
		MyLog.i(TAG, "get intent data seq no = " + mSeqNo);
		// Registered before initDatas so no selection event can arrive unhandled.
		EventBus.getDefault().register(this);
		initView();
		initDatas();
	}

	private void initView() {
		iback = (ImageButton) findViewById(R.id.title_back_view);
		iback.setOnClickListener(this);

		mPostButton = (Button) findViewById(R.id.title_post_button);
		mPostButton.setOnClickListener(this);

		delView = (TextView) findViewById(R.id.preview_play);
		delView.setOnClickListener(this);

		mVideoGrid = (GridView) findViewById(R.id.gv_videos);
		
		this.progressBar = (ProgressBar)findViewById(R.id.loading_progressbar);
		progressBar.setVisibility(View.GONE);

	}

	private void initDatas() {

		// Kept as a field because the adapter prefixes it to each file name when building
		// thumbnail URIs.
		mDirPath = Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/video";

		//判断sdcard是否正常挂载
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Toast.makeText(this, "存储卡不可用,不能上传视频", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		File videoDir = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName() + "/video");

		if(videoDir.exists()){
			if(videoDir.list() != null){
				// Keeps only names ending in .mp4, so any other files in the folder stay out of
				// the grid.
				fileList = videoDir.list(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".mp4");
					}
				});
				date2view();
			}
		}else{
			// With no video folder there is nothing to list, so the recorder opens with the same
			// sequence number.
			Intent intent = new Intent(this, MiTuRecorderActivity.class);
			intent.putExtra(INTENT_DATA_SEQ_NO, mSeqNo);
			startActivity(intent);
			finish();
		}

	}

	/**
	 * The post button is clickable only when exactly one clip is selected. The delete label reads
	 * as a prompt to select when the list is empty and as delete otherwise.
	 */
	public void onEvent(VideoSelectionAddedEvent event) {
		if (event.getList().size() == 1) {
			mPostButton.setClickable(true);

			mPostButton.setText("预览");
		} else {
			mPostButton.setClickable(false);
			mPostButton.setText("...");
		}

		if (event.getList().size() == 0) {
			delView.setText("选择视频");
		}else{
			delView.setText("删除");
		}
		// Keeps the adapter's own list object rather than a copy, so it stays in step with later
		// taps.
		selected = (ArrayList<String>) event.getList();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		weakHandler.removeCallbacksAndMessages(null);
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		// Delete asks for confirmation only when something is selected.
		if (v.getId() == delView.getId()) {
			if (selected.size() > 0) {
				showCancellDialog();
			}
		} else if (v.getId() == mPostButton.getId()) {
			if (selected.size() > 0 && selected.size() <= 1) {
				Intent intent = new Intent(this, MiTuPreviewActivity.class);
				intent.putExtra(INTENT_DATA_SEQ_NO, mSeqNo);
				intent.putExtra("path", selected.get(0).substring("file://".length()));
				MyLog.i(TAG, "video path = " + selected.get(0));
				startActivity(intent);
				finish();
			}
		} else if (v.getId() == iback.getId()) {
			finish();
		}
	}

	private void showCancellDialog() {
		// Files are deleted only when the dialog reports what == 1. initDatas then lists the
		// folder again and builds a fresh adapter, and the selection is cleared.
		Util.showDialog(this, "提示", "确定要删除" + selected.size() + "段视频吗？", 2, new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				if (msg.what == 1) {
					for (String path : selected) {
						// selected entries are "file://" URIs from the adapter
						File delFile = new File(path.startsWith("file://") ? path.substring("file://".length()) : path);
						delFile.delete();
					}
					initDatas();
					mVideoGrid.setAdapter(userVideoAdpter);
					// the fresh adapter starts with nothing selected
					onEvent(new VideoSelectionAddedEvent(new ArrayList<String>()));
				}
			}
			
		});
	}
}
