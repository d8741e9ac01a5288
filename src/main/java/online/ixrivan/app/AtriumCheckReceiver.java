/*
 * Runs a once-a-day morning job. schedule registers a repeating alarm aimed at 07:00 in the
 * schedule's timezone, and each firing reaches onReceive, which works on its own thread: it syncs
 * the stored package, refreshes the widget snapshot, then checks for the staleness reminder.
 */
package online.ixrivan.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/** Утренняя проверка: фоновая синхронизация и напоминание о давно не обновлявшейся копии. */
public class AtriumCheckReceiver extends BroadcastReceiver {
  static final String ACTION = "online.ixrivan.app.MORNING_CHECK";
  private static final int ALARM_CODE = 4303;
  private static final int CHECK_MINUTE = 7 * 60;

  /** A daily inexact alarm at the next 07:00 of the schedule's timezone. */
  static void schedule(Context context) {
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (manager == null) return;
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    Intent intent = new Intent(context, AtriumCheckReceiver.class).setAction(ACTION);
    // A fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
    // calling schedule again replaces the alarm rather than adding another.
    PendingIntent pending = PendingIntent.getBroadcast(context, ALARM_CODE, intent, flags);
    long now = System.currentTimeMillis();
    long first = WidgetTiming.boundaryAt(now, CHECK_MINUTE);
    // boundaryAt gives 07:00 of today; at 09:15 that instant has passed, so the first firing moves
    // to 07:00 tomorrow.
    if (first <= now) first += AlarmManager.INTERVAL_DAY;
    manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, first, AlarmManager.INTERVAL_DAY, pending);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // goAsync keeps the broadcast alive after onReceive returns; the finally block releases it
    // even when the freshness check throws.
    final PendingResult pending = goAsync();
    final Context app = context.getApplicationContext();
    new Thread(() -> {
      try {
        // Each network step swallows its own failure, so an offline morning still reaches the
        // freshness check.
        try { ScheduleRepository.sync(app); } catch (Exception ignored) {}
        try { AtriumNotifier.refreshSchedule(app); } catch (Exception ignored) {}
        AtriumFreshnessNotifier.check(app);
      } finally {
        pending.finish();
      }
    }).start();
  }
}
