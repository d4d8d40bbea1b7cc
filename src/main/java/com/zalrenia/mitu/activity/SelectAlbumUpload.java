package com.zalrenia.mitu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.badoo.mobile.util.WeakHandler;
import com.danikula.videocache.file.FileUtils;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.adapter.SelectAlbumUploadAdapter;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.data.bean.BeanSetImageFromGallery;
import com.zalrenia.mitu.data.bean.BeanUserInfoAlbum;
import com.zalrenia.mitu.event.AddNewGalleryEvent;
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.event.CancleUpload;
import com.zalrenia.mitu.event.UploadImage;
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
import com.zalrenia.mitu.widget.UploadProgressDialog;
import com.qiniu.android.http.CancellationHandler;
import com.qiniu.android.http.CompletionHandler;
import com.qiniu.android.http.HttpManager;
import com.qiniu.android.http.PostArgs;
import com.qiniu.android.http.ProgressHandler;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.Zone;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Registers itself on the default EventBus between onCreate and onDestroy, so the public onEvent
 * methods receive AddNewGalleryEvent and CancleUpload while the screen exists.
 */
public class SelectAlbumUpload extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "SelectAlbumUload";

    /**
     * Albums of the current user as last read from UserInfoConfig; replaced wholesale by every
     * getUserGallery call.
     */
    private List<BeanUserInfoAlbum> mSelfBeanUserInfoAlbumList = new ArrayList<BeanUserInfoAlbum>();
    private ListView mGalleryListView = null;
    private SelectAlbumUploadAdapter mAdapter = null;
    private MyProgressDialog mDialog = null;
    private Button shareView;
    /**
     * Comma-joined sequence numbers of the checked albums, e.g. "3,7"; built in onClick and later
     * sent as the x:seqNo value of every upload, so it must be filled before any upload starts.
     */
    private String checkedSeqNos = "";
    /**
     * Snapshot of the adapter's rows taken when the share button is pressed; the checked flags are
     * read from it.
     */
    private List<BeanSetImageFromGallery> galleryList = new ArrayList<>();
    /**
     * Created only by initProgressDialog; the token and upload callbacks use it without a null
     * check.
     */
    private UploadProgressDialog mProgressDialog = null;
    private LinearLayout mBackLayout;
    /**
     * Paths from the intent, used as a first-in first-out queue: index 0 is the file being
     * uploaded, and each completion handler decides when it is removed.
     */
    private List<String> fileList;
    private ImageView add_gallery;

    /**
     * Polled by the UpCancellationSignal in postBigFile; set to true by a CancleUpload event and
     * reset to false by each share press.
     */
    private boolean isCancelled = false;

    /**
     * UI work coming from network callbacks is posted through this handler, including the delayed
     * steps between queued files.
     */
    WeakHandler weakHandler = new WeakHandler();

    //七牛上传
    private Configuration config;
    /**
     * Static, so one UploadManager is built from the config of the first instance that uploads and
     * is reused by later instances of this screen in the same process.
     */
    private static UploadManager uploadManager;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_album_upload);
        getIntentData();
        initTitle();
        // initView must come before the posted runnable below, which uses mAdapter and mDialog.
        initView();

        EventBus.getDefault().register(this);

        // A delay of 0 still queues the runnable, so the album list is loaded only after onCreate
        // returns and the views and adapter exist.
        weakHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getUserGallery();
                mDialog.dismiss();
            }
        }, 0);

        Toast.makeText(SelectAlbumUpload.this,"可以同时选择多个",Toast.LENGTH_LONG).show();

        // Built here but consumed only when postBigFile first creates the static uploadManager;
        // with these values a file above 512 KB goes up in 256 KB pieces, e.g. a 1 MB file as 4
        // chunks.
        config = new Configuration.Builder()
                .chunkSize(256 * 1024)  //分片上传时，每片的大小
                .putThreshhold(512 * 1024)  // 启用分片上传阀值
                .connectTimeout(15) // 链接超时
                .responseTimeout(60) // 服务器响应超时
                .zone(Zone.zone0) // 设置七牛云存储空间，用七牛提供的zone类
                .build();

    }

    /**
     * Reads the cached albums and hands the converted rows to the adapter; runs at start and again
     * after requestUserInfo refreshes UserInfoConfig.
     */
    private void getUserGallery() {
        mSelfBeanUserInfoAlbumList = UserInfoConfig.getInstance().getSelfAlbum();
        mAdapter.setUserInfoAlumData(userAlbumToGallery(mSelfBeanUserInfoAlbumList));
    }


    /**
     * Maps each album one-to-one, in order, to a row carrying its sequence number and name, an
     * image URL formed by appending the album's phone value to a fixed base, and that phone value
     * again. An empty list gives an empty result; a null list throws at the loop.
     */
    private List<BeanSetImageFromGallery> userAlbumToGallery(List<BeanUserInfoAlbum> userAlbumList) {
        List<BeanSetImageFromGallery> result = new ArrayList<>();
        for(BeanUserInfoAlbum album : userAlbumList) {
            BeanSetImageFromGallery gallery = new BeanSetImageFromGallery(album.getSeqNo(), album.getName(), "http://album-cdn.example/" + album.getPhone(), album.getPhone(), false);
            result.add(gallery);
        }
        return result;
    }

    /**
     * Looks up the views and makes this activity the click listener for the share button, the back
     * area and the add-gallery icon; onClick tells them apart by view id.
     */
    private void initView() {
        mGalleryListView = (ListView) findViewById(R.id.gallery_list_view);
        mDialog = new MyProgressDialog(this);
        shareView = (Button) findViewById(R.id.title_layout_share_view);
        shareView.setOnClickListener(this);
        mBackLayout = (LinearLayout) findViewById(R.id.title_layout_back);
        mBackLayout.setOnClickListener(this);
        mAdapter = new SelectAlbumUploadAdapter(this);
        mGalleryListView.setAdapter(mAdapter);
        add_gallery = (ImageView) findViewById(R.id.add_gallery);
        add_gallery.setOnClickListener(this);


    }

    /**
     * Sets the title text and also binds mBackLayout; initView binds the same view id again, so
     * either order leaves it listening.
     */
    private void initTitle() {
        TextView leftTextView = (TextView) findViewById(R.id.title_layout_title);
        leftTextView.setText(getResources().getString(R.string.set_image_from_gallery_title));
        mBackLayout = (LinearLayout) findViewById(R.id.title_layout_back);
        mBackLayout.setOnClickListener(this);
    }

    /**
     * getStringArrayListExtra gives null when the FILE_UPLOAD_LIST extra is absent, and the share
     * branch of onClick and every upload step call fileList.size(), so the launching intent must
     * supply it.
     */
    private void getIntentData(){
        fileList = getIntent().getStringArrayListExtra("FILE_UPLOAD_LIST");
        MyLog.i(TAG, "getIntentData[]>>>>>fileList= "+fileList);
    }

    /**
     * Dispatches by view id: back closes the screen, share hands the files off with the chosen
     * albums, and the add icon asks the server for a new album.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == mBackLayout.getId()) {
            finish();
        } else if (v.getId() == shareView.getId()) {
            isCancelled = false;
            galleryList = mAdapter.getmGalleryList();
            // Each checked row appends a leading comma and its number: checked rows with numbers 3
            // and 7 give ",3,7".
            for (int i = 0; i < galleryList.size(); i++){
                if (galleryList.get(i).isChecked()){
                    checkedSeqNos = checkedSeqNos + "," + galleryList.get(i).getSeqNo();
                }
            }
            // Nothing checked leaves the string empty, so only a toast is shown and the screen
            // stays open for another try.
            if ("".equals(checkedSeqNos)){
                Toast.makeText(SelectAlbumUpload.this,"请选择相册",Toast.LENGTH_LONG).show();
            }else {
                // Drops the leading comma, turning ",3,7" into "3,7"; every path from the intent
                // is then mapped to that same string.
                checkedSeqNos = checkedSeqNos.substring(1);
                for(int i=0;i<fileList.size();i++){
                    MiTuApplication.uploadingFile.put(fileList.get(i), checkedSeqNos);
                }

                // setFileInfo is called after the map is filled, so it sees every entry of this
                // batch; this class itself has no handler for the UploadImage event posted next.
                SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).setFileInfo();
                EventBus.getDefault().post( new AddNewImageEvent() );
                EventBus.getDefault().post( new UploadImage() );
                finish();
            }

        }else if (v.getId() == add_gallery.getId()){
            requestCreateGallery();
        }
    }

    /**
     * Asks the server to add an album of type 0 and, on success, opens GalleryManagerActivity for
     * it.
     */
    private void requestCreateGallery(){
        final String phone = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserKey();

        RequestParams params = new RequestParams();
        params.put("phone", phone);
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("type", "addAlbum");
        params.put("albumType", 0);
        params.put("version", Utils.getAppVersionCode(SelectAlbumUpload.this));

        String sessionID = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserSessionId();
        MyLog.i(TAG, "requestCreateGallery[]>>>>>>>>>>>Cookie set = " + StringUtils.isNotEmpty(sessionID));
        // MD5 of "addAlbum", phone, time and the stored user key joined without separators; the
        // same time value is sent as a parameter, so both sides hash identical input.
        String authorization = MD5Utils.getMD5String("addAlbum" + phone + time + key);

        MiTuApplication.getHttpClient().post(SelectAlbumUpload.this, RestAPI.getAbsoluteUrl("AlbumServlet.do"), authorization, sessionID, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
                MyLog.i(TAG, "requestCreateGallery[]>>>>onSuccess[]>>>>status code = " + statusCode + ", res = " + response.toString());
                int status = response.optInt("status");
                // Status 1 is success; any other status, like a transport failure, shows the same
                // failure toast.
                if (status == 1) {// success
                    JSONObject data = response.optJSONObject("data");
                    String msg = response.optString("msg");
                    if (StringUtils.isNotEmpty(msg)) {
                        Toast.makeText(SelectAlbumUpload.this, msg, Toast.LENGTH_SHORT).show();
                    }

                    if (null != headers) {
                        //update JSESSIONID
                        HttpUtils.saveCookieFromHeaders(SelectAlbumUpload.this, "requestCreateGallery[]", headers);
                    }

                    // The new album's data object is passed on as JSON text for
                    // GalleryManagerActivity to read.
                    Intent intent = new Intent(SelectAlbumUpload.this, GalleryManagerActivity.class);
                    intent.putExtra("manager_intent_data_json", data.toString());
                    startActivity(intent);
                }else {
                    Toast.makeText(SelectAlbumUpload.this, "创建相册失败", Toast.LENGTH_SHORT).show();
                }
                // mDialog is dismissed on both outcomes.
                if (null != mDialog) {
                    mDialog.dismiss();
                }
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable ) {
                Toast.makeText(SelectAlbumUpload.this, "创建相册失败", Toast.LENGTH_SHORT).show();
                if (null != mDialog) {
                    mDialog.dismiss();
                }
            }
        });
    }

    /**
     * Creates and shows the progress dialog for totalCount files; it must run before
     * getUploadToken, getVideoUploadToken or the post methods, all of which use mProgressDialog
     * directly.
     */
    private void initProgressDialog(int totalCount) {
        mProgressDialog = new UploadProgressDialog(this);
        mProgressDialog.setTotalCount(totalCount);
        mProgressDialog.setTitle("上传准备中");
        mProgressDialog.show();
    }

    /**
     * Requests an upload token and object key for the image at the head of fileList, signed with
     * "GetUpToken". On success with a non-empty queue it updates the dialog and starts postBigFile
     * as an image; on a non-success status it shows a message, then after 2 s closes the dialog,
     * posts AddNewImageEvent and finishes, leaving the remaining paths unsent.
     */
    private void getUploadToken(){
        String phone = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserKey();

        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("key", key);
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("type", "GetUpToken");

        String sessionId = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("GetUpToken" + phone + time + key);
        MiTuApplication.getHttpClient().get(SelectAlbumUpload.this, RestAPI.getAbsoluteUrl("GetUpToken"), authorization, sessionId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
                MyLog.i(TAG, "getUploadToken[]>>>status = " + response.optInt("status"));
                int status = response.optInt("status");
                if (status == 1) {// success
                    JSONObject dataObject = response.optJSONObject("data");
                    String UPLOAD_TOKEN = dataObject.optString("token");
                    // This key, issued by the server, shadows the stored user key read above and
                    // becomes the object's storage key.
                    String key = dataObject.optString("key");

                    MyLog.i(TAG, "getUploadToken[]>>> key = " + key);

                    int nums = fileList.size();
                    MyLog.i(TAG, "getUploadToken[]>>>>>count = " + nums);

                    if ( 0 < nums ) {
                        // The dialog receives the count of files still queued, including the
                        // current one: with 3 paths left it gets 3.
                        mProgressDialog.setCurrentUploadIndex(nums);
                        mProgressDialog.updateCurrentProgress(0);
                        mProgressDialog.setTitle("上传中,可以将手机放置不理");
                        // type and filename are only logged. type is everything from the first dot
                        // of the whole path, e.g. ".jpg" for "/sdcard/a.jpg"; filename starts at
                        // the first slash, which for an absolute path is the whole path.
                        String type = fileList.get(0).substring(fileList.get(0).indexOf("."));
                        MyLog.i(TAG, "file mime type = " + type);
                        MyLog.i(TAG, "file path = " + fileList.get(0));
                        String filename = fileList.get(0).substring(fileList.get(0).indexOf("/"));
                        MyLog.i(TAG, "file name = " + filename);
                        postBigFile(UPLOAD_TOKEN, key, "image");
                    }

                    if (null != headers) {
                        //update JSESSIONID
                        HttpUtils.saveCookieFromHeaders(SelectAlbumUpload.this, "getUploadToken[]", headers);
                    }
                } else {
                    mProgressDialog.setTitle("获取上传Token失败了，这意味上传中断，但之前上传的图片还在！");
                    // Leaves the message on screen for 2 s before the screen closes.
                    weakHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.cancel();
                            //相册刷新
                            EventBus.getDefault().post( new AddNewImageEvent() );
                            finish();
                        }
                    }, 2000);
                }
            }

            // Transport failures only reach the base handler; the dialog stays open and the queue
            // unchanged.
            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable ) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Sends the head file as a multipart form post to Qiniu's upload host, with phone, album
     * numbers and type as x: custom fields beside token and key. Its cancellation handler always
     * answers false, so isCancelled has no effect on this transfer.
     */
    private void postUploadPhoto(String token, String key,
                                 String filePath, String filename, String type){

        String phone = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserPhoneNumber();

        MyLog.i(TAG, "postUploadPhoto[]>>>>token set = " + StringUtils.isNotEmpty(token));
        MyLog.i(TAG, "postUploadPhoto[]>>>filePath = " + filePath);

        HttpManager httpManager = new HttpManager();
        PostArgs postArgs = new PostArgs();
        postArgs.mimeType = (type);
        Map<String, String> map = new HashMap<>();

        map.put("x:phone", phone);
        map.put("x:seqNo", checkedSeqNos);
        map.put("x:type", "image");
        map.put("token", token);
        map.put("key", key);
        postArgs.params = (map);
        postArgs.fileName = (filename);
        postArgs.file = (new File(filePath));
        mProgressDialog.show();
        httpManager.multipartPost("http://up.qiniu.com/", postArgs, new ProgressHandler() {
            @Override
            public void onProgress( int bytesWritten, int totalSize ) {
                // Integer percent of bytes sent: 300 of 1200 gives 25. The product is an int, so
                // it stays exact only while bytesWritten is at most 21,474,836.
                final int progress = (bytesWritten * 100 / totalSize);
                MyLog.i(TAG, "onProgress[]>>bytesWritten = " + bytesWritten + ", totalSize = " + totalSize + ", progress = " + progress);
                weakHandler.post(new UploadProgressRunnable(progress));
            }
        }, new CompletionHandler() {
            @Override
            public void complete( ResponseInfo responseInfo, JSONObject jsonObject ) {
                // The head path is removed before the result is checked, so a failed file leaves
                // the queue as well.
                fileList.remove(0);
                if ( null != responseInfo ) {
                    MyLog.i(TAG, "complete[]>>responseInfo = " + responseInfo);
                }

                // A non-null JSON body is taken as success; null means the post failed.
                if ( null != jsonObject ) {
                    MyLog.i(TAG, "complete[]>>jsonObject = " + jsonObject);
                    if (fileList.size() > 0){
                        weakHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Chooses the next token request by extension, case-insensitively:
                                // "clip.mp4" takes the video route, "a.jpg" the image route.
                                if(fileList.get(0).toUpperCase().endsWith("MP4")){
                                    getVideoUploadToken();
                                }else {
                                    getUploadToken();
                                }
                            }
                        }, 50);

                    } else {
                        mProgressDialog.setTitle("全部上传成功了呢^_^！！");
                        weakHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mProgressDialog.cancel();
                                //相册刷新
                                EventBus.getDefault().post( new AddNewImageEvent() );
                                finish();
                            }
                        }, 200);
                    }
                } else {
                    // Failure closes the dialog after 2 s but neither finishes the screen nor
                    // continues with the next path.
                    mProgressDialog.setTitle("上传图片失败啦，稍后重试吧～");
                    weakHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.cancel();
                        }
                    }, 2000);
                }
            }
        }, new CancellationHandler() {
            @Override
            public boolean isCancelled() {
                return false;
            }
        }, true);
    }

    /**
     * Carries one progress value, 0 to 100, to the dialog on the handler's thread; a fresh
     * instance per callback keeps each value fixed even when several updates are queued.
     */
    private class UploadProgressRunnable implements Runnable {
        private int progress;

        public UploadProgressRunnable( int progress ) {
            this.progress = progress;
        }

        @Override
        public void run() {
            MyLog.i(TAG, "UploadProgressRunnable[]>>>>>>progress = " + progress);
            mProgressDialog.updateCurrentProgress(progress);
        }
    }

    /**
     * Like getUploadToken but for an MP4 at the head of fileList: it also sends creat_time, the
     * recording time taken from the file name, and signs with "GetVideoToken". It has no
     * empty-queue check, and a non-success status only shows a toast, leaving the dialog up and
     * the screen open.
     */
    private void getVideoUploadToken(){
        String phone = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserKey();

        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("key", key);
        long time = System.currentTimeMillis();
        final DateFormat sdf = new SimpleDateFormat( "yyyy:MM:dd HH:mm:ss" );
        // the 13 digits after "VMS_" in the file name are the recording time in milliseconds
        String recordMillisText = fileList.get(0).substring(fileList.get(0).indexOf("VMS_")+4).substring(0, 13);
        // The path must contain "VMS_" followed by at least 13 digits; otherwise substring or
        // parseLong throws before any request is sent. The date is formatted in the device's
        // default time zone.
        long recordMillis = Long.parseLong(recordMillisText);
        Date recordDate = new Date(recordMillis);
        String createTime = sdf.format(recordDate);
        params.put("creat_time", createTime);
        params.put("time", time);
        params.put("type", "GetVideoToken");

        String sessionId = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("GetVideoToken" + phone + time + key);
        MiTuApplication.getHttpClient().get(SelectAlbumUpload.this, RestAPI.getAbsoluteUrl("GetVideoToken"), authorization, sessionId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
                MyLog.i(TAG, "getUploadToken[]>>>status = " + response.optInt("status"));
                int status = response.optInt("status");
                if (status == 1) {// success
                    JSONObject dataObject = response.optJSONObject("data");
                    String UPLOAD_TOKEN = dataObject.optString("token");
                    String key = dataObject.optString("key");

                    MyLog.i(TAG, "getUploadToken[]>>> key = " + key);

                    int nums = fileList.size();

                    mProgressDialog.setCurrentUploadIndex(nums);
                    mProgressDialog.updateCurrentProgress(0);
                    mProgressDialog.setTitle("正在上传,手机可以放置不理");
                    // "video" becomes the x:type field and, in postBigFile, causes the local file
                    // to be moved after a successful upload.
                    postBigFile(UPLOAD_TOKEN, key, "video");

                    if (null != headers) {
                        //update JSESSIONID
                        HttpUtils.saveCookieFromHeaders(SelectAlbumUpload.this, "getUploadToken[]", headers);
                    }
                } else {
                    Toast.makeText(SelectAlbumUpload.this, "获取上传Token失败啦，再试试～", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable ) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }

    /**
     * Uploads the head of fileList with the shared UploadManager, which picks a single or chunked
     * upload per the configuration. type ("image" or "video") is sent as x:type and as the
     * UploadOptions mime type, and the album numbers go as x:seqNo. On success the next queued
     * path is started 50 ms later; on failure the head stays and the dialog closes after 2 s.
     */
    private void postBigFile(String token, String key, final String type){
        // Built lazily, once per process, from this instance's config.
        if (uploadManager == null) {
            uploadManager = new UploadManager(config);
        }
        Map<String, String> param = new HashMap<>();
        // Here the phone comes from UserInfoConfig, whereas the other requests read it from
        // SharedPreferences.
        param.put("x:phone", UserInfoConfig.getInstance().getBeanUserInfo().getPhone());
        MyLog.i(TAG, "postUploadVideo[]>>>>seq no = " + checkedSeqNos);
        param.put("x:seqNo", checkedSeqNos);
        param.put("x:type", type);
        param.put("token", token);
        param.put("key", key);
        final File file = new File(fileList.get(0));
        // key is the storage name issued by the token request for this object.
        uploadManager.put(file, key, token,
                new UpCompletionHandler() {
                    @Override
                    public void complete(final String key, ResponseInfo respInfo, final JSONObject jsonData) {
                        if (null != respInfo) {
                            MyLog.i(TAG, "complete[]>>>>>>responseInfo = " + respInfo.toString());
                        }

                        // A non-null jsonData counts as success and the follow-up runs through
                        // weakHandler; the failure branch sets the dialog title straight from the
                        // callback.
                        if (null != jsonData) {
                            MyLog.i(TAG, "complete[]>>>>>>jsonObject = " + jsonData.toString());
                            weakHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.setTitle("上传成功了呢^_^！！");
                                    //相册刷新
                                    EventBus.getDefault().post( new AddNewImageEvent() );
                                    //删除小视频
                                    if(type.equals("video")) {
                                        // For videos the file and the response's msg value are
                                        // passed to moveFile; a missing msg or a move error is
                                        // caught and printed, so the queue still advances.
                                        try {
                                            FileUtils.moveFile(file, jsonData.getString("msg"), getApplicationContext());
                                            MyLog.i(TAG, "视频文件已经删除" + file.getAbsolutePath());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // The head is removed only here, after success, so a failed
                                    // upload leaves the same path at index 0.
                                    fileList.remove(0);
                                    if (fileList.size() > 0){
                                        weakHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(fileList.get(0).toUpperCase().endsWith("MP4")){
                                                    getVideoUploadToken();
                                                }else {
                                                    getUploadToken();
                                                }
                                            }
                                        }, 50);

                                    } else {
                                        mProgressDialog.setTitle("全部上传成功了呢^_^！！");
                                        weakHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mProgressDialog.cancel();
                                                //相册刷新
                                                EventBus.getDefault().post( new AddNewImageEvent() );
                                                finish();
                                            }
                                        }, 50);
                                    }
                                }
                            });
                        } else {
                            mProgressDialog.setTitle("上传失败啦，稍后重试吧～");
                            weakHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.cancel();
                                }
                            }, 2000);
                        }
                    }
                }, new UploadOptions(param, type, false,
                        new UpProgressHandler() {
                            @Override
                            public void progress(String key, double percent) {
                                weakHandler.post(new UploadProgressRunnable((int)(percent*100)));
                            }
                        }, new UpCancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        // Read by the upload manager while it works; a CancleUpload event sets it
                        // to true.
                        return isCancelled;
                    }
                }));
    }

    /**
     * Sends the head file as a multipart post with the fixed mime type video/mp4 and its own file
     * name; like postUploadPhoto its cancellation handler always returns false. On success it
     * dismisses the dialog, passes the file and the response msg to moveFile, removes the head and
     * continues; on failure the path stays at the head and the dialog closes after 2 s.
     */
    private void postUploadVideo(String token, String key) {

        HttpManager httpManager = new HttpManager();
        PostArgs postArgs = new PostArgs();
        postArgs.mimeType = ("video/mp4");
        Map<String, String> map = new HashMap<>();

        String phone = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserPhoneNumber();

        map.put("x:phone", phone);
        MyLog.i(TAG, "postUploadVideo[]>>>>seq no = " + checkedSeqNos);
        map.put("x:seqNo", checkedSeqNos);
        map.put("x:type", "video");
        map.put("token", token);
        map.put("key", key);

        postArgs.params = (map);

        final File videoFile = new File(fileList.get(0));
        MyLog.i(TAG, "file name = " + videoFile.getName());
        postArgs.fileName = (videoFile.getName());
        postArgs.file = (videoFile);
        httpManager.multipartPost("http://up.qiniu.com/", postArgs, new ProgressHandler() {
                    @Override
                    public void onProgress( int bytesWritten, int totalSize ) {
                        // Same integer percentage as in postUploadPhoto, with the same int range.
                        final int progress = (bytesWritten * 100 / totalSize);
                        MyLog.i(TAG, "onProgress[]>>>>>>bytesWritten = " + bytesWritten + ", totalSize = " + totalSize + ", progress = " + progress);
                        weakHandler.post(new UploadProgressRunnable(progress));

                    }
                }, new CompletionHandler() {
                    @Override
                    public void complete( ResponseInfo responseInfo, final JSONObject jsonObject ) {
                        if ( null != responseInfo ) {
                            MyLog.i(TAG, "complete[]>>>>>>responseInfo = " + responseInfo.toString());
                        }

                        if ( null != jsonObject ) {
                            MyLog.i(TAG, "complete[]>>>>>>jsonObject = " + jsonObject.toString());
                            weakHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.setTitle("上传成功了呢^_^！！");
                                    mProgressDialog.dismiss();
                                    //相册刷新
                                    EventBus.getDefault().post( new AddNewImageEvent() );
                                    //删除小视频
                                    try {
                                        FileUtils.moveFile(videoFile, jsonObject.getString("msg"), getApplicationContext());
                                        MyLog.i(TAG, "视频文件已经删除" + videoFile.getAbsolutePath());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    fileList.remove(0);
                                    if (fileList.size() > 0){
                                        weakHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(fileList.get(0).toUpperCase().endsWith("MP4")){
                                                    getVideoUploadToken();
                                                }else {
                                                    getUploadToken();
                                                }
                                            }
                                        }, 50);

                                    } else {
                                        mProgressDialog.setTitle("全部上传成功了呢^_^！！");
                                        weakHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mProgressDialog.cancel();
                                                //相册刷新
                                                EventBus.getDefault().post( new AddNewImageEvent() );
                                                finish();
                                            }
                                        }, 200);
                                    }
                                }
                            });
                        } else {
                            mProgressDialog.setTitle("上传失败啦，稍后重试吧～");
                            weakHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.cancel();
                                }
                            }, 2000);
                        }
                    }
                }, new CancellationHandler() {
                    @Override
                    public boolean isCancelled() {
                        return false;
                    }
                }, true);
    }

    /**
     * Unregisters what onCreate registered, so EventBus keeps no reference to a finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * greenrobot EventBus of this package finds subscribers by the method name onEvent and the
     * parameter type. A new gallery triggers a fresh user-info fetch, which in turn reloads the
     * album list.
     */
    public void onEvent( AddNewGalleryEvent event ) {
        MyLog.i(TAG, "onEvent[]>>>>>>>>AddNewGalleryEvent<><><>");
        requestUserInfo();
    }

    /**
     * Stops chunked uploads through isCancelled, closes the dialog if present and finishes;
     * transfers started by postUploadPhoto or postUploadVideo do not read the flag.
     */
    public void onEvent( CancleUpload event ) {
        MyLog.i(TAG, "onEvent[]>>>>>>>>CancleUpload<><><>");

        isCancelled = true;
        // The dialog exists only once an upload of this screen has started.
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
        finish();
    }

    /**
     * Fetches the user's profile, signed with "UserInfo"; before sending it maps the user's own
     * phone to a fixed label in MiTuApplication.friendName.
     */
    private void requestUserInfo() {
        String phone = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserKey();
        MyLog.i(TAG, "requestUserInfo[]>>phone = " + phone);

        MiTuApplication.friendName.put(phone, "我");

        RequestParams params = new RequestParams();
        params.put("phone", phone);
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("type", "UserInfo");
        params.put("version", Utils.getAppVersionCode(SelectAlbumUpload.this));

        String sessionId = SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).restoreUserSessionId();
        MyLog.i(TAG, "requestUserInfo[]>>>>>>>>>>>Cookie set = " + StringUtils.isNotEmpty(sessionId));
        String authorization = MD5Utils.getMD5String("UserInfo" + phone + time + key);
        MiTuApplication.getHttpClient().post(SelectAlbumUpload.this, RestAPI.getAbsoluteUrl("UserInfoServlet.do"), authorization, sessionId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess( int statusCode, Header[] headers, JSONObject response ) {
                MyLog.i(TAG, "requestUserInfo[]>>>>onSuccess[]>>>>status code = " + statusCode + ", res = " + response.toString());
                int status = response.optInt("status");
                if (status == 1) {// success
                    // The raw response is persisted and the config updated before getUserGallery
                    // runs, so the reload sees the new album.
                    SharedPreferencesUtils.getInstance(SelectAlbumUpload.this).storeUserInfo(response.toString());
                    UserInfoConfig.getInstance().updateUserInfo(response.optJSONObject("data"), SelectAlbumUpload.this);
                    if (null != headers) {
                        //update JSESSIONID
                        HttpUtils.saveCookieFromHeaders(SelectAlbumUpload.this, "requestUserInfo", headers);
                    }
                    getUserGallery();
                } else {
                    // Other statuses show the server's msg text; transport failures only reach the
                    // base handler.
                    Toast.makeText(SelectAlbumUpload.this, response.optString("msg"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure( int statusCode, Header[] headers, String responseString, Throwable throwable ) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }
        });
    }


}
