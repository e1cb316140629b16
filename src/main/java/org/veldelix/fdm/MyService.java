/*
 * Runs as a Qt foreground service that holds a partial wake lock while alive and keeps one
 * persistent notification showing download progress with pause-all and snail-mode buttons.
 * onCreate posts an idle notification, enters the foreground, then sets up battery, storage and
 * network monitoring, which onDestroy undoes. updateNotification stores the latest progress so
 * refreshNotification can rebuild the same notification later, as NotificationActionService does
 * through g_service after toggling snail mode.
 */
package org.veldelix.fdm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.qtproject.qt.android.bindings.QtService;

public class MyService extends QtService
{
    public static MyService g_service = null;
    private PowerManager.WakeLock	m_wakeLock = null;
    private AppAndroidStoragesManager m_storagesMgr;
    private AppNetworkStateMonitor m_networkStateMon;
    private BatteryStatusReceiver m_batteryReceiver;

    /**
     * Last values given to updateNotification, kept so a refresh can rebuild the notification
     * without new progress data.
     */
    private long m_maxProgress = 0;
    private long m_progress = 0;
    private boolean m_indeterminate = false;
    private String m_downloadSpeed = null;

    /**
     * startForegroundService throws IllegalStateException when the system refuses a foreground
     * start, for example from the background on newer Android versions; the request is then
     * dropped without notice.
     */
    public static void startMyService(Context context)
    {
        try {
            context.startForegroundService(new Intent(context, MyService.class));
        } catch (java.lang.IllegalStateException e){
            // ignored
        }
    }

    public static void stopMyService(Context context)
    {
        context.stopService(new Intent(context, MyService.class));
    }

