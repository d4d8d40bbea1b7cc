/*
 * Lets the user browse device photos grouped by media store bucket, select some, and upload the
 * selection one photo at a time. On start an async task loads the buckets into the spinner. The
 * chosen bucket restarts a cursor loader whose rows fill the grid behind an optional camera tile,
 * and selection changes arrive as EventBus events that update checkmarks and the post button
 * counter. Tapping post sizes a progress dialog and starts a loop: fetch an upload token from the
 * app's REST API, multipart-post the last selected photo with it, drop that photo from the
 * selection on a JSON reply, and fetch the next token until none remain. The last chosen bucket id
 * is kept in default shared preferences across launches.
 */
package com.zalrenia.mitu.photup.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.badoo.mobile.util.WeakHandler;
import com.commonsware.cwac.merge.MergeAdapter;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.activity.BaseActivity;
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.photup.MediaStoreCursorHelper;
import com.zalrenia.mitu.photup.PhotoUploadController;
import com.zalrenia.mitu.photup.adpaters.CameraBaseAdapter;
import com.zalrenia.mitu.photup.adpaters.UsersPhotosCursorAdapter;
import com.zalrenia.mitu.photup.events.PhotoSelectionAddedEvent;
import com.zalrenia.mitu.photup.events.PhotoSelectionRemovedEvent;
import com.zalrenia.mitu.photup.model.MediaStoreBucket;
import com.zalrenia.mitu.photup.model.PhotoUpload;
import com.zalrenia.mitu.photup.tasks.MediaStoreBucketsAsyncTask;
import com.zalrenia.mitu.photup.util.PhotupCursorLoader;
import com.zalrenia.mitu.photup.util.Utils;
import com.zalrenia.mitu.photup.views.PhotoItemLayout;
import com.zalrenia.mitu.recorder.UserVideoActivity;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.widget.UploadProgressDialog;
import com.qiniu.android.http.CancellationHandler;
import com.qiniu.android.http.CompletionHandler;
import com.qiniu.android.http.HttpManager;
import com.qiniu.android.http.PostArgs;
import com.qiniu.android.http.ProgressHandler;
import com.qiniu.android.http.ResponseInfo;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Acts as its own grid click, spinner, loader, bucket-result, scan-complete and button listener,
 * so every callback below runs on this one instance and shares its fields.
 */
