/*
 * Reacts to a broadcast by checking the device's power save state: it ends the process when power
 * save is on and only logs when it is off.
 */
package com.evnelix.plugdj.observers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.evnelix.plugdj.PlugDJ;

public class PowerSaveModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(getClass().getName(), String.format("onReceive(context = [%s], intent = [%s])", context, intent));
        PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        // isPowerSaveMode exists only from API 21, so on older devices the broadcast is logged and
        // otherwise ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (powerManager.isPowerSaveMode()) {
                PlugDJ.logInfo("Detected power save mode enabled!");
                // Terminates the whole app process with status 0, not just this receiver.
                System.exit(0);
            } else {
                PlugDJ.logInfo("Detected power save mode disabled!");
            }
        }
    }
}
