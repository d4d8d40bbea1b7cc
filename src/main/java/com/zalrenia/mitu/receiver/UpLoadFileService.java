/*
 * Sends queued files in MiTuApplication.uploadingFile to Qiniu storage, one at a time. doNext
 * takes the first queued entry and asks the app server for an upload token: GetVideoToken for
 * names ending in MP4, GetUpToken for all others. postBigFile then sends the file with that token,
 * and a successful upload removes the entry and calls doNext again. MiTuApplication.uploadFlag
 * marks a running chain and is cleared when a step fails or the queue empties, so a later
 * UploadImage event from EventBus can start a new chain while Wi-Fi is connected. A CancleUpload
 * event sets isCancelled, which the uploader polls through its cancellation signal.
 */
package com.zalrenia.mitu.receiver;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import com.badoo.mobile.util.WeakHandler;
import com.danikula.videocache.file.FileUtils;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.event.CancleUpload;
import com.zalrenia.mitu.event.UploadImage;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

public class UpLoadFileService extends Service {
    private String TAG = getClass().getName();
    /**
     * Static, so one UploadManager is shared by every instance of this service and outlives
     * onDestroy. postBigFile creates it lazily from the config of whichever instance calls it
     * first.
     */
    private static UploadManager uploadManager;

    //控制上传任务是否终止, 默认不终止
    private boolean isCancelled = false;

    /**
     * Handler on the thread that creates the service, which for an Android Service is the main
     * thread. Upload results and the delayed token request are posted here.
     */
    WeakHandler weakHandler = new WeakHandler();

    /**
     * Key and value of the queue entry now being uploaded. doNext sets them and the token and
     * upload steps read them later, so only one upload chain can safely run at a time.
     */
    String fileName = "";
    String seqNo = "";

    /**
     * One builder is reused for every notification, all posted under id 28, so each new text
     * replaces the previous one.
     */
    NotificationCompat.Builder builder;
    private Configuration config;

    NotificationManager notificationManager;

    /**
     * Registers with EventBus before doNext so that cancel and upload events posted during the
     * first chain are received.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        builder = new NotificationCompat.Builder(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //创建上传对象
        config = new Configuration.Builder()
                .chunkSize(256 * 1024)  //分片上传时，每片的大小
                .putThreshhold(512 * 1024)  // 启用分片上传阀值
                .connectTimeout(15) // 链接超时
                .responseTimeout(60) // 服务器响应超时
                .zone(Zone.zone0) // 设置区域，指定不同区域的上传域名、备用域名、备用IP
                .build();

        // Resumes any files still queued. With an empty queue this only posts AddNewImageEvent
        // and, if the saved upload flag is set, finishes the batch.
        doNext();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreate. Without it EventBus would keep delivering events to
        // the destroyed service and hold a reference to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * isCancelled stays set until an UploadImage event starts a new chain. Clearing uploadFlag
     * lets that event start doNext again.
     */
    public void onEvent(CancleUpload cancleUpload) {
        MyLog.i(TAG, "onEvent[]>>>>>>>>CancleUpload<><><>");
        isCancelled = true;
        MiTuApplication.uploadFlag = false;
    }

    /**
     * Starts a chain only when Wi-Fi is connected, no chain is marked running and the queue is
     * non-empty. Resetting isCancelled here is what allows uploads again after a CancleUpload.
     */
    public void onEvent(UploadImage uploadImage) {
        MyLog.i(TAG, "onEvent[]>>>>>>>>UploadImage<><>");
        if (isWifiConnected(UpLoadFileService.this)) {
            if (!MiTuApplication.uploadFlag) {
                if (MiTuApplication.uploadingFile.size() > 0) {
                    MyLog.i(TAG, "uploading...");
                    isCancelled = false;
                    doNext();
                }
            }
        } else {
            // Without Wi-Fi nothing is sent: the files stay queued and notification 28 tells the
            // user to wait for Wi-Fi.
            builder.setContentTitle("示例相册").setContentText("等待连接wifi后上传").setSmallIcon(android.R.drawable.ic_lock_idle_charging);
            notificationManager.notify(28, builder.build());
        }
    }

