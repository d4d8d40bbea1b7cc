/*
 * Robolectric tests of the screen where files chosen for upload are assigned to albums. start
 * passes the file paths in the "FILE_UPLOAD_LIST" extra, and reloadedList posts AddNewGalleryEvent
 * so the screen fetches its albums again and the test can wait for the rows. The test object
 * registers on EventBus only after setup, so its onEvent methods record just the events that
 * sharing posts. The checks cover the albums' create flow, the in-memory and on-disk upload map,
 * which albums are left out, and finishing when an upload is cancelled.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.bean.BeanSetImageFromGallery;
import com.zalrenia.mitu.event.AddNewGalleryEvent;
import com.zalrenia.mitu.event.AddNewImageEvent;
import com.zalrenia.mitu.event.CancleUpload;
import com.zalrenia.mitu.event.UploadImage;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import server.StubServer;

public class SelectAlbumUploadTest extends AppTestCase {

    /**
     * Filled by the onEvent methods in the order the bus delivers events, once this test is
     * registered.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * EventBus of this greenrobot version finds subscriber methods named onEvent and picks them by
     * parameter type.
     */
    public void onEvent(AddNewImageEvent event) {
        events.add(event);
    }

    public void onEvent(UploadImage event) {
        events.add(event);
    }

    /** Opened as the video preview opens it, with the files to upload. */
    private static SelectAlbumUpload start(String... files) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectAlbumUpload.class);
        intent.putStringArrayListExtra("FILE_UPLOAD_LIST", new ArrayList<>(Arrays.asList(files)));
        SelectAlbumUpload activity = Robolectric.buildActivity(SelectAlbumUpload.class, intent).setup().get();
        // Runs the posted start-up work, including the handling of the first album reply.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The album list after the albums changed elsewhere (the manager's Back posts this event). */
    private static ListView reloadedList(SelectAlbumUpload activity, int count) throws Exception {
        EventBus.getDefault().post(new AddNewGalleryEvent());
        ListView list = (ListView) activity.findViewById(R.id.gallery_list_view);
        // Waits for the adapter count, then idles a further 100 ms so the rows are laid out and
        // getChildAt can click them.
        idleUntil(() -> list.getAdapter().getCount() == count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    @Test
    public void newAlbumsAreCheckedAndTheFilesQueuedForThem() throws Exception {
        signIn("13800000001");
        // A video path inside the app's own external storage folder, queued together with a plain
        // gallery image.
        String video = Environment.getExternalStorageDirectory() + "/Android/data/com.zalrenia.mitu/video/VMS_1.mp4";
        SelectAlbumUpload activity = start(video, "/sdcard/DCIM/a.jpg");
        // Each tap creates an album on the server (seqNo 1, then 2) and opens the album manager
        // with the new seqNo inside its JSON extra.
        for (int seqNo = 1; seqNo <= 2; seqNo++) {
            activity.findViewById(R.id.add_gallery).performClick();
            idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent manager = shadowOf(activity).getNextStartedActivity();
            assertEquals(GalleryManagerActivity.class.getName(), manager.getComponent().getClassName());
            assertEquals(seqNo, new JSONObject(manager.getStringExtra("manager_intent_data_json")).getInt("seqNo"));
            assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
        }
        ListView list = reloadedList(activity, 2);
        // Registered only now, so the events from creating the albums are not counted.
        EventBus.getDefault().register(this);

        activity.findViewById(R.id.title_layout_share_view).performClick();
        // Sharing with no album checked shows this toast and keeps the screen open.
        assertEquals("请选择相册", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        list.getChildAt(0).performClick();
        list.getChildAt(1).performClick();
        activity.findViewById(R.id.title_layout_share_view).performClick();

        // Each file maps to the checked albums' seqNos joined by commas, here 2 then 1.
        assertEquals("2,1", MiTuApplication.uploadingFile.get(video));
        assertEquals("2,1", MiTuApplication.uploadingFile.get("/sdcard/DCIM/a.jpg"));
        // The same map is written to mitu_uploading.properties at the storage root, and once read
        // back it must equal the in-memory map.
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(),
                "mitu_uploading.properties"))) {
            stored.load(in);
        }
        assertEquals(MiTuApplication.uploadingFile, stored);
        // Sharing posts exactly AddNewImageEvent and then UploadImage, and then finishes the
        // screen.
        assertEquals(2, events.size());
        assertTrue(events.get(0) instanceof AddNewImageEvent);
        assertTrue(events.get(1) instanceof UploadImage);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void othersAlbumsClosedToUploadsAreLeftOutAndAFailedCreateToasts() throws Exception {
        // The other account creates albums 1 and 2 and marks album 1 "uploadLess"; the owner's own
        // album gets seqNo 3; albums 1 and 2 are then recommended to the owner.
        register("13800000002");
        api("AlbumServlet.do", "addAlbum");
        api("AlbumServlet.do", "addAlbum");
        api("AlbumServlet.do", "setMedalAlbum", "seqNo", "1", "name", "uploadLess");
        signIn("13800000001");
        api("AlbumServlet.do", "addAlbum");
        register("13800000002");
        api("AlbumServlet.do", "recommendAlbum", "seqNo", "1", "to", "13800000001");
        api("AlbumServlet.do", "recommendAlbum", "seqNo", "2", "to", "13800000001");

        SelectAlbumUpload activity = start("/sdcard/DCIM/a.jpg");
        ListView list = reloadedList(activity, 2);
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(((BeanSetImageFromGallery) list.getItemAtPosition(i)).getSeqNo());
        }
        shown.sort(null);
        assertEquals(Arrays.asList(2, 3), shown); // not the other's album 1, closed to uploads

        // With the stub server out of service, creating an album fails with a toast and the
        // manager is not opened.
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        activity.findViewById(R.id.add_gallery).performClick();
        idleUntil(() -> "创建相册失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // another screen's upload dialog is cancelled while this one has started none
        EventBus.getDefault().post(new CancleUpload());
        // A cancel posted from elsewhere still finishes this screen.
        assertTrue(activity.isFinishing());
    }
}
