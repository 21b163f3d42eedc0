package notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.mivevex.androix.R;

/**
 * The app's notification channels (Android 8 and up).
 */
public class NotificationChannels {

    /**
     * The player's ongoing notification.
     */
    public static final String PLAYBACK_CHANNEL_ID = "playback";

    /**
     * Creates the channels; creating an existing one again changes nothing.
     */
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel playback = new NotificationChannel(PLAYBACK_CHANNEL_ID,
                context.getString(R.string.notification_channel_playback), NotificationManager.IMPORTANCE_LOW);
        playback.setShowBadge(false);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(playback);
        }
    }
}
