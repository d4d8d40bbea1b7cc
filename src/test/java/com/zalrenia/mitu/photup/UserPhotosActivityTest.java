/*
 * Robolectric tests of the photo picker that an album opens. They fill a fake media store with
 * small files, start the picker with an album sequence number, switch buckets through the spinner
 * and check the grid, the checked count, the saved selection rows and the uploaded bytes read back
 * from the server. Before each test, mediaStoreAndCamera installs the provider, turns the camera
 * feature on, resets the shared upload controller and registers this object on the bus, so each
 * AddNewImageEvent lands in events. failedSecondToken drives both token-failure tests: it lets one
 * of two checked photos upload, then breaks the server or the connection before the second token
 * request.
 */
package com.zalrenia.mitu.photup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.photup.activity.UserPhotosActivity;
import com.zalrenia.mitu.photup.model.MediaStoreBucket;
import com.zalrenia.mitu.photup.util.Utils;
import com.zalrenia.mitu.recorder.UserVideoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;
import server.StubServer;

public class UserPhotosActivityTest extends AppTestCase {

    /**
     * Collects every AddNewImageEvent posted on the default bus while this test object is
     * registered; the upload tests expect exactly one per upload run, however many photos it
     * holds.
     */
    private final List<Object> events = new ArrayList<>();
    private FakeMediaProvider media;

    public void onEvent(AddNewImageEvent event) {
        events.add(event);
    }

    @Before
    public void mediaStoreAndCamera() {
        // Registers the fake provider under the media store authority, so the inserts in photo()
        // and the activity's own queries reach the same store; closeMediaStore shuts it down after
        // each test.
        media = Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        // With the camera feature on, the grid starts with a camera cell, so it holds one item
        // more than there are photos.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The same controller is fetched again from the activity and its selected count is
        // asserted, so it is reset before each test.
        PhotoUploadController.getFromContext(RuntimeEnvironment.getApplication()).reset();
        EventBus.getDefault().register(this);
    }

    @After
    public void closeMediaStore() {
        media.shutdown();
    }

    /** A photo file registered in the media store, in the bucket of that folder. */
    private static void photo(String folder, String name) throws Exception {
        ContentValues values = new ContentValues();
        values.put(Images.Media.DISPLAY_NAME, name);
        // The relative path places the file under DCIM/<folder>, and the bucket id is the folder
        // name itself, which is what choose() matches, e.g. "Camera".
        values.put(Images.Media.RELATIVE_PATH, "DCIM/" + folder);
        values.put(Images.Media.BUCKET_ID, folder);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        // The path is resolved from the returned content Uri with the app's own helper, so the
        // file is written where the app will look for it.
        File file = new File(Utils.getPathFromContentUri(RuntimeEnvironment.getApplication().getContentResolver(), uri));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each file holds its own name as UTF-8, so the upload test can tell the photos apart
            // by reading the server copies back, e.g. "a.jpg".
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Opened as an album's "add photos" opens it. */
    private static ActivityController<UserPhotosActivity> start(int seqNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPhotosActivity.class);
        // The album sequence number travels in the "data_seq_no" extra; setup() takes the activity
        // through create, start and resume until it is visible.
        intent.putExtra("data_seq_no", seqNo);
        return Robolectric.buildActivity(UserPhotosActivity.class, intent).setup();
    }

    private static GridView grid(UserPhotosActivity activity) {
        return (GridView) activity.findViewById(R.id.gv_photos);
    }

    /** Lets the app's own timers and frames run while replies arrive from other threads. */
    /**
     * Waits until the grid shows the camera cell and that many photos, without running the app's
     * frames before that: a second bucket choice while a load is done but not yet delivered would
     * hit the support library's lost restart.
     */
    private static void awaitGrid(UserPhotosActivity activity, int photos) throws Exception {
        // The count includes the camera cell, so awaitGrid(activity, 3) waits for 4 items.
        idleUntil(() -> grid(activity).getCount() == photos + 1);
    }

    private static void choose(Spinner spinner, String bucketId) {
        // Every entry is scanned without stopping; the bucket ids in these tests are distinct, so
        // at most one entry matches.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (bucketId.equals(((MediaStoreBucket) spinner.getItemAtPosition(i)).getId())) {
                spinner.setSelection(i, false); // as a tap in the list does, one onItemSelected
            }
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void checkedPhotosAreUploadedIntoTheAlbum() throws Exception {
        signIn("13800000001");
        // Creates a fresh album for the signed-in user; its seqNo is both the picker's extra and
        // the album whose image list is checked at the end.
        int seqNo = api("AlbumServlet.do", "addAlbum").getJSONObject("data").getInt("seqNo");
        photo("Camera", "a.jpg");
        photo("Camera", "b.jpg");
        photo("Screenshots", "c.jpg");

        UserPhotosActivity activity = start(seqNo).get();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_bucket);
        // Three entries: a combined first entry plus one for each of the two bucket ids; only the
        // first two labels are asserted.
        idleUntil(() -> spinner.getCount() == 3);
        assertEquals("全部照片", spinner.getAdapter().getItem(0).toString());
        assertEquals("DCIM", spinner.getAdapter().getItem(1).toString());
        // All three photos across both buckets, plus the camera cell.
        awaitGrid(activity, 3);
        // Each choice waits for its grid before the next choice, as awaitGrid requires:
        // Screenshots holds c.jpg only, and Camera holds a.jpg and b.jpg.
        choose(spinner, "Screenshots");
        awaitGrid(activity, 1);
        choose(spinner, "Camera");
        awaitGrid(activity, 2);
        // Runs 100 ms of main-looper work before the grid's child views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView grid = grid(activity);
        // Child 0 is the camera cell, so the two Camera photos are children 1 and 2.
        assertEquals(R.id.iv_camera_button, grid.getChildAt(0).getId());
        grid.getChildAt(1).findViewById(R.id.cb_photo_selected).performClick();
        grid.getChildAt(2).findViewById(R.id.cb_photo_selected).performClick();
        assertEquals("完成（2）", text(activity.getWindow().getDecorView(), R.id.title_post_button));
        // Opens the app's database read-only: each checkbox click has already stored a
        // photo_upload row with state 1, one for each checked photo.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("photup.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "photo_upload", "state = 1"));
        db.close();

