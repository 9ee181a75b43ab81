/*
 * A recovery button test item named from a string resource and offered only when
 * ro.platform.has.recovery_btn is true; it adds no message handling or result logic.
 */
package com.zallalio.qa.items;

import android.content.Context;

import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;

public class RecoveryTest extends BaseTest {
   
	@Override
	public String getTestName()
	{
		return TestApp.getInstances().getResources()
				.getString(R.string.recoveryTest);
	}

	@Override
	public boolean isNeedTest(Context context) {
		return ToolsUtil.checkPropBooleanValue("ro.platform.has.recovery_btn");
	}

}
