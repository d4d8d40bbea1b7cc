/*
 * Drives the caption editor from the owner's image detail under Robolectric. Each test signs in,
 * adds album 1, uploads an image, opens its detail and taps the caption to capture the editor's
 * start intent, then builds editors from that intent with typed text. Results are checked in the
 * activity through toasts, finishing, the result code and the result intent. They are also checked
 * on the stub server by reading the image's content back, and in shared preferences through the
 * stored draft. ownDetail must run before editor, because editor reuses the intent that ownDetail
 * stores.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;
import com.zalrenia.mitu.widget.EditImageContentExitDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ImageContentEditActivityTest extends AppTestCase {

    private static final String OWNER = "13800000031";

    /**
     * Key of the upload made by ownDetail; caption() reads the server's content for this key.
     */
    private String image;
    /**
     * Intent captured from the detail's caption tap, null until ownDetail runs; every editor()
     * call reuses it, so several editors in one test all edit the same image.
     */
    private Intent editIntent;

    /** The owner's own upload, opened in the detail, whose caption tap gives the editor's intent. */
    private ImageDetailActivity ownDetail() throws Exception {
        // UserInfo is fetched after the album and the upload exist, so the restarted application
        // starts with both in place; Robolectric records the intent of the caption tap instead of
        // launching it, and getNextStartedActivity hands it back.
        signIn(OWNER);
        api("AlbumServlet.do", "addAlbum");
        image = upload("1", new byte[] {1, 2, 3});
        ImageDetailActivityTest.enterApp(api("UserInfoServlet.do", "UserInfo"));
        ImageDetailActivity detail = ImageDetailActivityTest.open(image, "image", OWNER);
        ImageDetailActivityTest.click(detail, R.id.image_detail_content);
        editIntent = shadowOf(detail).getNextStartedActivity();
        return detail;
    }

    /**
     * Builds a fresh editor through full setup and then replaces the field's text, so the typed
     * string is what save or back will see.
     */
    private ImageContentEditActivity editor(String text) {
        ImageContentEditActivity editor = Robolectric.buildActivity(ImageContentEditActivity.class, editIntent).setup().get();
        ((EditText) editor.findViewById(R.id.content_edit)).setText(text);
        return editor;
    }

    /**
     * Reads the caption through getImageInfo in the session of whoever is signed in at that
     * moment, which is why the last test signs the owner back in before calling it.
     */
    private String caption() throws Exception {
        return api("ImageServlet.do", "getImageInfo", "key", image).getJSONObject("data").getString("content");
    }

    /**
     * Draft text kept in shared preferences; after a discard the tests expect it to be the empty
     * string.
     */
    private static String draft() {
        return SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication()).restoreUserEditImageContent();
    }

    @Test
    public void savingSetsTheCaptionAndTheDetailShowsTheResult() throws Exception {
        ImageDetailActivity detail = ownDetail();
        // The caption tap must target the editor and carry the image key under IMAGE_KEY.
        assertEquals(ImageContentEditActivity.class.getName(), editIntent.getComponent().getClassName());
        assertEquals(image, editIntent.getStringExtra("IMAGE_KEY"));

        ImageContentEditActivity editor = editor("海边日落");
        editor.findViewById(R.id.save_button).performClick();
        // The save reply arrives asynchronously, so the test waits for the editor to finish before
        // checking the toast and the stored caption.
        idleUntil(editor::isFinishing);
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals("海边日落", caption());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals("海边日落", result.getStringExtra("IMAGE_CONTENT_RESULT"));

        // Hands the editor's result intent back to the detail as an activity result, then checks
        // that the caption view shows the returned text.
        shadowOf(detail).receiveResult(editIntent, Activity.RESULT_OK, result);
        assertEquals("海边日落", ImageDetailActivityTest.text(detail, R.id.image_detail_content));
    }

    @Test
    public void backWithTextAsksToDiscardToSaveAndSendOrToExit() throws Exception {
        ownDetail();
        ImageContentEditActivity discarding = editor("草稿一");
        // A stale draft is stored first so that the discard is seen to clear it, not merely to
        // leave it unset.
        SharedPreferencesUtils.getInstance(discarding).storeUserEditImageContent("旧草稿");
        discarding.onBackPressed();
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked instanceof EditImageContentExitDialog);
        asked.findViewById(R.id.edit_image_content_exit_discard).performClick();
        assertFalse(asked.isShowing());
        assertTrue(discarding.isFinishing());
        assertEquals("", draft());

        ImageContentEditActivity saving = editor("草稿二");
        saving.onBackPressed();
        // Save in the exit dialog both stores the typed text as the draft and sends it: the draft
        // holds it at once, and the server caption holds it after the editor finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_image_content_exit_save).performClick();
        assertEquals("草稿二", draft());
        idleUntil(saving::isFinishing);
        assertEquals("草稿二", caption());
        assertEquals(Activity.RESULT_OK, shadowOf(saving).getResultCode());

        ImageContentEditActivity leaving = editor("草稿三");
        leaving.onBackPressed();
        // Exit leaves the draft and the server caption untouched; both still hold the second
        // editor's text.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_image_content_exit_exit).performClick();
        assertTrue(leaving.isFinishing());
        assertEquals("草稿二", draft());
        assertEquals("草稿二", caption());
    }

    @Test
    public void aBlankCaptionIsNotSentAndLeavesWithoutAskingARefusedOneKeepsTheEditorOpen() throws Exception {
        ownDetail();
        // Two spaces count as blank, so the save is refused with a toast and the editor stays
        // open.
        ImageContentEditActivity blank = editor("  ");
        blank.findViewById(R.id.save_button).performClick();
        assertEquals("内容不能为空格", ShadowToast.getTextOfLatestToast());
        assertFalse(blank.isFinishing());
        // With only blank text, back finishes at once without an exit dialog.
        blank.onBackPressed();
        assertTrue(blank.isFinishing());
        // The title bar's back and the cancel button must each leave an empty editor directly; the
        // check after the loop confirms that none of these steps raised the exit dialog.
        for (int button : new int[] {R.id.title_layout_back, R.id.cancel_button}) {
            ImageContentEditActivity leaving = editor("");
            leaving.findViewById(button).performClick();
            assertTrue(leaving.isFinishing());
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof EditImageContentExitDialog);

        // A second user tries to caption the owner's image, and the server refuses it. The editor
        // stays open, and the owner's caption is still empty afterwards.
        signIn("13800000032");
        ImageContentEditActivity notUploader = editor("别人的照片");
        notUploader.findViewById(R.id.save_button).performClick();
        idleUntil(() -> "添加失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(notUploader.isFinishing());
        signIn(OWNER);
        assertEquals("", caption());
    }
}
