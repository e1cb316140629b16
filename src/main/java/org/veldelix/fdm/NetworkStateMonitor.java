/*
 * Tracks the system's default network through a callback registered when the object is built. It
 * keeps a roaming flag that subclasses read and calls their hook after every update. Capability
 * changes set the flag and a lost network clears it.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Follows the default network. mIsRoaming tells whether it is roaming, false with no network;
 * onStateChanged runs after each change.
 */
public abstract class NetworkStateMonitor
{
    protected boolean mIsRoaming = false;
    private ConnectivityManager.NetworkCallback mCallback;

    public NetworkStateMonitor(Context ctx)
    {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        mCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // Roaming is the absence of the NOT_ROAMING capability. For example, capabilities
                // without it set the flag to true.
                mIsRoaming = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
                onStateChanged();
            }

            @Override
            public void onLost(Network network) {
                mIsRoaming = false;
                onStateChanged();
            }
        };
        // Without a Handler argument, the callbacks run on a ConnectivityManager thread, not on
        // the main thread, so onStateChanged must not touch views directly.
        cm.registerDefaultNetworkCallback(mCallback);
    }

    /**
     * The manager is looked up again from the given context. The callback can be unregistered only
     * once.
     */
    public void unregister(Context ctx)
    {
        ((ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(mCallback);
    }

    protected abstract void onStateChanged();
}
