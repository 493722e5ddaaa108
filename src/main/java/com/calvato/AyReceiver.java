/*
 * Starts EventService for every broadcast it receives, whatever the intent. On API 26 and later it
 * starts it as a foreground service, and earlier as a plain service.
 */
package com.calvato;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent ignore) {
        Intent intent = new Intent(context, EventService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
