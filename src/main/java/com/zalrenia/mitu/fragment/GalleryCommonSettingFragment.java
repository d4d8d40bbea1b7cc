/*
 * A settings page for one album. It lets the user edit the album's name and description and toggle
 * three medal flags, "uploadLess", "onlyManager" and "forward", each through its own POST to
 * AlbumServlet.do. Album data comes from the fragment arguments: first the bundle, then the JSON
 * string, whose values override the bundle's. initView fills the edit fields and check boxes from
 * that data. onClick then sends one request per control. Each response callback updates the stored
 * name and comment or the medal list, refreshes the session cookie and dismisses the shared
 * progress dialog.
 */
package com.zalrenia.mitu.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.data.bean.BeanUserInfoAlbum;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.StringUtils;
import com.zalrenia.mitu.widget.MyProgressDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment must be created through newInstance. It is its own click listener, and onClick
 * tells the post button, the reset button and the three check boxes apart by view id.
 */
public class GalleryCommonSettingFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "GalleryCommonSettingFragment";
    /**
     * Root view inflated in onCreateView; initView looks up every child view through it, so it
     * must be set first.
     */
    private View mView = null;
    /**
     * A single non-cancelable progress dialog shared by every request; only the HTTP callbacks
     * dismiss it.
     */
    private MyProgressDialog mDialog = null;

    private EditText mNameEdit, mCommentEdit;
    private CheckBox mRightUploadLessBox, mRightOnlyManagerBox, mRightForwardBox;
    private Button mPostButton;
    private Button updateButton;
    /**
     * Album identifier sent as "seqNo" in every request and passed to updateAlubmMedal for the
     * cached album.
     */
    private int mSeqNo;
    /**
     * Last name and comment known to the server. onClick compares the edit fields against them to
     * decide whether anything changed, and they are replaced only after a successful
     * setHeadComment reply.
     */
    private String mOldNameString, mOldCommentString;
    /**
     * Local medal names for this album. Failed medal requests reset each check box from whether
     * this list holds its name.
     */
    private List<String> mMedalList = new ArrayList<>();

    /**
     * Read from the fragment arguments in onCreateView, so each instance, and one the system
     * recreates, works on the album it was created for.
     */
    private String mJsonString;
    /**
     * Supplies seqNo, name and headComment, which initView reads before mJsonString, so JSON
     * values override these.
     */
    private Bundle mBundle;

    /**
     * Puts the page index, the title, jsonString and bundle into the arguments.
     */
    public static GalleryCommonSettingFragment newInstance(int pageIndex, String title, String jsonString, Bundle bundle) {
        Bundle args = new Bundle();
        args.putInt("pager_index", pageIndex);
        args.putString("pager_title", title);
        args.putString("json_string", jsonString);
        args.putBundle("album_bundle", bundle);
        GalleryCommonSettingFragment fragment = new GalleryCommonSettingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_common_setting, container, false);
        // getArguments() is non-null only when the fragment was built by newInstance; otherwise
        // these calls throw.
        mJsonString = getArguments().getString("json_string");
        mBundle = getArguments().getBundle("album_bundle");

        initView();

        // setCancelable(false) keeps the dialog up until a callback dismisses it, so the user
        // cannot start another request while one is pending.
        mDialog = new MyProgressDialog(getActivity());
        mDialog.setCancelable(false);

        return mView;
    }

    /**
     * Binds views and listeners, then loads album data in two passes (bundle, then JSON), then
     * checks the medal boxes. The boxes come last because both passes can add to mMedalList.
     */
    private void initView() {
        mNameEdit = (EditText) mView.findViewById(R.id.name_edit);
        mCommentEdit = (EditText) mView.findViewById(R.id.comment_edit);

        mPostButton = (Button) mView.findViewById(R.id.post_button);
        mPostButton.setOnClickListener(this);
        updateButton=(Button) mView.findViewById(R.id.reset);
        updateButton.setOnClickListener(this);

        mRightUploadLessBox = (CheckBox) mView.findViewById(R.id.right_box_uploadLess);
        mRightUploadLessBox.setOnClickListener(this);
        mRightOnlyManagerBox = (CheckBox) mView.findViewById(R.id.right_box_onlyManager);
        mRightOnlyManagerBox.setOnClickListener(this);
        mRightForwardBox = (CheckBox) mView.findViewById(R.id.right_box_forward);
        mRightForwardBox.setOnClickListener(this);

        // From the bundle, seqNo comes from getInt and name/comment from getString, which return
        // null when the keys are absent.
        if (mBundle != null) {
            mSeqNo = mBundle.getInt("seqNo");
            mOldNameString = mBundle.getString("name");
            mOldCommentString = mBundle.getString("headComment");
            MyLog.i(TAG, "get bundle[]>>seq no = " + mSeqNo + ", name = " + mOldNameString + ", comment = " + mOldCommentString);
            // Scans the cached albums for the one with this seqNo and takes its medal list. If
            // several match, the last one wins; if none match, the empty list stays.
            for (BeanUserInfoAlbum buia : UserInfoConfig.getInstance().getAlbum()) {
                if (buia.getSeqNo() == mSeqNo) {
                    mMedalList = buia.getMedal();
                }
            }
            mNameEdit.setText(mOldNameString);
            mCommentEdit.setText(mOldCommentString);
        }

        // When the JSON holds a seqNo, name or headComment, these replace the bundle values.
        // optInt and optString fill in 0 and "" for missing keys, so a JSON lacking them still
        // overwrites the bundle's.
        if (StringUtils.isNotEmpty(mJsonString)) {
            try {
                JSONObject dataJsonObject = new JSONObject(mJsonString);
                mSeqNo = dataJsonObject.optInt("seqNo");
                mOldNameString = dataJsonObject.optString("name");
                mOldCommentString = dataJsonObject.optString("headComment");
                MyLog.i(TAG, "get json string[]>>seq no = " + mSeqNo + ", name = " + mOldNameString + ", comment = " + mOldCommentString);
                JSONArray medalArray = dataJsonObject.optJSONArray("medal");
                // Medals from JSON are merged into the list instead of replacing it. For example,
                // a bundle list [forward] plus JSON ["forward","uploadLess"] gives [forward,
                // uploadLess]; the contains check skips the duplicate.
                if (medalArray != null && medalArray.length() > 0) {
                    for (int j = 0; j < medalArray.length(); j++) {
                        String medal = medalArray.getString(j);
                        if (!mMedalList.contains(medal)) {
                            mMedalList.add(medal);
                        }
                    }
                }
                mNameEdit.setText(mOldNameString);
                mCommentEdit.setText(mOldCommentString);
            } catch (JSONException e) {
                // A malformed JSON string is only logged. Fields already set from the bundle, or
                // by the keys parsed before the failure, stay as they are.
                e.printStackTrace();
            }

        }

        // Boxes are only ever checked here, never unchecked; a medal not in the list leaves the
        // box in its state from the layout.
        if (mMedalList.size() > 0) {
            if (mMedalList.contains("uploadLess")) {
                mRightUploadLessBox.setChecked(true);
            }

            if (mMedalList.contains("onlyManager")) {
                mRightOnlyManagerBox.setChecked(true);
            }

            if (mMedalList.contains("forward")) {
                mRightForwardBox.setChecked(true);
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mPostButton.getId()) {
            // The post button sends nothing, and shows no message, when both fields still equal
            // the last confirmed values. The blank checks run only when at least one field
            // changed, name first.
            if (!mNameEdit.getText().toString().equals(mOldNameString) || !mCommentEdit.getText().toString().equals(mOldCommentString)) {
                if (StringUtils.isBlank(mNameEdit.getText().toString())) {
                    Toast.makeText(getActivity(), "名称可不能填个空白哦～", Toast.LENGTH_SHORT).show();
                } else if (StringUtils.isBlank(mCommentEdit.getText().toString())) {
                    Toast.makeText(getActivity(), "说明还是填点什么嘛～", Toast.LENGTH_SHORT).show();
                } else {
                    if (mDialog != null) mDialog.show();
                    requestModifyNameAndComment(mNameEdit.getText().toString(), mCommentEdit.getText().toString());
                }
            }
        } else if (v.getId() == mRightUploadLessBox.getId()) {
            // A CheckBox flips its own checked state before this listener runs. Each request then
            // lets the server reply decide the final state, and on failure the box is reset from
            // mMedalList.
            if (mDialog != null) mDialog.show();
            requestModifyMedalUpload();
        } else if (v.getId() == mRightOnlyManagerBox.getId()) {
            if (mDialog != null) mDialog.show();
            requestModifyMedalManager();
        } else if (v.getId() == mRightForwardBox.getId()) {
            if (mDialog != null) mDialog.show();
            requestModifyShareForward();
        } else if(v.getId()==updateButton.getId()){
            // Unlike the other branches, this one sends its request without showing the dialog
            // first; the callbacks still call dismiss.
            requestUpdateAlbum();
        }
    }

    /**
     * Returns the last name confirmed by the server (or loaded at start), not what is currently
     * typed in the field.
     */
    public String getNewNameString() {
        return mOldNameString;
    }

    /**
     * Returns the last confirmed comment, matching getNewNameString.
     */
    public String getNewCommentString() {
        return mOldCommentString;
    }

    /**
     * Sends type setHeadComment with the new name, comment and seqNo. On status 1, the current
     * edit-field text becomes the confirmed pair, so a second post without edits is skipped by
     * onClick.
     */
    private void requestModifyNameAndComment(final String nameString, final String commentString) {
        String phone = SharedPreferencesUtils.getInstance(getActivity()).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(getActivity()).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("type", "setHeadComment");
        params.put("phone", phone);
        params.put("name", nameString);
        params.put("headComment", commentString);
        params.put("seqNo", mSeqNo);
        // The same millisecond time is sent as a parameter and mixed into the token, so both sides
        // see one value.
        long time = System.currentTimeMillis();
        params.put("time", time);

        String cookie = SharedPreferencesUtils.getInstance(getActivity()).restoreUserSessionId();
        // The token hashes type, phone, time and stored key in that order. With type
        // "setHeadComment", phone P, time 1234 and key K, the input is "setHeadComment" + P +
        // "1234" + K. Every request in this class builds its token the same way, with its own type
        // string.
        String token = MD5Utils.getMD5String("setHeadComment" + phone + time + key);
        MiTuApplication.getHttpClient().post(getActivity(), RestAPI.getAbsoluteUrl("AlbumServlet.do"), token, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "modify gallery onSuccess[]>>>> res = " + response.toString());
                int status = response.optInt("status");
                // Any status other than 1, including a missing status (optInt gives 0), is treated
                // as failure and leaves the confirmed strings unchanged.
                if (1 == status) {
                    Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
                    // Reads the edit fields at reply time, not the nameString/commentString that
                    // were sent, so text typed while the request was in flight becomes the
                    // confirmed value.
                    mOldNameString = mNameEdit.getText().toString();
                    mOldCommentString = mCommentEdit.getText().toString();
                    // The cookie is saved only on a successful status; failures keep the stored
                    // session id.
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(getActivity(), "requestModifyNameAndComment[]", headers);
                    }
                } else {
                    Toast.makeText(getActivity(), "修改失败了，再试试", Toast.LENGTH_SHORT).show();
                }
                if (mDialog != null) mDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Toast.makeText(getActivity(), "修改失败了，再试试", Toast.LENGTH_SHORT).show();
                if (mDialog != null) mDialog.dismiss();
            }
        });
    }
    /**
     * Sends type UpdateAlbum with only phone and seqNo. On success it changes no local state
     * beyond the cookie and only reports the result.
     */
    private void requestUpdateAlbum(){
        String phone = SharedPreferencesUtils.getInstance(getActivity()).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(getActivity()).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("type", "UpdateAlbum");
        params.put("phone", phone);
        params.put("seqNo", mSeqNo);
        long time = System.currentTimeMillis();
        params.put("time", time);

        String cookie = SharedPreferencesUtils.getInstance(getActivity()).restoreUserSessionId();
        // The type string in the token must match the "type" parameter, here "UpdateAlbum".
        String token = MD5Utils.getMD5String("UpdateAlbum" + phone + time + key);
        MiTuApplication.getHttpClient().post(getActivity(), RestAPI.getAbsoluteUrl("AlbumServlet.do"), token, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "modify gallery onSuccess[]>>>> res = " + response.toString()+"seqNO:"+mSeqNo);
                int status = response.optInt("status");
                if (1 == status) {
                    Toast.makeText(getActivity(), "已经修改成功", Toast.LENGTH_SHORT).show();
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(getActivity(), "UpdateAlbum[]", headers);
                    }
                } else {
                    Toast.makeText(getActivity(), "失败了，再试试", Toast.LENGTH_SHORT).show();
                }
                if (mDialog != null) mDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Toast.makeText(getActivity(), "失败了，再试试", Toast.LENGTH_SHORT).show();
                if (mDialog != null) mDialog.dismiss();
            }
        });


    }

    /**
     * Toggles the "uploadLess" medal. The request carries only the medal name, not the wanted
     * state, and the server's "msg" reply says which way it went.
     */
    private void requestModifyMedalUpload() {
        String phone = SharedPreferencesUtils.getInstance(getActivity()).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(getActivity()).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("type", "setMedalAlbum");
        params.put("phone", phone);
        params.put("name", "uploadLess");
        params.put("seqNo", mSeqNo);
        long time = System.currentTimeMillis();
        params.put("time", time);

        String cookie = SharedPreferencesUtils.getInstance(getActivity()).restoreUserSessionId();
        String token = MD5Utils.getMD5String("setMedalAlbum" + phone + time + key);
        MiTuApplication.getHttpClient().post(getActivity(), RestAPI.getAbsoluteUrl("AlbumServlet.do"), token, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "modify medal onSuccess[1] res = " + response.toString());
                int status = response.optInt("status");
                // With status 1, the box follows msg: "add" checks it and appends the name to
                // mMedalList, and "remove" unchecks it and drops it.
                if (status == 1) {
                    String msg = response.optString("msg");
                    if (msg.equals("add")) {
                        mRightUploadLessBox.setChecked(true);
                        mMedalList.add("uploadLess");
                    } else if (msg.equals("remove")) {
                        mRightUploadLessBox.setChecked(false);
                        mMedalList.remove("uploadLess");
                    } else {
                        // A success status with an unknown msg unchecks the box, whatever state
                        // the server holds, and leaves mMedalList unchanged.
                        mRightUploadLessBox.setChecked(false);
                        Toast.makeText(getActivity(), "修改失败了，再试试", Toast.LENGTH_SHORT).show();
                    }

                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(getActivity(), "requestModifyMedalUpload[]", headers);
                    }

                    // The new medal set is read from data.data and replaces the cached album
                    // medals, an empty array included. A missing "data" throws, which is caught
                    // after the box and list have already changed.
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        ArrayList<String> medalList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String medal = jsonArray.getString(i);
                            medalList.add(medal);
                        }
                        UserInfoConfig.getInstance().updateAlubmMedal(mSeqNo, medalList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // On an error status, the box goes back to what mMedalList says. For example,
                    // if the list lacks "uploadLess" and the click had checked the box, it becomes
                    // unchecked again.
                    mRightUploadLessBox.setChecked(mMedalList.contains("uploadLess"));
                    Toast.makeText(getActivity(), "修改失败了，再试试", Toast.LENGTH_SHORT).show();
                }
                if (mDialog != null) mDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // A transport failure restores the box the same way as an error status.
                mRightUploadLessBox.setChecked(mMedalList.contains("uploadLess"));
                Toast.makeText(getActivity(), "修改失败了，再试试", Toast.LENGTH_SHORT).show();
                if (mDialog != null) mDialog.dismiss();
            }
        });
    }

    /**
     * Same flow as requestModifyMedalUpload, with the medal name "onlyManager" and its own check
     * box.
     */
    private void requestModifyMedalManager() {
        String phone = SharedPreferencesUtils.getInstance(getActivity()).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(getActivity()).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("type", "setMedalAlbum");
        params.put("phone", phone);
        params.put("name", "onlyManager");
        params.put("seqNo", mSeqNo);
        long time = System.currentTimeMillis();
        params.put("time", time);

        String cookie = SharedPreferencesUtils.getInstance(getActivity()).restoreUserSessionId();
        String token = MD5Utils.getMD5String("setMedalAlbum" + phone + time + key);
        MiTuApplication.getHttpClient().post(getActivity(), RestAPI.getAbsoluteUrl("AlbumServlet.do"), token, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "modify medal onSuccess[2] res = " + response.toString());
                int status = response.optInt("status");
                // msg "add" or "remove" sets the box and the local list. Any other msg unchecks
                // the box and shows the failure toast, yet the cookie and the cached medals are
                // still updated below.
                if (status == 1) {
                    String msg = response.optString("msg");
                    if (msg.equals("add")) {
                        mRightOnlyManagerBox.setChecked(true);
                        mMedalList.add("onlyManager");
                    } else if (msg.equals("remove")) {
                        mRightOnlyManagerBox.setChecked(false);
                        mMedalList.remove("onlyManager");
                    } else {
                        mRightOnlyManagerBox.setChecked(false);
                        Toast.makeText(getActivity(), "修改失败了，再试试", Toast.LENGTH_SHORT).show();
                    }
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(getActivity(), "requestModifyMedalManager[]", headers);
                    }

                    // Replaces the cached medals for this seqNo with the server's list, even an
                    // empty one.
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        ArrayList<String> medalList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String medal = jsonArray.getString(i);
                            medalList.add(medal);
                        }
                        UserInfoConfig.getInstance().updateAlubmMedal(mSeqNo, medalList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Restores the box from mMedalList when the status is not 1, undoing the
                    // toggle the click made.
                    mRightOnlyManagerBox.setChecked(mMedalList.contains("onlyManager"));
                    Toast.makeText(getActivity(), "修改失败了，再试试", Toast.LENGTH_SHORT).show();
                }
                if (mDialog != null) mDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // Network or HTTP failure: the same restore, then the dialog is dismissed.
                mRightOnlyManagerBox.setChecked(mMedalList.contains("onlyManager"));
                Toast.makeText(getActivity(), "修改失败了，再试试", Toast.LENGTH_SHORT).show();
                if (mDialog != null) mDialog.dismiss();
            }
        });
    }

    /**
     * Same flow again, for the medal name "forward" and mRightForwardBox.
     */
    private void requestModifyShareForward() {
        String phone = SharedPreferencesUtils.getInstance(getActivity()).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(getActivity()).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("type", "setMedalAlbum");
        params.put("phone", phone);
        params.put("name", "forward");
        params.put("seqNo", mSeqNo);
        long time = System.currentTimeMillis();
        params.put("time", time);

        String cookie = SharedPreferencesUtils.getInstance(getActivity()).restoreUserSessionId();
        String token = MD5Utils.getMD5String("setMedalAlbum" + phone + time + key);
        MiTuApplication.getHttpClient().post(getActivity(), RestAPI.getAbsoluteUrl("AlbumServlet.do"), token, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "modify medal onSuccess[2] res = " + response.toString());
                int status = response.optInt("status");
                // Only status 1 leads to the msg handling and the cache update; every other status
                // resets the box from mMedalList.
                if (status == 1) {
                    String msg = response.optString("msg");
                    if (msg.equals("add")) {
                        mRightForwardBox.setChecked(true);
                        mMedalList.add("forward");
                    } else if (msg.equals("remove")) {
                        mRightForwardBox.setChecked(false);
                        mMedalList.remove("forward");
                    } else {
                        mRightForwardBox.setChecked(false);
                        Toast.makeText(getActivity(), "修改失败了，再试试", Toast.LENGTH_SHORT).show();
                    }
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(getActivity(), "requestModifyShareForward[]", headers);
                    }

                    // Replaces the cached medals for this seqNo with the server's list, even an
                    // empty one.
                    try {
                        JSONObject jsonObject = response.getJSONObject("data");
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        ArrayList<String> medalList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String medal = jsonArray.getString(i);
                            medalList.add(medal);
                        }
                        UserInfoConfig.getInstance().updateAlubmMedal(mSeqNo, medalList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    mRightForwardBox.setChecked(mMedalList.contains("forward"));
                    Toast.makeText(getActivity(), "修改失败了，再试试", Toast.LENGTH_SHORT).show();
                }
                if (mDialog != null) mDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                // Restores the forward box from the local list after a failed request, so the box
                // matches the last state the server reported.
                mRightForwardBox.setChecked(mMedalList.contains("forward"));
                Toast.makeText(getActivity(), "修改失败了，再试试", Toast.LENGTH_SHORT).show();
                if (mDialog != null) mDialog.dismiss();
            }
        });
    }

}
