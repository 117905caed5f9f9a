package com.obvivio.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void noUpdate() {
        UpdateServer.serve(404, "");
    }

    @Test
    public void startsPushAndLoadsHome() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals(App.ONESIGNAL_APP_ID, OneSignal.getAppId());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://jobportal.example/", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" ObviVioApp/1.0"));
        assertEquals(View.GONE, activity.findViewById(R.id.offline).getVisibility());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        View splash = activity.findViewById(R.id.splash);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, splash.getVisibility());

        // App's click listener is held: a tap brings MainActivity forward.
        OneSignal.getNotifications().deliverClick("https://jobportal.example/post/1", null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }
}
