/*
 * Base activity that applies the light or dark theme from AppEventsManager at creation. It
 * recreates itself when that setting no longer matches, checked on resume and on theme events.
 */
package org.veldelix.fdm;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

abstract public class BrowserThemeActivity extends AppCompatActivity implements AppEventsReceiver
{
    private boolean mUseDarkTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mUseDarkTheme = AppEventsManager.useDarkTheme();
        // setTheme must come before super.onCreate so views inflate with it.
        setTheme(mUseDarkTheme ? R.style.BrowserDarkTheme : R.style.AppTheme);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        onThemeChanged(AppEventsManager.useDarkTheme());
    }

    @Override
    public void onThemeChanged(boolean dark_theme)
    {
        runOnUiThread(() -> {
            if(isFinishing() || isDestroyed())
                return;

            // The flag stops repeated recreate() calls before the new instance replaces this one.
            if(!mThemeRecreationPending && mUseDarkTheme != dark_theme)
            {
                mThemeRecreationPending = true;
                recreate();
            }
        });
    }

    private boolean mThemeRecreationPending;
}
