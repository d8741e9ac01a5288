package online.ixrivan.app;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Даты и минуты расписания в его часовом поясе, Asia/Novosibirsk. */
final class WidgetTiming {
    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Novosibirsk");

    private WidgetTiming() {}

    static Calendar calendar(long millis) {
        Calendar cal = Calendar.getInstance(ZONE, Locale.US);
        cal.setTimeInMillis(millis);
        return cal;
    }

    /** "yyyy-MM-dd", zero-padded like the package's dates, so that text order is date order. */
    static String date(long millis) {
        Calendar cal = calendar(millis);
        return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    static int minutes(long millis) {
        Calendar cal = calendar(millis);
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }

    /** The instant of that minute on now's day; 1440 is the next midnight. */
    static long boundaryAt(long nowMillis, int minute) {
        Calendar cal = calendar(nowMillis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }

    /**
     * Dates come sorted, each with its lesson's end minute. Today while a lesson today ends after
     * minute, otherwise the first later date, null when there is none.
     */
    static String shownDate(String today, int minute, List<String> dates, List<Integer> ends) {
        for (int i = 0; i < dates.size(); i++) {
            String date = dates.get(i);
            if (date.equals(today) && ends.get(i) > minute) return today;
            if (date.compareTo(today) > 0) return date;
        }
        return null;
    }

    static String dayLabel(String today, String shown) {
        if (today.equals(shown)) return "Сегодня";
        try {
            String[] p = today.split("-");
            Calendar cal = calendar(0);
            cal.clear();
            cal.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]) + 1);
            return date(cal.getTimeInMillis()).equals(shown) ? "Завтра" : "";
        } catch (Exception e) {
            return "";
        }
    }
}
