/*
 * Keeps one silent notification about the current or next lesson and the break after it. update
 * reads the mode from CapacitorStorage and either cancels, redraws every time (persistent mode),
 * or redraws only when a text fingerprint of the state changes. show builds the title, status and
 * detail lines. When exact alarms are allowed it adds a self-running countdown through RemoteViews
 * chronometers. The fingerprint stored under KEY_LAST_PHASE is the only state kept between calls,
 * and it also makes break vibration fire once per change.
 */
package online.ixrivan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

import org.json.JSONObject;

/** Одно уведомление о текущей паре и перемене, без звука. */
public class AtriumPairNotifier {
  private static final String CHANNEL_PAIR = "atrium_pair";
  /**
   * Both show and cancel use this one id, so each post replaces the previous notification instead
   * of adding a new one.
   */
  private static final int ID_PAIR = 4301;
  private static final int ALARM_CODE = 4302;
  private static final String PREF_STORE = "CapacitorStorage";
  /**
   * update checks for "off" and "persistent". Any other stored value means the notification is
   * redrawn only when the phase changes.
   */
  private static final String KEY_MODE = "notif_timer";
  private static final String KEY_VIBRATE = "notif_vibrate";
  /**
   * Holds the fingerprint of the last handled state. AtriumTransitionReceiver skips this key so
   * that writing it does not start another refresh.
   */
  private static final String KEY_LAST_PHASE = "notif_last_phase";

