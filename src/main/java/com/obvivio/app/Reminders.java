/*
 * Finds a deadline date in page text and turns it into alarm-driven local notifications.
 * findLastDate scans the lowercased text for each keyword and passes the following window to
 * parseFirstDate. That method converts Devanagari digits, keeps whichever numeric or month-name
 * date starts first, and make turns it into a 09:00 Calendar. schedule computes 09:00 on the day
 * before and on the day itself, and save appends each one still in the future to a JSON array kept
 * in SharedPreferences, then arms an alarm for it. AlarmReceiver turns a fired alarm into a
 * notification that reopens MainActivity at the saved URL, and BootReceiver calls rescheduleAll,
 * which re-arms future entries and drops past ones from the stored list.
 */
package com.obvivio.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "शेवटच्या तारखे"चे local notification रिमाइंडर्स देणारा helper.
 * <p>
 * संकल्पना: पेजच्या मजकुरात "शेवटची तारीख" सापडल्यास ती तारीख पार्स करून
 * शेवटच्या तारखेला व आदल्या दिवशी सकाळी ९ वाजता एक local notification
 * शेड्यूल करतो. रिमाइंडर्स `SharedPreferences` मध्ये saved राहतात;
 * `BootReceiver` डिव्हाइस reboot नंतर पुन्हा शेड्यूल करतो.
 */
public class Reminders {

    /**
     * PREFS names the preferences file, and KEY is the single key whose value is the whole
     * reminder list as one JSON array string.
     */
    private static final String PREFS = "reminders";
    private static final String KEY = "list";
    private static final String CHANNEL = "last_date";
    /**
     * Extra name under which the notification's tap intent hands the page URL to MainActivity.
     */
    public static final String EXTRA_URL = "open_url";

    // पेजचा दृश्य मजकूर (जास्तीत जास्त 60000 अक्षरे) परत देणारे JS.
    public static final String FIND_TEXT_JS = "(function(){"
            + "var t=document.body?document.body.innerText:'';"
            + "return t.substring(0,60000);"
            + "})()";

    /**
     * These are matched against lowercased text, so the English entries must stay lowercase. The
     * array order sets priority, because findLastDate returns from the first keyword, in this
     * order, whose window yields a date.
     */
    private static final String[] KEYWORDS = {
            "शेवटची तारीख", "शेवटचा दिनांक", "अंतिम तारीख", "अंतिम दिनांक",
            "शेवटची दिनांक", "last date", "closing date", "end date",
            "अर्ज करण्याची शेवटची"
    };

    /**
     * Day, month, year separated by slash, dash or dot with optional spaces, for example "15 / 08
     * / 2025". Group 1 is always read as the day and group 2 as the month.
     */
    private static final Pattern NUM_DATE = Pattern.compile(
            "(\\d{1,2})\\s*[/\\-.]\\s*(\\d{1,2})\\s*[/\\-.]\\s*(\\d{2,4})");
    /**
     * Day with an optional English ordinal suffix, then a 3–9 letter month word, an optional
     * period and comma, and a four-digit year, for example "5th August, 2025".
     */
    private static final Pattern WORD_DATE = Pattern.compile(
            "(\\d{1,2})(?:st|nd|rd|th)?\\s+([A-Za-z]{3,9})\\.?,?\\s+(\\d{4})");
    /**
     * Three-letter prefixes, matched with startsWith, so both "Aug" and "August" map to index 7,
     * which becomes month 8.
     */
    private static final String[] MONTHS = {"jan", "feb", "mar", "apr", "may", "jun",
            "jul", "aug", "sep", "oct", "nov", "dec"};

