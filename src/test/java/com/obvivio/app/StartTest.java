/*
 * Checks what one plain start sets up. It expects the App class with OneSignal's id and a secure
 * window. The WebView has JavaScript, DOM storage and a tagged user agent and loads HOME. It also
 * checks the notification permission request, the timed splash and the push click listener.
 */
package com.obvivio.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.WindowManager;

import com.onesignal.OneSignal;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startsPushAndLoadsHome() {
        start();

        assertTrue(app instanceof App);
        assertEquals(App.ONESIGNAL_APP_ID, OneSignal.getAppId());
        // FLAG_SECURE keeps the window out of screenshots and screen recordings.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" ObviVioApp/1.0"));
        assertEquals(View.GONE, activity.findViewById(R.id.offline).getVisibility());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        View splash = activity.findViewById(R.id.splash);
        // The splash is still up at 1.5 s and gone by 2.1 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, splash.getVisibility());

        // App's click listener is held: a tap brings MainActivity forward.
        OneSignal.getNotifications().deliverClick(HOME + "post/1", null);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Resets the static field so a URL from this click is not left for later tests.
        App.pendingUrl = null;
    }
}
