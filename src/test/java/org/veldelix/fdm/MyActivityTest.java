/*
 * Checks how MyActivity passes its inputs to the native layer, with ShadowMyJavaNatives recording
 * the calls and reset before every test. Launcher start and stop become state strings, and viewed
 * or shared links become URL downloads. Viewed content URIs become byte downloads named from the
 * provider's display name, while a QR scan and a browser share reach the native side or a
 * WebViewActivity. A provider defined here supplies the bytes, and the scanner activity is tested
 * on its own for the result it returns.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest
{
    @Before
    public void register()
    {
        // reset empties the lists and flags the shadow records, and the registration call follows,
        // so each test starts from a fresh recorder.
        ShadowMyJavaNatives.reset();
        MyJavaNatives.onNativeFunctionsRegistered();
    }

    @Test
    public void launcherStartReportsStateToNative()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class, launcher).setup();
        // A launcher start reports storages and a '0 started' state but queues no download, since
        // the intent carries no URL.
        assertTrue(ShadowMyJavaNatives.storages != null);
        assertEquals(Arrays.asList("0 started"), ShadowMyJavaNatives.activityStates);
        assertTrue(ShadowMyJavaNatives.downloads.isEmpty());
        // pause then stop appends '0 stopped' after the earlier state, in call order.
        controller.pause().stop();
        assertEquals(Arrays.asList("0 started", "0 stopped"), ShadowMyJavaNatives.activityStates);
    }

    private static Intent send(String action, String type, String text)
    {
        // Builds a share-style intent with the text in EXTRA_TEXT and the given MIME type.
        return new Intent(action).setType(type).putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void viewedAndSharedLinksBecomeDownloads()
    {
        // Five intents arrive but only three downloads are recorded. The image/png share is
        // ignored, and a view marked FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY is not taken as a new
        // link, while the app's own SEND action with text/plain counts.
        ActivityController<MyActivity> c = Robolectric.buildActivity(MyActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("http://h/a.zip"))).setup();
        c.newIntent(send(Intent.ACTION_SEND, "text/plain", "http://h/b.zip"));
        c.newIntent(send("org.veldelix.fdm.intent.action.SEND", "text/plain", "http://h/c.zip"));
        c.newIntent(send(Intent.ACTION_SEND, "image/png", "http://h/d.png"));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://h/e.zip"))
            .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertEquals(Arrays.asList("http://h/a.zip", "http://h/b.zip", "http://h/c.zip"), ShadowMyJavaNatives.downloads);
    }

    /**
     * query always yields the display name a.torrent, and openFile writes five bytes to a cache
     * file and returns a read-only descriptor on it, so the activity sees a known name and length.
     */
    public static class BytesProvider extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o)
        {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            c.addRow(new Object[]{"a.torrent"});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
        {
            try {
                File f = new File(getContext().getCacheDir(), "b");
                try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[]{1, 2, 3, 4, 5}); }
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // An I/O failure is rethrown unchecked because this openFile declares no checked
                // exception.
                throw new IllegalStateException(e);
            }
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void viewedContentUriBecomesBytesDownload()
    {
        // Registers the provider under authority test.bytes, so URIs with that authority resolve
        // to it.
        Robolectric.setupContentProvider(BytesProvider.class, "test.bytes");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://test.bytes/x"), "application/x-bittorrent");
        ActivityController<MyActivity> c = Robolectric.buildActivity(MyActivity.class, view).setup();
        // A stream made of parts reports only its first part as available.
        Uri parts = Uri.parse("content://test.bytes/parts");
        // The resolver returns this stream for the parts URI: 3 bytes then 2, 5 in all. Both
        // recorded byte downloads must report length 5, so the size has to come from reading to
        // the end.
        shadowOf(c.get().getContentResolver()).registerInputStream(parts,
            new SequenceInputStream(new ByteArrayInputStream(new byte[3]), new ByteArrayInputStream(new byte[2])));
        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(parts, "application/x-bittorrent"));
        assertEquals(Arrays.asList("a.torrent:5:application/x-bittorrent", "a.torrent:5:application/x-bittorrent"),
            ShadowMyJavaNatives.byteDownloads);
        // Content URIs take only the byte route; no URL download is recorded.
        assertTrue(ShadowMyJavaNatives.downloads.isEmpty());
    }

    @Test
    public void qrScanResultBecomesAppUrlCall()
    {
        // With CAMERA already granted, the scan goes straight to QRCodeScannerActivity for a
        // result.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        activity.scanQrCodeWithAppUrlCall();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRCodeScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        // Returning RESULT_OK with QR_TEXT passes the text to the native app-URL call.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("QR_TEXT", "fdm://x"));
        assertEquals(Arrays.asList("fdm://x"), ShadowMyJavaNatives.appUrlCalls);
    }

    @Test
    public void cameraPermissionAnswerDecidesScanner()
    {
        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Without the camera grant, the scan first requests CAMERA.
        activity.scanQrCodeWithAppUrlCall();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // Clears started activities so the null check below sees only what the denied answer
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        // A denial shows the toast and starts nothing; a grant for the same request code then
        // opens the scanner.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Please grant camera permission to use the QR scanner", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(QRCodeScannerActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void browserShareOpensWebViewOnceAppInitialized()
    {
        // The browser share is held back: nothing starts until onAppInitialized, which then
        // launches a WebViewActivity with the shared URL and queues no download.
        MyActivity activity = Robolectric.buildActivity(MyActivity.class,
            send("org.veldelix.fdm.browser.intent.action.SEND", "text/plain", "https://trails.example.org/alps/routes")).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        MyJavaNatives.onAppInitialized();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(ShadowMyJavaNatives.downloads.isEmpty());
        // Running the started intent in a real WebViewActivity confirms that the visible tab
        // loaded the shared URL; the browser is then paused, stopped and destroyed.
        ActivityController<WebViewActivity> browser = Robolectric.buildActivity(WebViewActivity.class, web).setup();
        assertEquals("https://trails.example.org/alps/routes",
            shadowOf(WebViewActivityTest.visibleTab(browser.get())).getLastLoadedUrl());
        browser.pause().stop().destroy();
    }

    @Test
    public void scannerReturnsQrText()
    {
        QRCodeScannerActivity scanner = Robolectric.buildActivity(QRCodeScannerActivity.class).create().get();
        // handleResult returns the decoded text as QR_TEXT with RESULT_OK and finishes the
        // scanner.
        scanner.handleResult(new Result("fdm://y", null, null, BarcodeFormat.QR_CODE));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("fdm://y", shadowOf(scanner).getResultIntent().getStringExtra("QR_TEXT"));
        assertTrue(scanner.isFinishing());
    }
}
