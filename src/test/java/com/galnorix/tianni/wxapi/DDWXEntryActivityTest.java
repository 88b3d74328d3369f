package com.galnorix.tianni.wxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.galnorix.tianni.JMHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class DDWXEntryActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity from the manifest's launch intent, as Android does. */
    private ActivityController<DDWXEntryActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DDWXEntryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DDWXEntryActivity.class, intent).setup();
    }

    @Test
    public void launchShowsUnityPlayerAndAsksForPermissions() {
        DDWXEntryActivity activity = launch().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.mUnityPlayer, content.getChildAt(0));
        assertSame(activity, JMHttp.sContext);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PRECISE_PHONE_STATE}, request.requestedPermissions);
    }
}
