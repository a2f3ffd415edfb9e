/*
 * Boots the app under Robolectric and checks its shell as declared in the manifest and resources.
 * The entry activity must be exported, use the translucent theme and finish as soon as it is set
 * up. The icon, the label and a few theme and message resources must also resolve.
 */
package com.quaviro.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uni.UNIE4CB9CC.R;
import uni.UNIE4CB9CC.wxapi.WXEntryActivity;

/** The app shell's activity and resources. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void wxEntryActivityOpensFromTheManifestAndTheAppIdsResolve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity is looked up by class name, so the manifest entry itself must exist;
        // getActivityInfo throws NameNotFoundException otherwise, which fails the test.
        Intent intent = new Intent().setClassName(app, "uni.UNIE4CB9CC.wxapi.WXEntryActivity");
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
        assertTrue(info.exported);
        assertEquals(R.style.DCloudTranslucentTheme, info.getThemeResource());
        // setup() drives create, start, postCreate and resume, so isFinishing() being true means
        // the activity closes itself within that first pass.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());

        assertEquals(R.drawable.icon, app.getApplicationInfo().icon);
        assertNotNull(app.getDrawable(R.drawable.icon));
        assertEquals("健康测量", app.getString(R.string.app_name));
        assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()).toString());
        assertNotNull(app.getString(R.string.dcloud_permission_write_external_storage_message));
        assertNotNull(app.getTheme().getResources().getResourceName(R.style.DCloudActivityTheme));
    }
}
