/*
 * Robolectric tests of the friend list screen, run against the stub server through the inherited
 * register, signIn, api and idleUntil helpers. ownerWithFriends must run before open, because the
 * screen builds its rows from UserInfoConfig's friend set and MiTuApplication.friendName at the
 * moment it opens. open stores the activity and its ListView in fields, and names, row and check
 * read that list's adapter. The tests cover pinyin ordering, letter headers, the side index,
 * search filtering, sharing with checked friends (with a text message for contacts the server does
 * not know) and the WeChat share request.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.data.bean.BeanFriend;
import com.zalrenia.mitu.utils.PinyinComparator;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MyFriendListActivityTest extends AppTestCase {

    /**
     * Account the tests sign in as; the WeChat link is expected to carry this phone number.
     */
    private static final String OWNER = "13800000001";

    /**
     * Both fields are set by open and read by the helpers below, so those helpers only work after
     * open.
     */
    private MyFriendListActivity friends;
    private ListView list;

    /**
     * Registers the friends, signs in the owner with a stored profile holding one album named "旅行", and
     * lets the app ask for its friends. Names go into friendName by hand: the app's contact lookup is
     * not part of it. Returns the album's seqNo.
     */
    private int ownerWithFriends(String... phonesAndNames) throws Exception {
        // The varargs alternate phone and name, so the loop steps by two and reads only the phones
        // here.
        for (int i = 0; i < phonesAndNames.length; i += 2) {
            register(phonesAndNames[i]);
        }
        signIn(OWNER);
        // The new album's seqNo is taken from the addAlbum reply and is then used to rename the
        // album and is returned.
        int seqNo = api("AlbumServlet.do", "addAlbum").getJSONObject("data").getInt("seqNo");
        api("AlbumServlet.do", "setHeadComment", "seqNo", "" + seqNo, "name", "旅行", "headComment", "去海边");
        // Re-running the application's onCreate with this profile stored makes the app request the
        // owner's friends, as it would at a real start.
        SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication())
                .storeUserInfo(api("UserInfoServlet.do", "UserInfo").toString());
        ((MiTuApplication) RuntimeEnvironment.getApplication()).onCreate();
        // Waits until the server's friend list has arrived, one entry per phone and name pair; for
        // example two pairs give four arguments, so it waits for 2 friends.
        idleUntil(() -> UserInfoConfig.getInstance().getMituF().size() == phonesAndNames.length / 2);
        for (int i = 0; i < phonesAndNames.length; i += 2) {
            // A null name leaves the phone out of friendName, and the second test shows that such
            // a friend is then not listed.
            if (phonesAndNames[i + 1] != null) {
                MiTuApplication.friendName.put(phonesAndNames[i], phonesAndNames[i + 1]);
            }
        }
        return seqNo;
    }

    /** Opens the friend list as the album manager's share button does, once the list is built. */
    private void open(Integer seqNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFriendListActivity.class);
        // Without the extra the screen has no album to share; the refused-share test relies on
        // this.
        if (seqNo != null) {
            intent.putExtra(MyFriendListActivity.INTENT_DATA_SEQ_NO, seqNo);
        }
        friends = Robolectric.buildActivity(MyFriendListActivity.class, intent).setup().get();
        // Lets 100 ms of posted main-thread work run so the adapter is filled before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list = (ListView) friends.findViewById(R.id.friend_list_view);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((BeanFriend) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private View row(int position) {
        // Builds a fresh row from the adapter with no view to reuse, so its click handlers work on
        // the adapter's item and not on a row shown on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private void check(int position) {
        row(position).findViewById(R.id.friend_list_item_is_check).performClick();
    }

    @Test
    public void sharesToCheckedFriendsAndTextsThoseNotSignedUp() throws Exception {
        int seqNo = ownerWithFriends("13800000002", "张三", "13800000003", "李四");
        // a contact the server does not know, as the friend list could hold it
        UserInfoConfig.getInstance().getMituF().add("13800000009");
        MiTuApplication.friendName.put("13800000009", "王五");
        open(seqNo);
        // The order follows the pinyin initials L, W, Z; check(0) then picks 李四 (…003) and
        // check(1) picks 王五 (…009).
        assertEquals("[李四, 王五, 张三]", names().toString());
        check(0);
        check(1);
        friends.findViewById(R.id.friend_list_share_button).performClick();
        // Sharing is asynchronous, so the test waits for the success toast before it reads the
        // results.
        idleUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));

        // Only the checked contact the server does not know gets an SMS invite that names the
        // album; the registered 李四 becomes a watcher instead, and the unchecked 张三 becomes
        // neither.
        Intent sms = shadowOf(friends).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000009", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("旅行"));
        JSONObject watchers = api("AlbumServlet.do", "getWatcher", "seqNo", "" + seqNo).getJSONObject("data");
        assertEquals("[\"13800000003\"]", watchers.getJSONArray("watcher").toString());
    }

    @Test
    public void onlyNamedFriendsInPinyinOrderWithLetterHeadersIndexAndSearch() throws Exception {
        int seqNo = ownerWithFriends("13800000002", "张三", "13800000003", "李四", "13800000004", "Anna",
                "13800000005", "1号", "13800000006", "李明", "13800000007", null);
        open(seqNo);
        // The friend with a null name is missing; "1号" files under "#", which sorts before "A", as
        // the comparator test below shows.
        assertEquals("[1号, Anna, 李四, 李明, 张三]", names().toString());
        // Row 2 is the first name under L, so it shows the "L" header; row 3 is also under L, so
        // its header is hidden.
        TextView header = (TextView) row(2).findViewById(R.id.contact_item_letter);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("L", header.getText().toString());
        assertEquals(View.GONE, row(3).findViewById(R.id.contact_item_letter).getVisibility());

        View index = friends.findViewById(R.id.letterView);
        long now = SystemClock.uptimeMillis();
        // The index is 27 equal cells (A to Z, then #), and "L" is cell 11 counting from 0, so its
        // centre lies at 11.5/27 of the height; for example, a height of 540 gives y = 230.
        float y = index.getHeight() * 11.5f / 27; // "L", the 12th of A..Z, #
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        // The touched letter appears in the overlay at once, but the jump in the list is posted,
        // so the looper is idled before the selection is checked.
        assertEquals("L", ((TextView) friends.findViewById(R.id.letterTextView)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getSelectedItemPosition());

        EditText search = (EditText) friends.findViewById(R.id.friend_list_search_edit);
        // "Li" matches the pinyin of both 李 names, "Anna" matches a Latin name, and "张" matches
        // the Chinese characters; an empty query brings back all five names.
        search.setText("Li");
        assertEquals("[李四, 李明]", names().toString());
        search.setText("Anna");
        assertEquals("[Anna]", names().toString());
        search.setText("张");
        assertEquals("[张三]", names().toString());
        search.setText("");
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void namesWithTheSameIndexLetterCompareEqual() {
        // The comparator orders only by index letter: two "#" names compare equal, and "A"
        // compares greater than "#", so "#" names come first.
        PinyinComparator comparator = new PinyinComparator();
        BeanFriend one = new BeanFriend("1号", "13800000002", false), two = new BeanFriend("2号", "13800000003", false);
        one.setLetters("#");
        two.setLetters("#");
        assertEquals(0, comparator.compare(one, two));
        one.setLetters("A");
        assertTrue(comparator.compare(one, two) > 0 && comparator.compare(two, one) < 0);
    }

    @Test
    public void noFriendCheckedOrARefusedShareSendsNoText() throws Exception {
        ownerWithFriends("13800000002", "张三");
        open(null); // no album: the server refuses seqNo 0
        friends.findViewById(R.id.friend_list_share_button).performClick();
        // With nothing checked, the share button only shows this toast and sends no request.
        assertEquals("好歹选个好友嘛", ShadowToast.getTextOfLatestToast());
        check(0);
        friends.findViewById(R.id.friend_list_share_button).performClick();
        // The server refuses the share, so the failure toast appears and no SMS screen is started.
        idleUntil(() -> "分享失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(friends).getNextStartedActivity());
    }

    @Test
    public void weChatShareCarriesTheStoredLinkKeyAndTheAlbumName() throws Exception {
        // No friends are passed, so the wait inside ownerWithFriends ends once the friend list is
        // empty.
        int seqNo = ownerWithFriends();
        // Clears the last request WXAPIFactory captured, so the wait below can only see this
        // share's request.
        WXAPIFactory.lastRequest = null;
        open(seqNo);
        friends.findViewById(R.id.title_layout_share_view).performClick();
        idleUntil(() -> WXAPIFactory.lastRequest != null);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastRequest;
        assertEquals("旅行", req.message.title);
        assertEquals("去海边", req.message.description);
        String link = ((WXWebpageObject) req.message.mediaObject).webpageUrl;
        // The link's state parameter must be the owner's phone followed by eight lowercase hex
        // digits, just before the #wechat_redirect fragment.
        assertTrue(link, link.matches(".*&state=" + OWNER + "[0-9a-f]{8}#wechat_redirect"));
    }
}
