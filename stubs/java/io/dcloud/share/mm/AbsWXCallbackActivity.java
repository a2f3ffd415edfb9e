/*
 * Stand-in for the app framework's WeChat callback activity (a sign-in and share service, not
 * rebuilt here): a plain Activity that finishes at once.
 */
package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
