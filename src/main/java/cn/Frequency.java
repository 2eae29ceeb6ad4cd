package cn;

import java.sql.Date;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;

/**
 * A recurrence: 1 daily, 2 weekly, 3 monthly, 4 quarterly, 5 half-yearly, 6 yearly, 9 never.
 * Periods follow the calendar (weeks start on Monday).
 */
public class Frequency {
    public static final int NEVER = 9;
    /**
     * Indexed by code - 1 for codes 1 to 6.
     */
    private static final String[] TEXTS = {"Daily", "Weekly", "Monthly", "Quarterly", "Half-yearly", "Yearly"};

    private final int code;
    private Date periodStart;
    private Date periodEnd;

    public Frequency(int code) {
        this.code = code;
    }

    /**
     * True when the date lies in an earlier period than today's, or is null; never for code 9.
     */
    public boolean isOverdue(Date date) {
        if (code == NEVER) {
            return false;
        }
        // Compares against the start of today's period. For example, monthly makes anything before
        // the 1st of the current month overdue, and weekly anything before this Monday.
        return date == null || date.toLocalDate().isBefore(startOf(LocalDate.now()));
    }

    public static boolean isOverdue(Date date, int code) {
        return new Frequency(code).isOverdue(date);
    }

    /**
     * Sets the period start and end (both inclusive) to the period that holds the date.
     */
    public void findTimePeriod(Date date) {
        // date must not be null.
        LocalDate start = startOf(date.toLocalDate());
        periodStart = Date.valueOf(start);
        // The end is the day before the next period starts, so month lengths and leap years come
        // out right. Quarterly from month 4 ends on the last day of month 6.
        periodEnd = Date.valueOf(nextStart(start).minusDays(1));
    }

    public Date getPeriodStart() {
        return periodStart;
    }

    public Date getPeriodEnd() {
        return periodEnd;
    }

    public int getIntegerValue() {
        return code;
    }

    private LocalDate startOf(LocalDate day) {
        switch (code) {
            case 1:
                return day;
            case 2:
                return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            case 4:
                // The day is set to 1 first. Month 5 gives (4 / 3) * 3 + 1 = 4, the start of the
                // second quarter.
                return day.withDayOfMonth(1).withMonth((day.getMonthValue() - 1) / 3 * 3 + 1);
            case 5:
                // Month 8 gives (7 / 6) * 6 + 1 = 7.
                return day.withDayOfMonth(1).withMonth((day.getMonthValue() - 1) / 6 * 6 + 1);
            case 6:
                return day.withDayOfYear(1);
            // Covers code 3 and any unknown code, which count as monthly.
            default:
                return day.withDayOfMonth(1);
        }
    }

    private LocalDate nextStart(LocalDate start) {
        switch (code) {
            case 1:
                return start.plusDays(1);
            case 2:
                return start.plusWeeks(1);
            case 4:
                return start.plusMonths(3);
            case 5:
                return start.plusMonths(6);
            case 6:
                return start.plusYears(1);
            default:
                return start.plusMonths(1);
        }
    }

    /**
     * The English name of the frequency, a key for Translator.
     */
    public static String getFrequencyAsText(int code) {
        // Codes 7, 8 and others outside the table give "Unknown".
        return code >= 1 && code <= TEXTS.length ? TEXTS[code - 1] : code == NEVER ? "Never" : "Unknown";
    }

    @Override
    public String toString() {
        return getFrequencyAsText(code);
    }
}
