/*
 * Sends the storage list to native code once, right after the base class is built, and again each
 * time the base class reports a media change.
 */
package org.veldelix.fdm;

import android.content.Context;

class AppAndroidStoragesManager extends AndroidStoragesManager {
    public AppAndroidStoragesManager(Context ctx) {
        super(ctx);

        passDataToNative();
    }

    @Override
    protected void onMediaChanged(String path) {
        passDataToNative();
    }

    private void passDataToNative() {
        MyJavaNatives.waOnStoragesChanged(m_storagesInfos.m_storagesInfos);
    }
}
