/*
 * Stand-in for the app framework's native-plugin runtime (the host): its log helper.
 */
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    private static final String TAG = "UniModule";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
