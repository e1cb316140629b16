// Stand-in for the WebView APK's dark-theme support, which Robolectric doesn't have: without
// it WebSettingsCompat.setAlgorithmicDarkeningAllowed throws. This keeps the value it was given.
package org.veldelix.fdm;

import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebSettingsCompat.class)
public class ShadowWebSettingsCompat
{
    public static Boolean darkening;

    @Implementation
    protected static void setAlgorithmicDarkeningAllowed(WebSettings settings, boolean allow)
    {
        darkening = allow;
    }
}
