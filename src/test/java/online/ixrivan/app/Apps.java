package online.ixrivan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** What the tests share: a started app, plugin calls as the page makes them, packages of today. */
final class Apps {
    static final File STUB = new File(System.getProperty("stub.data", "target/stub/data"));

    private Apps() {}

    /** A fresh device: a WebView provider, no stored copy or paths in memory, an empty stand-in server. */
    static Context reset() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        settle();
        // The app and FileProvider keep state in static fields, which outlive a test here.
        for (String name : new String[]{"cachedMeta", "cachedRaw", "cachedData"}) set(ScheduleRepository.class, name, null);
        for (String name : new String[]{"observed", "listener", "localTransition"}) set(AtriumTransitionReceiver.class, name, null);
        Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        File[] files = STUB.listFiles();
        if (files != null) for (File file : files) file.delete();
        return RuntimeEnvironment.getApplication();
    }

    /** The widget and the morning check work on threads of their own: lets them finish. */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().startsWith("Thread-")) thread.join(10000);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A plugin call posted to the bridge as the page posts it; the answer the WebView gets back. */
    static JSONObject call(MainActivity activity, String plugin, String method, JSONObject options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String id = String.valueOf(System.nanoTime());
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", options).toString());
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
            }
        }
        throw new AssertionError("no answer to " + plugin + "." + method);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static String day(int offset) {
        return WidgetTiming.date(System.currentTimeMillis() + offset * 86400000L);
    }

    static String hhmm(int minute) {
        return String.format(java.util.Locale.US, "%02d:%02d", minute / 60, minute % 60);
    }

    /**
     * A package from today to the day after tomorrow. Each lesson is {day offset, start minute, end
     * minute, group}; pair n rings from its start to its end with a break in the middle, teacher 0
     * teaches it in room 0, and coverage holds from yesterday on.
     */
    static JSONObject pack(long sourceRevision, int[]... lessons) throws Exception {
        JSONObject bells = new JSONObject();
        JSONArray list = new JSONArray();
        for (int i = 0; i < lessons.length; i++) {
            int[] l = lessons[i];
            int middle = (l[1] + l[2]) / 2;
            bells.put(String.valueOf(i + 1), new JSONObject().put("start", hhmm(l[1])).put("end", hhmm(l[2]))
                .put("break", hhmm(middle)).put("break_end", hhmm(Math.min(middle + 1, l[2]))));
            list.put(new JSONObject().put("date", day(l[0])).put("pair", i + 1).put("teacher", 0)
                .put("discipline", i % 2).put("type", i % 2).put("groups", new JSONArray().put(l[3]))
                .put("rooms", new JSONArray().put(0)).put("room_label", "А-10" + (i + 1)));
        }
        return new JSONObject().put("format", 2).put("timezone", "Asia/Novosibirsk")
            .put("from", day(0)).put("to", day(2)).put("source_revision", sourceRevision)
            .put("catalogs", new JSONObject()
                .put("teachers", new JSONArray().put("Иванов Пётр Сергеевич"))
                .put("groups", new JSONArray().put("ИВТ-21").put("ПИ-22"))
                .put("rooms", new JSONArray().put("А-101"))
                .put("disciplines", new JSONArray().put("Математический анализ").put("Физика"))
                .put("types", new JSONArray().put("Лекция").put("Лабораторная")))
            .put("bells", bells).put("lessons", list)
            .put("coverage", new JSONArray().put(new JSONObject().put("teacher", "Иванов Пётр Сергеевич")
                .put("from", day(-1)).put("to", day(2))));
    }

    /** The manifest the server gives for a package text. */
    static JSONObject meta(String raw) throws Exception {
        JSONObject p = new JSONObject(raw);
        String sha = ScheduleRepository.hash(raw);
        return new JSONObject().put("format", 2).put("sha256", sha).put("revision", sha)
            .put("bytes", raw.getBytes(StandardCharsets.UTF_8).length).put("from", p.getString("from"))
            .put("to", p.getString("to")).put("source_revision", p.getLong("source_revision"));
    }

    /** Stores a package as the web app does, through ScheduleRepository.activate. */
    static String store(JSONObject pack) throws Exception {
        String raw = pack.toString();
        ScheduleRepository.activate(RuntimeEnvironment.getApplication(), raw, meta(raw));
        return raw;
    }

    /** Writes a file into the stand-in server's data folder. */
    static void serve(String name, String content) throws Exception {
        STUB.mkdirs();
        Files.write(new File(STUB, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The minute of the day now, in the schedule's timezone. Tests place today's pairs from one
     * minute before it to five after, so in the last minutes of a day and its first one this waits
     * until they fit.
     */
    static int now() throws InterruptedException {
        int minute;
        while ((minute = WidgetTiming.minutes(System.currentTimeMillis())) < 1 || minute > 24 * 60 - 6) Thread.sleep(1000);
        return minute;
    }

    /** Waits, running the main looper, until the app's background work makes condition true. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        throw new AssertionError("timed out");
    }
}
