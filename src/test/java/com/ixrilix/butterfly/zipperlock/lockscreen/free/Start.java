/*
 * Drives the app end to end from a JUnit method and prints what the user would see. start reads
 * the grant and steps system properties, opens the launcher activity, and applies each step to
 * that one screen. After every step it calls host, which plays the system's part: it idles the
 * main looper, destroys and creates services from the shadow application's queues, and repeats
 * until nothing changes. It then prints the running services and the overlay windows. The running
 * map is the state host shares across steps. overlays and pull are static so LockTest can reuse
 * them.
 */
package com.ixrilix.butterfly.zipperlock.lockscreen.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start (not a test): opens the manifest's launcher activity under Robolectric, as the
 * phone's launcher does, and prints what the screen shows. -Dgrant=READ_SMS,... grants permissions
 * first; -Dsteps=... then runs steps in turn, hosting the services the app starts and stops:
 * tap:VIEW_ID, answer:granted|denied| (the permission dialog; empty cancels), broadcast:ACTION,
 * call:RINGING|OFFHOOK|IDLE, pull:PIXELS (the lock's zipper).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    Application app = RuntimeEnvironment.getApplication();
    /**
     * The services this run hosts, keyed by class name. A later start reaches the same instance,
     * and a stop finds the one to destroy.
     */
    Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Test
    public void start() throws Exception {
        // An empty property splits into one empty string, which is skipped. Names are given
        // without the android.permission prefix.
        for (String permission : System.getProperty("grant", "").split(",")) {
            if (!permission.isEmpty()) shadowOf(app).grantPermissions("android.permission." + permission);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(screen.getWindow().getDecorView());
        for (String step : System.getProperty("steps", "").split(",")) {
            if (step.isEmpty()) continue;
            // Limit 2 splits only at the first colon. Every known kind needs a colon, or s[1] is
            // out of bounds; an unknown kind is ignored except for the host call.
            String[] s = step.split(":", 2);
            System.out.println(step);
            if (s[0].equals("tap")) {
                screen.findViewById(app.getResources().getIdentifier(s[1], "id", app.getPackageName())).performClick();
                show(screen.getWindow().getDecorView());
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast() + ", screen closed: " + screen.isFinishing());
                // Only the first activity the tap started is examined. One with a component is
                // built and printed, and a permission request prints what was asked. Any other
                // implicit intent, such as a store page, only prints its URI.
                Intent opened = shadowOf(app).getNextStartedActivity();
                System.out.println("  opened: " + (opened == null ? null : opened.toUri(0)));
                if (opened != null && opened.getComponent() != null) {
                    show(Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                            .asSubclass(Activity.class), opened).setup().get().getWindow().getDecorView());
                } else if (opened != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(opened.getAction())) {
                    System.out.println("  asked: " + Arrays.toString(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
                }
            } else if (s[0].equals("answer")) {
                ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                // An empty answer gives an empty array, which Android uses for a cancelled dialog.
                // Otherwise every asked permission gets the same result: "granted" grants, and any
                // other word denies. Example: answer:granted after four asked gives four
                // PERMISSION_GRANTED.
                int[] results = new int[s[1].isEmpty() ? 0 : asked.requestedPermissions.length];
                Arrays.fill(results, s[1].equals("granted") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                show(screen.getWindow().getDecorView());
            } else if (s[0].equals("broadcast")) {
                // Not idled here; host idles the main looper right after, which delivers the
                // broadcast.
                app.sendBroadcast(new Intent(s[1]));
            } else if (s[0].equals("call")) {
                TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
                // Reflection maps RINGING to the CALL_STATE_RINGING constant. An unknown name
                // throws NoSuchFieldException and ends the run.
                shadowOf(phone).setCallState(TelephonyManager.class.getField("CALL_STATE_" + s[1]).getInt(null));
            } else if (s[0].equals("pull")) {
                pull(Float.parseFloat(s[1]));
            }
            host();
        }
    }

    /** Starts and stops the services as the system would, then prints them and the overlays. */
    void host() throws Exception {
        // Idle first, so posted work and pending broadcasts run before the queues are read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = false;
        // Stops are handled before starts, so a stop and a start of the same service in one round,
        // as on screen-off, end with a fresh instance.
        for (Intent in; (in = shadowOf(app).getNextStoppedService()) != null; changed = true) {
            ServiceController<? extends Service> service = running.remove(in.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        for (Intent in; (in = shadowOf(app).getNextStartedService()) != null; changed = true) {
            String name = in.getComponent().getClassName();
            // create runs once per instance. Every start, the first included, then gets its own
            // startCommand with its intent; the startId is always 1.
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), in).create());
            }
            running.get(name).withIntent(in).startCommand(0, 1);
        }
        for (String name : running.keySet().toArray(new String[0])) {
            // Robolectric does not destroy a service that called stopSelf, so this does, as the
            // system would.
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                running.remove(name).destroy();
                changed = true;
            }
        }
        // Destroying or starting can queue further starts and stops, for example a lock service
        // restarting the lock. So the method recurses until a round changes nothing, and only that
        // settled state is printed.
        if (changed) {
            host();
            return;
        }
        System.out.println("  running: " + running.keySet());
        for (View overlay : overlays()) {
            System.out.println("  overlay:");
            show(overlay);
        }
    }

    /** The lock overlays: the windows of type TYPE_APPLICATION_OVERLAY. */
    static List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // Only the lock's window type counts. Below API 26 ZipperService uses another type,
            // which would not be found here.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) overlays.add(view);
        }
        return overlays;
    }

    /** Drags the lock's zipper down by that many pixels and lets go. */
    static void pull(float pixels) {
        // Uses the first overlay, so a call with no lock shown throws IndexOutOfBoundsException.
        View zipper = overlays().get(0).findViewById(R.id.zipper);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN at y 0, then MOVE and UP at y = pixels, make ZipperService's pull exactly
            // pixels; x stays 0. Dispatching to the view itself reaches its OnTouchListener.
            zipper.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0,
                    action == MotionEvent.ACTION_DOWN ? 0 : pixels, 0));
        }
    }

    /**
     * Walks the view tree depth first, printing each TextView's text and each ImageView's drawable
     * resource name; other leaf views print nothing.
     */
    static void show(View view) {
        if (view instanceof TextView) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        } else if (view instanceof ImageView) {
            int drawable = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("  image " + view.getResources().getResourceEntryName(drawable));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(((ViewGroup) view).getChildAt(i));
        }
    }
}
