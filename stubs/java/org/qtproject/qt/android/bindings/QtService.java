// Stand-in for Qt's Android service binding, which can't be had here. It hosts no Qt runtime
// and loads no native library; the app's own service code runs on top of a plain Service.
package org.qtproject.qt.android.bindings;

import android.app.Service;

public abstract class QtService extends Service
{
}
