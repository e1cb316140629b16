/*
 * Starts the service right away when auto-start is enabled. Otherwise it re-arms the saved
 * start-service alarm, but only when that saved time is now or later, so a time already past sets
 * nothing.
 */
package org.veldelix.fdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStartBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Tools.isAutoStartEnabled(context)) {
            MyService.startMyService(context);
        } else {
            long millis = Tools.startServiceAlarmTimeSetting(context);
            if (millis >= System.currentTimeMillis()) {
                Tools.setStartServiceAlarm(context, millis);
            }
        }
    }
}
