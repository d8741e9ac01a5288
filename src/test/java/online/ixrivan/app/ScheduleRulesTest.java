/*
 * Checks the schedule rules that need no server: PairPhase's phase, minutes left and next boundary
 * for one pair, the Russian minute plurals and clock parsing, ScheduleState's choice of current
 * and next lesson, the labels ScheduleRepository.widget adds to stored lessons, and WidgetLabels'
 * shortening of groups and names. Times are minutes since midnight, so the pair 540-635 runs from
 * 9:00 to 10:35 with a break from 9:45 to 9:50. Robolectric supplies the Android context that the
 * repository checks need.
 */
package online.ixrivan.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
    @Test public void pairPhasesAndBoundaries() {
        // The start minute counts as inside and the end minute as outside: at 587 the break ends
        // at 590, so 3 minutes remain and the boundary is 590, while at exactly 635 the pair is
        // ENDED with 0 minutes and boundary -1.
        int[][] cases = { // now, phase, minutes left, boundary for a pair 540-635 with a break 585-590
            {500, PairPhase.BEFORE, 40, 540}, {540, PairPhase.LESSON, 45, 585}, {587, PairPhase.BREAK, 3, 590},
            {590, PairPhase.LESSON_AFTER, 45, 635}, {635, PairPhase.ENDED, 0, -1}};
        for (int[] c : cases) {
            PairPhase phase = PairPhase.of(c[0], 540, 585, 590, 635);
            assertEquals(c[1], phase.phase);
            assertEquals(c[2], phase.minutesLeft);
            assertEquals(c[3], phase.boundary(540, 585, 590, 635));
        }
        // With no break (-1, -1), or a break whose start 600 lies after its end 590, a minute
        // inside the pair is expected as LESSON_AFTER and not LESSON.
        assertEquals(PairPhase.LESSON_AFTER, PairPhase.of(560, 540, -1, -1, 635).phase);
        assertEquals(PairPhase.LESSON_AFTER, PairPhase.of(560, 540, 600, 590, 635).phase);
        // A pair whose start 635 lies after its end 540 gives empty text.
        assertEquals("", PairPhase.of(560, 635, 585, 590, 540).text());
        assertEquals("Перемена, осталось 3 минуты", PairPhase.of(587, 540, 585, 590, 635).text());
        // The end minute is excluded here too, which matches ENDED at 635.
        assertFalse(PairPhase.isCurrent(635, 540, 635));
    }

    @Test public void minutePluralsAndClockParsing() {
        String[] expected = {"меньше минуты", "1 минуту", "2 минуты", "5 минут", "11 минут", "14 минут", "21 минуту", "24 минуты", "112 минут"};
        int[] counts = {0, 1, 2, 5, 11, 14, 21, 24, 112};
        // The form follows the last digit unless the last two digits are 11-14: 1 and 21 take one
        // form, 2 and 24 another, and 5, 11, 14 and 112 a third, while 0 reads as less than a
        // minute.
        for (int i = 0; i < counts.length; i++) assertEquals(expected[i], PairPhase.minutes(counts[i]));
        // 8 * 60 + 30 = 510, and unpadded "9:5" is accepted as 9 * 60 + 5 = 545.
        assertEquals(510, PairPhase.mins("08:30"));
        assertEquals(545, PairPhase.mins("9:5"));
        // An hour of 24, a minute of 60, a missing colon, non-digits and null all give -1.
        for (String bad : new String[]{"24:00", "12:60", "12", "a:b", null}) assertEquals(-1, PairPhase.mins(bad));
    }

    /**
     * Empty break fields give a lesson with no break.
     */
    private static JSONObject lesson(String start, String end) throws Exception {
        return new JSONObject().put("start", start).put("end", end).put("break", "").put("break_end", "");
    }

    @Test public void scheduleStateFindsCurrentNextAndBoundary() throws Exception {
        // Pins now to minute 600 (10:00) of the current day, so the expected indexes and
        // boundaries do not depend on the clock.
        long now = WidgetTiming.boundaryAt(System.currentTimeMillis(), 600);
        // Only two lessons are expected to survive: the window and the lesson that ends before it
        // starts are dropped. The rest are sorted by start, so 9:30-10:30 is index 0 and current
        // at 10:00, 11:00 is index 1 and next, and the boundary is 630, the end of the current
        // lesson.
        JSONArray lessons = new JSONArray().put(lesson("11:00", "12:00")).put(lesson("09:30", "10:30"))
            .put(lesson("10:40", "10:50").put("is_window", true)).put(lesson("13:00", "12:00"));
        JSONObject payload = new JSONObject().put("shown_date", WidgetTiming.date(now)).put("today_lessons", lessons);
        ScheduleState state = new ScheduleState(payload, now);
        assertEquals(2, state.lessons.length());
        assertEquals(0, state.current);
        assertEquals(1, state.next);
        assertEquals(630, state.nextBoundary);
        // At 10:35, between lessons, the featured lesson is the next one (1). At 12:10, after both
        // lessons, nothing is featured.
        assertEquals(1, new ScheduleState(payload, WidgetTiming.boundaryAt(now, 635)).featured());
        assertEquals(-1, new ScheduleState(payload, WidgetTiming.boundaryAt(now, 730)).featured());

        // put changes payload itself, so each later state sees the date set last. For tomorrow
        // nothing is current, the first lesson is next and the boundary is midnight, 24 * 60. For
        // yesterday there is no boundary.
        ScheduleState tomorrow = new ScheduleState(payload.put("shown_date", WidgetTiming.date(now + 86400000L)), now);
        assertEquals(-1, tomorrow.current);
        assertEquals(0, tomorrow.next);
        assertEquals(24 * 60, tomorrow.nextBoundary);
        assertEquals(-1, new ScheduleState(payload.put("shown_date", WidgetTiming.date(now - 86400000L)), now).nextBoundary);
    }

    @Test public void widgetDataCoverageAndLabels() throws Exception {
        Context context = Apps.reset();
        int m = Apps.now();
        JSONObject pack = Apps.pack(1, new int[]{0, m + 1, m + 3, 0}, new int[]{1, 600, 690, 0});
        JSONObject first = pack.getJSONArray("lessons").getJSONObject(0);
        // The lesson gets a second group and ordinals keyed per group and per teacher. A group
        // selection is expected to show 2 from group_ordinals, and a teacher selection 3 from
        // teacher_ordinals.
        first.getJSONArray("groups").put(1);
        first.put("group_ordinals", new JSONObject().put("0", 2).put("1", 3)).put("teacher_ordinals", new JSONObject().put("0", 1).put("1", 3));
        // An empty coverage list alone does not mark the data unavailable while lessons are shown.
        pack.put("coverage", new JSONArray());
        Apps.store(pack);
        JSONObject data = ScheduleRepository.widget(context, "ИВТ-21", null, null);
        assertFalse("lessons shown despite missing coverage", data.getBoolean("data_unavailable"));
        JSONObject shown = data.getJSONArray("today_lessons").getJSONObject(0);
        assertEquals("ЛЕК", shown.getString("type_label"));
        assertEquals(2, shown.getInt("type_ordinal"));
        assertEquals("ИВТ-21, ПИ-22", shown.getString("groups_label"));
        assertEquals("Иванов П.С.", shown.getString("teacher_short"));
        assertEquals(3, ScheduleRepository.widget(context, null, "Иванов Пётр Сергеевич", null)
            .getJSONArray("today_lessons").getJSONObject(0).getInt("type_ordinal"));
        assertFalse(ScheduleRepository.widget(context, "ПИ-22", null, null).getBoolean("data_unavailable"));

        // A second package that gives ПИ-22 nothing today, with empty coverage, is expected to be
        // unavailable, and a call with no group, teacher or room gives null.
        Apps.store(Apps.pack(2, new int[]{1, 600, 690, 0}).put("coverage", new JSONArray()));
        assertTrue("nothing shown and coverage missing", ScheduleRepository.widget(context, "ПИ-22", null, null).getBoolean("data_unavailable"));
        assertNull(ScheduleRepository.widget(context, null, null, null));
    }

    @Test public void groupLabelsAndShortNames() {
        // Subgroups .1 and .2 of one group merge into the base group, a lone subgroup stays as it
        // is, and spaces are trimmed and blanks dropped.
        assertEquals(Arrays.asList("ИВТ-21", "ПИ-22.1"), WidgetLabels.collapseSubgroups(Arrays.asList("ИВТ-21.1", " ИВТ-21.2", "ПИ-22.1", "")));
        assertEquals("ИВТ-21, ПИ-22", WidgetLabels.groupsLabel(Arrays.asList("ИВТ-21", "ПИ-22")));
        assertEquals("ИВТ, ПИ", WidgetLabels.groupsLabel(Arrays.asList("ИВТ-21", "ИВТ-22", "ПИ-22")));
        // A full name becomes the surname plus one initial per remaining part, so two parts give
        // one initial and a bare surname stays unchanged.
        assertEquals("Иванов П.С.", WidgetLabels.shortFio("Иванов Пётр Сергеевич"));
        assertEquals("Иванов П.", WidgetLabels.shortFio("Иванов Пётр"));
        assertEquals("Иванов", WidgetLabels.shortFio("Иванов"));
    }
}
