/*
 * Robolectric tests of the video preview screen, which opens a recorded file with an album seqNo.
 * The next button either uploads the file into that album or, when the seqNo is 0, hands the path
 * to the album choice; the play controls drive a looping MediaPlayer. Before each test,
 * recordedVideo writes the file into the app's video folder, registers its media info so the
 * player can be prepared, and keeps each created player in player. start keeps the controller, so
 * a test can drive the lifecycle.
 */
package com.zalrenia.mitu.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.danikula.videocache.file.FileUtils;
import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.activity.SelectAlbumUpload;
import com.zalrenia.mitu.event.AddNewImageEvent;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import de.greenrobot.event.EventBus;

public class MiTuPreviewActivityTest extends AppTestCase {

    /**
     * Registered on the bus by the upload test only; counts the AddNewImageEvent posts.
     */
    public static class Events {
        int added;

        public void onEvent(AddNewImageEvent event) {
            added++;
        }
    }

    private final byte[] bytes = "recorded video".getBytes();
    private File video;
    private MediaPlayer player;

    /** A video as the recorder leaves it, which the player can open. */
    @Before
    public void recordedVideo() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.zalrenia.mitu/video");
        folder.mkdirs();
        video = new File(folder, "VMS_1450000000000.mp4");
        Files.write(video.toPath(), bytes);
        // Media info with a 1000 ms duration and no preparation delay, keyed by the file path the
        // activity receives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each new player replaces the last one, so after a second start() this field holds the
        // second activity's player.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    private ActivityController<MiTuPreviewActivity> controller;

    private MiTuPreviewActivity start(int seqNo) {
        Intent intent = new Intent().putExtra(UserVideoActivity.INTENT_DATA_SEQ_NO, seqNo).putExtra("path", video.getPath());
        controller = Robolectric.buildActivity(MiTuPreviewActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void nextWithAnAlbumUploadsTheVideoIntoItAndMovesItIntoTheCache() throws Exception {
        signIn("13800000021");
        int seqNo = api("AlbumServlet.do", "addAlbum").getJSONObject("data").getInt("seqNo");
        Events events = new Events();
        EventBus.getDefault().register(events);
        MiTuPreviewActivity activity = start(seqNo);
        activity.findViewById(R.id.play_next).performClick();
        // The activity finishes once the upload is done and its dialog has closed.
        idleUntil(activity::isFinishing);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        assertEquals("上传成功了呢^_^！！", text(dialog, R.id.upload_video_dialog_progress_title));
        assertEquals(1, events.added);
        // The album's first listed item is the video; its stored bytes equal the recorded file,
        // which is gone from the video folder and now sits in the cache file for its URL.
        JSONObject listed = api("ImageServlet.do", "getImageList", "seqNo", "" + seqNo, "pageNo", "1")
                .getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals("video", listed.getString("mimeType"));
        assertArrayEquals(bytes, read(new URL(listed.getString("url")).openStream()));
        assertFalse(video.exists());
        File cached = FileUtils.getCacheFile(RuntimeEnvironment.getApplication(), listed.getString("url"));
        assertArrayEquals(bytes, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void nextWithoutAnAlbumHandsTheFileToTheAlbumChoice() {
        // With seqNo 0, next opens the album choice with a one-element list holding the video path
        // and finishes the preview.
        MiTuPreviewActivity activity = start(0);
        activity.findViewById(R.id.play_next).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectAlbumUpload.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList(video.getPath()), next.getStringArrayListExtra("FILE_UPLOAD_LIST"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playsInALoopPausesOnATapAndCancelOrBackStopAndClose() {
        MiTuPreviewActivity activity = start(0);
        // Called directly, since no real surface texture becomes available; preparing the player
        // sets it to loop.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        assertTrue(player.isLooping());
        View play = activity.findViewById(R.id.preview_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        // Play starts playback and hides the play button; a tap on the video pauses and shows it
        // again.
        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        activity.findViewById(R.id.preview_video).performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // Pause and stop of the activity pause the player, and the play button shows again.
        controller.pause().stop();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());

        // Cancel stops the player and finishes the activity; only destroy releases it, to the END
        // state.
        activity.findViewById(R.id.play_cancel).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState()); // released

        // A fresh activity whose player replaces the field; back stops it and finishes the same
        // way cancel does.
        activity = start(0);
        activity.onBackPressed();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedTokenOrAFailedUploadKeepsThePreviewOpen() throws Exception {
        // No user is signed in, so the token is refused and only a toast is shown.
        MiTuPreviewActivity activity = start(1);
        activity.findViewById(R.id.play_next).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("获取上传Token失败啦，再试试～", ShadowToast.getTextOfLatestToast());

        signIn("13800000022");
        // Signed in now, but the file is deleted, so the upload fails after the token is granted.
        video.delete();
        activity.findViewById(R.id.play_next).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("上传失败啦，稍后重试吧～", text(dialog, R.id.upload_video_dialog_progress_title));
        assertTrue(dialog.isShowing());
        // Within 4 seconds of looper time the failure dialog closes by itself, and the preview
        // stays open for another try.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
