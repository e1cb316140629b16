/*
 * Watches storage volumes through one broadcast receiver, registered against the given Context
 * when the object is built. Each matching broadcast first refreshes the shared
 * AndroidStoragesInfos and then calls the subclass hook, so the hook already sees the updated
 * volume list. The receiver stays active until unregister is called.
 */
package org.veldelix.fdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Follows media mount, unmount and eject broadcasts. On each one m_storagesInfos is refreshed
 * and onMediaChanged receives the path of the volume that changed.
 */
public abstract class AndroidStoragesManager
{
    protected AndroidStoragesInfos m_storagesInfos;
    private BroadcastReceiver m_receiver;

    public AndroidStoragesManager(Context ctx)
    {
        m_storagesInfos = new AndroidStoragesInfos(ctx);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI for the volume, and an intent with data only matches
        // a filter that names its scheme, so without this line none of them would arrive.
        filter.addDataScheme("file");
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The refresh must come before the hook, so that a subclass reading
                // m_storagesInfos inside onMediaChanged gets the new state.
                m_storagesInfos.refresh();
                Uri data = intent.getData();
                // The path is null when a broadcast carries no data URI.
                onMediaChanged(data == null ? null : data.getPath());
            }
        };
        ctx.registerReceiver(m_receiver, filter);
    }

    public void unregister(Context ctx)
    {
        // Android throws IllegalArgumentException if this receiver is not registered, so call this
        // once.
        ctx.unregisterReceiver(m_receiver);
    }

    protected abstract void onMediaChanged(String path);
}
