/*
 * Shows a ZXing scanner view as the whole screen and hands the first decoded text back to the
 * caller. The result handler is set and the camera started on each resume, and the camera is
 * stopped on pause.
 */
package org.veldelix.fdm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Full-screen camera preview that scans one QR code. The text comes back to the caller in the
 * "QR_TEXT" extra with RESULT_OK.
 */
public class QRCodeScannerActivity extends Activity implements ZXingScannerView.ResultHandler
{
    private ZXingScannerView m_scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_scannerView = new ZXingScannerView(this);
        setContentView(m_scannerView);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_scannerView.setResultHandler(this);
        // Running the camera only between onResume and onPause releases it whenever the activity
        // leaves the foreground.
        m_scannerView.startCamera();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        m_scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result)
    {
        Intent data = new Intent();
        data.putExtra("QR_TEXT", result.getText());
        setResult(RESULT_OK, data);
        // The first scan ends the activity. Leaving without a scan returns the default
        // RESULT_CANCELED with no data.
        finish();
    }
}
