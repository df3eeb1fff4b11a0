/*
 * Drives the app lock end to end through a real MainActivity under Robolectric. Each test sets
 * whether the phone has a screen lock and what "lock_on" holds, starts the activity, answers the
 * biometric prompt through its shadow, then checks the stored setting, the WebView's visibility,
 * the cover dialog and the JSON last handed to the page. The main looper is idled after each step
 * because the bridge posts lock changes with runOnUiThread and the prompt answers by callback.
 * After each test, close makes a finishing stop, so the next test starts cold.
 */
package lk.myniaga.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.Dialog;
import android.app.IActivityClientController;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Jobs 2 to 6: the app lock, driven through MainActivity with the platform's answers.
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * The activity of the current test; it stays null in a test that never starts one, which close
     * allows for.
     */
    private ActivityController<MainActivity> c;

    /**
     * The preferences that hold "lock_on" and "push_token"; PushTest reads them too. Tests write
     * them with commit so the value is stored before the activity reads it.
     */
    static SharedPreferences shell() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shell", Context.MODE_PRIVATE);
    }

    /**
     * Sets whether the keyguard reports a secure screen lock, which the tests expect to reach the
     * page as phoneHasLock.
     */
    static void phoneLock(boolean secure) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class))
                .setIsDeviceSecure(secure);
    }

    /**
     * Runs the main-thread work posted so far, such as a lock change from the bridge or a prompt's
     * answer, so that assertions see its effects.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup runs create, start and resume; the idle after it lets the lock's first posted work,
     * such as showing the cover or the prompt, finish before the test looks.
     */
    private MainActivity start() {
        c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c.get();
    }

    @After
    public void close() {
        MainActivityTest.close(c);
    }

    private WebView web() {
        return MainActivityTest.web(c.get());
    }

    /**
     * The last script run in the WebView, which is tell's window.onApp call carrying the JSON
     * state.
     */
    private String told() {
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    private MainActivity.Bridge page() {
        return MainActivityTest.page(c.get());
    }

    /**
     * A cancel leaves the setting off and tells the page lockOn false, so its switch falls back. A
     * yes then stores it on, tells lockOn true with phoneHasLock true, and leaves the page
     * visible.
     */
    @Test
    public void settingTurnsOnWithYesAndStaysWithNo() {
        phoneLock(true);
        start();
        page().set(true);
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
        idle();
        assertFalse(shell().getBoolean("lock_on", false));
        assertTrue(told(), told().contains("\"lockOn\":false"));

        page().set(true);
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(shell().getBoolean("lock_on", false));
        assertTrue(page().lockOn());
        assertTrue(told(), told().contains("\"lockOn\":true,\"phoneHasLock\":true"));
        assertEquals(View.VISIBLE, web().getVisibility());
    }

    @Test
    public void withoutPhoneLockSettingStaysAndPageIsTold() {
        // With no screen lock, no prompt is shown, the setting stays off, and the page is still
        // told, so its switch returns to off.
        phoneLock(false);
        start();
        page().set(true);
        idle();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(shell().getBoolean("lock_on", false));
        assertTrue(told(), told().contains("\"lockOn\":false,\"phoneHasLock\":false"));
    }

    /**
     * On a cold start, a stored lock_on and a secure phone give a cover dialog, a hidden page and
     * a prompt. A cancel keeps both the cover and the hidden page. Back on the cover sends the
     * task to the back. The Unlock button asks again, and only a yes removes the cover.
     */
    @Test
    public void coldStartWithLockOnShowsCoverUntilYes() {
        phoneLock(true);
        shell().edit().putBoolean("lock_on", true).commit();
        MainActivity a = start();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The cover is the most recent dialog shown.
        Dialog cover = shown.get(shown.size() - 1);
        assertTrue(cover.isShowing());
        assertEquals(View.INVISIBLE, web().getVisibility());
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());

        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no");
        idle();
        assertTrue(cover.isShowing());
        assertEquals(View.INVISIBLE, web().getVisibility());

        ((ComponentDialog) cover).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());

        // The button, not the hint above it that also holds the word.
        ArrayList<View> found = new ArrayList<>();
        cover.getWindow().getDecorView().findViewsWithText(found, "Unlock", View.FIND_VIEWS_WITH_TEXT);
        // Keeps only views whose whole text is "Unlock", dropping the hint whose longer text
        // merely contains the word.
        found.removeIf(v -> !((TextView) v).getText().toString().equals("Unlock"));
        assertTrue(found.get(0).performClick());
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // A second of looper time passes before the cover is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(cover.isShowing());
        assertEquals(View.VISIBLE, web().getVisibility());
    }

    /**
     * Shared start: a secure phone, the setting on, a cold start answered yes, and the page
     * visible.
     */
    private void unlockedWithLockOn() {
        phoneLock(true);
        shell().edit().putBoolean("lock_on", true).commit();
        start();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(View.VISIBLE, web().getVisibility());
    }

    /**
     * The window is 60 seconds. A restart 59 seconds after stop keeps the page shown. A later stop
     * followed by 60 seconds hides it and prompts again.
     */
    @Test
    public void startAMinuteAfterStopRelocks() {
        unlockedWithLockOn();
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        c.restart().resume();
        idle();
        assertEquals(View.VISIBLE, web().getVisibility());
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        c.restart().resume();
        idle();
        assertEquals(View.INVISIBLE, web().getVisibility());
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    /**
     * Recreating the activity, as on a rotation, keeps it unlocked. A finish followed by a fresh
     * start counts as a new launch and hides the page.
     */
    @Test
    public void recreationStaysOpenButFinishingRelocks() {
        unlockedWithLockOn();
        c.recreate();
        idle();
        assertEquals(View.VISIBLE, web().getVisibility());

        c.get().finish();
        c.pause().stop().destroy();
        start();
        assertEquals(View.INVISIBLE, web().getVisibility());
    }

    /**
     * With lock_on stored but the screen lock gone, starting signs out. The setting turns off, the
     * push token becomes empty, the cookie is removed, and the site is reloaded with the page
     * shown, as signOutWeb does.
     */
    @Test
    public void phoneLockRemovedSignsOutAndTurnsLockOff() {
        phoneLock(false);
        shell().edit().putBoolean("lock_on", true).putString("push_token", "t1").commit();
        CookieManager.getInstance().setCookie("https://myniaga.lk/", "session=1");
        start();
        assertFalse(shell().getBoolean("lock_on", true));
        assertEquals("", Push.token(c.get()));
        assertNull(CookieManager.getInstance().getCookie("https://myniaga.lk/"));
        assertEquals(View.VISIBLE, web().getVisibility());
        assertEquals("https://myniaga.lk/", shadowOf(web()).getLastLoadedUrl());
    }

    /**
     * The recents preview should be off while the lock is on and back on once the page turns it
     * off and the prompt gets a yes.
     */
    @Test
    public void recentsScreenshotFollowsTheSetting() throws Exception {
        // The platform's activity service, watched for the calls that set the recents preview.
        List<Boolean> recents = new ArrayList<>();
        Object service = ReflectionHelpers.callStaticMethod(ActivityClient.class, "getActivityClientController");
        // Swaps in a proxy that records each flag passed to setRecentsScreenshotEnabled and
        // forwards every call to the real controller; the finally block puts the real one back for
        // later tests.
        IActivityClientController known = ActivityClient.setActivityClientController((IActivityClientController)
                Proxy.newProxyInstance(IActivityClientController.class.getClassLoader(),
                        new Class<?>[] {IActivityClientController.class}, (proxy, m, args) -> {
                            if (m.getName().equals("setRecentsScreenshotEnabled")) recents.add((Boolean) args[1]);
                            return m.invoke(service, args);
                        }));
        try {
            unlockedWithLockOn();
            assertEquals(List.of(false), recents);
            page().set(false);
            idle();
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            idle();
            assertEquals(List.of(false, true), recents);
        } finally {
            ActivityClient.setActivityClientController(known);
        }
    }
}
