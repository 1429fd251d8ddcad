package com.ixrilix.butterfly.zipperlock.lockscreen.free.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrilix.butterfly.zipperlock.lockscreen.free.CommonPrefrences;
import com.ixrilix.butterfly.zipperlock.lockscreen.free.R;
import com.ixrilix.butterfly.zipperlock.lockscreen.free.Services.ScreenLockService;
import com.startapp.android.publish.adsCommon.StartAppSDK;

/**
 * this activity is for zipper locker settings where we enable and disable the lock
 */
public class SettingActivity extends Activity {

    RelativeLayout disable;
    RelativeLayout moreApps;
    RelativeLayout rateUs;
    RelativeLayout aboutUs;
    SharedPreferences prefs;

    //for activating deactivating the locker we use image as on and off , this imageview
    //is for image and isActivated is for the state of locker(on or off)
    ImageView ivActivate;
    boolean isActivated;

    // for permissions requests
    public static final int SMS_CALL_PERMISSIONS = 1;
    public static final int EXTNL_MEM_PERMISSIONS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        StartAppSDK.init(this, getResources().getString(R.string.app_id), false);

        setContentView(R.layout.activity_settings);
        prefs = getSharedPreferences(CommonPrefrences.PREFS_NAME, Context.MODE_PRIVATE);
        ivActivate = findViewById(R.id.ivActivate);

        // The toggle starts from whether ScreenLockService is running, not from the saved
        // IS_ACTIVATE flag, so the two can differ.
        if(isServiceRunning(ScreenLockService.class))
        {
            isActivated = true;
            ivActivate.setImageResource(R.drawable.on);

        }else
        {
            isActivated = false;
            ivActivate.setImageResource(R.drawable.off);
        }
        disable=findViewById(R.id.disablescreenlock);
        moreApps=findViewById(R.id.playicon);
        rateUs=findViewById(R.id.rateus);
        aboutUs=findViewById(R.id.aboutus);
        TextView enable = findViewById(R.id.te);
        TextView dis = findViewById(R.id.dis_txt);
        TextView more = findViewById(R.id.moreapps);
        TextView rate = findViewById(R.id.rate);
        TextView about = findViewById(R.id.about);
        // One font is loaded and shared by all five labels. The name must match a file in assets.
        Typeface face = Typeface.createFromAsset(getAssets(),"roboto.ttf");
        enable.setTypeface(face);
        dis.setTypeface(face);
        more.setTypeface(face);
        rate.setTypeface(face);
        about.setTypeface(face);

        //opens passcode activity
        disable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the system screen for setting a new device password. isActivated and the
                // saved flag stay unchanged.
                startActivity(new Intent("android.app.action.SET_NEW_PASSWORD"));
            }
        });
        //for getting other apps from us
        moreApps.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Soft+Shaders"));
                startActivity(i);
            }

        });
        //rating on play store
        rateUs.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.ixrilix.butterfly.zipperlock.lockscreen.free"));
                startActivity(i);
            }

        });
        //going to about us activity
        aboutUs.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(),Aboutus.class));

            }


        });
    }
    @Override
    public void onResume(){
        super.onResume();

    }
    /**
     * Flips the state before calling activate() so the field and the saved flag always agree.
     */
    public void on_zipperActivate(View view) {
        if(!isActivated)
        {
            isActivated = true;
            activate(isActivated);
        }else
        {
            isActivated = false;
            activate(isActivated);
        }
    }
    /**
     * The flag and image are written first in both branches. On API 23+ the flag can therefore
     * read true while permissions are still pending and the service is not running; a request
     * that is denied or cancelled turns both off again.
     */
    public void activate(boolean isActivate){
        if(isActivate == false){
            // Decativate the Zipper
            prefs.edit().putBoolean(CommonPrefrences.IS_ACTIVATE, false).apply();
            ivActivate.setImageResource(R.drawable.off);
            stopService(new Intent(getApplicationContext(),ScreenLockService.class));
            Toast.makeText(getBaseContext(), "Lock screen disabled" , Toast.LENGTH_SHORT).show();

        }else{
            //checking android MarshMallow permissions for CallLogs,SMS,
            prefs.edit().putBoolean(CommonPrefrences.IS_ACTIVATE, true).apply();
            ivActivate.setImageResource(R.drawable.on);
            // Runtime permissions exist only from Android M (API 23). Below that, the service
            // starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isCallSmsPermissionsGranted()) {
                    Toast.makeText(getApplicationContext(), "Lock has been enabled", Toast.LENGTH_SHORT).show();
                        startService(new Intent(getApplicationContext(), ScreenLockService.class));
                        // The screen closes only when the service was started here. The permission
                        // path leaves it open.
                        finish();

                } else {
                    // Request SMS and call log permissions
                    reqCalSMSPrmsn();
                }
            }else
            {
                Toast.makeText(getApplicationContext(), "Lock has been enabled", Toast.LENGTH_SHORT).show();
                startService(new Intent(getApplicationContext(),ScreenLockService.class));
                finish();
            }


        }
    }
    /**
     * @return true if any SMS or call log permission is granted
     */
    private boolean isCallSmsPermissionsGranted() {

        int permissionReadCalls = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
        int permissionSMS = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
        // Either permission alone counts as granted. The request is made only when both are
        // denied.
        return permissionSMS == PackageManager.PERMISSION_GRANTED ||
                permissionReadCalls == PackageManager.PERMISSION_GRANTED;
    }

    /**request permissions for calls ,sms , external memory
     * (this method will only run for API 23 and above)
     */
    private void reqCalSMSPrmsn() {

        // The order matters: the result handler reads grantResults[0] as READ_SMS and
        // grantResults[1] as READ_CALL_LOG.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.READ_SMS,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
        }, SMS_CALL_PERMISSIONS);
    }

    private void requestExtMemPer() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, EXTNL_MEM_PERMISSIONS);

    }



    /**
     * @param requestCode  same are requested
     * @param permissions  all permissions
     * @param grantResults all results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // For SMS_CALL_PERMISSIONS the service starts only if both READ_SMS and READ_CALL_LOG were
        // granted, and unlike activate() this activity stays open; otherwise the lock is turned off
        // again. An EXTNL_MEM_PERMISSIONS result takes no action.
        switch (requestCode) {

            //  for requested SMS,Calls permissions
            case SMS_CALL_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    startService(new Intent(getApplicationContext(), ScreenLockService.class));
                }else
                {
                    isActivated = false;
                    activate(isActivated);
                }
                break;
            }
            case EXTNL_MEM_PERMISSIONS: {

                break;
            }
        }
    }

    /**
     * Compares fully qualified class names. Integer.MAX_VALUE asks for the whole list, and on
     * Android O and later only this app's own services are returned.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
