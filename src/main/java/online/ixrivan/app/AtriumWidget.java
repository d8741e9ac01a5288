/*
 * Draws a home-screen schedule widget from a cached ScheduleState and reacts to broadcasts that
 * ask for a redraw or a fresh sync. Refresh taps, system updates and resizes go through
 * refreshRequested. It calls AtriumTransitionReceiver.refresh and then, if widgets are placed,
 * runs ScheduleRepository.sync and AtriumNotifier.refreshSchedule on a background thread kept
 * alive with goAsync. Transition, boot and clock broadcasts skip the sync and only call
 * AtriumTransitionReceiver.refresh. Painting enters through renderCached, which gives each placed
 * widget its own instance, because render and fillFromData store per-render values in fields that
 * the card and row methods read later. The active lesson goes into a large card, and the lessons
 * after it fill as many list rows as the widget height allows.
 */
package online.ixrivan.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// Виджет главного экрана с расписанием: карточка текущей или следующей пары
// и строки остальных пар дня.
public class AtriumWidget extends AppWidgetProvider {

    /**
     * Sent by the widget's refresh button (see baseViews); onReceive answers it by re-syncing
     * every placed widget, not only the one that was tapped.
     */
    private static final String ACTION_REFRESH = "online.ixrivan.app.WIDGET_REFRESH";
    /**
     * Package-visible so other classes can address it; onReceive treats it like boot and clock
     * changes and only redraws, without a network sync.
     */
    static final String ACTION_TRANSITION = "online.ixrivan.app.WIDGET_TRANSITION";
    private static final String BASE_URL = "https://atrium.example";

    /**
     * Approximate header height in dp, subtracted from the widget's minimum height before counting
     * how many list rows fit.
     */
    private static final int HEAD_DP = 34;
    private static final int NEXT_PAD_DP = 9;
    /**
     * typeColors and compact are per-render state: fillFromData and render set them before any
     * card or row is drawn, and badgeColor and the font helpers read them.
     */
    private JSONObject typeColors = null;
    private boolean compact = false;
    /**
     * BLUE colours the next-lesson countdown and caption in list rows; ROOM_BLUE colours room
     * numbers in both the card and the rows.
     */
    private static final int BLUE = 0xFF3B82F6, GOLD = 0xFFF59E0B, ROOM_BLUE = 0xFF60A5FA,
            GREY = 0x33888888;
    /**
     * Number of list row slots in the layout; every ROW_* array below has this many entries, and
     * index i refers to the views of row i.
     */
    private static final int ROWS = 6;
    private static final int[] ROW = {R.id.row0, R.id.row1, R.id.row2, R.id.row3, R.id.row4, R.id.row5};
    /**
     * Row 0 has no divider, so its slot is 0 and every loop checks for 0 before touching a
     * divider.
     */
    private static final int[] DIVIDER = {0, R.id.divider1, R.id.divider2, R.id.divider3, R.id.divider4, R.id.divider5};
    private static final int[] ROW_NUM = {R.id.row0_num, R.id.row1_num, R.id.row2_num, R.id.row3_num, R.id.row4_num, R.id.row5_num};
    private static final int[] ROW_BADGE = {R.id.row0_badge, R.id.row1_badge, R.id.row2_badge, R.id.row3_badge, R.id.row4_badge, R.id.row5_badge};
    private static final int[] ROW_DIS = {R.id.row0_disc, R.id.row1_disc, R.id.row2_disc, R.id.row3_disc, R.id.row4_disc, R.id.row5_disc};
    private static final int[] ROW_ROOM = {R.id.row0_room, R.id.row1_room, R.id.row2_room, R.id.row3_room, R.id.row4_room, R.id.row5_room};
    private static final int[] ROW_SUB = {R.id.row0_sub, R.id.row1_sub, R.id.row2_sub, R.id.row3_sub, R.id.row4_sub, R.id.row5_sub};
    private static final int[] ROW_CHR = {R.id.row0_chrono, R.id.row1_chrono, R.id.row2_chrono, R.id.row3_chrono, R.id.row4_chrono, R.id.row5_chrono};
    private static final int[] ROW_TIME = {R.id.row0_time, R.id.row1_time, R.id.row2_time, R.id.row3_time, R.id.row4_time, R.id.row5_time};
    private static final int[] ROW_GROUP = {R.id.row0_group, R.id.row1_group, R.id.row2_group, R.id.row3_group, R.id.row4_group, R.id.row5_group};
    /**
     * Sunday-first so that Calendar.DAY_OF_WEEK minus one indexes both arrays directly, e.g.
     * Calendar.MONDAY (2) gives index 1.
     */
    private static final String[] WD_FULL = {"воскресенье", "понедельник", "вторник", "среда", "четверг", "пятница", "суббота"};
    private static final String[] WD_SHORT = {"вс", "пн", "вт", "ср", "чт", "пт", "сб"};

