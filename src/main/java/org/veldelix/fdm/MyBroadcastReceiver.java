/*
 * Handles each broadcast it receives: when auto-start is enabled it starts the service at once,
 * otherwise it reads the stored start-alarm time and sets that alarm again if the time is still
 * ahead.
 */
package org.veldelix.fdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver {
    public MyBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(Tools.isAutoStartEnabled(context)) {
            MyService.startMyService(context);
        } else {
            // Restore a pending service start alarm unless its time has already passed
            long alarmTime = Tools.startServiceAlarmTimeSetting(context);
            // An alarm time equal to the current moment is still set again; only strictly earlier
            // times are dropped.
            if(alarmTime < System.currentTimeMillis())
                return;
            Tools.setStartServiceAlarm(context, alarmTime);
        }
    }
}
