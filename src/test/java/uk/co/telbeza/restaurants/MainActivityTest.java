/*
 * Robolectric tests of MainActivity's start. One checks that the launch registers the KioskLock
 * plugin and lets WebView media play without a user gesture. It also checks that five
 * high-importance order channels are created, sharing one vibration pattern but each with its own
 * sound. Another creates one of those channels before the launch and checks that its name,
 * importance and sound are kept. installWebView runs before each test here and is also used by
 * KioskLockPluginTest.
 */
package uk.co.telbeza.restaurants;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: Android launches MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Robolectric has no WebView provider: the device's is set. */
    static void installWebView() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    @Before
    public void setUp() {
        installWebView();
    }

    @Test
    public void startRegistersKioskLockAndCreatesTheFiveOrderChannels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getBridge().getPlugin("KioskLock"));
        // False means the page can start media playback without a user gesture.
        assertFalse(activity.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Exactly five, so an extra or missing channel fails here before the per-channel checks.
        assertEquals(5, nm.getNotificationChannels().size());
        // Each row holds the channel id, its shown name and the raw resource name of its sound;
        // null stands for the device's default notification sound.
        String[][] channels = {
            { "orders", "New orders: chime", "order_chime" },
            { "orders_bell", "New orders: bell", "order_bell" },
            { "orders_alarm", "New orders: alarm", "order_alarm" },
            { "orders_ding", "New orders: ding", "order_ding" },
            { "orders_default", "New orders: phone sound", null },
        };
        for (String[] expected : channels) {
            NotificationChannel channel = nm.getNotificationChannel(expected[0]);
            assertEquals(expected[1], channel.getName());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
            // Android reads this as a 0 ms delay, then three 300 ms vibrations separated by 150 ms
            // pauses.
            assertArrayEquals(new long[] { 0, 300, 150, 300, 150, 300 }, channel.getVibrationPattern());
            // The expected URI uses the raw resource's integer id, looked up by name, rather than
            // the name itself.
            Uri sound = expected[2] == null ? Settings.System.DEFAULT_NOTIFICATION_URI
                : Uri.parse("android.resource://uk.co.telbeza.restaurants/"
                    + activity.getResources().getIdentifier(expected[2], "raw", activity.getPackageName()));
            assertEquals(sound, channel.getSound());
        }
    }

    @Test
    public void aChannelMadeBeforeTheLaunchIsLeftAsItIs() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Made before any activity exists, with low importance and no sound, values unlike those
        // the launch gives this id.
        NotificationChannel old = new NotificationChannel("orders_bell", "Bell", NotificationManager.IMPORTANCE_LOW);
        old.setSound(null, null);
        nm.createNotificationChannel(old);

        Robolectric.buildActivity(MainActivity.class).setup();

        NotificationChannel kept = nm.getNotificationChannel("orders_bell");
        // The name, importance and silence all stay as first made, so the launch did not replace
        // this channel.
        assertEquals("Bell", kept.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, kept.getImportance());
        assertNull(kept.getSound());
    }
}
