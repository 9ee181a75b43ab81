/*
 * An HDMI info test item that is never offered; a handled message reports result 1 at once.
 */
package com.zallalio.qa.items;

import android.content.Context;

public class HdmiInfoTest extends BaseTest {

	@Override
	public void onHandleMessage(int what) {
		setTestResult(1, 20);
	}

	
	
	@Override
	public String getTestName() {
		return "HDMI info 测试";
	}

	@Override
	public boolean isNeedTest(Context context) {
		return false;
	}

}
