package app.contacts;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.obvero.reminder.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import logging.Logger;
import app.common.ReminderPreferences;

public class DateHelper {
    private static final String TAG = "COLDate";
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy");
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("k:m");



    /** Seconds could be used but should be ignored, so clear them */
    public static long clearSeconds(long ts) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long startOfDay(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**Compare two timestamps by days (without seconds / minutes).<BR/>
     * Result > 0 => timestap1 > timestap2<BR/>
     * Result < 0 => timestap1 < timestap2<BR/>
     * Result = 0 => timestap1 = timestap2
     */
    @SuppressWarnings("WeakerAccess")
    public static int compareDays(long ts1, long ts2) {
        long ts1wot = startOfDay(ts1);
        long ts2wot = startOfDay(ts2);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts1wot);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(ts2wot);
        // Both values are at local midnight, so only the day decides the result.
        return cal.compareTo(cal2);
    }

    /**Compare two calendars by time of day (only hours and minutes are compared).<BR/>
     * Result > 0 => cal1 > cal2<BR/>
     * Result < 0 => cal1 < cal2<BR/>
     * Result = 0 => cal1 = cal2
     */
    @SuppressWarnings("WeakerAccess")
    public static int compareTimeOfDay(Calendar cal1, Calendar cal2) {
        int hour1 = cal1.get(Calendar.HOUR_OF_DAY);
        int minute1 = cal1.get(Calendar.MINUTE);
        int hour2 = cal2.get(Calendar.HOUR_OF_DAY);
        int minute2 = cal2.get(Calendar.MINUTE);
        if (hour1 > hour2) {
            return 1;
        } else if (hour1 < hour2) {
            return -1;
        } else if (hour1 == hour2) {
            if (minute1 == minute2) {
                return 0;
            } else if (minute1 < minute2) {
                return -1;
            } else if (minute1 > minute2) {
                return 1;
            } else {
                //should never be reached
                return 0;
            }
        } else {
            //should never be reached
            return 0;
        }
    }

    /**Calculates number of days between timestamps.
     * It doesn't care about time; the result is positive if ts1 is on a later day than ts2.
     */
    public static long daysBetween(long ts1, long ts2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(ts1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(ts2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calendar months start at 0, LocalDate months at 1. Only the calendar day counts, so
            // Jan 3 23:00 against Jan 2 01:00 gives 1.
            LocalDate date1 = LocalDate.of(cal1.get ( Calendar.YEAR)
                    , cal1.get ( Calendar.MONTH ) + 1
                    , cal1.get ( Calendar.DAY_OF_MONTH )
            );
            LocalDate date2 = LocalDate.of(cal2.get( Calendar.YEAR)
                    , cal2.get( Calendar.MONTH) + 1
                    , cal2.get( Calendar.DAY_OF_MONTH)
            );
            return ChronoUnit.DAYS.between(date2, date1);
        }
        else {
            DateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyy");
            NumberFormat nf = new DecimalFormat("00");
            String s1= "", s2 = "";
            s1 = nf.format(cal1.get(Calendar.DAY_OF_MONTH ));
            s1 += nf.format(cal1.get(Calendar.MONTH) + 1);
            s1 += cal1.get(Calendar.YEAR);
            s2 = nf.format(cal2.get(Calendar.DAY_OF_MONTH ));
            s2 += nf.format(cal2.get(Calendar.MONTH) + 1);
            s2 += cal2.get(Calendar.YEAR);

            try {
                // Both strings parse to local midnight of their day, so the division below rounds
                // away any hour gained or lost to a daylight saving change.
                Date startDate = simpleDateFormat.parse(s1);
                Date endDate = simpleDateFormat.parse(s2);
                long difference = startDate.getTime() - endDate.getTime();
                return Math.round(difference / (1000.0 * 60 * 60 * 24));
            } catch (ParseException pE) {
                Logger.error(TAG, "Parse Exception in diffDateInDaysWithoutTime!");
                Logger.error(TAG, Log.getStackTraceString(pE));
                return 3;
            }
        }
    }

    /**
     * MODE picks the layout: 1 weekday and full date, 2 date without year, 3 weekday and date
     * without year, 4 weekday only, 5 relative day. Any other value keeps the preferred pattern as
     * it is.
     */
    public static String formatDate(Context context, long ts, int MODE) {
        ReminderPreferences preferences = new ReminderPreferences(context);
        SimpleDateFormat sdf = preferences.getDateFormat();

        try {
            switch (MODE) {
                //Weekday followed by the full date
                case 1:
                    sdf.applyPattern("E, " + sdf.toPattern());
                    break;
                //Weekday followed by the date without year
                case 3:
                    // The year must be removed before "E, " is prefixed. removeYearFromPattern
                    // only strips a leading year when it is at index 0, so "yyyy-MM-dd" becomes
                    // "MM-dd", but "E, yyyy-MM-dd" would keep its year.
                    sdf.applyPattern(removeYearFromPattern(sdf.toPattern()));
                    sdf.applyPattern("E, " + sdf.toPattern());
                    break;
                //Date without year
                case 2:
                    sdf.applyPattern(removeYearFromPattern(sdf.toPattern()));
                    break;
                //Just the weekday
                case 4:
                    sdf.applyPattern("EEE");
                    break;
                //Today, Tomorrow or weekday with date, the year only if it is not the current one
                case 5:
                    Calendar cal = Calendar.getInstance();
                    // A result of 0 means ts is today and 1 means tomorrow. Past days and days two
                    // or more ahead fall through to the weekday with date.
                    int diffDays = (int) daysBetween(ts, cal.getTimeInMillis());
                    switch (diffDays) {
                        case 0:
                            return context.getResources().getString(R.string.today);
                        case 1:
                            return context.getResources().getString(R.string.tomorrow);
                        default:
                            cal = Calendar.getInstance();
                            cal.setTimeInMillis(ts);
                            // The year stays in the pattern only when ts lies in a different
                            // calendar year than now.
                            if (cal.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
                                sdf.applyPattern(removeYearFromPattern(sdf.toPattern()));
                            }
                            sdf.applyPattern("E, " + sdf.toPattern());
                    }
                    break;
                default:
                    break;
            }
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "FormatDate Pattern wrong, pattern was " + sdf.toPattern());
            // Reached when applyPattern rejects the built pattern. The fallback is the fixed
            // "M/d/yyyy" layout.
            return dateFormat.format(ts);
        }
        return sdf.format(ts);
    }
    public static String formatDateTime(Context context, long ts, int MODE) {
        StringBuilder sb = new StringBuilder();

        String dateText = formatDate(context, ts, MODE);
        sb.append(dateText);
        sb.append(" ");
        // The time is always added without seconds.
        sb.append(formatTime(context, ts, false));

        return sb.toString();
    }

