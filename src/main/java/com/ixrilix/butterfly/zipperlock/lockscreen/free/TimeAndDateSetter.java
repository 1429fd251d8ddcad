/*
 * Formats one Date snapshot into the three views, so time, date and AM/PM always agree. It builds
 * fresh SimpleDateFormat instances on every call and must be called again to refresh.
 */
package com.ixrilix.butterfly.zipperlock.lockscreen.free;

import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * writes the current time (12-hour), date and AM/PM into the lock screen's text views
 */
public class TimeAndDateSetter {

    private TextView tvTime;
    private TextView tvDate;
    private TextView tvampm;

    public TimeAndDateSetter(TextView timeView, TextView dateView, TextView ampmView) {
        tvTime = timeView;
        tvDate = dateView;
        tvampm = ampmView;
    }

    public void setTimeAndDate() {
        Date now = new Date();
        tvTime.setText(new SimpleDateFormat("hh:mm", Locale.getDefault()).format(now));
        tvDate.setText(new SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(now));
        // AM/PM uses Locale.ENGLISH, so the marker is always AM or PM, while the time and date
        // follow the device locale.
        tvampm.setText(new SimpleDateFormat("a", Locale.ENGLISH).format(now));
    }
}
