/*
 * Broadcast receiver that, on API 19 (KitKat) or newer, starts BeaconsMonitoringService whenever a
 * broadcast it is registered for arrives, then logs that the service was started.
 */
package com.pritetor.prairiecat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent serviceIntent = new Intent(
                    context,
                    BeaconsMonitoringService.class);
            context.startService(serviceIntent);
            Log.i("Autostart", "started");
        }
    }
}
