/*
 * Robolectric tests of the splash screen's timer and taps. Without a stored user, a delay of about
 * three seconds opens the login screen; pausing holds the switch back until the screen resumes.
 * With a stored user, the record button opens the recorder and the logo opens the main screen, and
 * a tap stops the timer.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.MiTuApplication;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.data.UserInfoConfig;
import com.zalrenia.mitu.recorder.MiTuRecorderActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends AppTestCase {

    private String nextActivity(SplashActivity splash) {
        // getNextStartedActivity takes the intent off the queue, so a second call returns null
        // unless something new was started.
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void withoutUserKeyTheTimerOpensLoginAndBackDoesNotClose() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        // Back returns false here and does not finish the splash.
        assertFalse(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        // Nothing is started after 2900 ms, but login is started once 3100 ms have passed, so the
        // delay falls between those two values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LoginActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingAndComingBackWithinTheWaitOpensTheNextScreenOnceAndNotWhileAway() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        controller.pause();
        // The 2500 ms pause goes past the first three seconds, yet nothing is started while the
        // screen is away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(shadowOf(splash).getNextStartedActivity());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(LoginActivity.class.getName(), nextActivity(splash));
        // Only one login start is queued after resuming.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void startWithStoredUserAsksFriendsAndOpensMain() throws Exception {
        signIn("13800000001");
        register("13800000002");
        ((MiTuApplication) RuntimeEnvironment.getApplication()).onCreate();
        idleUntil(() -> UserInfoConfig.getInstance().getMituF().contains("13800000002"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The record button opens the recorder and the logo opens the main screen; each start is
        // read off the queue in turn.
        splash.findViewById(R.id.record).performClick();
        assertEquals(MiTuRecorderActivity.class.getName(), nextActivity(splash));
        splash.findViewById(R.id.logo).performClick();
        assertEquals(MainActivity.class.getName(), nextActivity(splash));
        // the tap cancelled the timer
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four more seconds pass with no further start.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
