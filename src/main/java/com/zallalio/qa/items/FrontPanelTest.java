/*
 * A front panel test item that is never offered; a handled message always reports result 0.
 */
package com.zallalio.qa.items;

import android.content.Context;

public class FrontPanelTest extends BaseTest {

	@Override
	public void onHandleMessage(int what) {
		setTestResult(0, 20);
	}

	
	
	@Override
	public String getTestName() {
		return "前面板测试";
	}

	@Override
	public boolean isNeedTest(Context context) {
		return false;
	}

}
