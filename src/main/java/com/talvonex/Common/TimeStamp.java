/*
 * Captures the wall-clock time once at construction and formats it as year:month:day
 * hour:minute:second.
 */
package com.talvonex.Common;

import android.text.format.Time;

import java.util.Locale;

public class TimeStamp {
    int mode;
    Time time;
    public TimeStamp() {
        time = new Time();
        time.setToNow();
        mode = 1;
    }

    public String formatNow() {
        // Time.month is zero-based, hence the +1; the time captured at construction is used, not
        // the current time.
        return String.format(Locale.getDefault(),"%04d:%02d:%02d %02d:%02d:%02d", time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second);
    }
    public int getMode() {return mode;}
}
