/*
 * Redraws the pair notification and widget, then arms a wake-up for the next phase boundary.
 * Alarms, settings changes and accepted payloads all lead to refresh. refresh loads the current
 * selection's payload, builds a ScheduleState, updates the notifier and widget, and passes the
 * next boundary to schedule. schedule sets both an in-process Handler callback and AlarmManager
 * alarms for the same time. Static fields hold the preference listener and the pending callback,
 * so they are shared across calls in one process.
 */
package online.ixrivan.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class AtriumTransitionReceiver extends BroadcastReceiver {
  static final String ACTION = "online.ixrivan.app.PHASE_TRANSITION";
  /**
   * The two actions make the exact and idle alarms distinct PendingIntents even though they share
   * ALARM_CODE.
   */
  static final String ACTION_IDLE = "online.ixrivan.app.PHASE_TRANSITION_IDLE";
  private static final int ALARM_CODE = 778;
  private static final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * The preferences object and listener are kept in static fields because SharedPreferences holds
   * its listeners only weakly.
   */
  private static SharedPreferences observed;
  private static SharedPreferences.OnSharedPreferenceChangeListener listener;
  private static Runnable localTransition;

  @Override
  public void onReceive(Context context, Intent intent) { refresh(context); }

  static void observeSettings(Context context) {
    // Registers once per process; later calls return early.
    if (listener != null) return;
    Context app = context.getApplicationContext();
    observed = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    Runnable render = () -> refresh(app);
    listener = (prefs, key) -> {
      // Only widget and notification settings trigger a redraw. The two bookkeeping keys are
      // skipped so that writes made during a refresh do not start another refresh.
      if (key != null && (key.startsWith("widget_") || key.startsWith("notif_"))
          && !"notif_last_phase".equals(key) && !"notif_last_change_id".equals(key)) {
        // Debounces by 100 ms: several keys written together cause one refresh.
        handler.removeCallbacks(render);
        handler.postDelayed(render, 100L);
      }
    };
    observed.registerOnSharedPreferenceChangeListener(listener);
  }

  static void refresh(Context context) { refresh(context, true); }

  /**
   * Synchronized on the class, which is the lock AtriumScheduleCache.accept also takes.
   */
  static synchronized void refresh(Context context, boolean publishWidget) {
    observeSettings(context);
    cancelLegacy(context);
    JSONObject payload = new AtriumScheduleCache.Selection(context).load(context);
    ScheduleState state = payload == null ? null : new ScheduleState(payload, System.currentTimeMillis());
    AtriumPairNotifier.update(context, state);
    AtriumWidget.renderCached(context, state, publishWidget);
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    boolean visible = manager.getAppWidgetIds(new ComponentName(context, AtriumWidget.class)).length > 0;
    boolean notifying = !"off".equals(context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE).getString("notif_timer", "off"));
    // Gives -1 when there is no state, no widget is placed and notifications are off, or there is
    // no next boundary. schedule then only cancels.
    long boundary = state == null || (!visible && !notifying) || state.nextBoundary < 0
        ? -1 : WidgetTiming.boundaryAt(state.nowMillis, state.nextBoundary);
    schedule(context, boundary);
  }



  static boolean exact(Context context) {
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Before API 31 exact alarms need no check; from API 31 canScheduleExactAlarms decides.
    return manager != null && (Build.VERSION.SDK_INT < 31 || manager.canScheduleExactAlarms());
  }

  private static PendingIntent alarm(Context context, String action) {
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    Intent intent = new Intent(context, AtriumTransitionReceiver.class).setAction(action);
    return PendingIntent.getBroadcast(context, ALARM_CODE, intent, flags);
  }

  static void schedule(Context context, long triggerAt) {
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (manager == null) return;
    PendingIntent exactIntent = alarm(context, ACTION);
    PendingIntent idleIntent = alarm(context, ACTION_IDLE);
    // Both alarms and the Handler callback are cleared first, so at most one pending wake-up pair
    // exists.
    manager.cancel(exactIntent); manager.cancel(idleIntent);
    if (localTransition != null) handler.removeCallbacks(localTransition);
    if (triggerAt < 0) return;
    Context app = context.getApplicationContext();
    localTransition = () -> refresh(app);
    long delay = triggerAt - System.currentTimeMillis();
    // The Handler fires while the process lives, immediately if the boundary has already passed.
    handler.postDelayed(localTransition, Math.max(0, delay));
    // A boundary in the past gets no alarm; the immediate Handler callback covers it.
    if (delay <= 0) return;
    try {
      if (exact(context)) {
        manager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, exactIntent);
        // The idle variant also fires while the device idles, and the plain exact alarm covers
        // cases where it does not.
        if (Build.VERSION.SDK_INT >= 23) manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, idleIntent);
        return;
      }
    } catch (SecurityException ignored) {}
    // Без точных будильников ставится неточный.
    if (Build.VERSION.SDK_INT >= 23) manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, idleIntent);
    else manager.set(AlarmManager.RTC_WAKEUP, triggerAt, exactIntent);
  }


  // Снимает будильники, оставшиеся от прежних версий.
  private static void cancelLegacy(Context context) {
    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (manager == null) return;
    cancelLegacy(context, manager, 777, new Intent(context, AtriumWidget.class).setAction("online.ixrivan.app.WIDGET_TRANSITION"));
    cancelLegacy(context, manager, 4302, new Intent(context, AtriumCheckReceiver.class));
  }

  private static void cancelLegacy(Context context, AlarmManager manager, int code, Intent intent) {
    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing new is created
    // just to cancel it.
    int flags = PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    PendingIntent pending = PendingIntent.getBroadcast(context, code, intent, flags);
    if (pending != null) {
      manager.cancel(pending);
      // Cancelling the PendingIntent itself also makes it unusable after the alarm is removed.
      pending.cancel();
    }
  }
}
