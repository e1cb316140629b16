/*
 * Forwards each network state change reported by the base monitor to native code, passing only the
 * roaming flag.
 */
package org.veldelix.fdm;

import android.content.Context;

public class AppNetworkStateMonitor extends NetworkStateMonitor {
    public AppNetworkStateMonitor(Context ctx) {
        super(ctx);
    }

    @Override
    protected void onStateChanged() {
        MyJavaNatives.waOnNetworkChanged(mIsRoaming);
    }
}
