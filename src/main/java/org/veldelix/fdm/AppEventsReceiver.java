/*
 * Callbacks that AppEventsManager calls on each registered receiver when the theme or interface
 * language changes.
 */
package org.veldelix.fdm;

public interface AppEventsReceiver {
    void onThemeChanged(boolean bDarkTheme);

    void onInterfaceLanguageChanged();
}
