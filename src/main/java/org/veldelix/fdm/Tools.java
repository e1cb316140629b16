/*
 * Static helpers that hand work to the Android system and other apps: opening folders and files,
 * sharing a file, opening the store page or app settings, showing the app's own activities, and
 * scheduling the start-service alarm. One private preferences file holds two settings, the
 * auto-start flag and the alarm trigger time. setStartServiceAlarm and cancelStartServiceAlarm
 * keep that stored time in step with the alarm registered with AlarmManager. Opening and sharing
 * files both go through readableFileUri, which turns a local path into a content URI that other
 * apps can be granted read access to.
 */
package org.veldelix.fdm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

class Tools {
    private static String AutoStartEnabledSetting = "autoStartEnabled";
    private static String StartServiceAlarmTimeSetting = "startServiceAlarmTime";
    /**
     * Request code of the start-service alarm; setting and cancelling must use the same id so that
     * their PendingIntents match.
     */
    public static int StartServiceAlarmId = 1;

    public static void openDirectory(String strLocalPath, Context context)
    {
        Intent intent = getOpenFolderIntent(context, strLocalPath);
        if( null==intent )
            return;
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.putExtra( Intent.EXTRA_LOCAL_ONLY, true );
        String strTitle = MyJavaNatives.translate( "QObject", "Open folder" );
        // The chooser lets the user pick which app opens the folder, and its title is translated
        // through the native layer.
        Intent intentChooser = Intent.createChooser( intent, strTitle );
        context.startActivity( intentChooser );
    }

    public static boolean canOpenDirectory( String strLocalPath, Context context ) {
        return true;
    }

    public static Intent getOpenFolderIntent( Context context, String strLocalPath ) {
        PackageManager pm = context.getPackageManager();

        Intent intent;

        // Prefer Samsung's "My Files" app when it is installed and can be launched
        intent = pm.getLaunchIntentForPackage("com.sec.android.app.myfiles");
        // The launch intent is given a launch action and the start path, and it is used only if it
        // resolves to an exported activity.
        if( null!=intent ) {
            intent.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
            intent.putExtra("samsung.myfiles.intent.extra.START_PATH", strLocalPath);
            if (isOkIntent(intent, pm))
                return intent;
        }

        // Otherwise a generic view intent for a file URI with a folder MIME type is returned,
        // without resolving it against any app.
        Uri uri = Uri.fromFile(new File(strLocalPath));
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "resource/folder");

