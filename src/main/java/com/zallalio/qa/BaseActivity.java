/*
 * Activities extending this one get the base context that TestApp.getConfigContext returns.
 */
package com.zallalio.qa;

import android.app.Activity;
import android.content.Context;

public class BaseActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(TestApp.getConfigContext(base));
    }
}
