/*
 * Tests the update check that starts with MainActivity, and the download and install that follow.
 * Each check serves a status and JSON, starts the activity, waits for the request and idles so the
 * answer reaches the main thread. A dialog appears only for a newer versionCode with an apkUrl in
 * a well-formed 200 answer. Tapping update queues a DownloadManager request, and the completion
 * broadcast then leads to a toast, the unknown-sources settings screen or a FileProvider install
 * intent.
 */
package com.obvivio.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {
    private static final String APK = "https://updates.example/app/v2.apk";
    /**
     * Left without its closing brace so tests can append fields; used bare, it is malformed JSON.
     */
    private static final String NEWER = "{\"versionCode\":2,\"versionName\":\"1.1\",\"message\":\"नवीन सुविधा\",\"apkUrl\":\"" + APK + "\"";

    private AlertDialog check(int status, String json) throws Exception {
        UpdateServer.serve(status, json);
        start();
        UpdateServer.awaitClient();
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps "Update करा" in the dialog that this update JSON brings. */
    private void update(String json) throws Exception {
        check(200, json).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void completed(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void newerVersionWithApkShowsTheDialog() throws Exception {
        AlertDialog dialog = check(200, NEWER + "}");
        assertEquals("🔔 नवीन Update उपलब्ध", shadowOf(dialog).getTitle());
        String body = shadowOf(dialog).getMessage().toString();
        assertTrue(body.contains("(1.1)") && body.contains("नवीन सुविधा"));
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals("नंतर", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // force makes the dialog uncancelable and hides the later button.
        dialog = check(200, NEWER + ",\"force\":true}");
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        // Each pair is a status and a body that must bring no dialog: version 1, an apkUrl with no
        // text, a 500 answer, and unclosed JSON.
        for (String[] none : new String[][] { { "200", "{\"versionCode\":1,\"apkUrl\":\"" + APK + "\"}" },
                { "200", "{\"versionCode\":3,\"apkUrl\":\"\"}" }, { "500", NEWER + "}" }, { "200", NEWER } }) {
            // Clears the previous case's dialog so getLatestAlertDialog reports only this check.
            ShadowAlertDialog.reset();
            assertNull(none[1], check(Integer.parseInt(none[0]), none[1]));
        }
    }

    @Test
    public void updateDownloadsThenInstallsThroughTheFileProvider() throws Exception {
        update(NEWER + "}");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(APK, shadowOf(request).getUri().toString());
        // The download goes to the app's external Downloads folder under a fixed name.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ExampleJobs-update.apk");
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

        // Id 7 is not this download and is ignored; id 0 is, but while it is still running the app
        // only toasts.
        completed(7);
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        completed(0);
        assertNull(nextStarted());
        assertEquals("Update download होत आहे…", ShadowToast.getTextOfLatestToast());

        // The downloaded file has to exist before the install can go ahead.
        assertTrue(apk.createNewFile());
        // Without the install permission, the app opens the unknown-sources settings, and a resume
        // while still denied starts nothing.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        completed(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().getAction());
        controller.pause().resume();
        assertNull(nextStarted());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming with the permission granted starts a view intent for the package archive
        // through the app's FileProvider, with read access granted.
        controller.pause().resume();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().startsWith("content://com.obvivio.app.fileprovider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void missingFileGivesToastAndBadRequestOpensBrowser() throws Exception {
        update(NEWER + "}");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // A failed download gives a retry toast.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        completed(0);
        assertEquals("Download पूर्ण झालं नाही, पुन्हा प्रयत्न करा", ShadowToast.getTextOfLatestToast());

        String ftp = "ftp://updates.example/app/v2.apk";
        // An ftp apkUrl is not downloaded but opened with a view intent.
        update("{\"versionCode\":2,\"apkUrl\":\"" + ftp + "\"}");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ftp, browser.getDataString());
    }
}
