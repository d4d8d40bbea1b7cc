/*
 * Robolectric tests of the screen that sets which of the owner's albums an image belongs to,
 * opened from the image detail's source-album row. ownDetail creates albums 1 and 2, renames album
 * 2 to "旅行", uploads an image into the given albums and opens its detail through
 * ImageDetailActivityTest's helpers. Tapping the source row starts the album screen with the
 * image's current seqNos, and the test hands that same intent to start. Saving updates the server
 * and returns the seqNos, which the test feeds back to the detail through receiveResult to check
 * its text.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.bean.BeanSetImageFromGallery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class SetImageFromActivityTest extends AppTestCase {

    private static final String OWNER = "13800000041";

    /**
     * Key of the image uploaded by ownDetail; the tests read its albums from the server and delete
     * it.
     */
    private String image;

    /** Albums 1 and 2 ("旅行") of the owner, and the owner's upload into the albums "a,b", opened in the detail. */
    private ImageDetailActivity ownDetail(String seqNos) throws Exception {
        signIn(OWNER);
        api("AlbumServlet.do", "addAlbum");
        api("AlbumServlet.do", "addAlbum");
        api("AlbumServlet.do", "setHeadComment", "seqNo", "2", "name", "旅行", "headComment", "");
        // seqNos is a comma-separated list such as "1", or "" for an image in no album.
        image = upload(seqNos, new byte[] {1, 2, 3});
        ImageDetailActivityTest.enterApp(api("UserInfoServlet.do", "UserInfo"));
        return ImageDetailActivityTest.open(image, "image", OWNER);
    }

    private static View sourceRow(ImageDetailActivity detail) {
        // The first child of the container is the row that lists the image's source albums.
        return ((ViewGroup) detail.findViewById(R.id.image_from_gallery_container)).getChildAt(0);
    }

    private static SetImageFromActivity start(Intent intent) throws Exception {
        SetImageFromActivity albums = Robolectric.buildActivity(SetImageFromActivity.class, intent).setup().get();
        ListView list = (ListView) albums.findViewById(R.id.gallery_list_view);
        // Waits until every adapter item has a laid-out child, and at least one exists, so that
        // row can map an adapter position to a child.
        idleUntil(() -> list.getChildCount() == list.getAdapter().getCount() && list.getChildCount() > 0);
        return albums;
    }

    private static View row(SetImageFromActivity albums, int seqNo) {
        ListView list = (ListView) albums.findViewById(R.id.gallery_list_view);
        // The loop has no end check: it only returns when the seqNo is listed, so callers must
        // pass a listed seqNo.
        for (int i = 0; ; i++) {
            if (((BeanSetImageFromGallery) list.getAdapter().getItem(i)).getSeqNo() == seqNo) {
                // Child index equals adapter position because start waited for every row to be
                // laid out and the list is not scrolled.
                return list.getChildAt(i);
            }
        }
    }

    private static boolean checked(SetImageFromActivity albums, int seqNo) {
        return row(albums, seqNo).findViewById(R.id.item_set_image_from_checked).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theImagesAlbumsComeCheckedAndSavingMakesThemTheDetailsSourceAlbums() throws Exception {
        ImageDetailActivity detail = ownDetail("1");
        sourceRow(detail).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        // The extra carries the image's albums as array text, here "[1]".
        assertEquals("[1]", intent.getStringExtra("IMAGE_GALLERY_SEQ_NO"));

        SetImageFromActivity albums = start(intent);
        assertEquals(2, ((ListView) albums.findViewById(R.id.gallery_list_view)).getChildCount());
        assertTrue(checked(albums, 1));
        assertFalse(checked(albums, 2));
        // Tapping album 2 checks it; saving then makes the server list the image in [1,2] and
        // returns RESULT_OK with those seqNos as strings.
        row(albums, 2).performClick();
        albums.findViewById(R.id.set_ok).performClick();
        idleUntil(albums::isFinishing);
        assertEquals("[1,2]", api("ImageServlet.do", "getImageInfo", "key", image)
                .getJSONObject("data").getJSONArray("seqNo").toString());
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
        Intent result = shadowOf(albums).getResultIntent();
        assertArrayEquals(new String[] {"1", "2"}, result.getStringArrayExtra("GALLERY_STRING_ARRAY"));

        shadowOf(detail).receiveResult(intent, Activity.RESULT_OK, result);
        // The detail lists the chosen album names, the default "新相册" for album 1 and "旅行" for
        // album 2, followed by the tap hint.
        assertEquals(" 新相册 旅行 (点击可设置) ", ((TextView) sourceRow(detail)).getText().toString());
    }

    @Test
    public void anImageInNoAlbumComesWithNoneChecked() throws Exception {
        ImageDetailActivity detail = ownDetail("");
        sourceRow(detail).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals("[]", intent.getStringExtra("IMAGE_GALLERY_SEQ_NO"));
        SetImageFromActivity albums = start(intent);
        assertFalse(checked(albums, 1) || checked(albums, 2));
    }

    @Test
    public void noAlbumAServerFailureOrADeletedImageKeepsTheScreenOpen() throws Exception {
        ImageDetailActivity detail = ownDetail("1");
        sourceRow(detail).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();

        SetImageFromActivity albums = start(intent);
        // Unchecking the only checked album leaves none, so saving shows this toast without
        // sending a request.
        row(albums, 1).performClick();
        albums.findViewById(R.id.set_ok).performClick();
        assertEquals("还没有选择相册", ShadowToast.getTextOfLatestToast());

        row(albums, 2).performClick();
        // Checks album 2, then saves while the server is out of service to get the network error
        // toast.
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        albums.findViewById(R.id.set_ok).performClick();
        idleUntil(() -> "网络有问题，设置失败啦".equals(ShadowToast.getTextOfLatestToast()));
        System.clearProperty(StubServer.OUT_OF_SERVICE);

        // Removes the image on the server, so the next save gets the server's refusal and shows
        // its generic failure toast; after all three failures the screen is still open.
        api("ImageServlet.do", "deleteImage", "key", image, "seqNo", "1");
        albums.findViewById(R.id.set_ok).performClick();
        idleUntil(() -> "失败啦".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(albums.isFinishing());
    }
}
