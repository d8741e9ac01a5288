package online.ixrivan.app;

/**
 * Фаза текущего времени относительно пары: до начала, пара, перемена, вторая часть пары, закончилась.
 */
public class PairPhase {
    public static final int NONE = 0;
    public static final int BEFORE = 1;
    public static final int LESSON = 2;
    public static final int BREAK = 3;
    public static final int LESSON_AFTER = 4;
    public static final int ENDED = 5;

    public final int phase;
    public final int minutesLeft;

    private PairPhase(int phase, int minutesLeft) {
        this.phase = phase;
        this.minutesLeft = minutesLeft;
    }

    /**
     * @param now       минуты от полуночи
     * @param start     начало пары, минуты
     * @param lessonEnd начало перемены внутри пары
     * @param breakEnd  конец перемены
     * @param end       конец пары
     */
    public static PairPhase of(int now, int start, int lessonEnd, int breakEnd, int end) {
        // Negative or empty intervals yield NONE, whose text() is "".
        if (start < 0 || end < 0 || start >= end) return new PairPhase(NONE, 0);
        // The break split applies only when the break is non-empty and inside the pair. Example:
        // 540, 585, 590, 635 with now 587 gives BREAK with 3 minutes left.
        if (lessonEnd >= start && breakEnd <= end && lessonEnd < breakEnd) {
            if (now < start) return new PairPhase(BEFORE, start - now);
            if (now < lessonEnd) return new PairPhase(LESSON, lessonEnd - now);
            if (now < breakEnd) return new PairPhase(BREAK, breakEnd - now);
            if (now < end) return new PairPhase(LESSON_AFTER, end - now);
            return new PairPhase(ENDED, 0);
        }
        // Without a valid break the pair is one block, and a running pair reports LESSON_AFTER.
        if (now < start) return new PairPhase(BEFORE, start - now);
        if (now >= end) return new PairPhase(ENDED, 0);
        return new PairPhase(LESSON_AFTER, end - now);
    }

    /** Текст фазы с оставшимся временем */
    public String text() {
        switch (phase) {
            case BEFORE:       return "До начала пары " + minutes(minutesLeft);
            case LESSON:       return "До перемены " + minutes(minutesLeft);
            case BREAK:        return "Перемена, осталось " + minutes(minutesLeft);
            case LESSON_AFTER: return "До конца пары " + minutes(minutesLeft);
            case ENDED:        return "Пара закончилась";
            default:           return "";
        }
    }

    /** Русская плюрализация минут; ноль и меньше — «меньше минуты». */
    public static String minutes(int n) {
        if (n <= 0) return "меньше минуты";
        // 11–14 take "минут" despite the last digit: 21 → "21 минуту", 112 → "112 минут", 24 → "24
        // минуты".
        int mod100 = n % 100;
        if (mod100 >= 11 && mod100 <= 14) return n + " минут";
        switch (n % 10) {
            case 1: return n + " минуту";
            case 2: case 3: case 4: return n + " минуты";
            default: return n + " минут";
        }
    }

    /** "HH:mm" → минуты от полуночи, -1 если строка некорректна */
    public static int mins(String hhmm) {
        if (hhmm == null) return -1;
        try {
            String[] p = hhmm.trim().split(":");
            if (p.length != 2) return -1;
            int hours = Integer.parseInt(p[0]);
            int minutes = Integer.parseInt(p[1]);
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) return -1;
            // E.g. "08:30" → 510, "9:5" → 545. "24:00" is rejected with -1.
            return hours * 60 + minutes;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Текущая ли пара — полуинтервал start <= now < end */
    public static boolean isCurrent(int now, int startMin, int endMin) {
        // The end is excluded: at now == end the pair is no longer current.
        return startMin >= 0 && endMin > startMin && now >= startMin && now < endMin;
    }

    /** Минута, на которой заканчивается текущая фаза, или -1 */
    public int boundary(int start, int lessonEnd, int breakEnd, int end) {
        // Given the same bounds as of(), boundary minus now equals minutesLeft. ENDED and NONE
        // have no boundary.
        switch (phase) {
            case BEFORE:       return start;
            case LESSON:       return lessonEnd;
            case BREAK:        return breakEnd;
            case LESSON_AFTER: return end;
            default:           return -1;
        }
    }

    /** Короткая подпись к обратному отсчёту */
    public String countdownLabel() {
        switch (phase) {
            case BEFORE:       return "до начала";
            case LESSON:       return "до перемены";
            case BREAK:        return "перемена, осталось";
            case LESSON_AFTER: return "до конца";
            default:           return "";
        }
    }
}
