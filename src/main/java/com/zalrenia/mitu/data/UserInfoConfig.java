/*
 * Holds the current user's profile in one shared instance. updateUserInfo empties the cached
 * lists, turns the server JSON into a BeanUserInfo, copies its albums and medals, reloads the
 * friend list from preferences, and then filters albums into a self list using the stored phone
 * number. The getters return the live lists rather than copies, so callers see later updates and
 * clears. updateAlubmMedal edits a cached album in place, found by sequence number.
 */
package com.zalrenia.mitu.data;

import android.content.Context;

import com.zalrenia.mitu.commons.Constant;
import com.zalrenia.mitu.data.bean.BeanUserInfo;
import com.zalrenia.mitu.data.bean.BeanUserInfoAlbum;
import com.zalrenia.mitu.utils.FastJsonTools;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserInfoConfig {

    private static final String TAG = "UserInfoConfig";

    private List<BeanUserInfoAlbum> mBeanUserInfoAlbumList;
    private List<BeanUserInfoAlbum> mSelfBeanUserInfoAlbumList;
    private List<String> mMedalList;
    private List<String> mFriendList;
    private List<String>  mituF;
    private BeanUserInfo mBeanUserInfo;

    private static volatile UserInfoConfig mInstance = null;

    /**
     * Double-checked locking: the volatile field makes other threads see a fully built instance.
     */
    public static UserInfoConfig getInstance() {
        if (mInstance == null) {
            synchronized (UserInfoConfig.class) {
                if (mInstance == null) {
                    mInstance = new UserInfoConfig();
                }
            }
        }
        return mInstance;
    }

    public UserInfoConfig() {
        mBeanUserInfoAlbumList = new ArrayList<>();
        mSelfBeanUserInfoAlbumList = new ArrayList<>();
        mMedalList = new ArrayList<>();
        mFriendList = new ArrayList<>();
        mBeanUserInfo = new BeanUserInfo();

        mituF = new ArrayList<>();
    }

    public void updateUserInfo(JSONObject dataJSONObject, Context context) {
        // Albums are appended with addAll rather than replaced, so without this clear the entries
        // from an earlier call would pile up.
        clearUserConfig();

        String phone = SharedPreferencesUtils.getInstance(context).restoreUserPhoneNumber();
        mBeanUserInfo = FastJsonTools.deserialize(dataJSONObject.toString(), BeanUserInfo.class);

        mBeanUserInfoAlbumList.addAll(mBeanUserInfo.getAlbumList());
        mMedalList = mBeanUserInfo.getMedal();
        mFriendList = SharedPreferencesUtils.getInstance(context).restoreFriendList();

        // With no stored phone number, the self list stays empty. Example: if the stored phone is
        // A, an album of phone B with medals [uploadLess] is skipped, while an album of B with
        // [forward] is kept.
        if (StringUtils.isNotEmpty(phone)) {
            // Albums of other users marked "uploadLess" are not visible as own albums
            for (BeanUserInfoAlbum beanUserInfoAlbum : mBeanUserInfoAlbumList) {
                if (beanUserInfoAlbum.getPhone().equals(phone) || !beanUserInfoAlbum.getMedal().contains(Constant.RIGHT_NAME_UPLOAD_LESS)) {
                    mSelfBeanUserInfoAlbumList.add(beanUserInfoAlbum);
                }
            }
        }
    }

    public BeanUserInfo getBeanUserInfo() {
        return mBeanUserInfo;
    }

    public List<BeanUserInfoAlbum> getAlbum() {
        return mBeanUserInfoAlbumList;
    }

    public List<BeanUserInfoAlbum> getSelfAlbum() {
        return mSelfBeanUserInfoAlbumList;
    }

    public List<String> getMedalList() {
        return mMedalList;
    }

    public List<String> getFriendList() {
        return mFriendList;
    }

    public List<String> getMituF() {
        return mituF;
    }

    private void clearUserConfig() {
        mBeanUserInfoAlbumList.clear();
        mSelfBeanUserInfoAlbumList.clear();
        mMedalList.clear();
        mFriendList.clear();
    }

    public void updateAlubmMedal(int mSeqNo, ArrayList<String> list) {
        // Only the first album whose seqNo matches gets the new medal list; if none matches,
        // nothing changes.
        for (int i=0; i< mBeanUserInfoAlbumList.size(); i++) {
            if (mBeanUserInfoAlbumList.get(i).getSeqNo() == mSeqNo) {
                mBeanUserInfoAlbumList.get(i).setMedal(list);
                break;
            }
        }

    }
}
