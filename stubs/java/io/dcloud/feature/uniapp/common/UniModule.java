/*
 * Stand-in for the app framework's native-plugin runtime (the host): the base of a native module.
 * The runtime sets mUniSDKInstance and forwards the page's life cycle, permission results and
 * activity results to these hooks; here they do nothing.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
