/*
 * Computes a snapshot of one schedule payload at a given instant. It keeps valid, non-window
 * lessons sorted by start time. It then finds the lesson in progress, the next one to start and
 * the nearest upcoming phase boundary. Every result is a final field set once in the constructor,
 * and featured picks the current lesson or, failing that, the next.
 */
package online.ixrivan.app;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScheduleState {
    final JSONObject payload;
    final long nowMillis;
    final JSONArray lessons;
    final int minute;
    final int current;
    final int next;

    final int nextBoundary;

    final String date;
    final boolean today;

    ScheduleState(JSONObject schedulePayload, long now) {
        payload = schedulePayload;
        nowMillis = now;
        // Prefers shown_date, then today, then an empty string.
        date = payload.optString("shown_date", payload.optString("today", ""));
        String currentDate = WidgetTiming.date(now);
        today = currentDate.equals(date);
        // On any other date minute is -1, so every kept lesson starts later, and index 0 becomes
        // next.
        minute = today ? WidgetTiming.minutes(now) : -1;
        ArrayList<JSONObject> sorted = new ArrayList<>();
        JSONArray source = payload.optJSONArray("today_lessons");
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.optJSONObject(i);
                if (item == null || item.optBoolean("is_window", false)) continue;
                int start = time(item, "start"), end = time(item, "end");
                // Keeps only lessons whose start is non-negative and strictly before end.
                if (start >= 0 && end > start) sorted.add(item);
            }
        }
        Collections.sort(sorted, (a, b) -> Integer.compare(time(a, "start"), time(b, "start")));
        lessons = new JSONArray(sorted);

        // boundary starts at 1440 (end of day) when date is today or later by string comparison,
        // and at -1 otherwise. It is lowered only when the date is today, to the earliest phase
        // boundary after the current minute.
        int currentIndex = -1, nextIndex = -1, boundary = date.compareTo(currentDate) >= 0 ? 24 * 60 : -1;
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject item = lessons.optJSONObject(i);
            PairPhase phase = phase(item, minute);
            if (today && PairPhase.isCurrent(minute, time(item, "start"), time(item, "end"))) {
                // If lessons overlap, the first in start order stays current.
                if (currentIndex < 0) currentIndex = i;
            } else if (time(item, "start") > minute && nextIndex < 0) {
                nextIndex = i;
            }
            if (today) {
                int value = boundary(item, phase);
                if (value > minute && value < boundary) boundary = value;
            }
        }
        current = currentIndex; next = nextIndex; nextBoundary = boundary;
    }

    static int time(JSONObject item, String key) {
        return PairPhase.mins(item.optString(key, ""));
    }

    static PairPhase phase(JSONObject item, int minute) {
        return PairPhase.of(
            minute,
            time(item, "start"), time(item, "break"), time(item, "break_end"), time(item, "end")
        );
    }

    static int boundary(JSONObject item, PairPhase phase) {
        return phase.boundary(
            time(item, "start"), time(item, "break"), time(item, "break_end"), time(item, "end")
        );
    }

    /**
     * Returns -1 when there is neither a current nor a next lesson.
     */
    int featured() { return current >= 0 ? current : next; }
}
