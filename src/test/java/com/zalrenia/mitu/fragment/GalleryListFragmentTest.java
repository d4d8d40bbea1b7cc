/*
 * Robolectric tests of the album grid on the home screen's main fragment. home builds MainActivity
 * and waits for a given number of albums, pull drags the pull-to-refresh view down as a finger
 * would, and open taps an album by name and returns the "data_album" bundle of the screen it
 * starts. The api calls prepare the server state, and the stub server's OUT_OF_SERVICE property
 * makes requests fail. The checks cover row texts, refresh, own versus watched taps, the empty
 * prompt, switching to the other base URL after a failure, and rebuilding the fragment after an
 * upload.
 */
package com.zalrenia.mitu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.activity.GalleryDetailActivity;
import com.zalrenia.mitu.activity.GalleryDetailFansActivity;
import com.zalrenia.mitu.activity.MainActivity;
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.http.RestAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import server.StubServer;

public class GalleryListFragmentTest extends AppTestCase {
    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
    private static final String OWNER = "13800000001", FRIEND = "13800000002";

    private MainActivity main;

    /**
     * Looks the fragment up again on each call, because posting AddNewImageEvent replaces it.
     */
    private PullToRefreshStaggeredGridView ptr() {
        return (PullToRefreshStaggeredGridView) main.getSupportFragmentManager().findFragmentById(R.id.main_content)
                .getView().findViewById(R.id.gallery_list_ptr);
    }

