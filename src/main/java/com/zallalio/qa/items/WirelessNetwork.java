/*
 * Checks the Wi-Fi state once per message and reports it as both a pass flag and a 1 or 0 result.
 */
package com.zallalio.qa.items;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;

/**
 * Passes when Wi-Fi is connected to an access point.
 */
public class WirelessNetwork extends BaseTest {

    @Override
    public String getTestName() {
        return TestApp.getInstances().getResources().getString(R.string.str_wireless_title);
    }

    @Override
    public void onHandleMessage(int msg) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This can be null on a device without Wi-Fi, and the next line treats that case as a
        // failure.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean passed = wifi != null && wifi.isConnected();
        setPassed(passed);
        setTestResult(passed ? 1 : 0, 20);
    }

    @Override
    public boolean isNeedTest(Context context) {
        // The test runs only when this system property reads true.
        return ToolsUtil.checkPropBooleanValue("ro.vendor.wifi.test");
    }
}
