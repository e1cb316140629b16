// Stand-in for Qt's Android activity binding, which can't be had here. It hosts no Qt runtime
// and loads no native library; the app's own activity code runs on top of a plain Activity.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
