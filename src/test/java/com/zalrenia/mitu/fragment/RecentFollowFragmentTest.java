/*
 * Robolectric tests of the "最近关注" feed tab on the home screen. watchedAlbumWithAnImage signs the
 * friend in to the app and, acting as the owner on the server, fills album 1 with one captioned
 * and liked image that the friend watches. home waits for the stored user info, and follow taps
 * the tab and returns the feed's view. The feed's ViewFlipper shows child 0 right after a retry,
 * child 1 for the image grid and child 2 for the error or empty text. The checks cover item texts,
 * the detail intent, storing a late reply, retrying and showing the stored reply offline.
 */
package com.zalrenia.mitu.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.activity.ImageDetailActivity;
import com.zalrenia.mitu.activity.MainActivity;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.StubServer;

public class RecentFollowFragmentTest extends AppTestCase {
    private static final String OWNER = "13800000001", FRIEND = "13800000002";

    private MainActivity main;

    /** The friend watches the owner's album 1, which holds one image; returns its key. */
    private String watchedAlbumWithAnImage() throws Exception {
        // The friend signs in to the app; the api calls that follow act as the owner on the
        // server.
        signIn(FRIEND);
        register(OWNER);
        api("AlbumServlet.do", "addAlbum");
        String image = upload("1", GalleryListFragmentTest.PNG);
        api("ImageServlet.do", "setContentImage", "key", image, "content", "海边");
        // One like, which appears as the "1" in the item's counts.
        api("ImageServlet.do", "zanImage", "key", image);
        api("AlbumServlet.do", "recommendAlbum", "seqNo", "1", "to", FRIEND);
        return image;
    }

    /** Opens the home screen and waits for its albums' reply, which their fragment must get while shown. */
    private void home() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> !SharedPreferencesUtils.getInstance(main).restoreUserInfo().isEmpty());
    }

    /** Opens the "最近关注" tab; returns the feed's view. */
    private View follow() {
        main.findViewById(R.id.main_tab_follow).performClick();
        // Runs the posted fragment change so the fragment found next is the feed.
        shadowOf(main.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content).getView();
    }

    private static void awaitChild(View feed, int child) throws Exception {
        idleUntil(() -> ((ViewFlipper) feed.findViewById(R.id.view_flipper)).getDisplayedChild() == child);
    }

    private static StaggeredGridView grid(View feed) {
        return ((PullToRefreshStaggeredGridView) feed.findViewById(R.id.follow_image_list_ptr)).getRefreshableView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void watchedImagesShowAndATapOpensTheDetail() throws Exception {
        String image = watchedAlbumWithAnImage();
        home();
        View feed = follow();
        awaitChild(feed, 1);
        StaggeredGridView grid = grid(feed);
        idleUntil(() -> grid.getChildCount() == 1);
        View item = grid.getChildAt(0);
        assertEquals("海边", text(item, R.id.gallery_title));
        // The post time shows as month-day hour:minute, two digits each.
        assertTrue(text(item, R.id.gallery_post_time).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Zero comments and the one like.
        assertEquals("0 1", text(item, R.id.gallery_comment_number_text) + " " + text(item, R.id.gallery_like_number_text));

        grid.performItemClick(item, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(image, intent.getStringExtra(ImageDetailActivity.INTENT_DATA_IMAGE_KEY));
        assertEquals("image", intent.getStringExtra(ImageDetailActivity.INTENT_DATA_IMAGE_MIME_TYPE));
        // The detail gets the image key and the "image" type but no URL extra.
        assertFalse(intent.hasExtra(ImageDetailActivity.INTENT_DATA_IMAGE_URL));
    }

    @Test
    public void anEmptyFeedShowsTheEmptyText() throws Exception {
        signIn(FRIEND);
        home();
        View feed = follow();
        awaitChild(feed, 2);
        // A friend who watches nothing gets the feed's empty text.
        assertEquals(main.getString(R.string.feature_empty), text(feed, R.id.error_prompt));
    }

    @Test
    public void aReplyAfterTheTabChangedIsStillStored() throws Exception {
        signIn(FRIEND);
        home();
        follow();
        // Switching tabs before the reply arrives must not stop the reply from being stored.
        main.findViewById(R.id.main_tab_gallery).performClick(); // before the feed's reply
        idleUntil(() -> !SharedPreferencesUtils.getInstance(main).restoreUserFollowImageData().isEmpty());
    }

    @Test
    public void aFailureShowsTheErrorTextAndRetryAsksAgain() throws Exception {
        watchedAlbumWithAnImage();
        home();
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        View feed = follow();
        awaitChild(feed, 2);
        // A failed request shows the load-error text on child 2.
        assertEquals(main.getString(R.string.feature_load_error), text(feed, R.id.error_prompt));

        System.clearProperty(StubServer.OUT_OF_SERVICE);
        feed.findViewById(R.id.error_reload).performClick();
        // A retry shows child 0 at once, then the grid with the one image once the reply arrives.
        assertEquals(0, ((ViewFlipper) feed.findViewById(R.id.view_flipper)).getDisplayedChild());
        awaitChild(feed, 1);
        assertEquals(1, grid(feed).getAdapter().getCount());
    }

    @Test
    public void offlineTheLastStoredReplyShows() throws Exception {
        watchedAlbumWithAnImage();
        home();
        awaitChild(follow(), 1);

        // With no active network and the server out, the feed shows the last stored reply at once,
        // without waiting.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        View feed = follow();
        assertEquals(1, ((ViewFlipper) feed.findViewById(R.id.view_flipper)).getDisplayedChild());
        assertEquals(1, grid(feed).getAdapter().getCount());
    }
}
