/*
 * Virtual SD card test item whose isNeedTest returns false and which reports a fixed result of 1
 * on any message.
 */
package com.zallalio.qa.items;

import android.content.Context;

public class VirtualSDTest  extends BaseTest {

    @Override
    public void onHandleMessage(int msg) {
        setTestResult(1, 20);
    }

    @Override
    public String getTestName() {
        return "虚拟SD卡测试";
    }

    @Override
    public boolean isNeedTest(Context context) {
        return false;
    }

}
