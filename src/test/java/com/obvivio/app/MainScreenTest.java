/*
 * Exercises MainActivity's main screen through its views, WebView clients and popup menu. It
 * covers the offline screen, which links stay in the WebView, the file chooser, swipe refresh,
 * progress, back and state restore, sharing, dark mode, rating and the timed rate prompt.
 * Preferences are read from the "settings" file under the keys dark, rated and opens. Robolectric
 * records started activities even when nothing would handle them, until a test calls
 * checkActivities(true); after that such a start fails and the app's fallback runs.
 */
package com.obvivio.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {
    private final SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

    /**
     * Null stands for no active network; otherwise a connected Wi-Fi network is reported.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * A main-frame GET with a user gesture and no redirect, as the request-based
     * shouldOverrideUrlLoading receives for a tapped link.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** An app on the phone whose activity takes this action. */
    private void install(ComponentName component, String action, String type) throws Exception {
        // The DEFAULT category is added because an implicit startActivity only matches filters
        // that declare it.
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null)
            filter.addDataType(type);
        // Once checkActivities(true) is on, only components registered this way resolve, so this
        // decides which target the app finds.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void offlineShowsRetryWhichLoadsHomeOnceOnline() {
        setOnline(false);
        start();
        assertTrue(visible(R.id.offline));
        assertFalse(visible(R.id.swipe));
        // Offline at start, nothing is loaded into the WebView.
        assertNull(shadowOf(web).getLastLoadedUrl());

        setOnline(true);
        // Retry loads HOME once the network is back.
        activity.findViewById(R.id.retry).performClick();
        assertFalse(visible(R.id.offline));
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; a load error on the home page brings the offline
        // screen back.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net", HOME);
        assertTrue(visible(R.id.offline));
    }

    @Test
    public void siteLinksStayOthersOpenOutside() {
        start();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The site's own host and its m. subdomain return false, so the WebView keeps them and
        // nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(web, request(HOME + "post/1")));
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://m.jobportal.example/x")));
        assertNull(nextStarted());

        // A host that merely ends with the site's name, and mailto and tel links, are handed out
        // as ACTION_VIEW intents carrying the same data.
        for (String url : new String[] { "https://xjobportal.example/", "mailto:a@b.example", "tel:123" }) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(url)));
            Intent out = nextStarted();
            assertEquals(Intent.ACTION_VIEW, out.getAction());
            assertEquals(url, out.getDataString());
        }

        // An intent: URL is parsed and made BROWSABLE. Its explicit component and selector are
        // removed, so only its package remains as the target.
        assertTrue(client.shouldOverrideUrlLoading(web, request(
                "intent://scan/#Intent;scheme=zxing;package=com.example.scan;"
                        + "component=com.example.scan/.Secret;end")));
        Intent deep = nextStarted();
        assertTrue(deep.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(deep.getComponent());
        assertNull(deep.getSelector());
        assertEquals("com.example.scan", deep.getPackage());

        // Downloads are not handled in the WebView but opened with a view intent for their URL.
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "a.pdf", "ua", "", "application/pdf", 1);
        assertEquals(HOME + "a.pdf", nextStarted().getDataString());

        // With nothing installed to take tel:, the start fails and the app shows a toast.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:123")));
        assertEquals("हे उघडता आले नाही", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        start();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "*/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };

        assertTrue(chrome.onShowFileChooser(web, first::add, params));
        // The second request first answers the pending one with null, so the page's first callback
        // is not left waiting.
        assertTrue(chrome.onShowFileChooser(web, second::add, params));
        assertEquals(1, first.size());
        assertNull(first.get(0));

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, chooser.requestCode);
        Intent picker = chooser.intent;
        Uri picked = Uri.parse("content://files/cv.pdf");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, second.size());
        assertEquals(picked, second.get(0)[0]);
        // A repeated result finds the callback already used and delivers nothing.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, second.size());

        List<Uri[]> cancelled = new ArrayList<>();
        chrome.onShowFileChooser(web, cancelled::add, params);
        // Cancelling answers with null rather than with an empty array.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    @Test
    public void pageRefreshFinishProgressBackAndRestore() throws Exception {
        start();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 down to 500 in 40-pixel steps pulls the layout far enough to start a
        // refresh.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 20; y <= 500; y += 40)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 500, 0));
        // One second of looper time lets the spinner's animation run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric runs the spinner's animation but, drawing no frames, never calls the view's
        // onAnimationEnd, where SwipeRefreshLayout tells its listener.
        View spinner = swipe.getChildAt(swipe.getChildAt(0) == web ? 1 : 0);
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(spinner);
        // The refresh listener reloads the WebView once.
        assertEquals(1, shadowOf(web).getReloadInvocations());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // At 40 percent the progress bar shows.
        chrome.onProgressChanged(web, 40);
        assertTrue(visible(R.id.progress));
        // Finishing the page stops the refresh, hides the bar and injects a script containing
        // nn-app-css.
        shadowOf(web).getWebViewClient().onPageFinished(web, HOME);
        assertFalse(swipe.isRefreshing());
        assertFalse(visible(R.id.progress));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("nn-app-css"));

        shadowOf(web).setCanGoBack(true);
        // With history, back goes back inside the WebView and the activity stays open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(web).pushEntryToHistory(HOME + "post/9");
        // Recreation restores the WebView's history, and the restored URL is loaded again rather
        // than HOME.
        controller.recreate();
        WebView restored = controller.get().findViewById(R.id.webview);
        assertEquals(HOME + "post/9", restored.getUrl());
        assertEquals(HOME + "post/9", shadowOf(restored).getLastLoadedUrl());

        shadowOf(restored).setCanGoBack(false);
        // With no history left, back finishes the activity.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void sharePostGoesToWhatsAppThenBusinessThenChooser() throws Exception {
        start();
        web.loadUrl(HOME + "post/7");
        // Item 6 shares the current post. Its text holds the post URL and the app's download link,
        // and the intent first targets a fixed package.
        menu(6);
        assertEquals(6, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        Intent share = nextStarted();
        assertEquals("com.whatsapp", share.getPackage());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(HOME + "post/7"));
        assertTrue(text.contains("https://jobportal.example/app/JobPortal.apk"));

        // From here a start with no installed handler fails. The first package is missing and the
        // second is not yet installed, so the share falls back to the chooser.
        shadowOf(app).checkActivities(true);
        install(new ComponentName("android", "android.Chooser"), Intent.ACTION_CHOOSER, null);
        menu(6);
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());

        // Once the second package is installed, it is chosen before the chooser.
        install(new ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Share"), Intent.ACTION_SEND, "text/plain");
        menu(6);
        assertEquals("com.whatsapp.w4b", nextStarted().getPackage());

        // Item 3 shares the app itself through a chooser, whose wrapped send intent carries a
        // greeting and the download link.
        menu(3);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String appText = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(appText.startsWith("नमस्कार"));
        assertTrue(appText.contains("https://jobportal.example/app/JobPortal.apk"));
    }

    @Test
    public void darkModeIsStoredAppliedAndDarkensThePage() {
        start();
        menu(2);
        // Idling lets the recreation run, so controller.get() now returns a new instance.
        shadowOf(getMainLooper()).idle();
        assertTrue(settings.getBoolean("dark", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        MainActivity dark = controller.get();
        assertTrue(dark != activity);
        WebView darkWeb = dark.findViewById(R.id.webview);
        assertTrue(WebSettingsCompat.isAlgorithmicDarkeningAllowed(darkWeb.getSettings()));

        // menu() uses the activity field, so it must point at the recreated activity to reach its
        // menu button.
        activity = dark;
        menu(2);
        shadowOf(getMainLooper()).idle();
        assertFalse(settings.getBoolean("dark", true));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        WebView lightWeb = controller.get().findViewById(R.id.webview);
        assertFalse(WebSettingsCompat.isAlgorithmicDarkeningAllowed(lightWeb.getSettings()));
    }

    @Test
    public void rateSendsStarsToWhatsAppAndHomeLoadsHome() {
        start();
        menu(4);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the rating bar as its second child.
        RatingBar stars = (RatingBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
        stars.setRating(3);
        // Confirming opens a wa.me link whose text repeats the star once per point, here three
        // stars and (3/5); the four-star check proves there is no extra star.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Uri sent = nextStarted().getData();
        assertEquals("wa.me", sent.getHost());
        assertEquals("/910000000000", sent.getPath());
        String text = sent.getQueryParameter("text");
        assertTrue(text.contains("⭐⭐⭐ (3/5)"));
        assertFalse(text.contains("⭐⭐⭐⭐"));
        // A sent rating is stored as rated, which later suppresses the prompt.
        assertTrue(settings.getBoolean("rated", false));

        web.loadUrl(HOME + "post/3");
        menu(5);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void ratePromptOnlyOnTheFifthFreshOpenUnlessRated() {
        // Three stored opens make this start the fourth. The recreation after it does not count as
        // a fresh open, so no prompt comes.
        settings.edit().putInt("opens", 3).commit();
        start();
        controller.recreate();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Even on the fifth open, a stored rating suppresses the prompt.
        settings.edit().putInt("opens", 4).putBoolean("rated", true).commit();
        start();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A recreation right after the fifth open drops the prompt the first activity had
        // scheduled.
        settings.edit().putInt("opens", 4).putBoolean("rated", false).commit();
        start();
        controller.recreate();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // rated is still false from the previous edit.
        settings.edit().putInt("opens", 4).commit();
        start();
        // The prompt comes about eight seconds after the fresh fifth open: none at 7.9 s, shown by
        // 8.1 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("⭐ App ला Rate करा", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
