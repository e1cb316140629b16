package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest
{
    @Before
    public void register()
    {
        MyJavaNatives.onNativeFunctionsRegistered();
    }

    @Test
    public void launcherStartReportsStateToNative()
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class, launcher).setup();
        assertTrue(ShadowMyJavaNatives.storages != null);
        assertEquals(Arrays.asList("0 started"), ShadowMyJavaNatives.activityStates);
        assertTrue(ShadowMyJavaNatives.downloads.isEmpty());
        controller.pause().stop();
        assertEquals(Arrays.asList("0 started", "0 stopped"), ShadowMyJavaNatives.activityStates);
    }
}
