/*
 * Reads the current battery state and passes the charging flag and charge fraction to native code,
 * both on each broadcast and when refresh is called directly.
 */
package org.veldelix.fdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        refresh(context);
    }

    public void refresh(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery-changed action returns the last
        // broadcast intent without subscribing to later ones.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging.
        boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Yields a fraction, not a percentage: level 45 with scale 100 gives 0.45.
        float percent = (float)level / (float)scale;

        MyJavaNatives.waOnBatteryStatus(isCharging, percent);
    }
}
