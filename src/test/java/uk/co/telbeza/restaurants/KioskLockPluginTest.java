/*
 * Robolectric tests drive the KioskLock plugin the way the page does: they post a JSON message to
 * the WebView's androidBridge interface, idle the loopers so the plugin runs and replies, and read
 * the reply back as the last JavaScript the WebView evaluated. Each test builds a fresh
 * MainActivity in launch(). Each call gets a new callbackId, so every reply can be matched to its
 * request. Lock-task state is read from ActivityManager, and bar visibility from the decor view's
 * WindowInsetsController. ShadowPinRefused applies to one test only and makes pinning fail.
 */
package uk.co.telbeza.restaurants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.view.WindowInsets.Type;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2 to 4: the web layer calls KioskLock through the bridge's androidBridge interface. */
@RunWith(RobolectricTestRunner.class)
public class KioskLockPluginTest {
    /**
     * Mask of both system bar types; visibleBars ANDs the requested visible types with it, so 0
     * means both are hidden and BARS means both are shown.
     */
    private static final int BARS = Type.statusBars() | Type.navigationBars();
    /**
     * Part of the fromNative reply that marks a resolved call; the tests check for this substring
     * instead of parsing the JSON.
     */
    private static final String RESOLVED = "\"success\":true";

    /** The host refusing to pin the task. */
    @Implements(Activity.class)
    public static class ShadowPinRefused extends ShadowActivity {
        /**
         * startLockTask throws here, so the test sees how the plugin reports the platform's
         * SecurityException; its message reappears in the expected rejection text.
         */
        @Implementation
        protected void startLockTask() {
            throw new SecurityException("lock task not permitted");
        }
    }

    private MainActivity activity;
    private ActivityManager am;
    private int callbackId;

    @Before
    public void launch() {
        // The WebView package has to be set before setup(), because the bridge creates its WebView
        // while the activity is built.
        MainActivityTest.installWebView();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        am = activity.getSystemService(ActivityManager.class);
    }

    /** Posts the call as the page's JavaScript does; returns the JavaScript that the bridge answers with. */
    private String call(String method) {
        WebView webView = activity.getBridge().getWebView();
        // Pre-increment gives 1 on the first call of a test and 2 on the second, so the check
        // below can tell this reply from an earlier one.
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
            + id + "\",\"pluginId\":\"KioskLock\",\"methodName\":\"" + method + "\",\"options\":{}}");
        // Idling every looper and then repeating the pass lets work that one looper posts to
        // another, already idled one, run in a later round.
        for (int round = 0; round < 3; round++) {
            ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
        }
        // The bridge answers by evaluating window.Capacitor.fromNative(...) with the request's
        // callbackId; the assertion's message is the answer itself, so a failure shows what
        // arrived.
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(answer, answer.startsWith("window.Capacitor.fromNative(") && answer.contains("\"callbackId\":\"" + id + "\""));
        return answer;
    }

    private int visibleBars() {
        // IME and other inset types are masked out; with both bars requested visible this returns
        // BARS, and with both hidden it returns 0.
        return activity.getWindow().getDecorView().getWindowInsetsController().getRequestedVisibleTypes() & BARS;
    }

    private void assertBarsHidden() {
        assertEquals(0, visibleBars());
        // Hidden bars must also be set to come back only briefly on a swipe.
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.getWindow().getDecorView().getWindowInsetsController().getSystemBarsBehavior());
    }

    @Test
    public void lockPinsTheTaskAndHidesTheBars() {
        assertTrue(call("lock").contains(RESOLVED));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        assertBarsHidden();
    }

    @Test
    public void lockWhenAlreadyPinnedDoesNotPinAgainAndResolves() {
        // After lock, the state stays PINNED rather than becoming LOCKED, which shows lock did not
        // call startLockTask again; in the first test, that call is what produces LOCKED.
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        assertTrue(call("lock").contains(RESOLVED));
        assertEquals(ActivityManager.LOCK_TASK_MODE_PINNED, am.getLockTaskModeState());
    }

    @Test
    @Config(shadows = ShadowPinRefused.class)
    public void lockRejectsWhenPinningThrowsAndLeavesTheBarsHidden() {
        String answer = call("lock");
        // The rejection joins a fixed prefix with the exception's message, and the bars are still
        // hidden even though pinning failed.
        assertTrue(answer, answer.contains("\"success\":false,\"error\":{\"message\":\"Could not pin the app: lock task not permitted\""));
        assertBarsHidden();
    }

    @Test
    public void unlockReleasesThePinAndShowsTheBars() {
        // A real lock first gives unlock a pin and hidden bars to undo.
        call("lock");
        assertTrue(call("unlock").contains(RESOLVED));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        assertEquals(BARS, visibleBars());
    }

    @Test
    public void unlockWhenNotPinnedStillShowsTheBarsAndResolves() {
        call("lock");
        // Clearing the state after lock stands for a pin released elsewhere; unlock must still
        // resolve and show both bars.
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        assertTrue(call("unlock").contains(RESOLVED));
        assertEquals(BARS, visibleBars());
    }

    @Test
    public void statusAnswersWhetherTheTaskIsPinned() {
        // status reports false before any lock and true after one.
        assertTrue(call("status").contains("\"data\":{\"locked\":false}"));
        call("lock");
        assertTrue(call("status").contains("\"data\":{\"locked\":true}"));
    }
}
