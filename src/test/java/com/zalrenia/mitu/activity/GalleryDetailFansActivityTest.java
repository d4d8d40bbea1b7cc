/*
 * Robolectric tests for the detail screen a follower sees of another user's album, reusing the
 * detail test's helpers on this activity class. followedAlbum seeds an owner's album with two
 * approved images and one pending upload by the follower, and leaves the follower signed in.
 * following() checks the server's watcher list as the owner and then switches back, so tests can
 * keep acting as the follower. Bus events, dialogs, toasts and started intents confirm the
 * unfollow, tap, medal, paging and lost-access behaviour.
 */
package com.zalrenia.mitu.activity;

import static com.zalrenia.mitu.activity.GalleryDetailActivityTest.FAN;
import static com.zalrenia.mitu.activity.GalleryDetailActivityTest.OWNER;
import static com.zalrenia.mitu.activity.GalleryDetailActivityTest.item;
import static com.zalrenia.mitu.activity.GalleryDetailActivityTest.items;
import static com.zalrenia.mitu.activity.GalleryDetailActivityTest.grid;
import static com.zalrenia.mitu.activity.GalleryDetailActivityTest.open;
import static com.zalrenia.mitu.activity.GalleryDetailActivityTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.event.AddNewGalleryEvent;
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.photup.activity.UserPhotosActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

public class GalleryDetailFansActivityTest extends AppTestCase {

    /**
     * Counts AddNewGalleryEvent posts; greenrobot EventBus delivers to it through the onEvent
     * method name once the object is registered.
     */
    public static class GalleryEvents {
        int count;

        public void onEvent(AddNewGalleryEvent event) {
            count++;
        }
    }

    /** The owner's album of two images, recommended by the owner to the signed-in follower, who uploaded one. */
    private int followedAlbum() throws Exception {
        register(FAN);
        // Registering the owner last leaves the owner acting, so the next two uploads are approved
        // images in the owner's album.
        register(OWNER);
        int seqNo = api("AlbumServlet.do", "addAlbum").getJSONObject("data").getInt("seqNo");
        upload("" + seqNo, png());
        upload("" + seqNo, png());
        api("AlbumServlet.do", "recommendAlbum", "seqNo", "" + seqNo, "to", FAN);
        // The follower's upload becomes the pending image that leads the list.
        signIn(FAN);
        upload("" + seqNo, png());
        // With this friend-name entry the screen and the unfollow toast show the nickname instead
        // of the phone.
        MiTuApplication.friendName.put(OWNER, "老王");
        return seqNo;
    }

    private boolean following(int seqNo) throws Exception {
        // The watcher list is read as the owner; re-registering the follower afterwards restores
        // the acting user for the caller.
        register(OWNER);
        boolean following = api("AlbumServlet.do", "getWatcher", "seqNo", "" + seqNo)
                .getJSONObject("data").getJSONArray("watcher").toString().contains(FAN);
        register(FAN);
        return following;
    }

