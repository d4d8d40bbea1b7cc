/*
 * Shows one album, chosen by the seqNo passed in, as a header (thumbnail, intro, name, image and
 * like counts) above a pull-to-refresh staggered grid whose pages are fetched from the server and
 * appended to the adapter. Paging is coordinated through three pieces of shared state:
 * currentPageNo, isLoadFinished and the footer's LoadMoreView state. The response handler sets
 * them and the scroll listener reads them before asking for the next page. Tapping the thumbnail
 * starts a chain: pick or capture a photo, crop it square, request an upload token, save the
 * bitmap as a PNG, upload it and show it. Image add and delete events reload the list from page 1.
 */
package com.zalrenia.mitu.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.event.DeleteImageEvent;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.photup.activity.UserPhotosActivity;
import com.zalrenia.mitu.utils.FastJsonTools;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.Utils;
import com.zalrenia.mitu.widget.LoadMoreView;
import com.zalrenia.mitu.widget.SelectAvatarDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Must be registered with EventBus for its lifetime, because the public onEvent methods are its
 * subscribers.
 */
public class GalleryDetailActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "GalleryDetailActivity";

    /**
     * Shares the onActivityResult switch with the photo request codes 1–4, so its value (13) must
     * stay distinct from them.
     */
    public static final int REQUEST_MANAGER_CODE = 0x0D;

    /**
     * Key of the Bundle extra from which getIntentData reads seqNo, name, phone, headComment and
     * the medal list.
     */
    public static final String INTENT_DATA_ALBUM = "data_album";

    private TextView mTitleView;
    private TextView mShareLayout;
    private TextView mBackLayout;

    /**
     * Album fields filled once from the launching intent. name and headComment are replaced when
     * the manager screen returns new values.
     */
    private int seqNo;
    private String name;
    private String phone;
    private String headImage;
    private String headComment;
    private List<String> medalList;

    private ViewFlipper mViewFlipper = null;

    private PullToRefreshStaggeredGridView mPullToRefreshView;
    private StaggeredGridView mStaggeredGridView;
    private ImageView mThumbImageView;
    private TextView mIntroView;
    private TextView mPhoneNumberView;
    private TextView mImageNumberView;
    private TextView mLikeNumberView;

    private ImageView mSelectPhotoView;

    private Button mShareImageView;

    private static final int PHOTO_REQUEST_TAKE_PHOTO = 1;// 拍照
    private static final int PHOTO_REQUEST_PICK_PHOTO = 2;// 从相册中选择
    private static final int PHOTO_REQUEST_CUT_PHOTO = 3;// 结果
    private static final int PHOTO_REQUEST_UPLOAD_PHOTO = 4;// 上传头像

    private final String VIEW_TAG_MANAGER = "TAG_MANAGER";
    private final String VIEW_TAG_SHARE = "TAG_SHARE";

    private GalleryDetailImageListAdapter mAdapter = null;
    /**
     * Evaluated at construction, so each activity instance has one fixed capture target in the
     * external storage root. Its name comes from getPhotoFileName.
     */
    private File mTempPhotoFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
    /**
     * Base path without extension for the cropped thumbnail. saveBitmapToFile appends ".png", so
     * every crop in this activity instance reuses the same file.
     */
    private String mThumbFileName = Environment.getExternalStorageDirectory().toString() + File.separator + "thumb_" + System.currentTimeMillis();
    /**
     * False while an image-list request is in flight and true once its callback ran. The scroll
     * listener checks it to avoid sending overlapping page requests.
     */
    private boolean isLoadFinished = false;
    private LoadMoreView mLoadMoreView = null;
    /**
     * Page number the next request will ask for. It is reset to 1 on refresh or events and
     * incremented only when the server reports a next page.
     */
    private int currentPageNo = 1;

    /**
     * Order matters here: getIntentData must run before initView because the title and header read
     * name, headComment, phone and headImage. initView must run before the first request because
     * its callbacks touch the adapter, flipper and header views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_detail);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.main_top_nav_item_normal);// 通知栏所需颜色

        EventBus.getDefault().register(this);

        getIntentData();
        initView();
        requestImageListData(1);
    }

    /**
     * Adds or removes the translucent-status bit in the window flags and writes the attributes
     * back. onCreate calls it with true only on API 19 and above.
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

    /**
     * Unregisters the subscriber that onCreate registered, so events stop reaching a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Precondition: the intent carries a Bundle under INTENT_DATA_ALBUM. A missing bundle makes
     * the first getInt throw NullPointerException. The thumbnail URL is built from the album's
     * phone rather than read from the bundle.
     */
    private void getIntentData() {
        Bundle bundle = getIntent().getBundleExtra(INTENT_DATA_ALBUM);
        seqNo = bundle.getInt("seqNo");
        name = bundle.getString("name");
        phone = bundle.getString("phone");
        headImage = "http://images.example/" + phone;
        headComment = bundle.getString("headComment");
        medalList = bundle.getStringArrayList("medal");
    }

    /**
     * Wires the title bar, the flipper (child 0 first), the grid with its header and load-more
     * footer, the item click handler and the pull-to-refresh listener. The share/manage button
     * starts tagged for the manager branch of onClick.
     */
    private void initView() {
        Typeface iconfont = Typeface.createFromAsset(getAssets(), "iconfont.ttf");
        mBackLayout = (TextView) findViewById(R.id.mBackLayout);
        mBackLayout.setTypeface(iconfont);
        mBackLayout.setOnClickListener(this);
        mTitleView = (TextView) findViewById(R.id.mTitleView);
        mTitleView.setText(name);
        mShareLayout = (TextView) findViewById(R.id.mShareLayout);
        mShareLayout.setOnClickListener(this);
        mShareLayout.setTag(VIEW_TAG_MANAGER);
        mViewFlipper = (ViewFlipper) findViewById(R.id.gallery_detail_view_flipper);
        mViewFlipper.setDisplayedChild(0);
        mPullToRefreshView = (PullToRefreshStaggeredGridView) findViewById(R.id.gallery_detail_ptr);
        mStaggeredGridView = mPullToRefreshView.getRefreshableView();
        // The header occupies grid position 0 and the footer sits after the last image, so adapter
        // indexes are shifted by one in the click handler.
        mStaggeredGridView.addHeaderView(createHeaderView());
        mLoadMoreView = new LoadMoreView(this);
        mStaggeredGridView.addFooterView(mLoadMoreView);
        mAdapter = new GalleryDetailImageListAdapter(this);
        mStaggeredGridView.setAdapter(mAdapter);
        // Positions are translated past the header, e.g. with 5 images, positions 1–5 map to
        // adapter items 0–4, while position 0 (header) and 6 (footer) are ignored by the range
        // check.
        mStaggeredGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0 && position < mAdapter.getCount() + 1) {
                    BeanGalleryListImage image = (BeanGalleryListImage) mAdapter.getItem(position - 1);
                    // Auth entries came from the response's auth list and open the approval screen
                    // keyed by album seqNo. Ordinary images open the detail screen with their
                    // phone, key, URL and MIME type.
                    if (image.isAuth()) {
                        Intent intent = new Intent(GalleryDetailActivity.this, ImageDetailApprovalActivity.class);
                        intent.putExtra("image_info_approval_seq_no", seqNo);
                        intent.putExtra("image_info_approval_key", image.getKey());
                        intent.putExtra("image_info_approval_url", image.getUrl());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(GalleryDetailActivity.this, ImageDetailActivity.class);
                        intent.putExtra("image_info_phone", image.getPhone());
                        intent.putExtra("image_info_key", image.getKey());
                        intent.putExtra("image_info_url", image.getUrl());
                        intent.putExtra("image_info_mime_type", image.getMimeType());
                        intent.putExtra("OWER", true);
                        startActivity(intent);
                    }
                }
            }
        });
        mStaggeredGridView.setOnItemLongClickListener(null);
        mStaggeredGridView.setOnScrollListener(mGridViewOnScrollListener);
        mSelectPhotoView = (ImageView) findViewById(R.id.detail_select_photo_view);
        mSelectPhotoView.setOnClickListener(this);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
                // A pull always restarts at page 1, which also makes the success handler clear the
                // adapter before adding the new page.
                currentPageNo = 1;
                requestImageListData(currentPageNo);
            }
        });
    }

    /**
     * Inflates the grid header and keeps references to its views for later updates by the response
     * handlers and onActivityResult. The reInitHeaderView call comes after mThumbImageView is
     * assigned because it loads into that view.
     */
    private View createHeaderView() {
        View mView = LayoutInflater.from(this).inflate(R.layout.view_gallery_detail_header, null);
        mThumbImageView = (ImageView) mView.findViewById(R.id.gallery_detail_thumb);
        mThumbImageView.setOnClickListener(this);
        reInitHeaderView();
        mIntroView = (TextView) mView.findViewById(R.id.gallery_detail_intro);
        mIntroView.setText(headComment);
        mPhoneNumberView = (TextView) mView.findViewById(R.id.gallery_detail_phone_number_view);
        // Text comes from the application-wide friendName lookup keyed by the album's phone, not
        // from the intent.
        mPhoneNumberView.setText(MiTuApplication.friendName.get(phone));
        mImageNumberView = (TextView) mView.findViewById(R.id.gallery_detail_image_number_view);
        mLikeNumberView = (TextView) mView.findViewById(R.id.gallery_detail_follow_number_view);
        return mView;
    }

    /**
     * Loads headImage into the thumbnail with the application's round display options. It fades in
     * a successfully decoded bitmap over 500 ms and shows a long toast hint on failure, since
     * tapping the thumbnail opens the picture dialog.
     */
    private void reInitHeaderView() {
        ImageLoader.getInstance().displayImage(headImage, mThumbImageView, MiTuApplication.getRoundDisplayImageOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Toast.makeText(GalleryDetailActivity.this, "点击圆形图片可上传头像", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (bitmap != null) {
                    FadeInBitmapDisplayer.animate(view, 500);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Posts a getImageList request for one page of this album. On success it fills the adapter and
     * header counts, and advances or stops paging; both callbacks end the refresh and mark the
     * load finished.
     */
    private void requestImageListData(int pageNo) {
        // Cleared before sending, so the scroll listener will not start a second page request
        // until a callback sets it again.
        isLoadFinished = false;
        final String userPhone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        final String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", userPhone);
        params.put("pageNo", pageNo);
        params.put("type", "getImageList");
        params.put("seqNo", seqNo);
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("version", Utils.getAppVersionCode(this));
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        // Authorization is the MD5 of type name, user phone, the same time value sent in params,
        // and the stored user key concatenated in that order. The server can only match it if time
        // is identical in both places.
        String authorization = MD5Utils.getMD5String("getImageList" + userPhone + time + key);
        // Posts to ImageServlet.do with the signature and the stored session id as cookie. The
        // handler below runs the result back into the grid.
        MiTuApplication.getHttpClient().post(this, RestAPI.getAbsoluteUrl("ImageServlet.do"), authorization, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "requestImageListData[]>>>onSuccess[] >>> res = " + response.toString());
                int status = response.optInt("status");
                String msg = response.optString("msg");
                // Status 1 means success. Any other status shows the server's msg, but still
                // closes the refresh indicator and marks the load finished below.
                if (status == 1) {
                    JSONObject dataObject = response.optJSONObject("data");
                    if (dataObject != null) {
                        BeanGallery beanGallery = FastJsonTools.deserialize(dataObject.toString(), BeanGallery.class);
                        // The like count is only overwritten when the payload has a fans field, so
                        // an older value stays otherwise.
                        if (dataObject.has("fans")) {
                            mLikeNumberView.setText(dataObject.optString("fans") + "人喜欢");
                        }
                        // Checked before any increment below, so only a page-1 response replaces
                        // the list. Later pages append.
                        if (currentPageNo == 1) {
                            mAdapter.clearImageList();
                        }
                        // On every page, auth entries (marked isAuth=true) are appended before
                        // that page's regular images (marked isAuth=false).
                        if (beanGallery.getAuth().size() > 0) {
                            mAdapter.addImageList(convertAuthToBeanGalleryImage(beanGallery.getAuth()));
                        }
                        mAdapter.addImageList(addAuthToBeanGalleryImage(beanGallery.getList()));
                        // Child 0 is shown until the first successful page or a failed request,
                        // after which the grid (child 1) is displayed.
                        mViewFlipper.setDisplayedChild(1);
                        // STATE_LOADING means more pages exist. The scroll listener only requests
                        // the next page in that state, using the already incremented
                        // currentPageNo. STATE_COMPLETE stops further paging.
                        if (beanGallery.isNextPage()) {
                            mLoadMoreView.setState(LoadMoreView.STATE_LOADING);
                            currentPageNo++;
                        } else {
                            mLoadMoreView.setState(LoadMoreView.STATE_COMPLETE);
                        }
                        mImageNumberView.setText(String.valueOf(beanGallery.getImageSum()) + "张图片");
                    }
                } else {
                    Toast.makeText(GalleryDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
                // Runs for every status-1 or error-status response, but a status-1 response
                // without a data object leaves the flipper and footer state unchanged.
                mPullToRefreshView.onRefreshComplete();
                isLoadFinished = true;
                // Saves any cookie the server returned so later requests send the updated session.
                if (headers != null) {
                    HttpUtils.saveCookieFromHeaders(GalleryDetailActivity.this, "requestImageListData[]", headers);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // The grid is shown and the indicator closed, so a pull can try again.
                mPullToRefreshView.onRefreshComplete();
                mViewFlipper.setDisplayedChild(1);
                isLoadFinished = true;
            }
        });
    }

    private void getAlbumFriend() {
        final String userPhone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        final String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", userPhone);
        params.put("type", "getAlbumFriend");
        params.put("seqNo", seqNo);
        long time = System.currentTimeMillis();
        params.put("time", String.valueOf(time));
        params.put("version", Utils.getAppVersionCode(this));
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("getAlbumFriend" + userPhone + time + key);
        MiTuApplication.getHttpClient().post(this, RestAPI.getAbsoluteUrl("AlbumServlet.do"), authorization, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "getAlbumFriend[]>>>onSuccess[] >>> res = " + response.toString());
                if (response.optInt("status") == 1) {
                    JSONArray dataArray = response.optJSONObject("data").optJSONArray("data");
                    int length = dataArray.length();
                    mLikeNumberView.setText(String.valueOf(length) + "人喜欢");
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(GalleryDetailActivity.this, "getAlbumFriend[]", headers);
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
     * Wraps each auth entry's key and URL in an image bean flagged as auth. This flag is what
     * sends a click to the approval screen.
     */
    private List<BeanGalleryListImage> convertAuthToBeanGalleryImage(List<BeanGalleryListAuth> authList) {
        List<BeanGalleryListImage> imageList = new ArrayList<BeanGalleryListImage>();
        for (BeanGalleryListAuth auth : authList) {
            BeanGalleryListImage beanGalleryListImage = new BeanGalleryListImage(auth.getKey(), auth.getUrl(), true);
            imageList.add(beanGalleryListImage);
        }
        return imageList;
    }

    /**
     * Marks each deserialized image as non-auth in place and returns them in a new list, so the
     * click handler treats them as ordinary images.
     */
    private List<BeanGalleryListImage> addAuthToBeanGalleryImage(List<BeanGalleryListImage> imageList) {
        List<BeanGalleryListImage> mImageList = new ArrayList<BeanGalleryListImage>();
        for (BeanGalleryListImage image : imageList) {
            image.setIsAuth(false);
            mImageList.add(image);
        }
        return mImageList;
    }

    /**
     * Dispatches by view id: the select-photo button opens the user's photos for this album, back
     * finishes, the thumbnail opens the picture dialog, and the title-bar button acts according to
     * its tag.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == mSelectPhotoView.getId()) {
            Intent intent = new Intent(GalleryDetailActivity.this, UserPhotosActivity.class);
            intent.putExtra("data_seq_no", seqNo);
            startActivity(intent);
        } else if (v.getId() == mBackLayout.getId()) {
            finish();
        } else if (v.getId() == mThumbImageView.getId()) {
            showBottomDialog();
        } else if (v.getId() == mShareLayout.getId()) {
            // Opens the manager screen with the current album fields and expects the edited name
            // and comment back under REQUEST_MANAGER_CODE.
            if (mShareLayout.getTag().equals(VIEW_TAG_MANAGER)) {
                Intent intent = new Intent(GalleryDetailActivity.this, GalleryManagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("seqNo", seqNo);
                bundle.putString("name", name);
                bundle.putString("headComment", headComment);
                // The cast holds because getIntentData read the list with getStringArrayList.
                bundle.putStringArrayList("medal", (ArrayList<String>) medalList);
                intent.putExtra("manager_intent_bundle", bundle);
                startActivityForResult(intent, REQUEST_MANAGER_CODE);
            } else if (mShareLayout.getTag().equals(VIEW_TAG_SHARE)) {
                Intent intent = new Intent(GalleryDetailActivity.this, MyFriendListActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Asks for an image from external media. The chosen item's Uri arrives in onActivityResult's
     * data and is passed to the crop step.
     */
    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, PHOTO_REQUEST_PICK_PHOTO);
    }

    /**
     * The camera writes the full image to mTempPhotoFile given as EXTRA_OUTPUT. The result handler
     * crops from that file instead of reading the returned intent.
     */
    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempPhotoFile));
        intent.putExtra("camerasensortype", 2);
        intent.putExtra("autofocus", true);
        intent.putExtra("fullScreen", false);
        intent.putExtra("showActionIcons", false);
        startActivityForResult(intent, PHOTO_REQUEST_TAKE_PHOTO);
    }

    /**
     * Launches the system crop action for a square of size×size pixels. Its result returns under
     * PHOTO_REQUEST_CUT_PHOTO.
     */
    private void startPhotoZoom(Uri uri, int size) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("autofocus", true);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, PHOTO_REQUEST_CUT_PHOTO);
    }

    /**
     * Each photo request code hands off to the next step: take/pick go to crop, and crop goes to
     * the token request. The manager code refreshes the title and intro.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PHOTO_REQUEST_TAKE_PHOTO:
                // The crop is square (aspect 1:1) with 120×120 output, and the result comes back
                // inline in the "data" extra because return-data is true. A cancelled capture
                // wrote no photo, so nothing is cropped.
                if (resultCode == RESULT_OK) {
                    startPhotoZoom(Uri.fromFile(mTempPhotoFile), 120);
                }
                break;
            case PHOTO_REQUEST_PICK_PHOTO:
                // Checks only for a returned intent, not resultCode; a cancelled pick normally
                // returns no data and so starts no crop.
                if (data != null) {
                    startPhotoZoom(data.getData(), 120);
                }
                break;
            case PHOTO_REQUEST_CUT_PHOTO:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // The cropped bitmap travels inline under "data". It is handed to the
                        // token request, which later saves and uploads it.
                        Bitmap bitmap = bundle.getParcelable("data");
                        getUploadHeaderThumbToken(bitmap);
                    }
                }
                break;
            // Any returned intent is applied; an extra that is absent gives null for the name or
            // comment.
            case REQUEST_MANAGER_CODE:
                if (data != null) {
                    name = data.getStringExtra("GALLERY_NAME");
                    headComment = data.getStringExtra("GALLERY_COMMENT");
                    mTitleView.setText(name);
                    mIntroView.setText(headComment);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the avatar dialog with three click listeners: the first picks from the gallery, the
     * second takes a photo, the third does nothing.
     */
    private void showBottomDialog() {
        SelectAvatarDialog dialog = new SelectAvatarDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        dialog.show();
    }

    /**
     * Requests an upload token from UserInfoServlet.do with type removeHead. It is signed the same
     * way as the other requests, and the cropped bitmap is captured for use in the callback.
     */
    private void getUploadHeaderThumbToken(final Bitmap bitmap) {
        final String userPhone = SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        final String key = SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", userPhone);
        long time = System.currentTimeMillis();
        params.put("time", time);
        params.put("type", "removeHead");
        params.put("version", Utils.getAppVersionCode(this));
        String cookie = SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        String authorization = MD5Utils.getMD5String("removeHead" + userPhone + time + key);
        MiTuApplication.getHttpClient().post(this, RestAPI.getAbsoluteUrl("UserInfoServlet.do"), authorization, cookie, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                MyLog.i(TAG, "getUploadHeaderThumbToken[] status = " + response.optInt("status"));
                if (response.optInt("status") == 1) {
                    // The token sits under data.token. A status-1 response without a data object
                    // would throw here.
                    String msgToken = response.optJSONObject("data").optString("token");
                    MyLog.i(TAG, "MSG TOKEN received");
                    // The bitmap is written to disk only after the token arrives. A null file
                    // (write failure) stops the chain before any upload.
                    File file = saveBitmapToFile(bitmap, mThumbFileName);
                    if (file != null) {
                        // The user's phone is passed as the upload key, so each upload replaces
                        // the object stored under that key.
                        uploadThumbPhoto(file, msgToken, userPhone);
                    }
                    if (headers != null) {
                        HttpUtils.saveCookieFromHeaders(GalleryDetailActivity.this, "getUploadHeaderThumbToken[]", headers);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Uploads the file with the token and key. On completion it rebuilds headImage from the
     * returned key, evicts that URL from the loader's caches, and shows the local file in the
     * thumbnail.
     */
    private void uploadThumbPhoto(final File file, String token, String key) {
        UploadManager uploadManager = new UploadManager();
        uploadManager.put(file, key, token, new UpCompletionHandler() {
            @Override
            public void complete(String responseKey, ResponseInfo respInfo, JSONObject jsonData) {
                if (jsonData != null) {
                    String key = jsonData.optString("key");
                    // headImage is rebuilt in the same form getIntentData uses, so later loads of
                    // the header point at the new object.
                    headImage = "http://images.example/" + key;
                    MyLog.i(TAG, "删除旧头像" + headImage);
                    // Both caches are cleared for this URL so a later displayImage fetches the new
                    // picture instead of the cached old one.
                    ImageLoader.getInstance().getMemoryCache().remove(headImage);
                    ImageLoader.getInstance().getDiskCache().remove(headImage);
                    // The thumbnail is decoded from the local file just uploaded, so it updates
                    // without another network fetch. A null jsonData leaves the header unchanged.
                    mThumbImageView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                }
            }
        }, null);
    }

    /**
     * Returns null when compression or writing throws (or no bitmap came back from the crop), so
     * the caller uploads nothing.
     */
    private File saveBitmapToFile(Bitmap bitmap, String filename) {
        // The directory is only logged; the target path comes entirely from filename.
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        MyLog.i(TAG, "saveBitmapToFile[]>>>dir = " + extStorageDirectory);
        // An existing file from an earlier crop is deleted first, so the new PNG always starts
        // from an empty file.
        File file = new File(filename + ".png");
        if (file.exists()) {
            file.delete();
            file = new File(filename + ".png");
            MyLog.i(TAG, "saveBitmapToFile[]>>file exist = " + file + ",Bitmap= " + filename);
        }

        // Try-with-resources closes the stream after the flush, and also when compress throws.
        try (OutputStream outStream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        MyLog.e("saveBitmapToFile[]>>>>>file", file);
        return file;
    }

    /**
     * Builds the capture file name from the current time: the literal IMG, an underscore, eight
     * date digits, an underscore, six time digits, then .jpg.
     */
    @SuppressLint("SimpleDateFormat")
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quotes make IMG literal text rather than pattern letters.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * setRefreshing only shows the pull indicator (it does not run the refresh listener), so the
     * list is reloaded from page 1 here so a newly added image appears.
     */
    public void onEvent(AddNewImageEvent event) {
        // Resetting currentPageNo before the request means the response clears the adapter and
        // rebuilds from the first page.
        MyLog.i(TAG, "onEvent[]>>>>>>>>AddNewImageEvent<><><>");
        mPullToRefreshView.setRefreshing();
        currentPageNo = 1;
        requestImageListData(currentPageNo);
    }

    /**
     * Same reload as for an added image, so a deleted image is gone once page 1 is refetched and
     * the adapter cleared.
     */
    public void onEvent(DeleteImageEvent event) {
        MyLog.i(TAG, "onEvent[]>>>>>>>>DeleteImageEvent<><><>");
        mPullToRefreshView.setRefreshing();
        currentPageNo = 1;
        requestImageListData(currentPageNo);
    }

    /**
     * Drives paging: it acts only when scrolling settles with the last position visible, and
     * relies on state set by requestImageListData's callbacks.
     */
    private AbsListView.OnScrollListener mGridViewOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Load the next page once scrolling stops at the last item
            if (scrollState == SCROLL_STATE_IDLE) {
                // The last position belongs to the load-more footer, so this fires when the footer
                // has scrolled into view.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    // isLoadFinished is cleared when a request starts and set again by its response
                    // callbacks, so no page request is sent while another is pending.
                    if (isLoadFinished) {
                        // STATE_COMPLETE (no next page) blocks further requests; currentPageNo was
                        // already advanced by the previous response.
                        if (mLoadMoreView.getState() == LoadMoreView.STATE_LOADING) {
                            requestImageListData(currentPageNo);
                        }
                    }
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
}
