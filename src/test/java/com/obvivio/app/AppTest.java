/*
 * Base for the Robolectric screen tests. start() drives MainActivity through setup with an
 * optional intent and caches its controller, activity and WebView in fields that menu() and the
 * tests then use, so start() must come first. After each test every recorded activity not yet
 * destroyed is closed.
 */
package com.obvivio.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** Starts MainActivity as a phone would, and closes what a test opened. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String HOME = "https://jobportal.example/";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps every controller, including ones a later start() replaced, so the cleanup can close
     * them all.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;

    @Before
    public void noUpdate() {
        UpdateServer.serve(404, "");
    }

    // AppCompat recreates every activity still open when the night mode changes.
    @After
    public void closeActivities() {
        // Skips activities a test has already destroyed, such as one closed to test a tap with no
        // activity running.
        for (ActivityController<MainActivity> c : opened)
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
    }

    void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        opened.add(controller);
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        // Drops intents started during startup, so nextStarted() sees only what the test itself
        // triggers.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(getMainLooper()).idle();
    }

    void start() {
        start(null);
    }

    void menu(int itemId) {
        activity.findViewById(R.id.btn_menu).performClick();
        // The listener is called directly with the item found by id; the popup is never drawn or
        // tapped.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }
}
