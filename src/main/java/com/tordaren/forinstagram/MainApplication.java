/*
 * Sets up process-wide state before any screen runs. It opens the app's private preferences into a
 * static field, initializes Firebase, and on Android 8.0 and later registers the notification
 * channel used for new-story alerts.
 */
package com.tordaren.forinstagram;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.FirebaseApp;

public class MainApplication extends Application {
    /**
     * Null until onCreate runs, and static so any class can read and write the same preferences.
     */
    public static SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("forinstagram", MODE_PRIVATE);
        FirebaseApp.initializeApp(this);
        // Channels exist only from API 26; on older versions notifications need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    "New stories", NotificationManager.IMPORTANCE_DEFAULT);
            // The channel's id comes from a string resource, so notifications must be posted with
            // that same id to land in it.
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
