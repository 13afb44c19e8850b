/*
 * Registers a screen-off receiver in onCreate and removes it in onDestroy, so the receiver lives
 * exactly as long as the service. On each screen-off the receiver reads the current battery state
 * and opens the lock screen only while a charger is connected.
 */
package com.zalvilor.android.hicamera.screenlock;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * Background service that runs while the "charge lock screen" setting is on. Settings starts and
 * stops it, the camera's second-launch dialog starts it; the system restarts it if it is killed.
 * While it runs, the screen going off while the phone charges opens ChargeLockActivity.
 */
public class ChargeLockService extends Service {

    /** Registered in code: ACTION_SCREEN_OFF reaches no receiver declared in the manifest. */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With a null receiver this call only returns the last sticky battery broadcast and
            // registers nothing, so there is nothing to unregister.
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // EXTRA_PLUGGED is 0 on battery power and non-zero for any kind of charger.
            if (battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) {
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                Intent lockScreen = new Intent(ChargeLockService.this, ChargeLockActivity.class);
                // A service has no task of its own to start into, so the activity needs a new
                // task.
                lockScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The percent is an integer, rounded down: level 45 of scale 50 gives 90, and
                // level 1 of scale 3 gives 33.
                lockScreen.putExtra(ChargeLockActivity.EXTRA_PERCENT, level * 100 / scale);
                startActivity(lockScreen);
            }
        }
    };

    public static void startLockService(Application application) {
        application.startService(new Intent(application, ChargeLockService.class));
    }

    public static void stopLockService(Application application) {
        application.stopService(new Intent(application, ChargeLockService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance; repeated startService calls reach only
        // onStartCommand, so the receiver is never registered twice.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to restart the service after it is killed. The restart passes a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means the service can only be started, not bound.
        return null;
    }
}
