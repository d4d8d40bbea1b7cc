/*
 * Shows an album's watchers and managers in two lists and lets the current user change who is a
 * manager through the server. onCreate reads the album's seqNo from the arguments, onCreateView
 * binds an adapter to each list, and onViewCreated fetches both lists with a getWatcher request.
 * Tapping a watcher calls addAdmin and tapping a manager calls removeAdmin; each shows a
 * non-cancelable progress dialog, posts a setManager request and, on status 1, fetches the lists
 * again so both adapters are refilled. Every request is signed with an MD5 digest of the request
 * type, the user's phone, the current time and the stored user key.
 */
package com.zalrenia.mitu.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.adapter.FansAdminListAdapter;
import com.zalrenia.mitu.adapter.FansListAdapter;
import com.zalrenia.mitu.data.bean.BeanFan;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.Utils;
import com.zalrenia.mitu.widget.MyProgressDialog;
import com.zalrenia.mitu.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryFansManagerFragment extends BaseFragment {
    private static final String TAG = "GalleryFansManagerFragment";

    /**
     * The caller's bundle, read from the fragment arguments in onCreate, so each instance, and one
     * the system recreates, works on the album it was created for.
     */
    private Bundle mBundle = null;
    /**
     * Album sequence number sent as seqNo with every request; it stays 0 when the album bundle is
     * absent, and Bundle.getInt also yields 0 when the key is missing.
     */
    private int mSeqNo;
    private NoScrollListView mFansAdminListView;
    private NoScrollListView mFansListView;
    /**
     * Root view inflated in onCreateView; initView looks both lists up inside it, so it must be
     * set before initView runs.
     */
    private View mView;

    /**
     * Both adapters are created in initView and refilled by the getWatcher callback, so they must
     * exist before that reply arrives; Android calls onCreateView before onViewCreated, where the
     * fetch starts.
     */
    private FansListAdapter mFansListAdapter = null;
    private FansAdminListAdapter mFansAdminListAdapter = null;
    /**
     * Shown when an entry is tapped and dismissed by the addAdmin or removeAdmin callbacks; the
     * getWatcher fetch never shows it.
     */
    private MyProgressDialog mProgressDialog = null;

    /**
     * Index, title and the caller's bundle go into the fragment arguments.
     */
    public static GalleryFansManagerFragment newInstance(int index, String title, Bundle bundle) {
        GalleryFansManagerFragment fansManagerFragment = new GalleryFansManagerFragment();
        Bundle args = new Bundle();
        args.putInt("pager_index", index);
        args.putString("pager_title", title);
        args.putBundle("album_bundle", bundle);
        fansManagerFragment.setArguments(args);
        return fansManagerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, which holds when the fragment is built through
        // newInstance.
        mBundle = getArguments().getBundle("album_bundle");

        if (null != mBundle) {
            mSeqNo = mBundle.getInt("seqNo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_fans_manager, container, false);
        initView();

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fetch starts here rather than in onCreateView, so both lists and their adapters from
        // initView are in place when the reply comes back.
        initProgressDialog();
        getGalleryFansData();
    }

    private void initView() {
        mFansAdminListView = (NoScrollListView)mView.findViewById(R.id.fans_admin_list_view);
        mFansAdminListView.setOnItemClickListener(mFansAdminItemClickListener);

        mFansListView = (NoScrollListView) mView.findViewById(R.id.fans_list_view);
        mFansListView.setOnItemClickListener(mFansItemClickListener);

        mFansListAdapter = new FansListAdapter(getActivity());
        mFansListView.setAdapter(mFansListAdapter);

        mFansAdminListAdapter = new FansAdminListAdapter(getActivity());
        mFansAdminListView.setAdapter(mFansAdminListAdapter);
    }

    private void initProgressDialog() {
        mProgressDialog = new MyProgressDialog(getActivity());
        mProgressDialog.setCancelable(false);
    }

    /**
     * Tapping a manager entry sends that person's phone to removeAdmin; a null item from the
     * adapter does nothing and shows no dialog.
     */
    private AdapterView.OnItemClickListener mFansAdminItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BeanFan fansData = (BeanFan)mFansAdminListAdapter.getItem(position);
            if(fansData != null){
                // The dialog is normally built in onViewCreated; the else branch builds it if the
                // field is still null.
                if(mProgressDialog != null){
                    mProgressDialog.show();
                }else{
                    initProgressDialog();
                    mProgressDialog.show();
                }

                removeAdmin(fansData.getPhone());
            }

        }
    };

    /**
     * Tapping a watcher entry sends that person's phone to addAdmin, with the same dialog handling
     * as the manager list.
     */
    private AdapterView.OnItemClickListener mFansItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BeanFan fansData = (BeanFan)mFansListAdapter.getItem(position);
            if(fansData != null){
                if(mProgressDialog != null){
                    mProgressDialog.show();
                }else{
                    initProgressDialog();
                    mProgressDialog.show();
                }

                addAdmin(fansData.getPhone());
            }

        }
    };

    /**
     * Posts a getWatcher request to AlbumServlet.do and, when status is 1, fills the watcher and
     * manager adapters from data.watcher and data.manager, each an array of phone strings. An
     * array absent from the reply leaves its adapter untouched, so the earlier list stays on
     * screen.
     */
    private void getGalleryFansData(){
        String mUserPhoneNumber = SharedPreferencesUtils.getInstance(getActivity()).restoreUserPhoneNumber();
        String mUserKey = SharedPreferencesUtils.getInstance(getActivity()).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", mUserPhoneNumber);
        params.put("type", "getWatcher");
        params.put("seqNo", mSeqNo);

        // The same millisecond value goes into the time parameter and the signed string, so the
        // two agree; for phone P, time T and key K the auth value is the MD5 of "getWatcher" + P +
        // T + K.
        long currentTime = System.currentTimeMillis();
        params.put("time", String.valueOf(currentTime));
        params.put("version", Utils.getAppVersionCode(getActivity()));
        String cookie = SharedPreferencesUtils.getInstance(getActivity()).restoreUserSessionId();
        String auth = MD5Utils.getMD5String("getWatcher" + mUserPhoneNumber + currentTime + mUserKey);

        MiTuApplication.getHttpClient().post(getActivity(), RestAPI.getAbsoluteUrl("AlbumServlet.do"), auth, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                MyLog.i(TAG, "requestAlbumWatcher[]>>>onSuccess[] >>> res = " + res.toString());
                // Any other status, including a missing one, which optInt reads as 0, leaves both
                // lists as they were.
                if (res.optInt("status") == 1) {
                    JSONObject data = res.optJSONObject("data");
                    JSONArray watcherArry = data.optJSONArray("watcher");
                    if (null != watcherArry) {
                       List<BeanFan> mWatchFansListData = new ArrayList();
                        for(int i = 0; i < watcherArry.length(); i++){
                            String phone = watcherArry.optString(i);
                            MyLog.i(TAG, "the " + i + " watcher phone = " + phone);
                            // Each phone becomes a non-admin bean named from the shared friendName
                            // lookup.
                            BeanFan beanFan = buildWatchFansData(phone);
                            mWatchFansListData.add(beanFan);
                        }
                        // The current user is not listed as a fan
                        BeanFan meBean = buildWatchFansData(mUserPhoneNumber);
                        // List.remove(Object) drops only the first entry equal to the freshly
                        // built bean, so whether one matches depends on BeanFan's equals; a
                        // duplicate of the user's phone would stay.
                        mWatchFansListData.remove(meBean);
                        mFansListAdapter.setFanData(mWatchFansListData);
                    }

                    JSONArray managerAry = data.optJSONArray("manager");

                    if(null != managerAry){
                       List<BeanFan> mManagerFansListData = new ArrayList();
                        for(int j = 0; j < managerAry.length(); j++){
                            String phone = managerAry.optString(j);
                            MyLog.i(TAG, "the " + j + " manager phone = " + phone);
                            BeanFan beanFan = buildManagerFansData(phone);
                            mManagerFansListData.add(beanFan);
                        }
                        // Built with the admin flag set, like every entry in this list, so it is
                        // compared against manager beans of the same kind.
                        BeanFan meBean = buildManagerFansData(mUserPhoneNumber);
                        mManagerFansListData.remove(meBean);
                        mFansAdminListAdapter.setFansData(mManagerFansListData);
                    }

                    // Cookies from the response headers are stored for later requests.
                    if(headers != null){
                        HttpUtils.saveCookieFromHeaders(getActivity(), "requestAlbumWatcher[]", headers);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failed fetch is only logged; both lists keep their current contents.
                MyLog.i(TAG, "onFailure[] >>> res = " + responseString);
            }
        });
    }

    /**
     * Watcher bean: the name comes from friendName keyed by phone and the admin flag is false.
     */
    private BeanFan buildWatchFansData(String phone){
        String friendName = MiTuApplication.friendName.get(phone);
        BeanFan beanFan = new BeanFan();
        beanFan.setName(friendName);
        beanFan.setPhone(phone);
        beanFan.setIsAdmin(false);

        return beanFan;
    }

    /**
     * Differs from buildWatchFansData only in setting the admin flag to true.
     */
    private BeanFan buildManagerFansData(String phone){
        String friendName = MiTuApplication.friendName.get(phone);
        BeanFan beanFan = new BeanFan();
        beanFan.setName(friendName);
        beanFan.setPhone(phone);
        beanFan.setIsAdmin(true);

        return beanFan;
    }

    /**
     * Posts a setManager request naming to_phone as the target for album mSeqNo, signed the same
     * way as getWatcher but with "setManager" as the leading part of the digest input.
     */
    private void addAdmin(String to_phone){
        String mUserPhoneNumber = SharedPreferencesUtils.getInstance(getActivity()).restoreUserPhoneNumber();
        String mUserKey = SharedPreferencesUtils.getInstance(getActivity()).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", mUserPhoneNumber);
        params.put("type", "setManager");
        params.put("to", to_phone);
        params.put("seqNo", mSeqNo);
        long currentTime = System.currentTimeMillis();
        params.put("time", String.valueOf(currentTime));
        params.put("version", Utils.getAppVersionCode(getActivity()));
        String cookie = SharedPreferencesUtils.getInstance(getActivity()).restoreUserSessionId();
        String auth = MD5Utils.getMD5String("setManager" + mUserPhoneNumber + currentTime + mUserKey);
        MiTuApplication.getHttpClient().post(getActivity(), RestAPI.getAbsoluteUrl("AlbumServlet.do"), auth, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The user has left the screen: there is nothing to show the reply on.
                if (getActivity() == null) {
                    return;
                }
                // On status 1 the lists are fetched again so both show the server's new state; any
                // other status gives the failure toast and no refetch.
                if (response.optInt("status") == 1) {
                    Toast.makeText(getActivity(), "操作成功", Toast.LENGTH_SHORT).show();

                    getGalleryFansData();
                }else {
                    Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
                }

                if(headers != null){
                    HttpUtils.saveCookieFromHeaders(getActivity(), "requestAlbumWatcher[]", headers);
                }

                // The dialog closes once the refetch has been started, not when it has finished.
                if(mProgressDialog != null){
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The base handler runs first; after that, a detached fragment returns early, and
                // otherwise a failure toast is shown and the dialog closed.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
                if(mProgressDialog != null){
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds the same setManager request as addAdmin, with to_phone taken from a tapped manager
     * entry, and handles the reply the same way plus a log line of the response.
     */
    private void removeAdmin(String to_phone){
        String mUserPhoneNumber = SharedPreferencesUtils.getInstance(getActivity()).restoreUserPhoneNumber();
        String mUserKey = SharedPreferencesUtils.getInstance(getActivity()).restoreUserKey();
        RequestParams params = new RequestParams();
        params.put("phone", mUserPhoneNumber);
        params.put("type", "setManager");
        params.put("to", to_phone);
        params.put("seqNo", mSeqNo);
        long currentTime = System.currentTimeMillis();
        params.put("time", String.valueOf(currentTime));
        params.put("version", Utils.getAppVersionCode(getActivity()));
        String cookie = SharedPreferencesUtils.getInstance(getActivity()).restoreUserSessionId();
        String auth = MD5Utils.getMD5String("setManager" + mUserPhoneNumber + currentTime + mUserKey);
        MiTuApplication.getHttpClient().post(getActivity(), RestAPI.getAbsoluteUrl("AlbumServlet.do"), auth, cookie, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Logged before the detached check, so the reply is recorded even after the user
                // has left the screen.
                MyLog.i(TAG, "removeAdmin[]>>>>>SUCCESS res = " + response.toString());
                if (getActivity() == null) {
                    return;
                }

                // Same outcome handling as addAdmin: status 1 shows a success toast and refetches
                // both lists, anything else shows a failure toast.
                if (response.optInt("status") == 1) {
                    Toast.makeText(getActivity(), "操作成功", Toast.LENGTH_SHORT).show();

                    getGalleryFansData();
                }else {
                    Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
                }

                if(headers != null){
                    HttpUtils.saveCookieFromHeaders(getActivity(), "requestAlbumWatcher[]", headers);
                }

                if(mProgressDialog != null){
                    mProgressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A network or server error skips the refetch, so the lists keep showing the state
                // from before the tap.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "操作失败", Toast.LENGTH_SHORT).show();
                if(mProgressDialog != null){
                    mProgressDialog.dismiss();
                }
            }
        });
    }
}
