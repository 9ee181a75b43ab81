/*
 * Passes when the configured test access points are seen at a signal level inside a configured
 * window. onHandleMessage runs isWifiStrong on a worker thread, which reloads thresholds and SSIDs
 * from system properties, enables Wi-Fi if needed, scans, and hands the results to isWifiok. The
 * verdict comes back through mMainHandler, so setTestResult and setPassed run on the main thread.
 */
package com.zallalio.qa.items;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zallalio.commonutilits.SystemProperties;
import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;
import com.zallalio.qa.TestMainActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WifiTest extends BaseTest{
    /**
     * Defaults for the signal window; isWifiStrong overwrites both from properties before every
     * check.
     */
    public int MIN_RSSI=-70;
    public int MAX_RSSI=-45;
    /**
     * Placeholder SSIDs; each check replaces them with the ro.wifi testap properties or, when
     * those are unset, the names held by TestMainActivity.
     */
    public String test_one = "VSWIFI_TEST2.4G";
    public String test_two = "VSWIFI_TEST5G";

    private WifiManager mWifiManager;
    private List<ScanResult> result;


    @Override
    public boolean isPassed() {
        return super.isPassed();
    }

    @Override
    public String getTestName() {
        return TestApp.getInstances().getResources().getString(R.string.str_wifi_title);
    }

    @Override
    public void onHandleMessage(int msg) {
        // The scan runs off the main thread, on a new executor per message; the
        // outcome returns as message 51 with arg1 1 for pass and 0 for fail.
        ExecutorService scan = Executors.newSingleThreadExecutor();
        scan.submit(new Runnable() {
            @Override
            public void run() {
                // An exception thrown in this task, such as from a non-numeric RSSI property,
                // stays in the Future that submit returns and is not read, so no message 51 is
                // posted and no result is set.
                boolean status= isWifiStrong();
                int i=0;
                if(status){
                    i=1;
                }
                mMainHandler.obtainMessage(51,i,-1).sendToTarget();

            }
        });
        // Its thread ends once the scan has run.
        scan.shutdown();
    }


    /**
     * Bound to the main looper, so the result is applied on the main thread whatever thread posts
     * it; a failure sets 0 but leaves the passed flag untouched.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==51){
                if(msg.arg1==1){
                    setTestResult(1, 20);
                    setPassed(true);
                }else{
                    setTestResult(0, 20);
                }
            }
        }
    };

    public boolean isWifiStrong() {
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        MIN_RSSI= Integer.parseInt(SystemProperties.get("ro.wifi.rssimin", "-70"));

        MAX_RSSI= Integer.parseInt(SystemProperties.get("ro.wifi.rssimax", "-45"));
        test_one = SystemProperties.get("ro.wifi.2_4g.testap", TestMainActivity.test_one);
        test_two = SystemProperties.get("ro.wifi.5g.testap", TestMainActivity.test_two);
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        mWifiManager.startScan();
        result = mWifiManager.getScanResults();

        return isWifiok(result);
    }



    /**
     * Both bounds are exclusive: with the defaults -70 and -45, a level of -60 counts, while -70
     * or -45 does not. A device supporting 5 GHz needs both SSIDs in range, others only the 2.4
     * GHz one; a list with neither gives false.
     */
    public boolean isWifiok(List<ScanResult> result) {
        if (mWifiManager.is5GHzBandSupported()) {
            boolean has2point4g = false;
            boolean has5g = false;
            for (ScanResult scanResult : result) {
                if (scanResult.SSID.equals(test_one) && (scanResult.level > MIN_RSSI && scanResult.level < MAX_RSSI)) {
                    has2point4g = true;
                }
                if (scanResult.SSID.equals(test_two) && (scanResult.level > MIN_RSSI && scanResult.level < MAX_RSSI)) {
                    has5g = true;
                }
            }
            if (has2point4g && has5g) {
                return true;
            }
        } else {
            for (ScanResult scanResult : result) {
                if (scanResult.SSID.equals(test_one) && (scanResult.level > MIN_RSSI && scanResult.level < MAX_RSSI)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isNeedTest(Context context) {
        return ToolsUtil.checkPropBooleanValue("ro.vendor.wifi.test");
    }
}
