// Stand-in for SublimePicker's EventRecurrence (the library is not served): reads and writes the
// RFC 5545 repeat rule ("FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,TH;COUNT=5") that SublimePicker hands over.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

import java.util.Arrays;

public class EventRecurrence {

    public static final int SECONDLY = 1;
    public static final int MINUTELY = 2;
    public static final int HOURLY = 3;
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    private static final String[] FREQ_NAMES = {"", "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
    /** Rule names of the week days, at Calendar.SUNDAY - 1 ... Calendar.SATURDAY - 1. */
    private static final String[] DAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    public int freq;
    /** End date in RFC 5545 form (android.text.format.Time.format2445), or null. */
    public String until;
    public int count;
    public int interval;
    /** Week days, held as Calendar.SUNDAY ... Calendar.SATURDAY. */
    public int[] byday;
    /** Week of the month for each of byday (0 = every week, -1 = the last). */
    public int[] bydayNum;
    public int bydayCount;
    /** n for "the n-th last day of the month" (BYMONTHDAY=-n). */
    public int[] bymonthLast;
    public int bymonthLastCount;

    /** byday holds Calendar's day numbers, so the conversions keep the value. */
    public static int day2CalendarDay(int day) {
        // Returns its argument, because this stub's byday holds Calendar.SUNDAY ... SATURDAY;
        // SublimePicker's EventRecurrence stores its SU ... SA flag constants in byday, maps them
        // to Calendar days here and throws on any other value.
        return day;
    }

    public static int calendarDay2Day(int calendarDay) {
        // Also returns its argument here, where SublimePicker maps a Calendar day to its SU ... SA
        // flag constant.
        return calendarDay;
    }

    public void parse(String rule) {
        freq = 0;
        until = null;
        count = 0;
        interval = 0;
        byday = null;
        bydayNum = null;
        bydayCount = 0;
        bymonthLast = null;
        bymonthLastCount = 0;
        if (rule == null) {
            return;
        }
        if (rule.startsWith("RRULE:")) {
            rule = rule.substring(6);
        }
        for (String part : rule.split(";")) {
            int equals = part.indexOf('=');
            if (equals < 0) {
                continue;
            }
            String key = part.substring(0, equals);
            String value = part.substring(equals + 1);
            switch (key) {
                case "FREQ":
                    freq = Arrays.asList(FREQ_NAMES).indexOf(value);
                    if (freq < 1) {
                        // SublimePicker throws its own EventRecurrence.InvalidFormatException for
                        // a bad rule; this stub throws IllegalArgumentException, so a catch of the
                        // former misses it.
                        throw new IllegalArgumentException("Unknown FREQ in " + rule);
                    }
                    break;
                case "UNTIL":
                    until = value;
                    break;
                case "COUNT":
                    count = Integer.parseInt(value);
                    break;
                case "INTERVAL":
                    interval = Integer.parseInt(value);
                    break;
                case "BYDAY":
                    String[] days = value.split(",");
                    byday = new int[days.length];
                    bydayNum = new int[days.length];
                    for (String day : days) {
                        int nameStart = day.length() - 2;
                        byday[bydayCount] = Arrays.asList(DAY_NAMES).indexOf(day.substring(nameStart)) + 1;
                        if (byday[bydayCount] < 1) {
                            throw new IllegalArgumentException("Unknown BYDAY in " + rule);
                        }
                        bydayNum[bydayCount++] = nameStart > 0 ? Integer.parseInt(day.substring(0, nameStart).replace("+", "")) : 0;
                    }
                    break;
                case "BYMONTHDAY":
                    String[] monthDays = value.split(",");
                    bymonthLast = new int[monthDays.length];
                    for (String monthDay : monthDays) {
                        int number = Integer.parseInt(monthDay);
                        if (number < 0) {
                            bymonthLast[bymonthLastCount++] = -number;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public boolean repeatsOnEveryWeekDay() {
        if (freq != WEEKLY || bydayCount != 5) {
            return false;
        }
        for (int i = 0; i < bydayCount; i++) {
            if (byday[i] == 1 || byday[i] == 7 || bydayNum[i] != 0) {
                return false;
            }
        }
        return true;
    }

    public boolean repeatsMonthlyOnDayCount() {
        return freq == MONTHLY && bydayCount == 1 && bydayNum[0] != 0;
    }

    @Override
    public String toString() {
        StringBuilder rule = new StringBuilder("FREQ=").append(FREQ_NAMES[freq]);
        if (until != null) {
            rule.append(";UNTIL=").append(until);
        }
        if (count > 0) {
            rule.append(";COUNT=").append(count);
        }
        if (interval > 1) {
            rule.append(";INTERVAL=").append(interval);
        }
        for (int i = 0; i < bydayCount; i++) {
            rule.append(i == 0 ? ";BYDAY=" : ",");
            if (bydayNum != null && bydayNum[i] != 0) {
                rule.append(bydayNum[i]);
            }
            rule.append(DAY_NAMES[byday[i] - 1]);
        }
        for (int i = 0; i < bymonthLastCount; i++) {
            rule.append(i == 0 ? ";BYMONTHDAY=" : ",").append(-bymonthLast[i]);
        }
        return rule.toString();
    }
}
