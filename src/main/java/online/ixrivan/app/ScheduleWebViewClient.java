/*
 * Steers the app's WebView between locally served pages and its remote HTTPS host. Requests to
 * that host for a few local paths are answered in the app: with a generated bridge script, with
 * the stored schedule package, or through the parent class's handler. Other requests load
 * normally. Navigations to the root or schedule path are rewritten to the local schedule page. For
 * remote pages on the host, a 12-second watchdog and main-frame load errors both lead to a single
 * alert offering a return to the schedule.
 */
package online.ixrivan.app;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.JSExport;
import com.getcapacitor.PluginHandle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class ScheduleWebViewClient extends BridgeWebViewClient {
    private final Bridge bridge;
    /**
     * Main-looper handler, so the watchdog and the dialog it opens run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set while the alert is showing, so repeated timeouts or errors do not stack dialogs; it is
     * cleared on dismiss.
     */
    private boolean errorVisible;
    private Runnable watchdog;
    ScheduleWebViewClient(Bridge bridge) { super(bridge); this.bridge = bridge; }
    private boolean own(Uri uri) {
        return "https".equals(uri.getScheme()) && "atrium.example".equals(uri.getHost());
    }
    /**
     * Local paths are the ones this client serves without the network; all other paths on the host
     * count as remote.
     */
    private boolean local(Uri uri) {
        String path = uri.getPath();
        return own(uri) && path != null &&
            (path.equals("/schedule/") || path.equals("/") || path.startsWith("/_app/"));
    }
    private void failure(WebView view) {
        if (errorVisible) return;
        errorVisible = true;
        // Stops the stalled load before offering the choice.
        view.stopLoading();
        new AlertDialog.Builder(view.getContext())
            .setTitle("Раздел не загрузился")
            .setMessage("Для этой страницы нужна связь с сервером. Сохранённое расписание доступно. Если вы отправляли изменения, проверьте результат после восстановления связи.")
            .setPositiveButton("К расписанию", (dialog, which) ->
                view.loadUrl("https://atrium.example/_app/schedule.html"))
            .setNegativeButton("Остаться", null)
            .setOnDismissListener(dialog -> errorVisible = false)
            .show();
    }
    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Any earlier watchdog is cancelled first, so only the latest page start can time out.
        if (watchdog != null) handler.removeCallbacks(watchdog);
        // Only remote pages on the host are watched; local pages and other hosts get no timeout.
        if (own(Uri.parse(url)) && !local(Uri.parse(url))) {
            watchdog = () -> failure(view);
            // If 12000 ms pass without onPageFinished, an error or downloadStarted, the alert is
            // shown.
            handler.postDelayed(watchdog, 12000);
        }
    }
    @Override public void onPageFinished(WebView view, String url) {
        if (watchdog != null) handler.removeCallbacks(watchdog);
        super.onPageFinished(view, url);
    }
    @Override public void onReceivedError(
        WebView view, WebResourceRequest request, WebResourceError error
    ) {
        super.onReceivedError(view, request, error);
        // Subresource errors are ignored. A main-frame error on any URL outside the local paths,
        // including other hosts, cancels the watchdog and shows the alert at once.
        if (request.isForMainFrame() && !local(request.getUrl())) {
            if (watchdog != null) handler.removeCallbacks(watchdog);
            failure(view);
        }
    }
    /**
     * Cancels the watchdog when a navigation turns into a download, so the timeout does not treat
     * it as a stalled page.
     */
    void downloadStarted() {
        if (watchdog != null) handler.removeCallbacks(watchdog);
    }
    private WebResourceResponse bridgeScript() {
        try {
            ArrayList<PluginHandle> plugins = new ArrayList<>();
            // Only these named plugins are exported to the page; any not registered on the bridge
            // are skipped.
            for (String name : new String[]{
                "Preferences", "Updater", "ScheduleRepository", "CapacitorCookies", "CapacitorHttp"
            }) {
                PluginHandle plugin = bridge.getPlugin(name);
                if (plugin != null) plugins.add(plugin);
            }
            // The guard skips all injection when the page already reports a native Capacitor
            // runtime, so the bridge is not installed twice.
            String script =
                "if(!window.Capacitor || !window.Capacitor.isNativePlatform || !window.Capacitor.isNativePlatform()){" +
                JSExport.getGlobalJS(bridge.getContext(), false, false) +
                "window.WEBVIEW_SERVER_URL='https://atrium.example';" +
                JSExport.getBridgeJS(bridge.getContext()) +
                JSExport.getPluginJS(plugins) + "}";
            return new WebResourceResponse(
                "application/javascript",
                "UTF-8",
                new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8))
            );
        } catch (Exception error) {
            // Returning null lets the WebView fetch the script itself.
            return null;
        }
    }
    private WebResourceResponse schedulePackage(WebView view) {
        Map<String, String> headers = new HashMap<>();
        // no-store applies to all three outcomes below, so the WebView does not cache any package
        // response.
        headers.put("Cache-Control", "no-store");
        try {
            // packageFile fills meta[0] with the package metadata
            JSONObject[] meta = new JSONObject[1];
            File file = ScheduleRepository.packageFile(
                bridge.getContext().getApplicationContext(), meta
            );
            // When no package is stored, the response is an empty 404.
            if (file == null) {
                return new WebResourceResponse(
                    "application/json", "UTF-8", 404, "Not Found", headers,
                    new ByteArrayInputStream(new byte[0])
                );
            }
            // The metadata travels in a header, while the file body is streamed unchanged.
            headers.put("X-Atrium-Meta", meta[0].toString());
            return new WebResourceResponse(
                "application/json", "UTF-8", 200, "OK", headers,
                new FileInputStream(file)
            );
        } catch (Exception error) {
            // Any failure, including one in the metadata step, becomes an empty 500.
            return new WebResourceResponse(
                "application/json", "UTF-8", 500, "Error", headers,
                new ByteArrayInputStream(new byte[0])
            );
        }
    }
    @Override public WebResourceResponse shouldInterceptRequest(
        WebView view, WebResourceRequest request
    ) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        // The two generated endpoints are checked first and match any request method.
        if (own(uri) && "/_app/native-bridge.js".equals(path)) return bridgeScript();
        if (own(uri) && "/_app/schedule-package.json".equals(path)) return schedulePackage(view);
        // Other GET requests to local paths or to /_capacitor go to the parent's handler;
        // everything else, including non-GET requests, returns null and loads from the network.
        if (own(uri) && "GET".equals(request.getMethod()) && path != null &&
            (path.equals("/") || path.equals("/schedule/") || path.startsWith("/_app/") || path.startsWith("/_capacitor"))) {
            return super.shouldInterceptRequest(view, request);
        }
        return null;
    }
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (!own(uri)) return super.shouldOverrideUrlLoading(view, request);
        // Clears the stored identity but does not stop the navigation, which falls through to
        // return false.
        if ("/logout/".equals(uri.getPath())) {
            ScheduleRepository.clearIdentity(view.getContext());
        }
        // Root and schedule links are replaced by the local schedule page, with the encoded query
        // passed through as is: /schedule/?day=2 opens schedule.html?day=2.
        if ("/".equals(uri.getPath()) || "/schedule/".equals(uri.getPath())) {
            String query = uri.getEncodedQuery();
            view.loadUrl("https://atrium.example/_app/schedule.html" + (query == null ? "" : "?" + query));
            return true;
        }
        // Other pages on the host load in the WebView itself.
        return false;
    }
}
