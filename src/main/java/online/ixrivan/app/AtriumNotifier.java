/*
 * Fetches the widget snapshot for the stored selection and reacts to what it brings.
 * refreshSchedule reads the server's JSON and hands it to AtriumScheduleCache.accept.
 * handleChanges takes a payload, passes its update part to AtriumUpdateNotifier, and posts at most
 * one notice per new batch of changes through AtriumFreshnessNotifier.show. The id of the last
 * notified change is kept in preferences.
 */
package online.ixrivan.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Снимок виджета с сервера по токену и уведомления, которые он приносит. */
final class AtriumNotifier {
  private static final String CHANNEL_CHANGES = "atrium_changes";
  private static final int ID_CHANGES = 4501;
  private static final String KEY_LAST_CHANGE = "notif_last_change_id";

  private AtriumNotifier() {}

  /** Fetches the snapshot for the current selection and hands it to AtriumScheduleCache.accept. */
  static void refreshSchedule(Context context) throws Exception {
    AtriumScheduleCache.Selection selection = new AtriumScheduleCache.Selection(context);
    // An empty token means there is nothing to fetch, so the method returns without touching the
    // network.
    if (selection.token.isEmpty()) return;
    String url = AtriumScheduleCache.url(selection.token, selection.group, selection.teacher, selection.demo);
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Each timeout is six seconds, so a stalled server cannot hold the morning check's thread for
    // long.
    connection.setConnectTimeout(6000);
    connection.setReadTimeout(6000);
    try {
      int status = connection.getResponseCode();
      // Any status other than 200 is thrown as an IOException; the morning check catches it.
      if (status != 200) throw new IOException("HTTP " + status);
      try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (int r; (r = in.read(buffer)) != -1; ) out.write(buffer, 0, r);
        // The whole body is buffered and decoded as UTF-8 before parsing, so a partial read never
        // reaches accept.
        AtriumScheduleCache.accept(context, selection, new JSONObject(out.toString("UTF-8")));
      }
    } finally {
      connection.disconnect();
    }
  }

  /** The update notice, then one notice of the schedule's changes when notif_changes is "1". */
  static void handleChanges(Context context, JSONObject payload) {
    if (payload == null) return;
    // The update notice is handled before the notif_changes setting is read, so it does not depend
    // on that setting.
    AtriumUpdateNotifier.handle(context, payload.optJSONObject("update"));
    SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    JSONArray changes = payload.optJSONArray("changes");
    // notif_changes defaults to "0", so change notices stay off until the stored value is "1". A
    // missing or empty changes array also ends here.
    if (!"1".equals(prefs.getString("notif_changes", "0")) || changes == null || changes.length() == 0) return;
    JSONObject last = changes.optJSONObject(changes.length() - 1);
    String id = last == null ? "" : last.optString("id", "");
    // Only the last entry's id is compared. With "c2" stored, a snapshot ending in "c2" is
    // skipped, while one ending in "c3" posts again, listing the texts of every entry, not just
    // the new ones.
    if (id.isEmpty() || id.equals(prefs.getString(KEY_LAST_CHANGE, ""))) return;
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < changes.length(); i++) {
      JSONObject change = changes.optJSONObject(i);
      if (change == null || change.optString("text").isEmpty()) continue;
      if (text.length() > 0) text.append('\n');
      text.append(change.optString("text"));
    }
    AtriumFreshnessNotifier.show(context, ID_CHANGES, CHANNEL_CHANGES, "Изменения в расписании",
        "Изменения в расписании", text.toString(), "https://atrium.example/schedule/");
    // The id is saved only after show, so it is recorded only once the notice has gone through
    // show.
    prefs.edit().putString(KEY_LAST_CHANGE, id).apply();
  }
}
