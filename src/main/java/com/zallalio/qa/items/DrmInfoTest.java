/*
 * Test item that isNeedTest always excludes. If its timer fires anyway, it records state 1 with a
 * next-test value of 20.
 */
package com.zallalio.qa.items;

import android.content.Context;

public class DrmInfoTest extends BaseTest {

    @Override
    public void onHandleMessage(int arg) {

        //DRM info，这项没有自动判断，直接允许跳过
        setTestResult(1, 20);
    }

    @Override
    public String getTestName() {
        return "DRM info 测试";
    }

    @Override
    public boolean isNeedTest(Context context) {
        return false;
    }
}
