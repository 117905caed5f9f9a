/*
 * Stand-in for the OneSignal push SDK: the push service, and the Firebase messaging that the
 * served SDK needs, cannot be had here. It keeps the app id it was started with, asks for the
 * notification permission in the app's current activity, and hands each tapped notification that
 * the push side delivers (deliverClick) to the click listeners that the app registered.
 */
package com.onesignal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OneSignal {

    private static Context appContext;
    private static String appId;
    private static final Notifications notifications = new Notifications();

    private OneSignal() {
    }

    /** Starts the SDK for this app; a new process (a new Application) starts with no listeners. */
    public static void initWithContext(Context context, String appId) {
        Context app = context.getApplicationContext();
        if (app != appContext) {
            notifications.listeners.clear();
            notifications.current = null;
            ((Application) app).registerActivityLifecycleCallbacks(notifications);
            appContext = app;
        }
        OneSignal.appId = appId;
    }

    /** The app id given to initWithContext, or null before it. */
    public static String getAppId() {
        return appId;
    }

    public static Notifications getNotifications() {
        return notifications;
    }

    public interface ClickListener {
        void onClick(ClickEvent event);
    }

    public static final class Notification {
        private final String launchUrl;
        private final JSONObject additionalData;

        Notification(String launchUrl, JSONObject additionalData) {
            this.launchUrl = launchUrl;
            this.additionalData = additionalData;
        }

        public String getLaunchURL() {
            return launchUrl;
        }

        public JSONObject getAdditionalData() {
            return additionalData;
        }
    }

    public static final class ClickEvent {
        private final Notification notification;

        ClickEvent(Notification notification) {
            this.notification = notification;
        }

        public Notification getNotification() {
            return notification;
        }
    }

    public static final class Notifications implements Application.ActivityLifecycleCallbacks {
        private final List<ClickListener> listeners = new CopyOnWriteArrayList<>();
        private Activity current;

        public void addClickListener(ClickListener listener) {
            listeners.add(listener);
        }

        /**
         * Asks for POST_NOTIFICATIONS in the current activity unless it is granted already.
         * fallbackToSettings is not used: this stand-in keeps no record of earlier denials.
         */
        public void requestPermission(boolean fallbackToSettings, Continue<Boolean> next) {
            if (Build.VERSION.SDK_INT < 33 || current == null || appContext.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
                return;
            current.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
        }

        /** The push side: a notification with this launch URL and data (either may be null) was tapped. */
        public void deliverClick(String launchUrl, JSONObject additionalData) {
            ClickEvent event = new ClickEvent(new Notification(launchUrl, additionalData));
            for (ClickListener listener : listeners)
                listener.onClick(event);
        }

        @Override public void onActivityCreated(Activity activity, Bundle state) { current = activity; }
        @Override public void onActivityStarted(Activity activity) { }
        @Override public void onActivityResumed(Activity activity) { current = activity; }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void onActivityStopped(Activity activity) { }
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
        @Override public void onActivityDestroyed(Activity activity) {
            if (current == activity)
                current = null;
        }
    }
}
