/*
 * Bluetooth scan test. setReceiver starts an empty result map, registers for discovery and adapter
 * broadcasts, and loads the configured device names and minimum RSSIs. The timer message records a
 * failure and starts discovery. Each broadcast is handled in turn on a single worker thread. A
 * found device keeps its strongest RSSI by name, the map is sorted strongest-first for the
 * listener, and a pass needs the configured names (and thresholds, if given) plus a minimum device
 * count. Results and listener calls are posted to the main thread. A finished or newly enabled
 * scan restarts until the test passes.
 */
package com.zallalio.qa.items;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zallalio.commonutilits.SystemProperties;
import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlutoothTest extends BaseTest {
    /**
     * Read once when the class loads; it only decides whether print writes to the log.
     */
    public static final boolean DEBUG = SystemProperties
            .getBoolean("persist.sys.debug.ble", false);
    /**
     * Static and rebuilt on every accepted found event. The listener receives whichever list the
     * field holds when its posted call runs.
     */
    public static List<Entry<String, Short>> sortedBleList;
    /**
     * All broadcast work runs serially here in arrival order, so mBleDataMap, a plain HashMap, is
     * updated from one worker thread.
     */
    private ExecutorService executorService = Executors
            .newSingleThreadExecutor();
    /**
     * Static and shared by all instances. It holds the text from the last failing check and is
     * cleared at each broadcast.
     */
    public static String failedReason;
    private static OnBletoothFoundListener mOnBletoothFoundListener;
    BluetoothAdapter mBluetoothAdapter;
    /**
     * Bound to the main Looper, so setTestResult, cancelDiscovery and listener calls run on the
     * main thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public String getTestName() {
        return TestApp.getInstances().getResources().getString(R.string.str_bluetooth_title);
    }

    private void print(String log) {
        if (DEBUG) {
            Log.d("BlutoothTest", log);
        }
    }

    /**
     * Maps device name to the strongest RSSI seen so far. Devices sharing a name fold into one
     * entry and so count as one device.
     */
    private Map<String, Short> mBleDataMap;


    private class BleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            print("BleReceiver, action= " + action);
            // Clearing here, before the work is queued, lets a reason from an earlier event be
            // replaced by this event's checks.
            failedReason = null;
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                        // 获得已经搜索到的设备
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // 得到蓝牙设备的信号强度

                        short sRssi = intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI);

                        // Devices with no name are ignored. The stronger reading wins: after -70
                        // then -55 the entry holds -55, and a later -80 leaves it unchanged.
                        if (device != null && !TextUtils.isEmpty(device.getName())) {
                            if (!mBleDataMap.containsKey(device.getName())) {
                                mBleDataMap.put(device.getName(), sRssi);
                            } else if (sRssi > mBleDataMap.get(device.getName())) {
                                mBleDataMap.put(device.getName(), sRssi);
                            }

                        }

                        print("ywBleReceiver, mBleDataMap= " + mBleDataMap);

                        // The map stays empty when every found device so far had no name, which
                        // fails with the not-found reason.
                        if (mBleDataMap.size() <= 0) {
                            failedReason = context.getString(R.string.ble_failed_not_found_deice);
                            setPassed(false);
                        } else {

                            // 按value值排序
                            sortedBleList = new ArrayList<Entry<String, Short>>(
                                    mBleDataMap.entrySet());
                            Collections.sort(sortedBleList,
                                    new Comparator<Entry<String, Short>>() {
                                        // 降序排序
                                        @Override
                                        public int compare(
                                                Entry<String, Short> o1,
                                                Entry<String, Short> o2) {
                                            // Negating compareTo gives a descending order, so -40
                                            // sorts before -60. Short.compareTo returns a small
                                            // difference, so negating it cannot overflow.
                                            return -o1.getValue().compareTo(
                                                    o2.getValue());
                                        }
                                    });

                            print("sortedBleList= " + sortedBleList);

                            if (mOnBletoothFoundListener != null) {
                                mMainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mOnBletoothFoundListener.onFoundAction(sortedBleList);
                                    }
                                });

                            }

                            // Three setups are judged: names without RSSIs, names paired with
                            // RSSIs, and no names at all.
                            boolean testAllBlePassed = false;
                            if (bleTestNames != null && bleTestNames.length > 0
                                    && (bleTestRssis == null || bleTestRssis.length <= 0)) {//只有名字,无rssi
                                print("BleReceiver, 1. ble name configed , but no rssi......");
                                boolean allBleNameFound = true;
                                // This branch re-reads the name list from ToolsUtil instead of
                                // using bleTestNames. It stops at the first configured name
                                // missing from the map and reports that name.
                                String[] testBleName = ToolsUtil
                                        .getBleNameArray();
                                if (testBleName != null
                                        && testBleName.length > 0) {
                                    for (String configBleName : testBleName) {
                                        if (!mBleDataMap.containsKey(configBleName)) {
                                            print("BleReceiver, 11 not found --> "
                                                    + configBleName
                                                    + ",  break.");
                                            allBleNameFound = false;
                                            failedReason = String
                                                    .format(context
                                                            .getString(R.string.ble_failed_not_found_config_device), configBleName);
                                            break;
                                        }
                                    }
                                }
                                testAllBlePassed = allBleNameFound;

                            } else if (bleTestNames != null && bleTestNames.length > 0
                                    && bleTestRssis != null && bleTestRssis.length > 0) {//有名字和rssi

                                print("BleReceiver, 1. ble name and rssi has all configed......");
                                boolean ok1 = true;
                                boolean ok2 = true;
                                // Names and RSSIs are paired by index, so bleTestRssis must be at
                                // least as long as bleTestNames, or this throws
                                // ArrayIndexOutOfBoundsException. The loop stops at the first
                                // missing name or weak signal.
                                if (bleTestNames != null && bleTestNames.length > 0) {
                                    for (int i = 0; i < bleTestNames.length; i++) {
                                        String configBleName = bleTestNames[i];
                                        short destBleRssi = bleTestRssis[i];

                                        if (!mBleDataMap.containsKey(configBleName)) {
                                            print("BleReceiver, 22 not found --> "
                                                    + configBleName
                                                    + ",  break.");
                                            ok1 = false;
                                            failedReason = String
                                                    .format(context
                                                            .getString(R.string.ble_failed_not_found_config_device), configBleName);
                                            break;
                                        }
                                        short currentBleRssi = mBleDataMap
                                                .get(configBleName);
                                        // With a threshold of -60, a measured -72 fails (-72 <
                                        // -60) and -50 passes; equal values pass.
                                        if (currentBleRssi < destBleRssi) {
                                            print("BleReceiver, 22 " + configBleName
                                                    + "] currentBleRssi(" + currentBleRssi + ")< bleRssiDestValue(" + destBleRssi + ") break.");
                                            ok2 = false;
                                            failedReason = String
                                                    .format(context
                                                            .getString(R.string.ble_failed_rssi_error), configBleName, currentBleRssi, destBleRssi);
                                            break;
                                        }
                                    }
                                }
                                testAllBlePassed = ok1 && ok2;
                            } else {//未配置名字
                                // With no names configured, only the device count below decides
                                // the result.
                                testAllBlePassed = true;
                            }

                            // Needing 3 devices and having 2 fails here. This reason overwrites
                            // any reason set by the name checks above.
                            boolean scannedBleNumPassed = mBleDataMap
                                    .size() >= ToolsUtil.getBleTestNum();
                            if (mBleDataMap
                                    .size() < ToolsUtil.getBleTestNum()) {
                                failedReason = String.format(context.getString(R.string.ble_failed_devide_found_less), ToolsUtil.getBleTestNum());
                            }

                            print("BleReceiver, testAllBlePassed= "
                                    + testAllBlePassed + ", scannedBleNumPassed= " + scannedBleNumPassed);
                            // Both the name check and the count check must hold for a pass.
                            final boolean resultPassed = scannedBleNumPassed
                                    && testAllBlePassed;
                            setPassed(resultPassed);


                        }


                        Log.i("BlutoothTest", "BleReceiver, gcy.ispassed......" + isPassed());
                        // Every found event records a result again. A pass stores 1 and stops
                        // discovery; a failure stores 0 and hands the reason to the listener.
                        if (isPassed()) {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setTestResult(1, 20);
                                    mBluetoothAdapter.cancelDiscovery();
                                }
                            });

                        } else {
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setTestResult(0, 20);
                                    if (mOnBletoothFoundListener != null) {
                                        mOnBletoothFoundListener.onFaildReasion(failedReason);
                                    }
                                }
                            });

                        }
                    } else if (action
                            .equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                        // A scan that ends without a pass starts a new one, so scanning repeats
                        // until the test passes or the receiver is removed.
                        if (!isPassed()) {
                            print("BleReceiver, ble not passed, do discovery again....");
                            startDiscoverBluetooth();
                        }

                    } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                            && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON
                            && !isPassed()) {
                        // enable() turns the radio on later: a discovery started before failed.
                        startDiscoverBluetooth();
                    }
                }
            });

        }
    }

    /**
     * Both arrays are loaded in setReceiver; null or empty means that part is not configured.
     */
    private short[] bleTestRssis;
    private String[] bleTestNames;

    @Override
    public void setReceiver(int index) {
        // super removes any earlier receiver, and the new map discards results from an earlier
        // round.
        super.setReceiver(index);

        print("setReceiver......." + index);


        mBleDataMap = new HashMap<String, Short>();
        mReceiver = new BleReceiver();

        final IntentFilter filter = new IntentFilter();
        // 注册蓝牙监听
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // mContext must already be set through setContext, or registration throws
        // NullPointerException.
        mContext.registerReceiver(mReceiver, filter);

        this.bleTestNames = ToolsUtil.getBleNameArray();
        this.bleTestRssis = ToolsUtil.getBleRssiArray();
    }

    /**
     * Static, so one listener serves every instance; passing null stops the found and failure
     * callbacks.
     */
    public static void setOnBletoothFoundListener(OnBletoothFoundListener onBletoothFoundListener) {
        mOnBletoothFoundListener = onBletoothFoundListener;
    }

    public void startDiscoverBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, and then no scan starts.
        if (mBluetoothAdapter == null) {
            return;
        }

        // 如果当前的蓝牙适配器没有启动，那就启动它，但不让用户知道
        mBluetoothAdapter.enable();
        // Cancelling a running scan first makes startDiscovery begin a fresh one rather than join
        // the current scan.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // 开始扫描蓝牙设备
        mBluetoothAdapter.startDiscovery();

        Log.d("BlutoothTest", "bluetooth startDiscovery.......");
    }

    public void onHandleMessage(int arg) {
        print("onHandleMessage, ------> " + arg);
        // State 0 is stored before any device is found, so the item has a failing entry until a
        // found event passes. Discovery then starts.
        setTestResult(0, 20);
        startDiscoverBluetooth();
    }

    @Override
    public boolean isNeedTest(Context context) {
        // The property is checked before the system feature; both must hold for the test to run.
        boolean hasBt = ToolsUtil.checkPropBooleanValue("ro.platform.has.bluetooth");
        if (!hasBt) {
            return false;
        }
        return hasBt && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    /**
     * Callbacks always arrive on the main thread: onFoundAction with devices sorted
     * strongest-first, and onFaildReasion with the latest failure text.
     */
    public interface OnBletoothFoundListener {
        void onFoundAction(final List<Map.Entry<String, Short>> sortedBleList);

        void onFaildReasion(String failedReason);
    }
}