    @Override
    public void onCreate()
    {
        Log.i("VeldeLixService", "onCreate");
        g_service = this;
        NotificationTools.createServiceChannel(this);
        // The idle notification has no progress bar, title or actions, since both progress values
        // are zero and the bar is determinate.
        Notification notification = buildNotification(0, 0, false, null);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NotificationTools.SERVICE_NOTIF_ID,
                        notification);
        // To make the service a foreground service on Android
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // The startForeground overload taking a service type exists only from Android 10 (API 29);
        // FOREGROUND_SERVICE_TYPE_MANIFEST uses the types declared in the manifest. It must follow
        // startForegroundService promptly or the system stops the app.
        startForeground(NotificationTools.SERVICE_NOTIF_ID,
                    notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else
        startForeground(NotificationTools.SERVICE_NOTIF_ID,
                notification);

       acquireWakeLock();
       super.onCreate();
       StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
       StrictMode.setVmPolicy(builder.build());
       registerBatteryReceiver();
       m_storagesMgr = new AppAndroidStoragesManager(this);
       m_networkStateMon = new AppNetworkStateMonitor(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The system will not recreate this service after killing it; startMyService must be
        // called again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.i("VeldeLixService", "onDestroy");
        // Undoes what onCreate set up; releasing is a no-op if doStopSelf already released the
        // lock.
        releaseWakeLock();
        unregisterReceiver(m_batteryReceiver);
        m_storagesMgr.unregister(this);
        m_networkStateMon.unregister(this);
        super.onDestroy();
    }

    public void doStopSelf()
    {
        releaseWakeLock();
        stopSelf();
    }

    /**
     * The null check keeps at most one lock; acquire has no timeout, so the CPU stays awake until
     * releaseWakeLock.
     */
    private void acquireWakeLock()
    {
        if (m_wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Free Download Manager Service");
            m_wakeLock.acquire();
        }
    }

    private void releaseWakeLock()
    {
        if (m_wakeLock != null) {
            m_wakeLock.release();
            m_wakeLock = null;
        }
    }

    private Notification buildNotification(long maxProgress, long progress, boolean indeterminate, String downloadSpeed)
    {
        Intent intnt = new Intent(this, MyActivity.class);
        intnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pintnt = PendingIntent.getActivity(this, 0, intnt, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Percent mode is used only for a determinate download with a known size. For example
        // maxProgress 2000 and progress 500 give p = 100*500/2000 = 25, computed in long before
        // the int cast so large byte counts do not overflow.
        int max = 0;
        if ((!indeterminate) && (maxProgress > 0)) {
            max = 100;
        }

        int p = 0;

        if (max == 100)
            p = (int) ((100 * progress) / maxProgress);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, NotificationTools.SERVICE_NOTIF_CHANNEL_ID).setSmallIcon(R.drawable.status).
                setContentIntent(pintnt).
                setPriority(Notification.PRIORITY_LOW).
                setProgress(max, p, indeterminate).
                setAutoCancel(false);
        // Shows the notification at once instead of letting the system delay it.
        nb.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        // Title, text and actions appear only while something is downloading; the idle
        // notification stays bare.
        if (maxProgress > 0 || indeterminate)
        {
            if (MyJavaNatives.hasRunningNonFinishedDownloadsWithResumeSupport())
            {
                Intent pauseAllIntnt = new Intent(this, NotificationActionService.class);
                pauseAllIntnt.setAction("pauseAll");
                // Both service actions use request code 0 but differ in action, so they are
                // distinct PendingIntents; FLAG_CANCEL_CURRENT replaces the earlier one on each
                // rebuild.
                PendingIntent pPauseAllIntnt = PendingIntent.getService(this, 0, pauseAllIntnt, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                nb.addAction(R.drawable.status, MyJavaNatives.translate("QObject", "PAUSE ALL"), pPauseAllIntnt);
            }

            Intent toggleSnailIntnt = new Intent(this, NotificationActionService.class);
            toggleSnailIntnt.setAction("toggleSnail");
            PendingIntent pToggleSnailIntnt = PendingIntent.getService(this, 0, toggleSnailIntnt, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            // The snail label reflects the mode at build time, which is why toggling it calls
            // refreshNotification.
            nb.
                setContentTitle(MyJavaNatives.translate("QObject","Downloading...")).
                setContentText(MyJavaNatives.downloadProgressText(maxProgress, progress, indeterminate, downloadSpeed)).
                addAction(R.drawable.status,
                    MyJavaNatives.translate("QObject", MyJavaNatives.isSnailModeEnabled() ?
                                            "DISABLE SNAIL MODE" :
                                            "SNAIL MODE"),
                     pToggleSnailIntnt);
        }
        return nb.build();
    }

    public void updateNotification(long maxProgress, long progress, boolean indeterminate, String downloadSpeed)
    {
        m_maxProgress = maxProgress;
        m_progress = progress;
        m_indeterminate = indeterminate;
        m_downloadSpeed = downloadSpeed;
        refreshNotification();
    }

    public void refreshNotification()
    {
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(NotificationTools.SERVICE_NOTIF_ID,
                        buildNotification(m_maxProgress, m_progress, m_indeterminate, m_downloadSpeed));
    }

    /**
     * Listens for power connect and disconnect, low and okay battery and battery change
     * broadcasts, then calls refresh once right after registering.
     */
    void registerBatteryReceiver() {
        m_batteryReceiver = new BatteryStatusReceiver();

        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);

        registerReceiver(m_batteryReceiver, filter);
        m_batteryReceiver.refresh(this);
    }

    /**
     * Handles notification button intents one at a time on a worker thread; the action strings
     * must match those set in buildNotification, and other actions are ignored.
     */
    public static class NotificationActionService extends IntentService
    {
        public NotificationActionService() {
            super(NotificationActionService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            if (action.equals("pauseAll"))
            {
                MyJavaNatives.pauseAllDownloads();
            }
            else if (action.equals("toggleSnail"))
            {
                MyJavaNatives.enableSnailMode(!MyJavaNatives.isSnailModeEnabled());
                // Rebuilds with the stored progress so the button label matches the new mode.
                MyService.g_service.refreshNotification();
            }
        }

    }
}
