/*
 * Posts the schedule's notices. check compares the last sync time with a three-day limit and posts
 * a reminder through show; clear removes that reminder by its fixed id. show is shared with
 * AtriumNotifier, which passes its own id and channel, and every notice opens MainActivity with
 * the given URL when tapped.
 */
package online.ixrivan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Напоминание, что сохранённое расписание давно не обновлялось. Снимается каждой синхронизацией. */
final class AtriumFreshnessNotifier {
  private static final String CHANNEL_FRESHNESS = "atrium_freshness";
  private static final int ID_FRESHNESS = 4601;
  /**
   * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, i.e. three days.
   */
  private static final long STALE_AFTER = 3L * 24 * 60 * 60 * 1000;

  private AtriumFreshnessNotifier() {}

  /** Called by the morning check. Quiet when there never was a sync. */
  static void check(Context context) {
    long last = AtriumScheduleCache.lastSync(context);
    // A last sync of 0 or less means none was ever recorded, so nothing is posted; a sync two days
    // old (172,800,000 ms) is under the limit and also stays quiet.
    if (last <= 0 || System.currentTimeMillis() - last < STALE_AFTER) return;
    show(context, ID_FRESHNESS, CHANNEL_FRESHNESS, "Свежесть расписания",
        "Расписание давно не обновлялось",
        "Откройте приложение при подключении к интернету, чтобы обновить сохранённую копию.",
        "https://atrium.example/schedule/");
  }

  /**
   * Removes only the reminder posted by check, since the id is fixed.
   */
  static void clear(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) manager.cancel(ID_FRESHNESS);
  }

  /** Posts one notice on its own channel; a tap opens url in the app. */
  static void show(Context context, int id, String channel, String channelName, String title, String text, String url) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    if (Build.VERSION.SDK_INT >= 26) {
      // Channels exist only from API 26. The channel is created on every post, and the later
      // Builder must name it.
      manager.createNotificationChannel(new NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_DEFAULT));
    }
    Intent open = new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("open_url", url);
    // FLAG_IMMUTABLE exists from API 23, hence the guard.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(context, channel) : new Notification.Builder(context);
    builder.setSmallIcon(R.drawable.ic_notify)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setContentIntent(PendingIntent.getActivity(context, id, open, flags))
        .setAutoCancel(true);
    // A SecurityException from notify is swallowed, so callers on background threads carry on.
    try {
      manager.notify(id, builder.build());
    } catch (SecurityException ignored) {}
  }
}
