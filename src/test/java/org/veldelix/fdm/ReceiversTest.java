/*
 * Sends system broadcasts and callbacks to the app's receivers and monitors under Robolectric.
 * Each test checks what reaches MyService, AlarmManager and the native recorder. On boot or
 * package replacement, the app either starts the service directly or, with auto start off,
 * restores a saved start alarm whose time is not yet past. The storage and network monitors are
 * constructed directly and then fed a mounted volume and changes to the default network's
 * capabilities.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
    private Application app;

    @Before
    public void register()
    {
        ShadowMyJavaNatives.reset();
        MyJavaNatives.onNativeFunctionsRegistered();
        app = RuntimeEnvironment.getApplication();
    }

    private void broadcast(String action)
    {
        // Limits the intent to the app's own package and idles the main looper so the receivers
        // run before the caller checks results.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private String startedService()
    {
        // getNextStartedService consumes the intent, so each call sees only services started since
        // the previous one; null means none.
        Intent i = shadowOf(app).getNextStartedService();
        return i == null ? null : i.getComponent().getClassName();
    }

    private ShadowAlarmManager alarms()
    {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void bootAndPackageReplacedStartService()
    {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(MyService.class.getName(), startedService());
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(MyService.class.getName(), startedService());
    }

    @Test
    public void withoutAutoStartSavedAlarmIsRestoredAndStartsService()
    {
        // With auto start disabled, boot starts no service but schedules the saved alarm one hour
        // (3600000 ms) ahead, and firing that alarm starts the service.
        Tools.enableAutoStart(app, false);
        long now = ShadowSystem.currentTimeMillis();
        Tools.setStartServiceAlarmTimeSetting(app, now + 3600000);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(startedService());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(now + 3600000, alarm.getTriggerAtMs());
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(MyService.class.getName(), startedService());

        // For both actions, a saved time already past (now - 1) schedules nothing, while a time
        // equal to now is still scheduled; neither case starts the service.
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED})
        {
            Tools.setStartServiceAlarmTimeSetting(app, now - 1);
            broadcast(action);
            assertNull(alarms().getNextScheduledAlarm());
            Tools.setStartServiceAlarmTimeSetting(app, now);
            broadcast(action);
            assertEquals(now, alarms().getNextScheduledAlarm().getTriggerAtMs());
            assertNull(startedService());
        }
    }

    @Test
    public void mountedStorageReachesNative()
    {
        // Only constructed so it can react to the mount broadcast below; the instance is not kept.
        new AppAndroidStoragesManager(app);
        File dir = new File(app.getCacheDir(), "sd");
        dir.mkdirs();
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
            new StorageVolumeBuilder("sd", dir, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).build());
        // After idling, the newest storage sent to native has the volume directory as both path
        // and unrestricted path, and its 'SD card' label.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(dir)));
        ShadowLooper.idleMainLooper();
        AndroidStoragesInfos.StorageInfo info = ShadowMyJavaNatives.storages.lastElement();
        assertEquals(dir.getAbsolutePath(), info.path);
        assertEquals(dir.getAbsolutePath(), info.unrestrictedPath);
        assertEquals("SD card", info.label);
    }

    @Test
    public void roamingFollowsDefaultNetwork()
    {
        new AppNetworkStateMonitor(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first callback the monitor registered with ConnectivityManager and calls it
        // directly.
        ConnectivityManager.NetworkCallback cb = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network net = ShadowNetwork.newInstance(7);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Without NOT_ROAMING the network counts as roaming. Losing the network clears roaming,
        // and once the capability is restored roaming stays false after another change.
        shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        cb.onCapabilitiesChanged(net, caps);
        assertEquals(true, ShadowMyJavaNatives.roaming);
        cb.onLost(net);
        assertEquals(false, ShadowMyJavaNatives.roaming);
        cb.onCapabilitiesChanged(net, caps);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        cb.onCapabilitiesChanged(net, caps);
        assertEquals(false, ShadowMyJavaNatives.roaming);
    }
}
