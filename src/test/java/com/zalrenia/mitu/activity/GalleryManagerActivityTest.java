/*
 * Robolectric tests for the album manager screen, opened either with the detail screen's bundle or
 * with only the JSON of a newly created album. They cover saving the name and comment, resetting
 * shares, the rights checkboxes kept in step with both the server and the cached user info,
 * promoting and demoting admins in the followers tab, and the result handed back on back.
 * controller and manager always hold the most recently opened screen, and view(), save() and
 * back() act on whatever manager holds.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.data.bean.BeanFan;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class GalleryManagerActivityTest extends AppTestCase {

    private static final String OWNER = "13800000001";

    private ActivityController<GalleryManagerActivity> controller;
    private GalleryManagerActivity manager;

    /** The owner's new album as addAlbum answers it, with the given phones following it; the owner is signed in. */
    private JSONObject ownAlbum(String... followers) throws Exception {
        // Followers are registered before the owner signs in, so they exist when the album is
        // recommended to them.
        for (String follower : followers) {
            register(follower);
        }
        signIn(OWNER);
        JSONObject created = api("AlbumServlet.do", "addAlbum").getJSONObject("data");
        if (followers.length > 0) {
            // All followers are joined with commas into one recommendation; without followers none
            // is sent.
            api("AlbumServlet.do", "recommendAlbum", "seqNo", created.getString("seqNo"), "to", String.join(",", followers));
        }
        return created;
    }

    /** Opens the manager as the album screen's manage button does. */
    private void openFromDetail(int seqNo, String name, String comment) {
        Bundle bundle = new Bundle();
        bundle.putInt("seqNo", seqNo);
        bundle.putString("name", name);
        bundle.putString("headComment", comment);
        // Same keys as the detail screen's bundle, with an empty medal list.
        bundle.putStringArrayList("medal", new ArrayList<String>());
        open(new Intent().putExtra(GalleryManagerActivity.INTENT_DATA_BUNDLE, bundle));
    }

    private void open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), GalleryManagerActivity.class);
        // setup() runs the manager up to resumed, so its first requests start here.
        controller = Robolectric.buildActivity(GalleryManagerActivity.class, intent).setup();
        manager = controller.get();
    }

    private <T> T view(int id) {
        // Unchecked cast; T is inferred from the assignment target, so a wrong view type fails at
        // the call site.
        return (T) manager.findViewById(id);
    }

    private void save(String name, String comment) {
        ((EditText) view(R.id.name_edit)).setText(name);
        ((EditText) view(R.id.comment_edit)).setText(comment);
        // The post button sends whatever is in both fields, so tests set both first.
        manager.findViewById(R.id.post_button).performClick();
    }

    private void clickAndWait(int id, String toast) throws Exception {
        manager.findViewById(id).performClick();
        // Waits until the newest toast is the expected one, which shows the request has replied.
        idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private JSONObject album() throws Exception {
        // Reads the first album from the signed-in user's server info; each test keeps the album
        // under test first.
        return api("UserInfoServlet.do", "UserInfo").getJSONObject("data").getJSONArray("albumList").getJSONObject(0);
    }

    private Intent back() {
        manager.onBackPressed();
        // Code 13 is the one the detail screen handles when the manager returns.
        assertEquals(13, shadowOf(manager).getResultCode());
        return shadowOf(manager).getResultIntent();
    }

    @Test
    public void savesNameAndCommentResetsSharesAndBackReturnsTheSavedText() throws Exception {
        int seqNo = ownAlbum().getInt("seqNo");
        openFromDetail(seqNo, "新相册", "");
        ViewPager pager = view(R.id.view_pager);
        // The pager holds exactly two tabs: general settings and follower management.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("通用设置", pager.getAdapter().getPageTitle(0));
        assertEquals("关注者管理", pager.getAdapter().getPageTitle(1));

        save("旅行", "去海边");
        idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("旅行", album().getString("name"));
        assertEquals("去海边", album().getString("headComment"));
        // Reset must move the album's server time forward, so the saved time is compared
        // afterwards.
        long time = album().getLong("time");
        clickAndWait(R.id.reset, "已经修改成功");
        assertTrue(album().getLong("time") > time);

        manager.findViewById(R.id.title_layout_share_view).performClick();
        Intent share = shadowOf(manager).getNextStartedActivity();
        assertEquals(MyFriendListActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(seqNo, share.getIntExtra(MyFriendListActivity.INTENT_DATA_SEQ_NO, 0));

        // Back must return the text that was last saved, not the text the screen opened with.
        Intent result = back();
        assertEquals("旅行", result.getStringExtra("GALLERY_NAME"));
        assertEquals("去海边", result.getStringExtra("GALLERY_COMMENT"));
    }

    @Test
    public void blankOrUnchangedTextSendsNothing() throws Exception {
        int seqNo = ownAlbum().getInt("seqNo");
        openFromDetail(seqNo, "新相册", "说明");
        // Text equal to what the screen opened with sends nothing: there is no toast and no
        // progress dialog.
        save("新相册", "说明");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // Blank text is caught locally with a toast before any request, first for the name and
        // then for the comment.
        save(" ", "说明");
        assertEquals("名称可不能填个空白哦～", ShadowToast.getTextOfLatestToast());
        save("旅行", " ");
        assertEquals("说明还是填点什么嘛～", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // Nothing reached the server, and back returns the original name.
        assertEquals("新相册", album().getString("name"));
        assertEquals("新相册", back().getStringExtra("GALLERY_NAME"));
    }

    @Test
    public void refusedSaveKeepsTheOldTextAndResetReportsFailure() throws Exception {
        int seqNo = ownAlbum().getInt("seqNo");
        openFromDetail(seqNo, "新相册", "说明");
        // From here on the stub server fails every request.
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        save("旅行", "去海边");
        idleUntil(() -> "修改失败了，再试试".equals(ShadowToast.getTextOfLatestToast()));
        // A failed save must still close its progress dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        clickAndWait(R.id.reset, "失败了，再试试");
        // After the failures, back returns the opened comment rather than the attempted one.
        assertEquals("说明", back().getStringExtra("GALLERY_COMMENT"));
    }

    @Test
    public void rightsBoxesFollowTheServersAddAndRemove() throws Exception {
        int seqNo = ownAlbum().getInt("seqNo");
        api("AlbumServlet.do", "setMedalAlbum", "seqNo", "" + seqNo, "name", "forward");
        // Caches the user info while the album's only medal is forward; the boxes are drawn from
        // this cache.
        UserInfoConfig.getInstance().updateUserInfo(api("UserInfoServlet.do", "UserInfo").getJSONObject("data"),
                RuntimeEnvironment.getApplication());
        // the server gets uploadLess after the app cached its albums: the box shows what the app knew
        api("AlbumServlet.do", "setMedalAlbum", "seqNo", "" + seqNo, "name", "uploadLess");
        openFromDetail(seqNo, "新相册", "");
        CheckBox forward = view(R.id.right_box_forward), uploadLess = view(R.id.right_box_uploadLess);
        assertTrue(forward.isChecked());
        assertFalse(uploadLess.isChecked());

        // The tap checks the box, but the server already had uploadLess and answers remove, so the
        // box ends unchecked.
        uploadLess.performClick(); // the tap checks it, the server answers "remove"
        idleUntil(() -> !uploadLess.isChecked());
        manager.findViewById(R.id.right_box_onlyManager).performClick();
        idleUntil(() -> ((CheckBox) view(R.id.right_box_onlyManager)).isChecked()
                && UserInfoConfig.getInstance().getAlbum().get(0).getMedal().contains("onlyManager"));
        // The server lists onlyManager before forward, and the cache keeps that same order.
        assertEquals("[\"onlyManager\",\"forward\"]", album().getJSONArray("medal").toString());
        assertEquals("[onlyManager, forward]", UserInfoConfig.getInstance().getAlbum().get(0).getMedal().toString());

        for (int box : new int[] {R.id.right_box_forward, R.id.right_box_onlyManager}) {
            manager.findViewById(box).performClick();
            // Each tap must finish, which is when its progress dialog closes, before the next box
            // is tapped.
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals("[]", album().getJSONArray("medal").toString());
        // A reopened manager shows all boxes unchecked, so the cache lost both medals too.
        openFromDetail(seqNo, "新相册", "");
        for (int box : new int[] {R.id.right_box_forward, R.id.right_box_uploadLess, R.id.right_box_onlyManager}) {
            assertFalse(((CheckBox) view(box)).isChecked());
        }
    }

    @Test
    public void followersTabMakesAndUnmakesAdmins() throws Exception {
        int seqNo = ownAlbum("13800000002", "13800000003").getInt("seqNo");
        openFromDetail(seqNo, "新相册", "");
        ListView fans = view(R.id.fans_list_view), admins = view(R.id.fans_admin_list_view);
        idleUntil(() -> fans.getAdapter().getCount() == 2);
        assertEquals(0, admins.getAdapter().getCount());

        // Position 1 in the follower list is the second follower, who becomes an admin.
        fans.performItemClick(null, 1, 1);
        idleUntil(() -> admins.getAdapter().getCount() == 1);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000003", ((BeanFan) admins.getAdapter().getItem(0)).getPhone());
        assertEquals("[\"13800000003\"]", api("AlbumServlet.do", "getWatcher", "seqNo", "" + seqNo)
                .getJSONObject("data").getJSONArray("manager").toString());

        // Tapping the admin removes them from the admin list.
        admins.performItemClick(null, 0, 0);
        idleUntil(() -> admins.getAdapter().getCount() == 0);

        fans.performItemClick(null, 0, 0);
        // Destroying the screen before the reply must not stop the request: the server still
        // records the new admin.
        controller.pause().stop().destroy(); // the user leaves before the reply
        settle();
        assertEquals("[\"13800000002\"]", api("AlbumServlet.do", "getWatcher", "seqNo", "" + seqNo)
                .getJSONObject("data").getJSONArray("manager").toString());
    }

    @Test
    public void aManagerRecreatedAfterAnotherOpenedKeepsItsOwnAlbum() throws Exception {
        int first = ownAlbum("13800000002").getInt("seqNo");
        // A second album with no followers, so the follower count shows which album a manager is
        // showing.
        int second = api("AlbumServlet.do", "addAlbum").getJSONObject("data").getInt("seqNo");
        openFromDetail(first, "新相册", "");
        ActivityController<GalleryManagerActivity> firstManager = controller;
        openFromDetail(second, "新相册", "");
        // Recreating the first manager after the second one opened must bring back the first
        // album's data.
        manager = firstManager.recreate().get();

        ListView fans = view(R.id.fans_list_view);
        idleUntil(() -> fans.getAdapter().getCount() == 1);
        save("旅行", "去海边");
        idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject album = album();
        // The save went to the first album, which is the first in the user's album list.
        assertEquals(first, album.getInt("seqNo"));
        assertEquals("旅行", album.getString("name"));
    }

    @Test
    public void albumMadeWithPlusIsManagedByItsSeqNoFromTheJson() throws Exception {
        JSONObject created = ownAlbum("13800000002");
        // "+" in the album picker hands on only the new album's JSON
        open(new Intent().putExtra(GalleryManagerActivity.INTENT_DATA_JSON, created.toString()));
        ListView fans = view(R.id.fans_list_view);
        // With only the JSON, the manager still loads the followers and fills the name field from
        // it.
        idleUntil(() -> fans.getAdapter().getCount() == 1);
        assertEquals("新相册", ((TextView) view(R.id.name_edit)).getText().toString());
        manager.findViewById(R.id.title_layout_share_view).performClick();
        // The share request carries the seqNo read from the JSON.
        assertEquals(created.getInt("seqNo"), shadowOf(manager).getNextStartedActivity()
                .getIntExtra(MyFriendListActivity.INTENT_DATA_SEQ_NO, 0));
    }
}
