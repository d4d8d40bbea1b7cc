/*
 * Plays a recorded video file in a square TextureView, then either hands it to the album upload
 * screen or uploads it directly through the Qiniu HTTP client. The file path and a sequence number
 * come in as Intent extras, and the sequence number decides which of the two the next button does.
 * A direct upload first asks the app's server for an upload token and key, then posts the file as
 * a multipart request. Progress and completion callbacks are posted through a WeakHandler made in
 * onCreate, so the shared UploadVideoDialog is touched on the UI thread. The MediaPlayer is
 * created in onCreate, reset onto a Surface once the texture exists, paused in onStop and released
 * in onDestroy.
 */
package com.zalrenia.mitu.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.badoo.mobile.util.WeakHandler;
import com.danikula.videocache.file.FileUtils;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.activity.SelectAlbumUpload;
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.widget.UploadVideoDialog;
import com.qiniu.android.http.CancellationHandler;
import com.qiniu.android.http.CompletionHandler;
import com.qiniu.android.http.HttpManager;
import com.qiniu.android.http.PostArgs;
import com.qiniu.android.http.ProgressHandler;
import com.qiniu.android.http.ResponseInfo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MiTuPreviewActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener,
		MediaPlayer.OnCompletionListener {
	private static final String TAG = "MiTuPreviewActivity";
	private TextureView textureView;
	private MediaPlayer mediaPlayer;
	private String path;
	private LinearLayout backLayout;
	private ImageView imagePlay;
	private Button cancelBtn;
	private Button nextButton;
	
	/**
	 * Sequence number passed on by UserVideoActivity. 0, which is also the default when the extra
	 * is absent, sends the video to SelectAlbumUpload; any other value uploads it here and is sent
	 * as the x:seqNo field.
	 */
	private int mSeqNo = 0;
	
	/**
	 * One dialog per screen, shown once a token arrives and then fed progress, a result title, and
	 * dismiss or cancel.
	 */
	private UploadVideoDialog mUploadDialog = null;
	/**
	 * Created on the UI thread in onCreate, so every Runnable posted from the upload callbacks
	 * runs on that thread.
	 */
	private WeakHandler mWeakHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ffmpeg_preview);
		initTitle();
		// Read before the views are wired, so the next button always sees the right branch value.
		this.mSeqNo = getIntent().getIntExtra(UserVideoActivity.INTENT_DATA_SEQ_NO, 0);
		this.mWeakHandler = new WeakHandler();
		this.cancelBtn = ((Button) findViewById(R.id.play_cancel));
		this.cancelBtn.setOnClickListener(this);
		this.nextButton = ((Button) findViewById(R.id.play_next));
		this.nextButton.setOnClickListener(this);
		// Sizes the video container to the screen width in both directions, e.g. a 1080-pixel-wide
		// screen gives a 1080×1080 preview box.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		this.textureView = ((TextureView) findViewById(R.id.preview_video));
		RelativeLayout preview_video_parent = (RelativeLayout) findViewById(R.id.preview_video_parent);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) preview_video_parent
				.getLayoutParams();
		layoutParams.width = displayMetrics.widthPixels;
		layoutParams.height = displayMetrics.widthPixels;
		preview_video_parent.setLayoutParams(layoutParams);
		// ini textureview
		this.textureView.setSurfaceTextureListener(this);
		this.textureView.setOnClickListener(this);
		this.path = getIntent().getStringExtra("path");
		MyLog.i(TAG, "onCreate[]>>>>>video file path = " + this.path);
		this.imagePlay = ((ImageView) findViewById(R.id.preview_play));
		this.imagePlay.setOnClickListener(this);
		
		// The player must exist before onStop, onDestroy or a click reach it. prepare later resets
		// it and sets the same path again as its data source, bound to the texture's surface.
		this.mediaPlayer = MediaPlayer.create(this, Uri.parse(this.path));
		this.mediaPlayer.setOnCompletionListener(this);
		
		this.mUploadDialog = new UploadVideoDialog(this);
	}
	
	private void initTitle(){
		findViewById(R.id.title_layout_share).setVisibility(View.INVISIBLE);
		backLayout = (LinearLayout) findViewById(R.id.title_layout_back);
		backLayout.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title_layout_title);
		title.setText(getResources().getString(R.string.video_preview_title));
	}

	// 暂停播放
	@Override
	protected void onStop() {
		// Only pauses; the player is not released here, and the play icon resumes it.
		if (this.mediaPlayer.isPlaying()) {
			this.mediaPlayer.pause();
			this.imagePlay.setVisibility(View.VISIBLE);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// 释放播放器
		this.mediaPlayer.release();
		super.onDestroy();
	}
	
	/**
	 * Reinitialises the player for the given surface. reset returns it to idle so a new data
	 * source can be set, prepare blocks until the file is ready, and seekTo(0) places it at the
	 * start. Playback itself only begins when the play icon is tapped.
	 */
	private void prepare(Surface surface) {
		try {
			this.mediaPlayer.reset();
			this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.mediaPlayer.setDataSource(this.path);
			this.mediaPlayer.setSurface(surface);
			this.mediaPlayer.setLooping(true);
			this.mediaPlayer.prepare();
			this.mediaPlayer.seekTo(0);
			MyLog.i(TAG, "get video width = " + this.mediaPlayer.getVideoWidth());
			MyLog.i(TAG, "get video height = " + this.mediaPlayer.getVideoHeight());
		} catch (Exception e) {

		}
	}

	/**
	 * Runs once the TextureView has a surface, which is the earliest point the player can be given
	 * one to draw on.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// load video for preview
		prepare(new Surface(surfaceTexture));
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Returning true lets TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.play_next:
			// A sequence number of 0 hands the single path to the album upload screen and closes
			// this one.
			if (this.mSeqNo == 0) {
				final ArrayList<String> selectList = new ArrayList<String>();
				selectList.add(this.path);
				Intent intent = new Intent(MiTuPreviewActivity.this, SelectAlbumUpload.class);
				intent.putStringArrayListExtra("FILE_UPLOAD_LIST", selectList);
				startActivity(intent);
				finish();
			} else {
				// request an upload token, then upload the video
				getUploadToken();
			}

			break;
		case R.id.play_cancel:
			stop();
			break;
		case R.id.preview_video:
			// pause playing & show play icon
			if (this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.pause();
				this.imagePlay.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.preview_play:
			// start playing
			if (!this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.start();
			}
			this.imagePlay.setVisibility(View.GONE);
			break;
		case R.id.title_layout_back:
			stop();
			break;
		default:
			break;

		}
	}
	
	/**
	 * Shared exit path for the cancel button, the title back area and the system back key: it
	 * stops the player before finishing.
	 */
	private void stop(){
		this.mediaPlayer.stop();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		stop();
	}

	/**
	 * Brings the play icon back so the user can restart playback after it ends.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		this.imagePlay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 获取上传所需的TOKEN
	 */
	private void getUploadToken(){
		// Builds a signed GetVideoToken request from the stored phone number, user key and session
		// id.
		String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
		String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		params.put("key", key);
		long timestamp = System.currentTimeMillis();
		final DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		// Reads the 13 characters after "VMS_" in the path as epoch milliseconds. For example,
		// ".../VMS_1400000000000.mp4" gives Date(1400000000000), which is then sent as creat_time
		// in yyyy:MM:dd HH:mm:ss form.
		final Date date = new Date(Long.parseLong(path.substring(path.indexOf("VMS_") + 4).substring(0, 13)));
		params.put("creat_time", dateFormat.format(date));
		params.put("time", timestamp);
		params.put("type", "GetVideoToken");
		String session_id = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
		// The signature is the MD5 of the request type, phone, timestamp and key concatenated. It
		// uses the same timestamp sent as the time parameter.
		String sign = MD5Utils.getMD5String("GetVideoToken" + phone + timestamp + key);
		MiTuApplication.getHttpClient().get(this, RestAPI.getAbsoluteUrl("GetVideoToken"), sign, session_id, params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				MyLog.i(TAG, "getUploadToken[]>>>res = " + response);
				// Status 1 carries the upload token and the storage key in data. The dialog is
				// shown before the upload starts, so the first progress update has a visible
				// target.
				if (response.optInt("status") == 1) {
					JSONObject data = response.optJSONObject("data");
					String token = data.optString("token");
					String key = data.optString("key");
					MyLog.i(TAG, "getUploadToken[]>>> key = " + key);
					
					mUploadDialog.show();
					
					postUploadVideo(token, key);
					
					// Stores any cookies the server returned with this response.
					if (headers != null) {
						HttpUtils.saveCookieFromHeaders(MiTuPreviewActivity.this, "getUploadToken[]", headers);
					}
					
				} else {
					Toast.makeText(MiTuPreviewActivity.this, "获取上传Token失败啦，再试试～", Toast.LENGTH_SHORT).show();
				}
			}

			// Only the base handler's failure handling runs; the dialog was never shown on this
			// path.
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
				super.onFailure(statusCode, headers, response, e);
				
			}
			
		});
	}
	
	/**
	 * Sends the video file as video/mp4 to the Qiniu upload host. The token and key go in as form
	 * fields, and phone, seqNo and type go in as x: custom variables.
	 */
	private void postUploadVideo(String token, String key){
		
		HttpManager httpManager = new HttpManager();
		PostArgs postArgs = new PostArgs();
		postArgs.mimeType = "video/mp4";
		Map<String, String> params = new HashMap<String, String>();
		String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
		params.put("x:phone", phone);
		MyLog.i(TAG, "postUploadVideo[]>>>>seq no = " + this.mSeqNo);
		params.put("x:seqNo", String.valueOf(this.mSeqNo));
		params.put("x:type", "video");
		params.put("token", token);
		params.put("key", key);
		postArgs.params = params;
		final File videoFile = new File(this.path);
		MyLog.i(TAG, "file name = " + videoFile.getName());
		postArgs.fileName = videoFile.getName();
		postArgs.file = videoFile;
		
		String address = "http://up.qiniu.com/";
		httpManager.multipartPost(address, postArgs, new ProgressHandler() {
			// The long multiply keeps bytesWritten × 100 from overflowing int on large files
			// before the division.
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Percent of bytes sent, in integer math: bytesWritten = 250, totalSize = 1000 gives 25.
				int progress = (int)(bytesWritten * 100L / totalSize);
				MyLog.i(TAG, "onProgress[]>>>>>>bytesWritten = " + bytesWritten + ", totalSize = " + totalSize + ", progress = " + progress);
				// A fresh Runnable per callback keeps each progress value separate as it crosses
				// to the UI thread.
				mWeakHandler.post(new UploadVideoProgressRunnable(progress));
			}
		}, new CompletionHandler() {
			/**
			 * responseInfo - 上传完成后将返回的响应信息，包括是否成功的状态，失败时错误原因等
			 * jsonObject - 上传成功后返回的数据，如无则为null
			 * */
			@Override
			public void complete(ResponseInfo responseInfo, JSONObject jsonObject) {
				// Callback from the Qiniu client. A non-null JSON body is the only signal this
				// method treats as success.
				if (responseInfo != null) {
					MyLog.i(TAG, "complete[]>>>>>>responseInfo = " + responseInfo.toString());
				}
				
				if (jsonObject != null) {
					MyLog.i(TAG, "complete[]>>>>>>jsonObject = " + jsonObject.toString());
					// On success, the UI-thread work closes the dialog and posts AddNewImageEvent
					// for subscribers. It then moves the local file using the msg value from the
					// response and finishes the screen, even if the move throws.
					mWeakHandler.post(new Runnable(){

						@Override
						public void run() {
							mUploadDialog.setTitle("上传成功了呢^_^！！");
							mUploadDialog.dismiss();
							EventBus.getDefault().post(new AddNewImageEvent());
							try {
								FileUtils.moveFile(videoFile, jsonObject.getString("msg"), getApplicationContext());
								MyLog.i(TAG, "视频文件已经删除" + videoFile.getAbsolutePath());
							} catch (Exception e) {
								e.printStackTrace();
							}
							finish();
						}
						
					});
				} else {
					// On failure the dialog shows the error title and stays open for 4000 ms
					// before it is cancelled.
					mUploadDialog.setTitle("上传失败啦，稍后重试吧～");
					mWeakHandler.postDelayed(new Runnable(){

						@Override
						public void run() {
							mUploadDialog.cancel();
						}
						
					}, 4000);
				}
			}
		}, new CancellationHandler() {
			// Returning false means the upload is never cancelled from this side.
			@Override
			public boolean isCancelled() {
				return false;
			}
		}, true);
	}
	
	
	/**
	 * Carries one progress percentage to the dialog; it runs on the UI thread through
	 * mWeakHandler.
	 */
	private class UploadVideoProgressRunnable implements Runnable{

		private int progress = 0;
		
		public UploadVideoProgressRunnable(int progress){
			this.progress = progress;
		}
		
		@Override
		public void run() {
			MyLog.i(TAG, "UploadVideoProgressRunnable[]>>>>>>progress = " + this.progress);
			mUploadDialog.updateCurrentProgress(this.progress);
		}
		
	}

}