    /** Starts the home screen and waits for the album grid to hold this many albums. */
    private StaggeredGridView home(int albums) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return await(albums);
    }

    private StaggeredGridView await(int albums) throws Exception {
        StaggeredGridView grid = ptr().getRefreshableView();
        // Waits on both the adapter count and the laid-out children so callers can read rows
        // through getChildAt.
        idleUntil(() -> grid.getAdapter().getCount() == albums && grid.getChildCount() == albums);
        return grid;
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // A hidden view reads as "-", so one string shows both text and visibility; for example,
        // an album with nothing pending gives "新相册 0张 - 刚刚".
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "-";
    }

    /** A pull from the top of the grid, as a finger does it. */
    static void pull(View ptr) {
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Fifty move events in 20 px steps from y 20 to 1000, all with the same timestamp, then a
        // release at 1000.
        for (int y = 20; y <= 1000; y += 20) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 1000, 0));
    }

    private Bundle open(StaggeredGridView grid, String name, Class<?> screen) {
        // Every row with that name is clicked; the intent read below is the first one started.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i), R.id.gallery_name).equals(name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent.getBundleExtra("data_album");
    }

    @Test
    public void ownAlbumsShowWithCountsAndPullAsksAgain() throws Exception {
        // The owner creates albums 1 and 2, uploads to album 1 and recommends it to the friend;
        // the friend's own upload to album 1 then waits for the owner's approval.
        register(FRIEND);
        signIn(OWNER);
        api("AlbumServlet.do", "addAlbum");
        api("AlbumServlet.do", "addAlbum");
        upload("1", PNG);
        api("AlbumServlet.do", "recommendAlbum", "seqNo", "1", "to", FRIEND);
        register(FRIEND);
        upload("1", PNG); // waits for the owner's approval

        StaggeredGridView grid = home(2);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = grid.getChildAt(i);
            rows.add(text(row, R.id.gallery_name) + " " + text(row, R.id.gallery_image_number) + " "
                    + text(row, R.id.gallery_un_auth_number) + " " + text(row, R.id.gallery_update_time));
        }
        // Album 1 has one image and one pending upload; album 2 has none of either, so its pending
        // count is hidden.
        assertEquals(Arrays.asList("新相册 1张 待审核照片1张 刚刚", "新相册 0张 - 刚刚"), rows);
        // the cover of album 1 came from the image host
        idleUntil(() -> grid.getChildAt(0).findViewById(R.id.gallery_thumb).getLayoutParams().width == grid.getWidth() / 2);

        // A third album made on the server shows only after the pull.
        register(OWNER);
        api("AlbumServlet.do", "addAlbum");
        pull(ptr());
        await(3);
        assertEquals("最后更新时间:刚刚", ((TextView) ptr().findViewById(R.id.pull_to_refresh_sub_text)).getText());
    }

    @Test
    public void aTapOpensOwnAlbumDetailOrWatchedAlbumFansScreen() throws Exception {
        // The owner has album 1; the friend, signed in to the app, creates album 2 named "我的"; the
        // owner recommends album 1 to the friend and sets its medal "forward".
        register(OWNER);
        api("AlbumServlet.do", "addAlbum");
        signIn(FRIEND);
        api("AlbumServlet.do", "addAlbum");
        api("AlbumServlet.do", "setHeadComment", "seqNo", "2", "name", "我的", "headComment", "说明");
        register(OWNER);
        api("AlbumServlet.do", "recommendAlbum", "seqNo", "1", "to", FRIEND);
        api("AlbumServlet.do", "setMedalAlbum", "seqNo", "1", "name", "forward");

        StaggeredGridView grid = home(2);
        // The friend's own album opens the detail screen, and the watched album opens the fans
        // screen with owner, name and medal list.
        Bundle own = open(grid, "我的", GalleryDetailActivity.class);
        assertEquals(2, own.getInt("seqNo"));
        assertEquals(FRIEND, own.getString("phone"));
        assertEquals("说明", own.getString("headComment"));
        Bundle watched = open(grid, "新相册", GalleryDetailFansActivity.class);
        assertEquals(1, watched.getInt("seqNo"));
        assertEquals(OWNER, watched.getString("phone"));
        assertEquals("新相册", watched.getString("name"));
        assertEquals(Arrays.asList("forward"), watched.getStringArrayList("medal"));
    }

    @Test
    public void anAccountWithoutAlbumsGetsThePromptAndAnEmptyGrid() throws Exception {
        // The friend owns no albums and watches only the owner's album 1, so the grid starts with
        // one row.
        register(OWNER);
        api("AlbumServlet.do", "addAlbum");
        signIn(FRIEND);
        register(OWNER);
        api("AlbumServlet.do", "recommendAlbum", "seqNo", "1", "to", FRIEND);
        StaggeredGridView grid = home(1);

        register(FRIEND);
        // The friend stops watching; after the pull the grid is empty and the prompt toast
        // appears.
        api("AlbumServlet.do", "cancelAlbum", "seqNo", "1");
        pull(ptr());
        idleUntil(() -> "没有关注的相册,请新建".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void aServerFailureShowsTheNetworkToastAndSwitchesTheBase() throws Exception {
        signIn(OWNER);
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, RestAPI builds URLs on the alternate base.
        assertEquals("https://alternate.example/AlbumClient/UserInfoServlet.do", RestAPI.getAbsoluteUrl("UserInfoServlet.do"));

        // the next request goes to the other base, which answers
        System.clearProperty(StubServer.OUT_OF_SERVICE);
        api("AlbumServlet.do", "addAlbum");
        // The album made after the failure shows, so loading works through the other base.
        home(1);
    }

    @Test
    public void aFailedPullClosesItsIndicator() throws Exception {
        signIn(OWNER);
        api("AlbumServlet.do", "addAlbum");
        home(1);
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        pull(ptr());
        // The indicator is showing right after the pull and closes once the failed reply has been
        // handled.
        assertTrue(ptr().isRefreshing());
        idleUntil(() -> !ptr().isRefreshing());
        assertEquals("网络异常，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewUploadRebuildsTheAlbumList() throws Exception {
        signIn(OWNER);
        api("AlbumServlet.do", "addAlbum");
        home(1);
        Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // An upload event replaces the main fragment with a new album list and shows the upload
        // toast.
        EventBus.getDefault().post(new AddNewImageEvent());
        idleUntil(() -> before != main.getSupportFragmentManager().findFragmentById(R.id.main_content));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof GalleryListFragment);
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        await(1);
    }
}
