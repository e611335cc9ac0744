/*
 * Turns a timestamp in seconds into a relative label. It picks the largest unit the elapsed time
 * exceeds and rounds to the nearest whole count, falling back to a locale medium date beyond one
 * week.
 */
package com.elvaren.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.elvaren.R;

import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR   = 60 * MINUTE;
    private static final long DAY    = 24 * HOUR;
    private static final long WEEK   = 7 * DAY;

    /**
     * @param time in second
     * @return string of "${x} ago" time
     */
    public static String getAgo(Context context, Long time) {
        // A null time is treated as 0, the epoch, so it lands in the dated branch.
        if (time == null) {
            time = 0L;
        }
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // time is in seconds and is scaled to milliseconds; a future time gives a negative elapsed
        // and reaches just_now.
        long elapsed = currentTime - 1000 * time;
        int daysDiff = Math.round(1f * elapsed / DAY);
        if (elapsed > SECOND) {
            if (elapsed > MINUTE) {
                if (elapsed > HOUR) {
                    if (elapsed > DAY) {
                        if (elapsed > WEEK) {
                            return DateFormat.getMediumDateFormat(context).format(new Date(time * 1000));
                        } else {
                            // elapsed is over a day here, so daysDiff is at least 1: 1.4 days
                            // shows one day, and 6.6 days shows 7.
                            if (daysDiff == 1) {
                                return context.getString(R.string.one_day_ago);
                            }
                            // Each n_ string carries a $ placeholder that is replaced by the
                            // count.
                            return context.getString(R.string.n_days_ago).replace("$", "" + daysDiff);
                        }
                    } else {
                        // Rounds to the nearest hour: 1.4 hours is one hour, and 23.6 hours shows
                        // 24.
                        if (Math.round(1f * elapsed / HOUR) == 1) {
                            return context.getString(R.string.one_hour_ago);
                        }
                        return context.getString(R.string.n_hours_ago).replace("$", "" + Math.round(1f * elapsed / HOUR));
                    }
                } else {
                    // Here the difference is at most one hour. A difference of 59.6 minutes
                    // shows "60".
                    if (Math.round(1f * elapsed / MINUTE) == 1) {
                        return context.getString(R.string.one_minute_ago);
                    } else {
                        return context.getString(R.string.n_minutes_ago).replace("$", "" + Math.round(1f * elapsed / MINUTE));
                    }
                }
            } else {
                // Integer division, and elapsed is at most one minute here, so this matches only
                // at exactly 60000 ms. Otherwise rounded seconds are shown, with 1.2 s giving 1.
                if (elapsed / MINUTE ==1) {
                    return context.getString(R.string.one_minute_ago);
                } else {
                    return context.getString(R.string.n_seconds_ago).replace("$", "" + Math.round(1f * elapsed / SECOND));
                }
            }
        }
        return context.getString(R.string.just_now);
    }
}
