/*
 * Robolectric tests of MainActivity. They cover the startup page, the theme colour, the morning
 * alarm, which links the activity agrees to open, and how ScheduleWebViewClient serves in-app
 * files, rewrites schedule links, handles logout and reports load errors. Each test starts from
 * Apps.reset, so no stored package or static state carries over.
 */
package online.ixrivan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context context;

    /**
     * A fresh context per test, so packages stored in one test do not appear in the next.
     */
    @Before public void setUp() throws Exception { context = Apps.reset(); }

    @Test public void startsBridgeOnStartPageWithThemeAndMorningCheck() {
        // Expected window backgrounds, index-matched with themes: black for dark, light grey for
        // light, white for system.
        int[] colors = {0xFF000000, 0xFFF5F5F7, 0xFFFFFFFF};
        String[] themes = {"dark", "light", "system"};
        for (int i = 0; i < themes.length; i++) {
            // commit writes synchronously, so the activity built on the next line already sees the
            // theme.
            Apps.prefs().edit().putString("theme", themes[i]).commit();
            MainActivity activity = Apps.start().get();
            assertEquals(themes[i], colors[i], ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
            WebView webView = activity.getBridge().getWebView();
            assertEquals("https://atrium.example/_app/schedule.html", shadowOf(webView).getLastLoadedUrl());
            assertTrue(activity.getBridge().getWebViewClient() instanceof ScheduleWebViewClient);
            // The notification permission request is checked only on the first start.
            if (i == 0) assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        }
        // Every start calls AtriumCheckReceiver.schedule, and the assertions check that the next
        // alarm repeats daily and falls at minute 420 (07:00) in the schedule's timezone.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(7 * 60, WidgetTiming.minutes(alarm.triggerAtTime));
        System.out.println("Started: " + shadowOf(Apps.start().get().getBridge().getWebView()).getLastLoadedUrl()
            + ", morning check at " + new java.util.Date(alarm.triggerAtTime));
    }

    private String openUrl(ActivityController<MainActivity> controller, String url) {
        WebView webView = controller.get().getBridge().getWebView();
        // Loading about:blank first means a link the activity refuses leaves about:blank as the
        // last URL, and the assertions can tell a refusal from an earlier load.
        webView.loadUrl("about:blank");
        // newIntent delivers the link through onNewIntent; idling the main looper runs the load it
        // posts.
        controller.newIntent(new Intent(context, MainActivity.class).putExtra("open_url", url));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test public void opensOnlyLinksOfTheAppsHost() {
        ActivityController<MainActivity> controller = Apps.start();
        // A /schedule/ link is rewritten to the bundled page, with its query string kept as is.
        assertEquals("https://atrium.example/_app/schedule.html?group=%D0%98",
            openUrl(controller, "https://atrium.example/schedule/?group=%D0%98"));
        assertEquals("https://atrium.example/settings/?tab=app", openUrl(controller, "https://atrium.example/settings/?tab=app"));
        // Another host, or the same host over plain http, is refused and leaves the page
        // unchanged.
        assertEquals("about:blank", openUrl(controller, "https://other.example/schedule/"));
        assertEquals("about:blank", openUrl(controller, "http://atrium.example/schedule/"));
        // A link that starts the app opens as well: Capacitor hands the launch intent to onNewIntent.
        MainActivity started = Robolectric.buildActivity(MainActivity.class,
            new Intent(context, MainActivity.class).putExtra("open_url", "https://atrium.example/settings/?tab=app")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://atrium.example/settings/?tab=app", shadowOf(started.getBridge().getWebView()).getLastLoadedUrl());
    }

    /**
     * Reads the intercepted response's whole stream as UTF-8 text.
     */
    private static String body(WebResourceResponse response) throws Exception {
        try (InputStream in = response.getData(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    @Test public void servesInAppPagesAndGuardsServerPages() throws Exception {
        MainActivity activity = Apps.start().get();
        WebView webView = activity.getBridge().getWebView();
        ScheduleWebViewClient client = (ScheduleWebViewClient) activity.getBridge().getWebViewClient();

        // The bridge script is served from inside the app and must mention both plugins the page
        // calls.
        WebResourceResponse script = client.shouldInterceptRequest(webView, Apps.request("https://atrium.example/_app/native-bridge.js", false));
        assertEquals("application/javascript", script.getMimeType());
        String js = body(script);
        assertTrue(js.contains("ScheduleRepository") && js.contains("Updater"));

        String url = "https://atrium.example/_app/schedule-package.json";
        // Before any package is stored, the package URL answers 404. After Apps.store it answers
        // 200 with the exact stored text, and the manifest travels in the X-Atrium-Meta header.
        assertEquals(404, client.shouldInterceptRequest(webView, Apps.request(url, false)).getStatusCode());
        String raw = Apps.store(Apps.pack(1, new int[]{0, 600, 690, 0}));
        WebResourceResponse stored = client.shouldInterceptRequest(webView, Apps.request(url, false));
        assertEquals(200, stored.getStatusCode());
        assertEquals(raw, body(stored));
        assertEquals(ScheduleRepository.hash(raw), new JSONObject(stored.getResponseHeaders().get("X-Atrium-Meta")).getString("sha256"));

        assertTrue(body(client.shouldInterceptRequest(webView, Apps.request("https://atrium.example/_app/schedule.html", true))).contains("native-bridge.js"));

        // Returning true means the WebView does not follow the server link itself; the client
        // loads the in-app page instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, Apps.request("https://atrium.example/schedule/?group=A", true)));
        assertEquals("https://atrium.example/_app/schedule.html?group=A", shadowOf(webView).getLastLoadedUrl());

        // Stores a signed-in owner so the logout link can be seen resetting it to guest.
        ScheduleRepository.value(context, "pref-identity", new JSONObject().put("value", new JSONObject().put("owner", "42")));
        client.shouldOverrideUrlLoading(webView, Apps.request("https://atrium.example/logout/", true));
        assertEquals("guest", ScheduleRepository.value(context, "pref-identity", null).getJSONObject("value").getString("owner"));

        // A host-lookup failure on a main-frame request should open a dialog with the
        // section-not-loaded title.
        client.onReceivedError(webView, Apps.request("https://atrium.example/settings/", true), new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
        assertEquals("Раздел не загрузился", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    }
}
