/*
 * Runs as a bound service that lets a client pull Wi-Fi scan results at a controlled rate. Binding
 * resets the scan flag and hands back MyBinder, whose getService gives the client this instance;
 * the client then calls refush repeatedly. The receiver registered in onCreate sets mIsScanEnd
 * from SCAN_RESULTS broadcasts, and refush reads that flag to choose between starting a new scan
 * and returning the current results. Both return paths of refush pass the list through
 * handleScanResult, which reorders it in place. onDestroy unregisters the receiver.
 */
package com.zallalio.qa;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zallalio.commonutilits.ToolsUtil;

import java.util.List;

public class RefushService extends Service {
    /**
     * Set only on the scan-starting path of refush, to the list returned there.
     */
    private static List<ScanResult> result;
    private MyBinder mybinder = new MyBinder();
    private IntentFilter wifiFilter = null;
    private BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a SCAN_RESULTS action gets through: the first four clauses exclude the other
            // listed actions and the last one requires this action.
            if (!intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")
                    && !intent.getAction().equals("android.net.wifi.STATE_CHANGE")
                    && !"android.net.wifi.CONFIGURED_NETWORKS_CHANGE".equals(intent.getAction())
                    && !"android.net.wifi.LINK_CONFIGURATION_CHANGED".equals(intent.getAction())
                    && "android.net.wifi.SCAN_RESULTS".equals(intent.getAction())) {
                // The extra is false when the scan brought no updated results, which leaves
                // mIsScanEnd false so refush keeps serving current results until its counter runs
                // out.
                boolean resultsUpdated = intent.getBooleanExtra("resultsUpdated", false);
                RefushService.this.mIsScanEnd = resultsUpdated;
                Log.d("RefushService", "get wifi scan result mIsScanEnd: " + resultsUpdated);
            }
        }
    };
    /**
     * Volatile because the receiver writes it on the main thread while refush can run on another
     * thread, as the activity's timer task does; starting true makes the first refush scan.
     */
    private volatile boolean mIsScanEnd = true;
    /**
     * Calls served without a new scan since the last scan was started.
     */
    private volatile int mWifiRefreshCounts = 0;

    public class MyBinder extends Binder {
        public MyBinder() {
        }

        public RefushService getService() {
            return RefushService.this;
        }
    }

    public void onCreate() {
        super.onCreate();
        this.wifiFilter = new IntentFilter();
        this.wifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        this.wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        this.wifiFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.wifiFilter.addAction("android.net.wifi.SCAN_RESULTS");
        this.wifiFilter.addAction("android.net.wifi.CONFIGURED_NETWORKS_CHANGE");
        this.wifiFilter.addAction("android.net.wifi.LINK_CONFIGURATION_CHANGED");
        registerReceiver(this.mWifiReceiver, this.wifiFilter);
    }

    public void onStart(Intent intent, int startId) {
        Log.v("RefushService", "onStart");
        super.onStart(intent, startId);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("RefushService", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        Log.v("RefushService", "onDestroy");
        if (this.mWifiReceiver != null) {
            // Nulling the field after unregistering keeps a second pass from unregistering the
            // same receiver again.
            unregisterReceiver(this.mWifiReceiver);
            this.mWifiReceiver = null;
        }
        super.onDestroy();
    }

    public boolean stopService(Intent intent) {
        Log.v("RefushService", "stopService");
        return super.stopService(intent);
    }

    public IBinder onBind(Intent intent) {
        // Resets the flag so the first refush after binding starts a scan.
        this.mIsScanEnd = true;
        return this.mybinder;
    }

    // While a scan is still running, cached results are returned up to n times before a new scan is forced
    public List<ScanResult> refush(WifiManager wifiManager) {
        // Example with n = 2 and no updated-results broadcast: the first call clears the flag and
        // scans; the next two count 1 and 2 and just return getScanResults; the call after that
        // counts 3, resets the counter to 0 and scans again.
        int n = ToolsUtil.getRepeatScanCount();
        Log.d("RefushService", " mIsScanEnd : " + this.mIsScanEnd + ", n : " + n);
        if (this.mIsScanEnd) {
            this.mIsScanEnd = false;
            this.mWifiRefreshCounts = 0;
        } else {
            this.mWifiRefreshCounts++;
            Log.d("RefushService", " mWifiRefreshCounts: " + this.mWifiRefreshCounts);
            if (this.mWifiRefreshCounts <= n) {
                List<ScanResult> list = wifiManager.getScanResults();
                // The return value is not needed because the list is changed in place, so the
                // caller gets the reordered list.
                handleScanResult(list);
                return list;
            }
            this.mWifiRefreshCounts = 0;
        }
        // startScan only requests a scan; the list read right after is what the system holds now,
        // and fresh results arrive later through the receiver.
        wifiManager.startScan();
        List<ScanResult> list = wifiManager.getScanResults();
        result = list;
        handleScanResult(list);
        return list;
    }

    // Moves the test access points to the top and drops entries without an SSID
    private List<ScanResult> handleScanResult(List<ScanResult> list) {
        // Example: [A, T1, B, T2] becomes [A, B] after the two passes, then [T1, A, B], then [T2,
        // T1, A, B], so test_two's entry ends up first and test_one's second.
        ScanResult one = null;
        ScanResult two = null;
        for (int i = 0; i < list.size(); i++) {
            ScanResult scanResult = list.get(i);
            // When several entries share the SSID, the one kept for reinsertion is the last one
            // removed.
            if (scanResult.SSID.equals(TestMainActivity.test_one)) {
                list.remove(scanResult);
                one = scanResult;
            }
        }
        for (int i = 0; i < list.size(); i++) {
            ScanResult scanResult = list.get(i);
            if (scanResult.SSID.equals(TestMainActivity.test_two)) {
                list.remove(scanResult);
                two = scanResult;
            }
        }
        if (one != null) {
            list.add(0, one);
        }
        if (two != null) {
            list.add(0, two);
        }
        // Null or empty SSIDs are removed; j is stepped back so the entry that shifted into the
        // freed slot is checked too.
        for (int j = 0; j < list.size(); j++) {
            if (list.get(j).SSID == null || list.get(j).SSID.length() == 0) {
                list.remove(j);
                j--;
            }
        }
        return list;
    }
}
