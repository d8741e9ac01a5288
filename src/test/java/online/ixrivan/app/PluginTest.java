/*
 * Tests the native plugins through the same bridge messages the page sends: ScheduleRepository
 * storage, preferences, owners and calendar export; Updater info, calendar opening and the app
 * download. It also covers WebView file downloads and the static helpers
 * ScheduleRepository.validate and FileDownloader.fileName and mimeFor. Each test gets a reset app
 * and a started activity, because plugin calls need a live bridge.
 */
package online.ixrivan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private Context context;
    private MainActivity activity;

    /**
     * Reset comes before start, so the activity never sees files or static state left by an
     * earlier test.
     */
    @Before public void setUp() throws Exception {
        context = Apps.reset();
        activity = Apps.start().get();
    }

    private JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return Apps.call(activity, plugin, method, options);
    }

    /**
     * The page passes the package text and its manifest as raw and meta.
     */
    private JSONObject activate(String raw, JSONObject meta) throws Exception {
        return call("ScheduleRepository", "activate", new JSONObject().put("raw", raw).put("meta", meta));
    }

    @Test public void scheduleRepositoryKeepsPackagesAndSettings() throws Exception {
        String first = Apps.pack(5, new int[]{0, 600, 690, 0}).toString();
        // A valid package with its true manifest is accepted, and load returns both unchanged.
        assertTrue(activate(first, Apps.meta(first)).getBoolean("success"));
        JSONObject loaded = call("ScheduleRepository", "load", new JSONObject()).getJSONObject("data");
        assertEquals(first, loaded.getString("raw"));
        assertEquals(Apps.meta(first).toString(), loaded.getJSONObject("meta").toString());

        // Revision 6 replaces revision 5, but revision 4 is older and is ignored. So index.json
        // keeps revision 6 as active and revision 5, not 4, as previous.
        String newer = Apps.pack(6, new int[]{0, 700, 790, 1}).toString();
        activate(newer, Apps.meta(newer));
        String older = Apps.pack(4, new int[]{0, 800, 890, 1}).toString();
        activate(older, Apps.meta(older));
        JSONObject index = new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), "schedule-v2/index.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(ScheduleRepository.hash(newer), index.getJSONObject("active").getString("sha256"));
        assertEquals(ScheduleRepository.hash(first), index.getJSONObject("previous").getString("sha256"));

        // A manifest whose sha256 belongs to another text is rejected, and the error message is
        // the one the page receives.
        JSONObject wrong = Apps.meta(first).put("sha256", ScheduleRepository.hash(newer));
        JSONObject rejected = activate(first, wrong);
        assertFalse(rejected.getBoolean("success"));
        assertEquals("schedule_storage_error", rejected.getJSONObject("error").getString("message"));

        // Writes a preference, then reads it back with a call that has only the key.
        call("ScheduleRepository", "preference", new JSONObject().put("key", "week").put("value", "odd"));
        assertEquals("odd", call("ScheduleRepository", "preference", new JSONObject().put("key", "week")).getJSONObject("data").getString("value"));
        assertTrue(call("ScheduleRepository", "owner", new JSONObject().put("owner", "guest")).getBoolean("success"));
        assertTrue(call("ScheduleRepository", "owner", new JSONObject().put("owner", "42").put("value", new JSONObject())).getBoolean("success"));
        // An owner that looks like a relative path is refused, while "guest" and a plain number
        // are accepted.
        assertFalse(call("ScheduleRepository", "owner", new JSONObject().put("owner", "../42")).getBoolean("success"));

        // checked stamps the sync time that AtriumFreshnessNotifier.check later reads; a
        // one-minute margin absorbs the time the call takes.
        call("ScheduleRepository", "checked", new JSONObject());
        assertTrue(Math.abs(System.currentTimeMillis() - AtriumScheduleCache.lastSync(context)) < 60000);
    }

    /**
     * Calendar text is shared as a file through the app's FileProvider, wrapped in a chooser;
     * reading the content URI back must give the same text.
     */
    @Test public void scheduleRepositorySharesCalendar() throws Exception {
        String ics = "BEGIN:VCALENDAR\nVERSION:2.0\nEND:VCALENDAR\n";
        assertTrue(call("ScheduleRepository", "exportCalendar", new JSONObject().put("text", ics)).getBoolean("success"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/calendar", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("online.ixrivan.app.fileprovider", stream.getAuthority());
        try (InputStream in = context.getContentResolver().openInputStream(stream)) {
            assertEquals(ics, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Text that is not a calendar is refused.
        assertFalse(call("ScheduleRepository", "exportCalendar", new JSONObject().put("text", "hello")).getBoolean("success"));
    }

    @Test public void updaterGivesInfoAndOpensCalendar() throws Exception {
        JSONObject info = call("Updater", "getInfo", new JSONObject()).getJSONObject("data");
        // These are the test build's version values.
        assertEquals(1, info.getInt("versionCode"));
        assertEquals("1.0", info.getString("versionName"));

        String ics = "BEGIN:VCALENDAR\nEND:VCALENDAR\n";
        Intent viewer = new Intent(Intent.ACTION_VIEW).setDataAndType(
            Uri.parse("content://online.ixrivan.app.fileprovider/cache/atrium-week.ics"), "text/calendar");
        ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new android.content.pm.ActivityInfo();
        calendarApp.activityInfo.packageName = calendarApp.activityInfo.name = "calendar";
        // Registers a calendar app for this exact view intent, so exportCalendar can open the file
        // directly.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(viewer, calendarApp);
        // checkActivities(true) makes starting an unresolvable intent fail, so the chooser also
        // needs a resolver for the fallback below to start.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), calendarApp);
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(call("Updater", "exportCalendar", new JSONObject().put("content", ics)).getBoolean("success"));
        // The file is written to the cache directory under atrium-week.ics, the path inside the
        // content URI above.
        assertEquals(ics, new String(Files.readAllBytes(new File(context.getCacheDir(), "atrium-week.ics").toPath()), StandardCharsets.UTF_8));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/calendar", opened.getType());

        // With no calendar app left for the view intent, the same call falls back to a chooser and
        // still reports success.
        shadowOf(context.getPackageManager()).removeResolveInfosForIntent(viewer, "calendar");
        assertTrue(call("Updater", "exportCalendar", new JSONObject().put("content", ics)).getBoolean("success"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

        assertFalse(call("Updater", "exportCalendar", new JSONObject().put("content", "x")).getBoolean("success"));
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** DownloadManager's broadcast for the request with that id, finished with the given status. */
    private void complete(int index, int status) {
        DownloadManager.Request request = downloads().getRequest(index);
        shadowOf(request).setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) index));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void updaterDownloadsTheAppAndOffersToInstall() throws Exception {
        // A download with no options fetches the app's APK from the server's fixed path.
        assertTrue(call("Updater", "download", new JSONObject()).getBoolean("success"));
        assertEquals(1, downloads().getRequestCount());
        assertEquals(Uri.parse("https://atrium.example/download/app.apk"), shadowOf(downloads().getRequest(0)).getUri());
        complete(0, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer must be allowed to read the downloaded file's URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void webViewDownloadsFilesOfTheAppsHost() throws Exception {
        // The cookie set for the host should travel with the download request.
        CookieManager.getInstance().setCookie("https://atrium.example/", "session=abc");
        android.webkit.DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        // The name arrives percent-encoded in filename*, and the next assertion expects it decoded
        // with its slash replaced by an underscore, since a slash cannot appear in a file name.
        listener.onDownloadStart("https://atrium.example/files/7/", "Agent/1",
            "attachment; filename*=UTF-8''%D0%9E%D1%82%D1%87%D1%91%D1%82%202024%2F25.pdf", "application/octet-stream", 10);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("Отчёт 2024_25.pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", "Agent/1")));
        assertTrue(request.getRequestHeaders().toString().contains("session=abc"));
        complete(0, DownloadManager.STATUS_SUCCESSFUL);
        // The opened type comes from the .pdf extension, not from the application/octet-stream the
        // server gave.
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());

        listener.onDownloadStart("https://atrium.example/files/8/", "Agent/1", null, "text/plain", 10);
        complete(1, DownloadManager.STATUS_FAILED);
        // A failed download shows a toast instead of opening anything.
        assertEquals("Файл не скачался", ShadowToast.getTextOfLatestToast());

        listener.onDownloadStart("https://other.example/files/9/", "Agent/1", null, "text/plain", 10);
        // A file from another host is not queued: the count stays at the two earlier requests.
        assertEquals(2, downloads().getRequestCount());
    }

    /**
     * Any exception from validate counts as a rejection; returning normally fails the test.
     */
    private static void assertInvalid(String raw, JSONObject meta) {
        try {
            ScheduleRepository.validate(raw, meta);
            fail("accepted " + meta);
        } catch (Exception expected) {}
    }

    /** A change to a valid package, made before its true manifest is computed. */
    private interface Change { void apply(JSONObject pack) throws Exception; }

    /**
     * The manifest is computed after the change, so checksum, size and range still match, and only
     * the content rule under test can make validate fail.
     */
    private static void assertInvalid(Change change) throws Exception {
        JSONObject pack = Apps.pack(3, new int[]{0, 600, 690, 1});
        change.apply(pack);
        assertInvalid(pack.toString(), Apps.meta(pack.toString()));
    }

    @Test public void validateChecksChecksumRangeAndReferences() throws Exception {
        String raw = Apps.pack(3, new int[]{0, 600, 690, 1}).toString();
        // validate returns the parsed package.
        assertEquals(3, ScheduleRepository.validate(raw, Apps.meta(raw)).getLong("source_revision"));
        assertInvalid(raw, Apps.meta(raw).put("format", 1));
        // raw.length() counts chars, but the package holds Cyrillic text that takes more bytes in
        // UTF-8, so this size cannot match.
        assertInvalid(raw, Apps.meta(raw).put("bytes", raw.length()));
        assertInvalid(raw, Apps.meta(raw).put("revision", "1"));
        assertInvalid(raw, Apps.meta(raw).put("from", Apps.day(-1)));
        assertInvalid(raw, Apps.meta(raw).put("source_revision", 4));
        assertInvalid(pack -> pack.put("timezone", "Europe/Moscow"));
        assertInvalid(pack -> pack.getJSONObject("catalogs").remove("rooms"));
        // Day 3 lies past the package's to date, which is day 2.
        assertInvalid(pack -> pack.getJSONArray("lessons").getJSONObject(0).put("date", Apps.day(3)));
        // Only pair 1 has bells in this package.
        assertInvalid(pack -> pack.getJSONArray("lessons").getJSONObject(0).put("pair", 9));
        // There is one teacher, index 0, and two groups, indexes 0 and 1, so 1 and 2 point past
        // their catalogs.
        assertInvalid(pack -> pack.getJSONArray("lessons").getJSONObject(0).put("teacher", 1));
        assertInvalid(pack -> pack.getJSONArray("lessons").getJSONObject(0).put("discipline", -1));
        assertInvalid(pack -> pack.getJSONArray("lessons").getJSONObject(0).getJSONArray("groups").put(2));
    }

    @Test public void activateKeepsNewerAndIgnoresOlderOrSame() throws Exception {
        String first = Apps.store(Apps.pack(5, new int[]{0, 600, 690, 0}));
        // Same source_revision with an earlier from is not newer, so the stored package stays
        // active.
        JSONObject earlier = Apps.pack(5, new int[]{0, 600, 690, 1}).put("from", Apps.day(-1));
        Apps.store(earlier);
        assertEquals(first, ScheduleRepository.load(context).getString("raw"));
        Apps.store(new JSONObject(first));
        // Storing the active package again does not move it into previous.
        assertFalse(new String(Files.readAllBytes(new File(context.getFilesDir(), "schedule-v2/index.json").toPath()), StandardCharsets.UTF_8).contains("previous"));
        // Same revision with a later from counts as newer and becomes active.
        String later = Apps.store(Apps.pack(5, new int[]{1, 600, 690, 1}).put("from", Apps.day(1)));
        assertEquals(later, ScheduleRepository.load(context).getString("raw"));
    }

    @Test public void downloadNamesAndTypes() {
        // Both + and %20 decode to spaces, and the parameter after the name is ignored.
        assertEquals("a b c.docx", FileDownloader.fileName("https://atrium.example/f/", "attachment; filename*=UTF-8''a+b%20c.docx; size=3", null));
        assertEquals("report.xlsx", FileDownloader.fileName("https://atrium.example/files/report.xlsx", null, null));
        // A malformed escape in filename* falls back to the last segment of the URL path.
        assertEquals("report.xlsx", FileDownloader.fileName("https://atrium.example/files/report.xlsx", "attachment; filename*=UTF-8''%E0%A4%", null));
        // The extension is matched case-insensitively, and a known extension overrides the given
        // type.
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", FileDownloader.mimeFor("A.DOCX", "text/plain"));
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", FileDownloader.mimeFor("a.xlsx", null));
        assertEquals("text/plain", FileDownloader.mimeFor("a.txt", "text/plain"));
        // For a .txt name the given type is kept, and an empty one gives application/octet-stream.
        assertEquals("application/octet-stream", FileDownloader.mimeFor("a.txt", ""));
    }
}
