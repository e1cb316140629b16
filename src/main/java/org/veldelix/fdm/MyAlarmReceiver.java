/*
 * Starts the app's service through MyService.startMyService on every broadcast this receiver gets.
 */
package org.veldelix.fdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MyService.startMyService(context);
    }
}
