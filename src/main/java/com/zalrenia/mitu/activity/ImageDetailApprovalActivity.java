/*
 * Shows one image loaded from a URL extra and lets the user approve or refuse it. Either button
 * posts to ImageServlet.do with the image's key and seqNo, the user's phone, a time stamp and the
 * app version. The type is "agreeImage" or "refuseImage". An MD5 hash of type, phone, time and the
 * stored user key goes with each request. A status of 1 posts DeleteImageEvent, closes the screen
 * and saves the reply's cookies. Any other status or an HTTP failure only shows a toast and keeps
 * the screen open.
 */
package com.zalrenia.mitu.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.event.DeleteImageEvent;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import org.apache.http.Header;
import org.json.JSONObject;

public class ImageDetailApprovalActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "ImageDetailApprovalActivity";
	/**
	 * Extra keys the caller uses to pass the image's seqNo, key and display URL.
	 */
	public static final String INTENT_DATA_IMAGE_SEQ_NO = "image_info_approval_seq_no";
	public static final String INTENT_DATA_IMAGE_KEY = "image_info_approval_key";
	public static final String INTENT_DATA_IMAGE_URL = "image_info_approval_url";

	private LinearLayout mBackLayout;
	private TextView mTitleView;
	private LinearLayout mShareLayout;
	private ImageView mImageView;
	private Button mApprovalButton;
	private Button mRefuseButton;
	
	/**
	 * Read from SharedPreferences in getIntentData and used by requestApprovalImage;
	 * requestRefuseImage reads its own local copy instead.
	 */
	private String phone;
	private int seqNo;
	private String key;
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_approval);
		getIntentData();
		initView();
	}
	
	private void getIntentData() {
		phone = SharedPreferencesUtils.getInstance(ImageDetailApprovalActivity.this).restoreUserPhoneNumber();		
		// A missing seqNo extra becomes 0, which is still sent as is.
		seqNo = getIntent().getIntExtra(INTENT_DATA_IMAGE_SEQ_NO, 0);
		key = getIntent().getStringExtra(INTENT_DATA_IMAGE_KEY);
		url = getIntent().getStringExtra(INTENT_DATA_IMAGE_URL);
	}

	private void initView() {
		mBackLayout = (LinearLayout) findViewById(R.id.title_layout_back);
		mBackLayout.setOnClickListener(this);
		mTitleView = (TextView) findViewById(R.id.title_layout_title);
		mTitleView.setText("审批照片");
		mShareLayout = (LinearLayout) findViewById(R.id.title_layout_share);
		mShareLayout.setVisibility(View.INVISIBLE);
		
		mImageView = (ImageView) findViewById(R.id.image_detail_approval_image);
		// Loads the image with the app-wide display options. Of the listener's four callbacks,
		// only completion does anything.
		ImageLoader.getInstance().displayImage(url, mImageView, MiTuApplication.getDisplayImageOptions(), new ImageLoadingListener() {					
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					// Fades the view in over 500 ms, and only when a bitmap actually arrived.
					FadeInBitmapDisplayer.animate(view, 500);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {	
			}
		});
		
		mApprovalButton = (Button) findViewById(R.id.image_detail_approval_ok);
		mApprovalButton.setOnClickListener(this);
		mRefuseButton = (Button) findViewById(R.id.image_detail_approval_refuse);
		mRefuseButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == mBackLayout.getId()) {
			// The title back button just closes; no result is set.
			finish();
		}else if (v.getId() == mApprovalButton.getId()) {
			requestApprovalImage();
		}else if (v.getId() == mRefuseButton.getId()) {
			requestRefuseImage();
		}
	}
	
	private void requestApprovalImage() {
		String token = SharedPreferencesUtils.getInstance(ImageDetailApprovalActivity.this).restoreUserKey();
		
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		params.put("key", key);
		params.put("seqNo", seqNo);
		params.put("type", "agreeImage");
		long time = System.currentTimeMillis();
		params.put("time", time);

		params.put("version", Utils.getAppVersionCode(this));
		String sessionID = SharedPreferencesUtils.getInstance(ImageDetailApprovalActivity.this).restoreUserSessionId();

		// Same scheme as the refuse request, differing only in the type string at the front. For
		// time 1000 the string is "agreeImage", then the phone, "1000" and the key.
		String md5Token = MD5Utils.getMD5String("agreeImage" + phone + time + token);
		
		MiTuApplication.getHttpClient().post(ImageDetailApprovalActivity.this, RestAPI.getAbsoluteUrl("ImageServlet.do"), md5Token, sessionID, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject res) {
				
				MyLog.i(TAG, "requestApprovalImage[]>>>onSuccess[] >>> res = " + res.toString());
				int state = res.optInt("status");
				
				// Only status 1 counts as approved; any other value, including a missing field
				// that optInt reads as 0, shows the permission message.
				if (state == 1) {
					Toast.makeText(ImageDetailApprovalActivity.this, "批准成功了", Toast.LENGTH_SHORT).show();
					// The event is posted on the default bus before the screen closes.
					EventBus.getDefault().post(new DeleteImageEvent());
					// finish() only schedules destruction, so the cookie is still saved below
					// with a valid context.
					finish();
					if (headers != null) {
						HttpUtils.saveCookieFromHeaders(ImageDetailApprovalActivity.this, "requestApprovalImage[]", headers);
					}
				}else {
					Toast.makeText(ImageDetailApprovalActivity.this, "失败了，可能没有权限", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String res, Throwable error) {
				// An HTTP failure shows a retry message and keeps the screen open, so the buttons
				// can be pressed again.
				Toast.makeText(ImageDetailApprovalActivity.this, "失败了，再试试吧", Toast.LENGTH_SHORT).show();
			}
			
		});		
	}
	
	private void requestRefuseImage() {
		// This local variable hides the field, so the refusal signs and sends the phone as read at
		// click time.
		String phone = SharedPreferencesUtils.getInstance(ImageDetailApprovalActivity.this).restoreUserPhoneNumber();
		String token = SharedPreferencesUtils.getInstance(ImageDetailApprovalActivity.this).restoreUserKey();
		
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		params.put("key", key);
		params.put("seqNo", seqNo);
		params.put("type", "refuseImage");
		
		long time = System.currentTimeMillis();
		params.put("time", time);
		
		params.put("version", Utils.getAppVersionCode(this));
		String sessionID = SharedPreferencesUtils.getInstance(ImageDetailApprovalActivity.this).restoreUserSessionId();
		
		// The hashed string is "refuseImage", then the phone, the time and the stored key, joined
		// with no separators.
		String md5Token = MD5Utils.getMD5String("refuseImage" + phone + time + token);
		
		MiTuApplication.getHttpClient().post(ImageDetailApprovalActivity.this, RestAPI.getAbsoluteUrl("ImageServlet.do"), md5Token, sessionID, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject res) {
				
				MyLog.i(TAG, "requestRefuseImage[]>>>onSuccess[] >>> res = " + res.toString());
				int state = res.optInt("status");
				
				// As with approval, status 1 is the only success value. It posts DeleteImageEvent,
				// closes the screen and saves the cookies under the refuse label.
				if (state == 1) {
					Toast.makeText(ImageDetailApprovalActivity.this, "你残忍拒绝啦ˊ_>ˋ", Toast.LENGTH_SHORT).show();
					EventBus.getDefault().post(new DeleteImageEvent());
					finish();
					
					if (headers != null) {
						HttpUtils.saveCookieFromHeaders(ImageDetailApprovalActivity.this, "requestRefuseImage[]", headers);
					}
				}else {
					// A refused status and an HTTP failure give the same retry message.
					Toast.makeText(ImageDetailApprovalActivity.this, "失败了，再试试吧", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String res, Throwable error) {
				Toast.makeText(ImageDetailApprovalActivity.this, "失败了，再试试吧", Toast.LENGTH_SHORT).show();
			}
			
		});		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
