/*
 * Covers the home-screen widget and the pair notification drawn from the stored package under
 * Robolectric: the drawn card and rows, row clicks, compact mode, empty states, which lessons each
 * selection key picks, rolling over to the next day, transition alarms, the delayed redraw after a
 * settings change, and vibration. Tests store packages timed around the current minute m with
 * Apps.store, place widget 7 through a real APPWIDGET_UPDATE broadcast and read the views back
 * through shadows. The assertions expect storing a package alone to post the pair notification and
 * vibrate, with no separate refresh.
 */
package online.ixrivan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private Context context;
    private int m;

    @Before public void setUp() throws Exception {
        context = Apps.reset();
        m = Apps.now();
    }

    /** A widget placed on the home screen, drawn by an APPWIDGET_UPDATE broadcast. */
    private int place() throws Exception {
        // The same id 7 that ServerTest binds. widget(7) below relies on it.
        int id = 7;
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, new ComponentName(context, AtriumWidget.class));
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, AtriumWidget.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Running the main looper delivers the broadcast, and settle finishes later work. Without
        // both, views could be read before they are drawn.
        shadowOf(Looper.getMainLooper()).idle();
        Apps.settle();
        return id;
    }

    private View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id);
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Hidden views give null, so a null assertion means the view is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Today: pair 1 runs now (its break starts next minute), pairs 2 and 3 follow; group ИВТ-21. */
    private void storeDay() throws Exception {
        // Pair 1 runs m to m+3, pair 2 m+3 to m+4 and pair 3 m+4 to m+5.
        Apps.store(Apps.pack(1, new int[]{0, m, m + 3, 0}, new int[]{0, m + 3, m + 4, 0}, new int[]{0, m + 4, m + 5, 0}));
    }

    @Test public void widgetDrawsTheStoredDay() throws Exception {
        Apps.prefs().edit().putString("widget_group", "ИВТ-21").commit();
        storeDay();
        View root = widget(place());
        assertEquals("Гр. ИВТ-21", text(root, R.id.w_title));
        assertEquals("1", text(root, R.id.bc_num));
        assertEquals("Математический анализ", text(root, R.id.bc_name));
        assertEquals("А-101", text(root, R.id.bc_room));
        assertEquals(Apps.hhmm(m) + "–" + Apps.hhmm(m + 3), text(root, R.id.bc_time));
        // Accepts either form, because the break can begin between storing and drawing.
        assertTrue(text(root, R.id.bc_chrono) != null || text(root, R.id.bc_sub).startsWith("перемена"));
        assertEquals("Физика", text(root, R.id.row2_disc));
        // The first row is hidden, and the next pair appears in row2.
        assertEquals(View.GONE, root.findViewById(R.id.row0).getVisibility());
        // Kept so that compact mode can be shown to draw the name smaller.
        float size = ((TextView) root.findViewById(R.id.bc_name)).getTextSize();

        // A row click is expected to open MainActivity with the group's schedule page in the
        // open_url extra.
        root.findViewById(R.id.row2).performClick();
        Intent open = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://atrium.example/schedule/?group=%D0%98%D0%92%D0%A2-21", open.getStringExtra("open_url"));

        Apps.prefs().edit().putString("widget_compact", "1").commit();
        // A redraw picks up widget_compact.
        AtriumTransitionReceiver.refresh(context);
        assertTrue(((TextView) widget(7).findViewById(R.id.bc_name)).getTextSize() < size);
    }

    @Test public void widgetWithoutCopyAsksToSignInOrRefresh() throws Exception {
        // With no token the widget asks to sign in. With a token but no stored copy it asks for a
        // manual refresh.
        assertEquals("Войдите в приложении", text(widget(place()), R.id.w_empty));
        Apps.prefs().edit().putString("widget_token", "t").commit();
        AtriumTransitionReceiver.refresh(context);
        assertEquals("Нет копии · нажмите ⟳", text(widget(7), R.id.w_empty));
    }

    /**
     * Sets one selection key, loads data through it and removes the key again, so each call sees
     * only the key it was given.
     */
    private JSONObject selection(String key, String value) {
        Apps.prefs().edit().putString(key, value).commit();
        JSONObject data = new AtriumScheduleCache.Selection(context).load(context);
        Apps.prefs().edit().remove(key).commit();
        return data;
    }

    private static List<String> disciplines(JSONObject data) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < data.getJSONArray("today_lessons").length(); i++) {
            names.add(data.getJSONArray("today_lessons").getJSONObject(i).getString("discipline"));
        }
        return names;
    }

    @Test public void widgetDataFollowsTheSelection() throws Exception {
        // The second lesson's last value is 1 and it belongs to ПИ-22. The lowercase "пи-22" still
        // finds it, so group matching ignores case, while the room and the teacher match both
        // lessons.
        Apps.store(Apps.pack(1, new int[]{0, m + 1, m + 3, 0}, new int[]{0, m + 3, m + 5, 1}));
        assertEquals(List.of("Математический анализ"), disciplines(selection("widget_group", "ИВТ-21")));
        assertEquals(List.of("Физика"), disciplines(selection("widget_group", "пи-22")));
        assertEquals(2, disciplines(selection("widget_room", "А-101")).size());
        assertEquals(2, disciplines(selection("widget_teacher", "Иванов Пётр Сергеевич")).size());
        // The stored pref-identity names a teacher. An empty widget_group then falls back to that
        // teacher and shows both lessons.
        ScheduleRepository.value(context, "pref-identity", new JSONObject().put("value", new JSONObject().put("teacher", "Иванов Пётр Сергеевич")));
        JSONObject own = selection("widget_group", "");
        assertEquals("Иванов Пётр Сергеевич", own.getString("teacher"));
        assertEquals(2, disciplines(own).size());
        // An unknown group gives data_unavailable, and the widget shows the no-saved-data text
        // instead of lessons.
        JSONObject unknown = selection("widget_group", "XX-1");
        assertTrue(unknown.getBoolean("data_unavailable"));
        Apps.prefs().edit().putString("widget_group", "XX-1").commit();
        assertEquals("Нет сохранённых данных · откройте приложение", text(widget(place()), R.id.w_empty));
    }

    @Test public void widgetDataShowsTheNextDayWithPairsOnceTodayIsOver() throws Exception {
        // Today's only pair ends at m, an excluded end minute, so today is over and the next day
        // with pairs, two days ahead, is shown without a label. When that day is one day ahead it
        // is labelled Завтра.
        Apps.store(Apps.pack(1, new int[]{0, m - 1, m, 0}, new int[]{2, 600, 690, 0}));
        JSONObject data = selection("widget_group", "ИВТ-21");
        assertEquals(Apps.day(2), data.getString("shown_date"));
        assertEquals("", data.getString("day_label"));
        assertFalse(data.getBoolean("is_today"));
        Apps.store(Apps.pack(2, new int[]{0, m - 1, m, 0}, new int[]{1, 600, 690, 0}));
        assertEquals("Завтра", selection("widget_group", "ИВТ-21").getString("day_label"));
    }

    private List<ShadowAlarmManager.ScheduledAlarm> transitions() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Picks alarms by target component, so the morning check alarm is left out.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AtriumTransitionReceiver.class.getName())) alarms.add(alarm);
        }
        return alarms;
    }

    @Test public void transitionsRedrawAtPhaseBoundariesAndOnSettings() throws Exception {
        Apps.prefs().edit().putString("widget_group", "ИВТ-21").commit();
        storeDay();
        AtriumTransitionReceiver.refresh(context);
        // With no widget and no timer notification, refresh is expected to schedule no transition
        // alarm.
        assertTrue("no widget, no notification", transitions().isEmpty());

        // Without exact-alarm permission one transition alarm is expected, and with it two.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        int id = place();
        assertEquals(1, transitions().size());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AtriumTransitionReceiver.refresh(context);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = transitions();
        assertEquals(2, alarms.size());
        long now = System.currentTimeMillis();
        ScheduleState state = new ScheduleState(new AtriumScheduleCache.Selection(context).load(context), now);
        // The first alarm must fire at the next boundary that ScheduleState finds in the same
        // data, which assumes the minute does not change between the two calculations.
        assertEquals(WidgetTiming.boundaryAt(now, state.nextBoundary), alarms.get(0).triggerAtTime);

        // Replacing the widget with a blank layout makes the redraw after the alarm visible.
        AppWidgetManager.getInstance(context).updateAppWidget(id, new RemoteViews(context.getPackageName(), R.layout.atrium_widget));
        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(alarms.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Гр. ИВТ-21", text(widget(id), R.id.w_title));

        // apply then 99 ms of idling leaves the old title, and one more millisecond redraws it, so
        // settings changes redraw after 100 ms on the main looper.
        Apps.prefs().edit().putString("widget_group", "ПИ-22").putString("notif_vibrate", "0").apply();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals("Гр. ИВТ-21", text(widget(id), R.id.w_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("Гр. ПИ-22", text(widget(id), R.id.w_title));
    }

    private Notification pairNotification() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4301);
    }

    @Test public void pairNotificationFollowsTimerSetting() throws Exception {
        Apps.prefs().edit().putString("widget_group", "ИВТ-21").putString("notif_timer", "on").commit();
        storeDay();
        Notification shown = pairNotification();
        assertEquals("1 пара · Математический анализ", shown.extras.getString(Notification.EXTRA_TITLE));
        // The text depends on whether the break has begun: before it the text counts down to the
        // break and ends with the room, during it the text names when the break ends.
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("(До перемены, в|Перемена до) .*"));
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("· А-101") || shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Перемена"));
        // "on" posts a notification that can be dismissed, "persistent" makes it ongoing, and
        // "off" removes it.
        assertEquals(0, shown.flags & Notification.FLAG_ONGOING_EVENT);

        Apps.prefs().edit().putString("notif_timer", "persistent").commit();
        AtriumTransitionReceiver.refresh(context);
        assertNotEquals(0, pairNotification().flags & Notification.FLAG_ONGOING_EVENT);

        Apps.prefs().edit().putString("notif_timer", "off").commit();
        AtriumTransitionReceiver.refresh(context);
        assertNull(pairNotification());
    }

    @Test public void breakStartVibratesOnce() throws Exception {
        Apps.prefs().edit().putString("widget_group", "ИВТ-21").putString("notif_timer", "on").putString("notif_vibrate", "1").commit();
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        Apps.store(Apps.pack(1, new int[]{0, m - 1, m + 2, 0}));
        // Storing a package with vibration on is expected to vibrate for 400 ms.
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
        vibrator.cancel();
        AtriumTransitionReceiver.refresh(context);
        // After the vibration is cancelled, a refresh must not vibrate again, so it stays
        // cancelled.
        assertTrue(shadowOf(vibrator).isCancelled());
    }
}
