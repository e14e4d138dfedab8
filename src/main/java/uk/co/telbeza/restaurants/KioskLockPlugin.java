/*
 * Pins the app with Android lock task mode and hides or restores the system bars when the web
 * layer asks. lock and unlock both switch to the UI thread, where they change the window's insets
 * and the task's lock state. status reads the lock state on whichever thread calls it. isLocked is
 * the shared check that turns the pin step of lock and unlock into a no-op when the state already
 * matches. setBarsVisible handles the bars in both directions.
 */
package uk.co.telbeza.restaurants;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Capacitor plugin exposed to the web app as <code>KioskLock</code>.
 *
 * It uses Android's lock task mode (screen pinning) to keep the app in the foreground and hides
 * the system bars while locked.
 *
 * Methods:
 *   - lock():   pin the screen (no effect if it's already pinned).
 *   - unlock(): release the pin.
 *   - status(): resolves {@code { locked: boolean }}, true while the screen is pinned.
 */
@CapacitorPlugin(name = "KioskLock")
public class KioskLockPlugin extends Plugin {

    @PluginMethod
    public void lock(PluginCall call) {
        final Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {
                // The bars are hidden before pinning, so if startLockTask throws, the bars stay
                // hidden while the call is rejected.
                setBarsVisible(activity, false);
                if (!isLocked(activity)) {
                    activity.startLockTask();
                }
                call.resolve();
            } catch (Exception e) {
                // Any failure here, including one from hiding the bars, rejects with the exception
                // message, and nothing already done is undone.
                call.reject("Could not pin the app: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void unlock(PluginCall call) {
        final Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {
                if (isLocked(activity)) {
                    activity.stopLockTask();
                }
            } catch (Exception ignored) {
                // Failing to leave lock task mode is ignored; the bars are restored regardless.
            }
            // This runs after the try block, so the bars come back and the call resolves even when
            // stopLockTask fails; unlock never rejects.
            setBarsVisible(activity, true);
            call.resolve();
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("locked", isLocked(getActivity()));
        call.resolve(result);
    }

    private static boolean isLocked(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Any state other than NONE, whether pinned or fully locked, counts as locked; a missing
        // ActivityManager reads as unlocked.
        return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * Hide or show the status and navigation bars. While hidden, a swipe from the screen edge
     * reveals them transiently until {@link #unlock} brings them back.
     */
    private static void setBarsVisible(Activity activity, boolean visible) {
        Window window = activity.getWindow();
        // The controller is fetched fresh from the window's decor view on every call, and nothing
        // is cached between lock and unlock.
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (visible) {
            controller.show(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        }
    }
}
