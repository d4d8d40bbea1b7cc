/*
 * Lets the user choose which of their own albums an image belongs to and saves that choice on the
 * server. Intent extras supply the image key and the image's current album seq nos. After the
 * views are built, a zero-delay post loads the user's albums from UserInfoConfig, marks the ones
 * that already hold the image, and hands them to the adapter. Confirming reads the checked albums
 * back from the adapter and posts them as a comma-joined seqNo string. On status 1 it returns them
 * as a string array with RESULT_OK and finishes.
 */
package com.zalrenia.mitu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.badoo.mobile.util.WeakHandler;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.adapter.SetImageFromAdapter;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.data.bean.BeanSetImageFromGallery;
import com.zalrenia.mitu.data.bean.BeanUserInfoAlbum;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.StringUtils;
import com.zalrenia.mitu.utils.Utils;
import com.zalrenia.mitu.widget.MyProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 为图片选择所属相册
 */
public class SetImageFromActivity extends BaseActivity implements
        View.OnClickListener {

    private static final String TAG = "SetImageFromActivity";

    private LinearLayout mBackLayout;

    private Button mSetOkButton;
    private Button mSetCancelButton;

    /**
     * Starts empty and is replaced by the list from UserInfoConfig in getUserGallery.
     */
    private List<BeanUserInfoAlbum> mSelfBeanUserInfoAlbumList = new ArrayList<BeanUserInfoAlbum>();

    private ListView mGalleryListView = null;
    private SetImageFromAdapter mAdapter = null;
    private MyProgressDialog mDialog = null;
    /**
     * Both fields are overwritten from intent extras in getIntentData before any other method
     * reads them.
     */
    private String gallerySeqNos = "";
    private String imageKey = "";

    /**
     * Runs the deferred album load; onDestroy clears its callbacks so the post cannot run after
     * the activity is destroyed.
     */
    WeakHandler weakHandler = new WeakHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_image_from);

        // Order matters: the intent data must be read and initView must create mAdapter and
        // mDialog before the posted runnable uses them.
        getIntentData();
        initTitle();
        initView();

        // A zero delay still defers the load until after onCreate returns, to a later turn of the
        // main looper.
        weakHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                getUserGallery();
                mDialog.dismiss();
            }
        }, 0);

    }

    private void getIntentData() {
        Intent mIntent = getIntent();
        // Read by userAlbumToGallery to decide which albums start checked.
        gallerySeqNos = mIntent.getStringExtra("IMAGE_GALLERY_SEQ_NO");
        // Sent as the key parameter of the request to identify the image; it is not the user key
        // used in the signature.
        imageKey = mIntent.getStringExtra("IMAGE_KEY");
        MyLog.i(TAG, "getIntentData[]>>>>>seq no = " + gallerySeqNos);
        MyLog.i(TAG, "getIntentData[]>>>>>KEY = " + imageKey);

    }

    private void initTitle() {
        // Hides the title bar's share control and routes the back area to onClick.
        findViewById(R.id.title_layout_share).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title_layout_title)).setText(getResources()
                .getString(R.string.set_image_from_gallery_title));
        mBackLayout = (LinearLayout) findViewById(R.id.title_layout_back);
        mBackLayout.setOnClickListener(this);
    }

    private void initView() {
        mGalleryListView = (ListView) findViewById(R.id.gallery_list_view);
        mSetOkButton = (Button) findViewById(R.id.set_ok);
        mSetOkButton.setOnClickListener(this);

        mSetCancelButton = (Button) findViewById(R.id.set_cancel);
        mSetCancelButton.setOnClickListener(this);

        mDialog = new MyProgressDialog(this);
        mAdapter = new SetImageFromAdapter(this);
        mGalleryListView.setAdapter(mAdapter);
    }

    private void getUserGallery() {
        // The adapter receives converted entries; the album list itself stays in the field.
        mSelfBeanUserInfoAlbumList = UserInfoConfig.getInstance().getSelfAlbum();
        mAdapter.setUserInfoAlumData(userAlbumToGallery(mSelfBeanUserInfoAlbumList));
    }

    /**
     * Builds one adapter entry per album, in album order, carrying seq no, name, head image and
     * phone, plus a checked flag set when the album's seq no is among gallerySeqNos. For example,
     * with "[2, 5]" and albums 1, 2 and 3, only album 2 starts checked.
     */
    private List<BeanSetImageFromGallery> userAlbumToGallery(
            List<BeanUserInfoAlbum> albumList) {
        List<BeanSetImageFromGallery> galleryList = new ArrayList<BeanSetImageFromGallery>();

        // Expects the seq nos as a bracketed list such as "[2, 5]". Stripping spaces and brackets
        // gives "2,5", which splits into {"2", "5"}. Every piece must parse as an int, or parseInt
        // throws; an image in no album ("[]") gives no piece at all.
        String joinedSeqNos = gallerySeqNos.replace(" ", "").replace("[", "").replace("]", "");
        // Splitting an empty string would give one empty piece, which parseInt rejects, so the
        // empty case becomes an empty array instead.
        String[] seqNo = joinedSeqNos.isEmpty() ? new String[0] : joinedSeqNos.split(",");

        for (BeanUserInfoAlbum album : albumList) {
            boolean matched = false;
            // No early exit; matched only records whether any passed seq no matches this album.
            for (int i = 0; i < seqNo.length; i++) {
                if (Integer.parseInt(seqNo[i]) == album.getSeqNo()) {
                    matched = true;
                }
            }
            // matched becomes the checked state the adapter starts with.
            BeanSetImageFromGallery gallery = new BeanSetImageFromGallery(album.getSeqNo(),
                    album.getName(), album.getHeadimage(),
                    album.getPhone(), matched);
            galleryList.add(gallery);
        }

        return galleryList;
    }

    /**
     * @Title: getCheckedGallery
     * @Description: 获取被选中的相册
     * @return String
     */
    private String getCheckedGallery() {
        // Joins the checked albums' seq nos with commas, in adapter order. With nothing checked it
        // returns the empty string, which requestSetImageAlbum treats as no selection.
        String result = "";
        String[] checkGallerySeqNo;
        List<BeanSetImageFromGallery> mCheckedGalleryList = mAdapter.getCheckedGallery();
        int checkedSize = mCheckedGalleryList.size();
        if (checkedSize > 0) {
            checkGallerySeqNo = new String[checkedSize];
            for (int i = 0; i < checkedSize; i++) {
                BeanSetImageFromGallery gallery = mCheckedGalleryList.get(i);
                checkGallerySeqNo[i] = String.valueOf(gallery.getSeqNo());
                result += "," + checkGallerySeqNo[i];
            }
            Arrays.toString(checkGallerySeqNo).lastIndexOf("]");
            // Each seq no was appended with a leading comma, so checked albums 2 and 5 build
            // ",2,5", and dropping the first character gives "2,5".
            result = result.substring(1);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Gives the same checked albums as getCheckedGallery but as a string array, such as {"2",
     * "5"}; it returns null rather than an empty array when nothing is checked.
     */
    private String[] getCheckedGalleryStrings() {
        List<BeanSetImageFromGallery> mCheckedGalleryList;
        mCheckedGalleryList = mAdapter.getCheckedGallery();
        int checkedSize = mCheckedGalleryList.size();
        String[] checkGallerySeqNo;
        if (checkedSize > 0) {
            checkGallerySeqNo = new String[checkedSize];

            for (int i = 0; i < checkedSize; i++) {
                BeanSetImageFromGallery gallery = mCheckedGalleryList.get(i);
                checkGallerySeqNo[i] = String.valueOf(gallery.getSeqNo());
            }
        } else {
            checkGallerySeqNo = null;
        }
        return checkGallerySeqNo;
    }

    private void requestSetImageAlbum() {
        // The dialog is shown before the selection is validated, so every exit path below
        // dismisses it.
        if (mDialog != null)
            mDialog.show();
        String checkedGallery = getCheckedGallery();
        MyLog.i(TAG, "requestSetImageAlbum>>>>>checked gallery = " + checkedGallery);
        // An empty string means no album is checked, and no request is sent.
        if (StringUtils.isEmpty(checkedGallery)) {
            if (mDialog != null)
                mDialog.dismiss();
            Toast.makeText(this, "还没有选择相册", Toast.LENGTH_SHORT).show();
        } else {
            String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
            // The stored user key only goes into the authorization hash and is not itself a
            // parameter; the key parameter carries imageKey.
            String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
            RequestParams params = new RequestParams();
            params.put("phone", phone);
            params.put("seqNo", checkedGallery);
            params.put("key", imageKey);
            params.put("type", "setImageAlbum");
            // The same time value is used for both the time parameter and the authorization hash.
            long time = System.currentTimeMillis();
            params.put("time", time);
            params.put("version", Utils.getAppVersionCode(this));
            String cookie = SharedPreferencesUtils.getInstance(this)
                    .restoreUserSessionId();
            // Authorization is the MD5 of the request type, phone, time and user key, concatenated
            // with no separators.
            String authorization = MD5Utils.getMD5String("setImageAlbum" + phone
                    + time + key);
            // The stored session id is passed as the cookie, alongside the authorization string.
            MiTuApplication.getHttpClient().post(this,
                    RestAPI.getAbsoluteUrl("ImageServlet.do"), authorization,
                    cookie, params, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                            MyLog.i(TAG, "requestSetImageAlbum[]>>>onSuccess[] >>> res = " + res.toString());
                            if (mDialog != null)
                                mDialog.dismiss();
                            // status 为 1 表示设置成功
                            if (res.optInt("status") == 1) {
                                Toast.makeText(SetImageFromActivity.this,
                                        "设置成功", Toast.LENGTH_SHORT).show();
                                Intent mIntent = new Intent();
                                // Rebuilt from the adapter's current checks rather than from the
                                // string that was sent.
                                mIntent.putExtra("GALLERY_STRING_ARRAY", getCheckedGalleryStrings());

                                setResult(RESULT_OK, mIntent);
                                // finish only schedules teardown, so the cookie save below still
                                // runs.
                                finish();
                                // 更新Cookie
                                if (headers != null) {
                                    // Cookies from the response headers are saved only on a
                                    // successful status.
                                    HttpUtils.saveCookieFromHeaders(
                                            SetImageFromActivity.this,
                                            "setImageAlbum", headers);
                                }
                            } else {
                                Toast.makeText(SetImageFromActivity.this,
                                        "失败啦", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            // On a network or HTTP failure it dismisses the dialog and shows a
                            // toast, and the activity stays open.
                            if (mDialog != null)
                                mDialog.dismiss();
                            Toast.makeText(SetImageFromActivity.this,
                                    "网络有问题，设置失败啦", Toast.LENGTH_SHORT).show();
                        }

                    });
        }
    }

    @Override
    public void onClick(View v) {
        // Back and cancel both finish without setting a result, so the caller gets
        // RESULT_CANCELED.
        if (v.getId() == mBackLayout.getId()) {
            finish();
        } else if (v.getId() == mSetOkButton.getId()) {
            requestSetImageAlbum();
        } else if (v.getId() == mSetCancelButton.getId()) {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDialog = null;
        // Drops the pending zero-delay load if the activity is destroyed before it runs.
        weakHandler.removeCallbacksAndMessages(null);
    }

}
