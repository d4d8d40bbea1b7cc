/*
 * Exercises the image detail screen against the stub server. Each test prepares users, albums and
 * uploads through api calls, stores the UserInfo reply and reruns the application's onCreate. It
 * then opens the detail with the extras an album grid sends and waits until loading is done. The
 * static helpers open, text, click and enterApp and the Events subscriber are shared with the
 * caption-editor and approval tests. Failures are produced by setting the stub server's
 * out-of-service system property and clearing it afterwards.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.danikula.videocache.file.FileUtils;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.event.DeleteImageEvent;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import de.greenrobot.event.EventBus;
import server.StubServer;

public class ImageDetailActivityTest extends AppTestCase {

    private static final String OWNER = "13800000011";
    private static final String FRIEND = "13800000012";

    /**
     * EventBus subscriber that records each DeleteImageEvent it receives; tests register one on
     * the default bus and count got to see that exactly one event was posted.
     */
    public static class Events {
        public final List<Object> got = new ArrayList<>();

        /**
         * greenrobot EventBus finds handlers by the onEvent name and parameter type, so this name
         * and signature must stay as they are.
         */
        public void onEvent(DeleteImageEvent event) {
            got.add(event);
        }
    }

    /** The owner's album 1 holds a new upload; the owner has entered the app. */
    private String ownUpload(boolean video) throws Exception {
        // The owner adds album 1 and uploads into it before UserInfo is fetched, so the app starts
        // with the upload already present.
        signIn(OWNER);
        api("AlbumServlet.do", "addAlbum");
        String image = video ? uploadVideo() : upload("1", new byte[] {1, 2, 3});
        enterApp(api("UserInfoServlet.do", "UserInfo"));
        return image;
    }

    /** The UserInfo reply stored as the album list stores it, read by a new start of the app. */
    static void enterApp(JSONObject userInfo) {
        Context app = RuntimeEnvironment.getApplication();
        // The reply is stored before onCreate runs again, so the rerun finds it in preferences.
        SharedPreferencesUtils.getInstance(app).storeUserInfo(userInfo.toString());
        ((MiTuApplication) app).onCreate();
    }

    /** Opened as the own album's grid opens it. */
    static ImageDetailActivity open(String image, String mimeType, String uploader) throws Exception {
        // The url extra is what the viewer and the video player receive; the follower test omits
        // phone, url and OWER together.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class)
                .putExtra("image_info_phone", uploader).putExtra("image_info_key", image)
                .putExtra("image_info_url", "http://images.example/" + image)
                .putExtra("image_info_mime_type", mimeType).putExtra("OWER", true);
        return loaded(Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get());
    }

    private static ImageDetailActivity loaded(ImageDetailActivity detail) throws Exception {
        // Loading counts as done once the comment count has text or the activity has finished; the
        // detail of a deleted key ends by finishing.
        idleUntil(() -> detail.isFinishing() || text(detail, R.id.image_detail_comment_number).length() > 0);
        return detail;
    }

    static String text(ImageDetailActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    static void click(ImageDetailActivity detail, int id) {
        detail.findViewById(id).performClick();
    }

    /**
     * Types the comment and taps post; an empty string exercises the local refusal.
     */
    private static void comment(ImageDetailActivity detail, String content) {
        ((EditText) detail.findViewById(R.id.image_detail_comment_edit)).setText(content);
        click(detail, R.id.image_detail_comment_post_button);
    }

    @Test
    public void showsTheImageAndItsCommentsTakesCommentsAndLikesAndOpensTheViewer() throws Exception {
        String image = ownUpload(false);
        api("ImageServlet.do", "discussImage", "key", image, "content", "第一条");
        ImageDetailActivity detail = open(image, "image", OWNER);

        // A caption-less image shows the placeholder that invites editing, the owner appears as 我,
        // and the time must be formatted to the minute.
        assertEquals("这个照片没有备注信息, 点击进行编辑", text(detail, R.id.image_detail_content));
        assertEquals("我", text(detail, R.id.image_detail_header_nickname));
        assertTrue(text(detail, R.id.image_detail_header_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("0", text(detail, R.id.image_detail_like_number));
        assertEquals("1", text(detail, R.id.image_detail_comment_number));
        ListView comments = (ListView) detail.findViewById(R.id.image_detail_comment_list);
        assertEquals(1, comments.getAdapter().getCount());
        TextView source = (TextView) ((ViewGroup) detail.findViewById(R.id.image_from_gallery_container)).getChildAt(0);
        // The first child of the source container names album 1, and the exact string is asserted,
        // padding spaces included.
        assertEquals(" 新相册 (点击可设置) ", source.getText().toString());

        comment(detail, "好看");
        // A post raises the counter and the list to two entries and empties the input.
        idleUntil(() -> text(detail, R.id.image_detail_comment_number).equals("2"));
        assertEquals(2, comments.getAdapter().getCount());
        assertEquals("", text(detail, R.id.image_detail_comment_edit));

        click(detail, R.id.image_detail_like_number);
        idleUntil(() -> text(detail, R.id.image_detail_like_number).equals("1"));
        // A second like of the same image is refused: the toast appears and the count stays at 1.
        click(detail, R.id.image_detail_like_number);
        idleUntil(() -> "没点赞成功哦，再赞一个吧".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1", text(detail, R.id.image_detail_like_number));

        // A third comment is added outside the screen, so only a refresh can bring the count to 3.
        api("ImageServlet.do", "discussImage", "key", image, "content", "第三条");
        PullToRefreshScrollView pull = (PullToRefreshScrollView) detail.findViewById(R.id.image_detail_ptr);
        // Touch sequence for pull-to-refresh at x 10: down at y 10, two small moves to 40 and 42,
        // then a long pull to 1500 and release there, a drag of 1490 pixels in all.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 40},
                {MotionEvent.ACTION_MOVE, 42}, {MotionEvent.ACTION_MOVE, 1500}, {MotionEvent.ACTION_UP, 1500}}) {
            // Each event has down time, event time and meta state 0; only the action and y change.
            pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], 10, touch[1], 0));
        }
        idleUntil(() -> text(detail, R.id.image_detail_comment_number).equals("3"));
        // Once the refreshed count shows 3, the refreshing state must have ended.
        assertFalse(pull.isRefreshing());

        // Tapping the header image starts the viewer with the same url that came in through
        // image_info_url.
        click(detail, R.id.image_detail_header_image);
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("http://images.example/" + image, viewer.getStringExtra("BUCKET_URL"));
    }

    @Test
    public void anEmptyCommentIsNotSentAndClosedCommentsAreRefusedUntilOpened() throws Exception {
        String image = ownUpload(false);
        ImageDetailActivity detail = open(image, "image", OWNER);

        // An empty comment is refused locally with a toast.
        comment(detail, "");
        assertEquals("还没写评论呢...", ShadowToast.getTextOfLatestToast());

        // The toggle's label flips once the close request has been answered; while comments are
        // closed, the server refuses the comment and commentSum stays 0.
        click(detail, R.id.image_detail_header_close_comment);
        idleUntil(() -> text(detail, R.id.image_detail_header_close_comment).equals("开启评论"));
        comment(detail, "晚了");
        idleUntil(() -> "评论失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, api("ImageServlet.do", "getImageInfo", "key", image).getJSONObject("data").getInt("commentSum"));

        // Reopening restores the label, and a comment then goes through.
        click(detail, R.id.image_detail_header_close_comment);
        idleUntil(() -> text(detail, R.id.image_detail_header_close_comment).equals("关闭评论"));
        comment(detail, "现在可以");
        idleUntil(() -> text(detail, R.id.image_detail_comment_number).equals("1"));
    }

    @Test
    public void aFailedDeleteEndsTheWaitADeleteClosesAndPostsTheEventAndTheDeletedKeyThenCloses() throws Exception {
        String image = ownUpload(false);
        Events events = new Events();
        EventBus.getDefault().register(events);
        ImageDetailActivity detail = open(image, "image", OWNER);
        // The latest dialog right after open is the load progress dialog; the same dialog object
        // is shown again while the delete waits.
        Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> !progress.isShowing()); // the image has loaded

        // With the server out of service, the delete fails: the dialog must show during the
        // request and close afterwards while the detail stays open.
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        click(detail, R.id.image_detail_header_delete_image);
        assertTrue(progress.isShowing());
        idleUntil(() -> !progress.isShowing());
        assertFalse(detail.isFinishing());
        // Cleared so that the second delete reaches the server.
        System.clearProperty(StubServer.OUT_OF_SERVICE);

        click(detail, R.id.image_detail_header_delete_image);
        idleUntil(detail::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Exactly one DeleteImageEvent is posted, and getImageInfo for the key then returns status
        // 0.
        assertEquals(1, events.got.size());
        assertEquals(0, api("ImageServlet.do", "getImageInfo", "key", image).getInt("status"));

        // A detail opened on the deleted key finishes by itself, which is one of the two cases
        // that loaded waits for.
        assertTrue(open(image, "image", OWNER).isFinishing());
    }

    @Test
    public void aTapOnTheCaptionBeforeTheDetailCameOpensNothing() throws Exception {
        String image = ownUpload(false);
        // With the server out of service the detail gets no image info, so a caption tap must
        // start nothing; this intent also carries no url.
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class)
                .putExtra("image_info_phone", OWNER).putExtra("image_info_key", image)
                .putExtra("image_info_mime_type", "image").putExtra("OWER", true);
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        click(detail, R.id.image_detail_content);
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aFollowedImageFromRecentFollowsShowsNoOperationsAndNoSourceAlbums() throws Exception {
        // The owner recommends album 1 to the friend, uploads into it and captions it; then the
        // friend signs in and starts the app.
        register(FRIEND);
        signIn(OWNER);
        api("AlbumServlet.do", "addAlbum");
        api("AlbumServlet.do", "recommendAlbum", "seqNo", "1", "to", FRIEND);
        String image = upload("1", new byte[] {1, 2, 3});
        api("ImageServlet.do", "setContentImage", "key", image, "content", "海边");
        signIn(FRIEND);
        enterApp(api("UserInfoServlet.do", "UserInfo"));

        // Opened without phone, url or OWER: the caption shows but is not clickable, operations
        // are gone, and the source container is absent from the layout.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageDetailActivity.class)
                .putExtra("image_info_key", image).putExtra("image_info_mime_type", "image");
        ImageDetailActivity detail = loaded(Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get());
        assertEquals("海边", text(detail, R.id.image_detail_content));
        assertEquals(View.GONE, detail.findViewById(R.id.operation).getVisibility());
        assertNull(detail.findViewById(R.id.image_from_gallery_container));
        assertFalse(detail.findViewById(R.id.image_detail_content).isClickable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // an .mp4 is no image, so the thumbnail fails to load as on a device
    public void aVideoPlaysThroughTheCacheWhichReportsProgressAndServesTheCachedFileOnceComplete() throws Exception {
        // Every source reports a 1000 ms duration and a 60000 ms preparation delay, so preparing
        // completes only once the looper is advanced past 60 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 60000));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Captures each created player's shadow so that the data source can be read before and
        // after playback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String video = ownUpload(true);
        String url = "http://images.example/" + video;
        // Path where the video cache keeps the file for this url; it exists only once the download
        // is complete.
        File cached = FileUtils.getCacheFile(RuntimeEnvironment.getApplication(), url);

        ImageDetailActivity detail = open(video, "video", OWNER);
        // The first player is given the remote url itself, while the cache reports the download on
        // the number progress bar until it reaches 100 and the file exists.
        assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
        NumberProgressBar bar = (NumberProgressBar) detail.findViewById(R.id.numberbar);
        idleUntil(() -> cached.exists() && bar.getProgress() == 100);

        // 60500 ms passes the 60000 ms preparation delay, after which the surface view must have
        // been given a height.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60500)); // prepared and playing
        assertTrue(detail.findViewById(R.id.image_detail_video_surface_view).getHeight() > 0);
        // Two more seconds run past the 1000 ms duration, after which the play button is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.image_detail_video_play_view).getVisibility());
        click(detail, R.id.image_detail_video_play_view);
        // The replay uses the cached file's uri instead of the remote url.
        assertEquals(DataSource.toDataSource(Uri.fromFile(cached).toString()), players.get(0).getDataSource());
    }

    /** A video of 300000 bytes uploaded by the current user into album 1 through GetVideoToken and Qiniu. */
    private String uploadVideo() throws Exception {
        // The token request carries the key and a creation time; the reply's data holds the upload
        // token and the file key.
        JSONObject token = api("GetVideoToken", "GetVideoToken", "key", key, "creat_time", "2016:03:01 12:30:00")
                .getJSONObject("data");
        StringBuilder form = new StringBuilder();
        // Name and value pairs for the multipart form. The file part's name closes its quote early
        // to add a filename, and its value is 300000 NUL characters, which UTF-8 encodes as 300000
        // bytes.
        String[] fields = {"token", token.getString("token"), "key", token.getString("key"),
                "x:phone", phone, "x:seqNo", "1", "x:type", "video", "file\"; filename=\"v.mp4", new String(new char[300000])};
        // Each pair becomes one part opened by the boundary b, and the body is closed with the
        // final boundary.
        for (int i = 0; i < fields.length; i += 2) {
            form.append("--b\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://up.qiniu.com/").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        connection.getOutputStream().write((form + "--b--\r\n").getBytes(StandardCharsets.UTF_8));
        // Reading the reply completes the request; the key from the token becomes the video's key.
        read(connection.getInputStream());
        return token.getString("key");
    }
}
