/*
 * Test item offered only when the system property ro.vendor.platform.has.boxspeaker reads true
 * (default false). It has a fixed label and ignores its timer message.
 */
package com.zallalio.qa.items;

import android.content.Context;

import com.zallalio.commonutilits.SystemProperties;

public class A1BoradTest extends BaseTest {

    @Override
    public boolean isNeedTest(Context context) {
        return SystemProperties.getBoolean("ro.vendor.platform.has.boxspeaker", false);
    }

    @Override
    public String getTestName() {
        return "A1面板";
    }

    @Override
    public void onHandleMessage(int arg) {

    }
}
