/*
 * Stores the widget's last schedule snapshot and reads which schedule the widget should show. The
 * snapshot lives in its own preferences and is tagged with a source string built from token,
 * group, teacher and demo. A stored payload is returned only while the current selection produces
 * the same source. accept is the entry point for fetched payloads: it drops answers for an
 * outdated selection, saves when allowed, reports changes and triggers a refresh. It does this
 * under the same lock as AtriumTransitionReceiver.refresh.
 */
package online.ixrivan.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URLEncoder;

import org.json.JSONObject;

final class AtriumScheduleCache {
  public static final String HOST = "atrium.example";
  public static final String BASE_URL = "https://" + HOST;
  private static final String STORE = "AtriumWidgetCache";
  private static final String CAPACITOR_STORE = "CapacitorStorage";
  /**
   * Stored as a decimal string of epoch milliseconds so it sits in CapacitorStorage alongside the
   * other app settings.
   */
  static final String LAST_SYNC_KEY = "schedule_last_sync_at";

  private AtriumScheduleCache() {}

  /** Текущий выбор виджета из настроек приложения. */
  static final class Selection {
    final String token;
    final String group;
    final String teacher;
    final String demo;

    /**
     * Reads all four values once, so a Selection is a snapshot that matches can later compare with
     * the live settings.
     */
    Selection(Context context) {
      SharedPreferences prefs = context.getSharedPreferences(CAPACITOR_STORE, Context.MODE_PRIVATE);
      token = prefs.getString("widget_token", "");
      group = prefs.getString("widget_group", "");
      teacher = prefs.getString("widget_teacher", "");
      demo = prefs.getString("widget_demo", "0");
    }

    /**
     * Builds a fresh Selection and compares source strings. Any change in token, group, teacher or
     * demo makes it false.
     */
    boolean matches(Context context) {
      Selection current = new Selection(context);
      return source(token, group, teacher, demo)
          .equals(source(current.token, current.group, current.teacher, current.demo));
    }

    /** Вне демо-режима сначала локальное расписание, иначе сохранённый снимок виджета. */
    JSONObject load(Context context) {
      // A demo value of "0" or empty means demo mode is off; only then is the local repository
      // tried.
      if ("0".equals(demo) || demo.isEmpty()) {
        String room = context.getSharedPreferences(CAPACITOR_STORE, Context.MODE_PRIVATE)
            .getString("widget_room", "");
        JSONObject local = ScheduleRepository.widget(context, group, teacher, room);
        if (local != null) return local;
      }
      // Without a token there is no snapshot key, so null is returned. The static load also
      // returns null when the stored source differs.
      return token.isEmpty() ? null : AtriumScheduleCache.load(context, token, group, teacher, demo);
    }
  }

  static boolean accept(Context context, Selection selection, JSONObject payload) {
    // Locks the same class monitor as the static synchronized AtriumTransitionReceiver.refresh. A
    // refresh cannot run midway through accepting, and the nested refresh call below re-enters the
    // same lock.
    synchronized (AtriumTransitionReceiver.class) {
      // Ответ для устаревшего выбора не принимается.
      if (!selection.matches(context)) return false;
      try {
        // Outside demo mode a local repository with "raw" takes precedence, and the snapshot is
        // then not stored; demo mode reads only the snapshot. Changes are still handled even if
        // saving throws.
        if (!("0".equals(selection.demo) || selection.demo.isEmpty()) || !ScheduleRepository.load(context).has("raw")) {
          save(context, selection.token, selection.group, selection.teacher, selection.demo, payload);
        }
      } catch (Exception ignored) {}
      AtriumNotifier.handleChanges(context, payload);
      // Passes false so this refresh does not publish the widget.
      AtriumTransitionReceiver.refresh(context, false);
      return true;
    }
  }

  private static String source(String token, String group, String teacher, String demo) {
    // For example, token "t", group "G1", no teacher and demo "0" give "t\nG1\n\n0". The empty
    // teacher keeps its slot, so the fields cannot shift.
    return token + "\n" + group + "\n" + teacher + "\n" + demo;
  }

  static String url(String token, String group, String teacher, String demo) throws Exception {
    // A group takes priority over a teacher, and demo is sent only when it is set and not "0".
    // URLEncoder uses form encoding, so a space in the token becomes "+".
    String url = BASE_URL + "/api/mobile/widget/?token=" + URLEncoder.encode(token, "UTF-8");
    if (group != null && !group.isEmpty()) url += "&group=" + URLEncoder.encode(group, "UTF-8");
    else if (teacher != null && !teacher.isEmpty()) url += "&teacher=" + URLEncoder.encode(teacher, "UTF-8");
    if (demo != null && !demo.isEmpty() && !"0".equals(demo)) url += "&demo=" + URLEncoder.encode(demo, "UTF-8");
    return url;
  }

  static JSONObject load(Context context, String token, String group, String teacher, String demo) {
    SharedPreferences prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    // A snapshot saved for a different selection is treated as missing rather than returned.
    if (!source(token, group, teacher, demo).equals(prefs.getString("source", ""))) return null;
    try {
      String value = prefs.getString("payload", "");
      return value.isEmpty() ? null : new JSONObject(value);
    } catch (Exception ignored) { return null; }
  }

  static void save(Context context, String token, String group, String teacher, String demo, JSONObject payload) {
    // Payloads without both "today_lessons" and "today" are not stored, and the sync time is left
    // unchanged.
    if (payload == null || !payload.has("today_lessons") || !payload.has("today")) return;
    long refreshedAt = System.currentTimeMillis();
    context.getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
        .putString("source", source(token, group, teacher, demo)).putString("payload", payload.toString()).apply();
    context.getSharedPreferences(CAPACITOR_STORE, Context.MODE_PRIVATE).edit().putString(LAST_SYNC_KEY, String.valueOf(refreshedAt)).apply();
    // A successful save counts as a sync, so the freshness notice is cleared after the time is
    // written.
    AtriumFreshnessNotifier.clear(context);
  }

  static long lastSync(Context context) {
    String value = context.getSharedPreferences(CAPACITOR_STORE, Context.MODE_PRIVATE).getString(LAST_SYNC_KEY, "0");
    // A missing or unparsable value gives 0.
    try { return Long.parseLong(value); } catch (Exception ignored) { return 0L; }
  }
}
