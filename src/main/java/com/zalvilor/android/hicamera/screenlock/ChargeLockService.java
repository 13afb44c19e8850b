package com.zalvilor.android.hicamera.screenlock;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service that runs while the "charge lock screen" setting is on. Settings starts and
 * stops it, the camera's second-launch dialog starts it; the system restarts it if it is killed.
 */
public class ChargeLockService extends Service {

    public static void startLockService(Application application) {
        application.startService(new Intent(application, ChargeLockService.class));
    }

    public static void stopLockService(Application application) {
        application.stopService(new Intent(application, ChargeLockService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
