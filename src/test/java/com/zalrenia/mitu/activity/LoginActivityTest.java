/*
 * Drives the sign-in screen by typing a phone number and tapping the button. On success it checks
 * that the main screen is started and that the phone, session cookie and key are stored in shared
 * preferences. For each refusal it checks the toast, that the screen stays open and that nothing
 * is stored.
 */
package com.zalrenia.mitu.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zalrenia.mitu.AppTestCase;
import com.zalrenia.mitu.R;
import com.zalrenia.mitu.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class LoginActivityTest extends AppTestCase {

    /** Opens the sign-in screen as the splash does, types the phone and taps the button. */
    private LoginActivity signInWith(String typed) {
        // Built with an explicit intent and taken through full setup, as a normal launch would be.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText(typed);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    @Test
    public void signInStoresTheIssuedKeyAndOpensMain() throws Exception {
        LoginActivity login = signInWith("13800000001");
        idleUntil(login::isFinishing);
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(login);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13800000001", prefs.restoreUserPhoneNumber());
        // The session id is stored as a whole cookie pair starting with JSESSIONID=.
        assertTrue(prefs.restoreUserSessionId().startsWith("JSESSIONID="));
        // register for the number that just signed in is expected to return the same key that was
        // stored.
        assertEquals(register("13800000001"), prefs.restoreUserKey());
    }

    @Test
    public void refusalsShowTheirMessageAndStoreNothing() throws Exception {
        // An empty number is refused before any request is made.
        LoginActivity login = signInWith("");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // Sleeping and then draining the looper gives a late reply time to arrive; the count
        // staying at 1 shows that nothing was sent.
        Thread.sleep(300);
        idleUntil(() -> true);
        assertEquals(1, ShadowToast.shownToastCount()); // nothing was sent, so no reply came

        ((EditText) login.findViewById(R.id.login_phone)).setText("1380000");
        login.findViewById(R.id.login_button).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());

        // With the stub server out of service, a valid-length number gets the network toast.
        System.setProperty(StubServer.OUT_OF_SERVICE, "1");
        login.findViewById(R.id.login_button).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("网络异常，请稍后再试", ShadowToast.getTextOfLatestToast());

        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        SharedPreferencesUtils prefs = SharedPreferencesUtils.getInstance(login);
        // The three stored values concatenate to the empty string only if each of them is empty.
        assertEquals("", prefs.restoreUserPhoneNumber() + prefs.restoreUserKey() + prefs.restoreUserSessionId());
    }
}
