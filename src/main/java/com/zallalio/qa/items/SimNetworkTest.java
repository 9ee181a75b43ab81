/*
 * A SIM network test item, offered only when ro.platform.has.telephone_network is true. It only
 * names itself and checks that property.
 */
package com.zallalio.qa.items;

import android.content.Context;

import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;

public class SimNetworkTest extends BaseTest
{
	/** 获取测试项目名称 */
	@Override
	public String getTestName()
	{
		return TestApp.getInstances().getResources()
				.getString(R.string.sim_network);
	}

	/** 判断工程选项是否支持该测试, 不支持退出 */
	@Override
	public boolean isNeedTest(Context context)
	{
		return ToolsUtil.checkPropBooleanValue("ro.platform.has.telephone_network");
	}
	
}
