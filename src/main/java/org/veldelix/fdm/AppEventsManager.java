/*
 * Keeps a process-wide set of receivers and the current dark-theme flag, and passes theme and
 * interface-language changes on to every registered receiver. Registration and both notifications
 * are synchronized on the class, so other threads can't change the set while a loop runs. A theme
 * notice that repeats the stored value is dropped without calling anyone.
 */
package org.veldelix.fdm;

import java.util.HashSet;
import java.util.Set;

public class AppEventsManager {
    private static Set<AppEventsReceiver> mReceivers = new HashSet<AppEventsReceiver>();
    /**
     * Volatile so useDarkTheme can read it without taking the class lock.
     */
    private static volatile boolean mUseDarkTheme;

    public static boolean useDarkTheme() {
        return mUseDarkTheme;
    }

    public static synchronized void notifyThemeChanged(boolean bDarkTheme) {
        if (mUseDarkTheme == bDarkTheme) {
            return;
        }
        mUseDarkTheme = bDarkTheme;

        for (AppEventsReceiver rcv: mReceivers) {
            rcv.onThemeChanged(bDarkTheme);
        }
    }

    public static synchronized void registerReceiver(AppEventsReceiver rcv, boolean bRegister) {
        if (bRegister) {
            mReceivers.add(rcv);
        } else {
            mReceivers.remove(rcv);
        }
    }

    public static synchronized void notifyInterfaceLanguageChanged() {

        for (AppEventsReceiver rcv: mReceivers) {
            rcv.onInterfaceLanguageChanged();
        }
    }
}
