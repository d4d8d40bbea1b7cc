/*
 * Tests approval of an upload that a follower made into an owner's album. The follower's upload is
 * left pending, and the approval screen is opened with the seq number, key and url that the grids
 * pass. Its approve and refuse buttons are then checked against the owner's image list on the stub
 * server. Success finishes the screen and posts one DeleteImageEvent, counted with the detail
 * test's Events subscriber. For the follower, both buttons give failure toasts and leave the
 * screen open.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

public class ImageDetailApprovalActivityTest extends AppTestCase {

    private static final String OWNER = "13800000051";
    private static final String FOLLOWER = "13800000052";

    /** The follower's upload into the owner's album 1, pending the owner's approval. */
    private String pendingUpload() throws Exception {
        // The follower is registered first so the owner can recommend album 1 to it; register is
        // then called for the follower again before the upload, which makes the upload the
        // follower's.
        register(FOLLOWER);
        register(OWNER);
        api("AlbumServlet.do", "addAlbum");
        api("AlbumServlet.do", "recommendAlbum", "seqNo", "1", "to", FOLLOWER);
        register(FOLLOWER);
        return upload("1", new byte[] {1, 2, 3});
    }

    /** Opened as the album grids open a pending upload. */
    private static ImageDetailApprovalActivity open(String image) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailApprovalActivity.class)
                .putExtra("image_info_approval_seq_no", 1).putExtra("image_info_approval_key", image)
                .putExtra("image_info_approval_url", "http://images.example/" + image);
        return Robolectric.buildActivity(ImageDetailApprovalActivity.class, intent).setup().get();
    }

    private JSONObject ownersList() throws Exception {
        // Signs the owner in, because the pending auth list and the image list are read as the
        // owner's view of album 1, page 1.
        signIn(OWNER);
        return api("AlbumServlet.do", "getImageList", "seqNo", "1", "pageNo", "1").getJSONObject("data");
    }

    @Test
    public void approvingMovesTheUploadIntoTheAlbumPostsTheEventAndCloses() throws Exception {
        String image = pendingUpload();
        signIn(OWNER);
        ImageDetailActivityTest.Events events = new ImageDetailActivityTest.Events();
        EventBus.getDefault().register(events);
        ImageDetailApprovalActivity approval = open(image);

        approval.findViewById(R.id.image_detail_approval_ok).performClick();
        idleUntil(approval::isFinishing);
        assertEquals("批准成功了", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events.got.size());
        JSONObject list = ownersList();
        // After approval, the pending list is empty and the upload is the first entry of the
        // album's list.
        assertEquals(0, list.getJSONArray("auth").length());
        assertEquals(image, list.getJSONArray("list").getJSONObject(0).getString("key"));
    }

    @Test
    public void theFollowerIsRefusedAndTheOwnersRefusalRemovesTheUpload() throws Exception {
        String image = pendingUpload();
        // The follower's own approve and refuse both fail with their toasts and leave the screen
        // open.
        signIn(FOLLOWER);
        ImageDetailApprovalActivity own = open(image);
        own.findViewById(R.id.image_detail_approval_ok).performClick();
        idleUntil(() -> "失败了，可能没有权限".equals(ShadowToast.getTextOfLatestToast()));
        own.findViewById(R.id.image_detail_approval_refuse).performClick();
        idleUntil(() -> "失败了，再试试吧".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(own.isFinishing());

        signIn(OWNER);
        ImageDetailActivityTest.Events events = new ImageDetailActivityTest.Events();
        EventBus.getDefault().register(events);
        ImageDetailApprovalActivity approval = open(image);
        // The owner's refusal empties both the pending list and the album list.
        approval.findViewById(R.id.image_detail_approval_refuse).performClick();
        idleUntil(approval::isFinishing);
        assertEquals("你残忍拒绝啦ˊ_>ˋ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events.got.size());
        JSONObject list = ownersList();
        assertEquals(0, list.getJSONArray("auth").length());
        assertEquals(0, list.getJSONArray("list").length());
    }
}
