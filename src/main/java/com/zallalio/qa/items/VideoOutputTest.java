/*
 * Video output test item whose isNeedTest returns false for every context and whose message
 * handler does nothing.
 */
package com.zallalio.qa.items;

import android.content.Context;

public class VideoOutputTest extends BaseTest {
    @Override
    public String getTestName() {
        return "视频输出测试";
    }

    @Override
    public boolean isNeedTest(Context context) {
        return false;
    }

    @Override
    public void onHandleMessage(int msg) {

    }
}
