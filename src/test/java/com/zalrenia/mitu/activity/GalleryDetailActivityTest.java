/*
 * Robolectric tests for the album detail screen as its owner sees it, run against a stub server
 * that the inherited register, signIn, api and upload helpers seed. Each test builds an album,
 * starts the screen through open() with the same bundle the album list passes on, and waits with
 * idleUntil for the grid to fill. It then drives paging and pull-to-refresh with synthetic drags,
 * taps items and buttons, and checks the started intents, results and bus events. The static
 * helpers are package-visible, so the follower screen's tests reuse them with the other activity
 * class.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.bean.BeanGalleryListImage;
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.event.DeleteImageEvent;
import com.zalrenia.mitu.photup.activity.UserPhotosActivity;
import com.zalrenia.mitu.widget.SelectAvatarDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import server.StubServer;

public class GalleryDetailActivityTest extends AppTestCase {

    /**
     * Phone numbers serve as account identities: OWNER creates the albums and FAN follows them and
     * uploads to them.
     */
    static final String OWNER = "13800000001";
    static final String FAN = "13800000009";

    /** The album bundle as GalleryListFragment hands it on. */
    static <T extends Activity> T open(Class<T> type, int seqNo, String owner, String... medal) {
        Bundle bundle = new Bundle();
        bundle.putInt("seqNo", seqNo);
        bundle.putString("phone", owner);
        bundle.putString("name", "家庭");
        bundle.putString("headComment", "去年夏天");
        // The medal varargs become the album's medal list, which is empty when no medal is passed.
        bundle.putStringArrayList("medal", new ArrayList<>(Arrays.asList(medal)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("data_album", bundle);
        // setup() carries the activity through create, start and resume, so its first load request
        // is already under way on return.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs the main-looper work posted during setup, so callers see the state that onCreate
        // and onResume leave behind.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static byte[] png() throws Exception {
        // The path is relative to the working directory, so the tests must run from the module
        // root.
        return Files.readAllBytes(Paths.get("src/main/res/drawable/ic_add.png"));
    }

    /** The owner's album with 13 approved images (two pages) and one pending upload by a follower. */
    private int albumOfTwoPages() throws Exception {
        // The follower account must exist before the owner recommends the album to it.
        register(FAN);
        signIn(OWNER);
        int seqNo = api("AlbumServlet.do", "addAlbum").getJSONObject("data").getInt("seqNo");
        api("AlbumServlet.do", "recommendAlbum", "seqNo", "" + seqNo, "to", FAN);
        // The first load shows the pending image plus 12 of these, so the 13th only arrives with
        // page 2, as the paging test expects.
        for (int i = 0; i < 13; i++) {
            upload("" + seqNo, png());
        }
        // Acting as the follower makes this upload the one awaiting approval; the owner is then
        // signed back in, so the screen opens as the owner.
        register(FAN);
        upload("" + seqNo, png());
        signIn(OWNER);
        return seqNo;
    }

    static StaggeredGridView grid(Activity activity) {
        // The pull-to-refresh wrapper holds the grid that owns the adapter and the scroll
        // positions.
        return ((PullToRefreshStaggeredGridView) activity.findViewById(R.id.gallery_detail_ptr)).getRefreshableView();
    }

    /** The grid's items without its header and footer. */
    static int items(Activity activity) {
        ListAdapter adapter = grid(activity).getAdapter();
        // Before the first reply the grid has no adapter, so this returns 0 rather than -2.
        return adapter == null ? 0 : adapter.getCount() - 2;
    }

    static BeanGalleryListImage item(Activity activity, int index) {
        // Adapter position 0 is the header, so item 0 is read at adapter position 1.
        return (BeanGalleryListImage) grid(activity).getAdapter().getItem(index + 1);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger dragging from y0 to y1 over the view, slowly enough for no fling. */
    static void drag(View view, int y0, int y1) {
        long t = SystemClock.uptimeMillis();
        // Each event has x fixed at 100, so only the vertical travel matters.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y0, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 100 ms apart, each covering a tenth of the way; for drag(grid, 400, 20)
            // the first move lands at 400 + (-380)*1/10 = 362.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 100, y0 + (y1 - y0) * i / 10, 0));
        }
        // The finger lifts one second after the last move without moving, so the release velocity
        // is near zero and no fling starts.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 100, y1, 0));
        // Lets the scroll, pull-state and load callbacks posted by the gesture run before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls down to the footer, then stops there once more while the next page is on its way. */
    static void toTheFooterTwice(StaggeredGridView grid) {
        // Drags up until the footer (the last adapter position) is visible, at most five times, so
        // a grid that can't scroll further ends the loop.
        for (int i = 0; i < 5 && grid.getLastVisiblePosition() < grid.getCount() - 1; i++) {
            drag(grid, 400, 20);
        }
        // A further drag while the footer is still in view fires the reached-the-end path again
        // while page 2 is still loading; callers then check that the page was added only once.
        drag(grid, 400, 20);
    }

    /** The album opened while the server is out of service: the grid shows, and a pull closes its indicator. */
    static void failedLoadAndPull(Class<? extends Activity> type, int seqNo) throws Exception {
        // The stub server reads this property and fails its requests, so the first load can't
        // succeed.
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        Activity activity = open(type, seqNo, OWNER);
        // Child 1 of the flipper is the grid that the failed load must still reveal.
        idleUntil(() -> ((ViewFlipper) activity.findViewById(R.id.gallery_detail_view_flipper)).getDisplayedChild() == 1);
        // Advances the clock so that layout has run and the drag hits laid-out views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out
        PullToRefreshStaggeredGridView ptr = (PullToRefreshStaggeredGridView) activity.findViewById(R.id.gallery_detail_ptr);
        List<PullToRefreshBase.State> states = new ArrayList<>();
        // Records every state the pull passes through, so the test can tell that a refresh really
        // began.
        ptr.setOnPullEventListener((view, state, direction) -> states.add(state));
        drag(ptr, 100, 600);
        // The request fails, yet the indicator must close; otherwise this wait never ends.
        idleUntil(() -> !ptr.isRefreshing());
        // Guards against a passing result from a drag that never triggered a refresh.
        assertTrue(states.contains(PullToRefreshBase.State.REFRESHING));
    }

    @Test
    public void aFailedLoadShowsTheGridAndAFailedPullClosesItsIndicator() throws Exception {
        signIn(OWNER);
        // A freshly created album is enough, because every request fails anyway.
        failedLoadAndPull(GalleryDetailActivity.class, api("AlbumServlet.do", "addAlbum").getJSONObject("data").getInt("seqNo"));
    }

    private static Intent started(Activity activity) {
        // Robolectric returns null when nothing further was started, and each call consumes one
        // intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void ownAlbumShowsPendingFirstAndPagesAtTheFooter() throws Exception {
        int seqNo = albumOfTwoPages();
        GalleryDetailActivity activity = open(GalleryDetailActivity.class, seqNo, OWNER);
        // 13 items are the follower's pending upload plus the first 12 approved images.
        idleUntil(() -> items(activity) == 13);

        assertEquals("家庭", text(activity, R.id.mTitleView));
        assertEquals("去年夏天", text(activity, R.id.gallery_detail_intro));
        // The count text shows the 13 approved images only and leaves out the pending one.
        assertEquals("13张图片", text(activity, R.id.gallery_detail_image_number_view));
        // One follower, from the recommendation made in albumOfTwoPages.
        assertEquals("1人喜欢", text(activity, R.id.gallery_detail_follow_number_view));
        // The pending upload is listed first, and its key carries the follower's phone.
        assertTrue(item(activity, 0).isAuth());
        assertTrue(item(activity, 0).getKey().contains(FAN));
        assertFalse(item(activity, 1).isAuth());

        StaggeredGridView grid = grid(activity);
        toTheFooterTwice(grid);
        idleUntil(() -> items(activity) == 14);
        // Any second reply for page 2 would now have arrived, so a count still at 14 shows that
        // the page was added once.
        settle(); // page 2 is asked for once
        assertEquals(14, items(activity));
        assertFalse(item(activity, 13).isAuth());
        // The 14th item is the owner's last approved upload.
        assertTrue(item(activity, 13).getKey().contains(OWNER));

        // pulling down at the top reloads page 1 only
        for (int i = 0; i < 5 && grid.getChildAt(0).getTop() < 0; i++) {
            drag(grid, 20, 400);
        }
        // The pull is dispatched on the wrapper, since the wrapper handles the refresh gesture.
        drag(activity.findViewById(R.id.gallery_detail_ptr), 100, 600);
        // Dropping back to 13 shows that the reload replaced the list with page 1 rather than
        // appending to it.
        idleUntil(() -> items(activity) == 13);
        assertTrue(item(activity, 0).isAuth());
    }

    @Test
    public void tapsOpenTheirScreensAndTheManagerResultRenames() throws Exception {
        int seqNo = albumOfTwoPages();
        GalleryDetailActivity activity = open(GalleryDetailActivity.class, seqNo, OWNER);
        idleUntil(() -> items(activity) == 13);

        // Grid position 1 is item 0, the pending image, which opens the approval screen.
        grid(activity).performItemClick(null, 1, 0);
        Intent approval = started(activity);
        assertEquals(ImageDetailApprovalActivity.class.getName(), approval.getComponent().getClassName());
        assertEquals(seqNo, approval.getIntExtra("image_info_approval_seq_no", 0));
        assertEquals(item(activity, 0).getKey(), approval.getStringExtra("image_info_approval_key"));
        assertEquals(item(activity, 0).getUrl(), approval.getStringExtra("image_info_approval_url"));

        // Position 2 is the first approved image, which opens the plain detail screen with the
        // owner flag set.
        grid(activity).performItemClick(null, 2, 0);
        Intent detail = started(activity);
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(item(activity, 1).getKey(), detail.getStringExtra("image_info_key"));
        assertEquals(OWNER, detail.getStringExtra("image_info_phone"));
        assertEquals("image", detail.getStringExtra("image_info_mime_type"));
        assertTrue(detail.getBooleanExtra("OWER", false));
        // the footer opens nothing
        grid(activity).performItemClick(null, 14, 0);
        assertNull(started(activity));

        activity.findViewById(R.id.detail_select_photo_view).performClick();
        Intent photos = started(activity);
        assertEquals(UserPhotosActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(seqNo, photos.getIntExtra("data_seq_no", 0));

        activity.findViewById(R.id.mShareLayout).performClick();
        // The owner's share button opens the manager for a result rather than a plain activity.
        IntentForResult manager = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GalleryManagerActivity.class.getName(), manager.intent.getComponent().getClassName());
        Bundle bundle = manager.intent.getBundleExtra("manager_intent_bundle");
        assertEquals(seqNo, bundle.getInt("seqNo"));
        assertEquals("家庭", bundle.getString("name"));
        assertEquals("去年夏天", bundle.getString("headComment"));
        // Result code 13 is the code the manager sets when going back; its new name and comment
        // must replace the title and intro.
        shadowOf(activity).receiveResult(manager.intent, 13,
                new Intent().putExtra("GALLERY_NAME", "旅行").putExtra("GALLERY_COMMENT", "海边"));
        assertEquals("旅行", text(activity, R.id.mTitleView));
        assertEquals("海边", text(activity, R.id.gallery_detail_intro));
        // Reopening the manager must hand on the renamed text instead of the original bundle
        // values.
        activity.findViewById(R.id.mShareLayout).performClick();
        bundle = shadowOf(activity).getNextStartedActivityForResult().intent.getBundleExtra("manager_intent_bundle");
        assertEquals("旅行", bundle.getString("name"));
        assertEquals("海边", bundle.getString("headComment"));
    }

    @Test
    public void addAndDeleteEventsReloadTheList() throws Exception {
        int seqNo = albumOfTwoPages();
        GalleryDetailActivity activity = open(GalleryDetailActivity.class, seqNo, OWNER);
        idleUntil(() -> items(activity) == 13);
        String pending = item(activity, 0).getKey();

        // The signed-in owner's upload needs no approval, so after the reload it sits right after
        // the pending image.
        String added = upload("" + seqNo, png());
        EventBus.getDefault().post(new AddNewImageEvent());
        idleUntil(() -> added.equals(item(activity, 1).getKey()));
        // Still 13 items, because page 1 holds 12 approved images after the pending one, while the
        // count text rises to 14.
        assertEquals(13, items(activity));
        assertEquals("14张图片", text(activity, R.id.gallery_detail_image_number_view));

        // Refusing the pending image removes it on the server; the delete event then triggers a
        // reload.
        api("ImageServlet.do", "refuseImage", "key", pending, "seqNo", "" + seqNo);
        EventBus.getDefault().post(new DeleteImageEvent());
        idleUntil(() -> !item(activity, 0).isAuth());
        // Without a pending image, page 1 now shows just the 12 approved images.
        assertEquals(12, items(activity));
    }

    @Test
    public void croppedAvatarIsUploadedUnderThePhoneAndShownNextTime() throws Exception {
        signIn(OWNER);
        int seqNo = api("AlbumServlet.do", "addAlbum").getJSONObject("data").getInt("seqNo");
        GalleryDetailActivity activity = open(GalleryDetailActivity.class, seqNo, OWNER);
        // Waits for the avatar hint toast and for the thumb view to exist before tapping it.
        idleUntil(() -> "点击圆形图片可上传头像".equals(ShadowToast.getTextOfLatestToast())
                && activity.findViewById(R.id.gallery_detail_thumb) != null);

        ImageView thumb = (ImageView) activity.findViewById(R.id.gallery_detail_thumb);
        thumb.performClick();
        // Cancelling closes the avatar dialog without starting a picker.
        ShadowDialog.getLatestDialog().findViewById(R.id.select_avatar_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        thumb.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SelectAvatarDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.select_avatar_album).performClick();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A picked image must lead straight to a crop request for that same uri at a width of 120.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(photo, crop.intent.getData());
        assertEquals(120, crop.intent.getIntExtra("outputX", 0));

        Bitmap cropped = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xFF3366CC);
        // The crop's bitmap comes back in the "data" extra, as the crop action returns it.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        idleUntil(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 120);
        // Exactly one thumb_*.png is saved to external storage, and its bytes must equal what the
        // image host serves under the owner's phone.
        File[] thumbs = Environment.getExternalStorageDirectory().listFiles(
                (dir, name) -> name.startsWith("thumb_") && name.endsWith(".png"));
        assertEquals(1, thumbs.length);
        assertArrayEquals(Files.readAllBytes(thumbs[0].toPath()), read(new URL("http://images.example/" + OWNER).openStream()));

        // A fresh screen must load the stored avatar through the image loader's rounded displayer.
        GalleryDetailActivity next = open(GalleryDetailActivity.class, seqNo, OWNER);
        idleUntil(() -> next.findViewById(R.id.gallery_detail_thumb) != null && ((ImageView) next
                .findViewById(R.id.gallery_detail_thumb)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
    }
}
