/*
 * Edits the text description of one image, which the server identifies by the "IMAGE_KEY" extra.
 * The field is prefilled from "IMAGE_CONTENT". Saving rejects empty or blank text, then posts the
 * text to ImageServlet.do as type "setContentImage", signed by an MD5 hash. A reply with status 0
 * returns the text as "IMAGE_CONTENT_RESULT" with RESULT_OK and closes the screen. Leaving with
 * unsent text goes through EditImageContentExitDialog, whose buttons can clear or store a draft in
 * SharedPreferences.
 */
package com.zalrenia.mitu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.StringUtils;
import com.zalrenia.mitu.utils.Utils;
import com.zalrenia.mitu.widget.EditImageContentExitDialog;
import com.zalrenia.mitu.widget.MyProgressDialog;

import org.apache.http.Header;
import org.json.JSONObject;

public class ImageContentEditActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "ImageContentEditActivity";
	
	private LinearLayout mBackLayout;
	private TextView mTitleView;
	private LinearLayout mMenuLayout;
	
	/**
	 * Both start as "" but are overwritten by getStringExtra, which gives null when the extra is
	 * missing.
	 */
	private String mImageKey = "";
	private String mImageContent = "";
	
	private EditText mContentEdit;
	private Button mOKButton, mCancelButton;
	
	private MyProgressDialog mDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_content_edit);
		
		getIntentData();
		initTitle();
		initView();
		// Created after the views exist; each use in requestEditImageContent checks it for null
		// first.
		mDialog = new MyProgressDialog(this);
	}

	private void getIntentData() {
		mImageKey = getIntent().getStringExtra("IMAGE_KEY");
		mImageContent = getIntent().getStringExtra("IMAGE_CONTENT");
	}

	private void initTitle() {
		mBackLayout = (LinearLayout) findViewById(R.id.title_layout_back);
		mBackLayout.setOnClickListener(this);
		mMenuLayout = (LinearLayout) findViewById(R.id.title_layout_share);
		mMenuLayout.setVisibility(View.INVISIBLE);

		mTitleView = (TextView) findViewById(R.id.title_layout_title);
		mTitleView.setText("编辑照片描述");
	}
	
	private void initView() {
		mContentEdit = (EditText) findViewById(R.id.content_edit);
		// A null or blank description leaves the field empty, so the hint or empty state shows.
		if (StringUtils.isNotBlank(mImageContent)) {
			mContentEdit.setText(mImageContent);
		}
		
		mOKButton = (Button) findViewById(R.id.save_button);
		mOKButton.setOnClickListener(this);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The title back button and cancel behave like the back key: they show the dialog when the
		// text is not blank, and close the screen when it is.
		if (v.getId() == mBackLayout.getId()) {
			String newContent = mContentEdit.getText().toString();
			if (StringUtils.isNotBlank(newContent)) {
				showSaveDialog();
			} else {
				finish();
			}
		}else if (v.getId() == mOKButton.getId()) {
			// Save sends at once, with no dialog. Only the title back button, cancel and the back
			// key go through showSaveDialog.
			requestEditImageContent();
		}else if (v.getId() == mCancelButton.getId()) {
			String newContent = mContentEdit.getText().toString();
			if (StringUtils.isNotBlank(newContent)) {
				showSaveDialog();
			} else {
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// With text, back leaves through the exit dialog; with a blank field it closes the screen.
		String newContent = mContentEdit.getText().toString();
		if (StringUtils.isNotBlank(newContent)) {
			showSaveDialog();
		} else {
			super.onBackPressed();
		}
	}

	private void showSaveDialog() {
		// The first listener clears the stored draft and closes. The second stores the draft, then
		// sends it. The third closes and leaves the draft untouched.
		EditImageContentExitDialog exitDialog = new EditImageContentExitDialog(
				ImageContentEditActivity.this,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						SharedPreferencesUtils.getInstance(ImageContentEditActivity.this).storeUserEditImageContent("");
						finish();
					}
				},
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String content = mContentEdit.getText().toString();
						SharedPreferencesUtils.getInstance(ImageContentEditActivity.this).storeUserEditImageContent(content);						
						// After the draft is stored, the screen closes only if the reply has
						// status 0; otherwise the dialog's caller stays open.
						requestEditImageContent();
					}
				},
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		exitDialog.show();
	}
	
	private void requestEditImageContent() {
		// The progress dialog is shown before validation, so each early return below must dismiss
		// it.
		if (mDialog != null) {
			mDialog.show();
		}
		
		String content = mContentEdit.getText().toString();
		// Empty text is caught first. For "" the toast says the content can't be empty. For "   "
		// this check passes and the blank check below gives the "no spaces only" toast.
		if (StringUtils.isEmpty(content)) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Toast.makeText(ImageContentEditActivity.this, "内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		if (StringUtils.isBlank(content)) {
			if (mDialog != null) {
				mDialog.dismiss();
			}
			Toast.makeText(ImageContentEditActivity.this, "内容不能为空格", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String phone = SharedPreferencesUtils.getInstance(ImageContentEditActivity.this).restoreUserPhoneNumber();
		// The user key is never sent as a parameter; it only feeds the hash below.
		String token = SharedPreferencesUtils.getInstance(ImageContentEditActivity.this).restoreUserKey();
		
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		params.put("key", mImageKey);
		params.put("type", "setContentImage");
		params.put("content", content);
				
		// One time value goes both into the params and into the hashed string, so the two agree.
		long time = System.currentTimeMillis();
		params.put("time", time);
		
		params.put("version", Utils.getAppVersionCode(this));
		String sessionID = SharedPreferencesUtils.getInstance(ImageContentEditActivity.this).restoreUserSessionId();
		
		// For time 1000 the hashed string is "setContentImage", then the phone, then "1000", then
		// the key, all joined with no separators.
		String md5Token = MD5Utils.getMD5String("setContentImage" + phone + time + token);
		
		// The hash and the stored session id travel alongside the params on the POST.
		MiTuApplication.getHttpClient().post(ImageContentEditActivity.this, RestAPI.getAbsoluteUrl("ImageServlet.do"), md5Token, sessionID, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				MyLog.i(TAG, "requestEditImageContent[]>>>onSuccess[] >>> res = " + response.toString());
				if (mDialog != null) {
					mDialog.dismiss();
				}
				int state = response.optInt("status");
				// Here status 0 means success, and every other value is shown as a failure.
				if (state == 0) {
					Toast.makeText(ImageContentEditActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
					if (headers != null) {
						// Cookies from the reply are saved under the label "requestPostComment".
						HttpUtils.saveCookieFromHeaders(ImageContentEditActivity.this, "requestPostComment", headers);
					}
					Intent intent = new Intent();
					// The result holds the field's text as it is when the reply arrives.
					intent.putExtra("IMAGE_CONTENT_RESULT", mContentEdit.getText().toString());
					setResult(RESULT_OK, intent);
					finish();
				}else {
					// The screen stays open on a failed status, so the user can try again.
					Toast.makeText(ImageContentEditActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String res, Throwable error) {
				// The progress dialog is dismissed on HTTP failure as well, or it would stay on
				// screen.
				if (mDialog != null) {
					mDialog.dismiss();
				}
				Toast.makeText(ImageContentEditActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
			}
			
		});
		
	}
}