    private static AlertDialog askToUnfollow(GalleryDetailFansActivity activity) {
        // Tapping the follower count asks for confirmation before unfollowing.
        activity.findViewById(R.id.gallery_detail_follow_number_view).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要取消关注吗？", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void followerSeesTheAlbumAndUnfollowsAfterConfirming() throws Exception {
        int seqNo = followedAlbum();
        GalleryEvents events = new GalleryEvents();
        EventBus.getDefault().register(events);
        GalleryDetailFansActivity activity = open(GalleryDetailFansActivity.class, seqNo, OWNER);
        // Three items: the follower's pending upload and the two approved images.
        idleUntil(() -> items(activity) == 3);
        assertTrue(item(activity, 0).isAuth());
        // On this screen the count text is the bare number of approved images.
        assertEquals("2", GalleryDetailActivityTest.text(activity, R.id.gallery_detail_image_number_view));
        assertEquals("老王", GalleryDetailActivityTest.text(activity, R.id.gallery_detail_phone_number_view));

        askToUnfollow(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming must close the screen, post one gallery event so album lists refresh, and
        // remove the follower on the server.
        idleUntil(activity::isFinishing);
        assertEquals("取消了'老王'推荐的相册", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events.count);
        assertFalse(following(seqNo));
    }

    @Test
    public void tapsOpenTheirScreensAndCancelKeepsFollowing() throws Exception {
        int seqNo = followedAlbum();
        GalleryDetailFansActivity activity = open(GalleryDetailFansActivity.class, seqNo, OWNER);
        idleUntil(() -> items(activity) == 3);

        // the follower's own pending upload opens the approval screen
        grid(activity).performItemClick(null, 1, 0);
        Intent approval = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailApprovalActivity.class.getName(), approval.getComponent().getClassName());
        assertEquals(item(activity, 0).getKey(), approval.getStringExtra("image_info_approval_key"));
        assertEquals(seqNo, approval.getIntExtra("image_info_approval_seq_no", 0));

        grid(activity).performItemClick(null, 2, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(item(activity, 1).getKey(), detail.getStringExtra("image_info_key"));
        assertEquals(OWNER, detail.getStringExtra("image_info_phone"));
        // The owner flag is false here, because the viewer is a follower.
        assertFalse(detail.getBooleanExtra("OWER", true));

        activity.findViewById(R.id.detail_select_photo_view).performClick();
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserPhotosActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(seqNo, photos.getIntExtra("data_seq_no", 0));

        // For a follower the share button goes straight to the friend list, instead of the manager
        // the owner gets.
        activity.findViewById(R.id.mShareLayout).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyFriendListActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(seqNo, share.getIntExtra("share_to_friend_intent_data_seq_no", 0));

        // The negative button must leave the screen open and the follow in place.
        askToUnfollow(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertTrue(following(seqNo));
    }

    @Test
    public void medalsHideTheAddAndShareButtons() throws Exception {
        int seqNo = followedAlbum();
        // Each medal hides one button: uploadLess hides the add-photo view and forward hides the
        // share view.
        GalleryDetailFansActivity uploadLess = open(GalleryDetailFansActivity.class, seqNo, OWNER, "uploadLess");
        assertEquals(View.INVISIBLE, uploadLess.findViewById(R.id.detail_select_photo_view).getVisibility());
        assertEquals(View.VISIBLE, uploadLess.findViewById(R.id.mShareLayout).getVisibility());
        GalleryDetailFansActivity forward = open(GalleryDetailFansActivity.class, seqNo, OWNER, "forward");
        assertEquals(View.VISIBLE, forward.findViewById(R.id.detail_select_photo_view).getVisibility());
        assertEquals(View.INVISIBLE, forward.findViewById(R.id.mShareLayout).getVisibility());
        // Waiting for both loads lets their requests finish before the test ends.
        idleUntil(() -> items(uploadLess) == 3 && items(forward) == 3);
    }

    @Test
    public void theFooterAsksForTheNextPageOnceAndAFailedLoadOrPullEnds() throws Exception {
        int seqNo = followedAlbum();
        register(OWNER);
        // 11 more owner uploads make 13 approved images, so the first page shows the pending
        // upload plus 12, and one image is left for page 2.
        for (int i = 0; i < 11; i++) {
            upload("" + seqNo, png());
        }
        register(FAN);
        GalleryDetailFansActivity activity = open(GalleryDetailFansActivity.class, seqNo, OWNER);
        idleUntil(() -> items(activity) == 13);
        GalleryDetailActivityTest.toTheFooterTwice(grid(activity));
        idleUntil(() -> items(activity) == 14);
        settle();
        assertEquals(14, items(activity));

        // Runs the shared failed-load check on this screen's class with the same album.
        GalleryDetailActivityTest.failedLoadAndPull(GalleryDetailFansActivity.class, seqNo);
    }

    @Test
    public void reloadAfterLosingAccessClearsTheListWithTheServersMessage() throws Exception {
        int seqNo = followedAlbum();
        GalleryDetailFansActivity activity = open(GalleryDetailFansActivity.class, seqNo, OWNER);
        idleUntil(() -> items(activity) == 3);
        // The owner uploads one more approved image, and the event reload brings the list to 4.
        register(OWNER);
        upload("" + seqNo, png());
        EventBus.getDefault().post(new AddNewImageEvent());
        idleUntil(() -> items(activity) == 4);

        register(FAN);
        // After the follower cancels the album, the next reload is refused: the list must empty
        // and the server's message appear as a toast.
        api("AlbumServlet.do", "cancelAlbum", "seqNo", "" + seqNo);
        EventBus.getDefault().post(new AddNewImageEvent());
        idleUntil(() -> items(activity) == 0);
        assertEquals("没有权限查看这个相册", ShadowToast.getTextOfLatestToast());
    }
}
