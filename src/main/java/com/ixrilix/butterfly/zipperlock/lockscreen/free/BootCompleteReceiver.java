/*
 * Starts ScreenLockService when a broadcast arrives, but only if the saved activation flag in the
 * app's private preferences is true, so the lock comes back only when it was left on.
 */
package com.ixrilix.butterfly.zipperlock.lockscreen.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixrilix.butterfly.zipperlock.lockscreen.free.Services.ScreenLockService;

/**
 *  this class is for restarting the service after getting new device start notification
 */
public class BootCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(CommonPrefrences.PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key reads as false, so nothing starts until the lock has been switched on at
        // least once.
        boolean isActivated = prefs.getBoolean(CommonPrefrences.IS_ACTIVATE, false);
        if (isActivated) {
            context.startService(new Intent(context, ScreenLockService.class));
        }
    }

}
