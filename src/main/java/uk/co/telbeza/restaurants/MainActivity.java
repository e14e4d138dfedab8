/*
 * Starts the Capacitor bridge activity with the kiosk plugin registered and lets the web view
 * start media without a tap. It also makes sure five high-importance order notification channels
 * exist, one per sound. Each channel is created only once: on later launches an existing ID is
 * skipped. Changing a channel's name, sound or vibration here therefore does not reach devices
 * that already have that channel.
 */
package uk.co.telbeza.restaurants;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native kiosk-lock plugin before the Bridge is created.
        registerPlugin(KioskLockPlugin.class);
        // super.onCreate builds the bridge, so getBridge() below can only be used after this call.
        super.onCreate(savedInstanceState);

        // Let the web app play audio without a prior user gesture.
        getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Notification channels (Android 8+). Channels are immutable once created, so each sound gets
        // its own channel.
        createOrdersChannel("orders", "New orders: chime", R.raw.order_chime);
        createOrdersChannel("orders_bell", "New orders: bell", R.raw.order_bell);
        createOrdersChannel("orders_alarm", "New orders: alarm", R.raw.order_alarm);
        createOrdersChannel("orders_ding", "New orders: ding", R.raw.order_ding);
        // No custom sound: the device's default notification sound is used.
        createOrdersChannel("orders_default", "New orders: phone sound", 0);
    }

    private void createOrdersChannel(String channelId, String channelName, int soundResId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(channelId) != null) return;
        // High importance with vibration; a custom sound is set only when a resource is given.
        NotificationChannel ch = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("A sound and a message for every new order");
        ch.enableVibration(true);
        // The pattern alternates off and on times in milliseconds: no initial delay, then three
        // 300 ms pulses separated by 150 ms pauses.
        ch.setVibrationPattern(new long[] { 0, 300, 150, 300, 150, 300 });
        if (soundResId != 0) {
            // Builds an android.resource URI from the package name and the raw resource ID; when
            // the ID is 0 this is skipped and the channel keeps the system default sound.
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + soundResId);
            ch.setSound(soundUri, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        }
        nm.createNotificationChannel(ch);
    }
}
