/*
 * Holds the preferences file name and activation-flag key shared by the settings screen and the
 * boot receiver.
 */
package com.ixrilix.butterfly.zipperlock.lockscreen.free;

public class CommonPrefrences {
    public static final String PREFS_NAME = "lock_prefs";
    public static final String IS_ACTIVATE = "isActivate";
}