  /**
   * A null state, a day other than today or a negative featured index means nothing to show. In
   * that case the notification is removed and the fingerprint is forgotten.
   */
  static void update(Context context, ScheduleState state) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);
    String mode = prefs.getString(KEY_MODE, "off");
    if ("off".equals(mode) || state == null || !state.today || state.featured() < 0) {
      cancel(context);
      // Removing the fingerprint makes the next shown lesson count as changed, so a later
      // non-persistent show and a break vibration can fire.
      prefs.edit().remove(KEY_LAST_PHASE).apply();
      return;
    }
    JSONObject lesson = state.lessons.optJSONObject(state.featured());
    PairPhase phase = ScheduleState.phase(lesson, state.minute);
    // Joins mode, date, fio, group, pair number, start, discipline and phase. For example, a move
    // from LESSON to BREAK in the same pair changes only the last field, which is enough to set
    // changed.
    String fingerprint = mode + "\n" + state.date + "\n" + state.payload.optString("fio", "") + "\n"
        + state.payload.optString("group", "") + "\n" + lesson.optInt("pair", 0)
        + ":" + lesson.optString("start", "") + ":" + lesson.optString("discipline", "") + ":" + phase.phase;
    boolean changed = !fingerprint.equals(prefs.getString(KEY_LAST_PHASE, ""));
    // Persistent mode reposts on every call, and setOnlyAlertOnce keeps these updates quiet.
    if ("persistent".equals(mode)) {
      show(context, lesson, phase, true, state.payload.optString("group", ""), state.nowMillis);
    } else if (phase.phase == PairPhase.BEFORE) {
      cancel(context);
    } else if (changed && phase.phase != PairPhase.BEFORE) {
      // Вне постоянного режима уведомление обновляется только при смене фазы.
      show(context, lesson, phase, false, state.payload.optString("group", ""), state.nowMillis);
    }
    // Runs in every mode, so a persistent notification can also vibrate at a break. The
    // fingerprint is saved after vibrating, so the next call in the same break sees no change.
    if (changed) {
      // Вибрация при наступлении перемены, если она включена.
      if (phase.phase == PairPhase.BREAK && "1".equals(prefs.getString(KEY_VIBRATE, "0"))) {
        vibrate(context);
      }
      prefs.edit().putString(KEY_LAST_PHASE, fingerprint).apply();
    }
  }

  /**
   * Returns a minute of the day; show treats a negative value as no known boundary.
   */
  private static int boundaryMinute(JSONObject lesson, PairPhase phase) {
    return ScheduleState.boundary(lesson, phase);
  }

  /**
   * With a group selected the teacher's short name is shown. It falls back to the groups label
   * when there is no group or no teacher name.
   */
  private static String sideLabel(JSONObject lesson, String group) {
    if (group != null && !group.isEmpty()) {
      String teacher = lesson.optString("teacher_short", "");
      if (!teacher.isEmpty()) return teacher;
    }
    return lesson.optString("groups_label", "");
  }

  /** Зелёный во время занятия, синий в остальное время. */
  static int phaseColor(PairPhase phase) {
    // LESSON and LESSON_AFTER get green; a null phase and all other phases get blue.
    return phase != null && (phase.phase == PairPhase.LESSON || phase.phase == PairPhase.LESSON_AFTER)
        ? 0xFF30D158 : 0xFF0071E3;
  }

  /**
   * For example, (3, " Math ") gives "3 пара · Math", (0, "Math") gives "Math", and a blank
   * discipline becomes "Пара".
   */
  static String formatTitle(int pairNumber, String discipline) {
    String subject = discipline == null || discipline.trim().isEmpty() ? "Пара" : discipline.trim();
    return pairNumber > 0 ? pairNumber + " пара · " + subject : subject;
  }

  /** Диапазон «начало–конец» или пустая строка, если одного из времён нет. */
  static String formatTimeRange(String start, String end) {
    if (start == null || start.isEmpty() || end == null || end.isEmpty()) return "";
    return start + "\u2013" + end;
  }

  /** Заменяет пробелы неразрывными, чтобы значение не переносилось по частям. */
  static String keepTogether(String value) {
    // A null value gives an empty string, so callers can test isEmpty without a null check.
    return value == null ? "" : value.trim().replace(' ', '\u00A0');
  }

  private static void show(
      Context context,
      JSONObject lesson,
      PairPhase phase,
      boolean persistent,
      String selectedGroup,
      long nowMillis
  ) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    // The channel must exist before posting on API 26 and later.
    ensureChannel(manager);
    // Prefers the short discipline name and uses the full one when the short one is missing.
    String discipline = lesson.optString("discipline_short", lesson.optString("discipline", ""));
    String room = keepTogether(lesson.optString("room", ""));
    String side = sideLabel(lesson, selectedGroup);
    String title = formatTitle(lesson.optInt("pair", 0), discipline);
    // В перемену аудитория не показывается.
    boolean showRoom = phase.phase != PairPhase.BREAK && !room.isEmpty();
    // Живой обратный отсчёт только в постоянном уведомлении и при доступных точных будильниках.
    boolean countdown = persistent && phase.minutesLeft > 0 && Build.VERSION.SDK_INT >= 24
        && AtriumTransitionReceiver.exact(context);
    int boundary = boundaryMinute(lesson, phase);
    String status;
    // The status comes from one of three sources: the live countdown label, a fixed clock time, or
    // the phase's own text.
    if (countdown) {
      status = phase.countdownLabel();
    } else if (boundary >= 0) {
      String prefix = phase.phase == PairPhase.BEFORE ? "Начало в "
          : phase.phase == PairPhase.BREAK ? "Перемена до "
          : phase.phase == PairPhase.LESSON ? "До перемены, в "
          : "Конец пары в ";
      // The boundary minute is printed as hours and minutes, so 615 becomes "Перемена до 10:15"
      // during a break.
      status = prefix + String.format(Locale.US, "%02d:%02d", boundary / 60, boundary % 60);
    } else {
      status = phase.text();
    }
    StringBuilder text = new StringBuilder(status);
    if (showRoom) {
      text.append(" · ");
      text.append(room);
    }
    String timeRange = formatTimeRange(lesson.optString("start", ""), lesson.optString("end", ""));
    // Joins the time range, side label and room with " · " only between non-empty parts. For
    // example, an empty side with a room gives "09:00–10:30 · 101".
    StringBuilder meta = new StringBuilder();
    if (!timeRange.isEmpty()) {
      meta.append(timeRange);
      if (!side.isEmpty() || showRoom) meta.append(" · ");
    }
    if (!side.isEmpty()) meta.append(side);
    if (!side.isEmpty() && showRoom) meta.append(" · ");
    if (showRoom) meta.append(room);

    Intent intent = new Intent(context, MainActivity.class);
    intent.setAction(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("open_url", "https://atrium.example/schedule/");
    // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same request code
    // instead of keeping the old ones.
    PendingIntent pending = PendingIntent.getActivity(context, ALARM_CODE, intent, flags());

    // The channel constructor is needed on API 26 and later; older versions ignore channels.
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL_PAIR) : new Notification.Builder(context);
    builder.setSmallIcon(R.drawable.ic_notify)
        .setColor(phaseColor(phase))
        .setContentTitle(title)
        .setContentText(text.toString())
        .setStyle(new Notification.BigTextStyle().bigText(status + "\n" + meta))
        .setContentIntent(pending)
        .setOnlyAlertOnce(true)
        .setSubText(side)
        .setAutoCancel(!persistent)
        .setOngoing(persistent);
    // До Android 12 добавляем крупную иконку приложения.
    if (Build.VERSION.SDK_INT < 31) {
      builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_foreground));
    }
    if (countdown) {
      // boundaryAt is wall-clock time, but the chronometer base uses elapsedRealtime. Adding the
      // time left converts it, so a boundary 5 minutes away gives a base 300000 ms past
      // elapsedRealtime.
      long boundaryAt = WidgetTiming.boundaryAt(nowMillis, boundaryMinute(lesson, phase));
      long base = SystemClock.elapsedRealtime() + boundaryAt - System.currentTimeMillis();
      builder.setUsesChronometer(true);
      builder.setChronometerCountDown(true);
      builder.setWhen(boundaryAt);
      builder.setShowWhen(true);
      // Replaces the BigTextStyle set above, so the custom views are drawn inside the system
      // header.
      builder.setStyle(new Notification.DecoratedCustomViewStyle());
      builder.setCustomContentView(timerView(context, R.layout.notification_pair, title, status,
          showRoom ? room : "", base, phaseColor(phase)));
      builder.setCustomBigContentView(timerView(context, R.layout.notification_pair_expanded, title, status,
          meta.toString(), base, phaseColor(phase)));
    } else {
      builder.setShowWhen(false);
    }
    try {
      // A refused post is dropped silently; update still saves the fingerprint afterwards.
      manager.notify(ID_PAIR, builder.build());
    } catch (SecurityException ignored) {}
  }

  /**
   * Removes only the pair notification with ID_PAIR.
   */
  public static void cancel(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) manager.cancel(ID_PAIR);
  }

  /**
   * A single 400 ms pulse. Any failure is ignored, so vibration never blocks update from saving
   * the fingerprint.
   */
  private static void vibrate(Context context) {
    try {
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator == null || !vibrator.hasVibrator()) return;
      if (Build.VERSION.SDK_INT >= 26) {
        vibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        vibrator.vibrate(400);
      }
    } catch (Exception ignored) {}
  }

  /**
   * Called on every show. Creating a channel whose id already exists updates its name and
   * description. Low importance keeps the channel without sound.
   */
  private static void ensureChannel(NotificationManager manager) {
    if (Build.VERSION.SDK_INT < 26) return;
    NotificationChannel pair = new NotificationChannel(CHANNEL_PAIR, "Пары и перемены", NotificationManager.IMPORTANCE_LOW);
    pair.setDescription("Сколько осталось до перемены и до конца пары");
    pair.setShowBadge(false);
    manager.createNotificationChannel(pair);
  }

  /**
   * FLAG_IMMUTABLE exists only from API 23, so earlier versions get FLAG_UPDATE_CURRENT alone.
   */
  private static int flags() {
    return (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT;
  }

  /**
   * Fills one of the two timer layouts; the collapsed view gets the room as meta and the expanded
   * view gets the full meta line.
   */
  private static RemoteViews timerView(Context context, int layout, String title, String label, String meta, long base, int phaseColor) {
    RemoteViews views = new RemoteViews(context.getPackageName(), layout);
    views.setTextViewText(R.id.notification_pair_title, title);
    // Пробел отделяет подпись от таймера.
    views.setTextViewText(R.id.notification_pair_label, label + " ");
    // Отсчёт идёт сам, без обновления уведомления каждую секунду.
    views.setChronometer(R.id.notification_pair_countdown, base, null, true);
    views.setChronometerCountDown(R.id.notification_pair_countdown, true);
    // Цвет фазы получает только обратный отсчёт.
    views.setTextColor(R.id.notification_pair_countdown, phaseColor);
    views.setTextViewText(R.id.notification_pair_meta, meta);
    // An empty meta hides its row, so no blank line is left under the timer.
    views.setViewVisibility(R.id.notification_pair_meta, meta.isEmpty() ? View.GONE : View.VISIBLE);
    return views;
  }
}
