/*
 * Robolectric tests drive UserVideoActivity against the app's external-storage video folder. They
 * cover listing the recorded videos newest first, keeping a cell's check in the adapter,
 * previewing a single checked video, and deleting checked videos only after a confirmation dialog.
 * They also cover leaving at start-up when storage is unmounted or, in the last test, when no
 * video files were written. Each test writes its files with video() and sets the storage state
 * before calling start(), because the activity reads both while it is being set up. Results are
 * read back from the grid's adapter, started intents, shown dialogs and toasts, and the files on
 * disk.
 */
package com.zalrenia.mitu.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UserVideoActivityTest extends AppTestCase {

    /**
     * The folder the activity is expected to list; tests create it only through video(), so a test
     * that never calls video() does not make it.
     */
    private File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zalrenia.mitu/video");
    }

    /**
     * The file's content is its own name, so every file is non-empty and distinct; mkdirs only
     * matters on the first call, since later calls find the folder there.
     */
    private File video(String name) throws Exception {
        folder().mkdirs();
        File file = new File(folder(), name);
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    /**
     * setup() runs create, start and resume, so whatever the activity does on launch, such as
     * finishing or starting another activity, has already happened when this returns.
     */
    private UserVideoActivity start(int seqNo) {
        Intent intent = new Intent().putExtra(UserVideoActivity.INTENT_DATA_SEQ_NO, seqNo);
        return Robolectric.buildActivity(UserVideoActivity.class, intent).setup().get();
    }

    /** Taps the grid's cell at this position, as the user checks a video. */
    private void check(UserVideoActivity activity, int position) {
        // A null convertView makes the adapter build a fresh row, so the click goes through the
        // adapter's own listener; a check seen afterwards must therefore be stored in the adapter,
        // not in a view.
        GridView grid = (GridView) activity.findViewById(R.id.gv_videos);
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.id_item_image).performClick();
    }

    @Test
    public void listsVideosNewestFirstAndPreviewsTheCheckedOneAsAPlainPath() throws Exception {
        // Storage must read as mounted before start(), since the activity checks it during setup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        video("VMS_1450000000000.mp4");
        File newest = video("VMS_1460000000000.mp4");
        // The text file shows that only the video files are listed: the count below is 2, not 3.
        video("notes.txt");
        UserVideoActivity activity = start(3);
        GridView grid = (GridView) activity.findViewById(R.id.gv_videos);
        assertEquals(2, grid.getAdapter().getCount());
        // The higher-numbered, later-written file comes first.
        assertEquals("VMS_1460000000000.mp4", grid.getAdapter().getItem(0));
        assertEquals("VMS_1450000000000.mp4", grid.getAdapter().getItem(1));

        check(activity, 0);
        // a row made anew, as when it scrolls back into sight, still shows the check
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.video_check).getVisibility());
        Button preview = (Button) activity.findViewById(R.id.title_post_button);
        assertEquals("预览", preview.getText().toString());
        assertEquals("删除", ((TextView) activity.findViewById(R.id.preview_play)).getText().toString());
        // The preview passes the checked file's full path, not a URI, plus the same sequence
        // number that start() put in, and closes this screen.
        preview.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiTuPreviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(newest.getPath(), next.getStringExtra("path"));
        assertTrue(new File(next.getStringExtra("path")).exists());
        assertEquals(3, next.getIntExtra(UserVideoActivity.INTENT_DATA_SEQ_NO, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twoCheckedCannotBePreviewedAndAreDeletedOnlyAfterConfirming() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File older = video("VMS_1450000000000.mp4");
        File newer = video("VMS_1460000000000.mp4");
        File kept = video("VMS_1470000000000.mp4");
        UserVideoActivity activity = start(0);
        // Newest first, positions 0, 1 and 2 hold kept, newer and older; checking 1, 2, then 0
        // twice leaves position 0 unchecked, so exactly newer and older are checked.
        check(activity, 1);
        check(activity, 2);
        check(activity, 0);
        check(activity, 0);
        Button preview = (Button) activity.findViewById(R.id.title_post_button);
        // With two checked, the preview button shows "..." and its click starts no activity.
        assertEquals("...", preview.getText().toString());
        preview.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        TextView delete = (TextView) activity.findViewById(R.id.preview_play);
        delete.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要删除2段视频吗？", shadowOf(dialog).getMessage().toString());
        // The negative button must leave both files in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs whatever the dialog click posted to the main thread, so the file checks below see
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(older.exists() && newer.exists());

        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(older.exists() || newer.exists());
        assertTrue(kept.exists());
        // After the confirmed delete, the grid holds only the unchecked file and the delete label
        // falls back to "选择视频".
        GridView grid = (GridView) activity.findViewById(R.id.gv_videos);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(kept.getName(), grid.getAdapter().getItem(0));
        assertEquals("选择视频", delete.getText().toString());
        delete.performClick(); // nothing is selected any more
        // Only the two confirmation dialogs were ever shown, so the last click with nothing
        // checked opened none.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void withoutCardItClosesAndWithoutFolderItOpensTheRecorder() {
        // Unmounted storage makes the activity show the toast and finish without starting
        // anything.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        UserVideoActivity closed = start(0);
        assertTrue(closed.isFinishing());
        assertEquals("存储卡不可用,不能上传视频", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(closed).getNextStartedActivity());

        // No video() call comes before this start, so this test never makes the folder; the
        // activity opens the recorder instead and passes sequence number 4 along.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserVideoActivity activity = start(4);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MiTuRecorderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(4, next.getIntExtra(UserVideoActivity.INTENT_DATA_SEQ_NO, 0));
        assertTrue(activity.isFinishing());
    }
}
