/*
 * Checks the wired link in a single pass and reports a boolean result together with a pass flag.
 */
package com.zallalio.qa.items;

import android.content.Context;

import com.zallalio.commonutilits.CommonUtilits;
import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.commonutilits.Utils;
import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;

/**
 * Passes when an Ethernet network is up with an address and eth0 links at least at the speed
 * that ro.vendor.platform.ethspeed asks for.
 */
public class WiredNetworkTest extends BaseTest {

    @Override
    public String getTestName() {
        return TestApp.getInstances().getResources().getString(R.string.str_wired_title);
    }

    @Override
    public void onHandleMessage(int msg) {
        // Evaluation stops at the first failing check, so the speed file is read only after an
        // Ethernet interface and an address are both found.
        boolean passed = Utils.getFirstEthernet() != null && Utils.getEthernetIpAddress() != null
                && getLinkSpeed() >= ToolsUtil.checkPropIntegerValue("ro.vendor.platform.ethspeed");
        setPassed(passed);
        setTestResult(passed ? 1 : 0, 20);
    }

    private int getLinkSpeed() {
        try {
            return Integer.parseInt(CommonUtilits.readFile("/sys/class/net/eth0/speed").trim());
        } catch (NumberFormatException e) {
            // An unparsable speed becomes -1, which is below any non-negative required speed, so
            // the test fails.
            return -1;
        }
    }

    @Override
    public boolean isNeedTest(Context context) {
        // The test runs on every device, with no property gate.
        return true;
    }
}
