// Stand-in for the native side of MyJavaNatives (the Qt download engine), which can't be had
// here. Robolectric runs these methods in place of each native one. They keep the state a
// download engine would: the downloads and links handed over, snail mode, the last battery,
// storage and network reports; and they format progress and translate as plain text.
package org.veldelix.fdm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(MyJavaNatives.class)
public class ShadowMyJavaNatives
{
    public static final List<String> downloads = new ArrayList<>();
    public static final List<String> byteDownloads = new ArrayList<>();
    public static final List<String> appUrlCalls = new ArrayList<>();
    public static final List<String> bibRequests = new ArrayList<>();
    public static final List<String> media = new ArrayList<>();
    public static final List<String> activityStates = new ArrayList<>();
    public static boolean snailMode;
    public static boolean downloadsPaused;
    public static boolean hasRunningDownloads;
    public static Boolean charging;
    public static float batteryPct;
    public static Boolean roaming;
    public static Vector<AndroidStoragesInfos.StorageInfo> storages;

    // Robolectric resets only its own shadows: tests call this in @Before.
    @Resetter
    public static void reset()
    {
        downloads.clear();
        byteDownloads.clear();
        appUrlCalls.clear();
        bibRequests.clear();
        media.clear();
        activityStates.clear();
        snailMode = downloadsPaused = hasRunningDownloads = false;
        charging = roaming = null;
        storages = null;
        MyJavaNatives.nativeFunctionsRegistered = false;
        MyJavaNatives.appInitialized = false;
        MyJavaNatives.pendingNewDownloads.clear();
        MyJavaNatives.pendingNewDownloadBytes.clear();
        MyJavaNatives.pendingNewDownloadBytesNames.clear();
        MyJavaNatives.pendingNewDownloadBytesMimeTypes.clear();
        MyJavaNatives.pendingActivityStoppedIds.clear();
        MyJavaNatives.pendingActivityStoppedStates.clear();
        MyJavaNatives.pendingStoragesInfos = new Vector<>();
        MyJavaNatives.pendingNewAppUrlCalls.clear();
        MyJavaNatives.hasPendingBatteryInfo = MyJavaNatives.hasPendingNetworkInfo = false;
        MyJavaNatives.urlToOpenInWebBrowserOnceAppInitialized = null;
    }

    @Implementation
    protected static void pauseAllDownloads()
    {
        downloadsPaused = true;
        hasRunningDownloads = false;
    }

    @Implementation
    protected static String downloadProgressText(long maxProgress, long progress, boolean indeterminate, String downloadSpeed)
    {
        String text = indeterminate || maxProgress <= 0 ? progress + " B"
            : String.format(Locale.US, "%d%%", progress * 100 / maxProgress);
        return downloadSpeed == null || downloadSpeed.isEmpty() ? text : text + ", " + downloadSpeed;
    }

    @Implementation
    protected static boolean hasRunningNonFinishedDownloadsWithResumeSupport()
    {
        return hasRunningDownloads;
    }

    @Implementation
    protected static boolean isSnailModeEnabled()
    {
        return snailMode;
    }

    @Implementation
    protected static void enableSnailMode(boolean enable)
    {
        snailMode = enable;
    }

    @Implementation
    protected static void onBatteryStatus(boolean isCharging, float pct)
    {
        charging = isCharging;
        batteryPct = pct;
    }

    @Implementation
    protected static boolean shouldOverrideUrlLoading(String url)
    {
        return url.startsWith("magnet:") || url.toLowerCase(Locale.US).endsWith(".torrent");
    }

    @Implementation
    protected static void onNewDownload(String url, String requestHeaders, String postData, String responseHeaders, String cookies, String webPageUrl)
    {
        downloads.add(url);
    }

    @Implementation
    protected static void onActivityStopped(int index, boolean stopped)
    {
        activityStates.add(index + (stopped ? " stopped" : " started"));
    }

    @Implementation
    protected static void onStoragesChanged(Vector<AndroidStoragesInfos.StorageInfo> infos)
    {
        storages = new Vector<>(infos);
    }

    @Implementation
    protected static void onNetworkChanged(boolean isRoaming)
    {
        roaming = isRoaming;
    }

    @Implementation
    protected static void onBibRequest(String url, String webPageUrl)
    {
        bibRequests.add(url);
    }

    @Implementation
    protected static boolean onNewAppUrlCall(String url)
    {
        appUrlCalls.add(url);
        return true;
    }

    @Implementation
    protected static void bibDownloadLinks(String[] urls, String[] cookies, String requestData, String webPageUrl)
    {
        for (String url : urls)
            downloads.add(url);
    }

    @Implementation
    protected static void bibDownloadMedia(String webPageUrl)
    {
        media.add(webPageUrl);
    }

    @Implementation
    protected static boolean bibHasMedia(String webPageUrl)
    {
        return webPageUrl != null && webPageUrl.matches("(?i).*\\.(mp4|webm|mkv|mp3|m3u8)(\\?.*)?");
    }

    @Implementation
    protected static String qtTranslate(String context, String sourceText, String disambiguation, int n)
    {
        return n < 0 ? sourceText : sourceText.replace("%n", String.valueOf(n));
    }

    @Implementation
    protected static String qtStringArg(String value, String a)
    {
        // Replaces the lowest-numbered %N marker, as a string argument does.
        Matcher m = Pattern.compile("%(\\d+)").matcher(value);
        int lowest = Integer.MAX_VALUE;
        while (m.find())
            lowest = Math.min(lowest, Integer.parseInt(m.group(1)));
        return lowest == Integer.MAX_VALUE ? value : value.replace("%" + lowest, a);
    }

    @Implementation
    protected static String appName(boolean shortened)
    {
        return shortened ? "App" : "Download App";
    }

    @Implementation
    protected static void onNewDownloadFromBytes(String name, byte[] bytes, String mimeType)
    {
        byteDownloads.add(name + ":" + bytes.length + ":" + mimeType);
    }
}
