/*
 * Shows a static screen that only inflates activity_aboutus in onCreate; it has no state, input
 * handling or result to return.
 */
package com.ixrilix.butterfly.zipperlock.lockscreen.free.Activities;

import android.app.Activity;
import android.os.Bundle;

import com.ixrilix.butterfly.zipperlock.lockscreen.free.R;

/**
 * this activity shows a few words about the app, opened from the about us row of the settings
 */
public class Aboutus extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
    }
}
