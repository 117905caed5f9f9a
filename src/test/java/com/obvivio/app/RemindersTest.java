/*
 * Covers reminders end to end. On a post, menu item 1 reads the page text through
 * evaluateJavascript and looks for the last date with Reminders.findLastDate. It offers that date
 * in a picker, or today with a toast when no date is found. Confirming saves two entries in the
 * "reminders" list and sets two 9:00 alarms, and a past date is refused. Later tests cover the
 * alarm's notification and tap, rearming after boot, and push taps.
 */
package com.obvivio.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.onesignal.OneSignal;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDatePickerDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RemindersTest extends AppTest {
    private static final String POST = HOME + "post/42";
    private final SharedPreferences reminders = app.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Today at 9:00 local time shifted by whole days; for example nineAm(-3) is three days back.
     */
    private static Calendar nineAm(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, daysFromToday);
        return c;
    }

    /**
     * Counts the stored JSON entries; a missing list counts as zero.
     */
    private int saved() throws Exception {
        return new JSONArray(reminders.getString("list", "[]")).length();
    }

    @Test
    public void reminderReadsThePostAndSetsTwoAlarms() throws Exception {
        start();
        // With no post in the history, the app only toasts and opens no picker.
        menu(1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("आधी ज्या भरतीची"));
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(web).pushEntryToHistory(POST);
        menu(1);
        Calendar last = nineAm(10);
        // Locale.ROOT keeps the digits ASCII in the dd/MM/yyyy text.
        String shown = String.format(Locale.ROOT, "%02d/%02d/%d", last.get(Calendar.DAY_OF_MONTH),
                last.get(Calendar.MONTH) + 1, last.get(Calendar.YEAR));
        // The callback gets the page text JSON-quoted, as evaluateJavascript returns a string.
        shadowOf(web).getLastEvaluatedJavascriptCallback()
                .onReceiveValue(JSONObject.quote("भरती\nअर्ज करण्याची शेवटची तारीख: " + shown + "\n"));
        ShadowDatePickerDialog picker = shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog());
        assertEquals(last.get(Calendar.DAY_OF_MONTH), picker.getDayOfMonth());
        assertEquals(last.get(Calendar.MONTH), picker.getMonthOfYear());

        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // One reminder stores two entries, one for each alarm.
        assertEquals(2, saved());
        List<ScheduledAlarm> set = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, set.size());
        // The first alarm is at 9:00 the day before the date, the second at 9:00 on the date.
        assertEquals(nineAm(9).getTimeInMillis(), set.get(0).getTriggerAtMs());
        assertEquals(nineAm(10).getTimeInMillis(), set.get(1).getTriggerAtMs());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(shown));

        // A day already past: nothing saved or set.
        menu(1);
        // With no date found, the picker opens on today.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"no date here\"");
        assertEquals("शेवटची तारीख सापडली नाही. कृपया तारीख निवडा", ShadowToast.getTextOfLatestToast());
        assertEquals(nineAm(0).get(Calendar.DAY_OF_MONTH), shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getDayOfMonth());
        Calendar past = nineAm(-3);
        // Choosing three days back calls the listener directly; the app refuses the date without
        // saving or scheduling.
        shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getOnDateSetListenerCallback().onDateSet(null,
                past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
        assertEquals("ही तारीख आधीच गेली आहे", ShadowToast.getTextOfLatestToast());
        assertEquals(2, saved());
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void alarmPostsNotificationWhoseTapOpensThePostOnce() {
        Calendar day = nineAm(5);
        // Scheduling without the activity sets the same pair of alarms.
        Reminders.schedule(app, "Clerk post", POST, day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        // Firing the alarm on the date itself posts a notification on the last_date channel, with
        // the post title as its text.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(1));
        shadowOf(getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("last_date", n.getChannelId());
        assertEquals("\u26a0\ufe0f आज अर्जाची शेवटची तारीख आहे!", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Clerk post", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_notify, n.getSmallIcon().getResId());

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        start(open);
        assertEquals(POST, shadowOf(web).getLastLoadedUrl());
        web.loadUrl(HOME);
        // Pause and resume do not reload the post from the old intent, so the tap opens it once.
        controller.pause().resume();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void rebootKeepsAndResetsOnlyRemindersAhead() throws Exception {
        long ahead = nineAm(2).getTimeInMillis();
        // One entry is a day past, the other two days ahead.
        reminders.edit().putString("list", new JSONArray()
                .put(new JSONObject().put("id", 1).put("when", nineAm(-1).getTimeInMillis()).put("url", POST))
                .put(new JSONObject().put("id", 2).put("when", ahead).put("url", POST)).toString()).commit();

        // The boot broadcast is limited to this package, so the app's own receiver handles it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(getMainLooper()).idle();

        JSONArray left = new JSONArray(reminders.getString("list", "[]"));
        assertEquals(1, left.length());
        assertEquals(2, left.getJSONObject(0).getInt("id"));
        // Only the entry ahead survives, and its alarm is set again.
        assertEquals(ahead, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void pushTapOpensItsUrl() throws Exception {
        start();
        // A click starts MainActivity; handing that intent to the running activity with newIntent
        // loads the URL.
        OneSignal.getNotifications().deliverClick(HOME + "post/5", null);
        controller.newIntent(nextStarted());
        assertEquals(HOME + "post/5", shadowOf(web).getLastLoadedUrl());

        // With no launch URL, the url field of the extra data is used.
        OneSignal.getNotifications().deliverClick("", new JSONObject().put("url", HOME + "post/6"));
        controller.newIntent(nextStarted());
        assertEquals(HOME + "post/6", shadowOf(web).getLastLoadedUrl());

        // A click with neither leaves the page as it was.
        OneSignal.getNotifications().deliverClick(null, new JSONObject());
        controller.newIntent(nextStarted());
        assertEquals(HOME + "post/6", shadowOf(web).getLastLoadedUrl());

        // A URL off the site is opened outside with a view intent after the click's own start, and
        // the WebView stays on the post.
        OneSignal.getNotifications().deliverClick("https://news.example/x", null);
        controller.newIntent(nextStarted());
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://news.example/x", out.getDataString());
        assertEquals(HOME + "post/6", shadowOf(web).getLastLoadedUrl());

        // Tapped while no activity runs: the started MainActivity opens it.
        controller.pause().stop().destroy();
        OneSignal.getNotifications().deliverClick(HOME + "post/8", null);
        // The newly started activity loads the clicked URL, and App.pendingUrl is left null.
        start(nextStarted());
        assertEquals(HOME + "post/8", shadowOf(web).getLastLoadedUrl());
        assertNull(App.pendingUrl);
    }
}