    /**
     * Snapshot time from the ScheduleState; countdownBase measures chronometer targets from it
     * rather than from the clock at draw time.
     */
    private long renderNow;
    /**
     * True only on API 24+ when AtriumTransitionReceiver.exact reports true; otherwise the card
     * and rows show static captions instead of chronometers.
     */
    private boolean liveCountdown = false;
    /**
     * Schedule source taken from the payload; scheduleIntent uses the first non-empty of group,
     * room and fio to build the link it opens.
     */
    private String srcGroup = "";
    private String srcFio = "";
    private String srcRoom = "";

    /**
     * True when the state is not for today; the card then shows neither a countdown nor a start
     * caption.
     */
    private boolean futureDay = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // Updates from the system take the same path as a tap on refresh, so each one starts a
        // background sync.
        refreshRequested(context, mgr, ids);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager mgr, int id, Bundle newOptions) {
        // A resize changes the min width and height that render reads, so the widget goes through
        // a full refresh.
        refreshRequested(context, mgr, new int[]{id});
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Custom actions must be matched before super.onReceive, which only dispatches the
        // standard app-widget broadcasts to onUpdate, onAppWidgetOptionsChanged and onDisabled.
        String action = intent.getAction();
        if (ACTION_TRANSITION.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
            // Boot and time or zone changes can shift which lesson is current, so only a redraw is
            // requested and no sync is attempted.
            redrawCached(context);
            return;
        }
        if (ACTION_REFRESH.equals(action)) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // The refresh broadcast carries no widget id, so every placed instance of this
            // provider is looked up and refreshed.
            int[] ids = widgetIds(context, mgr);
            refreshRequested(context, mgr, ids);
            return;
        }
        super.onReceive(context, intent);
    }

    private static int[] widgetIds(Context context, AppWidgetManager mgr) {
        // Returns an empty array when no widget is placed; refreshRequested and renderCached both
        // rely on that to skip their work.
        return mgr.getAppWidgetIds(new ComponentName(context, AtriumWidget.class));
    }

    static void redrawCached(Context context) {
        AtriumTransitionReceiver.refresh(context);
    }

    /**
     * The third argument reaches render as its stale flag, which prefixes the date with "Копия ·
     * ".
     */
    static void renderCached(Context context, ScheduleState state, boolean force) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // A new instance per widget keeps one widget's per-render fields (compact, typeColors,
        // srcGroup, srcRoom, srcFio, renderNow) from leaking into the next.
        for (int id : widgetIds(context, mgr)) new AtriumWidget().render(context, mgr, id, state, force);
    }

    private void refreshRequested(Context context, AppWidgetManager mgr, int[] ids) {
        // Called before the id check, so AtriumTransitionReceiver.refresh runs even when no widget
        // is placed.
        AtriumTransitionReceiver.refresh(context);
        if (ids.length == 0) return;
        // goAsync keeps the broadcast alive after onReceive returns while the sync thread runs;
        // the finally block calls finish on success and on failure alike.
        final BroadcastReceiver.PendingResult pending = goAsync();
        // The worker thread holds the application context rather than the receiver's context,
        // which is meant for the duration of the broadcast.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                ScheduleRepository.sync(app);
                AtriumNotifier.refreshSchedule(app);
            } catch (Exception e) {
                // If the sync or the notifier refresh throws, the same call used for cached
                // redraws is made again.
                AtriumTransitionReceiver.refresh(app);
            } finally {
                pending.finish();
            }
        }).start();
    }

    @Override
    public void onDisabled(Context context) {
        AtriumTransitionReceiver.refresh(context);
    }

    private void render(Context context, AppWidgetManager mgr, int appWidgetId, ScheduleState state, boolean stale) {
        // compact is read again on every render, so changing widget_compact in preferences takes
        // effect on the next redraw.
        SharedPreferences prefs = context.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
        compact = "1".equals(prefs.getString("widget_compact", "0"));
        Bundle opts = mgr.getAppWidgetOptions(appWidgetId);
        // Defaults of 250 x 180 dp are used when the host supplies no options bundle; the width
        // picks the date format and name wrapping, and the height limits how many rows fit.
        int minW = 250;
        int minH = 180;
        if (opts != null) {
            minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
            minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        }
        RemoteViews views = baseViews(context);

        if (state == null) {
            // With no cached state the message depends on whether a widget_token is stored: no
            // token asks the user to sign in, and a token asks them to tap refresh.
            String token = prefs.getString("widget_token", "");
            showMessage(views, token.isEmpty() ? "Войдите в приложении" : "Нет копии · нажмите ⟳");
        } else {
            fillFromData(context, views, state, minW, minH, prefs.getString("widget_group", ""), stale);
        }
        // updateAppWidget replaces the widget's previous content with these views entirely, which
        // is why every visibility is set explicitly on each render.
        mgr.updateAppWidget(appWidgetId, views);
    }

    private void showMessage(RemoteViews views, String msg) {
        views.setViewVisibility(R.id.w_empty, View.VISIBLE);
        views.setTextViewText(R.id.w_empty, msg);
        views.setViewVisibility(R.id.bc_card, View.GONE);
        for (int i = 0; i < ROWS; i++) {
            views.setViewVisibility(ROW[i], View.GONE);
            if (DIVIDER[i] != 0) views.setViewVisibility(DIVIDER[i], View.GONE);
        }
    }

    // Запасные цвета по типам занятий; основной источник — type_colors из данных.
    static int defaultBadgeColor(String label) {
        if (label == null) return 0xFF98989D;
        switch (label) {
            case "ЛЕК":
                return 0xFFFF9500;
            case "ЛАБ":
                return 0xFF30B0A0;
            case "ПРАК":
                return 0xFFFF2D55;
            case "СЕМ":
                return 0xFFAF52DE;
            case "КОНС":
                return 0xFFA2845E;
            case "ЭКЗ":
                return 0xFFFF3B30;
            case "ЗАЧ":
                return 0xFFFFCC00;
            case "ПЕРЕС":
                return 0xFF64748B;
            default:
                return 0xFF98989D;
        }
    }

    private int badgeColor(String label) {
        // parseColor ORs in full alpha, so a valid hex never yields 0; a 0 therefore means missing
        // or malformed, and the built-in colour is used instead.
        if (label == null) return 0xFF98989D;
        if (typeColors != null) {
            String hex = typeColors.optString(label, "");
            int parsed = parseColor(hex);
            if (parsed != 0) return parsed;
        }
        return defaultBadgeColor(label);
    }

    private String sideLabel(JSONObject lesson, String ownGroup) {
        // With no own group configured the line shows the groups label; with one, it shows the
        // short teacher name and falls back to groups when that is empty.
        if (ownGroup == null || ownGroup.isEmpty()) return lesson.optString("groups_label", "");
        String teacherShort = lesson.optString("teacher_short", "");
        return teacherShort.isEmpty() ? lesson.optString("groups_label", "") : teacherShort;
    }

    private String shortFio(String fio) {
        if (fio == null) return "";
        // Splits on runs of whitespace, so "Surname Name Patronymic" becomes "Surname N.P." and
        // "Surname Name" becomes "Surname N."; a single word, including an empty or blank string,
        // is returned unchanged, and words past the third are dropped.
        String[] p = fio.trim().split("\\s+");
        if (p.length >= 3) return p[0] + " " + p[1].charAt(0) + "." + p[2].charAt(0) + ".";
        if (p.length == 2) return p[0] + " " + p[1].charAt(0) + ".";
        return fio;
    }

    private int parseColor(String hex) {
        if (hex == null) return 0;
        hex = hex.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        // Only RRGGBB is accepted: "#3B82F6" becomes 0xFF3B82F6, while three-digit or eight-digit
        // forms return 0.
        if (hex.length() != 6) return 0;
        try {
            return 0xFF000000 | Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String badgeText(JSONObject lesson) {
        String base = lesson.optString("type_label", "");
        int ordinal = lesson.optInt("type_ordinal", 0);
        if (base.isEmpty()) return "";
        // Appends the ordinal only when it is positive, e.g. label ЛАБ with ordinal 2 gives "ЛАБ ·
        // 2"; an empty label hides the badge text whatever the ordinal.
        return ordinal > 0 ? base + " · " + ordinal : base;
    }

    private RemoteViews baseViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.atrium_widget);
        // getLaunchIntentForPackage can return null, in which case the widget root gets no click
        // action.
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open != null) {
            PendingIntent pi = PendingIntent.getActivity(context, 0, open, pendingFlags());
            views.setOnClickPendingIntent(R.id.widget_root, pi);
        }
        Intent refresh = new Intent(context, AtriumWidget.class);
        refresh.setAction(ACTION_REFRESH);
        // Request code 0 is shared with the open intent above, but one is an activity and the
        // other a broadcast, so the system keeps them apart.
        PendingIntent ri = PendingIntent.getBroadcast(context, 0, refresh, pendingFlags());
        views.setOnClickPendingIntent(R.id.w_refresh, ri);
        return views;
    }

    private void fillFromData(Context context, RemoteViews views, ScheduleState state, int minW, int minH, String group, boolean stale) {
        JSONObject data = state.payload;
        int minute = state.minute;
        // fillFromData must run before renderBigCard and renderCompact, since it sets renderNow,
        // liveCountdown, typeColors and the src fields that they read.
        renderNow = state.nowMillis;
        liveCountdown = Build.VERSION.SDK_INT >= 24 && AtriumTransitionReceiver.exact(context);
        typeColors = data.optJSONObject("type_colors");
        srcGroup = data.optString("group", "");
        srcFio = data.optString("fio", "");
        srcRoom = data.optString("room_selection", "");

        String sTeacher = data.optString("teacher", "");
        // Title precedence: demo, then group, then room, then a shortened teacher name, else the
        // app name.
        String title = data.optBoolean("demo") ? "Пример"
                : !srcGroup.isEmpty() ? "Гр. " + srcGroup
                : !srcRoom.isEmpty() ? "Каб. " + srcRoom
                : (!sTeacher.isEmpty() ? shortFio(sTeacher) : "Атриум");
        String shownDate = data.optString("shown_date", data.optString("today", ""));
        // The server's day_label is used only when the server's today matches the device's local
        // date; otherwise the label is rebuilt from shown_date, which defaults to today.
        boolean isToday = deviceToday(data.optString("today", ""));
        futureDay = !state.today;
        String dateRaw = data.optString("day_label", "");
        String dateText = isToday ? dateRaw : "";
        views.setTextViewText(R.id.w_title, title);
        if (dateText.isEmpty()) {
            // dd.MM plus the weekday, in full when the widget is at least 300 dp wide and short
            // otherwise.
            dateText = ddMM(shownDate) + " " + weekdayRu(shownDate, minW >= 300);
        } else if (minW >= 300) {
            dateText += " " + ddMM(shownDate);
        }
        // The stale flag only changes this prefix; the cached lessons are drawn as usual.
        views.setTextViewText(R.id.w_date, stale ? "Копия · " + dateText : dateText);

        JSONArray lessons = state.lessons;
        int count = lessons != null ? lessons.length() : 0;
        // No lessons: the message prefers the unavailable-data notice, then "Пар нет" when no next
        // date is known, then the next date with its note when one is present.
        if (count == 0) {
            String next = data.optString("next_lesson_date", "");
            String noteFuture = data.optString("next_lesson_note", "");
            String nextLabel = next.isEmpty() ? "" : (ddMM(next) + " " + weekdayRu(next, false));
            boolean dataUnavailable = data.optBoolean("data_unavailable");
            String msg = dataUnavailable ? "Нет сохранённых данных · откройте приложение"
                    : next.isEmpty() ? "Пар нет"
                    : noteFuture.isEmpty() ? ("Ближайшая пара " + nextLabel)
                    : (noteFuture + " · " + nextLabel);
            showMessage(views, msg);
            return;
        }
        views.setViewVisibility(R.id.w_empty, View.GONE);
        int cur = state.current;
        int nxt = state.next;

        // All rows start hidden so any slot not filled below stays out of view.
        for (int i = 0; i < ROWS; i++) {
            views.setViewVisibility(ROW[i], View.GONE);
            if (DIVIDER[i] != 0) views.setViewVisibility(DIVIDER[i], View.GONE);
        }

        int pad = dp(context, 11);
        // Row 2 is the first list slot under the card when a card is shown.
        views.setInt(ROW[2], "setBackgroundResource", 0);
        views.setViewPadding(ROW[2], pad, 0, pad, 0);

        // The current lesson wins, then the next one; -1 means neither is set.
        int active = cur >= 0 ? cur : (nxt >= 0 ? nxt : -1);
        if (active < 0) {
            views.setViewVisibility(R.id.bc_card, View.GONE);
            int rowDp = rowDp();
            // Without a card the whole height goes to rows, and the last lessons of the list are
            // shown: at 180 dp and normal size (180 - 34) / 46 = 3, so the final three lessons
            // fill rows 0 to 2, or all of them if there are fewer.
            int maxRows = Math.max(1, (minH - HEAD_DP) / rowDp);
            int idx = Math.max(0, count - Math.min(ROWS, Math.max(1, maxRows)));
            for (int row = 0; idx < count && row < ROWS; idx++, row++) {
                renderCompact(context, views, row, lessons.optJSONObject(idx), idx, cur, nxt, minute, group);
            }
            return;
        }

        views.setViewVisibility(R.id.bc_card, View.VISIBLE);
        renderBigCard(context, views, lessons.optJSONObject(active), active, cur, minute, group, minW);

        // active is at least 0 in this branch, so this only reflects whether the day is today; it
        // decides whether the card height includes a countdown line.
        boolean activeLive = active >= 0 && !futureDay;
        int cardDp = cardHeightDp(lessons.optJSONObject(active), minW, activeLive);
        int rowDp = rowDp();
        // Worked case at normal size, 250 x 180 dp, a one-line name and today: the card is 87 dp,
        // so (180 - 34 - 87) / 46 = 1 row fits below it.
        int freeRows = Math.max(1, (minH - HEAD_DP - cardDp) / rowDp);
        int avail = count - (active + 1);
        // At most four rows (slots 2 to 5) follow the card, and never more than the lessons after
        // the active one or the rows that fit.
        int allowed = Math.min(ROWS - 2, Math.min(avail, freeRows));
        for (int k = 0; k < allowed; k++) {
            int idx = active + 1 + k;
            if (idx >= count) break;
            renderCompact(context, views, 2 + k, lessons.optJSONObject(idx), idx, cur, nxt, minute, group);
        }
    }

    // Показываем полное название, а короткое — только когда полное не влезает
    // в 2 строки. Считаем по ширине виджета.
    private String cardName(JSONObject lesson, int minW) {
        String full = lesson.optString("discipline", "");
        if (nameLines(full, minW) <= 2) return full;
        String shortName = lesson.optString("discipline_short", "");
        return shortName.isEmpty() ? full : shortName;
    }

    // Оценка числа строк имени: ширина текста / (0.52 * размер шрифта) символов в строке.
    private int nameLines(String text, int minW) {
        // At minW 250 and normal size, textWidth is 116 and perLine is 116 / 8.84 = 13, so a
        // 26-character name takes 2 lines; a 30-character one needs 3, which is also the cap.
        int textWidth = Math.max(60, minW - 134);
        int perLine = Math.max(8, (int) (textWidth / (fName() * 0.52)));
        return Math.max(1, Math.min(3, (text.length() + perLine - 1) / perLine));
    }

    // Оценка высоты активной карточки в dp: имя, строка с типом и временем,
    // и строка отсчёта, если пара сегодняшняя.
    private int cardHeightDp(JSONObject lesson, int minW, boolean activeLive) {
        int lines = lesson == null ? 1 : nameLines(cardName(lesson, minW), minW);
        // Worked numbers at normal size for one line: 21 + 18 = 39, plus 16 for the meta line is
        // 55, plus 23 for the countdown line is 78, plus padV 9 gives 87 dp.
        int lineH = (int) (lines * fName() * 1.25) + 18;
        lineH += (int) (fCardMeta() * 1.4);
        if (activeLive) lineH += (int) (fCardSub() * 1.4) + 2;
        int padV = 9;
        return lineH + padV;
    }

    private void renderBigCard(Context context, RemoteViews views, JSONObject lesson, int idx, int cur, int minute, String group, int minW) {
        boolean now = idx == cur;
        // Gold card for the lesson in progress, blue for an upcoming one.
        views.setInt(R.id.bc_card, "setBackgroundResource", now
                ? R.drawable.widget_card_gold : R.drawable.widget_card_blue);
        int padH = dp(context, 11);
        int padV = dp(context, 9);
        views.setViewPadding(R.id.bc_card, padH, padV, padH, padV);

        int pair = lesson.optInt("pair", 0);
        views.setTextViewTextSize(R.id.bc_num, TypedValue.COMPLEX_UNIT_SP, fNum());
        views.setTextViewTextSize(R.id.bc_name, TypedValue.COMPLEX_UNIT_SP, fName());
        views.setTextViewTextSize(R.id.bc_room, TypedValue.COMPLEX_UNIT_SP, fCardRoom());
        views.setTextViewTextSize(R.id.bc_badge, TypedValue.COMPLEX_UNIT_SP, fCardMeta());
        views.setTextViewTextSize(R.id.bc_time, TypedValue.COMPLEX_UNIT_SP, fCardMeta());
        views.setTextViewTextSize(R.id.bc_group, TypedValue.COMPLEX_UNIT_SP, fCardMeta());
        views.setTextViewTextSize(R.id.bc_sub, TypedValue.COMPLEX_UNIT_SP, fCardMeta());
        views.setTextViewTextSize(R.id.bc_chrono, TypedValue.COMPLEX_UNIT_SP, fCardSub());
        // A pair number of 0 or a missing one leaves the number badge empty.
        views.setTextViewText(R.id.bc_num, pair > 0 ? String.valueOf(pair) : "");
        views.setInt(R.id.bc_num, "setBackgroundResource", now
                ? R.drawable.widget_pair_badge_active : R.drawable.widget_pair_badge);
        views.setTextColor(R.id.bc_num, context.getResources().getColor(
                now ? R.color.w_badge_active_text : R.color.w_text));
        views.setTextViewText(R.id.bc_badge, badgeText(lesson));
        views.setTextColor(R.id.bc_badge, badgeColor(lesson.optString("type_label", "")));
        views.setTextViewText(R.id.bc_name, cardName(lesson, minW));
        views.setTextViewText(R.id.bc_room, shortRoom(lesson.optString("room")));
        views.setTextColor(R.id.bc_room, ROOM_BLUE);
        String side = sideLabel(lesson, group);
        String time = lesson.optString("start") + "–" + lesson.optString("end");
        views.setTextViewText(R.id.bc_group, side);
        views.setViewVisibility(R.id.bc_time, View.VISIBLE);
        views.setTextViewText(R.id.bc_time, time);

        int accent = context.getResources().getColor(now ? R.color.w_now : R.color.w_accent);
        boolean chronoVisible = false;
        String subText = null;
        // For the lesson in progress, PairPhase decides which part of the pair the minute falls
        // in, and boundary gives the minute of the next change, which feeds either the countdown
        // or the deadline caption.
        if (idx == cur) {
            int start = hhmm(lesson.optString("start"));
            int end = hhmm(lesson.optString("end"));
            int breakStart = hhmm(lesson.optString("break"));
            int breakEnd = hhmm(lesson.optString("break_end"));
            PairPhase phase = PairPhase.of(minute, start, breakStart, breakEnd, end);
            int next = phase.boundary(start, breakStart, breakEnd, end);
            // The chronometer is used only when live countdowns are allowed and the boundary is
            // still ahead; otherwise deadlineLabel supplies a static caption.
            if (liveCountdown && next > minute) {
                views.setChronometer(R.id.bc_chrono, countdownBase(next),
                        phase.countdownLabel() + " %s", true);
                // Counting down instead of up needs API 24; liveCountdown is already false below
                // that level.
                if (Build.VERSION.SDK_INT >= 24) views.setChronometerCountDown(R.id.bc_chrono, true);
                views.setTextColor(R.id.bc_chrono, accent);
                chronoVisible = true;
            } else {
                subText = deadlineLabel(phase, next);
            }
        } else if (futureDay) {
            // Будущий день: ни отсчёта, ни подписи
        } else {
            // Upcoming lesson today: count down to its start while the start is still ahead,
            // otherwise show its start time.
            int untilStart = hhmm(lesson.optString("start")) - minute;
            if (liveCountdown && untilStart > 0) {
                views.setChronometer(R.id.bc_chrono, countdownBase(hhmm(lesson.optString("start"))),
                        "через %s", true);
                if (Build.VERSION.SDK_INT >= 24) views.setChronometerCountDown(R.id.bc_chrono, true);
                views.setTextColor(R.id.bc_chrono, accent);
                chronoVisible = true;
            } else {
                subText = "начало в " + lesson.optString("start");
            }
        }
        // Без живого отсчёта вместо хронометра показывается статическая подпись.
        views.setViewVisibility(R.id.bc_chrono, chronoVisible ? View.VISIBLE : View.GONE);
        // subText stays null on a future day, so the caption is hidden along with the chronometer.
        if (subText != null) {
            views.setViewVisibility(R.id.bc_sub, View.VISIBLE);
            views.setTextViewText(R.id.bc_sub, subText);
            views.setTextColor(R.id.bc_sub, accent);
        } else {
            views.setViewVisibility(R.id.bc_sub, View.GONE);
        }

        // Salt 90 keeps the card's PendingIntent separate from those of rows 0 to 5.
        views.setOnClickPendingIntent(R.id.bc_card, scheduleIntent(context, 90));
    }

    private void renderCompact(Context context, RemoteViews views, int row, JSONObject lesson, int idx, int cur, int nxt, int minute, String group) {
        views.setViewVisibility(ROW[row], View.VISIBLE);
        if (DIVIDER[row] != 0) views.setViewVisibility(DIVIDER[row], View.VISIBLE);

        int pair = lesson.optInt("pair", 0);
        views.setTextViewText(ROW_NUM[row], pair > 0 ? String.valueOf(pair) : "");
        views.setInt(ROW_NUM[row], "setBackgroundResource", R.drawable.widget_pair_badge);
        views.setTextColor(ROW_NUM[row], context.getResources().getColor(R.color.w_text));
        views.setTextViewTextSize(ROW_NUM[row], TypedValue.COMPLEX_UNIT_SP, fNum());
        views.setTextViewTextSize(ROW_DIS[row], TypedValue.COMPLEX_UNIT_SP, fDisc());
        views.setTextViewTextSize(ROW_BADGE[row], TypedValue.COMPLEX_UNIT_SP, fMeta());
        views.setTextViewTextSize(ROW_TIME[row], TypedValue.COMPLEX_UNIT_SP, fMeta());
        views.setTextViewTextSize(ROW_SUB[row], TypedValue.COMPLEX_UNIT_SP, fMeta());
        views.setTextViewTextSize(ROW_ROOM[row], TypedValue.COMPLEX_UNIT_SP, fRoom());

        views.setTextViewText(ROW_BADGE[row], badgeText(lesson));
        views.setTextColor(ROW_BADGE[row], badgeColor(lesson.optString("type_label", "")));
        String shortName = lesson.optString("discipline_short", "");
        // Rows prefer the short discipline name, unlike the card, which prefers the full one.
        String disc = shortName.isEmpty() ? lesson.optString("discipline") : shortName;
        views.setTextViewText(ROW_DIS[row], disc);
        views.setTextViewText(ROW_ROOM[row], shortRoom(lesson.optString("room")));
        views.setTextColor(ROW_ROOM[row], ROOM_BLUE);

        views.setViewVisibility(ROW_TIME[row], View.VISIBLE);
        views.setTextViewText(ROW_TIME[row], lesson.optString("start") + "–" + lesson.optString("end"));
        String side = sideLabel(lesson, group);
        views.setTextViewTextSize(ROW_GROUP[row], TypedValue.COMPLEX_UNIT_SP, fMeta());
        views.setTextViewText(ROW_GROUP[row], side);
        views.setViewVisibility(ROW_GROUP[row], side.isEmpty() ? View.GONE : View.VISIBLE);

        // A row is marked as next only while another lesson is current; with no current lesson the
        // next one already sits in the card.
        boolean next = (idx == nxt) && cur >= 0;
        boolean countdown = next && liveCountdown;
        if (countdown) {
            views.setChronometer(ROW_CHR[row], countdownBase(hhmm(lesson.optString("start"))),
                    "через %s", true);
            if (Build.VERSION.SDK_INT >= 24) views.setChronometerCountDown(ROW_CHR[row], true);
            views.setTextColor(ROW_CHR[row], BLUE);
            views.setTextViewTextSize(ROW_CHR[row], TypedValue.COMPLEX_UNIT_SP, fMeta());
        }
        views.setViewVisibility(ROW_CHR[row], countdown ? View.VISIBLE : View.GONE);

        if (next && !countdown) {
            views.setViewVisibility(ROW_SUB[row], View.VISIBLE);
            views.setTextViewText(ROW_SUB[row], "начало в " + lesson.optString("start"));
            views.setTextColor(ROW_SUB[row], BLUE);
        } else {
            views.setViewVisibility(ROW_SUB[row], View.GONE);
        }

        // Using the row index as the salt gives each row its own PendingIntent.
        views.setOnClickPendingIntent(ROW[row], scheduleIntent(context, row));
    }

    private String shortRoom(String room) {
        if (room == null) return "";
        // Strips a "УК 1" block with the spaces around it, e.g. "УК 1 305" becomes "305"; \b keeps
        // "УК 12" intact.
        return room.replaceAll("\\s*УК\\s*1\\b\\s*", " ").trim();
    }

    private PendingIntent scheduleIntent(Context context, int salt) {
        String suffix = "/schedule/";
        try {
            // Group wins over room, and room over fio; values are URL-encoded, and an encoding
            // failure leaves the plain /schedule/ path.
            if (srcGroup != null && !srcGroup.isEmpty()) {
                suffix = "/schedule/?group=" + URLEncoder.encode(srcGroup, "UTF-8");
            } else if (srcRoom != null && !srcRoom.isEmpty()) {
                suffix = "/schedule/?room=" + URLEncoder.encode(srcRoom, "UTF-8");
            } else if (srcFio != null && !srcFio.isEmpty()) {
                suffix = "/schedule/?fio=" + URLEncoder.encode(srcFio, "UTF-8");
            }
        } catch (Exception ignored) {}
        String url = BASE_URL + suffix;

        Intent intent = new Intent(context, MainActivity.class);
        // Both the action and the request code 1000 + salt vary with salt, so the card and each
        // row get a separate PendingIntent whose open_url extra is not overwritten through
        // FLAG_UPDATE_CURRENT by another.
        intent.setAction("OPEN_SCHEDULE_" + salt);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_url", url);
        return PendingIntent.getActivity(context, 1000 + salt, intent, pendingFlags());
    }

    // База хронометра: момент границы, переведённый в шкалу elapsedRealtime
    private long countdownBase(int targetMinute) {
        long target = WidgetTiming.boundaryAt(renderNow, targetMinute);
        // The chronometer base is on the elapsedRealtime scale, so the wall-clock target is
        // shifted by the gap between the two clocks: a boundary ten minutes from now gives a base
        // 600000 ms after the current elapsedRealtime.
        return SystemClock.elapsedRealtime() + target - System.currentTimeMillis();
    }

    private String deadlineLabel(PairPhase phase, int target) {
        // Minute of day to HH:MM, e.g. 615 gives "10:15".
        String hhmm = String.format(Locale.US, "%02d:%02d", target / 60, target % 60);
        // BREAK reads "break until", LESSON reads "break at", and every other phase reads "end at".
        if (phase.phase == PairPhase.BREAK) return "перемена до " + hhmm;
        return phase.phase == PairPhase.LESSON ? "перемена в " + hhmm : "конец в " + hhmm;
    }

    private String fmtMin(int mins) {
        if (mins < 0) mins = 0;
        if (mins >= 60) return (mins / 60) + " ч " + (mins % 60) + " мин";
        return mins + " мин";
    }

    private String ddMM(String iso) {
        // yyyy-MM-dd becomes dd.MM; null or a string with fewer than three parts throws and yields
        // an empty string.
        try { String[] p = iso.split("-"); return p[2] + "." + p[1]; }
        catch (Exception e) { return ""; }
    }

    private boolean deviceToday(String serverToday) {
        // Builds the device's local date in the same yyyy-MM-dd shape as the server's today, so a
        // plain string comparison works; an empty server value never matches.
        Calendar cal = WidgetTiming.calendar(System.currentTimeMillis());
        String local = String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
        return local.equals(serverToday);
    }

    private String weekdayRu(String iso, boolean full) {
        try {
            String[] p = iso.split("-");
            Calendar cal = WidgetTiming.calendar(System.currentTimeMillis());
            // Calendar months are zero-based, hence the minus one; any parse failure ends in an
            // empty weekday.
            cal.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
            int i = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if (i < 0 || i > 6) return "";
            return full ? WD_FULL[i] : WD_SHORT[i];
        } catch (Exception e) {
            return "";
        }
    }

    private int dp(Context context, int value) {
        float d = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels and rounds, e.g. 11 dp at density 2.0 is 22 px.
        return Math.round(value * d);
    }

    private int hhmm(String hhmm) {
        return PairPhase.mins(hhmm);
    }

    // Размеры шрифтов строк списка в sp; в компактном режиме мельче.
    private float fNum() { return compact ? 13f : 14f; }
    private float fName() { return compact ? 14f : 17f; }
    private float fRoom() { return compact ? 11f : 12f; }
    private float fDisc() { return compact ? 12f : 13f; }
    private float fMeta() { return compact ? 10f : 11f; }
    // Размеры для карточки активной пары.
    private float fCardMeta() { return compact ? 11f : 12f; }  // тип, время, группа/преподаватель, подпись
    private float fCardRoom() { return compact ? 13f : 14f; }  // номер кабинета
    private float fCardSub() { return compact ? 13f : 15f; }   // обратный отсчёт

    /**
     * Estimated height of one list row in dp, used with HEAD_DP to count how many rows fit.
     */
    private int rowDp() { return compact ? 38 : 46; }

    private int pendingFlags() {
        // FLAG_IMMUTABLE exists from API 23 and is required from API 31, where a PendingIntent
        // without a mutability flag is rejected.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
