/*
 * Checks a remote JSON manifest for a newer version code and, if the user agrees, downloads the
 * APK and hands it to the installer. check fetches and parses the manifest on a background thread,
 * compares its versionCode with currentVersionCode, and posts showDialog to the UI thread. The
 * positive button calls startDownload, which queues a DownloadManager request into app-specific
 * external storage and registers a one-shot completion receiver. install then opens the file
 * through a FileProvider URI, or, without install permission, keeps it in pendingApk and opens
 * settings. The host activity must call onResume to finish a pending install and onDestroy to drop
 * a leftover receiver.
 */
package com.obvivio.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * नवीन app आवृत्ती आली का ते तपासतो.
 * <p>
 * कार्यपद्धत:
 * 1. {@link #UPDATE_JSON_URL} मधून नवीनतम versionCode वाचतो.
 * 2. ते आपल्या installed versionCode पेक्षा मोठे असेल तर एक AlertDialog दाखवतो.
 * 3. "Update करा" दाबल्यावर {@link DownloadManager} ने नवीन APK खाली आणतो.
 * 4. Download पूर्ण झाल्यावर आपोआप installer उघडतो (FileProvider मार्फत).
 */
public class UpdateChecker {

    /** नवीनतम app-update.json ची सार्वजनिक URL. */
    public static final String UPDATE_JSON_URL = "https://updates.example/app/app-update.json";

    /**
     * Fixed file name: the path is deleted before each download, and the completion receiver
     * installs from this same path.
     */
    private static final String APK_NAME = "ExampleJobs-update.apk";

    private final Activity activity;
    /**
     * -1 means nothing has been queued yet; the receiver compares incoming ids against this value.
     */
    private long downloadId = -1;
    private BroadcastReceiver receiver;
    private File pendingApk; // unknown-sources परवानगी मिळताच install करण्यासाठी

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /** नेटवर्क कॉल background thread वर करतो; UI ला UI-thread वरूनच नेतो. */
    public void check() {
        new Thread(() -> {
            try {
                // The timestamp query parameter, together with setUseCaches(false), forces a fresh
                // copy of the manifest on every check.
                URL url = new URL(UPDATE_JSON_URL + "?t=" + System.currentTimeMillis());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setUseCaches(false);
                // Any status other than 200 ends the check without showing anything.
                if (conn.getResponseCode() != 200) {
                    conn.disconnect();
                    return;
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                    String line;
                    while ((line = r.readLine()) != null) sb.append(line);
                }

                JSONObject j = new JSONObject(sb.toString());
                // A missing versionCode reads as 0, which is not newer than an installed code of 0
                // or more. A read failure in currentVersionCode returns Long.MAX_VALUE, which also
                // stops here.
                int latestCode = j.optInt("versionCode", 0);
                long current = currentVersionCode();
                if (latestCode <= current) return; // नवीन काही नाही

                String apkUrl = j.optString("apkUrl", "");
                String versionName = j.optString("versionName", "");
                String notes = j.optString("message", "");
                boolean force = j.optBoolean("force", false);
                // Without an APK URL there is nothing to download, so no dialog is shown.
                if (apkUrl.isEmpty()) return;

                activity.runOnUiThread(() -> showDialog(apkUrl, versionName, notes, force));
            } catch (Exception e) {
                // ऑफलाइन / चुकीचा JSON / broken URL: यापैकी काहीही app crash करू देत नाही.
            }
        }).start();
    }

    /** सध्याच्या app ची installed versionCode वाचतो. */
    private long currentVersionCode() {
        try {
            PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (Exception e) {
            return Long.MAX_VALUE; // काही गडबड झाल्यास अनाहूत अपडेट टाळा
        }
    }

    /** वापरकर्ता-फ्रेंडली dialog — मराठीमध्ये. */
    private void showDialog(String apkUrl, String versionName, String notes, boolean force) {
        // The network check can finish after the activity has begun finishing; a dialog is not
        // shown in that case.
        if (activity.isFinishing()) return;

        String body = "ExampleJobs app चं नवीन version"
                + (versionName.isEmpty() ? "" : " (" + versionName + ")")
                + " उपलब्ध आहे."
                + (notes.isEmpty() ? "" : "\n\n" + notes)
                + "\n\nआत्ता update करायचं का?";

        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("🔔 नवीन Update उपलब्ध")
                .setMessage(body)
                .setCancelable(!force)
                .setPositiveButton("Update करा", (d, w) -> startDownload(apkUrl));
        if (!force) {
            b.setNegativeButton("नंतर", null);
        }
        b.show();
    }

    /** DownloadManager द्वारे APK खाली आणतो; पूर्ण होताच install उघडतो. */
    private void startDownload(String apkUrl) {
        try {
            // जुनी फाइल असल्यास काढतो
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File apk = new File(dir, APK_NAME);
            // Any old file at this path is removed before the new download is queued.
            if (apk.exists()) //noinspection ResultOfMethodCallIgnored
                apk.delete();

            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(apkUrl))
                    .setTitle("ExampleJobs Update")
                    .setDescription("नवीन version download होत आहे…")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(
                            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(
                            activity, Environment.DIRECTORY_DOWNLOADS, APK_NAME);

            DownloadManager dm = (DownloadManager)
                    activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // If the download service is unavailable, this line throws and the catch below opens
            // the URL instead.
            downloadId = dm.enqueue(req);

            Toast.makeText(activity, "Update download होत आहे…", Toast.LENGTH_LONG).show();

            receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context ctx, Intent intent) {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // DOWNLOAD_COMPLETE arrives for every app's downloads, so other ids are
                    // ignored. Install goes ahead once the status is not pending, running or
                    // paused; if the download failed, install finds no file and shows a toast.
                    if (id != downloadId || isDownloadInProgress(id)) return;
                    // The receiver unregisters itself, so it handles only one completion.
                    try { activity.unregisterReceiver(this); } catch (Exception ignored) {}
                    receiver = null;
                    install(apk);
                }
            };
            ContextCompat.registerReceiver(activity, receiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e) {
            // डाउनलोड तयार करता आले नाही तर ब्राउझरमध्ये उघडतो.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
        }
    }

    /** DownloadManager नुसार download अजून चालू / प्रलंबित आहे का ते तपासतो. */
    private boolean isDownloadInProgress(long id) {
        DownloadManager dm = (DownloadManager)
                activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return false;
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
            // A missing row counts as not in progress, so the receiver goes on to install.
            if (c == null || !c.moveToFirst()) return false;
            int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            return status == DownloadManager.STATUS_PENDING
                    || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PAUSED;
        } catch (Exception e) {
            return false;
        }
    }

    /** FileProvider मार्फत installer उघडतो. */
    private void install(File apk) {
        if (!apk.exists()) {
            Toast.makeText(activity, "Download पूर्ण झालं नाही, पुन्हा प्रयत्न करा",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // install साठी "unknown apps" परवानगी नसेल तर आधी ती मागतो.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            // The file is kept so that onResume can retry once the user returns from the
            // unknown-sources settings screen.
            pendingApk = apk;
            Toast.makeText(activity,
                    "ExampleJobs ला \"Install unknown apps\" परवानगी द्या आणि Back दाबा",
                    Toast.LENGTH_LONG).show();
            activity.startActivity(new Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            return;
        }
        // The authority must match a FileProvider declared as "<package>.fileprovider". The read
        // grant flag below lets the installer open the content URI.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", apk);
        Intent i = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(i);
    }

    /** परवानगी मिळताच pending APK install करा. */
    public void onResume() {
        if (pendingApk == null) return;
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            // pendingApk is cleared before install, and install sets it again if permission is
            // still missing.
            File apk = pendingApk;
            pendingApk = null;
            install(apk);
        }
    }

    /** Receiver unregister करा (Activity destroy). */
    public void onDestroy() {
        // Removes a receiver still waiting for a download, because it holds a reference to this
        // activity.
        if (receiver != null) {
            try { activity.unregisterReceiver(receiver); } catch (Exception ignored) {}
            receiver = null;
        }
    }
}
