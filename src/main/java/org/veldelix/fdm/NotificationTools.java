/*
 * Creates the two notification channels on demand and posts a "ready to play" notification for an
 * audio or video file. A channel is created only when the system reports none with that ID, so its
 * name is fixed by the text available at first creation.
 */
package org.veldelix.fdm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;

class NotificationTools
{
    public static final String SERVICE_NOTIF_CHANNEL_ID = "Free Download Manager Service Channel";
    public static final String MISC_NOTIF_CHANNEL_ID    = "Free Download Manager Misc Notifications";

    /**
     * The service ID is used by both notify and startForeground in MyService, so updates replace
     * the foreground notification; the fixed ID 2 makes each new ready-to-play notification
     * replace the previous one.
     */
    public static final int SERVICE_NOTIF_ID = 1;
    public static final int FILE_READY_TO_PLAY_NOTIF_ID = 2;

    public static void createServiceChannel(Context ctx)
    {
        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(SERVICE_NOTIF_CHANNEL_ID);
        if (notificationChannel == null) {
            // The name comes from waAppName, which returns a fixed fallback if natives are not yet
            // registered; low importance makes the channel silent.
            notificationChannel =
                    new NotificationChannel(SERVICE_NOTIF_CHANNEL_ID,
                            MyJavaNatives.waAppName(false),
                            NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static void createMiscChannel(Context ctx)
    {
        NotificationManager notificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(MISC_NOTIF_CHANNEL_ID);
        if (notificationChannel == null) {
            notificationChannel =
                    new NotificationChannel(MISC_NOTIF_CHANNEL_ID,
                            MyJavaNatives.translate("Notification", "Miscellaneous notifications"),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public static void showFileReadyToPlayNotification(Context ctx, String title, String path, boolean isAudio)
    {
        Log.i("NotificationTools", "showFileReadyToPlayNotification");
        Uri uri = Uri.fromFile(new File(path));
        Intent intnt = new Intent(Intent.ACTION_VIEW);
        intnt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intnt.setDataAndType(uri, isAudio ? "audio/*" : "video/*");

        // Wrapped in a chooser so the user picks the player; with request code 0 and
        // FLAG_UPDATE_CURRENT each new notification updates the one shared PendingIntent.
        PendingIntent pintnt =
                PendingIntent.getActivity(ctx, 0,
                        Intent.createChooser(intnt, null),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Called every time because the channel must exist before posting; it does nothing once
        // created.
        createMiscChannel(ctx);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, MISC_NOTIF_CHANNEL_ID)
                .setSmallIcon(R.drawable.status)
                .setContentIntent(pintnt)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContentTitle(MyJavaNatives.translate("Notification","Ready to play"))
                .setContentText(title)
                .setAutoCancel(true);


        ((NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE)).notify(FILE_READY_TO_PLAY_NOTIF_ID,
                nb.build());
    }
}
