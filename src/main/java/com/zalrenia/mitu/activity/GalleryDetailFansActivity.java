/*
 * Shows one album that the current user follows, as a header plus a staggered grid of its images
 * that loads page by page and reloads on pull-to-refresh. The album's seqNo, owner phone, comment
 * and medal list come from the launching intent, and the medal list decides whether the share and
 * upload buttons show. Each request is signed with an MD5 of its type, the user's phone, the
 * timestamp and the stored user key. currentPageNo and isLoadFinished are shared by the request
 * callback, the scroll listener and the refresh listener so that more pages load when the grid is
 * scrolled to its end. Unfollowing posts an AddNewGalleryEvent and closes the screen, and an
 * AddNewImageEvent received over EventBus reloads page one.
 */
package com.zalrenia.mitu.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.adapter.GalleryDetailImageListAdapter;
import com.zalrenia.mitu.data.bean.BeanGallery;
import com.zalrenia.mitu.data.bean.BeanGalleryListAuth;
import com.zalrenia.mitu.data.bean.BeanGalleryListImage;
import com.zalrenia.mitu.event.AddNewGalleryEvent;
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.photup.activity.UserPhotosActivity;
import com.zalrenia.mitu.recorder.Util;
import com.zalrenia.mitu.utils.FastJsonTools;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.Utils;
import com.zalrenia.mitu.widget.LoadMoreView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class GalleryDetailFansActivity extends BaseActivity
        implements View.OnClickListener {

    private static final String TAG = "GalleryDetailFansActivity";

    public static final String INTENT_DATA_ALBUM = "data_album";

    // View
    private TextView mBackLayout = null;
    private TextView mTitleView = null;
    private TextView mShareLayout = null;
    private ViewFlipper mViewFlipper = null;
    private final String VIEW_TAG_MANAGER = "TAG_MANAGER";
    private final String VIEW_TAG_SHARE = "TAG_SHARE";
    private PullToRefreshStaggeredGridView mPullToRefreshView = null;
    private StaggeredGridView mStaggeredGridView = null;
    private ImageView mSelectPhotoView = null;
    private GalleryDetailImageListAdapter mAdapter = null;
    private TextView mIntroView = null;
    private ImageView mFollowNumberIcon =null;
    private ImageView mThumbImageView =null;
    private Button mShareImageView = null;
    private TextView mPhoneNumberView =null;
    private TextView mImageNumberView = null;
    private ImageView mImageNumberIcon = null;
    private TextView mFollowNumberView = null;

    /**
     * Set to false when a request starts and back to true in both the success and failure
     * callbacks, so the scroll listener cannot start a second page request while one is pending.
     */
    private boolean isLoadFinished = false;
    private LoadMoreView mLoadMoreView = null;

    /**
     * Holds the next page to request: set by each request, and incremented in the success callback
     * only when the server reports a further page.
     */
    private int currentPageNo = 1;
    // Data
    private int seqNo;
    private String headImage;
    private String headComment;
    private String phone;
    private String name;
    /**
     * Permission flags for this album: "forward" hides the share button and "uploadLess" hides the
     * upload button.
     */
    private List<String> medalList;
    private static final int PHOTO_REQUEST_TAKE_PHOTO = 1;
    private static final int PHOTO_REQUEST_PICK_PHOTO = 2;
    private static final int PHOTO_REQUEST_CUT_PHOTO = 3;

    /**
     * Registers with EventBus after the layout is set, reads the intent extras before building
     * views that depend on them, then requests page one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_detail_fans);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.main_top_nav_item_normal);//状态栏颜色设置
        EventBus.getDefault().register(this);

        getIntentData();
        initView();
        requestImageListData(currentPageNo);
    }

    /**
     * Sets or clears only the translucent-status bit in the window flags and leaves the other bits
     * alone; for example, clearing ANDs the flags with the inverted bit mask.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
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
    /**
     * Unregisters from EventBus here to balance the registration made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Must run before initView, because initView calls contains on medalList, so the intent bundle
     * has to carry a "medal" list.
     */
    private void getIntentData() {
        Bundle bundle = getIntent().getBundleExtra(INTENT_DATA_ALBUM);
        seqNo = bundle.getInt("seqNo");
        name = bundle.getString("name");
        phone = bundle.getString("phone");
        // The thumbnail address is built by appending the album owner's phone, not the current
        // user's, to a fixed image base path.
        headImage = "http://images.example/"+phone;
        headComment = bundle.getString("headComment");
        medalList = bundle.getStringArrayList("medal");
    }

    /**
     * Wires the title bar, the grid with its header and load-more footer, the click, scroll and
     * refresh listeners, and the upload button, hiding buttons according to the medal flags.
     */
    private void initView() {
        // 初始化iconfont字体
        Typeface iconfont = Typeface.createFromAsset(this.getAssets(), "iconfont.ttf");

        mBackLayout = (TextView) findViewById(R.id.mBackLayout);
        mBackLayout.setTypeface(iconfont);
        mBackLayout.setOnClickListener(this);

        mTitleView = (TextView) findViewById(R.id.mTitleView);
        mTitleView.setText(name);

        mShareLayout = (TextView) findViewById(R.id.mShareLayout);
        mShareLayout.setOnClickListener(this);

        mViewFlipper = (ViewFlipper) findViewById(R.id.gallery_detail_view_flipper);
        // 特权标志
        if(medalList.contains("forward")){
            mShareLayout.setVisibility(View.INVISIBLE);
        }else {
            mShareLayout.setVisibility(View.VISIBLE);
            // The share view is tagged only when it is visible.
            mShareLayout.setTag(VIEW_TAG_SHARE);
        }

        mPullToRefreshView = (PullToRefreshStaggeredGridView) findViewById(R.id.gallery_detail_ptr);
        mStaggeredGridView = mPullToRefreshView.getRefreshableView();

        // The header occupies grid position 0, so adapter items start at position 1 and the item
        // click handler subtracts one.
        mStaggeredGridView.addHeaderView(createHeaderView());

        //底部加载更多提示
        mLoadMoreView = new LoadMoreView(this);
        mStaggeredGridView.addFooterView(mLoadMoreView);

        mAdapter = new GalleryDetailImageListAdapter(this);
        mStaggeredGridView.setAdapter(mAdapter);

        mStaggeredGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips the header at position 0 and the footer at position count + 1; with 3
                // images, positions 1 to 3 map to adapter items 0 to 2 and position 4 is ignored.
                if (position > 0 && position < mAdapter.getCount() + 1) {
                    BeanGalleryListImage image = (BeanGalleryListImage) mAdapter.getItem(position - 1);
                    String phone = SharedPreferencesUtils.getInstance(GalleryDetailFansActivity.this).restoreUserPhoneNumber();
                    // An authorised image whose key contains the current user's phone after its
                    // first character opens the approval screen; every other image opens the plain
                    // detail screen as a non-owner.
                    if(image.isAuth() && image.getKey().indexOf(phone)>0){
                        Intent intent = new Intent(GalleryDetailFansActivity.this, ImageDetailApprovalActivity.class);
                        intent.putExtra("image_info_approval_seq_no",seqNo);
                        intent.putExtra("image_info_approval_key", image.getKey());
                        intent.putExtra("image_info_approval_url", image.getUrl());
                        startActivity(intent);
                    }else {
                        Intent intent = new Intent(GalleryDetailFansActivity.this, ImageDetailActivity.class);
                        intent.putExtra("image_info_key", image.getKey());
                        intent.putExtra("image_info_url", image.getUrl());
                        intent.putExtra("image_info_mime_type", image.getMimeType());
                        intent.putExtra("image_info_phone", image.getPhone());
                        intent.putExtra("OWER", false);
                        startActivity(intent);
                    }
                }
            }
        });
        mStaggeredGridView.setOnItemLongClickListener(null);
        mStaggeredGridView.setOnScrollListener(mGridViewOnScrollListener);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {

            @Override
            public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
                // Pull-to-refresh resets to page one, which makes the success callback clear the
                // list before adding the new items.
                currentPageNo = 1;
                requestImageListData(currentPageNo);
            }
        });

        mSelectPhotoView = (ImageView) findViewById(R.id.detail_select_photo_view);
        mSelectPhotoView.setOnClickListener(this);
        if(medalList.contains("uploadLess")){
            mSelectPhotoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The thumb view is looked up before reInitHeaderView because that method loads the owner
     * image into it.
     */
    private View createHeaderView() {
        View mView = LayoutInflater.from(this).inflate(R.layout.view_gallery_detail_header, null);

        mThumbImageView = (ImageView) mView.findViewById(R.id.gallery_detail_thumb);

        reInitHeaderView();

        mIntroView = (TextView) mView.findViewById(R.id.gallery_detail_intro);
        mIntroView.setText(headComment);

        mImageNumberView = (TextView) mView.findViewById(R.id.gallery_detail_image_number_view);

        mFollowNumberView = (TextView) mView.findViewById(R.id.gallery_detail_follow_number_view);

        mPhoneNumberView = (TextView)mView.findViewById(R.id.gallery_detail_phone_number_view);
        // Shows the name mapped from the owner's phone in the application-wide friend-name map
        // instead of the raw number.
        mPhoneNumberView.setText(MiTuApplication.friendName.get(phone));

        mFollowNumberIcon = (ImageView) mView.findViewById(R.id.gallery_detail_follow_number_icon);
        mFollowNumberIcon.setImageResource(R.drawable.ic_input_cancel);
        mFollowNumberIcon.setOnClickListener(this);

        // Uses the same view id as mFollowNumberView, so this is the follow-number view: its text
        // becomes the unfollow label, and its clicks reach the unfollow branch of onClick.
        TextView mLikeNumberView = (TextView) mView.findViewById(R.id.gallery_detail_follow_number_view);
        mLikeNumberView.setText("取消关注");
        mLikeNumberView.setOnClickListener(this);

        return mView;
    }


    /**
     * Loads the owner image with the app's round display options and plays a 500 ms fade-in only
     * when a bitmap actually arrived; the start, failure and cancel callbacks do nothing.
     */
    private void reInitHeaderView() {

        ImageLoader.getInstance().displayImage(headImage,mThumbImageView,MiTuApplication.getRoundDisplayImageOptions(),new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    FadeInBitmapDisplayer.animate(view, 500);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });

    }

    /**
     * 请求图片数据接口
     */
    private void requestImageListData(final int pageNo) {
        // Records the page and blocks further scroll-triggered loads until a callback sets
        // isLoadFinished again.
        this.currentPageNo = pageNo;
        isLoadFinished = false;
        // 下载图片数据
        String phone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("pageNo", pageNo);
        params.put("type", "getImageList");
        params.put("seqNo", seqNo);
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("version", Utils.getAppVersionCode(this));
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        // The signature is the MD5 of "getImageList" + phone + time + key, so it uses the same
        // millisecond timestamp sent in the "time" parameter.
        String authorization = MD5Utils.getMD5String("getImageList" + phone + time + key);
        MiTuApplication.getHttpClient().post(this,
                RestAPI.getAbsoluteUrl("ImageServlet.do"),
                authorization,
                cookie,
                params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        MyLog.i(TAG, "requestImageListData[]>>>onSuccess[] >>> res = " + response.toString());
                        int status = response.optInt("status");
                        if (status == 1) {
                            JSONObject dataObject = response.optJSONObject("data");
                            // 获取图片列表数据
                            BeanGallery beanGallery = FastJsonTools.deserialize(dataObject.toString(), BeanGallery.class);
                            // Reads the field rather than the pageNo argument; this is still the
                            // requested page here because the field is incremented only later in
                            // this callback.
                            if (currentPageNo == 1) {
                                // 更新界面
                                mAdapter.clearImageList();
                            }
                            // Authorised images are added before the regular list, so on each page
                            // they come first in the grid.
                            if(beanGallery.getAuth().size()>0){
                                mAdapter.addImageList(convertAuthToBeanGalleryImage(beanGallery.getAuth()));
                            }
                            mAdapter.addImageList(addAuthToBeanGalleryImage(beanGallery.getList()));
                            // 图片总数
                            mImageNumberView.setText(String.valueOf(beanGallery.getImageSum()));

                            // Switches the flipper to its second child, the grid, which the
                            // failure path also does so the user can pull to retry.
                            mViewFlipper.setDisplayedChild(1);
                            // If page 1 reports a next page, the footer goes to loading and
                            // currentPageNo becomes 2, so scrolling to the bottom then requests
                            // page 2 and appends it.
                            if (beanGallery.isNextPage()) {
                                mLoadMoreView.setState(LoadMoreView.STATE_LOADING);
                                currentPageNo++;
                            } else {
                                mLoadMoreView.setState(LoadMoreView.STATE_COMPLETE);
                            }
                        } else {
                            // On a non-success status page one still empties the list, while later
                            // pages keep what is already shown, and the server message is shown as
                            // a toast.
                            if (currentPageNo == 1) {
                                mAdapter.clearImageList();
                            }
                            mViewFlipper.setDisplayedChild(1);
                            Toast.makeText(getApplicationContext(), response.optString("msg"), Toast.LENGTH_LONG).show();
                        }
                        mPullToRefreshView.onRefreshComplete();
                        isLoadFinished = true;
                        // Saves any cookie headers from the response for later requests.
                        if (headers != null) {
                            HttpUtils.saveCookieFromHeaders(GalleryDetailFansActivity.this, "requestImageListData[]", headers);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        MyLog.i(TAG, "onFailure[] >>> res = " + responseString);
                        // 结束刷新，显示列表，可以下拉重试
                        mPullToRefreshView.onRefreshComplete();
                        mViewFlipper.setDisplayedChild(1);
                        isLoadFinished = true;

                    }
                });
    }

    //将授权的图片的数据结构转换为统一的数据结构
    private List<BeanGalleryListImage> convertAuthToBeanGalleryImage(List<BeanGalleryListAuth> authList){
        // Wraps each authorised entry's key and url in a new image bean flagged as authorised, so
        // the adapter handles one bean type.
        List<BeanGalleryListImage> imageList = new ArrayList<BeanGalleryListImage>();
        for(BeanGalleryListAuth auth:authList){
            BeanGalleryListImage beanGalleryListImage = new BeanGalleryListImage(auth.getKey(),auth.getUrl(),true);
            imageList.add(beanGalleryListImage);
        }
        return imageList;
    }

    /**
     * 将列表中的图片标记为非授权图片
     *
     * @param imageList
     * @return
     */
    private List<BeanGalleryListImage> addAuthToBeanGalleryImage(List<BeanGalleryListImage> imageList) {
        // Sets the flag to false on each incoming bean itself and returns those same beans in a
        // new list.
        List<BeanGalleryListImage> mImageList = new ArrayList<BeanGalleryListImage>();
        for (BeanGalleryListImage image : imageList) {
            image.setIsAuth(false);
            mImageList.add(image);
        }
        return mImageList;
    }

    /**
     * Routes taps by comparing view ids: upload opens the photo picker for this album, back
     * closes, share opens the friend list with this album's seqNo, and the follow icon or text
     * asks to unfollow.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == mSelectPhotoView.getId()) {
            Intent intent = new Intent(GalleryDetailFansActivity.this, UserPhotosActivity.class);
            intent.putExtra("data_seq_no", seqNo);
            startActivity(intent);

        } else if (v.getId() == mBackLayout.getId()) {
            finish();
        } else if (v.getId() == mShareLayout.getId()) {
            Intent intent = new Intent(GalleryDetailFansActivity.this, MyFriendListActivity.class);
            intent.putExtra("share_to_friend_intent_data_seq_no", seqNo);
            startActivity(intent);

        } else if (v.getId() == mFollowNumberIcon.getId() || v.getId() == mFollowNumberView.getId() ) {
            showCancellDialog();
        }
    }
    /**
     * The handler acts only on message code 1, which starts the unfollow request; any other code
     * is ignored.
     */
    private void showCancellDialog() {
        Util.showDialog(GalleryDetailFansActivity.this, "提示", "确定要取消关注吗？",
                2, new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        switch (msg.what) {
                            case 1:
                                cancelAlbumWatcher();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }
    /**
     * Sends a cancelAlbum request for this album, signed like the image list request with the MD5
     * of "cancelAlbum" + phone + time + key.
     */
    private void cancelAlbumWatcher(){
        String phone = SharedPreferencesUtils.getInstance(GalleryDetailFansActivity.this).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(GalleryDetailFansActivity.this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("type", "cancelAlbum");
        params.put("seqNo", seqNo);
        long time = System.currentTimeMillis();
        params.put("time", String.valueOf(time));
        params.put("version", Utils.getAppVersionCode(this));
        String cookie = SharedPreferencesUtils.getInstance(GalleryDetailFansActivity.this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("cancelAlbum" + phone + time + key);
        MiTuApplication.getHttpClient().post(this,
                RestAPI.getAbsoluteUrl("AlbumServlet.do"),
                authorization,
                cookie,
                params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        MyLog.i(TAG, "requestAlbumWatcher[]>>>onSuccess[] >>> res = " + response.toString());
                        int status = response.optInt("status");
                        if (status == 1) {
                            // The returned msg is used as a phone key into the friend-name map to
                            // name whose album was unfollowed.
                            String name = MiTuApplication.friendName.get(response.optString("msg"));
                            Toast.makeText(GalleryDetailFansActivity.this, "取消了'" + name + "'推荐的相册", Toast.LENGTH_LONG).show();
                            // Posts the event so registered album lists can refresh before this
                            // screen finishes; a non-success status or a failure leaves the screen
                            // open with no message.
                            EventBus.getDefault().post(new AddNewGalleryEvent());
                            finish();
                            if (headers != null) {
                                HttpUtils.saveCookieFromHeaders(GalleryDetailFansActivity.this, "requestAlbumWatcher[]", headers);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                    }
                });
    }

    /**
     * Loads the next page only when scrolling stops with the last row, the footer, visible, no
     * request is pending and the footer is still in the loading state, which is kept only while
     * the server reports more pages.
     */
    private AbsListView.OnScrollListener mGridViewOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            MyLog.i(TAG, "onScrollStateChanged[]>>>>scroll state = " + scrollState);
            if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1
                    && isLoadFinished && mLoadMoreView.getState() == LoadMoreView.STATE_LOADING) {
                requestImageListData(currentPageNo);

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };
    /**
     * @param event 当接收到上传图片成功的消息  刷新界面数据
     */
    public void onEvent(AddNewImageEvent event){
        // Called by EventBus through its onEvent naming rule when an upload succeeds, and reloads
        // from page one so the new image appears.
        MyLog.i(TAG,"onEvent[]>>>>>>>>AddNewImageEvent<><><>");
        requestImageListData(1);
    }
}
