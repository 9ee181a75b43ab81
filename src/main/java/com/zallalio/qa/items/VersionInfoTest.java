/*
 * Version-info test item that is offered only when the boolean system property
 * ro.platform.has.version is set; its message handler does nothing, so it sets no result itself.
 */
package com.zallalio.qa.items;

import android.content.Context;

import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;

public class VersionInfoTest extends BaseTest {


    @Override
    public String getTestName() {
        return TestApp.getInstances().getResources().getString(R.string.str_versioninfo_title);
    }

    @Override
    public boolean isNeedTest(Context context) {
        return ToolsUtil.checkPropBooleanValue("ro.platform.has.version");
    }

    @Override
    public void onHandleMessage(int msg) {

    }
}
