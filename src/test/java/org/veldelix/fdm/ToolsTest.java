/*
 * Checks Tools and NotificationTools helpers by the intents, alarms and notifications they leave
 * in Robolectric's shadows. Files inside the app's files directory are opened or shared through a
 * FileProvider content URI with a read grant, while missing files, outside files and directories
 * start nothing. Other tests cover the folder viewer chooser, the store link fallback, the app
 * details settings screen, the start-service alarm with its saved time, and the ready-to-play
 * notification.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest
{
    private Application app;

    @Before
    public void setUp()
    {
        ShadowMyJavaNatives.reset();
        MyJavaNatives.onNativeFunctionsRegistered();
        app = RuntimeEnvironment.getApplication();
        // Clears androidx FileProvider's static cache through reflection, so a path strategy built
        // in one test is not reused in the next.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private static Activity activity()
    {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Intent started()
    {
        // Consumes the next started activity from the application's shadow; null when nothing was
        // started.
        return shadowOf(app).getNextStartedActivity();
    }

    private String fileInFilesDir() throws IOException
    {
        // Writes a one-byte a.txt in the files directory and returns its path, which maps to the
        // 'files' segment of the provider URI.
        File f = new File(app.getFilesDir(), "a.txt");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write('x'); }
        return f.getPath();
    }

    @Test
    public void openFileStartsViewerWithProviderUri() throws IOException
    {
        // The view intent carries the provider URI, a text/plain type, the same URI in ClipData, a
        // read grant, and NEW_TASK, which a start from an application context needs.
        assertTrue(Tools.openFile(app, fileInFilesDir()));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://org.veldelix.fdm.qtprovider/files/a.txt"), view.getData());
        assertEquals("text/plain", view.getType());
        assertEquals(view.getData(), view.getClipData().getItemAt(0).getUri());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openFileRefusesMissingDirectoryAndOutsideFile() throws IOException
    {
        File outside = File.createTempFile("out", ".txt");
        outside.deleteOnExit();
        // A temp file outside the files directory, a missing file and the directory itself are
        // each refused with false, and sharing the directory starts no chooser.
        assertFalse(Tools.openFile(app, outside.getPath()));
        assertFalse(Tools.openFile(app, new File(app.getFilesDir(), "none.txt").getPath()));
        assertFalse(Tools.openFile(app, app.getFilesDir().getPath()));
        Tools.shareFile(app, app.getFilesDir().getPath());
        assertNull(started());
    }

    @Test
    public void shareFileOpensChooserWithStream() throws IOException
    {
        // Sharing wraps an ACTION_SEND carrying the file's provider URI in EXTRA_STREAM inside a
        // chooser.
        Tools.shareFile(app, fileInFilesDir());
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(Uri.parse("content://org.veldelix.fdm.qtprovider/files/a.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openDirectoryChoosesFolderViewer()
    {
        // A directory is offered through a chooser wrapping a view of its file URI with type
        // resource/folder, limited to local content.
        Tools.openDirectory("/storage/emulated/0/Download", activity());
        Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file:///storage/emulated/0/Download"), view.getData());
        assertEquals("resource/folder", view.getType());
        assertTrue(view.getBooleanExtra(Intent.EXTRA_LOCAL_ONLY, false));
    }

    @Test
    public void marketUrlFallsBackToWebStore()
    {
        Activity activity = activity();
        // Activity checks start out off, so the market URI is started as is. Once
        // checkActivities(true) is set, nothing resolves it, and the helper falls back to the web
        // store URI registered here.
        Tools.openAppMarketUrl(activity);
        assertEquals(Uri.parse("market://details?id=org.veldelix.fdm"), started().getData());
        shadowOf(app).checkActivities(true);
        ResolveInfo web = new ResolveInfo();
        web.activityInfo = new ActivityInfo();
        web.activityInfo.packageName = "browser";
        web.activityInfo.name = "Browser";
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.veldelix.fdm"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(webIntent, web);
        Tools.openAppMarketUrl(activity);
        assertEquals(webIntent.getData(), started().getData());
    }

    @Test
    public void appDetailsOpensSettingsForPackage()
    {
        // Opens the application details screen for this package through a package: URI.
        Tools.openAppDetails(app);
        Intent i = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals(Uri.parse("package:org.veldelix.fdm"), i.getData());
    }

    @Test
    public void startServiceAlarmIsSetAndCancelled()
    {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The second call replaces the first: one alarm remains, RTC_WAKEUP at 7000 and aimed at
        // MyAlarmReceiver, and 7000 is saved as the setting.
        Tools.setStartServiceAlarm(app, 5000);
        Tools.setStartServiceAlarm(app, 7000);
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(7000, alarm.getTriggerAtMs());
        assertEquals(MyAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(7000, Tools.startServiceAlarmTimeSetting(app));
        // Cancelling removes the alarm and resets the saved time to 0.
        Tools.cancelStartServiceAlarm(app);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, Tools.startServiceAlarmTimeSetting(app));
    }

    @Test
    public void readyToPlayNotification()
    {
        NotificationTools.showFileReadyToPlayNotification(app, "song.mp3", "/sdcard/song.mp3", true);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(NotificationTools.FILE_READY_TO_PLAY_NOTIF_ID);
        assertEquals(NotificationTools.MISC_NOTIF_CHANNEL_ID, n.getChannelId());
        assertEquals("Ready to play", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("song.mp3", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent view = shadowOf(n.contentIntent).getSavedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file:///sdcard/song.mp3"), view.getData());
        assertEquals("audio/*", view.getType());
    }
}
