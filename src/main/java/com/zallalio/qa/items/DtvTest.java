/*
 * A DTV test item that is offered only when the boolean system property th.dtv is set. It takes
 * its title from a string resource and does nothing when a message is handled.
 */
package com.zallalio.qa.items;

import android.content.Context;

import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;

public class DtvTest extends BaseTest {

    @Override
    public void onHandleMessage(int what) {

    }

    @Override
	public String getTestName() {
		return TestApp.getInstances().getResources().getString(R.string.str_dtv_title);
	}

	@Override
	public boolean isNeedTest(Context context) {
        // 判断工程选项是否支持该测试, 不支持退出
		return ToolsUtil.checkPropBooleanValue("th.dtv");
	}

}
