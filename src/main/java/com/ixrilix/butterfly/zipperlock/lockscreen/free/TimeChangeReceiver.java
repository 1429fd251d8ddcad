package com.ixrilix.butterfly.zipperlock.lockscreen.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

/**
 * time change receiver for updating date and time which receives the TIME_TICK intent once in a minute to change time
 */
public class TimeChangeReceiver extends BroadcastReceiver {

    private TextView tvTime;
    private TextView tvDate;
    private TextView tvampm;

    /**
     * @param timeView TextView object(current time)
     * @param dateView TextView(current date)
     * @param ampmView TextView ampm
     */
    public TimeChangeReceiver(TextView timeView , TextView dateView , TextView ampmView)
    {
        // The same views are kept for the receiver's lifetime, and a new TimeAndDateSetter writes
        // into them on each tick.
        tvTime = timeView;
        tvDate = dateView;
        tvampm =  ampmView;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Only ACTION_TIME_TICK, sent once a minute, refreshes the text. Other actions skip the
        // refresh but still reach the calls below.
        if(intent.getAction().equals(Intent.ACTION_TIME_TICK))
        {
            new TimeAndDateSetter(tvTime,tvDate,tvampm).setTimeAndDate();
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }
}
