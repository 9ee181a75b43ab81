/*
 * Tests the Wi-Fi and Bluetooth factory items against Robolectric's Wi-Fi and Bluetooth shadows.
 * Wi-Fi scans are seeded on a screen's WifiManager before it starts. Bluetooth settings come from
 * ro.platform.ble.* properties, and devices are reported by ACTION_FOUND broadcasts. BlutoothTest
 * keeps static sortedBleList and failedReason, so tearDown clears them after each test, and
 * bluetoothFailureReasons calls it between cases. Results are read from the main list's rows, or
 * for RssiActivity as an activity result handed back to the main screen.
 */
package com.zallalio.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.qa.items.BlutoothTest;
import com.zallalio.qa.items.WifiTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiBluetoothTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public Screens screens = new Screens();

    @After
    public void tearDown() {
        // Without clearing BlutoothTest's static fields, a device list or failure reason from one
        // test or case would carry into the next.
        screens.closeAll();
        BlutoothTest.sortedBleList = null;
        BlutoothTest.failedReason = null;
    }

    /** Starts a screen whose Wi-Fi scans find the given access points. */
    private <T extends android.app.Activity> T start(Class<T> cls, Intent intent, ScanResult... scan) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        // The shadow is set on the controller's own activity before the screen starts, and the
        // results are copied into a mutable list.
        shadowOf((WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>(List.of(scan)));
        return screens.start(controller);
    }

    private static ScanResult ap(String ssid, int level) {
        // Every access point shares one BSSID and one frequency; only SSID and level differ.
        return ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", level, 2412);
    }


    private static int position(Class<?> item) {
        for (int i = 0; i < TestList.getCount(); i++) {
            // Matches with isInstance, so subclasses of the given item class also match.
            if (item.isInstance(TestList.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private static void click(TestMainActivity main, int position) {
        ListView list = main.findViewById(R.id.test_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void with5GhzBothTestApsMustBeInRange() {
        WifiTest wifi = (WifiTest) TestList.get(position(WifiTest.class));
        wifi.setContext(app);
        WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With 5 GHz supported, the 2.4G AP alone is not strong enough and both APs at -60 and -46
        // are needed. After ro.wifi.rssimax is set to -50, the same pair fails, so the limit is
        // read on each call.
        shadowOf(manager).setIs5GHzBandSupported(true);
        shadowOf(manager).setScanResults(List.of(ap("VSWIFI_TEST2.4G", -60)));
        assertFalse(wifi.isWifiStrong());
        shadowOf(manager).setScanResults(List.of(ap("VSWIFI_TEST2.4G", -60), ap("VSWIFI_TEST5G", -46)));
        assertTrue(wifi.isWifiStrong());
        ShadowSystemProperties.override("ro.wifi.rssimax", "-50");
        assertFalse(wifi.isWifiStrong());
    }

    @Test
    public void wifiItemOpensTheRssiScreenWhoseResultTheRowRecords() throws Exception {
        // RefushService's binder is registered for bindService so the screens that bind it get a
        // real instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RefushService.class),
                Robolectric.buildService(RefushService.class).create().get().onBind(new Intent()));
        TestMainActivity main = start(TestMainActivity.class, new Intent());
        int position = position(WifiTest.class);
        click(main, position);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RssiActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent must target RssiActivity and carry the clicked row's index as
        // "index".
        assertEquals(position, opened.getIntExtra("index", -1));

        // Three scanned APs must give two list rows with the test AP first, and the screen sets
        // result 1 as soon as it has judged.
        RssiActivity rssi = start(RssiActivity.class, opened, ap("Other", -40), ap("VSWIFI_TEST2.4G", -60), ap("", -50));
        ListView list = rssi.findViewById(R.id.listView1);
        assertTrue(TestHelper.waitFor(() -> list.getAdapter() != null));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("VSWIFI_TEST2.4G", ((ScanResult) list.getAdapter().getItem(0)).SSID);
        assertEquals(1, shadowOf(rssi).getResultCode());
        rssi.finish();
        // Robolectric does not deliver results itself, so the RSSI screen's code and data are
        // handed to the main screen, which marks the row PASS.
        shadowOf(main).receiveResult(opened, shadowOf(rssi).getResultCode(), shadowOf(rssi).getResultIntent());
        assertEquals("PASS", MainScreenTest.row(main, "WifiTest"));
    }

    @Test
    public void rssiScreenJudgesByTheConfiguredBandAndRefreshesAgainAfterAStop() throws Exception {
        // With a minimum of -80, the 2.4G AP at -75 is within range and the screen sets result 1.
        ShadowSystemProperties.override("ro.wifi.rssimin", "-80");
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RefushService.class),
                Robolectric.buildService(RefushService.class).create().get().onBind(new Intent()));
        ActivityController<RssiActivity> controller = Robolectric.buildActivity(RssiActivity.class, new Intent());
        WifiManager wifi = (WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<>(List.of(ap("VSWIFI_TEST2.4G", -75))));
        RssiActivity rssi = screens.start(controller);
        ListView list = rssi.findViewById(R.id.listView1);
        assertTrue(TestHelper.waitFor(() -> list.getAdapter() != null));
        assertEquals(1, shadowOf(rssi).getResultCode());

        // After stop and restart, the screen must scan again: the new results add "Other" and the
        // list grows to two rows.
        controller.pause().stop();
        shadowOf(wifi).setScanResults(new ArrayList<>(List.of(ap("VSWIFI_TEST2.4G", -75), ap("Other", -40))));
        controller.restart().start().resume();
        assertTrue(TestHelper.waitFor(() -> list.getAdapter().getCount() == 2));
        // A row handed back for reuse shows its own result.
        View first = list.getAdapter().getView(0, null, list);
        // Passing row 0 as the reused view checks that row 1's SSID is bound over it.
        View second = list.getAdapter().getView(1, first, list);
        assertEquals("Other", ((TextView) second.findViewById(R.id.ssid_id)).getText().toString());
    }

    @Test
    public void refushHandsBackTheLastScanUpToTheRepeatCountBeforeScanningAgain() {
        // With a repeat count of 2, five calls give 1,1,1,2,2 scans: the first call scans, the
        // next two hand back the last scan, the fourth scans again and the fifth reuses it.
        ShadowSystemProperties.override("persist.sys.wifi.scan.count", "2");
        RefushService service = Robolectric.buildService(RefushService.class).create().get();
        service.onBind(new Intent());
        WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(manager).setScanResults(new ArrayList<>(List.of(ap("VSWIFI_TEST5G", -50))));
        int[] scans = {0};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each scan-results broadcast is counted as one scan.
                scans[0]++;
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            service.refush(manager);
            // Idling delivers the broadcast before the count is taken.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            counts.add(scans[0]);
        }
        assertEquals(List.of(1, 1, 1, 2, 2), counts);
    }

    @Test
    public void hotspotOverviewShowsTheEightTestSsids() throws Exception {
        // One of the test SSIDs is in range, plus "Other". The count text must read 2, the list
        // must have eight rows, row 6 must show -55 and a row with no scan must show "-".
        TestWIFIDialogActivity overview = start(TestWIFIDialogActivity.class, new Intent(),
                ap("VSWIFI_TEST5G_02", -55), ap("Other", -70));
        TextView count = overview.findViewById(R.id.count);
        assertTrue(TestHelper.waitFor(() -> count.getText().length() > 0));
        assertEquals("热点统计: 2", count.getText().toString());
        ListView list = overview.findViewById(R.id.listview);
        assertEquals(8, list.getAdapter().getCount());
        TextView value = list.getAdapter().getView(6, null, list).findViewById(R.id.tv_value);
        assertEquals("-55", value.getText().toString());
        value = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_value);
        assertEquals("-", value.getText().toString());
    }

    private TestMainActivity startWithBluetooth(String names, String rssis, String num) {
        ShadowSystemProperties.override("ro.platform.ble.names", names);
        ShadowSystemProperties.override("ro.platform.ble.rssis", rssis);
        ShadowSystemProperties.override("ro.platform.ble.num", num);
        // The properties and the Bluetooth feature are set before TestList.updateItems, so the
        // Bluetooth item is built with them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        TestList.updateItems(app);
        return start(TestMainActivity.class, new Intent());
    }

    private void found(String name, int rssi) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
                String.format("00:11:22:33:44:%02X", name.length()));
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
    }

    private String bluetoothFailure(String names, String rssis, String num, String name, int rssi) throws Exception {
        TestMainActivity main = startWithBluetooth(names, rssis, num);
        assertTrue(TestHelper.waitFor(() -> "FAIL".equals(MainScreenTest.row(main, "BlutoothTest"))));
        // The reason is cleared after the first FAIL so that the non-null value waited for comes
        // from the newly found device.
        BlutoothTest.failedReason = null;
        found(name, rssi);
        assertTrue(TestHelper.waitFor(() -> BlutoothTest.failedReason != null));
        assertEquals("FAIL", MainScreenTest.row(main, "BlutoothTest"));
        return BlutoothTest.failedReason;
    }

    @Test
    public void bluetoothPassesWhenTheConfiguredDeviceIsFoundStrongEnough() throws Exception {
        TestMainActivity main = startWithBluetooth("Remote", "-60", "1");
        assertTrue(TestHelper.waitFor(() -> "FAIL".equals(MainScreenTest.row(main, "BlutoothTest"))));
        // -55 is above the configured -60, so the row turns PASS.
        found("Remote", -55);
        assertTrue(TestHelper.waitFor(() -> "PASS".equals(MainScreenTest.row(main, "BlutoothTest"))));
    }

    @Test
    public void bluetoothFailureReasons() throws Exception {
        // Three cases: only Speaker is found while Remote is configured; Remote is found at -70
        // below its minimum of -60; two devices are required but one is found.
        assertEquals("未发现配置的蓝牙设备: Remote", bluetoothFailure("Remote", "", "1", "Speaker", -40));
        tearDown();
        assertEquals("Remote 信号强度不足: 当前 -70, 最小 -60", bluetoothFailure("Remote", "-60", "1", "Remote", -70));
        tearDown();
        assertEquals("发现的蓝牙设备少于 2 个", bluetoothFailure("", "", "2", "Remote", -40));
    }

    @Test
    public void bluetoothItemShowsTheFoundDevices() throws Exception {
        TestMainActivity main = startWithBluetooth("Remote", "-60", "1");
        // Clicking the row opens a dialog that lists found devices as broadcasts arrive.
        click(main, position(BlutoothTest.class));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        found("Speaker", -40);
        found("Remote", -70);
        ListView list = dialog.findViewById(R.id.lv_ble);
        assertTrue(TestHelper.waitFor(() -> list.getAdapter().getCount() == 2));
        TextView first = list.getAdapter().getView(0, null, list).findViewById(R.id.tv_ble_name);
        // The configured device comes first with its range, although it was found second.
        assertEquals("Remote(0 ~ -60)", first.getText().toString());
        TextView reason = dialog.findViewById(R.id.tv_ble_reason);
        assertEquals("Remote 信号强度不足: 当前 -70, 最小 -60", reason.getText().toString());
        boolean[] changed = {false};
        ((ScanBleListAdapter) list.getAdapter()).registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        ((ScanBleListAdapter) list.getAdapter()).setData(new ArrayList<>());
        assertTrue(changed[0]);
    }
}
