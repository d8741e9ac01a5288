/*
 * Capacitor host activity that starts the bridge on the bundled schedule page of the app's host
 * and links it to native helpers. Before super.onCreate it fills the window with the stored theme
 * colour, attaches startup timing logs, registers two plugins and replaces the config, because the
 * bridge is built from them during that call. Afterwards it matches the WebView background, starts
 * the scheduling and settings receivers, refreshes widgets on a background thread and may ask for
 * notification permission. load installs the schedule WebView client and the download handler.
 * onNewIntent sends a notification's open_url into the WebView.
 */
package online.ixrivan.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.CapConfig;
import com.getcapacitor.WebViewListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BridgeActivity {
    /**
     * Static single-thread executor shared by every instance, so widget refreshes from onCreate
     * and onResume run one at a time off the main thread.
     */
    private static final ExecutorService WIDGETS = Executors.newSingleThreadExecutor();

    private void refreshWidgets() {
        // The task captures the application context, not the activity.
        Context application = getApplicationContext();
        WIDGETS.execute(() -> AtriumTransitionReceiver.refresh(application));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // elapsedRealtime is monotonic. Every AtriumStartup value below is in milliseconds from
        // this point.
        long launchStarted = SystemClock.elapsedRealtime();
        int background;
        // Only "dark" and "light" pick a fixed colour; an empty or any other value uses the
        // app_background resource.
        String theme = getSharedPreferences("CapacitorStorage", MODE_PRIVATE).getString("theme", "");
        if ("dark".equals(theme)) {
            background = 0xFF000000;
        } else if ("light".equals(theme)) {
            background = Color.rgb(245, 245, 247);
        } else {
            background = getResources().getColor(R.color.app_background);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(background));
        bridgeBuilder.addWebViewListener(new WebViewListener() {
            @Override public void onPageStarted(WebView webView) {
                Log.i("AtriumStartup", "document_start_ms=" + (SystemClock.elapsedRealtime() - launchStarted));
            }
            @Override public void onPageLoaded(WebView webView) {
                Log.i("AtriumStartup", "document_loaded_ms=" + (SystemClock.elapsedRealtime() - launchStarted));
                // Collects the page source label, paint entry times and navigation responseStart
                // in milliseconds. The callback receives the JSON string, encoded again as a JS
                // string literal.
                webView.evaluateJavascript("JSON.stringify({source:(window.AtriumPageSource||{}).source||(window.ScheduleV2&&window.Capacitor&&Capacitor.Plugins.ScheduleRepository?'native-shell':'network'),paint:performance.getEntriesByType('paint').map(function(e){return {name:e.name,ms:Math.round(e.startTime)}}),response_ms:Math.round((performance.getEntriesByType('navigation')[0]||{}).responseStart||0)})", result ->
                        Log.i("AtriumStartup", "web_timing=" + result));
            }
        });
        // Включаем custom-плагин обновлений ДО super.onCreate(), иначе Capacitor не увидит его
        registerPlugin(UpdaterPlugin.class);
        registerPlugin(ScheduleRepositoryPlugin.class);
        // Стартуем сразу с экрана расписания
        config = new CapConfig.Builder(this)
                .setHostname("atrium.example")
                .setAndroidScheme("https")
                .setAppendedUserAgentString("AtriumNative/2")
                .setStartPath("/_app/schedule.html")
                .create();
        // The bridge reads the plugins, listener and config during this call, so everything above
        // must come first.
        super.onCreate(savedInstanceState);
        // Фон WebView под тему, чтобы при запуске не было белой вспышки
        if (getBridge() != null && getBridge().getWebView() != null) {
            // The bridge and its WebView exist only after super.onCreate, and either may still be
            // null.
            getBridge().getWebView().setBackgroundColor(background);
        }
        Log.i("AtriumStartup", "bridge_ready_ms=" + (SystemClock.elapsedRealtime() - launchStarted));
        AtriumCheckReceiver.schedule(this);
        AtriumTransitionReceiver.observeSettings(this);
        refreshWidgets();
        askNotificationPermission();
    }

    @Override
    protected void load() {
        super.load();
        // super.load creates the bridge, so the client and download listener can only be attached
        // after it.
        if (getBridge() == null) return;

        ScheduleWebViewClient scheduleClient = new ScheduleWebViewClient(getBridge());
        getBridge().setWebViewClient(scheduleClient);

        WebView webView = getBridge().getWebView();
        if (webView != null) {
            // Скачивание файлов из WebView — через FileDownloader
            webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                // The schedule client is told about each download before FileDownloader receives
                // it; FileDownloader drops URLs outside the app's site.
                scheduleClient.downloadStarted();
                FileDownloader.download(this, url, userAgent, contentDisposition, mimeType);
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Widgets are refreshed again on every return to the foreground.
        refreshWidgets();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent rather than the launch one.
        setIntent(intent);
        handleOpenUrl(intent);
    }

    /** На Android 13+ просим POST_NOTIFICATIONS, если ещё не спрашивали или включены уведомления. */
    private void askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33.
        if (Build.VERSION.SDK_INT < 33) return;
        try {
            SharedPreferences prefs = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
            boolean asked = prefs.getBoolean("schedule_permission_asked", false);
            // Missing settings count as disabled: notif_changes "0" and notif_timer "off".
            boolean wantsMorning = "1".equals(prefs.getString("notif_changes", "0"));
            boolean wantsTimer = !"off".equals(prefs.getString("notif_timer", "off"));
            boolean wantsNotifications = wantsMorning || wantsTimer;
            // The first run asks whenever the permission is missing. After that it asks only while
            // a notification setting is on. Example: asked with notif_timer "15" asks again if
            // still denied; asked with both settings off returns here.
            if (asked && !wantsNotifications) return;
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                prefs.edit().putBoolean("schedule_permission_asked", true).apply();
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4204);
            } else if (!asked) {
                // The permission is already granted, so the flag is only set and later runs skip
                // this unless a setting is on.
                prefs.edit().putBoolean("schedule_permission_asked", true).apply();
            }
        } catch (Exception ignored) {}
    }

    /** Открывает в WebView ссылку из уведомления (extra open_url). */
    private void handleOpenUrl(Intent intent) {
        if (intent == null) return;
        String target = intent.getStringExtra("open_url");
        if (target == null || target.isEmpty() || getBridge() == null) return;

        WebView webView = getBridge().getWebView();
        if (webView == null) return;

        // Принимаем только ссылки нашего домена
        Uri uri = Uri.parse(target);
        // Only https links whose host exactly equals the app host are accepted; subdomains and
        // other schemes are rejected.
        if (!"https".equals(uri.getScheme()) || !"atrium.example".equals(uri.getHost())) return;
        // The root and "/schedule/" paths go to the bundled schedule page with the query kept.
        // Example: "/schedule/?group=5" becomes "/_app/schedule.html?group=5".
        if ("/schedule/".equals(uri.getPath()) || "/".equals(uri.getPath())) {
            target = "https://atrium.example/_app/schedule.html"
                + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
        }

        final String url = target;
        // Posting runs loadUrl on the WebView's thread after the current work finishes.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }
}
