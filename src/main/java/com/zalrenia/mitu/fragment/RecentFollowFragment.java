/*
 * Shows the images and videos posted by followed users in a pull-to-refresh staggered grid. A
 * ViewFlipper switches between three children: child 0 while waiting, child 1 for the grid, and
 * child 2 for an empty or error prompt. onViewCreated calls loadRestoreData. When the network is
 * up, it sends a signed getStar request; when it is down, it parses the last successful reply
 * stored in preferences. Each successful reply is stored whole for later offline starts. The retry
 * button and a pull both resend the request, and tapping an item opens ImageDetailActivity.
 */
package com.zalrenia.mitu.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.activity.ImageDetailActivity;
import com.zalrenia.mitu.adapter.RecentFollowImageListAdapter;
import com.zalrenia.mitu.data.bean.BeanUserFollowImage;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.FastJsonTools;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.NetworkUtils;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.StringUtils;
import com.zalrenia.mitu.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最近关注
 */
public class RecentFollowFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = "RecentFollowFragment";
    private TextView mErrorPromptView;
    private Button mErrorRetryButton;
    private ViewFlipper mViewFlipper;
    private PullToRefreshStaggeredGridView mPullToRefreshStaggeredGridView;
    private RecentFollowImageListAdapter mAdapter = null;
    /**
     * Each load replaces this list rather than appending to it, and the adapter receives the new
     * list.
     */
    private List<BeanUserFollowImage> mImageListData = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recent_follow, container, false);

        mViewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
        // Child 0 stays up until a reply or stored data picks child 1 or child 2.
        mViewFlipper.setDisplayedChild(0);
        mErrorPromptView = (TextView)view.findViewById(R.id.error_prompt);
        mErrorRetryButton = (Button)view.findViewById(R.id.error_reload);
        mErrorRetryButton.setOnClickListener(this);
        mPullToRefreshStaggeredGridView = (PullToRefreshStaggeredGridView) view
                .findViewById(R.id.follow_image_list_ptr);
        mPullToRefreshStaggeredGridView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
                    @Override
                    public void onRefresh(
                            PullToRefreshBase<StaggeredGridView> refreshView) {
                        requestImageListData();
                    }
                });
        StaggeredGridView mStaggeredGridView = mPullToRefreshStaggeredGridView.getRefreshableView();
        mStaggeredGridView.setOnItemLongClickListener(null);
        mAdapter = new RecentFollowImageListAdapter(getActivity());
        mStaggeredGridView.setAdapter(mAdapter);
        mStaggeredGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BeanUserFollowImage image = (BeanUserFollowImage)mAdapter.getItem(position);
                Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
                // The key and the MIME type are always passed; the URL is added only when the MIME
                // type is "video", and the "image" branch adds nothing.
                intent.putExtra("image_info_key", image.getKey());
                if(image.getMimeType().equals("video")){
                    intent.putExtra("image_info_url", image.getUrl());
                }else if (image.getMimeType().equals("image")){
                }
                intent.putExtra("image_info_mime_type", image.getMimeType());
                getActivity().startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadRestoreData();
    }

    private void loadRestoreData(){
        // With no network and no stored data, nothing below runs, so the flipper stays on child 0.
        if(NetworkUtils.isConnected(getActivity())){
            requestImageListData();
        }else{
            String data_str = SharedPreferencesUtils.getInstance(getActivity()).restoreUserFollowImageData();
            if(StringUtils.isNotEmpty(data_str)){
                try {
                    JSONObject jsonObject = new JSONObject(data_str);
                    // The stored string is a whole earlier getStar reply, so it has the same
                    // {"data":{"list":[...]}} shape that the success handler reads.
                    JSONArray dataArray = jsonObject.optJSONObject("data").optJSONArray("list");
                    mImageListData = FastJsonTools.deserializeList(dataArray.toString(), BeanUserFollowImage.class);
                    if(mImageListData.size()>0){
                        mAdapter.setAlbumList(mImageListData);
                        mViewFlipper.setDisplayedChild(1);
                    }else{
                        mViewFlipper.setDisplayedChild(2);
                        mErrorPromptView.setText(getResources().getString(R.string.feature_empty));
                    }
                } catch (JSONException e) {
                    // Only a malformed stored string reaches here; the flipper and adapter are
                    // left as they were.
                    e.printStackTrace();
                }
            }
        }
    }

    private void requestImageListData(){
        String phoneNumber = SharedPreferencesUtils.getInstance(getActivity()).restoreUserPhoneNumber();
        String key = SharedPreferencesUtils.getInstance(getActivity()).restoreUserKey();
        MyLog.i(TAG, "requestImageListData[]>>phone = " + phoneNumber);
        RequestParams params = new RequestParams();
        params.put("phone", phoneNumber);
        long now = System.currentTimeMillis();
        params.put("time", now);
        params.put("type", "getStar");
        params.put("version", Utils.getAppVersionCode(getActivity()));
        String cookies = SharedPreferencesUtils.getInstance(getActivity()).restoreUserSessionId();
        // The signature is the MD5 of "getStar", phone, time and key; phone P, time 1000 and key K
        // give the MD5 of "getStarP1000K". The same now value is sent as "time".
        String signature = MD5Utils.getMD5String("getStar" + phoneNumber + now + key);
        MiTuApplication.getHttpClient().post(getActivity(), RestAPI.getAbsoluteUrl("ImageServlet.do"),signature, cookies, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response.optInt("status") == 1) {
                            // The reply is stored before it is parsed, so a later offline start
                            // rebuilds the grid from it.
                            SharedPreferencesUtils.getInstance(getActivity()).storeUserFollowImageData(response.toString());
                            JSONArray dataArray = response.optJSONObject("data").optJSONArray("list");
                            mImageListData = FastJsonTools.deserializeList(dataArray.toString(), BeanUserFollowImage.class);
                            // The pull header is closed before the grid is updated, on the
                            // empty-list path as well as the non-empty one.
                            mPullToRefreshStaggeredGridView.onRefreshComplete();
                            if(mImageListData.size()>0){
                                mAdapter.setAlbumList(mImageListData);
                                mViewFlipper.setDisplayedChild(1);
                            }else{
                                mViewFlipper.setDisplayedChild(2);
                                // getResources needs the fragment attached; the user may have
                                // left the screen before the reply came.
                                if(isAdded())
                                    mErrorPromptView.setText(getResources().getString(R.string.feature_empty));
                            }
                            if(headers!=null)
                                HttpUtils.saveCookieFromHeaders(getActivity(), "requestRecentFollowImageListData[]", headers);
                        } else {
                            // A status other than 1 shows the load-error prompt, but the adapter
                            // keeps whatever list it already held.
                            mPullToRefreshStaggeredGridView.onRefreshComplete();
                            mViewFlipper.setDisplayedChild(2);
                            if(isAdded())
                                mErrorPromptView.setText(getResources().getString(R.string.feature_load_error));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A transport failure is handled like a bad status: the header is closed
                        // and the load-error prompt is shown.
                        mPullToRefreshStaggeredGridView.onRefreshComplete();
                        mViewFlipper.setDisplayedChild(2);
                        if(isAdded())
                            mErrorPromptView.setText(getResources().getString(R.string.feature_load_error));
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // The request is sent first, but its reply arrives later, so child 0 appears at once and
        // stays until the callback switches to child 1 or child 2.
        if(v.getId() == mErrorRetryButton.getId()){
            requestImageListData();
            mViewFlipper.setDisplayedChild(0);
        }
    }
}
