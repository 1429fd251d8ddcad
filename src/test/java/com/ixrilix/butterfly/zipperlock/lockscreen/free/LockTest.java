/*
 * Robolectric tests of the lock path. A boot broadcast, gated by the IS_ACTIVATE preference,
 * starts ScreenLockService. That service starts ZipperService and stops and restarts it on
 * screen-off and call-state changes, and ZipperService shows the overlay and unlocks on a pull.
 * Robolectric records service starts and stops without running them, so the helpers take intents
 * off the shadow application's queues and build each service by hand: boot feeds lockService,
 * which feeds lock. Overlay lookup and zipper drags come from Start.
 */
package com.ixrilix.butterfly.zipperlock.lockscreen.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ixrilix.butterfly.zipperlock.lockscreen.free.Services.ScreenLockService;
import com.ixrilix.butterfly.zipperlock.lockscreen.free.Services.ZipperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    Application app = RuntimeEnvironment.getApplication();
    TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

    /**
     * The flag is written before broadcasting because the boot receiver decides from it whether to
     * start the lock service.
     */
    void boot(boolean flag) {
        app.getSharedPreferences(CommonPrefrences.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(CommonPrefrences.IS_ACTIVATE, flag).apply();
        send(Intent.ACTION_BOOT_COMPLETED);
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to registered receivers before the test
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drains the service starts (or stops) the app asked for; returns how many named ZipperService. */
    int zipperStarts(boolean stops) {
        int count = 0;
        // Drains the whole queue, so later calls see only intents queued afterwards. Intents for
        // other services are consumed too, but not counted.
        for (Intent in; (in = stops ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null; ) {
            if (in.getComponent().getClassName().equals(ZipperService.class.getName())) count++;
        }
        return count;
    }

    /** Boots with the flag on and runs the lock service the receiver started. */
    ServiceController<ScreenLockService> lockService() {
        boot(true);
        // Takes the first queued start, which is expected to be the ScreenLockService start queued
        // by the boot receiver.
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(ScreenLockService.class, started).create().startCommand(0, 1);
    }

    /** Runs the ZipperService that the lock service started. */
    ZipperService lock() {
        lockService();
        Intent show = shadowOf(app).getNextStartedService();
        // With a default of true, this passes only when the lock service put the extra explicitly
        // as false.
        assertFalse(show.getBooleanExtra("stopService_invalidCall", true));
        ServiceController<ZipperService> zipper = Robolectric.buildService(ZipperService.class, show).create().startCommand(0, 1);
        // A second start with the same intent lets the callers check that a repeated start adds no
        // second overlay.
        zipper.withIntent(show).startCommand(0, 2);
        return zipper.get();
    }

    @Test
    public void bootStartsTheLockServiceOnlyWhenTheFlagIsOn() {
        boot(false);
        assertNull(shadowOf(app).getNextStartedService());
        boot(true);
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void lockServiceShowsTheLockAnewOnScreenOffAndStopsItWhenStopped() {
        ServiceController<ScreenLockService> service = lockService();
        // Running the lock service must queue at least one ZipperService start.
        assertTrue(zipperStarts(false) > 0);
        send(Intent.ACTION_SCREEN_OFF);
        // Screen-off is expected to stop the current lock and start a fresh one: one stop and one
        // start.
        assertEquals(1, zipperStarts(true));
        assertEquals(1, zipperStarts(false));
        service.destroy();
        assertEquals(1, zipperStarts(true));
        // After destroy, neither the screen-off receiver nor the call-state handling may react, so
        // the call-state changes below must queue nothing.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(0, zipperStarts(false) + zipperStarts(true));
    }

    @Test
    public void callRemovesTheLockAndIgnoresScreenOffUntilIdle() {
        lockService();
        zipperStarts(false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing must broadcast com.lock.call, checked as the most recent broadcast, and stop the
        // lock.
        assertEquals("com.lock.call", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertEquals(1, zipperStarts(true));
        send(Intent.ACTION_SCREEN_OFF);
        // During a call, screen-off neither starts nor stops a lock.
        assertEquals(0, zipperStarts(false) + zipperStarts(true));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Returning to idle brings the lock back once, and screen-off works again afterwards.
        assertEquals(1, zipperStarts(false));
        send(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, zipperStarts(false));
    }

    @Test
    public void fullPullUnlocksAndShortPullStaysLocked() {
        ZipperService lock = lock();
        assertEquals(1, Start.overlays().size());
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // A quarter of the height is under the half threshold, so the service keeps running and
        // the zipper returns to 0 on release.
        Start.pull(height / 4);
        assertFalse(shadowOf(lock).isStoppedBySelf());
        assertEquals(0f, Start.overlays().get(0).findViewById(R.id.zipper).getTranslationY(), 0f);
        // Three quarters passes the threshold. onDestroy is called by hand because the controller
        // does not destroy a service that called stopSelf.
        Start.pull(height * 3 / 4);
        assertTrue(shadowOf(lock).isStoppedBySelf());
        lock.onDestroy();
        assertEquals(0, Start.overlays().size());
    }

    @Test
    public void invalidCallStartStopsWithoutShowing() {
        Intent start = new Intent(app, ZipperService.class).putExtra("stopService_invalidCall", true);
        ZipperService lock = Robolectric.buildService(ZipperService.class, start).create().startCommand(0, 1).get();
        assertTrue(shadowOf(lock).isStoppedBySelf());
        assertEquals(0, Start.overlays().size());
    }

    @Test
    public void clockIsSetWhenShownAndOnEachTick() {
        lock();
        TextView time = Start.overlays().get(0).findViewById(R.id.tvTime);
        TextView date = Start.overlays().get(0).findViewById(R.id.tvDate);
        TextView ampm = Start.overlays().get(0).findViewById(R.id.tvAmPm);
        // Twelve-hour hh:mm with a leading zero, from 01 to 12.
        assertTrue(time.getText().toString().matches("(0[1-9]|1[0-2]):[0-5]\\d"));
        assertTrue(ampm.getText().toString().matches("AM|PM"));
        // Assumes a locale whose day names end in "day", as the test's default English ones do.
        assertTrue(date.getText().toString().matches("\\w+day, \\d{1,2} \\w+"));
        // Clearing the time first proves that the tick refilled it, not the earlier call made when
        // the lock was shown.
        time.setText("");
        send(Intent.ACTION_TIME_TICK);
        assertTrue(time.getText().toString().matches("(0[1-9]|1[0-2]):[0-5]\\d"));
    }
}