        // The post button starts the upload; the test waits until the activity finishes, which
        // happens after the run ends.
        activity.findViewById(R.id.title_post_button).performClick();
        runUntil(activity::isFinishing);
        // The progress dialog is already closed, but its views keep their last texts: the success
        // title, 100% and a total of 2.
        View shown = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("全部上传成功了呢^_^！！", text(shown, R.id.upload_dialog_progress_title));
        assertEquals("100%", text(shown, R.id.upload_dialog_progress_number));
        assertEquals("2", text(shown, R.id.upload_dialog_progress_total_count));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, events.size());
        assertEquals(0, PhotoUploadController.getFromContext(activity).getSelectedCount());

        // Reads the album's first page from the server and downloads each image; the list order is
        // not asserted, so the bodies are sorted before comparing them with the file names written
        // by photo().
        JSONArray list = api("ImageServlet.do", "getImageList", "seqNo", "" + seqNo, "pageNo", "1")
                .getJSONObject("data").getJSONArray("list");
        assertEquals(2, list.length());
        List<String> bodies = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            bodies.add(new String(read(new URL(list.getJSONObject(i).getString("url")).openStream()), StandardCharsets.UTF_8));
        }
        bodies.sort(null);
        assertArrayEquals(new Object[] {"a.jpg", "b.jpg"}, bodies.toArray());
    }

    @Test
    public void chosenBucketIsKeptAndTheCameraCellOpensTheVideos() throws Exception {
        photo("Camera", "a.jpg");
        photo("Screenshots", "c.jpg");
        // The camera feature is off for the first activity only, so its grid holds the two photos
        // with no camera cell.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        ActivityController<UserPhotosActivity> first = start(5);
        Spinner spinner = (Spinner) first.get().findViewById(R.id.spinner_bucket);
        idleUntil(() -> spinner.getCount() == 3);
        idleUntil(() -> grid(first.get()).getCount() == 2); // no camera cell without a camera
        choose(spinner, "Screenshots");
        idleUntil(() -> grid(first.get()).getCount() == 1);
        // The first activity is destroyed after Screenshots is chosen; the second activity, opened
        // for the same seqNo, must start on that bucket.
        first.pause().stop().destroy();

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        UserPhotosActivity activity = start(5).get();
        awaitGrid(activity, 1);
        assertEquals("Screenshots", ((MediaStoreBucket) ((Spinner) activity.findViewById(R.id.spinner_bucket))
                .getSelectedItem()).getId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        GridView grid = grid(activity);
        // Position 0 is the camera cell again now that the camera feature is back on; clicking it
        // opens the video screen with the same seqNo and finishes the picker.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("data_seq_no", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusedTokenAfterAnUploadShowsTheFailureTitle() throws Exception {
        failedSecondToken(StubServer::reset); // the server no longer knows the user: the next token is refused
    }

    @Test
    public void aTokenRequestWithoutAReplyAfterAnUploadShowsTheFailureTitle() throws Exception {
        failedSecondToken(() -> { // no connection: the next token request gets no reply
            // Requests are routed through a local proxy address that gives no reply, with no
            // retries and a 1000 ms timeout, so the token request fails quickly.
            MiTuApplication.getHttpClient().setProxy("127.0.0.1", 9);
            MiTuApplication.getHttpClient().setMaxRetriesAndTimeout(0, 1000);
        });
    }

    private void failedSecondToken(Runnable failure) throws Exception {
        signIn("13800000001");
        int seqNo = api("AlbumServlet.do", "addAlbum").getJSONObject("data").getInt("seqNo");
        photo("Camera", "a.jpg");
        photo("Camera", "b.jpg");
        UserPhotosActivity activity = start(seqNo).get();
        // Two photos plus the camera cell.
        awaitGrid(activity, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid(activity).getChildAt(1).findViewById(R.id.cb_photo_selected).performClick();
        grid(activity).getChildAt(2).findViewById(R.id.cb_photo_selected).performClick();
        PhotoUploadController controller = PhotoUploadController.getFromContext(activity);

        activity.findViewById(R.id.title_post_button).performClick();
        // The selected count drops from 2 to 1 once the first photo is uploaded; the failure is
        // applied only then, so it hits the token request for the second photo.
        runUntil(() -> controller.getSelectedCount() == 1);
        failure.run();
        runUntil(activity::isFinishing);
        // The failure title says the run was cut short but the photos uploaded before are kept;
        // the dialog is closed and one event was still posted.
        assertEquals("获取上传Token失败了，这意味上传中断，但之前上传的图片还在！",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.upload_dialog_progress_title));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, events.size());
        // The photo that was not uploaded stays selected, both in the controller and as the one
        // row still stored with state 1.
        assertEquals(1, controller.getSelectedCount());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("photup.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "photo_upload", "state = 1")); // still saved
        db.close();
    }
}