    /*Reusable method for formatting time in the same way. */
    public static String formatTimeShort(Context context, long ts) {
        return formatTime(context, ts, false);
    }

    /*Reusable method for formatting time in the same way. */
    public static String formatTime(Context context, long ts, boolean showSeconds) {
        ReminderPreferences preferences = new ReminderPreferences(context);
        SimpleDateFormat sdf = new SimpleDateFormat();

        String pattern;
        if (preferences.isTimeFormat24h()) {
            if (showSeconds) {
                pattern = "H:mm:ss";
            } else {
                pattern = "H:mm";
            }
        } else {
            if (showSeconds) {
                pattern = "h:mm:ss a";
            } else {
                pattern = "h:mm a";
            }
        }
        sdf.applyPattern(pattern);

        try {
            return sdf.format(ts);
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "FormatTime Pattern wrong, pattern was " + sdf.toPattern());
            // "k:m" prints hours 1–24 and minutes without padding, so 9:05 appears as "9:5".
            return timeFormat.format(ts);
        }

    }

    /**Returns 1 January 1900, 00:00:00.000 in the default time zone. */
    public static long minimumDate() {
        Calendar temp = Calendar.getInstance();
        // Month 0 is January.
        temp.set(1900, 0, 1, 0, 0, 0);
        temp.set(Calendar.MILLISECOND, 0);
        return temp.getTimeInMillis();
    }

    private static String removeYearFromPattern(String pattern) {
        int posY = pattern.indexOf("y") ;
        if (posY == -1) {
            Logger.warning(TAG, "Can't remove yyyy from pattern because y was not found in pattern: " + pattern);
            return pattern;
        } else if (posY == 0){
            // Assumes a leading four-letter year plus one separator, so "yyyy/MM/dd" gives
            // "MM/dd".
            return pattern.substring(5);
        } else {
            try {
                // Longer forms are replaced first. If "/yy" ran first, "d/M/yyyy" would leave
                // "d/Myy" instead of "d/M". Years set off by any other separator, such as "-yyyy",
                // stay in the pattern.
                pattern = pattern.replace("/yyyy", "");
                pattern = pattern.replace(".yyyy", "");
                pattern = pattern.replace("/yy", "");
                pattern = pattern.replace(".yy", "");
            } catch (IndexOutOfBoundsException e) {
                Logger.error(TAG, "IndexOutOfBounds: " + pattern);
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            return pattern;
        }
    }

    /**Returns whether the time of day of a timestamp lies within a range of times of day,
     * only looking at the time of day, not the date itself (Dates can be anything).
     * @param time the time of day as timestamp, only time will be regarded, date is ignored
     * @param from the time of day as timestamp, only time will be regarded, date is ignored
     * @param to the time of day as timestamp, only time will be regarded, date is ignored
     * @return true if time is between the from and to times
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isTimeInRange(long time, long from, long to) {
        Calendar timeVal = Calendar.getInstance();
        timeVal.setTimeInMillis(clearSeconds(time));
        Calendar fromVal = Calendar.getInstance();
        fromVal.setTimeInMillis(clearSeconds(from));
        // Moves from and to onto the date of time while keeping their hour and minute, so the
        // compareTo calls below compare only the time of day.
        fromVal.set(timeVal.get(Calendar.YEAR), timeVal.get(Calendar.MONTH), timeVal.get(Calendar.DAY_OF_MONTH));
        Calendar toVal = Calendar.getInstance();
        toVal.setTimeInMillis(clearSeconds(to));
        toVal.set(timeVal.get(Calendar.YEAR), timeVal.get(Calendar.MONTH), timeVal.get(Calendar.DAY_OF_MONTH));

        //If range is setting day complete, set toVal to 23:59
        if (toVal.get(Calendar.HOUR_OF_DAY) == 0 && toVal.get(Calendar.MINUTE) == 0) {
            toVal.set(Calendar.HOUR_OF_DAY, 23);
            toVal.set(Calendar.MINUTE, 59);
        }

        //Check whether from or to is later:
        //If from is later, some checks need to be negated
        int compFromTo = compareTimeOfDay(fromVal, toVal);
        boolean result;
        // When from is not before to, the range wraps past midnight. For 22:00–06:00, 23:30 and
        // 05:00 are in range and 12:00 is not. Equal from and to make every time match.
        if (compFromTo >= 0) {
            // from is inclusive and to is exclusive. With to at 00:00 moved to 23:59, the minute
            // 23:59 itself is out of range.
            result = ((timeVal.compareTo(fromVal) == 0) ||
                    (timeVal.compareTo(fromVal) > 0)) ||
                    timeVal.compareTo(toVal) < 0;
        } else {
            result = ((timeVal.compareTo(fromVal) == 0) ||
                    (timeVal.compareTo(fromVal) > 0)) &&
                    timeVal.compareTo(toVal) < 0;
        }

        return result;
    }

    public static boolean isDefaultDate(long ts) {
        // Both 0 and the 1 January 1900 value count as "no date set".
        return ts == 0L || ts == minimumDate();
    }

    /** Moves the date of the timestamp to tomorrow, keeping its time of day. */
    public static long startOfWeek(long ts) {
        Calendar cal = Calendar.getInstance();
        Calendar sow = Calendar.getInstance();
        sow.setTimeInMillis(ts);

        long diffDays = daysBetween(ts, cal.getTimeInMillis());
        if (diffDays == 1) {
            return ts;
        } else {
            // Shifts by 1 - diffDays days, which always lands on tomorrow. ts five days ahead
            // moves back 4 days, and ts two days ago moves forward 3 days.
            sow.add(Calendar.DAY_OF_MONTH, (int) -diffDays + 1);
        }
        return sow.getTimeInMillis();
    }

    public boolean updateTimeZone(Context context) {
        ReminderPreferences preferences = new ReminderPreferences(context);
        long now = System.currentTimeMillis();

        String oldZone = preferences.getTimezone();
        String newZone = TimeZone.getDefault().getID();
        // Compares the current offsets, not the zone IDs. A new ID with the same offset right now
        // is not stored. A missing stored zone is always replaced.
        if (oldZone != null &&
                TimeZone.getTimeZone(oldZone).getOffset(now) == TimeZone.getTimeZone(newZone).getOffset(now)) {
            //Offset not changed, don't do anything
            return false;
        } else {
            preferences.setTimezone(newZone);
            // true only when the stored zone was changed.
            return true;
        }
    }
}