        return intent;
    }

    public static boolean isAutoStartEnabled( Context context )
    {
        SharedPreferences settings = defaultSettings(context);
        // Auto-start counts as on when the setting was never written.
        return settings.getBoolean(AutoStartEnabledSetting, true);
    }

    public static void enableAutoStart( Context context, boolean bEnable )
    {
        SharedPreferences settings = defaultSettings(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(AutoStartEnabledSetting, bEnable);
        editor.apply();
    }

    private static boolean isOkIntent(Intent intent, PackageManager pm)
    {
        if( null==intent )
            return false;

        ActivityInfo ai;

        // Resolves which activity would handle the intent, using the intent's own flags; null
        // means no installed app handles it.
        ai = intent.resolveActivityInfo( pm, intent.getFlags() );

        if( null==ai )
            return false;

        // Only an exported activity can be started from another app, so non-exported matches are
        // rejected.
        return ai.exported;

    }

    private static String defaultSettingsName() {
        return "org.veldelix.fdm.settings.default";
    }

    private static SharedPreferences defaultSettings(Context context) {
        return context.getSharedPreferences( defaultSettingsName(), Context.MODE_PRIVATE );
    }

    public static void openAppMarketUrl( Context ctx ) {
        Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
        // NO_HISTORY keeps the store page off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
        // opens it in a task of its own.
        int flags = 0
            | Intent.FLAG_ACTIVITY_NO_HISTORY
            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
            ;
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(flags);
        try {
            ctx.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // With no app for market URIs, the same store page is opened by its web address
            // instead.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
        }
    }

    public static PendingIntent constructAlarmIntent( Context ctx, int nAlarmId ) {
        // UPDATE_CURRENT reuses an existing PendingIntent with the same id, so setAlarm and
        // cancelAlarm with one id address the same alarm. IMMUTABLE sets the mutability flag that
        // newer Android versions require.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast( ctx, nAlarmId, new Intent( ctx, MyAlarmReceiver.class), flags );
    }

    public static void setAlarm( Context ctx, int nAlarmId, long triggerAtMillis ) {
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device; setting
        // it again replaces any earlier alarm for the same PendingIntent.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, constructAlarmIntent(ctx, nAlarmId));
    }

    public static void cancelAlarm( Context ctx, int nAlarmId ) {
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel( constructAlarmIntent(ctx, nAlarmId ));
    }

    public static long startServiceAlarmTimeSetting( Context ctx ) {
        SharedPreferences settings = defaultSettings(ctx);
        // 0 means no alarm is recorded, the same value that cancelStartServiceAlarm writes.
        return settings.getLong( StartServiceAlarmTimeSetting, 0 );

    }

    public static void setStartServiceAlarmTimeSetting( Context ctx, long triggerAtMillis ) {
        SharedPreferences settings = defaultSettings(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(StartServiceAlarmTimeSetting, triggerAtMillis);
        editor.apply();
    }

    public static void setStartServiceAlarm( Context ctx, long triggerAtMillis ) {
        Log.i("VeldeLix", "set start service alarm to: " + triggerAtMillis );
        // The alarm is registered before its time is stored, so the setting holds the last
        // requested trigger time.
        setAlarm( ctx, StartServiceAlarmId, triggerAtMillis );
        setStartServiceAlarmTimeSetting( ctx, triggerAtMillis );
    }

    public static void cancelStartServiceAlarm( Context ctx ) {
        Log.i("VeldeLix", "cancel start service alarm" );
        cancelAlarm( ctx, StartServiceAlarmId );
        setStartServiceAlarmTimeSetting( ctx, 0 );
    }

    public static void showMainActivity( Context ctx ) {
        Intent intent = new Intent(ctx, MyActivity.class);
        // REORDER_TO_FRONT brings an existing instance of the activity to the front instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        ctx.startActivity(intent);
    }

    public static void showWebViewActivity( Context ctx, String strUrl ) {
        Intent intent = new Intent(ctx, WebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The URL extra is added only for a non-empty string, so null and "" both open the web
        // view without a URL.
        if( null!=strUrl && !strUrl.isEmpty() ) {
            intent.putExtra("EXTRA_OPEN_URL", strUrl);
        }
        ctx.startActivity(intent);
    }

    public static void openAppDetails( Context ctx )
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + ctx.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        // When no settings screen handles the intent, the failure is swallowed and nothing is
        // shown.
        try
        {
            ctx.startActivity(intent);
        }
        catch( ActivityNotFoundException ex )
        {
        }
    }

    private static Uri readableFileUri(Context ctx, String filename) {
        File file = new File(filename);
        // Directories, missing files and unreadable files raise IllegalArgumentException, which
        // openFile and shareFile catch.
        if (!file.isFile() || !file.canRead())
            throw new IllegalArgumentException("File is not readable");
        Uri uri;
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the
            // provider's configured paths, so the second provider is tried; if that also fails,
            // the exception reaches the caller.
            uri = FileProvider.getUriForFile(ctx, "org.veldelix.fdm.qtprovider", file);
        } catch (IllegalArgumentException ex) {
            uri = FileProvider.getUriForFile(ctx, "org.veldelix.fdm.downloadprovider", file);

            // query the fallback provider for the type of the new URI
            ctx.getContentResolver().getType(uri);
        }
        return uri;
    }

    public static boolean openFile(Context ctx, String filename) {
        try {
            Uri uri = readableFileUri(ctx, filename);
            // GRANT_READ_URI_PERMISSION lets the receiving app read the content URI, and the
            // ClipData carries the URI so that the grant applies to it.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
            Intent goToFile = new Intent(Intent.ACTION_VIEW);
            goToFile.setDataAndType(uri, ctx.getContentResolver().getType(uri));
            goToFile.setClipData(ClipData.newRawUri("", uri));
            goToFile.addFlags(flags);
            ctx.startActivity(goToFile);
            // Returns false for an unreadable file, a URI no provider accepts, a missing viewer or
            // a refused permission.
            return true;
        } catch (ActivityNotFoundException | IllegalArgumentException | SecurityException ex) {
            Log.w("FDM", "Cannot open file", ex);
            return false;
        }
    }

    public static void shareFile(Context ctx, String filename) {
        try {
            Uri uri = readableFileUri(ctx, filename);
            Intent goToFile = new Intent(Intent.ACTION_SEND);
            // The MIME type comes from the provider, and the URI is sent both as the stream extra
            // and as clip data so that the read grant covers it.
            goToFile.setType(ctx.getContentResolver().getType(uri));
            goToFile.putExtra(Intent.EXTRA_STREAM, uri);
            goToFile.setClipData(ClipData.newRawUri("", uri));
            goToFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent selector = Intent.createChooser(goToFile, "Share File");
            // NEW_TASK goes on the chooser, which is the intent actually started, because ctx need
            // not be an Activity.
            selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(selector);
        } catch (ActivityNotFoundException | IllegalArgumentException | SecurityException ex) {
            // Failures are only logged, and the caller gets no result.
            Log.w("FDM", "Cannot share file", ex);
        }
    }
}
