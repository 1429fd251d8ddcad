/*
 * Robolectric tests of SettingActivity, the launcher screen that turns the lock on and off. The
 * toggle's state is read from the drawable resource its ImageView was created from ("on" or
 * "off"). The stored choice is read from the IS_ACTIVATE preference, and service starts and stops
 * from the shadow application's queues. lockServiceRuns fakes a running ScreenLockService through
 * the ActivityManager shadow, so the screen can open in the on state. Every test opens the screen
 * through the package's launch intent, which also checks that the manifest names SettingActivity
 * as the launcher.
 */
package com.ixrilix.butterfly.zipperlock.lockscreen.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilix.butterfly.zipperlock.lockscreen.free.Activities.Aboutus;
import com.ixrilix.butterfly.zipperlock.lockscreen.free.Activities.SettingActivity;
import com.ixrilix.butterfly.zipperlock.lockscreen.free.Services.ScreenLockService;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    Application app = RuntimeEnvironment.getApplication();

    /** Opens the screen as the phone's launcher does. */
    SettingActivity open() {
        // getLaunchIntentForPackage resolves the activity the manifest marks MAIN/LAUNCHER.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
    }

    String toggle(Activity screen) {
        ImageView toggle = screen.findViewById(R.id.ivActivate);
        // Maps the drawable back to its resource entry name. This works only for drawables
        // Robolectric loaded from a resource id.
        return app.getResources().getResourceEntryName(shadowOf(toggle.getDrawable()).getCreatedFromResId());
    }

    boolean flag() {
        // Defaults to false, so an unwritten preference reads as off.
        return app.getSharedPreferences(CommonPrefrences.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(CommonPrefrences.IS_ACTIVATE, false);
    }

    void lockServiceRuns() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, ScreenLockService.class);
        // Only the service component is filled in. The screen is expected to find
        // ScreenLockService in this list and show the toggle as on.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void opensWithLabelsInTheFontAndToggleFromTheService() {
        SettingActivity screen = open();
        assertEquals("off", toggle(screen));
        Typeface face = ((TextView) screen.findViewById(R.id.te)).getTypeface();
        // The labels must use a face other than a plain TextView's default, and the very same
        // Typeface instance is expected on every other label.
        assertNotSame(new TextView(screen).getTypeface(), face);
        for (int id : new int[] {R.id.dis_txt, R.id.moreapps, R.id.rate, R.id.about}) {
            assertSame(face, ((TextView) screen.findViewById(id)).getTypeface());
        }
        // The flag is never written in this test, so the toggle must follow whether the service
        // runs, not the preference.
        lockServiceRuns();
        assertEquals("on", toggle(open()));
    }

    @Test
    public void turningOnWithPermissionStartsTheLockAndCloses() {
        // Only READ_CALL_LOG is granted, and that must be enough for the click to start the lock
        // at once and finish the screen.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        SettingActivity screen = open();
        screen.findViewById(R.id.ivActivate).performClick();
        assertTrue(flag());
        assertEquals("on", toggle(screen));
        assertEquals("Lock has been enabled", ShadowToast.getTextOfLatestToast());
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void turningOnWithoutPermissionAsksForThem() {
        SettingActivity screen = open();
        screen.findViewById(R.id.ivActivate).performClick();
        // The flag and toggle turn on before any permission answer; the answer test below shows
        // them going back to off on refusal.
        assertTrue(flag());
        assertEquals("on", toggle(screen));
        // assertArrayEquals also checks the order of the four requested permissions.
        assertArrayEquals(new String[] {Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void permissionAnswerStartsTheLockOnlyWhenBothAreGranted() {
        SettingActivity screen = open();
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        String[] asked = {Manifest.permission.READ_SMS, Manifest.permission.READ_CALL_LOG};
        // An empty result (a cancelled dialog) and a partial grant must both reset the flag and
        // toggle to off and start nothing. Each turn clicks first so the toggle is on again.
        for (int[] answer : new int[][] {{}, {granted, denied}}) {
            screen.findViewById(R.id.ivActivate).performClick();
            screen.onRequestPermissionsResult(SettingActivity.SMS_CALL_PERMISSIONS, asked, answer);
            assertFalse(flag());
            assertEquals("off", toggle(screen));
        }
        assertNull(shadowOf(app).getNextStartedService());
        screen.findViewById(R.id.ivActivate).performClick();
        // Only with both permissions granted does the answer start the lock service.
        screen.onRequestPermissionsResult(SettingActivity.SMS_CALL_PERMISSIONS, asked, new int[] {granted, granted});
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void turningOffStopsTheLock() {
        // With the service reported running, the screen opens as on, so the click turns the lock
        // off.
        lockServiceRuns();
        SettingActivity screen = open();
        screen.findViewById(R.id.ivActivate).performClick();
        assertFalse(flag());
        assertEquals("off", toggle(screen));
        assertEquals(ScreenLockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Lock screen disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowsOpenPasswordStorePagesAndAbout() {
        SettingActivity screen = open();
        screen.findViewById(R.id.disablescreenlock).performClick();
        // This action is DevicePolicyManager.ACTION_SET_NEW_PASSWORD, the system screen for
        // choosing the device's own lock.
        assertEquals("android.app.action.SET_NEW_PASSWORD", shadowOf(app).getNextStartedActivity().getAction());
        screen.findViewById(R.id.playicon).performClick();
        Intent more = shadowOf(app).getNextStartedActivity();
        // The more-apps row opens a VIEW intent on the developer's store page; rate us opens this
        // package's own store page.
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("https://play.google.com/store/apps/developer?id=Soft+Shaders", more.getDataString());
        screen.findViewById(R.id.rateus).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(app).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.aboutus).performClick();
        Intent about = shadowOf(app).getNextStartedActivity();
        assertEquals(Aboutus.class.getName(), about.getComponent().getClassName());
        // The first child of android.R.id.content is the root of activity_aboutus, checked to be a
        // text view showing about_text.
        ViewGroup aboutScreen = Robolectric.buildActivity(Aboutus.class, about).setup().get().findViewById(android.R.id.content);
        assertEquals(app.getString(R.string.about_text), ((TextView) aboutScreen.getChildAt(0)).getText().toString());
    }
}
