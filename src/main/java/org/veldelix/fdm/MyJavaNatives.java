/*
 * Bridges Java code and the native side: each wa-prefixed method forwards to its native
 * counterpart once native functions are registered, and before that it queues the event, keeps
 * only its latest value, drops it or computes a Java fallback. onNativeFunctionsRegistered replays
 * what was queued, and onNativeFunctionsUnregistered makes later calls queue again. A separate
 * gate holds back opening a URL in the web view activity until onAppInitialized. All state is
 * static and shared by every caller.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

public class MyJavaNatives
{

    /**
     * Set and cleared only by the two registration callbacks; every wa-prefixed wrapper reads it
     * to choose between native code and its fallback.
     */
    static boolean nativeFunctionsRegistered = false;
    /**
     * Once true it is never reset here, so openUrlInWebBrowserOnceAppInitialized opens URLs at
     * once from then on.
     */
    static boolean appInitialized = false;
    /**
     * Holds the arguments of one onNewDownload call made before registration, so it can be
     * replayed with the same values.
     */
    private static class NewDownloadInfo
    {
        public String url;
        public String requestHeaders;
        public String postData;
        public String responseHeaders;
        public String cookies;
        public String webPageUrl;
    }
    static Vector<NewDownloadInfo> pendingNewDownloads = new Vector<NewDownloadInfo>();
    /**
     * These three vectors are parallel: entry i of each belongs to the same queued byte download,
     * so they are added to and cleared together.
     */
    static Vector<String> pendingNewDownloadBytesNames = new Vector<String>();
    static Vector<byte[]> pendingNewDownloadBytes = new Vector<byte[]>();
    static Vector<String> pendingNewDownloadBytesMimeTypes = new Vector<String>();
    /**
     * Battery and network state keep only a flag plus the newest values, so a later call
     * overwrites an earlier one and at most one event of each kind is replayed.
     */
    static boolean hasPendingBatteryInfo = false;
    static boolean pendingBatteryCharging = false;
    static float pendingBatteryPct = 0;
    /**
     * Parallel to pendingActivityStoppedStates: index i of each describes one queued
     * onActivityStopped call, replayed in arrival order.
     */
    static Vector<Integer> pendingActivityStoppedIds = new Vector<Integer>();
    static Vector<Boolean> pendingActivityStoppedStates = new Vector<Boolean>();
    static Vector<AndroidStoragesInfos.StorageInfo> pendingStoragesInfos = new Vector<AndroidStoragesInfos.StorageInfo>();
    static boolean hasPendingNetworkInfo = false;
    static boolean pendingIsRoaming = false;
    static Vector<String> pendingNewAppUrlCalls = new Vector<String>();
    /**
     * Kept with the deferred URL so onAppInitialized can start the activity; both are cleared
     * together after use.
     */
    static Context ctx = null;
    static String urlToOpenInWebBrowserOnceAppInitialized = null;

    /**
     * Replays queued events grouped by kind rather than by arrival time: plain downloads, byte
     * downloads, the latest battery state, activity stop changes, the storage list, the latest
     * roaming state, then app URL calls. Each queue is emptied after its replay so nothing is sent
     * twice.
     */
    public static void onNativeFunctionsRegistered()
    {
        Log.i("MyJavaNatives", "onNativeFunctionsRegistered");
        nativeFunctionsRegistered = true;
        for (NewDownloadInfo n : pendingNewDownloads)
            onNewDownload(n.url, n.requestHeaders, n.postData, n.responseHeaders, n.cookies, n.webPageUrl);
        pendingNewDownloads.clear();
        for (int i = 0; i < pendingNewDownloadBytes.size(); ++i)
            onNewDownloadFromBytes(pendingNewDownloadBytesNames.get(i), pendingNewDownloadBytes.get(i), pendingNewDownloadBytesMimeTypes.get(i));
        pendingNewDownloadBytesNames.clear();
        pendingNewDownloadBytes.clear();
        pendingNewDownloadBytesMimeTypes.clear();
        if (hasPendingBatteryInfo)
        {
            onBatteryStatus(pendingBatteryCharging, pendingBatteryPct);
            hasPendingBatteryInfo = false;
        }
        for (int i = 0; i < pendingActivityStoppedIds.size(); ++i)
            onActivityStopped(pendingActivityStoppedIds.get(i), pendingActivityStoppedStates.get(i));
        pendingActivityStoppedIds.clear();
        pendingActivityStoppedStates.clear();
        if (!pendingStoragesInfos.isEmpty())
        {
            onStoragesChanged(pendingStoragesInfos);
            pendingStoragesInfos.clear();
        }
        if (hasPendingNetworkInfo)
        {
            onNetworkChanged(pendingIsRoaming);
            hasPendingNetworkInfo = false;
        }
        for (int i = 0; i < pendingNewAppUrlCalls.size(); ++i)
            onNewAppUrlCall(pendingNewAppUrlCalls.get(i));
        pendingNewAppUrlCalls.clear();
    }

    public static void onNativeFunctionsUnregistered()
    {
        nativeFunctionsRegistered = false;
    }

    public static void onAppInitialized()
    {
        appInitialized = true;
        // A URL waits here only if openUrlInWebBrowserOnceAppInitialized ran before
        // initialization, and only the last such URL is kept.
        if (urlToOpenInWebBrowserOnceAppInitialized != null)
        {
            Tools.showWebViewActivity(ctx, urlToOpenInWebBrowserOnceAppInitialized);
            ctx = null;
            urlToOpenInWebBrowserOnceAppInitialized = null;
        }
    }

    public static boolean waShouldOverrideUrlLoading(String url)
    {
        if (nativeFunctionsRegistered)
            return MyJavaNatives.shouldOverrideUrlLoading(url);
        else
            return false;
    }

    /**
     * Short form for a download known only by its URL; the other five fields are passed as null.
     */
    public static void waOnNewDownload(String url)
    {
        waOnNewDownload(url, null, null, null, null, null);
    }

    /**
     * Before registration the call is stored as a NewDownloadInfo, so it still reaches native code
     * later through onNativeFunctionsRegistered.
     */
    public static void waOnNewDownload(String url, String requestHeaders, String postData, String responseHeaders, String cookies, String webPageUrl)
    {
        if (nativeFunctionsRegistered)
            MyJavaNatives.onNewDownload(url, requestHeaders, postData, responseHeaders, cookies, webPageUrl);
        else
        {
            NewDownloadInfo nd = new NewDownloadInfo();
            nd.url = url;
            nd.requestHeaders = requestHeaders;
            nd.postData = postData;
            nd.responseHeaders = responseHeaders;
            nd.cookies = cookies;
            nd.webPageUrl = webPageUrl;
            pendingNewDownloads.add(nd);
        }
    }

    public static void waOnNewDownloadFromBytes(String name, byte[] bytes, String mimeType)
    {
        if (nativeFunctionsRegistered)
            MyJavaNatives.onNewDownloadFromBytes(name, bytes, mimeType);
        else
        {
            pendingNewDownloadBytesNames.add(name);
            pendingNewDownloadBytes.add(bytes);
            pendingNewDownloadBytesMimeTypes.add(mimeType);
        }
    }

    /**
     * Only the newest battery reading survives until registration; two calls made before it replay
     * just the second reading.
     */
    public static void waOnBatteryStatus(boolean charging, float pct)
    {
        if (nativeFunctionsRegistered)
            onBatteryStatus(charging, pct);
        else
        {
            hasPendingBatteryInfo = true;
            pendingBatteryCharging = charging;
            pendingBatteryPct = pct;
        }
    }

    /**
     * Unlike battery state, every stop change is kept, in order, as an index and state pair.
     */
    public static void waOnActivityStopped(int index, boolean stopped)
    {
        if (nativeFunctionsRegistered)
            onActivityStopped(index, stopped);
        else
        {
            pendingActivityStoppedIds.add(Integer.valueOf(index));
            pendingActivityStoppedStates.add(Boolean.valueOf(stopped));
        }
    }

    /**
     * Before registration the given vector replaces any earlier pending one rather than being
     * merged with it.
     */
    public static void waOnStoragesChanged(Vector<AndroidStoragesInfos.StorageInfo> storages)
    {
        if (nativeFunctionsRegistered)
            onStoragesChanged(storages);
        else
            pendingStoragesInfos = storages;
    }

    public static void waOnNetworkChanged(boolean isRoaming)
    {
        if (nativeFunctionsRegistered)
            onNetworkChanged(isRoaming);
        else
        {
            hasPendingNetworkInfo = true;
            pendingIsRoaming = isRoaming;
        }
    }

    /**
     * Without natives the source text is returned untranslated, so strings can still be shown
     * before registration.
     */
    public static String waQtTranslate(String context, String sourceText, String disambiguation, int n)
    {
        if (nativeFunctionsRegistered)
            return MyJavaNatives.qtTranslate(context, sourceText, disambiguation, n);
        else
            return sourceText;
    }

    /**
     * The fallback finds the lowest-numbered placeholder from %1 to %99 present in value and
     * replaces every occurrence of it with a. For example, value "%2 of %1" with a "10" becomes
     * "%2 of 10"; a value with no placeholder comes back unchanged.
     */
    public static String waQtStringArg(String value, String a)
    {
        if (nativeFunctionsRegistered)
            return MyJavaNatives.qtStringArg(value, a);
        else
        {
            for (int i = 1; i < 100; ++i)
            {
                String argStr = "%" + i;
                if (value.indexOf(argStr) != -1)
                    return value.replace(argStr, a);
            }
            return value;
        }
    }

    /**
     * Falls back to fixed short and full names until natives are registered.
     */
    public static String waAppName(boolean shortened)
    {
        if (nativeFunctionsRegistered)
            return MyJavaNatives.appName(shortened);
        else
            return shortened ? "FDM" : "Free Download Manager";
    }

    /**
     * Requests made before registration are dropped, not queued.
     */
    public static void waOnBibRequest(String url, String webPageUrl)
    {
        if (nativeFunctionsRegistered)
            MyJavaNatives.onBibRequest(url, webPageUrl);
    }

    /**
     * Before registration the URL is queued and true is returned at once, before native code has
     * seen it.
     */
    public static boolean waOnNewAppUrlCall(String url)
    {
        if (nativeFunctionsRegistered)
            return MyJavaNatives.onNewAppUrlCall(url);
        else
        {
            pendingNewAppUrlCalls.add(url);
            return true;
        }
    }

    public static String translate(String context, String sourceText, String disambiguation, int n)
    {
        return MyJavaNatives.waQtTranslate(context, sourceText, disambiguation, n);
    }

    /**
     * Passing -1 as n follows Qt's convention for a string with no plural count.
     */
    public static String translate(String context, String sourceText, String disambiguation)
    {
        return MyJavaNatives.waQtTranslate(context, sourceText, disambiguation, -1);
    }

    public static String translate(String context, String sourceText)
    {
        return MyJavaNatives.waQtTranslate(context, sourceText, null, -1);
    }


    /**
     * Before initialization the context and URL are stored, and a later call overwrites them, so
     * only the last URL opens in onAppInitialized.
     */
    public static void openUrlInWebBrowserOnceAppInitialized(Context ctx, String url)
    {
        if (appInitialized)
            Tools.showWebViewActivity(ctx, url);
        else
        {
            MyJavaNatives.ctx = ctx;
            urlToOpenInWebBrowserOnceAppInitialized = url;
        }
    }

    /**
     * Implemented in native code. The wrappers above call these only while registered; MyService
     * calls some of them directly.
     */
    public static native void pauseAllDownloads();
    public static native String downloadProgressText(long maxProgress, long progress, boolean indeterminate, String downloadSpeed);
    public static native boolean hasRunningNonFinishedDownloadsWithResumeSupport();
    public static native boolean isSnailModeEnabled();
    public static native void enableSnailMode(boolean enable);
    public static native void onBatteryStatus(boolean charging, float pct);
    public static native boolean shouldOverrideUrlLoading(String url);
    public static native void onNewDownload(String url, String requestHeaders, String postData, String responseHeaders, String cookies, String webPageUrl);
    public static native void onActivityStopped(int index, boolean stopped);
    public static native void onStoragesChanged(Vector<AndroidStoragesInfos.StorageInfo> storages);
    public static native void onNetworkChanged(boolean isRoaming);
    public static native void onBibRequest(String url, String webPageUrl);
    public static native boolean onNewAppUrlCall(String url);
    public static native void bibDownloadLinks(String[] urls, String[] cookies, String requestData, String webPageUrl);
    public static native void bibDownloadMedia(String webPageUrl);
    public static native boolean bibHasMedia(String webPageUrl);
    public static native String qtTranslate(String context, String sourceText, String disambiguation, int n);
    public static native String qtStringArg(String value, String a);
    public static native String appName(boolean shortened);
    public static native void onNewDownloadFromBytes(String name, byte[] bytes, String mimeType);
}