    /** पेजच्या मजकुरात पहिली "शेवटच्या तारखे"ची तारीख शोधतो. */
    public static Calendar findLastDate(String text) {
        if (text == null) return null;
        // Root locale keeps lowercasing independent of the device language. Match positions found
        // in low are then used to cut the original text.
        String low = text.toLowerCase(Locale.ROOT);
        for (String kw : KEYWORDS) {
            int idx = 0;
            // Every occurrence of the keyword is tried in turn, so an early mention with no date
            // near it does not hide a later one that has a date.
            while ((idx = low.indexOf(kw, idx)) >= 0) {
                // The window is the keyword plus up to 120 following characters, clipped at the
                // end of the text; a date outside this window is not seen.
                int end = Math.min(text.length(), idx + kw.length() + 120);
                Calendar cal = parseFirstDate(text.substring(idx, end));
                if (cal != null) return cal;
                idx += kw.length();
            }
        }
        return null;
    }

    private static Calendar parseFirstDate(String seg) {
        // Digits are converted first because Java's \d matches only ASCII digits, so "१५/०८/२०२५"
        // would otherwise match neither pattern.
        String a = toLatinDigits(seg);
        Matcher num = NUM_DATE.matcher(a);
        Matcher word = WORD_DATE.matcher(a);
        // A missing match gets Integer.MAX_VALUE as its start, so whichever pattern matches
        // earlier wins. For "Last date: 15/08/2025" the numeric match wins, giving d=15, m=8,
        // y=2025.
        int ni = num.find() ? num.start() : Integer.MAX_VALUE;
        int wi = word.find() ? word.start() : Integer.MAX_VALUE;
        try {
            if (ni < wi) {
                int d = Integer.parseInt(num.group(1));
                int m = Integer.parseInt(num.group(2));
                int y = Integer.parseInt(num.group(3));
                // Two-digit years are placed in the 2000s, so "25" becomes 2025. A three-digit
                // year such as 125 stays below 2000 and make rejects it.
                if (y < 100) y += 2000;
                return make(d, m, y);
            } else if (wi != Integer.MAX_VALUE) {
                String mw = word.group(2).toLowerCase(Locale.ROOT);
                // A word that starts with none of the prefixes falls through to the final return
                // null.
                for (int i = 0; i < 12; i++) {
                    if (mw.startsWith(MONTHS[i])) {
                        return make(Integer.parseInt(word.group(1)), i + 1,
                                Integer.parseInt(word.group(3)));
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static Calendar make(int d, int m, int y) {
        // Out-of-range parts return null. The day is only bounded by 1–31 and is not compared with
        // the month's length.
        if (d < 1 || d > 31 || m < 1 || m > 12 || y < 2000 || y > 2100) return null;
        Calendar c = Calendar.getInstance();
        // clear() zeroes milliseconds and every other field, so the result is exactly 09:00:00.000
        // in the device's default time zone.
        c.clear();
        // Calendar months are zero-based, so the 1-based month from the parser is shifted down by
        // one.
        c.set(y, m - 1, d, 9, 0, 0);
        return c;
    }

    /** देवनागरी अंकांची इंग्रजी अंकांत झालेली आवृत्ती. */
    private static String toLatinDigits(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            // Devanagari digits are contiguous code points starting at '०', so subtracting it
            // gives the digit value; for example, '७' becomes '7'.
            if (ch >= '०' && ch <= '९') sb.append((char) ('0' + (ch - '०')));
            else sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * शेवटच्या तारखेचे रिमाइंडर शेड्यूल करतो: आदल्या दिवशी सकाळी ९ वाजता व
     * शेवटच्या तारखेला सकाळी ९ वाजता. किती शेड्यूल झाले ते return करतो.
     */
    public static int schedule(Context ctx, String title, String url, int y, int m, int d) {
        int scheduled = 0;

        Calendar dayBefore = Calendar.getInstance();
        dayBefore.clear();
        // Here m is already a zero-based Calendar month, unlike make's parameter; the display
        // string adds 1 back.
        dayBefore.set(y, m, d, 9, 0, 0);
        // add() rolls across month and year boundaries, so a deadline of 1 March gives a reminder
        // on the last day of February.
        dayBefore.add(Calendar.DATE, -1);

        Calendar dayOf = Calendar.getInstance();
        dayOf.clear();
        dayOf.set(y, m, d, 9, 0, 0);

        // For example, d=5, m=7, y=2025 gives "05/08/2025".
        String ds = String.format(Locale.ROOT, "%02d/%02d/%d", d, m + 1, y);
        long now = System.currentTimeMillis();

        // Times already past are skipped, so the return value is 0, 1 or 2, depending on how many
        // reminders remain in the future.
        if (dayBefore.getTimeInMillis() > now) {
            save(ctx, dayBefore.getTimeInMillis(),
                    "⏰ उद्या शेवटची तारीख आहे (" + ds + ")", title, url);
            scheduled++;
        }
        if (dayOf.getTimeInMillis() > now) {
            save(ctx, dayOf.getTimeInMillis(),
                    "\u26a0\ufe0f आज अर्जाची शेवटची तारीख आहे!", title, url);
            scheduled++;
        }
        return scheduled;
    }

    private static void save(Context ctx, long when, String heading, String title, String url) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
            JSONObject o = new JSONObject();
            // The id mixes the alarm time in seconds with the URL hash. It is used both as the
            // PendingIntent request code and as the notification id. The two reminders for one URL
            // are 86400 seconds apart, so their ids differ.
            int id = (int) (when / 1000 % Integer.MAX_VALUE) ^ url.hashCode();
            o.put("id", id).put("when", when).put("heading", heading)
                    .put("title", title).put("url", url);
            // The entry is appended without checking for duplicates; entries leave the list only
            // when rescheduleAll drops past ones.
            arr.put(o);
            sp.edit().putString(KEY, arr.toString()).apply();
            setAlarm(ctx, o);
        } catch (Exception ignored) {
        }
    }

    private static void setAlarm(Context ctx, JSONObject o) {
        // The extras carry everything needed, so AlarmReceiver builds the notification without
        // reading preferences.
        Intent i = new Intent(ctx, AlarmReceiver.class)
                .putExtra("id", o.optInt("id"))
                .putExtra("heading", o.optString("heading"))
                .putExtra("title", o.optString("title"))
                .putExtra("url", o.optString("url"));
        // The id as request code keeps each reminder's PendingIntent distinct. An identical intent
        // with the same code is updated in place because of FLAG_UPDATE_CURRENT.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, o.optInt("id"), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null)
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, o.optLong("when"), pi);
    }

    /** सेव्ह केलेले सर्व भविष्यातले रिमाइंडर पुन्हा शेड्यूल करतो (reboot नंतर). */
    static void rescheduleAll(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
            // Only entries still in the future are kept and re-armed, and the stored list is
            // rewritten with them. An entry due exactly now counts as past.
            JSONArray keep = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (o.optLong("when") > now) {
                    keep.put(o);
                    setAlarm(ctx, o);
                }
            }
            sp.edit().putString(KEY, keep.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /** AlarmManager वरून येणारे नोटिफिकेशन. */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Creating a channel with an existing id does not add a second channel, so it can run
            // on every alarm.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "शेवटच्या तारखेची आठवण", NotificationManager.IMPORTANCE_HIGH));

            String url = intent.getStringExtra("url");
            Intent app = new Intent(ctx, MainActivity.class)
                    .putExtra(EXTRA_URL, url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The reminder id again serves as the request code, so every notification gets its own
            // tap intent; 1 is used when the extra is absent.
            PendingIntent pi = PendingIntent.getActivity(ctx, intent.getIntExtra("id", 1), app,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String title = intent.getStringExtra("title");
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(intent.getStringExtra("heading"))
                    .setContentText(title)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(title + "\n\nलगेच अर्ज करा 👉"))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pi);
            try {
                // A SecurityException from notify is caught so that the broadcast does not crash
                // the app.
                nm.notify(intent.getIntExtra("id", 1), b.build());
            } catch (SecurityException ignored) {
            }
        }
    }

    /** डिव्हाइस reboot नंतर सर्व रिमाइंडर्स पुन्हा लावतो (reboot मध्ये AlarmManager चे alarms जातात). */
    public static class BootReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            rescheduleAll(ctx);
        }
    }
}
