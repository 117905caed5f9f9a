/*
 * Hosts a single WebView that shows one website: site links stay inside, while every other link,
 * download and intent: URI is passed to outside apps. onCreate wires the WebView clients, restores
 * or loads the page, starts the update check and asks for notification permission. Notification
 * targets arrive through App.pendingUrl or an "open_url" extra and are consumed once in onResume
 * or onNewIntent. A floating menu drives sharing, deadline reminders (page text is scraped by
 * JavaScript, then a date picker hands the chosen day to Reminders.schedule), the rating dialog
 * and dark mode. The "settings" preferences hold the dark flag, the open counter and the rated
 * flag.
 */
package com.obvivio.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.onesignal.Continue;
import com.onesignal.OneSignal;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * startReminder compares against this with trailing slashes removed, and sharePage falls back
     * to it when the WebView has no URL.
     */
    private static final String HOME_URL = "https://jobportal.example/";
    /**
     * handleUrl keeps this host and any subdomain of it inside the WebView.
     */
    private static final String SITE_DOMAIN = "jobportal.example";
    private static final String APP_LINK = "https://jobportal.example/app/JobPortal.apk";

    // ---- Share / rate / feedback targets --------------------------------------
    // ★ WhatsApp number that receives App Rating + feedback messages (country code,
    // no +/spaces).
    private static final String FEEDBACK_WHATSAPP = "910000000000";
    // ★ OPTIONAL: if the app is on the Play Store, paste its link here and the
    // Rate dialog
    // will open the Play Store listing instead of WhatsApp. Leave "" to use
    // WhatsApp.
    private static final String PLAY_STORE_URL = "";

    /**
     * Matched in onActivityResult to route the picker result back to filePathCallback.
     */
    private static final int FILE_CHOOSER_REQUEST = 101;

    private WebView webView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipe;
    private View offlineView;
    /**
     * The WebView's pending file-chooser answer. At most one is held, and it is cleared after it
     * is answered so it is never answered twice.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private UpdateChecker updater;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night mode is read and set before super.onCreate, so the activity is built with the
        // stored theme.
        prefs = getSharedPreferences("settings", MODE_PRIVATE);
        AppCompatDelegate.setDefaultNightMode(prefs.getBoolean("dark", false)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);

        // Hide screen preview in the Recents task switcher for privacy.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress);
        swipe = findViewById(R.id.swipe);
        offlineView = findViewById(R.id.offline);

        findViewById(R.id.retry).setOnClickListener(v -> loadHome());

        // Fade out the splash once the app is ready (also runs on rotation, instantly).
        View splash = findViewById(R.id.splash);
        // On a first creation the splash fades out after a 1600 ms delay plus a 400 ms animation.
        // On a recreation such as rotation or a dark-mode toggle it is hidden at once.
        if (savedInstanceState == null) {
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                    splash.animate().alpha(0f).setDuration(400)
                            .withEndAction(() -> splash.setVisibility(View.GONE))
                            .start(), 1600);
        } else {
            splash.setVisibility(View.GONE);
        }

        // Floating menu button: share, reminder, dark mode, rate, home.
        findViewById(R.id.btn_menu).setOnClickListener(this::showMenu);

        // ---- WebView configuration ----------------------------------------
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
        // Pages cannot load file: URLs from the device.
        ws.setAllowFileAccess(false);
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Mark our app in the user-agent so the website can detect the app if needed
        ws.setUserAgentString(ws.getUserAgentString() + " ObviVioApp/1.0");
        applyDarkMode(ws, prefs.getBoolean("dark", false));

        // Disable long-press (text selection / context menu) and its haptic feedback.
        webView.setOnLongClickListener(v -> true);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);

        // Intercept links: keep our domain in-app, send the rest outside.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A true result cancels the WebView load because handleUrl has already sent the
                // link outside.
                return handleUrl(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                swipe.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                // OneSignal injects its own bell/prompt on the website. We already
                // ask for permission natively, so hide it with a CSS-only block.
                // The script looks for the nn-app-css element first, so running on every finished
                // page adds the style at most once per document.
                view.evaluateJavascript(
                        "(function(){var st=document.getElementById('nn-app-css');"
                                + "if(!st){st=document.createElement('style');st.id='nn-app-css';"
                                + "st.textContent='#onesignal-bell-container,#onesignal-slidedown-container,"
                                + ".onesignal-customlink-container{display:none!important}';"
                                + "document.head.appendChild(st);}})()",
                        null);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any error reported here swaps the page for the offline view with its retry
                // button.
                showOffline(true);
            }
        });

        // ---- Progress bar + file upload picker -----------------------------
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows only while progress is below 100 and is hidden once loading
                // completes.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // A chooser still waiting is answered with null first, so the WebView is not left
                // holding an unanswered callback.
                if (filePathCallback != null)
                    filePathCallback.onReceiveValue(null);
                filePathCallback = callback;
                try {
                    startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView no chooser opened, so the callback is
                    // dropped rather than kept for onActivityResult.
                    filePathCallback = null;
                    return false;
                }
                return true;
            }
        });

        // ---- File downloads (handed to an external app) ---------------------
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // Downloads are never fetched in-app. The URL goes to openExternal, which shows a
            // toast if nothing can handle it.
            openExternal(Uri.parse(url));
        });

        // Pull to refresh.
        swipe.setOnRefreshListener(() -> webView.reload());
        swipe.setColorSchemeColors(0xFF0F766E);

        // A recreated activity gets its page history back from the bundle saved in
        // onSaveInstanceState instead of reloading home.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            loadHome();
        }

        // Check for a newer version.
        updater = new UpdateChecker(this);
        updater.check();

        // Ask for the notification permission right away, so the first-install
        // dialog appears on its own. If it was already answered, nothing shows.
        OneSignal.getNotifications().requestPermission(true, Continue.none());

        // Opened from a notification while the app was closed?
        takeUrlFromIntent(getIntent());

        // Ask to rate the app on its fifth open.
        int opens = prefs.getInt("opens", 0) + 1;
        // The counter rises on every onCreate, recreations included. The prompt needs opens to be
        // exactly 5 on a fresh creation, so if the fifth was a rotation the count moves on and the
        // prompt never appears.
        prefs.edit().putInt("opens", opens).apply();
        if (savedInstanceState == null && opens == 5 && !prefs.getBoolean("rated", false)) {
            // The 8000 ms delay lets the page settle, and showRateDialog itself returns if the
            // activity is finishing or destroyed by then.
            new Handler(Looper.getMainLooper()).postDelayed(this::showRateDialog, 8000);
        }
    }

    /** Force dark rendering on the website (WebView algorithmic darkening). */
    private void applyDarkMode(WebSettings ws, boolean on) {
        // On WebView builds without this feature the site keeps its own colours, and only the app
        // theme changes.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
            WebSettingsCompat.setAlgorithmicDarkeningAllowed(ws, on);
        }
    }

    /** Flip between light and dark mode (also dark for the whole app). */
    private void toggleDarkMode() {
        // The stored flag is flipped and saved before the mode changes, because the recreated
        // activity reads it again in onCreate and showMenu.
        boolean on = !prefs.getBoolean("dark", false);
        prefs.edit().putBoolean("dark", on).apply();
        AppCompatDelegate.setDefaultNightMode(on ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_NO);
        // setDefaultNightMode recreates this Activity (onCreate reapplies the web dark mode).
    }

    /** Popup menu from the floating button. */
    private void showMenu(View anchor) {
        boolean dark = prefs.getBoolean("dark", false);
        // Item ids decide the action in the listener, while the third argument of add sets display
        // order: ids 6 and 1 both use order 0 and keep their insertion order at the top.
        PopupMenu menu = new PopupMenu(this, anchor, Gravity.TOP);
        Menu m = menu.getMenu();
        m.add(Menu.NONE, 6, 0, "📤 ही भरती WhatsApp वर Share करा");
        m.add(Menu.NONE, 1, 0, "🔔 शेवटच्या तारखेची आठवण ठेवा");
        m.add(Menu.NONE, 2, 1, dark ? "☀️ Light Mode" : "🌙 Dark Mode");
        m.add(Menu.NONE, 3, 2, "📲 App Share करा");
        m.add(Menu.NONE, 4, 3, "⭐ App ला Rate करा");
        m.add(Menu.NONE, 5, 4, "🏠 Home");
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 6: sharePage(true); break;
                case 1: startReminder(); break;
                case 2: toggleDarkMode(); break;
                case 3: shareApp(); break;
                case 4: showRateDialog(); break;
                case 5: loadHome(); break;
            }
            return true;
        });
        menu.show();
    }

    /** Promo line added to every share message. */
    private String appPromo() {
        return "📲 सर्व सरकारी भरती, Admit Card व Result ची माहिती सर्वात आधी मिळवण्यासाठी "
                + "ObviVio App download करा 👇\n" + APP_LINK;
    }

    /** Share the current page + app download link. */
    private void sharePage(boolean whatsAppOnly) {
        // Null title or URL fall back to an empty title and HOME_URL, so the message is always
        // complete.
        String title = webView.getTitle() == null ? "" : webView.getTitle();
        String url = webView.getUrl() == null ? HOME_URL : webView.getUrl();
        shareText("🔔 " + title + "\n👉 " + url + "\n\n" + appPromo(), whatsAppOnly);
    }

    /** Share just the app download link. */
    private void shareApp() {
        shareText("नमस्कार 🙏\n" + appPromo(), false);
    }

    private void shareText(String text, boolean whatsAppOnly) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        if (whatsAppOnly) {
            // WhatsApp is tried first, then WhatsApp Business. The first that accepts the copied
            // intent ends the method.
            for (String pkg : new String[] { "com.whatsapp", "com.whatsapp.w4b" }) {
                try {
                    startActivity(new Intent(send).setPackage(pkg));
                    return;
                } catch (ActivityNotFoundException ignored) {}
            }
            // WhatsApp not installed → fall through to the normal chooser.
        }
        // Reached for plain shares, or when neither WhatsApp package could take the text.
        startActivity(Intent.createChooser(send, "Share करा"));
    }

    /** Ask to rate the app: 5-star widget → Play Store (if set) or WhatsApp feedback. */
    private void showRateDialog() {
        if (isFinishing() || isDestroyed()) return;
        // Converts 16 dp to pixels, for example 32 px at a display density of 2.0.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(pad, pad, pad, 0);
        TextView text = new TextView(this);
        text.setText("ObviVio App कसं वाटलं? ⭐ निवडा");
        text.setTextSize(16);
        RatingBar stars = new RatingBar(this);
        stars.setNumStars(5);
        // A step of 1 keeps the rating whole, so the int cast below loses nothing. It starts at 5
        // stars.
        stars.setStepSize(1f);
        stars.setRating(5f);
        box.addView(text);
        box.addView(stars, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(this)
                .setTitle("⭐ App ला Rate करा")
                .setView(box)
                .setPositiveButton("पाठवा", (d, w) -> {
                    // Rated is set on any send, so the automatic prompt at the fifth open is
                    // skipped from then on.
                    prefs.edit().putBoolean("rated", true).apply();
                    int rating = (int) stars.getRating();
                    // With a store link set, the chosen star count is not used.
                    if (!PLAY_STORE_URL.isEmpty()) {
                        openExternal(Uri.parse(PLAY_STORE_URL));
                        return;
                    }
                    StringBuilder s = new StringBuilder();
                    // For a rating of 3 this builds three stars and the text "(3/5)". Uri.encode
                    // makes the whole message a valid query value.
                    for (int i = 0; i < rating; i++) s.append("⭐");
                    openExternal(Uri.parse("https://wa.me/" + FEEDBACK_WHATSAPP
                            + "?text=" + Uri.encode("ObviVio App Rating: " + s + " (" + rating
                            + "/5)\nमाझा अभिप्राय: ")));
                })
                .setNegativeButton("नंतर", null)
                .show();
    }

    /** "Remember the deadline": read the page's "last date" and ask for a date. */
    private void startReminder() {
        String url = webView.getUrl();
        if (url == null || url.replaceAll("/+$", "").equals(HOME_URL.replaceAll("/+$", ""))) {
            Toast.makeText(this, "आधी ज्या भरतीची आठवण हवी ती post उघडा, मग हे बटण दाबा",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String title = webView.getTitle() == null ? "भरती" : webView.getTitle();
        // The script returns at most 60000 characters of visible body text, or an empty string if
        // there is no body yet.
        webView.evaluateJavascript(
                Reminders.FIND_TEXT_JS,
                quoted -> {
                    String text;
                    // evaluateJavascript hands back the result as a JSON string literal, so it is
                    // decoded here. A decoding failure leaves the text empty.
                    try { // decode the JSON-quoted string back to plain text
                        JsonReader r = new JsonReader(new StringReader(quoted));
                        r.setLenient(true);
                        text = r.nextString();
                    } catch (Exception e) {
                        text = "";
                    }
                    // The title and URL were captured before the asynchronous call, so the
                    // reminder uses the page that was open when the button was pressed.
                    askDate(title, url, Reminders.findLastDate(text));
                });
    }

    /** Show the exact last date found (pre-filled); the user can still change it. */
    private void askDate(String title, String url, Calendar last) {
        // With no date found, the picker opens on today.
        Calendar cal = last != null ? last : Calendar.getInstance();
        if (last != null) {
            Toast.makeText(this, "Post मधून शेवटची तारीख सापडली. बरोबर आहे का ते पाहून OK दाबा",
                    Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "शेवटची तारीख सापडली नाही. कृपया तारीख निवडा",
                    Toast.LENGTH_LONG).show();
        }
        DatePickerDialog dlg = new DatePickerDialog(this, (picker, y, m, d) -> {
            // A result of 0 is treated as a date already past, and the confirmation dialog is
            // skipped.
            int daysLeft = Reminders.schedule(this, title, url, y, m, d);
            if (daysLeft == 0) {
                Toast.makeText(this, "ही तारीख आधीच गेली आहे", Toast.LENGTH_LONG).show();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("✅ आठवण लावली")
                    .setMessage(String.format(Locale.ROOT, "%02d/%02d/%d", d, m + 1, y)
                            + " ही शेवटची तारीख आहे.\n\nआदल्या दिवशी व त्या दिवशी सकाळी 9 वाजता "
                            + "तुम्हाला आठवण येईल.")
                    .setPositiveButton("ठीक आहे", null)
                    .show();
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dlg.setTitle("अर्जाची शेवटची तारीख");
        // The bound sits one second before now, so today stays selectable while earlier days are
        // disabled.
        dlg.getDatePicker().setMinDate(System.currentTimeMillis() - 1000); // no past dates
        dlg.show();
    }

    /** If this launch came from a notification, remember the URL to open. */
    private void takeUrlFromIntent(Intent intent) {
        if (intent == null)
            return;
        // An empty extra is ignored, so it never clears a URL already set by the OneSignal click
        // listener.
        String url = intent.getStringExtra(Reminders.EXTRA_URL);
        if (url != null && !url.isEmpty()) {
            App.pendingUrl = url;
            // Removing the extra stops later reads of getIntent from queueing the same URL again.
            intent.removeExtra(Reminders.EXTRA_URL); // don't reuse this URL again on resume
        }
    }

    /** Open a URL waiting from a tapped notification. */
    private void openPendingNotification() {
        // The field is read and cleared before any use, so each pending URL opens at most once
        // even though both onNewIntent and onResume call here.
        String url = App.pendingUrl;
        if (url == null)
            return;
        App.pendingUrl = null;
        if (url.isEmpty())
            return;
        // handleUrl opens off-site links outside and returns true. Site links are loaded here with
        // the offline view hidden, without an isOnline check.
        if (!handleUrl(Uri.parse(url))) { // external link -> opens in the browser instead
            showOffline(false);
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); // app was already open: the new intent arrives here
        // Replacing the stored intent makes getIntent return the latest launch, not the first one.
        setIntent(intent);
        takeUrlFromIntent(intent);
        openPendingNotification();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (updater != null)
            updater.onResume();
        // This also runs after onCreate, so a URL stored before launch is opened here.
        openPendingNotification(); // notification tapped while the app was in background
    }

    @Override
    protected void onDestroy() {
        if (updater != null)
            updater.onDestroy();
        super.onDestroy();
    }

    private void loadHome() {
        // When there is no connection, nothing is loaded and only the offline view with retry is
        // shown.
        if (isOnline()) {
            showOffline(false);
            webView.loadUrl(HOME_URL);
        } else {
            showOffline(true);
        }
    }

    /**
     * Keep the site's own links inside the app.
     *
     * @return true if handled externally (so WebView stops), false to load inside.
     */
    private boolean handleUrl(Uri uri) {
        // Null scheme or host become empty strings, so links like mailto: or tel: fail the in-app
        // test and go outside.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        String host = uri.getHost() == null ? "" : uri.getHost();

        // The leading dot in the suffix test means "m.jobportal.example" stays in-app while
        // "xjobportal.example" does not.
        boolean inApp = (scheme.equals("http") || scheme.equals("https"))
                && (host.equals(SITE_DOMAIN) || host.endsWith("." + SITE_DOMAIN));
        if (inApp)
            return false;

        openExternal(uri);
        return true;
    }

    /** Open a link/app outside the WebView (browser, dialer, mail, Play Store...). */
    private void openExternal(Uri uri) {
        try {
            // Anything thrown here, such as a bad intent: URI from parseUri or no app to handle
            // the link, ends in the short toast.
            if ("intent".equals(uri.getScheme())) {
                // intent:// deep-link (e.g. Play Store app links) -> use the target app
                Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // Web content may only reach browsable activities, not explicit components.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        } catch (Exception e) {
            Toast.makeText(this, "हे उघडता आले नाही", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as offline.
        NetworkInfo net = (cm == null) ? null : cm.getActiveNetworkInfo();
        return net != null && net.isConnected();
    }

    private void showOffline(boolean offline) {
        // The offline view and the swipe container, which holds the WebView, are never both
        // visible, and any refresh spinner is stopped.
        offlineView.setVisibility(offline ? View.VISIBLE : View.GONE);
        swipe.setVisibility(offline ? View.GONE : View.VISIBLE);
        swipe.setRefreshing(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            // parseResult gives null on cancel, which the WebView accepts as no file chosen. The
            // callback is then cleared so it cannot be answered twice.
            Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigates the website history; exit the app only when there is none.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, so rotation or a theme change keeps the page
        // history.
        webView.saveState(outState);
    }
}
