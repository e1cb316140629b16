/*
 * Main Qt-hosted activity that turns incoming intents into download requests for native code and
 * reports its own start and stop to it through MyJavaNatives. onCreate rescales display density on
 * screens narrower than 360 dp before the base activity starts, then creates the storage and
 * network monitors and handles the launch intent. Later intents come through onNewIntent and take
 * the same path. The QR scanner flow runs in order: camera permission check, an optional
 * permission callback, then the scanner activity, whose result comes back as an app URL call. A
 * process restart can be requested with scheduleRebirth and happens in onDestroy.
 */
package org.veldelix.fdm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;

public class MyActivity extends org.qtproject.qt.android.bindings.QtActivity
{
    /**
     * Storage and network monitors built with this activity as context; kept in fields so they
     * live as long as the activity.
     */
    private AppAndroidStoragesManager m_storagesMgr;
    private AppNetworkStateMonitor m_networkStateMon;

    /**
     * Set by scheduleRebirth and consumed once in onDestroy, which restarts the process when it is
     * true.
     */
    private boolean m_scheduleRebirth = false;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        Log.i("VeldeLixActivity", "onCreate");
        // Runs before super.onCreate, so the base activity starts with the configuration already
        // rescaled for narrow screens.
        adjustSystemUiScaleSettings(getResources().getConfiguration());
        super.onCreate(savedInstanceState);
        // A VmPolicy built with no detections replaces whatever VM policy was active, so no
        // StrictMode VM checks apply in this process from here on.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        m_storagesMgr = new AppAndroidStoragesManager(this);
        m_networkStateMon = new AppNetworkStateMonitor(this);
        // Handles the intent that launched the activity; later intents arrive through onNewIntent.
        if (getIntent() != null)
            processIntent(getIntent());
    }

    /**
     * Scales densityDpi down so a screen narrower than 360 dp is laid out as if it were 360 dp
     * wide; wider screens are left alone. Example: 720 px at density 2.5 is 288 dp, zoom is 288 /
     * 360 = 0.8, so densityDpi 400 becomes 320 and the log shows 80%.
     */
    public void adjustSystemUiScaleSettings(Configuration config)
    {
        final float FDM_SCREEN_WIDTH_DP = 360;
        DisplayMetrics m = getResources().getDisplayMetrics();
        Display display = ((WindowManager)getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(m);
        // Guards the division by density below.
        if (m.density == 0.0f)
        {
            Log.e("VeldeLixActivity", "DisplayMetrics.density is 0");
            return;
        }
        float screenWidthDp = m.widthPixels / m.density;
        float zoom = screenWidthDp / FDM_SCREEN_WIDTH_DP;
        // A zoom of 1 or more means the screen is already at least 360 dp wide, so the
        // configuration is not touched.
        if (zoom > 0.0 && zoom < 1.0)
        {
            Log.i("VeldeLixActivity", "Setting overall zoom to: " + (int)(zoom*100) + "%");
            config.densityDpi = (int)(config.densityDpi * zoom);
            getBaseContext().getResources().updateConfiguration(config, m);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent)
    {
        Log.i("VeldeLixActivity", "onNewIntent");
        processIntent(intent);
    }

    protected void processIntent(final Intent intent)
    {
        if (intent == null)
            return;
        // An intent replayed when the task is reopened from recents is ignored, so the same link
        // is not submitted again.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
            return;
        final String action = intent.getAction();
        final String intentDataType = intent.getType();
        if (action == null)
            return;
        if (Intent.ACTION_VIEW.equals(action))
        {
            String uriScheme = intent.getScheme();
            Uri uri = intent.getData();
            if (uri == null)
                return;
            // A content URI is read into memory here and handed over as bytes, with its display
            // name and the intent's MIME type; any other scheme is passed on as a URI string. Any
            // exception while opening or reading drops the request, and is logged.
            if (uriScheme.compareTo("content") == 0)
            {
                ContentResolver cr = getContentResolver();
                try (InputStream input = cr.openInputStream(uri)) {
                    // The stream is read to its end, as available() may report less than its size.
                    byte buffer[] = BibWebViewClient.readFully(input);
                    MyJavaNatives.waOnNewDownloadFromBytes(getContentName(cr, uri), buffer, intent.getType());
                } catch (Exception e) {
                    Log.e("VeldeLixActivity", "cannot read " + uri, e);
                    return;
                }
            }
            else
            {
                MyJavaNatives.waOnNewDownload(uri.toString());
            }
        }
        else if (action.equals(Intent.ACTION_SEND) ||
            action.equals(getPackageName() + ".intent.action.SEND"))
        {
            // Both the standard share action and this package's own SEND action accept only plain
            // text. The EXTRA_TEXT of that text is treated as the download URL, and other types
            // are ignored.
            if (intentDataType != null && "text/plain".equals(intentDataType))
            {
                String theUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (theUrl != null)
                {
                    MyJavaNatives.waOnNewDownload(theUrl);
                }
            }
        }
        else if (action.equals(getPackageName() + ".browser.intent.action.SEND") &&
            intentDataType != null && "text/plain".equals(intentDataType))
        {
            // The app-specific browser share opens the text in the web view, deferred by
            // MyJavaNatives until the app has finished initializing.
            MyJavaNatives.openUrlInWebBrowserOnceAppInitialized(MyActivity.this, intent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * Looks up the OpenableColumns display name in the first row returned for the URI; returns
     * null if the provider has no such column.
     */
    private String getContentName(ContentResolver resolver, Uri uri)
    {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try
        {
            cursor.moveToFirst();
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (nameIndex >= 0)
                return cursor.getString(nameIndex);
            else
                return null;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    protected void onStart()
    {
        Log.i("VeldeLixActivity", "onStart");
        super.onStart();
        // Activity id 0 reports this activity's visible state: start sends false and stop sends
        // true. The events are queued if native code is not yet registered.
        MyJavaNatives.waOnActivityStopped(0, false);
    }

    @Override
    protected void onStop()
    {
        Log.i("VeldeLixActivity", "onStop");
        super.onStop();
        MyJavaNatives.waOnActivityStopped(0, true);
    }

    @Override
    protected void onResume()
    {
        Log.i("VeldeLixActivity", "onResume");
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        Log.i("VeldeLixActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        // The flag is cleared before triggering, so one schedule requests the restart only once.
        if (m_scheduleRebirth)
        {
            m_scheduleRebirth = false;
            Log.i("VeldeLixActivity", "triggering rebirth");
            com.jakewharton.processphoenix.ProcessPhoenix.triggerRebirth(this);
         }
        Log.i("VeldeLixActivity", "onDestroy");
        m_storagesMgr.unregister(this);
        m_networkStateMon.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev)
    {
        // While a WebViewActivity exists, Back brings it forward with a null URL and consumes the
        // key instead of the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && WebViewActivity.m_isCreated)
        {
            Tools.showWebViewActivity(this, null);
            return true;
        }
        return super.onKeyDown(keyCode, ev);
    }

    public void scheduleRebirth()
    {
        m_scheduleRebirth = true;
    }

    public void scanQrCodeWithAppUrlCall()
    {
        // Without camera permission the scanner is started later from onRequestPermissionsResult,
        // which matches the request by QR_SCAN_CAMERA_PERMISSION.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, QR_SCAN_CAMERA_PERMISSION);
        }
        else
        {
            scanQrCodeWithAppUrlCall_();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if (requestCode != QR_SCAN_CAMERA_PERMISSION)
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, as when the request is interrupted, is treated like a denial and
        // shows the translated toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            scanQrCodeWithAppUrlCall_();
        }
        else
        {
            Toast.makeText(this, MyJavaNatives.translate("Toast", "Please grant camera permission to use the QR scanner"), Toast.LENGTH_SHORT).show();
        }
    }

    private void scanQrCodeWithAppUrlCall_()
    {
        Intent intent = new Intent(this, QRCodeScannerActivity.class);
        // The scan result comes back to onActivityResult under QR_SCAN_APP_URL_ID.
        startActivityForResult(intent, QR_SCAN_APP_URL_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == QR_SCAN_APP_URL_ID)
        {
            // The result code is not checked: any returned intent with a QR_TEXT extra is
            // forwarded as an app URL call, and this request code never reaches super.
            if (data != null)
            {
                String qrData = data.getStringExtra("QR_TEXT");
                if (qrData != null)
                    MyJavaNatives.waOnNewAppUrlCall(qrData);
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Distinct request codes let the permission callback and the activity-result callback tell the
     * QR flow apart from other requests.
     */
    private static final int QR_SCAN_CAMERA_PERMISSION = 1;
    private static final int QR_SCAN_APP_URL_ID = 2;
}
