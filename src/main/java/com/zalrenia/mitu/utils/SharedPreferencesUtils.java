/*
 * Persists user account strings, contact lists, an upload flag and an update time as keys in one
 * private SharedPreferences file. It also mirrors the two upload maps held statically in
 * MiTuApplication to properties files in the external storage root. One process-wide instance,
 * made by getInstance, keeps the Context it was first given. Each store or set method writes one
 * key and returns commit's result, and each restore or get method reads that key back with a fixed
 * default. The get*FileInfo methods rebuild a static map from its file, and the set*FileInfo
 * methods overwrite the file from the current map.
 */
package com.zalrenia.mitu.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.zalrenia.mitu.MiTuApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SharedPreferencesUtils {

	/**
	 * Context from the first getInstance call; contexts passed on later calls are not stored.
	 */
	private Context mContext;

	private static final String KEY_USER_KEY = "user_key";
	private static final String KEY_USER_PHONE_NUMBER = "user_phone_number";
	private static final String KEY_USER_INFO = "user_info";
	private static final String KEY_USER_FOLLOW_IMAGE_DATA = "user_follow_image_data";
	private static final String KEY_USER_SESSION_ID = "user_session_id";
	private static final String KEY_USER_EDIT_IMAGE_CONTENT = "user_edit_image_content";
	/**
	 * Name of the preferences file every key below lives in; it is a file name, used apart from
	 * the KEY_USER_INFO key with the same text.
	 */
	private static final String SAVE_FILE_NAME = "user_info";
	private static final String UPDATE_TIME = "update_time";
	private static final String PHONELIST = "PhoneList";
	private static final String UPLOAD_FLAG = "upload_flag";

	private static final String FRIENDLIST = "FriendList";
	private static SharedPreferencesUtils mInstance;

	private SharedPreferencesUtils(Context context) {
		mContext = context;
	}

	/**
	 * Builds the instance only while mInstance is null; the second null check inside the class
	 * lock stops two racing threads from each building one.
	 */
	public static SharedPreferencesUtils getInstance(Context context) {
		if (mInstance == null) {
			synchronized (SharedPreferencesUtils.class) {
				if (mInstance == null) {
					mInstance = new SharedPreferencesUtils(context);
				}
			}
		}

		return mInstance;
	}

	public boolean storeUserKey(String userKey) {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_USER_KEY, userKey);
		// commit writes to disk before returning and yields false if the write failed; the other
		// store methods return its result the same way.
		return editor.commit();
	}

	public boolean storeUserPhoneNumber(String phoneNumber) {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_USER_PHONE_NUMBER, phoneNumber);
		return editor.commit();
	}

	public boolean storePhoneList(String listString) {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(PHONELIST, listString);
		return editor.commit();
	}

	public String restorePhoneList() {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		// When no list was stored, this returns the literal "MD5" rather than an empty string.
		return preference.getString(PHONELIST, "MD5");
	}

	public boolean storeFriendList(String listString) {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(FRIENDLIST, listString);
		return editor.commit();
	}

	public ArrayList<String> restoreFriendList() {
		ArrayList<String> list = new ArrayList<>();
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		// With nothing stored, splitting "" gives one empty string, so the list holds a single ""
		// rather than being empty. Trailing empty parts are dropped: "a,b," gives [a, b].
		String[] friends = preference.getString(FRIENDLIST, "").split(",");
		for (int i = 0; i < friends.length; i++) {
			list.add(friends[i]);
		}
		return list;
	}

	public String restoreUserKey() {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		return preference.getString(KEY_USER_KEY, "");
	}

	public String restoreUserPhoneNumber() {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		return preference.getString(KEY_USER_PHONE_NUMBER, "");
	}

	public boolean storeUserInfo(String info) {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_USER_INFO, info);
		return editor.commit();
	}

	public String restoreUserInfo() {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		return preference.getString(KEY_USER_INFO, "");
	}

	public boolean storeUpdateTime() {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		// Stores the current wall-clock time in milliseconds; callers cannot pass their own time.
		editor.putLong(UPDATE_TIME, System.currentTimeMillis());
		return editor.commit();
	}

	public long restoreUpdateTime() {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		// A time that was never stored reads back as the current time, so callers cannot tell it
		// apart from a fresh update.
		return preference.getLong(UPDATE_TIME, System.currentTimeMillis());
	}

	public boolean storeUserFollowImageData(String data) {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_USER_FOLLOW_IMAGE_DATA, data);
		return editor.commit();
	}

	public String restoreUserFollowImageData() {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		return preference.getString(KEY_USER_FOLLOW_IMAGE_DATA, "");
	}

	public boolean storeUserSessionId(String sessionId) {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_USER_SESSION_ID, sessionId);
		return editor.commit();
	}

	public String restoreUserSessionId() {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		return preference.getString(KEY_USER_SESSION_ID, "");
	}

	public boolean getUploadFlag() {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		// Reads false until setUploadFlag has stored a value.
		return preference.getBoolean(UPLOAD_FLAG, false);
	}

	public boolean setUploadFlag(boolean flag) {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putBoolean(UPLOAD_FLAG, flag);
		return editor.commit();
	}

	public boolean storeUserEditImageContent(String content) {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_USER_EDIT_IMAGE_CONTENT, content);
		return editor.commit();
	}

	public String restoreUserEditImageContent() {
		SharedPreferences preference = mContext.getSharedPreferences(SAVE_FILE_NAME, Context.MODE_PRIVATE);
		return preference.getString(KEY_USER_EDIT_IMAGE_CONTENT, "");
	}

	/**
	 * Saves MiTuApplication.uploadingFile to mitu_uploading.properties. Any exception, including a
	 * null map or unwritable storage, is caught and silently dropped.
	 */
	public void setFileInfo() {
		String pKey = "";
		try {
			File picDir = Environment.getExternalStorageDirectory();
			File f = new File(picDir, "mitu_uploading.properties");
			Properties pps = new Properties();
			// Opening the stream truncates any existing file before the map is copied, so the file
			// ends up holding the current map and nothing else.
			OutputStream out = new FileOutputStream(f);
			for (Map.Entry<String, String> entry : MiTuApplication.uploadingFile
					.entrySet()) {
				pKey = entry.getKey();
				String pValue = entry.getValue();
				pps.setProperty(pKey, pValue);
			}
			// Properties.store writes the "Update" header and a date line, then one key=value line
			// per entry.
			pps.store(out, "Update");
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces MiTuApplication.uploadingFile with the contents of mitu_uploading.properties, or
	 * with an empty map after creating an empty file when none exists.
	 */
	public void getFileInfo() {
		File picDir = Environment.getExternalStorageDirectory();
		try {
			File f = new File(picDir, "mitu_uploading.properties");
			// 判断文件是否存在
			if (f.exists()) {
				// The map is replaced before the file is read, so if loading throws, the map is
				// left new and empty.
				MiTuApplication.uploadingFile = new HashMap<String, String>();
				Properties pps = new Properties();
				InputStream in = new BufferedInputStream(new FileInputStream(f));
				pps.load(in);
				in.close();
				Enumeration<?> en = pps.propertyNames();

				while (en.hasMoreElements()) {
					// The cast holds because Properties.load only stores String keys.
					String strKey = (String) en.nextElement();
					String strValue = pps.getProperty(strKey);
					MiTuApplication.uploadingFile.put(strKey, strValue);
				}
			} else {
				f.createNewFile();
				MiTuApplication.uploadingFile = new HashMap<String, String>();
				MyLog.i("创建新文件:" + f.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Logs the map whether loading succeeded or not.
		MyLog.i("上传文件信息:" + MiTuApplication.uploadingFile.toString());
	}

	/**
	 * Same as setFileInfo, but writes MiTuApplication.uploadFile to mitu_uploaded.properties.
	 */
	public void setUpladedFileInfo() {
		String pKey = "";
		try {
			File picDir = Environment.getExternalStorageDirectory();
			File f = new File(picDir, "mitu_uploaded.properties");
			Properties pps = new Properties();
			OutputStream out = new FileOutputStream(f);
			for (Map.Entry<String, String> entry : MiTuApplication.uploadFile
					.entrySet()) {
				pKey = entry.getKey();
				String pValue = entry.getValue();
				pps.setProperty(pKey, pValue);
			}
			// The header names the key visited last in the loop, which is empty when the map is
			// empty.
			pps.store(out, "Update " + pKey + " name");
			out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Mirrors getFileInfo for MiTuApplication.uploadFile and mitu_uploaded.properties, creating
	 * the file and an empty map when the file is missing.
	 */
	public void getUpladedFileInfo() {
		File picDir = Environment.getExternalStorageDirectory();
		try {
			File f = new File(picDir, "mitu_uploaded.properties");
			// 判断文件是否存在
			if (f.exists()) {
				MiTuApplication.uploadFile = new HashMap<String, String>();
				Properties pps = new Properties();
				InputStream in = new BufferedInputStream(new FileInputStream(f));
				pps.load(in);
				in.close();
				Enumeration<?> en = pps.propertyNames();
				while (en.hasMoreElements()) {
					String strKey = (String) en.nextElement();
					String strValue = pps.getProperty(strKey);
					MiTuApplication.uploadFile.put(strKey, strValue);
				}
			} else {
				f.createNewFile();
				MiTuApplication.uploadFile = new HashMap<String, String>();
				MyLog.i("创建新文件:" + f.getAbsolutePath());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		MyLog.i("已上传文件信息:" + MiTuApplication.uploadFile.toString());
	}
}