public class UserPhotosActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, MediaStoreBucketsAsyncTask.MediaStoreBucketsResultListener,
        AdapterView.OnItemSelectedListener, MediaScannerConnection.OnScanCompletedListener, View.OnClickListener
{


    private static final String TAG = "UserPhotosActivity";

    /**
     * Extra read in onCreate into mSeqNo, forwarded to the video screen and sent as x:seqNo with
     * every uploaded photo.
     */
    public static final String INTENT_DATA_SEQ_NO = "data_seq_no";
    /**
     * Bundle key for the loader arguments; when present the query is narrowed to one bucket, when
     * absent all photos are loaded.
     */
    static final String LOADER_PHOTOS_BUCKETS_PARAM = "bucket_id";
    static final int RESULT_CAMERA = 101;
    static final int LOADER_USER_PHOTOS_EXTERNAL = 1;
    /**
     * Key under which onSaveInstanceState stores the pending camera file path.
     */
    static final String SAVE_PHOTO_URI = "camera_photo_uri";

    private Button mPostButton;

    /**
     * Grid adapter that chains the camera tile, when the device has a camera, ahead of the photo
     * cursor adapter, so photo cells start one position later in that case.
     */
    private MergeAdapter mAdapter;
    private LinearLayout mBackLayout;
    private UsersPhotosCursorAdapter mPhotoAdapter;
    private ArrayAdapter<MediaStoreBucket> mBucketAdapter;
    /**
     * Backing list of mBucketAdapter, changed in place by onBucketsLoaded so the adapter keeps
     * seeing the same list object.
     */
    private final ArrayList<MediaStoreBucket> mBuckets = new ArrayList<MediaStoreBucket>();
    private GridView mPhotoGrid;

    private PhotoUploadController mPhotoSelectionController;
    private Spinner mBucketSpinner;
    private SharedPreferences mPrefs;
    /**
     * Set by takePhoto; while it is non-null further capture requests are ignored.
     */
    private File mPhotoFile;

    /**
     * Stays 0 when the launching intent carries no sequence extra.
     */
    private int mSeqNo = 0;
    /**
     * Null until the post button is pressed and recreated on each press; the token and upload
     * callbacks assume it has been created.
     */
    private UploadProgressDialog mProgressDialog = null;
    /**
     * Created in onCreate on the UI thread, so progress updates and the delayed next steps posted
     * to it run there.
     */
    private WeakHandler mWeakHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_photos);
        mSeqNo = getIntent().getIntExtra(INTENT_DATA_SEQ_NO, 0);
        MyLog.i(TAG, "get intent data seq no = " + mSeqNo);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The selection lives in this controller rather than in the activity; the post button
        // label and the upload loop both read its count and list.
        mPhotoSelectionController = PhotoUploadController.getFromContext(this);

        // Setup adapters
        mAdapter = new MergeAdapter();
        if (Utils.hasCamera(this))
        {
            mAdapter.addAdapter(new CameraBaseAdapter(this));
        }
        // Starts without a cursor; rows appear only once onLoadFinished swaps one in.
        mPhotoAdapter = new UsersPhotosCursorAdapter(this, null);
        mAdapter.addAdapter(mPhotoAdapter);
        mBucketAdapter = new ArrayAdapter<MediaStoreBucket>(this,
                Utils.getSpinnerItemResId(), mBuckets);
        mBucketAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mWeakHandler = new WeakHandler();
        // Registered before any selection event can arrive and unregistered in onDestroy; events
        // are delivered to the two onEvent methods.
        EventBus.getDefault().register(this);
        // Runs after the adapters exist because initView attaches them to the grid and spinner.
        initView();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Buckets are reloaded on every start; the result arrives in onBucketsLoaded, which
        // restores the saved bucket and restarts the photo loader.
        MediaStoreBucketsAsyncTask.execute(this, this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Persists the bucket that is still selected in the spinner so the next launch opens on
        // it.
        saveSelectedBucketToPrefs();
    }

    private void initView()
    {
        mBackLayout = (LinearLayout) this.findViewById(R.id.title_layout_back);
        // Back and post share onClick, which tells them apart by view id.
        mBackLayout.setOnClickListener(this);
        mPostButton = (Button) this.findViewById(R.id.title_post_button);
        mPostButton.setOnClickListener(this);

        mPhotoGrid = (GridView) findViewById(R.id.gv_photos);
        mPhotoGrid.setAdapter(mAdapter);
        mPhotoGrid.setOnItemClickListener(this);
        mBucketSpinner = (Spinner) findViewById(R.id.spinner_bucket);
        mBucketSpinner.setOnItemSelectedListener(this);
        mBucketSpinner.setAdapter(mBucketAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        CursorLoader cursorLoader = null;
        // Only the external photos id is handled; any other id returns a null loader.
        switch (id)
        {
            case LOADER_USER_PHOTOS_EXTERNAL:
                String selection = null;
                String[] selectionArgs = null;
                // Without a bucket argument the selection stays null and the whole media store is
                // queried, newest DATE_ADDED first.
                if (args != null && args.containsKey(LOADER_PHOTOS_BUCKETS_PARAM))
                {
                    selection = Media.BUCKET_ID + " = ?";
                    selectionArgs = new String[]
                            {
                                    args.getString(LOADER_PHOTOS_BUCKETS_PARAM)
                            };
                }
                cursorLoader = new PhotupCursorLoader(this,
                        MediaStoreCursorHelper.MEDIA_STORE_CONTENT_URI,
                        MediaStoreCursorHelper.PHOTOS_PROJECTION,
                        selection,
                        selectionArgs,
                        Media.DATE_ADDED + " desc", false);
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        switch (loader.getId())
        {
            case LOADER_USER_PHOTOS_EXTERNAL:
                // New rows replace the old ones; the grid is then scrolled to the top for the new
                // bucket.
                mPhotoAdapter.swapCursor(data);
                mPhotoGrid.setSelection(0); // scroll to the top in case the
                                            // grid was already filled
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        switch (loader.getId())
        {
            case LOADER_USER_PHOTOS_EXTERNAL:
                // Drops the adapter's reference to the cursor once the loader resets.
                mPhotoAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onBucketsLoaded(List<MediaStoreBucket> buckets)
    {
        // Contents are replaced before restoring the selection because setSelectedBucketFromPrefs
        // searches mBuckets by id.
        mBuckets.clear();
        mBuckets.addAll(buckets);
        mBucketAdapter.notifyDataSetChanged();
        setSelectedBucketFromPrefs();
    }

    /**
     * Scans only the grid cells currently laid out and updates the first one showing this upload,
     * avoiding a full redraw for one change.
     */
    private void updateUploadView(PhotoUpload upload, boolean added)
    {
        int childCount = mPhotoGrid.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View view = mPhotoGrid.getChildAt(i);
            if (view instanceof PhotoItemLayout)
            {
                PhotoItemLayout photoLayout = (PhotoItemLayout) view;
                if (upload.equals(photoLayout.getPhotoSelection()))
                {
                    photoLayout.setChecked(added);
                    break;
                }
            }
        }
    }

    public void onEvent(PhotoSelectionAddedEvent event)
    {
        // A single change touches one cell; a bulk change redraws the whole photo adapter. Either
        // way the post button counter is refreshed.
        if (event.isSingleChange())
        {
            updateUploadView(event.getTarget(), true);
        }
        else
        {
            mPhotoAdapter.notifyDataSetChanged();
        }
        setUserSelectedNumber();
    }

    public void onEvent(PhotoSelectionRemovedEvent event)
    {
        if (event.isSingleChange())
        {
            updateUploadView(event.getTarget(), false);
        }
        else
        {
            mPhotoAdapter.notifyDataSetChanged();
        }
        setUserSelectedNumber();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // The camera tile opens the video screen with the same sequence number and closes this
        // one.
        if (v.getId() == R.id.iv_camera_button)
        {
            Intent shootVideoIntent = new Intent(this, UserVideoActivity.class);
            shootVideoIntent.putExtra(INTENT_DATA_SEQ_NO, mSeqNo);
            startActivity(shootVideoIntent);
            finish();
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            ActivityOptionsCompat options;
            options = ActivityOptionsCompat.makeThumbnailScaleUpAnimation(v,
                    Utils.drawViewOntoBitmap(v), 0, 0);
            options.toBundle();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // A null bucket leaves the current photos unchanged; otherwise the loader is restarted for
        // that bucket.
        MediaStoreBucket bucket = (MediaStoreBucket) parent.getItemAtPosition(position);
        if (bucket != null)
        {
            loadBucketId(bucket.getId());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The path is stored only while a camera capture is pending.
        if (mPhotoFile != null)
        {
            outState.putString(SAVE_PHOTO_URI, mPhotoFile.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onScanCompleted(String path, final Uri uri)
    {
        // The reload is posted to the UI thread because it reads the spinner and restarts the
        // loader.
        runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                MediaStoreBucket bucket = getSelectedBucket();
                if (bucket != null)
                {
                    loadBucketId(bucket.getId());
                }
            }
        });
    }

    private MediaStoreBucket getSelectedBucket()
    {
        // Returns null before initView has found the spinner.
        return mBucketSpinner != null ? (MediaStoreBucket) mBucketSpinner.getSelectedItem() : null;
    }

    /**
     * Restarts the loader with a fresh bundle; a null id leaves the bundle empty, which loads all
     * photos.
     */
    private void loadBucketId(String bucketId)
    {
        Bundle args = new Bundle();
        if (bucketId != null)
        {
            args.putString(LOADER_PHOTOS_BUCKETS_PARAM, bucketId);
        }
        try
        {
            getSupportLoaderManager().restartLoader(LOADER_USER_PHOTOS_EXTERNAL, args, this);
        }
        catch (IllegalStateException ex)
        {
            ex.printStackTrace();
        }
    }

    private void saveSelectedBucketToPrefs()
    {
        MediaStoreBucket bucket = getSelectedBucket();
        if (bucket != null && mPrefs != null)
        {
            // The same key is read back in setSelectedBucketFromPrefs; commit writes
            // synchronously.
            mPrefs.edit().putString("selected_media_store_bucket", bucket.getId())
                    .commit();
        }
    }

    /**
     * Picks the saved bucket's position, falling back to 0 when nothing was saved or the id is no
     * longer listed. Example: saved id at index 2 while the spinner shows 0 calls setSelection(2),
     * and the listener loads bucket 2.
     */
    private void setSelectedBucketFromPrefs()
    {
        if (mBucketSpinner != null)
        {
            int selectedPosition = 0;
            if (mPrefs != null)
            {
                String selectedBucketId = mPrefs.getString("selected_media_store_bucket",
                        null);
                if (selectedBucketId != null)
                {
                    int bucketCount = mBuckets.size();
                    for (int i = 0; i < bucketCount; i++)
                    {
                        if (selectedBucketId.equals(mBuckets.get(i).getId()))
                        {
                            selectedPosition = i;
                            break;
                        }
                    }
                }
            }
            if (selectedPosition != mBucketSpinner.getSelectedItemPosition())
            {
                mBucketSpinner.setSelection(selectedPosition);
            }
            else
            {
                // The spinner does not report a selection that did not change, so onItemSelected
                // is called directly to make sure the loader still runs.
                onItemSelected(mBucketSpinner, null, selectedPosition, 0L);
            }
        }
    }

    private void takePhoto()
    {
        // Only one capture can be pending; the file is created once and passed as EXTRA_OUTPUT so
        // the camera writes there.
        if (mPhotoFile == null)
        {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            mPhotoFile = Utils.getCameraPhotoFile();
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
            startActivityForResult(takePictureIntent, RESULT_CAMERA);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == mBackLayout.getId())
        {
            finish();
        }
        else if (v.getId() == mPostButton.getId())
        {
            // The dialog is sized to the selection before the first token request. With nothing
            // selected the button is greyed and not clickable.
            initProgressDialog(mPhotoSelectionController.getSelectedCount());
            // 获取uploadToken
            getUploadToken();
        }
    }

    /**
     * Label shows the selected count, e.g. 完成（3） for three photos; with zero it turns grey and
     * stops accepting clicks.
     */
    private void setUserSelectedNumber()
    {
        if (mPostButton != null)
        {
            int photosNumber = mPhotoSelectionController.getSelectedCount();
            mPostButton.setText("完成（" + photosNumber + "）");
            if (photosNumber > 0)
            {
                mPostButton.setTextColor(getResources().getColor(R.color.light_blue_400));
                mPostButton.setClickable(true);
            } else
            {
                mPostButton.setTextColor(getResources().getColor(R.color.grey_600));
                mPostButton.setClickable(false);
            }
        }
    }


    /**
     * Each call signs a fresh request: authorization is the MD5 of "GetUpToken" + phone + time +
     * userKey, using the same time value sent as the time parameter, and the stored session id is
     * sent as the cookie.
     */
    private void getUploadToken()
    {
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        String userKey = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("key", userKey);
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("type", "GetUpToken");
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("GetUpToken" + phone + time + userKey);
        MiTuApplication.getHttpClient().get(this, RestAPI.getAbsoluteUrl("GetUpToken"),
                authorization, cookie, params, new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response)
                    {
                        MyLog.i(TAG, "getUploadToken[]>>>res = " + response);
                        int status = response.optInt("status");
                        // Status 1 means a token was issued; any other status, including the empty
                        // object passed from onFailure, ends the batch.
                        if (status == 1)
                        {
                            JSONObject data = response.optJSONObject("data");
                            String token = data.optString("token");
                            String key = data.optString("key");
                            MyLog.i(TAG, "getUploadToken[]>>> key = " + key);
                            // The count is read again on every token, so it shrinks as uploads
                            // succeed; at 0 no upload starts and the dialog is left as it is.
                            int count = mPhotoSelectionController.getSelectedCount();
                            MyLog.i(TAG, "getUploadToken[]>>>>>count = " + count);
                            if (count > 0)
                            {
                                mProgressDialog.setCurrentUploadIndex(count);
                                mProgressDialog.updateCurrentProgress(0);
                                // Always takes the last selected photo. It is removed from the
                                // selection when its upload succeeds, so the photos go out in
                                // reverse selection order. With 3 selected, the dialog index runs
                                // 3, 2, 1.
                                PhotoUpload photoUpload = mPhotoSelectionController.getSelected().get(count - 1);
                                String mimeType = getContentResolver().getType(photoUpload.getOriginalPhotoUri());
                                MyLog.i(TAG, "file mime type = " + mimeType);
                                String filePath = Utils.getPathFromContentUri(getContentResolver(), photoUpload.getOriginalPhotoUri());
                                MyLog.i(TAG, "file path = " + filePath);
                                // The name is the text after the last separator, e.g.
                                // /sdcard/DCIM/a.jpg gives a.jpg.
                                int index = filePath.lastIndexOf(File.separatorChar);
                                String fileName = filePath.substring(index + 1, filePath.length());
                                MyLog.i(TAG, "file name = " + fileName);
                                // 上传文件
                                postUploadPhoto(token, key, photoUpload, fileName, mimeType);
                            }
                            // Cookies from a successful token reply are stored for later requests.
                            if (headers != null)
                            {
                                HttpUtils.saveCookieFromHeaders(UserPhotosActivity.this,
                                        "getUploadToken[]", headers);
                            }
                        } else
                        {
                            // 获取上传token 失败
                            mProgressDialog.setTitle("获取上传Token失败了，这意味上传中断，但之前上传的图片还在！");
                            // After a 4 second pause the dialog closes, AddNewImageEvent tells
                            // listeners that photos may already have been added, and the screen
                            // finishes.
                            mWeakHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.cancel();
                                    EventBus.getDefault().post(new AddNewImageEvent());
                                    UserPhotosActivity.this.finish();
                                }
                            }, 4000);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable)
                    {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        // A failed request ends the batch as a reply without status 1 does.
                        onSuccess(statusCode, headers, new JSONObject());
                    }
                });
    }

    /**
     * Sends one photo as a multipart post with the token and key from the last token reply plus
     * x:phone, x:seqNo and x:type fields, and drives the dialog from its progress and completion
     * callbacks.
     */
    private void postUploadPhoto(String token, String key, final PhotoUpload photoUpload, String fileName, String mimeType)
    {
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        MyLog.i(TAG, "postUploadPhoto[]>>>>token received");
        // The path is resolved again from the content URI to get the File to upload.
        String filePath = Utils.getPathFromContentUri(getContentResolver(),
                photoUpload.getOriginalPhotoUri());
        MyLog.i(TAG, "postUploadPhoto[]>>>filePath = " + filePath);
        HttpManager manager = new HttpManager();
        PostArgs postArgs = new PostArgs();
        postArgs.mimeType = mimeType;
        Map<String, String> params = new HashMap<>();
        params.put("x:phone", phone);
        params.put("x:seqNo", String.valueOf(mSeqNo));
        params.put("x:type", "image");
        params.put("token", token);
        params.put("key", key);
        postArgs.params = params;
        postArgs.fileName = fileName;
        postArgs.file = new File(filePath);
        // Shown here, on every photo, so it is visible from the first upload on.
        mProgressDialog.show();
        manager.multipartPost("https://up.qiniu.com/", postArgs,
                new ProgressHandler()
                {
                    @Override
                    public void onProgress(int bytesWritten, int totalSize)
                    {
                        // Progress is a whole percentage. With bytesWritten = 512 and totalSize = 2048
                        // it gives 25.
                        int progress = (int) ((bytesWritten * 100L) / totalSize);
                        MyLog.i(TAG, "onProgress[]>>bytesWritten = " + bytesWritten + ", totalSize = " + totalSize + ", progress = " + progress);
                        // Each percentage is handed to the handler so the dialog is updated on the
                        // UI thread.
                        mWeakHandler.post(new UploadProgressRunnable(progress));
                    }
                }, new CompletionHandler()
        {
            @Override
            public void complete(ResponseInfo responseInfo, JSONObject jsonObject)
            {
                if (responseInfo != null)
                {
                    MyLog.i(TAG, "complete[]>>responseInfo = " + responseInfo);
                }
                // A non-null JSON body counts as success. Example with two selected: upload the
                // second, remove it, count 1, fetch a token, upload the first, remove it, count 0,
                // then the success path.
                if (jsonObject != null)
                {
                    MyLog.i(TAG, "complete[]>>jsonObject = " + jsonObject);
                    // 删除这个已经上传过的图片; a failed one stays selected for another try
                    mPhotoSelectionController.removeSelection(photoUpload);
                    if (mPhotoSelectionController.getSelectedCount() > 0)
                    {
                        // 开始再次获取Token 继续上传
                        mWeakHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                getUploadToken();
                            }
                        }, 100);
                    } else
                    {
                        // 上传完毕
                        mProgressDialog.setTitle("全部上传成功了呢^_^！！");
                        // After 200 ms the dialog closes, AddNewImageEvent is posted and the
                        // screen finishes.
                        mWeakHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.cancel();
                                EventBus.getDefault().post(new AddNewImageEvent());
                                UserPhotosActivity.this.finish();
                            }
                        }, 200);
                    }
                } else
                {
                    // 上传失败
                    mProgressDialog.setTitle("上传图片失败啦，稍后重试吧～");
                    // Only the dialog closes; the screen and selection stay, so pressing post
                    // again restarts with the same last photo.
                    mWeakHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.cancel();
                        }
                    }, 2000);
                }
            }
        }, new CancellationHandler()
        {
            @Override
            public boolean isCancelled()
            {
                // Always false, so an upload in progress cannot be aborted from this screen.
                return false;
            }
        }, true);
    }

    private void initProgressDialog(int max)
    {
        // The total is the selection size at the moment post was pressed and does not change while
        // the batch runs.
        mProgressDialog = new UploadProgressDialog(this);
        mProgressDialog.setTotalCount(max);
    }

    /**
     * Carries the percentage from one progress callback so each posted update applies its own
     * value, not a shared field.
     */
    private class UploadProgressRunnable implements Runnable
    {

        private int progress;

        public UploadProgressRunnable(int progress)
        {
            this.progress = progress;
        }

        @Override
        public void run()
        {
            MyLog.i(TAG, "UploadProgressRunnable[]>>>>>>progress = " + progress);
            mProgressDialog.updateCurrentProgress(progress);
        }
    }
}
