/*
 * Initializes OneSignal when the process starts. When a notification is tapped, it puts the
 * notification's target URL in the shared static pendingUrl and brings MainActivity forward, which
 * reads and clears that field in onResume or onNewIntent.
 */
package com.obvivio.app;

import android.app.Application;
import android.content.Intent;

import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Sets up OneSignal push notifications and remembers where a tapped
 * notification should lead.
 */
public class App extends Application {

    // ★ YOUR OneSignal App ID.
    public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    // A URL opened from a tapped notification, waiting for MainActivity to load.
    // MainActivity reads and clears this on start/resume.
    public static volatile String pendingUrl;

    @Override
    public void onCreate() {
        super.onCreate();

        OneSignal.initWithContext(this, ONESIGNAL_APP_ID);

        // Remember where a tapped notification should send the user.
        OneSignal.getNotifications().addClickListener(event -> {
            String url = event.getNotification().getLaunchURL();
            // The launch URL wins. Only when it is null or empty is the "url" key of the
            // additional data used, and with neither present pendingUrl becomes null, which
            // MainActivity skips.
            if (url == null || url.isEmpty()) {
                JSONObject data = event.getNotification().getAdditionalData();
                if (data != null)
                    url = data.optString("url", null);
            }
            pendingUrl = url;

            // NEW_TASK is needed when starting from an Application context; CLEAR_TOP plus
            // SINGLE_TOP delivers the tap to a running MainActivity through onNewIntent.
            Intent intent = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });
    }
}
