/*
 * Shows one posted picture or video with its caption, like and comment counts, comment list and
 * comment box, and lets the viewer comment, like, delete, edit the caption, toggle commenting and
 * change albums. onCreate reads the intent and builds the scroll content once. requestImageInfo
 * then fetches the detail into mBeanImageDetail, and reInitView fills the views from it, so most
 * handlers need that bean present. Each server call posts a signed form to the same image servlet.
 * Video streams through a local caching proxy into a MediaPlayer on a SurfaceView, and one
 * NumberProgressBar is shared by image download, buffering, cache and playback progress.
 */
package com.zalrenia.mitu.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.badoo.mobile.util.WeakHandler;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.adapter.ImageDetailCommentListAdapter;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.data.bean.BeanImageDetail;
import com.zalrenia.mitu.data.bean.BeanUserInfoAlbum;
import com.zalrenia.mitu.event.DeleteImageEvent;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.DisplayUtils;
import com.zalrenia.mitu.utils.FastJsonTools;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.StringUtils;
import com.zalrenia.mitu.utils.Utils;
import com.zalrenia.mitu.widget.MyProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Acts as the click listener for most clickable views and as the SurfaceHolder callback for the
 * video surface; onClick tells the sources apart by view id.
 */
public class ImageDetailActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {
    private static final String TAG = "ImageDetailActivity";
    /**
     * Intent extra keys read by getIntentData. The URL extra feeds only the video thumbnail; the
     * image and video actually shown come from the server reply.
     */
    public static final String INTENT_DATA_IMAGE_KEY = "image_info_key";
    public static final String INTENT_DATA_IMAGE_URL = "image_info_url";
    public static final String INTENT_DATA_IMAGE_MIME_TYPE = "image_info_mime_type";
    public static final String INTENT_DATA_IMAGE_PHONE = "image_info_phone";
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult: 10 for
     * caption editing, 11 for album selection.
     */
    private static final int ACTIVITY_REQUEST_IMAGE_CONTENT = 10;
    private static final int ACTIVITY_REQUEST_IMAGE_GALLERY = 11;

    private PullToRefreshScrollView mPullToRefreshScrollView;
    private ScrollView mScrollView;
    private LinearLayout mBackLinear;
    private ListView mCommentListView;
    private TextView mNickNameView;
    private TextView mTimeView;
    private TextView mImageContentView;
    private TextView mCommentNumberView;
    private TextView mFollowNumberView;
    private EditText mCommentEdit;
    private Button mPostCommentButton;
    private ImageView mHeaderImageView;
    private ViewFlipper mViewFlipper;
    private SurfaceView mVideoSurfaceView;
    private ImageView mPlayVideoView = null;
    private ImageView mPlayVideoViewBg;
    private ImageView mVideoThumbView;
    private ProgressBar mVideoLoadingProgressBar;

    private ImageDetailCommentListAdapter mAdapter;
    private String mImageKey;
    private String mImageUrl = "";
    /**
     * These defaults are replaced in getIntentData by whatever the intent holds, so buildImageView
     * sees the intent's value; only "video" and "image" build a media view.
     */
    private String mMimeType = "image";
    private String mPhone = "";

    private Button mDeleteImageButton;
    private Button mCloseCommentButton;

    /**
     * Null until the first successful requestImageInfo. The header image and caption clicks and
     * surfaceCreated check it before use.
     */
    private BeanImageDetail mBeanImageDetail = null;

    /**
     * Set only when buildView adds the source section, under the same owner test that reInitView
     * applies before calling reIntentImageFromView.
     */
    private LinearLayout mSourceFromGalleryContainer = null;

    private int mScreenWidth = 0;
    /**
     * Position saved in onPause; surfaceCreated treats a value above zero as a sign that playback
     * was under way.
     */
    private int mPlayPosition = 0;

    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;
    private MyProgressDialog mDialog = null;
    private NumberProgressBar npb;
    /**
     * Drives the playback ticker; onPrepared and onDestroy clear all of its callbacks.
     */
    WeakHandler handler = new WeakHandler();
    /**
     * Playback ticker: it adds 100 ms to videoTime, shows that as a percentage of the duration and
     * reposts itself. With a 10000 ms video the first run moves videoTime from 100 to 200 and sets
     * 200*100/10000 = 2.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override public void run() { videoTime += 100; npb.setProgress(videoTime * 100 / tVideoTime); handler.postDelayed(this, 100L); }
    };
    /**
     * videoTime is elapsed milliseconds counted by the ticker; tVideoTime is the duration reported
     * by MediaPlayer. onPrepared sets both.
     */
    private int videoTime, tVideoTime;
    /**
     * True when the logged-in user's phone matches the image's phone; isOwner comes from the
     * intent's boolean extra. Either flag shows the album section and the operation bar, but only
     * isOwnImage allows caption editing, the comment toggle and the empty-caption prompt.
     */
    private boolean isOwnImage = true;
    
