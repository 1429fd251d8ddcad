/*
 * Runs the lock as a window added straight to the WindowManager, not as an activity.
 * onStartCommand either stops the service when the stopService_invalidCall extra is true, or calls
 * showLock once. showLock fills the clock, registers a per-minute receiver that keeps it current,
 * and adds the full-screen view. onTouch drags the zipper and calls stopSelf on a long enough
 * pull, and onDestroy then unregisters the receiver and removes the window. lockView is the shared
 * "is showing" flag: it keeps showLock from running twice and tells onDestroy whether there is
 * anything to tear down.
 */
package com.ixrilix.butterfly.zipperlock.lockscreen.free.Services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixrilix.butterfly.zipperlock.lockscreen.free.R;
import com.ixrilix.butterfly.zipperlock.lockscreen.free.TimeAndDateSetter;
import com.ixrilix.butterfly.zipperlock.lockscreen.free.TimeChangeReceiver;

/**
 * this service shows the zipper lock as a full screen overlay; pulling the zipper down unlocks
 */
public class ZipperService extends Service implements View.OnTouchListener {

    WindowManager windowManager;
    View lockView;
    TimeChangeReceiver timeChangeReceiver;
    //where the finger touched the zipper
    float startY;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A true extra stops the service even while a lock is up, and onDestroy removes it. A null
        // intent falls through to showing the lock.
        if (intent != null && intent.getBooleanExtra("stopService_invalidCall", false)) {
            stopSelf();
        } else if (lockView == null) {
            showLock();
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own, so the lock stays gone until something starts it again.
        return START_NOT_STICKY;
    }

    private void showLock() {
        lockView = LayoutInflater.from(this).inflate(R.layout.zipper_lock, null);
        TextView tvTime = lockView.findViewById(R.id.tvTime);
        TextView tvDate = lockView.findViewById(R.id.tvDate);
        TextView tvAmPm = lockView.findViewById(R.id.tvAmPm);
        // Sets the clock at once, because ACTION_TIME_TICK only arrives at the next minute
        // boundary.
        new TimeAndDateSetter(tvTime, tvDate, tvAmPm).setTimeAndDate();
        timeChangeReceiver = new TimeChangeReceiver(tvTime, tvDate, tvAmPm);
        // ACTION_TIME_TICK reaches only receivers registered in code, which is why it is
        // registered here; onDestroy must unregister it.
        registerReceiver(timeChangeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        lockView.findViewById(R.id.zipper).setOnTouchListener(this);

        // From API 26, apps can no longer add the older system window types, so
        // TYPE_APPLICATION_OVERLAY is used there and TYPE_SYSTEM_ERROR below it.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.OPAQUE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(lockView, params);
    }

    /**
     * The zipper follows the finger down. Let go below half the screen's height unlocks, else it
     * goes back.
     */
    @Override
    public boolean onTouch(View zipper, MotionEvent event) {
        // Computed before the switch, so on ACTION_DOWN it uses the previous gesture's startY.
        // That value is simply not used, because DOWN only records the new start. Raw Y is a
        // screen coordinate, so it is not shifted by the zipper's own translation.
        float pulled = event.getRawY() - startY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Upward drags clamp to 0, so the zipper never rises above its resting place.
                // Example: start 300, finger at 250 gives -50, so the translation is 0.
                zipper.setTranslationY(Math.max(0, pulled));
                break;
            case MotionEvent.ACTION_UP:
                // Example: on a 1920-pixel-high screen the threshold is 960 (integer division). A
                // pull of 961 stops the service and onDestroy removes the window; a pull of 960 or
                // less snaps the zipper back.
                if (pulled > getResources().getDisplayMetrics().heightPixels / 2) {
                    stopSelf();
                } else {
                    zipper.setTranslationY(0);
                }
                break;
        }
        // Consuming ACTION_DOWN is what makes the view receive the MOVE and UP events of the same
        // gesture.
        return true;
    }

    @Override
    public void onDestroy() {
        // After a stop caused by the invalid-call extra, no view or receiver was ever set up.
        // Unregistering a receiver that was never registered would throw.
        if (lockView != null) {
            unregisterReceiver(timeChangeReceiver);
            windowManager.removeView(lockView);
            lockView = null;
        }
        super.onDestroy();
    }
}
