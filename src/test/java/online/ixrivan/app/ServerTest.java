/*
 * Runs the jobs that fetch from the server under Robolectric: syncing the offline package, the
 * morning check that stores a widget snapshot for the current selection, change and update
 * notifications, and the morning alarm's warning about an old copy. Each test places the server's
 * answers with Apps.serve and then polls with Apps.await, because the jobs run off the test
 * thread. Results are read back from the stored package, AtriumScheduleCache, widget id 7's drawn
 * views and the notification shadow.
 */
package online.ixrivan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The jobs that reach the app's server, here the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private Context context;
    /**
     * Minute value from Apps.now, which Apps.hhmm turns into clock text for snapshot lessons.
     */
    private int m;

    @Before public void setUp() throws Exception {
        context = Apps.reset();
        m = Apps.now();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String stored() throws Exception {
        // Raw text of the stored package, or null when nothing is stored yet.
        return ScheduleRepository.load(context).optString("raw", null);
    }

    private void placeWidget() {
        // Binds id 7 to AtriumWidget so that refresh broadcasts have a widget to draw. shown()
        // reads the same id.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(7, new ComponentName(context, AtriumWidget.class));
    }

    @Test public void widgetRefreshSyncsThePackage() throws Exception {
        placeWidget();
        String raw = Apps.pack(1, new int[]{0, 600, 690, 0}).toString();
        Apps.serve("package.json", raw);
        // The refresh broadcast is expected to sync the package as well as redraw, so the served
        // raw text must end up stored.
        context.sendBroadcast(new Intent("online.ixrivan.app.WIDGET_REFRESH").setClass(context, AtriumWidget.class));
        Apps.await(() -> raw.equals(stored()));
        Apps.await(() -> AtriumScheduleCache.lastSync(context) > 0);
        long first = AtriumScheduleCache.lastSync(context);

        // Another sync returns at once while the widget's is still running.
        Apps.await(() -> { ScheduleRepository.sync(context); return AtriumScheduleCache.lastSync(context) > first; });
        assertEquals(raw, stored());

        // Revision 2 moves the first lesson five days ahead. Sync is expected to throw and keep
        // the previous copy rather than store the new one.
        JSONObject bad = Apps.pack(2, new int[]{0, 600, 690, 0});
        bad.getJSONArray("lessons").getJSONObject(0).put("date", Apps.day(5));
        Apps.serve("package.json", bad.toString());
        assertThrows(Exception.class, () -> ScheduleRepository.sync(context));
        assertEquals(raw, stored());
    }

    /** A snapshot as the server computes it for the widget, kept for token t. */
    private JSONObject snapshot() throws Exception {
        // The lesson runs from one to three minutes ahead, so it is still upcoming today when
        // drawn.
        JSONObject lesson = new JSONObject().put("pair", 2).put("start", Apps.hhmm(m + 1)).put("end", Apps.hhmm(m + 3))
            .put("discipline", "Химия").put("room", "Б-202").put("type_label", "ПР");
        return new JSONObject().put("today", Apps.day(0)).put("shown_date", Apps.day(0)).put("group", "ИВТ-21")
            .put("today_lessons", new JSONArray().put(lesson));
    }

    private void morningCheck() {
        context.sendBroadcast(new Intent(AtriumCheckReceiver.ACTION).setClass(context, AtriumCheckReceiver.class));
    }

    @Test public void morningCheckStoresTheSnapshotForTheSelection() throws Exception {
        placeWidget();
        // The token picks the file widget-t.json, and the group is the selection the snapshot must
        // match to be kept.
        Apps.prefs().edit().putString("widget_token", "t").putString("widget_group", "ИВТ-21").commit();
        Apps.serve("widget-t.json", snapshot().toString());
        morningCheck();
        // Polls until the widget shows the snapshot's discipline. shown() gives null before id 7
        // is drawn.
        Apps.await(() -> "Химия".equals(shown(R.id.bc_name)));
        assertNotNull(AtriumScheduleCache.load(context, "t", "ИВТ-21", "", "0"));

        // Taking the selection before changing the group shows that accept refuses a snapshot
        // fetched for an outdated selection and stores nothing under the new group.
        AtriumScheduleCache.Selection old = new AtriumScheduleCache.Selection(context);
        Apps.prefs().edit().putString("widget_group", "ПИ-22").commit();
        assertFalse(AtriumScheduleCache.accept(context, old, snapshot()));
        assertNull(AtriumScheduleCache.load(context, "t", "ПИ-22", "", "0"));

        // Demo mode reads only the snapshot, so it is kept even with a package stored.
        Apps.store(Apps.pack(1, new int[]{0, 600, 690, 0}));
        Apps.prefs().edit().putString("widget_demo", "1").commit();
        // Even with a package stored, a snapshot marked demo is expected to be drawn, with the
        // title Пример.
        Apps.serve("widget-t.json", snapshot().put("demo", true).toString());
        morningCheck();
        Apps.await(() -> "Пример".equals(shown(R.id.w_title)));
    }

    private String shown(int id) {
        android.view.View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(7);
        // Null when the widget has not been drawn, so await keeps polling instead of failing.
        return widget == null ? null : ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test public void snapshotChangesAndUpdatesNotifyOnce() throws Exception {
        // notif_changes turns on change notifications for this run.
        Apps.prefs().edit().putString("widget_token", "t").putString("notif_changes", "1").commit();
        Apps.serve("widget-t.json", snapshot()
            .put("changes", new JSONArray().put(new JSONObject().put("id", "c7").put("text", "2 пара перенесена в Б-202")))
            .put("update", new JSONObject().put("major", true).put("version_code", 2).put("version_name", "2.0")).toString());
        // Called directly, so its notifications are asserted right after it returns.
        AtriumNotifier.refreshSchedule(context);
        assertEquals("2 пара перенесена в Б-202", notifications().getNotification(4501).extras.getCharSequence("android.text").toString());
        assertNotNull(notifications().getNotification(4401));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        AtriumNotifier.refreshSchedule(context);
        assertEquals(0, notifications().size());
    }

    /** Delivers the morning alarm that MainActivity set. */
    private void fireMorningAlarm() {
        // Fires the first alarm whose saved intent carries the morning check action and fails if
        // there is none, so Apps.start must have scheduled it.
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (AtriumCheckReceiver.ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                return;
            }
        }
        fail("no morning alarm");
    }

    @Test public void morningAlarmSyncsAndWarnsOfAnOldCopy() throws Exception {
        Apps.start();
        String raw = Apps.pack(1, new int[]{0, 600, 690, 0}).toString();
        Apps.serve("package.json", raw);
        fireMorningAlarm();
        Apps.await(() -> raw.equals(stored()));
        // Lets pending work finish before the package file is removed.
        Apps.settle();

        // Once the package file is gone the sync cannot fetch it, and the last sync is set four
        // days back, so warning 4601 is expected.
        new java.io.File(Apps.STUB, "package.json").delete();
        Apps.prefs().edit().putString("schedule_last_sync_at", String.valueOf(System.currentTimeMillis() - 4 * 86400000L)).commit();
        fireMorningAlarm();
        Apps.await(() -> notifications().getNotification(4601) != null);

        // A new revision lets the sync succeed, after which 4601 is expected to be removed.
        Apps.serve("package.json", Apps.pack(2, new int[]{0, 600, 690, 0}).toString());
        fireMorningAlarm();
        Apps.await(() -> notifications().getNotification(4601) == null);
    }
}
