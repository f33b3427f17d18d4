/*
 * Service that only logs its creation, each start command and its destruction, and refuses binding
 * by returning null from onBind.
 */
package com.pritetor.prairiecat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class BluetoothMonitoringService extends Service {
    /**
     * Log tag shared by every message this service writes.
     */
    private static final String TAG = "estimote";


    @Override
    public void onCreate() {
        Log.d(TAG, "Bluetooth changed");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Bluetooth monitoring");
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Bluetooth destroyed");
    }
}
