/*
 * Sets up process-wide services when the app starts and hands them to the rest of the program.
 * onCreate runs in a fixed order: it stores the static instance, builds the upload controller,
 * creates the HTTP client and configures the image loader. It then restores the saved user and
 * pending upload info, starts the upload service, and finally posts a user-info request whose
 * reply fills a list in UserInfoConfig. Executors, the bitmap cache and the video proxy are built
 * lazily on first request and kept in fields. Static maps hold friend-name and upload state shared
 * across the app.
 */
package com.zalrenia.mitu;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.WindowManager;

import com.danikula.videocache.HttpProxyCacheServer;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.http.AsyncHttpClient;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.photup.PhotoUploadController;
import com.zalrenia.mitu.photup.tasks.PhotupThreadFactory;
import com.zalrenia.mitu.receiver.UpLoadFileService;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyFileNameGenerator;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.StringUtils;
import com.zalrenia.mitu.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class MiTuApplication extends Application {
    static final String LOG_TAG = "MiTuApplication";
    /**
     * Multiplied by the core count and rounded with Math.round to size the multi-thread pool, e.g.
     * 4 cores give 6 threads and 3 cores give 4.5, rounded to 5.
     */
    static final float EXECUTOR_POOL_SIZE_PER_CORE = 1.5f;
    /**
     * Name handed to the thread factory for the single photo-filter executor.
     */
    public static final String THREAD_FILTERS = "filters_thread";

    /**
     * Static and assigned in onCreate by initAsyncHttpClient, so getHttpClient returns null before
     * the application has been created.
     */
    private static AsyncHttpClient mHttpClient = null;
    /**
     * Assigned at the start of onCreate; getInstance returns null before that.
     */
    private static Application mAppInstance = null;

    private ExecutorService mMultiThreadExecutor;

    private ExecutorService mSingleThreadExecutor;

    private BitmapLruCache mImageCache;

    private PhotoUploadController mPhotoController;

    private ExecutorService mDatabaseThreadExecutor;

    public static boolean uploadFlag = false;
    public static HashMap<String, String> uploadFile;
    public static HashMap<String, String> uploadingFile;

    /**
     * Maps a phone number to a display name; loadStoredUserInfo fills it once stored user data
     * parses.
     */
    public static HashMap<String, String> friendName = new HashMap<>();

    /**
     * Casts the application context, so it throws ClassCastException if the manifest registers a
     * different Application class.
     */
    public static MiTuApplication getApplication(Context context) {
        return (MiTuApplication) context.getApplicationContext();
    }

    /**
     * @return Singleton instance of the Application object
     */
    public static Application getInstance() {
        return mAppInstance;
    }

    public ExecutorService getMultiThreadExecutorService() {
        // A pool that was shut down is replaced on the next call, so callers may shut it down and
        // still get a working executor later.
        if (mMultiThreadExecutor == null || mMultiThreadExecutor.isShutdown()) {

            int numThreads = Math.round(EXECUTOR_POOL_SIZE_PER_CORE * Runtime.getRuntime().availableProcessors());

            mMultiThreadExecutor = Executors.newFixedThreadPool(numThreads, new PhotupThreadFactory());
        }

        return mMultiThreadExecutor;
    }

    public ExecutorService getPhotoFilterThreadExecutorService() {
        // One thread, so filter jobs run one at a time in the order they were submitted.
        if (mSingleThreadExecutor == null || mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor = Executors.newSingleThreadExecutor(new PhotupThreadFactory(THREAD_FILTERS));
        }
        return mSingleThreadExecutor;
    }

    public ExecutorService getDatabaseThreadExecutorService() {
        // Single thread, so database tasks are serialized and never run concurrently with each
        // other.
        if (mDatabaseThreadExecutor == null || mDatabaseThreadExecutor.isShutdown()) {
            mDatabaseThreadExecutor = Executors.newSingleThreadExecutor(new PhotupThreadFactory());
        }
        return mDatabaseThreadExecutor;
    }

    public static HttpProxyCacheServer getProxy(Context context) {
        MiTuApplication app = (MiTuApplication) context.getApplicationContext();
        // Builds the proxy on the first call and returns the same instance afterwards.
        return app.proxy == null ? (app.proxy = app.newProxy()) : app.proxy;
    }

    private HttpProxyCacheServer proxy;

    private HttpProxyCacheServer newProxy() {
        // 512 * 1024 * 1024 = 536,870,912 bytes, which still fits in an int.
        return new HttpProxyCacheServer.Builder(this).maxCacheSize(512 * 1024 * 1024).build();
    }

    public BitmapLruCache getImageCache() {
        if (mImageCache == null) {
            // Built only on first use, with a fraction of one sixth passed to the cache.
            mImageCache = new BitmapLruCache(this, 1 / 6f);
        }

        return mImageCache;
    }

    public PhotoUploadController getPhotoUploadController() {
        // Assigned in onCreate, so this is null until the application has been created.
        return mPhotoController;
    }

    public int getSmallestScreenDimension() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Taking the minimum gives the shorter side whatever the orientation, e.g. a 1080x1920
        // display returns 1080 in both portrait and landscape.
        return Math.min(display.getHeight(), display.getWidth());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mAppInstance = this;

        mPhotoController = new PhotoUploadController(this);
        // Must come before requestUserInfoB, which posts through getHttpClient and would otherwise
        // call post on null.
        initAsyncHttpClient();
        initImageLoader(getApplicationContext());

        loadStoredUserInfo();

        updateUploadFile();

        startService(new Intent(this, UpLoadFileService.class));

        requestUserInfoB();
    }

    private void updateUploadFile() {
        // The return value is discarded; the call is made only for what getFileInfo does.
        SharedPreferencesUtils.getInstance(this).getFileInfo();
    }

    /**
     * 加载已登录的用户信息
     */
    private void loadStoredUserInfo() {
        String oldData = SharedPreferencesUtils.getInstance(this).restoreUserInfo();
        // A missing or empty stored string skips the restore and leaves friendName empty.
        if (StringUtils.isNotEmpty(oldData)) {
            try {
                JSONObject oldResult = new JSONObject(oldData);
                // optJSONObject returns null when the stored JSON has no "data" object, and that
                // null is passed on as is.
                UserInfoConfig.getInstance().updateUserInfo(oldResult.optJSONObject("data"), this);
                friendName.put("13900000000", "米图");
                // Maps the signed-in user's own phone number to "我" (me); both entries are added
                // only when the stored data parsed.
                friendName.put(UserInfoConfig.getInstance().getBeanUserInfo().getPhone(), "我");
            } catch (JSONException e) {
                // Malformed stored JSON is only logged; startup continues with no restored user.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    private static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY is 5, so loader threads run at priority 3, below normal UI work.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new MyFileNameGenerator());
        config.diskCacheSize(512 * 1024 * 1024); // 512 Mb
        // LIFO loads the most recently requested images first, e.g. rows that just scrolled into
        // view.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    public static DisplayImageOptions getDisplayImageOptions() {
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and drops the alpha channel.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.logo2)
                .showImageForEmptyUri(R.drawable.logo2)
                .showImageOnFail(R.drawable.logo2)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public static DisplayImageOptions getRoundDisplayImageOptions() {
        // ARGB_8888 keeps the alpha channel, which the rounded displayer needs for transparent
        // corners.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageForEmptyUri(R.drawable.gallery_detail_default_avatar)
                .showImageOnFail(R.drawable.gallery_detail_default_avatar)
                .showImageOnLoading(R.drawable.gallery_detail_default_avatar)
                .displayer(new FadeInBitmapDisplayer(150))
                .displayer(new RoundedBitmapDisplayer(150))
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    /**
     * Same settings as getRoundDisplayImageOptions except for the placeholder drawable.
     */
    public static DisplayImageOptions getRoundAvatarDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageForEmptyUri(R.drawable.ic_friend_avatar_default)
                .showImageOnFail(R.drawable.ic_friend_avatar_default)
                .showImageOnLoading(R.drawable.ic_friend_avatar_default)
                .displayer(new FadeInBitmapDisplayer(150))
                .displayer(new RoundedBitmapDisplayer(150))
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    /**
     * Same as getRoundAvatarDisplayImageOptions except that it uses the second default avatar
     * drawable.
     */
    public static DisplayImageOptions getRoundAvatarTwoDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageForEmptyUri(R.drawable.ic_friend_avatar_default_two)
                .showImageOnFail(R.drawable.ic_friend_avatar_default_two)
                .showImageOnLoading(R.drawable.ic_friend_avatar_default_two)
                .displayer(new FadeInBitmapDisplayer(150))
                .displayer(new RoundedBitmapDisplayer(150))
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    private void initAsyncHttpClient() {
        mHttpClient = new AsyncHttpClient();
    }

    public static AsyncHttpClient getHttpClient() {
        return mHttpClient;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // The cache is trimmed only if getImageCache has already created it; no cache is created
        // here.
        if (mImageCache != null) {
            mImageCache.trimMemory();
        }
    }

    /**
     * 请求用户信息
     */
    private void requestUserInfoB() {
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        // The same timestamp is sent as a parameter and hashed into the authorization digest,
        // tying the signature to this request.
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("type", "UserInfoB");
        params.put("version", Utils.getAppVersionCode(this));
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        // Digest input is "UserInfoB" + phone + time + key, concatenated with no separators, e.g.
        // "UserInfoB" + "123" + "456" + key.
        String authorization = MD5Utils.getMD5String("UserInfoB" + phone
                + time + key);
        getHttpClient().post(this, RestAPI.getAbsoluteUrl("UserInfoServlet.do"),
                authorization, cookie, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        MyLog.i("requestUserInfoB[]>>>>onSuccess[]>>>>status code = " + statusCode + ", res = " + response.toString());
                        // optInt yields 0 when "status" is absent, so only an explicit status of 1
                        // is treated as success.
                        int status = response.optInt("status");
                        if (status == 1) {
                            JSONArray json = response.optJSONObject("data").optJSONArray("list");
                            // Each string in data.list is appended in order to UserInfoConfig's
                            // MituF collection.
                            for (int i = 0; i < json.length(); i++) {
                                UserInfoConfig.getInstance().getMituF().add(json.optString(i));
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Failures go only to the base handler; there is no retry and nothing is
                        // changed.
                        super.onFailure(statusCode, headers, responseString, throwable);
                    }
                });
    }
}
