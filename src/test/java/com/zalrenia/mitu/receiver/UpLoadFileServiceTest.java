/*
 * Robolectric tests of the background upload service. Each test signs in with two albums, creates
 * the service, writes random files into external storage, queues them in
 * MiTuApplication.uploadingFile with their target album seqNos, saves the queue and posts
 * UploadImage on the bus. Progress is followed through the static uploadingFile map and
 * uploadFlag, and results are read back from the server with album(). The cases are: an upload
 * over wifi into both albums with the video moved into the cache; a refused token or a missing
 * file leaving the entry queued; and waiting off wifi, followed by a cancel.
 */
package com.zalrenia.mitu.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.danikula.videocache.file.FileUtils;
import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.event.CancleUpload;
import com.zalrenia.mitu.event.UploadImage;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.greenrobot.event.EventBus;
import server.StubServer;

public class UpLoadFileServiceTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noUploadRunning() {
        // uploadFlag is static, so a value left by an earlier test would carry over into the next
        // one.
        MiTuApplication.uploadFlag = false;
    }

    /** Signs in with two albums, the user info stored as the album list leaves it, and the app restarted. */
    private void signedInWithTwoAlbums() throws Exception {
        signIn("13800000001");
        api("AlbumServlet.do", "addAlbum");
        api("AlbumServlet.do", "addAlbum");
        // Stores the UserInfo reply as the user info, then runs the application's onCreate again
        // on the same instance.
        SharedPreferencesUtils.getInstance(app).storeUserInfo(api("UserInfoServlet.do", "UserInfo").toString());
        ((MiTuApplication) app).onCreate();
    }

    private static void wifi(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports wifi as always available; only its connected state follows the argument.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    private static File file(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // The seed is the size, so files of equal size hold equal bytes; the first test keeps its
        // three sizes distinct and tells the images apart by length.
        new Random(size).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Queues the files as the album choice does, then asks for the upload. */
    private static void queueAndUpload(String seqNos, File... files) {
        for (File file : files) {
            // Each entry maps a file path to a comma-separated list of album seqNos, e.g. "1,2"
            // sends the file into both albums.
            MiTuApplication.uploadingFile.put(file.getPath(), seqNos);
        }
        // Saves the queue before the upload is asked for; the first test later checks that the
        // saved properties file is empty.
        SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication()).setFileInfo();
        EventBus.getDefault().post(new UploadImage());
    }

    /** Lets the service's own timers run while replies arrive from other threads. */
    /** Keys of album seqNo's images, mapped to their bytes on the stand-in. */
    private Map<String, byte[]> album(int seqNo) throws Exception {
        JSONArray list = api("ImageServlet.do", "getImageList", "seqNo", "" + seqNo, "pageNo", "1")
                .getJSONObject("data").getJSONArray("list");
        Map<String, byte[]> images = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject image = list.getJSONObject(i);
            // Keys are "mimeType:key", e.g. "video:vid…", so the first test drops the 6-character
            // "video:" prefix to get the server key of the video.
            images.put(image.getString("mimeType") + ":" + image.getString("key"),
                    read(new URL(image.getString("url")).openStream()));
        }
        return images;
    }

    @Test
    public void onWifiEveryQueuedFileGoesIntoEveryAlbumAndTheVideoIntoTheCache() throws Exception {
        signedInWithTwoAlbums();
        wifi(true);
        Robolectric.buildService(UpLoadFileService.class).create();
        File small = file("DCIM/a.jpg", 3000);
        File large = file("DCIM/b.jpg", 600 * 1024);
        // The video is named like the recorder's output, VMS_ plus a millisecond time, here one
        // minute in the past.
        long recorded = System.currentTimeMillis() - 60000;
        File video = file("Android/data/com.zalrenia.mitu/video/VMS_" + recorded + ".mp4", 700 * 1024);
        // The video bytes are read first because the service removes the file after the upload.
        byte[] videoBytes = Files.readAllBytes(video.toPath());
        queueAndUpload("1,2", small, large, video);

        // The run is over only when the queue is empty and the flag is cleared again.
        runUntil(() -> MiTuApplication.uploadingFile.isEmpty() && !MiTuApplication.uploadFlag);
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(),
                "mitu_uploading.properties"))) {
            stored.load(in);
        }
        assertTrue(stored.isEmpty());
        Map<String, byte[]> album = album(1);
        // Three files in album 1, and album 2 holds the same keys.
        assertEquals(3, album.size());
        assertEquals(album.keySet(), album(2).keySet());
        String videoKey = null;
        for (Map.Entry<String, byte[]> image : album.entrySet()) {
            if (image.getKey().startsWith("video:vid")) {
                videoKey = image.getKey().substring(6);
                assertArrayEquals(videoBytes, image.getValue());
            } else {
                assertTrue(image.getKey().startsWith("image:img"));
                byte[] bytes = image.getValue();
                // Images are matched to their source by length: 3000 bytes for the small file,
                // otherwise the 600 KiB one.
                assertArrayEquals(Files.readAllBytes((bytes.length == 3000 ? small : large).toPath()), bytes);
            }
        }
        assertFalse(video.exists());
        // The cache file for the video's URL holds its bytes, and the proxy gives a file: URL for
        // it, so playback reads from the cache.
        String url = "http://images.example/" + videoKey;
        assertArrayEquals(videoBytes, Files.readAllBytes(FileUtils.getCacheFile(app, url).toPath()));
        assertTrue(MiTuApplication.getProxy(app).getProxyUrl(url, app).startsWith("file:"));
    }

    @Test
    public void aRefusedTokenOrAFailedUploadLeavesTheFileQueuedForTheNextShare() throws Exception {
        signedInWithTwoAlbums();
        wifi(true);
        Robolectric.buildService(UpLoadFileService.class).create();
        File photo = file("DCIM/a.jpg", 3000);
        File video = file("Android/data/com.zalrenia.mitu/video/VMS_" + System.currentTimeMillis() + ".mp4", 3000);
        // While this property is set, token requests are refused: first the image token, then the
        // video token.
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        for (File refused : new File[] {photo, video}) { // GetUpToken, then GetVideoToken
            // The map is cleared each round so that only the refused file is queued.
            MiTuApplication.uploadingFile.clear();
            queueAndUpload("1", refused);
            runUntil(() -> !MiTuApplication.uploadFlag);
            assertTrue(MiTuApplication.uploadingFile.containsKey(refused.getPath()));
        }
        System.clearProperty(StubServer.OUT_OF_SERVICE);
        MiTuApplication.uploadingFile.clear();
        File gone = file("DCIM/b.jpg", 3000);
        // Tokens are granted again, but the file is gone before its turn, so it is the upload
        // itself that fails, and the entry stays queued.
        assertTrue(gone.delete()); // removed before its turn: the upload itself fails
        queueAndUpload("1", gone);
        runUntil(() -> !MiTuApplication.uploadFlag);
        assertTrue(MiTuApplication.uploadingFile.containsKey(gone.getPath()));

        MiTuApplication.uploadingFile.clear();
        queueAndUpload("1", photo, video);
        runUntil(() -> MiTuApplication.uploadingFile.isEmpty() && !MiTuApplication.uploadFlag);
        // Both earlier refused files upload on the next share; photo and video have equal bytes
        // but get different keys, so the album holds 2 entries.
        assertEquals(2, album(1).size());
    }

    @Test
    public void offWifiItWaitsAndACancelStopsTheUpload() throws Exception {
        signedInWithTwoAlbums();
        // wifi() is not called here, so no connected wifi is reported when the upload is asked
        // for.
        Robolectric.buildService(UpLoadFileService.class).create();
        File small = file("DCIM/a.jpg", 3000);
        queueAndUpload("1", small);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service shows its waiting text in notification 28 and leaves uploadFlag cleared.
        Notification waiting = shadowOf(notifications).getNotification(28);
        assertEquals("等待连接wifi后上传", waiting.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(MiTuApplication.uploadFlag);

        wifi(true);
        EventBus.getDefault().post(new UploadImage());
        // The cancel is posted right after the upload request, now that wifi is connected.
        EventBus.getDefault().post(new CancleUpload());
        assertFalse(MiTuApplication.uploadFlag);
        // About a second of real sleep plus main-looper time, so any background reply could
        // arrive; the file must still be queued and the album still empty.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(MiTuApplication.uploadingFile.containsKey(small.getPath()));
        assertTrue(album(1).isEmpty());

        EventBus.getDefault().post(new UploadImage()); // the next share uploads again
        runUntil(() -> MiTuApplication.uploadingFile.isEmpty() && !MiTuApplication.uploadFlag);
        assertEquals(1, album(1).size());
    }
}
