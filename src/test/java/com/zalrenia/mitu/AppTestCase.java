package com.zalrenia.mitu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.http.RestAPI;
import com.zalrenia.mitu.utils.MD5Utils;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;
import server.StubServer;

/**
 * Base of the app's tests: the in-process stand-in server, process-wide app state as a fresh
 * process has it, and a signed client for setting up data through the server's own requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected String phone;
    protected String key;

    @Before
    public void freshProcess() throws Exception {
        StubServer.start();
        StubServer.reset();
        setStatic(SharedPreferencesUtils.class, "mInstance", null);
        setStatic(UserInfoConfig.class, "mInstance", null);
        setStatic(RestAPI.class, "usePrimaryBaseUrl", true);
        setStatic(EventBus.class, "defaultInstance", null);
        MiTuApplication.friendName.clear();
        System.clearProperty(StubServer.OUT_OF_SERVICE);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Registers a user at the stand-in's sign-in and makes it the current user of the test. */
    protected String register(String userPhone) throws Exception {
        JSONObject reply = post("https://primary.example/AuthPhone", "phone=" + userPhone);
        phone = userPhone;
        key = reply.getJSONObject("data").getString("key");
        return key;
    }

    /** Signs in as the app's LoginActivity leaves it: phone and key stored. */
    protected void signIn(String userPhone) throws Exception {
        register(userPhone);
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(RuntimeEnvironment.getApplication());
        prefs.storeUserPhoneNumber(phone);
        prefs.storeUserKey(key);
    }

    /** A request signed as the app signs it, by the current user. */
    protected JSONObject api(String servlet, String type, String... pairs) throws Exception {
        long time = System.currentTimeMillis();
        StringBuilder form = new StringBuilder("phone=" + phone + "&time=" + time + "&type=" + type);
        for (int i = 0; i < pairs.length; i += 2) {
            form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        String authorization = MD5Utils.getMD5String(type + phone + time + key);
        return post("https://primary.example/" + servlet, form.toString(), "Authorization", authorization);
    }

    /** Uploads an image as the current user into the albums "a,b", through a token and Qiniu's form upload. */
    protected String upload(String seqNos, byte[] bytes) throws Exception {
        JSONObject token = api("GetUpToken", "GetUpToken", "key", key).getJSONObject("data");
        String boundary = "----stub" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] fields = {"token", token.getString("token"), "key", token.getString("key"),
                "x:phone", phone, "x:seqNo", seqNos, "x:type", "image"};
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(bytes);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://up.qiniu.com/").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            body.writeTo(out);
        }
        read(connection.getInputStream());
        return token.getString("key");
    }

    protected static JSONObject post(String url, String form, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8));
    }

    protected static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    /** Runs the main looper for one more second, for replies that must change nothing. */
    protected static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 1000;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Runs the main looper, its clock moving 50 ms a step, until the condition holds: for work
     * the app posts with a delay.
     */
    protected static void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds (replies arrive from other threads). */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
