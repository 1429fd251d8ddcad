/*
 * Keeps ZipperService running while the lock is on and pauses it during phone calls. onCreate
 * registers a screen-state receiver and a call-state listener, and onStartCommand starts
 * ZipperService. The receiver stops and restarts ZipperService on each screen-off, but only while
 * no call is active. The call listener and the receiver share isReceiverRegistered and
 * isServiceStart: a ringing or answered call unregisters the receiver and stops ZipperService, and
 * the next idle state starts ZipperService again and re-registers the receiver. onDestroy stops
 * ZipperService and removes both the listener and the receiver.
 */
package com.ixrilix.butterfly.zipperlock.lockscreen.free.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * this service is for handle the screen off the screen on and also it handles the phone Call
 * receiver ,
 *the wBroadcast for broadcast reciver
 *the filter is for broadcast registration and unregistration
 */
public class ScreenLockService extends Service {

    //for Screen off and on ZipperService start and stop
    Intent lockScreenVeiwServiceIntent;

    /**
     * All register and unregister calls go through this reference, so they act on the same
     * receiver instance.
     */
    WeakReference<BroadcastReceiver> wBroadcast;

    IntentFilter filter;

    //I used weak reference because this variable releases after no reference is associated to it
    BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the screen-off action does anything; screen-on and any other action in the
            // filter are ignored.
            if (context != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                lockScreenVeiwServiceIntent=null;
                telephonyManager=null;
                clearMem();
                // ZipperService is stopped first so that the start below is a fresh start rather
                // than a call on an instance that is already running.
                lockScreenVeiwServiceIntent = new Intent(getBaseContext(), ZipperService.class);
                stopService(lockScreenVeiwServiceIntent);
                telephonyManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);

                // While a call is ringing or in progress, ZipperService stays stopped; the call
                // listener restarts it when the state returns to idle.
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

                    lockScreenVeiwServiceIntent.putExtra("stopService_invalidCall",false);
                    startService(lockScreenVeiwServiceIntent);
                }
            }
        }

    };
    StateListener phoneStateListener;
    TelephonyManager telephonymanager;
    Intent intent;
    TelephonyManager telephonyManager;
    private boolean isServiceStart = false;
    private boolean isReceiverRegistered;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        wBroadcast = new WeakReference<BroadcastReceiver>(screenStateReceiver);

        registerReceiver(wBroadcast.get(), filter);

        // This flag guards every unregister, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        isReceiverRegistered=true;


        // To listen Call state. And stopService zipperLock when call is in progress.
        phoneStateListener = new StateListener();
        telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonymanager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        isServiceStart = true;
        lockScreenVeiwServiceIntent = new Intent(getBaseContext(), ZipperService.class);
        lockScreenVeiwServiceIntent.putExtra("stopService_invalidCall",false);
        startService(lockScreenVeiwServiceIntent);
        Log.wtf("string", "ScreenLock service is started");


        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument is not read, so a null intent on restart is handled.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        stopService(new Intent(getBaseContext(), ZipperService.class));
        telephonymanager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        // During a call the receiver may already be unregistered, so it is removed here only when
        // the flag says it is still registered.
        if(isReceiverRegistered)
        {
            unregisterReceiver(wBroadcast.get());
        }

        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
        super.onDestroy();
    }

    private void clearMem() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * This listener is listen the state of phone call. when call is in progress then it stopService
     * the service
     */
    private class StateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {


            super.onCallStateChanged(state, phoneNumber);

            switch (state) {
                // There is no break here, so an answered call falls through to the ringing case
                // and both are handled the same way.
                case TelephonyManager.CALL_STATE_OFFHOOK:


                case TelephonyManager.CALL_STATE_RINGING: {
                    sendBroadcast(new Intent("com.lock.call"));

                    if (isReceiverRegistered) {
                        unregisterReceiver(wBroadcast.get());
                        isReceiverRegistered = false;
                    }
                    stopService(new Intent(getBaseContext(), ZipperService.class));
                    clearMem();
                    // Clearing this flag is what lets the idle case restart ZipperService once the
                    // call ends.
                    isServiceStart = false;

                    break;
                }

                case TelephonyManager.CALL_STATE_IDLE: {
                    // isServiceStart is set true only in onStartCommand, so after a call every
                    // later idle event starts ZipperService again until a new start command
                    // arrives.
                    if (!isServiceStart) {
                        lockScreenVeiwServiceIntent = new Intent(
                                getBaseContext(), ZipperService.class);
                        lockScreenVeiwServiceIntent.putExtra("stopService_invalidCall",false);
                        startService(lockScreenVeiwServiceIntent);
                        // The receiver is re-registered only if the ringing case removed it, which
                        // avoids registering it twice.
                        if (!isReceiverRegistered) {
                            registerReceiver(wBroadcast.get(), filter);
                            isReceiverRegistered = true;
                        }
                    }

                    break;
                }
            }


        }

    }
}