    private boolean isOwner = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        // The translucent status flag exists from API 19, the level setTranslucentStatus targets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        // enable status bar tint
        tintManager.setStatusBarTintEnabled(true);
        // set the status bar tint resource
        tintManager.setStatusBarTintResource(R.color.black);
        // Read before any view is built, because the image load callbacks size the flipper to this
        // width.
        mScreenWidth = Utils.getScreenWidthPx(this);
        mDialog = new MyProgressDialog(this);
        // Prepared before buildView starts the thumbnail load, whose listener resets it. The text
        // is hidden and the range is 0 to 100.
        npb = (NumberProgressBar) findViewById(R.id.numberbar);
        npb.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
        npb.setProgress(0);
        npb.setMax(100);
        // Order matters. The intent must be read first, because mime type and ownership pick the
        // layout. initView must supply mScrollView before buildView fills it. The request comes
        // last, because its reply writes into the views built here.
        getIntentData();
        initView();
        buildView();
        requestImageInfo();
    }

    /**
     * Sets or clears only the translucent-status bit in the window flags and applies the changed
     * attributes; all other flag bits are kept.
     */
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.i(TAG, "onResume[]>>>>");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.i(TAG, "onPause[]>>>>");
        if (mMediaPlayer != null) {
            // The position is taken before stop. After stop the player has to be prepared again
            // before it can play, so the play button and its backdrop are shown again for the user
            // to restart.
            mPlayPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.stop();
        }
        if (mPlayVideoView != null) {
            mPlayVideoView.setVisibility(View.VISIBLE);
        }
        if (mPlayVideoViewBg != null) {
            mPlayVideoViewBg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The player exists only for videos. It is stopped, reset and released, and the reference
        // is dropped so the null checks elsewhere see it gone.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mBufferingUpdateListener = null;
        }
        // Unregistered here for images too, where playVideo never registered it.
        MiTuApplication.getProxy(this).unregisterCacheListener(mCacheListener);
        // Removes the ticker so it stops reposting itself once the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Copies the four string extras and the "OWER" boolean into fields; getStringExtra gives null
     * for any extra the intent lacks.
     */
    private void getIntentData() {
        mImageKey = getIntent().getStringExtra(INTENT_DATA_IMAGE_KEY);
        mImageUrl = getIntent().getStringExtra(INTENT_DATA_IMAGE_URL);
        mMimeType = getIntent().getStringExtra(INTENT_DATA_IMAGE_MIME_TYPE);
        mPhone = getIntent().getStringExtra(INTENT_DATA_IMAGE_PHONE);
        isOwner = getIntent().getBooleanExtra("OWER", false);
        // isOwnImage stays true only when the logged-in user's phone equals the image owner's
        // phone. A missing phone extra also clears it.
        if(!UserInfoConfig.getInstance().getBeanUserInfo().getPhone().equals(mPhone)){//朋友
        	isOwnImage = false;
        }
    }

    private void initView() {
        mBackLinear = (LinearLayout) findViewById(R.id.detail_goback);
        mBackLinear.setOnClickListener(this);
        mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.image_detail_ptr);
        mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            // Pulling down stops a playing video, shows the play controls again and reloads the
            // detail; requestImageInfo's handlers close the refresh indicator.
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mPlayVideoView.setVisibility(View.VISIBLE);
                    mPlayVideoViewBg.setVisibility(View.VISIBLE);
                }
                requestImageInfo();
            }
        });
        // The inner ScrollView is kept because buildView replaces its content.
        mScrollView = mPullToRefreshScrollView.getRefreshableView();
    }

    private void buildView() {
        // The container from the inflated layout is filled in display order: media header, album
        // source (owners only), comments, then the comment box.
        LinearLayout mContainer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.empty_contaienr_linearlayout, null).findViewById(R.id.list_item_container);
        mContainer.removeAllViews();
        mContainer.addView(buildImageView());
        if(isOwner || isOwnImage){
        	mContainer.addView(buildSourceFromView());
        }
        mContainer.addView(buildCommentsView());
        mContainer.addView(buildPostCommentView());

        // Any old content is removed before the new container goes in, and the view scrolls back
        // to the top.
        mScrollView.removeAllViews();
        mScrollView.addView(mContainer);
        mScrollView.smoothScrollTo(0, 0);
    }

    private View buildImageView() {
        View mView = LayoutInflater.from(this).inflate(R.layout.view_image_detail_header, null);

        // init view flipper
        mViewFlipper = (ViewFlipper) mView.findViewById(R.id.image_detail_view_flipper);
        // The intent's mime type picks the flipper page: child 0 holds the video surface and
        // thumbnail, child 1 the still image.
        if (mMimeType.equals("video")) {
            mViewFlipper.setDisplayedChild(0);
            mVideoSurfaceView = (SurfaceView) mView.findViewById(R.id.image_detail_video_surface_view);
            // Registering this activity on the holder lets the surface callbacks keep
            // mSurfaceHolder current. The push-buffers type is what pre-Honeycomb platforms need
            // for video output and is ignored on later ones.
            mSurfaceHolder = mVideoSurfaceView.getHolder();
            mSurfaceHolder.addCallback(this);
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // Created only here, so mMediaPlayer stays null for images.
            mMediaPlayer = new MediaPlayer();

            mVideoThumbView = (ImageView) mView.findViewById(R.id.image_detail_video_thumb_view);
            // The thumbnail loads from the intent's URL before any server reply. When it arrives,
            // the thumbnail and the flipper both get the full screen width and a height from
            // DisplayUtils for that bitmap's width and height.
            ImageLoader.getInstance().displayImage(mImageUrl, mVideoThumbView, MiTuApplication.getDisplayImageOptions(),
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            npb.setProgress(0);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            MyLog.i(TAG, "video thumb image size, w =  " + loadedImage.getWidth() + ", h = " + loadedImage.getHeight());
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoThumbView.getLayoutParams();
                            lp.width = mScreenWidth - Utils.dpToPx(0);
                            lp.height = DisplayUtils.getFullWidthDisplayHeight(ImageDetailActivity.this, loadedImage.getWidth(), loadedImage.getHeight());
                            mVideoThumbView.setLayoutParams(lp);

                            LinearLayout.LayoutParams flipperLP = (LinearLayout.LayoutParams) mViewFlipper.getLayoutParams();
                            flipperLP.width = mScreenWidth - Utils.dpToPx(0);
                            flipperLP.height = DisplayUtils.getFullWidthDisplayHeight(ImageDetailActivity.this, loadedImage.getWidth(), loadedImage.getHeight());
                            mViewFlipper.setLayoutParams(flipperLP);

                            if (loadedImage != null) {
                                FadeInBitmapDisplayer.animate(view, 500);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
            // The play button, its backdrop and the spinner exist only in the video branch;
            // onClick and the media listeners rely on them being set.
            mPlayVideoViewBg = (ImageView) mView.findViewById(R.id.image_detail_video_play_view_bg);
            mPlayVideoView = (ImageView) mView.findViewById(R.id.image_detail_video_play_view);
            mVideoLoadingProgressBar = (ProgressBar) mView.findViewById(R.id.image_detail_video_loading_view);
            mPlayVideoView.setOnClickListener(this);
        } else if (mMimeType.equals("image")) {
            mViewFlipper.setDisplayedChild(1);
            // For images only the view is found here; reInitView loads the picture once the server
            // URL is known.
            mHeaderImageView = (ImageView) mView.findViewById(R.id.image_detail_header_image);
            mHeaderImageView.setOnClickListener(this);
        }
        mImageContentView = (TextView) mView.findViewById(R.id.image_detail_content);
        // Every viewer gets the listener, which makes the view clickable; the ownership test below
        // may undo that.
        mImageContentView.setOnClickListener(this);
        mNickNameView = (TextView) mView.findViewById(R.id.image_detail_header_nickname);
        mTimeView = (TextView) mView.findViewById(R.id.image_detail_header_time);
        mCloseCommentButton = (Button) mView.findViewById(R.id.image_detail_header_close_comment);
        mCloseCommentButton.setOnClickListener(this);
        mCloseCommentButton.setTag(true);// true 为"可以评论" false 为"不可以评论"
        mDeleteImageButton = (Button) mView.findViewById(R.id.image_detail_header_delete_image);
        // Always made visible here; the operation bar below is hidden for viewers who pass neither
        // ownership test.
        mDeleteImageButton.setVisibility(View.VISIBLE);
        mDeleteImageButton.setOnClickListener(this);
        if(!isOwnImage && !isOwner){//查看好友时隐藏操作栏
        	LinearLayout oper = (LinearLayout) mView.findViewById(R.id.operation);
        	oper.setVisibility(View.GONE);
        }
        if (isOwnImage) {
        	mImageContentView.setClickable(true);
        }else{
        	// This must come after setOnClickListener above, because setting a listener makes the
        	// view clickable again. For an owner who is not the logged-in user, the text is shown
        	// but cannot be edited.
        	mImageContentView.setClickable(false);
        	mCloseCommentButton.setVisibility(View.INVISIBLE);
        }
        return mView;
    }

    /**
     * Inflates the album section and keeps its container for reIntentImageFromView to fill.
     */
    private View buildSourceFromView() {
        View mView = LayoutInflater.from(this).inflate(R.layout.view_image_detail_source, null);
        mSourceFromGalleryContainer = (LinearLayout) mView.findViewById(R.id.image_from_gallery_container);
        return mView;
    }

    /**
     * 设置评论信息
     */
    private View buildCommentsView() {
        // The adapter starts empty, and reInitView hands it the comment list when the reply has
        // comments.
        View mView = LayoutInflater.from(this).inflate(R.layout.view_image_detail_comments, null);
        mFollowNumberView = (TextView) mView.findViewById(R.id.image_detail_like_number);
        // Tapping the like count sends a like through onClick.
        mFollowNumberView.setOnClickListener(this);
        mCommentNumberView = (TextView) mView.findViewById(R.id.image_detail_comment_number);
        mCommentListView = (ListView) mView.findViewById(R.id.image_detail_comment_list);
        mAdapter = new ImageDetailCommentListAdapter(this);
        mCommentListView.setAdapter(mAdapter);
        return mView;
    }

    private View buildPostCommentView() {
        View mView = LayoutInflater.from(this).inflate(R.layout.view_image_detail_post_layout, null);
        mCommentEdit = (EditText) mView.findViewById(R.id.image_detail_comment_edit);
        mPostCommentButton = (Button) mView.findViewById(R.id.image_detail_comment_post_button);
        // Only the button gets a listener; the edit text is read when the button is tapped.
        mPostCommentButton.setOnClickListener(this);
        return mView;
    }

    /**
     * Fills the views from mBeanImageDetail after each successful info request. Here the server's
     * mime type decides, not the intent's, and for video, playback starts at once, on a
     * pull-to-refresh reload as well.
     */
    private void reInitView() {
        if (mBeanImageDetail.getMimeType().equals("video")) {
            playVideo();

        } else if (mBeanImageDetail.getMimeType().equals("image")) {
            // Shown while the picture downloads and dismissed in onLoadingComplete.
            mDialog.show();
            ImageLoader.getInstance().displayImage(mBeanImageDetail.getUrl(), mHeaderImageView, MiTuApplication.getDisplayImageOptions(),
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            npb.setProgress(0);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            mDialog.dismiss();
                            MyLog.i(TAG, "load image view complete[]>>width = " + loadedImage.getWidth());
                            MyLog.i(TAG, "load image view complete[]>>height = " + loadedImage.getHeight());
                            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mViewFlipper.getLayoutParams();
                            lp.width = mScreenWidth - Utils.dpToPx(0);
                            // The flipper gets the full screen width and the height DisplayUtils
                            // derives for the bitmap, and the progress bar is hidden once the
                            // image is in.
                            lp.height = DisplayUtils.getFullWidthDisplayHeight(ImageDetailActivity.this, loadedImage.getWidth(), loadedImage.getHeight());
                            mViewFlipper.setLayoutParams(lp);
                            npb.setVisibility(View.GONE);
                            if (loadedImage != null) {
                                FadeInBitmapDisplayer.animate(view, 300);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // The product is taken as a long so large byte counts cannot overflow
                            // int: 30000 of 120000 bytes gives 3000000 / 120000 = 25.
                            npb.setProgress((int) (current * 100L / total));
                        }
                    });
        }

        // Only the image's holder sees an edit prompt for an empty caption; everyone else sees the
        // caption as it is.
        if (isOwnImage && StringUtils.isEmpty(mBeanImageDetail.getContent())) {//如果是自己日记 而且内容为空
            mImageContentView.setText("这个照片没有备注信息, 点击进行编辑");
        } else {
            mImageContentView.setText(mBeanImageDetail.getContent());
        }
        // The shown name is looked up by phone in the application's friendName map, not taken from
        // the reply.
        mNickNameView.setText(MiTuApplication.friendName.get(mBeanImageDetail.getPhone()));
        mTimeView.setText(mBeanImageDetail.getTime());
        mCommentNumberView.setText(String.valueOf(mBeanImageDetail.getCommentSum()));
        mFollowNumberView.setText(String.valueOf(mBeanImageDetail.getZanSum()));
        mScrollView.smoothScrollTo(0, 0);

        // Same owner test as buildView, the only place mSourceFromGalleryContainer gets created.
        if(isOwner || isOwnImage){
        	reIntentImageFromView();
        }
        // An empty comment list leaves the adapter with whatever list it held before.
        if (mBeanImageDetail.getComment().size() > 0) {
            mAdapter.setCommentList(mBeanImageDetail.getComment());
        }
    }

    private void reIntentImageFromView() {
        // Builds one centred label from the names of the albums named by the bean's sequence
        // numbers, each name led by a space, then a set-up hint. For albums named A and B the text
        // is " A B (点击可设置) ".
        int count = mBeanImageDetail.getSeqNo().size();
        MyLog.i(TAG, "gallery count = " + count);
        // The old label is removed first so repeated calls, after a reload or an album change, do
        // not stack labels; the container's own layout params are set back unchanged.
        mSourceFromGalleryContainer.removeAllViews();
        FrameLayout.LayoutParams containerLP = (FrameLayout.LayoutParams) mSourceFromGalleryContainer.getLayoutParams();
        mSourceFromGalleryContainer.setLayoutParams(containerLP);

        String sourseName = "";
        for (int i = 0; i < count; i++) {
            int seqNo = mBeanImageDetail.getSeqNo().get(i);
            // The lookup searches the logged-in user's own albums.
            BeanUserInfoAlbum album = getGalleryInfo(seqNo);
            sourseName += (" "+album.getName());
        }
        
        sourseName += " (点击可设置) ";
        TextView moreView = new TextView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        moreView.setLayoutParams(lp);
        moreView.setGravity(Gravity.CENTER);
        moreView.setText(sourseName);
        mSourceFromGalleryContainer.addView(moreView);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(ImageDetailActivity.this, SetImageFromActivity.class);
                // The sequence numbers go out as the list's toString text, such as "[2, 5]"; the
                // result returns to onActivityResult under the gallery request code.
                intent.putExtra("IMAGE_GALLERY_SEQ_NO", mBeanImageDetail.getSeqNo().toString());
                intent.putExtra("IMAGE_KEY", mBeanImageDetail.getKey());
                startActivityForResult(intent, ACTIVITY_REQUEST_IMAGE_GALLERY);
            }
        });
    }

    /**
     * Linear search of the user's own albums for the first entry with this sequence number;
     * returns null when none matches or the list is empty.
     */
    private BeanUserInfoAlbum getGalleryInfo(int seqNo) {
        List<BeanUserInfoAlbum> beanUserInfoAlbumList = UserInfoConfig.getInstance().getSelfAlbum();
        for (BeanUserInfoAlbum album : beanUserInfoAlbumList) {
            if (album.getSeqNo() == seqNo) {
                return album;
            }
        }
        return null;
    }

    private void requestImageInfo() {
        // Same pattern as the other server calls: the stored phone and user key sign the request,
        // while the "key" parameter carries the image key. The authorization value is the MD5 of
        // type name, phone, time and user key, joined in that order.
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("key", mImageKey);
        params.put("type", "getImageInfo");
        // The same millisecond time is sent as a parameter and mixed into the signature.
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("version", Utils.getAppVersionCode(this));
        // The stored session id goes out as the cookie; a successful reply saves any new cookie
        // from its headers.
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("getImageInfo" + phone + time + key);
        MiTuApplication.getHttpClient().post(this, RestAPI.getAbsoluteUrl("ImageServlet.do"), authorization, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "requestImageInfo[]>>>onSuccess[] >>> res = " + response.toString());
                // Any status other than 1 closes the screen. A network failure only closes the pull
                // indicator and leaves the screen open.
                if (response.optInt("status") == 1) {
                    JSONObject dataObject = response.optJSONObject("data");
                    mBeanImageDetail = FastJsonTools.deserialize(dataObject.toString(), BeanImageDetail.class);
                    // The refresh indicator is closed before the views are refilled.
                    mPullToRefreshScrollView.onRefreshComplete();
                    reInitView();
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(ImageDetailActivity.this, "requestImageInfo", headers);
                    }
                } else {

                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mPullToRefreshScrollView.onRefreshComplete();
            }
        });
    }

    /**
     * Compares view ids in a fixed order. Views that exist only for one media type are
     * null-checked first, and the header image and caption clicks wait for the detail to load.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == mPostCommentButton.getId()) {
            // An empty comment gets a toast and no request.
            if (StringUtils.isEmpty(mCommentEdit.getText().toString())) {
                Toast.makeText(ImageDetailActivity.this, "还没写评论呢...", Toast.LENGTH_SHORT).show();
            } else {
                if (mDialog != null) {
                    mDialog.show();
                }
                requestPostComment();
            }
        } else if (v.getId() == mCloseCommentButton.getId()) {//开启评论或者关闭评论
            if (mDialog != null) {
                mDialog.show();
            }
            // The reference comparison works because setTag(false) autoboxes through
            // Boolean.valueOf, which returns the same cached Boolean.FALSE. A false tag means
            // commenting is off, so the tap turns it on.
            if (mCloseCommentButton.getTag() == Boolean.valueOf(false)) {//是不可以评论 开启
                requestOpenComment();
            } else {//是可以评论 关闭
                requestCloseComment();
            }
        } else if (v.getId() == mBackLinear.getId()) {
            finish();
        } else if (mDeleteImageButton != null && v.getId() == mDeleteImageButton.getId()) {
            if (mDialog != null) {
                mDialog.show();
            }
            requestDeleteImage();
        } else if (v.getId() == mFollowNumberView.getId()) {
            if (mDialog != null) {
                mDialog.show();
            }
            requestAddZan();
        } else if (mPlayVideoView != null && v.getId() == mPlayVideoView.getId()) {
            // The controls hide and the spinner shows until onPrepared or a buffering update hides
            // it.
            mPlayVideoView.setVisibility(View.GONE);
            mPlayVideoViewBg.setVisibility(View.GONE);
            mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
            playVideo();
        } else if (mHeaderImageView != null && v.getId() == mHeaderImageView.getId() && mBeanImageDetail != null) {
            Intent intent = new Intent(ImageDetailActivity.this, ImageViewerActivity.class);
            // The full-screen viewer gets the server URL, not the intent's.
            intent.putExtra("BUCKET_URL", mBeanImageDetail.getUrl());
            ImageViewerActivity.launch(ImageDetailActivity.this, intent);
        } else if (v.getId() == mImageContentView.getId() && mBeanImageDetail != null) {
            Intent intent = new Intent(ImageDetailActivity.this, ImageContentEditActivity.class);
            intent.putExtra("IMAGE_KEY", mBeanImageDetail.getKey());
            // The text passed is whatever the view shows, which for an empty caption on one's own
            // image is the edit prompt.
            intent.putExtra("IMAGE_CONTENT", mImageContentView.getText().toString());
            startActivityForResult(intent, ACTIVITY_REQUEST_IMAGE_CONTENT);
        }
    }

    private void playVideo() {
        try {
            // The proxy returns a local URL that streams and caches the remote file; the cache
            // listener registered for this URL reports the cached percentage to the progress bar.
            HttpProxyCacheServer proxy = MiTuApplication.getProxy(this);
            String videoUrl = mBeanImageDetail.getUrl();
            MyLog.i(TAG, "playVideo[]>>>>videoUrl = " + videoUrl);
            proxy.registerCacheListener(mCacheListener, videoUrl);
            String proxyUrl = proxy.getProxyUrl(videoUrl, this);
            MyLog.i(TAG, "playVideo[]>>>>proxyUrl = " + proxyUrl);
            // reset puts the player into the idle state, the only state that accepts
            // setDataSource, whether it was new, stopped or completed.
            mMediaPlayer.reset();
            mMediaPlayer.setDisplay(mSurfaceHolder);
            mMediaPlayer.setDataSource(proxyUrl);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnCompletionListener(mCompleteListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnInfoListener(mInfoListener);
            // prepareAsync returns at once; playback begins in mPreparedListener.
            mMediaPlayer.prepareAsync();
            if (isOwnImage && StringUtils.isEmpty(mBeanImageDetail.getContent())) {//如果是自己日记 而且内容为空
            	mImageContentView.setText("这个视频没有备注信息, 点击进行编辑");
            } else {
                mImageContentView.setText(mBeanImageDetail.getContent());
            }
        } catch (IOException e) {
            // An IOException from setDataSource is only printed.
            e.printStackTrace();
        }
    }

    private void requestDeleteImage() {
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        // The first album sequence number goes with the delete; the bean must hold at least one,
        // or get(0) throws.
        params.put("seqNo", mBeanImageDetail.getSeqNo().get(0));
        params.put("key", mImageKey);
        params.put("type", "deleteImage");
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("version", Utils.getAppVersionCode(this));
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("deleteImage" + phone + time + key);
        MiTuApplication.getHttpClient().post(this, RestAPI.getAbsoluteUrl("ImageServlet.do"), authorization, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "requestDeleteImage[]>>>onSuccess[] >>> res = " + response.toString());
                if (response.optInt("status") == 1) {
                    Toast.makeText(ImageDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    // finish does not end this method, so the DeleteImageEvent is still posted on
                    // EventBus and the cookie saved; the dialog is left to close with the
                    // activity.
                    ImageDetailActivity.this.finish();
                    postEvent(new DeleteImageEvent());
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(ImageDetailActivity.this, "requestDeleteImage", headers);
                    }
                } else {
                    Toast.makeText(ImageDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }

    private void requestPostComment() {
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("key", mImageKey);
        params.put("content", mCommentEdit.getText().toString());
        params.put("type", "discussImage");
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("version", Utils.getAppVersionCode(this));
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("discussImage" + phone + time + key);
        MiTuApplication.getHttpClient().post(this, RestAPI.getAbsoluteUrl("ImageServlet.do"), authorization, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "requestPostComment[]>>>onSuccess[] >>> res = " + response.toString());
                int status = response.optInt("status");
                if (status == 1) {
                    Toast.makeText(ImageDetailActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                    mCommentEdit.setText("");
                    // Turning focusability off and back on removes focus from the cleared edit
                    // box.
                    mCommentEdit.setFocusableInTouchMode(false);
                    mCommentEdit.setFocusable(false);
                    mCommentEdit.setFocusableInTouchMode(true);
                    mCommentEdit.setFocusable(true);
                    // Reloading the detail brings in the new comment and the updated counts.
                    requestImageInfo();
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(ImageDetailActivity.this, "requestPostComment", headers);
                    }
                } else {
                    Toast.makeText(ImageDetailActivity.this, "评论失败，请重试", Toast.LENGTH_SHORT).show();
                }
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }

    private void requestAddZan() {
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("key", mImageKey);
        params.put("type", "zanImage");
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("version", Utils.getAppVersionCode(this));
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("zanImage" + phone + time + key);
        MiTuApplication.getHttpClient().post(this, RestAPI.getAbsoluteUrl("ImageServlet.do"), authorization, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "requestZanImage[]>>>onSuccess[] >>> res = " + response.toString());
                if (response.optInt("status") == 1) {
                    // The reply's msg field carries the new like count, shown as given.
                    String newZanNumberString = response.optString("msg");
                    mFollowNumberView.setText(newZanNumberString);
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(ImageDetailActivity.this, "requestAddZan", headers);
                    }
                } else {
                    Toast.makeText(ImageDetailActivity.this, "没点赞成功哦，再赞一个吧", Toast.LENGTH_SHORT).show();
                }
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(ImageDetailActivity.this, "没点赞成功哦，再赞一个吧", Toast.LENGTH_SHORT).show();
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }

    //关闭"可以评论"
    private void requestCloseComment() {
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("key", mImageKey);
        params.put("type", "setmedalimage");
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("name", "unDiscuss");
        params.put("version", Utils.getAppVersionCode(this));
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("setmedalimage" + phone + time + key);
        MiTuApplication.getHttpClient().post(this, RestAPI.getAbsoluteUrl("ImageServlet.do"), authorization, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "requestCloseComment[]>>>onSuccess[] >>> res = " + response.toString());
                int status = response.optInt("status");
                // For this toggle the server reports success with status 0, unlike the other
                // calls, where 1 means success.
                if (status == 0) {
                    mCloseCommentButton.setText("开启评论");
                    // The tag flips only on success, so the next tap in onClick sends the opposite
                    // request.
                    mCloseCommentButton.setTag(false);
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(ImageDetailActivity.this, "requestAddZan", headers);
                    }
                } else {
                    Toast.makeText(ImageDetailActivity.this, "关闭评论失败", Toast.LENGTH_SHORT).show();
                }
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(ImageDetailActivity.this, "关闭评论失败", Toast.LENGTH_SHORT).show();
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }

    //打开"可以评论"
    private void requestOpenComment() {
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("key", mImageKey);
        params.put("type", "setmedalimage");
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("name", "unDiscuss");
        params.put("version", Utils.getAppVersionCode(this));
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("setmedalimage" + phone + time + key);
        MiTuApplication.getHttpClient().post(this, RestAPI.getAbsoluteUrl("ImageServlet.do"), authorization, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "requestOpenComment[]>>>onSuccess[] >>> res = " + response.toString());
                int status = response.optInt("status");
                // Success is status 0 here as well; the tag returns to true, the state
                // buildImageView starts with.
                if (status == 0) {
                    mCloseCommentButton.setText("关闭评论");
                    mCloseCommentButton.setTag(true);
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(ImageDetailActivity.this, "requestAddZan", headers);
                    }
                } else {
                    Toast.makeText(ImageDetailActivity.this, "开启评论失败", Toast.LENGTH_SHORT).show();
                }
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(ImageDetailActivity.this, "开启评论失败", Toast.LENGTH_SHORT).show();
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });
    }

    /**
     * Buffering progress reported by the player while the proxied stream loads.
     */
    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            MyLog.i(TAG, "onBufferingUpdate[]>>>>>percent = " + percent);
            // The spinner hides at a full buffer. Below that it shows, and the shared progress bar
            // takes the buffered percent, which cache and ticker updates can overwrite.
            if (percent == 100) {
                mVideoLoadingProgressBar.setVisibility(View.GONE);
            } else {
                mVideoLoadingProgressBar.setVisibility(View.VISIBLE);
                //设置进度条百分比
                npb.setProgress(percent);
            }
        }
    };

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            MyLog.i(TAG, "onPrepared[]>>>>>>>>>>OK");
            // 隐藏视频预览图
            mVideoThumbView.setVisibility(View.GONE);
            // 隐藏进度条
            mVideoLoadingProgressBar.setVisibility(View.GONE);
            // 隐藏视频控制相关布局
            mPlayVideoView.setVisibility(View.GONE);
            mPlayVideoViewBg.setVisibility(View.GONE);
            // 播放视频
            mMediaPlayer.start();

            videoTime = 100;
            // getDuration is in milliseconds, the same unit as the ticker's 100 ms steps.
            tVideoTime = mMediaPlayer.getDuration();
            // The ticker is posted at uptime 100 ms, which has already passed, so it runs at once.
            // From then on it reposts itself every 100 ms until onDestroy clears the handler. A
            // ticker of an earlier playback is removed first, so only one runs.
            handler.removeCallbacksAndMessages(null);
            handler.postAtTime(mUpdateTimeTask, 100);
        }
    };

    private MediaPlayer.OnCompletionListener mCompleteListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            MyLog.i(TAG, "onCompletion[]>>>>>>>>>>");
            // 播放完毕
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mPlayVideoViewBg.setVisibility(View.VISIBLE);
            mPlayVideoView.setVisibility(View.VISIBLE);
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            MyLog.i(TAG, "onError[]>>>>>>>>>>");
            // Each known error code is only logged; other codes pass without a log line.
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    MyLog.i(TAG, "Play Error:::MEDIA_ERROR_UNKNOWN");
                    break;
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    MyLog.i(TAG, "Play Error:::MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    MyLog.i(TAG, "Play Error:::MEDIA_ERROR_SERVER_DIED");
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    MyLog.i(TAG, "Play Error:::MEDIA_ERROR_IO");
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    MyLog.i(TAG, "Play Error:::MEDIA_ERROR_MALFORMED");
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    MyLog.i(TAG, "Play Error:::MEDIA_ERROR_UNSUPPORTED");
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    MyLog.i(TAG, "Play Error:::MEDIA_ERROR_TIMED_OUT");
                    break;
            }
            // Reset returns the player to idle; false tells MediaPlayer the error was not handled
            // here.
            mMediaPlayer.reset();
            return false;
        }
    };

    /**
     * Logs a few info codes; returning false leaves them unhandled.
     */
    private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            MyLog.i(TAG, "onInfo[]>>>>>>>>>>what = " + what + "extra = " + extra);
            switch (what) {
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    MyLog.i(TAG, "onInfo[]>>>>>>>>>>MEDIA_INFO_NOT_SEEKABLE");
                    break;
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    MyLog.i(TAG, "onInfo[]>>>>>>>>>>MEDIA_INFO_BAD_INTERLEAVING");
                    break;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    MyLog.i(TAG, "onInfo[]>>>>>>>>>>MEDIA_INFO_METADATA_UPDATE");
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    MyLog.i(TAG, "onInfo[]>>>>>>>>>>MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;
            }
            return false;
        }
    };

    /**
     * Percentage of the video file held in the proxy's cache, written to the shared progress bar.
     */
    private CacheListener mCacheListener = new CacheListener() {
        @Override
        public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
            npb.setProgress(percentsAvailable);
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        MyLog.i(TAG, "surfaceCreated{}>>>>");
        mSurfaceHolder = holder;
        // The surface is created again when the activity comes back to the front. A saved position
        // above zero, a loaded detail and video mode together start playVideo on the fresh holder.
        if (mPlayPosition > 0 && mBeanImageDetail != null && mMimeType.equals("video")) {
            MyLog.i(TAG, "surfaceCreated{}>>>>playVideo");
            mPlayVideoView.setVisibility(View.GONE);
            mPlayVideoViewBg.setVisibility(View.GONE);
            playVideo();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        MyLog.i(TAG, "surfaceChanged{}>>>>width = " + width + ", height = " + height);
        // Keeps the latest holder for setDisplay in playVideo.
        mSurfaceHolder = holder;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        MyLog.i(TAG, "surfaceDestroyed{}>>>>");
        mSurfaceHolder = holder;
    }

    /**
     * Sends the event through the default EventBus instance.
     */
    private void postEvent(Object event) {
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK change nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_REQUEST_IMAGE_CONTENT: {
                    // The caption returned by the editor replaces the shown text directly, without
                    // a new info request.
                    String newContent = data.getStringExtra("IMAGE_CONTENT_RESULT");
                    mImageContentView.setText(newContent);
                    break;
                }
                case ACTIVITY_REQUEST_IMAGE_GALLERY: {
                    // The bean's sequence list is replaced in place by the returned album numbers,
                    // and then the label is rebuilt. Each string must be a decimal integer, or
                    // Integer.valueOf throws NumberFormatException.
                    mBeanImageDetail.getSeqNo().clear();
                    String[] galleries = data.getStringArrayExtra("GALLERY_STRING_ARRAY");
                    for (String gallery : galleries) {
                        mBeanImageDetail.getSeqNo().add(Integer.valueOf(gallery));
                    }
                    reIntentImageFromView();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
