/*
 * Shows the signed-in user's albums in a pull-to-refresh staggered grid and keeps that grid in
 * step with the server's UserInfo reply. onCreateView builds the grid and sends the first request.
 * onViewCreated then fills the grid from albums the UserInfoConfig singleton already holds. When
 * the asynchronous reply arrives, it updates that singleton and the stored preferences, and it
 * swaps the adapter's list only when the newest album differs. Tapping an album opens one of two
 * detail screens, depending on whether the user owns it. EventBus delivers album and image events
 * between onCreate and onDestroy, and an image event replaces this fragment with a fresh instance.
 */
package com.zalrenia.mitu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.activity.GalleryDetailActivity;
import com.zalrenia.mitu.activity.GalleryDetailFansActivity;
import com.zalrenia.mitu.adapter.GalleryListAdapter;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.data.bean.BeanUserInfoAlbum;
import com.zalrenia.mitu.event.AddNewGalleryEvent;
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.recorder.MiTuRecorderActivity;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.TimeUtils;
import com.zalrenia.mitu.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 我的相册列表界面
 */
public class GalleryListFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "GalleryListFragment";
    private ViewFlipper mViewFlipper;
    private PullToRefreshStaggeredGridView mPullToRefreshStaggeredGridView;
    private GalleryListAdapter mAdapter = null;// 我的相册adapter
    /**
     * Record button that opens MiTuRecorderActivity through onClick; it is hidden as soon as the
     * view is built.
     */
    private ImageView videoView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_list, container, false);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
        mViewFlipper.setDisplayedChild(1);
        videoView= (ImageView) view.findViewById(R.id.detail_select_record);
        videoView.setOnClickListener(this);
        videoView.setVisibility(View.GONE);
        mPullToRefreshStaggeredGridView = (PullToRefreshStaggeredGridView) view
                .findViewById(R.id.gallery_list_ptr);
        mPullToRefreshStaggeredGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullToRefreshStaggeredGridView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<StaggeredGridView> refreshView) {
                        // The request runs asynchronously, so the label set below shows the update
                        // time stored before this refresh, which the success path later overwrites
                        // through storeUpdateTime.
                        requestUserInfo();
                        long timeStamp = SharedPreferencesUtils.getInstance(getActivity()).restoreUpdateTime();
                        long nowTimestamp = System.currentTimeMillis();
                        String lastTime = TimeUtils.getEasyTimeString(timeStamp,nowTimestamp);
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("最后更新时间:" + lastTime);

                        refreshView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
                    }
                });
        StaggeredGridView mStaggeredGridView = mPullToRefreshStaggeredGridView.getRefreshableView();
        long timeStamp = SharedPreferencesUtils.getInstance(getActivity()).restoreUpdateTime();
        long nowTimestamp = System.currentTimeMillis();
        String lastTime = TimeUtils.getEasyTimeString(timeStamp,nowTimestamp);
        // At creation the elapsed time goes into the pull label; the refresh listener later moves
        // it to the last-updated label and resets the pull label to "下拉刷新".
        mPullToRefreshStaggeredGridView.getLoadingLayoutProxy().setPullLabel("最后更新时间:" + lastTime);
        mStaggeredGridView.setOnItemLongClickListener(null);
        mAdapter = new GalleryListAdapter(getActivity());
        mStaggeredGridView.setAdapter(mAdapter);
        mStaggeredGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BeanUserInfoAlbum album = (BeanUserInfoAlbum)mAdapter.getItem(position);
                String phoneNumber = SharedPreferencesUtils.getInstance(getActivity()).restoreUserPhoneNumber();
                // The stored phone is compared with the album owner's phone: the owner gets
                // GalleryDetailActivity, anyone else gets GalleryDetailFansActivity, and both
                // receive the same Bundle under "data_album".
                if(phoneNumber.equals(album.getPhone())){
                    Intent intent = new Intent(getActivity(), GalleryDetailActivity.class);
                    Bundle dataBundle = new Bundle();
                    dataBundle.putInt("seqNo", album.getSeqNo());
                    dataBundle.putString("phone", album.getPhone());
                    dataBundle.putString("name", album.getName());
                    dataBundle.putString("headComment", album.getHeadComment());
                    dataBundle.putStringArrayList("medal", album.getMedal());
                    intent.putExtra("data_album", dataBundle);
                    startActivity(intent);

                }else{
                    Intent intent = new Intent(getActivity(), GalleryDetailFansActivity.class);
                    Bundle dataBundle = new Bundle();
                    dataBundle.putInt("seqNo", album.getSeqNo());
                    dataBundle.putString("phone", album.getPhone());
                    dataBundle.putString("name", album.getName());
                    dataBundle.putString("headComment", album.getHeadComment());
                    dataBundle.putStringArrayList("medal", album.getMedal());
                    intent.putExtra("data_album", dataBundle);
                    startActivity(intent);
                }


            }
        });

        // The first request is sent here, before onViewCreated runs, but its reply comes later, so
        // the cached albums painted in onViewCreated show first and the reply may replace them.
        requestUserInfo();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, so the onEvent methods can run for the
        // fragment's whole lifetime, not only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Albums already held by the UserInfoConfig singleton are shown at once, so the grid is
        // not empty while requestUserInfo waits for the server.
        if (UserInfoConfig.getInstance().getAlbum().size() > 0) {
            mAdapter.setAlbumList(UserInfoConfig.getInstance().getAlbum());
            mViewFlipper.setDisplayedChild(1);
        }
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 请求UserInfo
     */
    private void requestUserInfo() {
        // The signature is the MD5 of the type, phone, time and user key joined in that order; for
        // example, phone P, time 1000 and key K give the MD5 of "UserInfoP1000K".
        String phoneNumber = SharedPreferencesUtils.getInstance(getActivity()).restoreUserPhoneNumber();
        String userKey = SharedPreferencesUtils.getInstance(getActivity()).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", phoneNumber);
        // One timestamp feeds both the "time" parameter and the signature, so the two always
        // match; reading the clock twice could make them differ.
        long currentTime = System.currentTimeMillis();
        params.put("time", currentTime);
        params.put("type", "UserInfo");
        params.put("version", Utils.getAppVersionCode(getActivity()));
        String cookies = SharedPreferencesUtils.getInstance(getActivity()).restoreUserSessionId();
        String signature = MD5Utils.getMD5String("UserInfo" + phoneNumber
                + currentTime + userKey);
        MiTuApplication.getHttpClient().post(getActivity(), RestAPI.getAbsoluteUrl("UserInfoServlet.do"),signature, cookies,
                params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        MyLog.i(TAG, "requestUserInfo[]>>>>onSuccess[]>>>>status code = "
                                        + statusCode + ", res = " + response.toString()
                        );
                        // Only status 1 counts as success; any other status takes the else branch
                        // below and shows the network toast.
                        if (response.optInt("status") == 1) {
                            // The singleton is updated first because the album checks below read
                            // from it; the raw reply and the update time are then stored for later
                            // launches and refresh labels.
                            UserInfoConfig.getInstance().updateUserInfo(response.optJSONObject("data"), getActivity());

                            SharedPreferencesUtils.getInstance(getActivity()).storeUserInfo(response.toString());
                            SharedPreferencesUtils.getInstance(getActivity()).storeUpdateTime();

                            if (UserInfoConfig.getInstance().getAlbum().size() > 0) {
                                // The list is reloaded when the adapter is empty, or when the
                                // adapter's first album and the new first album differ in time. If
                                // both times are 500, nothing is reloaded, even when later albums
                                // changed.
                                boolean isHasNewest = true;
                                if(mAdapter.getCount()>0){
                                    BeanUserInfoAlbum lastAlbum = (BeanUserInfoAlbum) mAdapter.getItem(0);
                                    BeanUserInfoAlbum newestAlbum = UserInfoConfig.getInstance().getAlbum().get(0);
                                    if(lastAlbum.getTime() == newestAlbum.getTime()){
                                        isHasNewest = false;
                                    }
                                }

                                if(isHasNewest){
                                    // The old list is cleared before the new one is set, so albums
                                    // are not duplicated.
                                    mAdapter.clearAlbumList();
                                    mAdapter.setAlbumList(UserInfoConfig.getInstance().getAlbum());

                                    mViewFlipper.setDisplayedChild(1);
                                }else{
                                    MyLog.i(TAG, "没有新数据，不需要刷新");
                                }

                            } else {
                                // An empty album list from the server empties the grid, so albums
                                // from an earlier reply do not stay on screen.
                                mAdapter.clearAlbumList();
                                mAdapter.setAlbumList(new ArrayList<BeanUserInfoAlbum>());
                                mViewFlipper.setDisplayedChild(1);
                                // No toast once the user has left the screen (the fragment is
                                // detached); the reply is still stored.
                                if (getActivity() != null)
                                    Toast.makeText(getActivity(), "没有关注的相册,请新建", Toast.LENGTH_LONG).show();
                            }

                            // onRefreshComplete runs on every outcome, including success, a bad
                            // status and a failure, so the pull header never stays in its
                            // refreshing state.
                            mPullToRefreshStaggeredGridView.onRefreshComplete();
                            // Cookies are saved only from replies with status 1.
                            if(headers!=null)
                                HttpUtils.saveCookieFromHeaders(getActivity(), "requestUserInfo[]", headers);
                        } else {
                            mPullToRefreshStaggeredGridView.onRefreshComplete();
                            if (getActivity() != null)
                                Toast.makeText(getActivity(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        mPullToRefreshStaggeredGridView.onRefreshComplete();
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "网络异常，请稍后再试", Toast.LENGTH_LONG).show();
                        // Runs only on a transport or parse failure, not when the server answers
                        // with a status other than 1.
                        RestAPI.setFlag();
                    }
        });
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == videoView.getId()){
            Intent intent = new Intent(getActivity(), MiTuRecorderActivity.class);
            startActivity(intent);
        }

    }

    public void onEvent(AddNewGalleryEvent event){
        MyLog.i(TAG,"onEvent[]>>>>>>>>AddNewGalleryEvent<><><>");
        // Only switches the flipper to the grid; it does not reload albums.
        mViewFlipper.setDisplayedChild(1);
    }

    public void onEvent(AddNewImageEvent event){
        MyLog.i(TAG,"onEvent[]>>>>>>>>AddNewImageEvent<><><>");
        // Replacing this fragment with a new instance in main_content reruns onCreateView and so
        // sends a fresh request; commitAllowingStateLoss lets the swap go through even after the
        // activity has saved its state.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, new GalleryListFragment()).commitAllowingStateLoss();
        Toast.makeText(getActivity(),"上传成功",Toast.LENGTH_LONG).show();
    }
}
