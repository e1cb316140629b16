/*
 * Tests MyService's foreground notification and battery reporting, with ShadowMyJavaNatives
 * recording native calls. Before each test a sticky battery broadcast at 50 percent and charging
 * is sent, so a service created afterwards can read it at once. The tests feed updateNotification
 * with totals and progress, read the posted notification back by its id, and fire its action
 * intents by hand through NotificationActionService.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest
{
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void register()
    {
        ShadowMyJavaNatives.reset();
        MyJavaNatives.onNativeFunctionsRegistered();
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 50);
    }

    private void battery(int status, int level)
    {
        // The sticky broadcast stays available to later registrations. Level over an EXTRA_SCALE
        // of 100 gives the fraction, so 50 becomes 0.5 and 20 becomes 0.2.
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    private Notification shown()
    {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(NotificationTools.SERVICE_NOTIF_ID);
    }

    private void fire(Notification.Action action)
    {
        // Takes the intent saved in the action's PendingIntent, checks that it targets
        // NotificationActionService, and runs that service's handler directly instead of through
        // the system.
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        assertEquals(MyService.NotificationActionService.class.getName(), intent.getComponent().getClassName());
        new MyService.NotificationActionService().onHandleIntent(intent);
    }

    @Test
    public void foregroundNotificationShowsProgressAndActions()
    {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        Notification idle = shown();
        assertSame(idle, shadowOf(service).getLastForegroundNotification());
        // With nothing running, the idle foreground notification has no actions.
        assertNull(idle.actions);
        assertEquals(true, ShadowMyJavaNatives.charging);
        assertEquals(0.5f, ShadowMyJavaNatives.batteryPct, 0);

        ShadowMyJavaNatives.hasRunningDownloads = true;
        // 250 of 1000 is 25 percent, shown against a max of 100 and joined with the speed as '25%,
        // 1 MB/s'. With downloads running, the pause-all and snail-mode actions appear.
        service.updateNotification(1000, 250, false, "1 MB/s");
        Notification n = shown();
        assertEquals(25, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("25%, 1 MB/s", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("PAUSE ALL", n.actions[0].title.toString());
        assertEquals("SNAIL MODE", n.actions[1].title.toString());

        // Toggling snail mode reposts the notification with the second action's title flipped.
        fire(n.actions[1]);
        assertTrue(ShadowMyJavaNatives.snailMode);
        assertEquals("DISABLE SNAIL MODE", shown().actions[1].title.toString());
        fire(n.actions[0]);
        assertTrue(ShadowMyJavaNatives.downloadsPaused);
    }

    @Test
    public void progressRulesOfNotification()
    {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // With a zero total the bar is indeterminate with max 0, the text is just the byte count
        // '300 B', and one action is shown.
        service.updateNotification(0, 300, true, null);
        Notification n = shown();
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("300 B", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, n.actions.length);
        service.updateNotification(0, 0, false, null);
        assertNull(shown().actions);
    }

    @Test
    public void batteryChangesReachNative()
    {
        Robolectric.buildService(MyService.class).create();
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 20);
        // The receiver runs on the main looper, so it must be idled before the recorded values
        // change. FULL status is reported as charging.
        ShadowLooper.idleMainLooper();
        assertEquals(false, ShadowMyJavaNatives.charging);
        assertEquals(0.2f, ShadowMyJavaNatives.batteryPct, 1e-6);
        battery(BatteryManager.BATTERY_STATUS_FULL, 100);
        ShadowLooper.idleMainLooper();
        assertEquals(true, ShadowMyJavaNatives.charging);
    }
}
