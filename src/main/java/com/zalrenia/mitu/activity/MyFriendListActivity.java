/*
 * Shows the signed-in user's friends as a list sorted by pinyin, with a letter index bar and a
 * search box, and lets the user share the album whose sequence number arrives in the launching
 * intent. Friends come from matching stored phone numbers to contact names. onCreate shows a
 * progress dialog and an empty list, then builds and sorts the friends in a delayed runnable on
 * the WeakHandler. The search watcher and the letter bar both read mBeanFriendList and drive
 * mSortAdapter. The share button posts the picked phones to the album servlet and opens an SMS
 * composer when the reply lists numbers, while the title button posts to a token service and then
 * sends a webpage message through the WeChat SDK.
 */
package com.zalrenia.mitu.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.badoo.mobile.util.WeakHandler;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.adapter.MyFriendListAdapter;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.data.bean.BeanFriend;
import com.zalrenia.mitu.http.HttpUtils;
import com.zalrenia.mitu.http.JsonHttpResponseHandler;
import com.zalrenia.mitu.http.RequestParams;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.CharacterParser;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.MyLog;
import com.zalrenia.mitu.utils.PinyinComparator;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.utils.StringUtils;
import com.zalrenia.mitu.utils.Utils;
import com.zalrenia.mitu.widget.LetterView;
import com.zalrenia.mitu.widget.MyProgressDialog;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyFriendListActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = "MyFriendListActivity";

    /**
     * Intent extra key for the album sequence number; when it is absent, mSeqNo falls back to 0.
     */
    public static final String INTENT_DATA_SEQ_NO = "share_to_friend_intent_data_seq_no";

    private LinearLayout mBackLayout;
    private TextView mTitleView;
    private LinearLayout mShareLayout;
    private Button mWeChatButton;
    private Button mShareButton;
    private ListView mListView;
    private LetterView mLetterView;
    private TextView mBigLetterView;
    private EditText mSearchEdit;
    private ViewFlipper mViewFlipper = null;

    private MyFriendListAdapter mSortAdapter = null;
    /**
     * Full sorted friend list. Search results are derived from it, and it is restored when the
     * search box is emptied. It starts empty, so searching before the delayed load finishes yields
     * nothing.
     */
    private List<BeanFriend> mBeanFriendList = null;
    private CharacterParser mCharacterParser = null;
    private PinyinComparator mPinyinComparator = null;

    private MyProgressDialog mDialog = null;
    /**
     * Album sequence number sent with both share requests and used to find the matching album in
     * UserInfoConfig.
     */
    private int mSeqNo;
    private final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Created and registered in onCreate; only the WeChat success callback sends through it.
     */
    private IWXAPI api;
    /**
     * Runs the delayed friend load; onDestroy clears it.
     */
    WeakHandler weakHandler=new WeakHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_friend_list);
        mSeqNo=getIntent().getIntExtra(INTENT_DATA_SEQ_NO,0);
        mBeanFriendList = new ArrayList<BeanFriend>();
        mCharacterParser = CharacterParser.getInstance();
        mPinyinComparator = new PinyinComparator();
        // The app must be registered with this id before api.sendReq is called in the WeChat share
        // callback.
        api = WXAPIFactory.createWXAPI(this, APP_ID,true);
        api.registerApp(APP_ID);
        initView();
        // The dialog stays up until the delayed runnable dismisses it after loading.
        mDialog = new MyProgressDialog(this);
        mDialog.show();
        mSortAdapter = new MyFriendListAdapter(this);
        mListView.setAdapter(mSortAdapter);
        // initView showed the first child; this switches to the second.
        mViewFlipper.setDisplayedChild(1);
        // The adapter starts with an empty list, so the screen can draw before the friends are
        // built.
        mSortAdapter.setFriendData(new ArrayList<BeanFriend>());
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Posting with a 100 ms delay lets onCreate return and the dialog appear before the lookup
        // and sort run.
        weakHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mBeanFriendList = buildFriendList();
                // Sorted once here; search results are re-sorted with the same comparator.
                Collections.sort(mBeanFriendList, mPinyinComparator);
                mSortAdapter.setFriendData(mBeanFriendList);
                mDialog.dismiss();
            }
        },100);

    }

    /**
     * Looks up the name for a phone number in the application-wide friendName map; numbers missing
     * from the map give null.
     */
    public String getContactNameByNumber(String phone){
        return MiTuApplication.friendName.get(phone);
    }
    /**
     * Turns the stored friend phone list into BeanFriend entries and skips numbers with no
     * non-empty contact name. A null or empty stored list gives an empty result.
     */
    private List<BeanFriend> buildFriendList()
    {
        List<String> mFriendList= UserInfoConfig.getInstance().getMituF();
        List<BeanFriend> friendArrayList = new ArrayList<BeanFriend>();

        if (mFriendList != null && mFriendList.size() > 0)
        {
            for (int i = 0; i < mFriendList.size(); i++)
            {
                String phone = mFriendList.get(i);
                String name = getContactNameByNumber(phone);
                if (StringUtils.isNotEmpty(name)){
                    BeanFriend friend = new BeanFriend(name, phone, false);
                    String pinyin = mCharacterParser.getSelling(name);
                    // Takes the first pinyin character, uppercased. This relies on getSelling
                    // returning at least one character for a non-empty name, since substring(0, 1)
                    // throws on an empty string.
                    String sortString = pinyin.substring(0, 1).toUpperCase();
                    // 正则表达式，判断首字母是否是英文字母
                    if (sortString.matches("[A-Z]"))
                    {
                        // Example: pinyin starting "zhang" gives section "Z"; pinyin starting with
                        // a digit or other symbol falls to "#".
                        friend.setLetters(sortString.toUpperCase());
                    }
                    else
                    {
                        friend.setLetters("#");
                    }
                    friendArrayList.add(friend);
                }
            }
        }

        return friendArrayList;
    }

    /**
     * Must run before onCreate touches mListView and mViewFlipper, since it is what assigns them.
     */
    private void initView()
    {
        mBackLayout = (LinearLayout) findViewById(R.id.title_layout_back);
        mBackLayout.setOnClickListener(this);
        mTitleView = (TextView) findViewById(R.id.title_layout_title);
        mTitleView.setText("选择朋友");
        mWeChatButton = (Button) findViewById(R.id.title_layout_share_view);
        mWeChatButton.setText("发给微信好友");
        mWeChatButton.setOnClickListener(this);

        mViewFlipper = (ViewFlipper) findViewById(R.id.my_friend_view_flipper);
        mViewFlipper.setDisplayedChild(0);

        mListView = (ListView) findViewById(R.id.friend_list_view);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mLetterView = (LetterView) findViewById(R.id.letterView);
        mBigLetterView = (TextView) findViewById(R.id.letterTextView);
        mLetterView.setTextView(mBigLetterView);
        mLetterView.setOnTouchingLetterChangedListener(new LetterView.OnTouchingLetterChangedListener()
        {

            @Override
            public void OnTouchingLetterChanged(String s)
            {
                //该字母首次出现的位置
                int position = mSortAdapter.getPositionForSection(s.charAt(0));
                // -1 means no friend is in that letter's section, so the list is left where it is.
                if (position != -1)
                {
                    mListView.setSelection(position);
                }

            }
        });

        mSearchEdit = (EditText) findViewById(R.id.friend_list_search_edit);
        mSearchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // Reads the text from the field rather than from the editable argument; both hold
                // the same text.
                String inputString = mSearchEdit.getText().toString();
                MyLog.i(TAG,"afterTextChanged[]>>>>>inputString = "+inputString);
                // An empty box restores the full list; any other text shows a newly built filtered
                // list.
                if (StringUtils.isEmpty(inputString)){
                    mSortAdapter.setFriendData(mBeanFriendList);
                }else {
                    mSortAdapter.setFriendData(getFilterFriend(inputString));
                }
            }
        });
        mSearchEdit.setOnClickListener(this);

        mShareButton = (Button) findViewById(R.id.friend_list_share_button);
        mShareButton.setOnClickListener(this);
    }

    /**
     * Keeps friends whose name contains the input, or whose full pinyin starts with it, and
     * returns them re-sorted.
     */
    private List<BeanFriend> getFilterFriend(String inputString)
    {
        List<BeanFriend> unFilterData = new ArrayList<BeanFriend>();

        String filterString = inputString.toString();
        String regex = "[A-Z]";
        // Input starting with an uppercase letter is lowercased to match the pinyin
        if (filterString != null && filterString.length() > 0)
        {
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(filterString);
            // lookingAt tests only the first character, but the whole string is lowercased.
            // Example: "Li" becomes "li" and matches pinyin "liming", while "lI" stays as typed
            // and matches nothing by pinyin.
            if (matcher.lookingAt())
            {
                filterString = filterString.toLowerCase();
            }
        }

        if (unFilterData.size() == 0)
        {
            // The working list is filled with the elements of mBeanFriendList, so filtering never
            // changes the full list.
            unFilterData.addAll(mBeanFriendList);
        }

        List<BeanFriend> mFilterDataList;
        // Empty input returns that copy unchanged; afterTextChanged sends empty input elsewhere
        // anyway.
        if (inputString == null || inputString.length() == 0)
        {
            mFilterDataList = unFilterData;
        }
        else
        {
            mFilterDataList = new ArrayList<BeanFriend>();
            mFilterDataList.clear();
            for (BeanFriend friend : unFilterData)
            {
                String name = friend.getName();
                // The name test uses the possibly lowercased string too. Names here are never
                // empty, because buildFriendList skips empty ones.
                if ((name.indexOf(filterString) != -1) || mCharacterParser.getSelling(name).startsWith(filterString))
                {
                    mFilterDataList.add(friend);
                }
            }
            // 根据a-z进行排序
            Collections.sort(mFilterDataList, mPinyinComparator);
        }

        return mFilterDataList;
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches on the view id: the share button, then the back layout, then the WeChat title
        // button.
        if (view.getId() == mShareButton.getId())
        {
            final List<BeanFriend> beanFriends = new ArrayList<BeanFriend>();
            // Copies the adapter's current selection. When nothing is selected, only a toast is
            // shown and no request is sent.
            beanFriends.addAll(mSortAdapter.getSelectedFriends());

            if (beanFriends.size() > 0)
            {
                recommendGalleryToFriend(beanFriends);
            }
            else
            {
                Toast.makeText(this,"好歹选个好友嘛",Toast.LENGTH_SHORT).show();
            }

        }
        else if (view.getId() == mBackLayout.getId())
        {
            finish();
        }else if (view.getId()==mWeChatButton.getId()){
            // Adds skey and phone only when some album's seqNo equals mSeqNo; with no match, the
            // request carries just time and seqNo.
            RequestParams params=new RequestParams();
            params.put("time",259200);
            params.put("seqNo",mSeqNo);
            for(int i=0;i<UserInfoConfig.getInstance().getAlbum().size();i++){
                if(UserInfoConfig.getInstance().getAlbum().get(i).getSeqNo()==mSeqNo){
                    params.put("skey",UserInfoConfig.getInstance().getAlbum().get(i).getSkey());
                    params.put("phone",UserInfoConfig.getInstance().getBeanUserInfo().getPhone());
                    break;
                }
            }
            // On success, the link's state parameter is the reply's phone followed by its key. The
            // message title and description come from the matching album and stay unset when no
            // album matches.
            MiTuApplication.getHttpClient().post("https://album-host.example/TokenService/PushStoreParam", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    MyLog.i("保存变量信息" + response);
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl="https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WECHAT_OAUTH_APP_ID&redirect_uri=https://album-host.example/AlbumClient/Openid&response_type=code&scope=snsapi_base&state="+response.optString("phone")+response.optString("key")+"#wechat_redirect";
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    for(int i=0;i<UserInfoConfig.getInstance().getAlbum().size();i++){
                        if(UserInfoConfig.getInstance().getAlbum().get(i).getSeqNo()==mSeqNo){
                            msg.title=UserInfoConfig.getInstance().getAlbum().get(i).getName();
                            msg.description=UserInfoConfig.getInstance().getAlbum().get(i).getHeadComment();
                            break;
                        }
                    }
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds serves as the transaction id of each
                    // request.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    // Targets a single chat session rather than a shared feed.
                    req.scene = SendMessageToWX.Req.WXSceneSession;
                    api.sendReq(req);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // Failure is only logged; this path never showed the progress dialog, so there
                    // is nothing to dismiss.
                    MyLog.e("error!!"+responseString);
                }
            });

        }
    }

    /**
     * 分享给朋友
     * @param beanFriends
     */
    private void recommendGalleryToFriend(List<BeanFriend> beanFriends){
        if (mDialog != null)
        {
            mDialog.show();
        }
        // Phone and key come from stored preferences, not from UserInfoConfig as in the WeChat
        // path.
        String phone= SharedPreferencesUtils.getInstance(this).restoreUserPhoneNumber();
        String key=SharedPreferencesUtils.getInstance(this).restoreUserKey();
        RequestParams params=new RequestParams();
        params.put("seqNo", mSeqNo);
        params.put("phone", phone);
        long time=System.currentTimeMillis();
        params.put("time", time);
        params.put("type","recommendAlbum");

        // Joins the picked phones with commas and no trailing comma, e.g. A, B, C become "A,B,C".
        String phones="";
        for (int i = 0;i < beanFriends.size(); i++)
        {
            String friendPhone=beanFriends.get(i).getPhone();
            if (i != beanFriends.size() - 1){
                phones+=(friendPhone+",");
            }
            else{
                phones+=(friendPhone);
            }
            // Logs inside the loop, so each partial string is printed.
            MyLog.i(TAG,"recommendGalleryToFriend[]>>>>phones = " + phones);
        }
        params.put("to",phones);
        params.put("version", Utils.getAppVersionCode(this));
        String cookie= SharedPreferencesUtils.getInstance(this).restoreUserSessionId();
        // The signature is MD5 of "recommendAlbum" + phone + time + key, and it uses the same time
        // value sent as the "time" parameter; the two must stay identical.
        String authorization= MD5Utils.getMD5String("recommendAlbum" + phone+ time + key);
        MiTuApplication.getHttpClient().post(this, RestAPI.getAbsoluteUrl("AlbumServlet.do"), authorization, cookie, params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                MyLog.i(TAG,"recommendGalleryToFriend>>>>>res = " + response.toString());
                if (mDialog != null)
                {
                    mDialog.dismiss();
                }
                // Only status 1 counts as success. Any other status shows the failure toast, skips
                // the SMS step and saves no cookies.
                if(response.optInt("status") == 1){
                    Toast.makeText(MyFriendListActivity.this,"分享成功",Toast.LENGTH_SHORT).show();

                    // The reply's data.data array lists numbers to text; they are joined with
                    // semicolons and sent with msg, e.g. ["A","B"] gives "A;B".
                    JSONObject jsonObject=response.optJSONObject("data");
                    if(jsonObject!=null){
                        JSONArray jsonArray=jsonObject.optJSONArray("data");
                        if(jsonArray!=null&&jsonArray.length()>0){
                            String message=response.optString("msg");
                            String phones="";
                            for (int i=0;i<jsonArray.length();i++){
                                String phone=jsonArray.optString(i);
                                if(i==jsonArray.length()-1){
                                    phones+=phone;
                                } else{
                                    phones+=(phone+";");
                                }

                            }
                            sendSMS(phones,message);
                        }
                    }

                    // Cookies from the reply headers are saved only after a successful status.
                    if(headers!=null)
                        HttpUtils.saveCookieFromHeaders(MyFriendListActivity.this, "recommendGalleryToFriend", headers);
                }
                else{
                    Toast.makeText(MyFriendListActivity.this,"分享失败",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                // A transport or parse failure only dismisses the dialog and shows no toast.
                if (mDialog != null)
                {
                    mDialog.dismiss();
                }
            }
        });
    }
    /**
     * Opens an SMS composer through ACTION_SENDTO with the numbers in the smsto: URI and the body
     * prefilled; the user still has to send it. With no app to handle the intent, startActivity
     * throws ActivityNotFoundException.
     */
    private void sendSMS(String phones ,String body){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:"+phones));
        intent.putExtra("sms_body",body);
        startActivity(intent);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Drops the pending load runnable, so it cannot touch the adapter or dialog after the
        // activity is destroyed.
        weakHandler.removeCallbacksAndMessages(null);
    }
}