    /**
     * Signed with the MD5 of "GetUpToken" + phone + time + key, where time is in milliseconds.
     * Only status 1 starts an upload. Any other status or a failure clears uploadFlag and leaves
     * the file queued, so the next UploadImage event starts the chain again.
     */
    private void getUploadToken() {
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber(); // phone
        String key = SharedPreferencesUtils.getInstance(this).restoreUserKey(); // key
        RequestParams requestParams = new RequestParams();
        requestParams.put("phone", phone);
        requestParams.put("key", key);
        long time = System.currentTimeMillis();
        requestParams.put("time", time);
        requestParams.put("type", "GetUpToken");
        String sessionId = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("GetUpToken" + phone + time + key);
        MiTuApplication.getHttpClient().get(this, RestAPI.getAbsoluteUrl("GetUpToken"), authorization, sessionId, requestParams,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        MyLog.i(TAG, "getUploadToken[]>>>status = " + res.optInt("status"));
                        if (res.optInt("status") == 1) {
                            JSONObject jsonObject = res.optJSONObject("data");
                            // The token and object key come from the response's data object, and
                            // the key becomes the name the file is stored under.
                            String token = jsonObject.optString("token");
                            String key = jsonObject.optString("key");
                            MyLog.i(TAG, "getUploadToken[]>>> key = " + key);
                            // The count still includes the file about to be sent, because entries
                            // are removed only after a successful upload.
                            builder.setContentTitle("示例相册").setContentText("还剩" + MiTuApplication.uploadingFile.size() + "张照片需要上传").setSmallIcon(android.R.drawable.ic_lock_idle_charging);
                            notificationManager.notify(28, builder.build());
                            // 可根据文件类型 上传不同文件
                            String fileType = fileName.substring(fileName.indexOf("."));
                            MyLog.i(TAG, "file type = " + fileType);
                            MyLog.i(TAG, "file Name = " + fileName);

                            // TODO 上传大文件
                            postBigFile(token, key, "image");

                        } else {
                            MiTuApplication.uploadFlag = false;
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        super.onFailure(statusCode, headers, res, t);
                        MiTuApplication.uploadFlag = false;
                    }

                });
    }

    /**
     * Sends the file named by fileName through the shared UploadManager. The x: params are passed
     * in UploadOptions, type ("image" or "video") is also passed as the mime type, and false turns
     * off CRC checking. The completion handler decides whether the chain continues.
     */
    private void postBigFile(String token, String key, final String type) {
        // Created on first use, after onCreate has built config.
        if (null == uploadManager)
            uploadManager = new UploadManager(config);

        Map<String, String> params = new HashMap<>();
        params.put("x:phone", UserInfoConfig.getInstance().getBeanUserInfo().getPhone());
        MyLog.i(TAG, "postUploadVideo[]>>>>seq no = " + seqNo);
        params.put("x:seqNo", seqNo);
        params.put("x:type", type);
        params.put("token", token);
        params.put("key", key);

        final File file = new File(fileName);
        // With the configured thresholds, a file over 512 KB is sent in 256 KB chunks; smaller
        // files go in one request.
        uploadManager.put(file, key, token, new UpCompletionHandler() {
                              @Override
                              public void complete(String key, ResponseInfo info, JSONObject res) {
                                  //res包含hash、key等信息，具体字段取决于上传策略的设置
                                  if (info != null) {
                                      MyLog.i(TAG, "complete[]>>>>>>responseInfo = " + info.toString());
                                  }
                                  // With a null res (failed or cancelled) the file stays queued and
                                  // doNext isn't called: the chain stops here, and the next
                                  // UploadImage event starts it again.
                                  if (res != null) {
                                      MyLog.i(TAG, "complete[]>>>>>>jsonObject = " + res.toString());

                                      // The queue removal and the next doNext run on weakHandler's
                                      // thread, the same thread that doNext and the event handlers
                                      // use.
                                      weakHandler.post(new Runnable() {
                                          @Override
                                          public void run() {
                                              // Posted on each successful upload, and again by the
                                              // doNext call below.
                                              EventBus.getDefault().post(new AddNewImageEvent());
                                              // 上传成功
                                              if (type.equals("video")) {
                                                  try {
                                                      // For a video, the uploaded file is handed to
                                                      // FileUtils.moveFile together with the response's
                                                      // msg field. Any exception, including a
                                                      // JSONException when msg is absent, is only printed
                                                      // and the chain still continues.
                                                      FileUtils.moveFile(file, res.getString("msg"), getApplicationContext());
                                                      MyLog.i(TAG, "视频文件已经删除" + file.getAbsolutePath());
                                                  } catch (Exception e) {
                                                      e.printStackTrace();
                                                  }

                                              }
                                              //注意：这个结果已经不是在线程中了
                                              MiTuApplication.uploadingFile.remove(fileName);
                                              SharedPreferencesUtils.getInstance(UpLoadFileService.this).setFileInfo();

                                              //TODO 上传下一个文件
                                              doNext();
                                          }
                                      });
                                  } else {
                                      MiTuApplication.uploadFlag = false;
                                  }
                              }
                          },
                new UploadOptions(params, type, false, new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        // TODO 下拉菜单显示进度
                    }
                }, new UpCancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        //返回true表示取消上传
                        return isCancelled;
                    }
                }));
    }

    /**
     * Works like getUploadToken, but is signed with "GetVideoToken" and also sends creat_time.
     * creat_time is read from the file name: the 13 characters after the first "VMS_" are parsed
     * as epoch milliseconds. For example, "VMS_1500000000000.mp4" gives 1500000000000 ms, which is
     * then formatted as yyyy:MM:dd HH:mm:ss.
     */
    private void getVideoUploadToken() {
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber(); // phone
        String key = SharedPreferencesUtils.getInstance(this).restoreUserKey(); // key
        RequestParams requestParams = new RequestParams();
        requestParams.put("phone", phone);
        requestParams.put("key", key);
        long time = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        String timeStr = fileName.substring(fileName.indexOf("VMS_") + 4);
        Date date = new Date(Long.parseLong(timeStr.substring(0, 13)));
        requestParams.put("creat_time", simpleDateFormat.format(date));

        requestParams.put("time", time);
        requestParams.put("type", "GetVideoToken");
        String sessionId = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("GetVideoToken" + phone + time + key);
        MiTuApplication.getHttpClient().get(this, RestAPI.getAbsoluteUrl("GetVideoToken"), authorization, sessionId, requestParams,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                        MyLog.i(TAG, "getUploadToken[]>>>status = " + res.optInt("status"));
                        if (res.optInt("status") == 1) {
                            JSONObject jsonObject = res.optJSONObject("data");
                            String token = jsonObject.optString("token");
                            String key = jsonObject.optString("key");
                            MyLog.i(TAG, "getUploadToken[]>>> key = " + key);

                            // TODO 上传大文件
                            postBigFile(token, key, "video");
                        } else {
                            MiTuApplication.uploadFlag = false;
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                        super.onFailure(statusCode, headers, res, t);
                        MiTuApplication.uploadFlag = false;
                    }

                });
    }

    /**
     * Returns true only when the Wi-Fi NetworkInfo exists, is CONNECTED and reports itself
     * available. A null context, or a connection on any other network type, gives false.
     */
    public boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null && wifiNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                return wifiNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * One link of the upload chain. It posts AddNewImageEvent, then either schedules a token
     * request for the first queued file or, when the queue is empty, closes the batch.
     */
    private void doNext() {
        EventBus.getDefault().post(new AddNewImageEvent());
        if (MiTuApplication.uploadingFile.size() > 0) {
            // The saved flag records that a batch has started, so the empty-queue branch shows the
            // completion notice once per batch and then clears it.
            SharedPreferencesUtils.getInstance(this).setUploadFlag(true);
            MiTuApplication.uploadFlag = true;

            // Take the first pending file
            Set<Map.Entry<String, String>> entrySet = MiTuApplication.uploadingFile.entrySet();
            Iterator<Map.Entry<String, String>> it = entrySet.iterator();
            // The loop exits after the first entry, so the file chosen depends on the iteration
            // order of the map MiTuApplication holds.
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                fileName = entry.getKey();
                seqNo = entry.getValue();
                break;
            }
            // The token request runs 50 ms later on weakHandler's thread. The fileName it reads is
            // the one this call just set.
            weakHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The suffix check ignores case, so "clip.mp4" and "CLIP.MP4" both take the
                    // video path. Every other name is treated as an image.
                    if (fileName.toUpperCase().endsWith("MP4")) {
                        getVideoUploadToken();
                    } else {
                        getUploadToken();
                    }
                }
            }, 50);

        } else {
            // Only when a batch was started; otherwise an empty queue, as at an onCreate with
            // nothing pending, does nothing more.
            if (SharedPreferencesUtils.getInstance(this).getUploadFlag()) {

                MiTuApplication.uploadFlag = false;
                //TODO Window 回收,提示上传完成
                builder.setContentTitle("示例相册").setContentText("全部上传完成").setSmallIcon(android.R.drawable.ic_lock_idle_charging);
                notificationManager.notify(28, builder.build());
                // The completion text is posted and then cancelled at once, which removes
                // notification 28 for this batch.
                notificationManager.cancel(28);
                SharedPreferencesUtils.getInstance(this).setUploadFlag(false);
            }
        }

    }
}
