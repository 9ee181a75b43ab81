/*
 * Tests the version screen's barcode check and the server result dialog. The barcode tests fix the
 * model, the build incremental and the storage size, then type scans key by key. A matching scan
 * finishes the screen with result 1 and saves the scan; a mismatch shows the first failing field.
 * The server tests write a records file and run FactoryServer through TestServer on loopback. They
 * point the stick's vs_serverconfig.txt at it and read the badge and rows the dialog shows for a
 * MAC and a step.
 */
package com.zallalio.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VersionServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public Screens screens = new Screens();

    /**
     * The barcode must match "BOX123" from the model and "230415" from the incremental's date. The
     * total of 32,000,000,000 bytes is shown as "32.00 GB" and matched as "32". The stats are set
     * on the controller's activity before it is started.
     */
    private VersionInfoActivity startVersion() throws Exception {
        ShadowSystemProperties.override("ro.product.model", "BOX123");
        ShadowSystemProperties.override("ro.build.version.incremental", "eng.20230415.101010");
        ShadowUsbStorage.present(folder.newFolder("data"), VolumeInfo.TYPE_PRIVATE, 0, null);
        ActivityController<VersionInfoActivity> controller = Robolectric.buildActivity(VersionInfoActivity.class,
                new Intent().putExtra("vercheck", "1"));
        shadowOf(controller.get().getSystemService(StorageStatsManager.class)).setStorageDeviceFreeAndTotalBytes(
                StorageManager.UUID_DEFAULT, 1_000_000_000L, 32_000_000_000L);
        return screens.start(controller);
    }

    /** The box's DDR size as the barcode writes it: the shown integer part, two digits. */
    private static String ddr(Activity version) {
        String shown = ((TextView) version.findViewById(R.id.ddrsize)).getText().toString();
        String digits = shown.substring(0, shown.indexOf('.'));
        // A shown "2.xx" gives "02"; "16.xx" stays "16".
        return digits.length() == 1 ? "0" + digits : digits;
    }

    /** Types a scan as a barcode scanner does, a key per character, then ENTER. */
    static void scan(Activity activity, String text) {
        for (char c : text.toCharArray()) {
            int code;
            // Shift goes down before upper-case letters and '_'.
            if (Character.isUpperCase(c) || c == '_') {
                activity.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
            }
            if (Character.isDigit(c)) {
                // Digits and letters map onto consecutive key codes from KEYCODE_0 and KEYCODE_A,
                // so 'B' gives KEYCODE_A + 1; any other character is sent as MINUS.
                code = KeyEvent.KEYCODE_0 + (c - '0');
            } else if (Character.isLetter(c)) {
                code = KeyEvent.KEYCODE_A + (Character.toLowerCase(c) - 'a');
            } else {
                code = KeyEvent.KEYCODE_MINUS;
            }
            activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        // ENTER ends the scan and makes the screen check it.
        activity.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static String check(Activity version) {
        return ((TextView) version.findViewById(R.id.bt_check)).getText().toString();
    }

    @Test
    public void versionItemOpensTheBarcodeCheckWhosePassTheRowRecords() throws Exception {
        TestMainActivity main = screens.start(TestMainActivity.class, new Intent());
        int position = MainScreenTest.itemNames().indexOf("VersionInfoTest");
        ListView list = main.findViewById(R.id.test_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The clicked row must start the version screen for a result with vercheck "1"; the test
        // then starts that screen itself through startVersion.
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("1", opened.getStringExtra("vercheck"));

        VersionInfoActivity version = startVersion();
        assertEquals("32.00 GB", ((TextView) version.findViewById(R.id.internal_size)).getText().toString());
        // The full code is 16 characters: model 6, date 6, DDR 2, flash 2.
        scan(version, "BOX123230415" + ddr(version) + "32");
        // An empty check text, a finishing screen and result code 1 together mark a match, and the
        // scan is stored under key_hardware_info.
        assertEquals("", check(version));
        assertTrue(version.isFinishing());
        assertEquals(1, shadowOf(version).getResultCode());
        assertEquals("BOX123230415" + ddr(version) + "32", PreferenceUtils.getString(app, "key_hardware_info", ""));
        // Handing result 1 back to the main screen for the opened intent turns the row PASS.
        shadowOf(main).receiveResult(opened, 1, null);
        assertEquals("PASS", MainScreenTest.row(main, "VersionInfoTest"));
    }

    @Test
    public void barcodeMismatchesShowTheFirstFailure() throws Exception {
        VersionInfoActivity version = startVersion();
        String ddr = ddr(version);
        // Each scan breaks one field, in order: length (11 characters instead of 16), model, build
        // date, DDR and flash. Each must show its own message, and the screen stays open.
        scan(version, "BOX12323041");
        assertEquals("条形码长度有误！", check(version));
        scan(version, "BOX124230415" + ddr + "32");
        assertEquals("当前型号不匹配", check(version));
        scan(version, "BOX123230416" + ddr + "32");
        assertEquals("编译时间不对应", check(version));
        // Any two digits other than the real DDR: 99, or 98 when the real value is 99.
        scan(version, "BOX123230415" + (ddr.equals("99") ? "98" : "99") + "32");
        assertEquals("DDR大小不正确", check(version));
        scan(version, "BOX123230415" + ddr + "64");
        assertEquals("FLASH容量不对", check(version));
        assertTrue(!version.isFinishing());
    }

    private ServerResultDialogActivity check(String records, String mac, int step) throws Exception {
        File data = TestHelper.write(folder.getRoot(), "records.txt", records);
        // The server lives only inside this try block, so the dialog must finish fetching before
        // it closes. That is why the wait for rows or result text plus a server state happens
        // here.
        try (TestServer server = new TestServer("FactoryServer.java", data.getPath())) {
            TestHelper.write(folder.getRoot(), "VideoStrong/VsFactoryTest/vs_serverconfig.txt",
                    "# factory LAN\nip = 127.0.0.1\nport=" + server.port + "\n");
            ShadowUsbStorage.presentUsb(folder.getRoot());
            ServerResultDialogActivity result = screens.start(ServerResultDialogActivity.class,
                    new Intent().putExtra("mac", mac).putExtra("step", step));
            TextView text = result.findViewById(R.id.tv_result);
            TextView serverState = result.findViewById(R.id.tv_server);
            ListView list = result.findViewById(R.id.lisview);
            assertTrue(TestHelper.waitFor(() -> (list.getAdapter() != null || text.getText().length() > 0)
                    && serverState.getText().length() > 0));
            assertEquals("服务器状态：已连接", serverState.getText().toString());
            return result;
        }
    }

    private static String badge(Activity result) {
        return ((TextView) result.findViewById(R.id.tv_ok_ng)).getText().toString();
    }

    private static List<String> rows(Activity result) {
        ListView list = result.findViewById(R.id.lisview);
        List<String> rows = new ArrayList<>();
        // No adapter gives an empty list, and each row's text is read from a fresh view.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    @Test
    public void serverCheckListsTheRecordWithItsBadge() throws Exception {
        // Only the record whose MAC matches is shown. At step 3, step3Res and resetRes true give
        // OK, and the false checkMac field is left out of the rows.
        ServerResultDialogActivity result = check(
                "{\"mac\":\"AA:BB:CC:11:22:33\",\"sn\":\"SN1\",\"step3Res\":true,\"resetRes\":true,\"checkMac\":false}\n"
                        + "{\"mac\":\"AA:BB:CC:44:55:66\",\"step3Res\":false}\n",
                "AA:BB:CC:11:22:33", 3);
        assertEquals("OK", badge(result));
        assertTrue(rows(result).contains("sn: SN1"));
        assertTrue(rows(result).contains("resetRes: true"));
        assertTrue(!rows(result).toString().contains("checkMac"));
    }

    @Test
    public void serverVerdictRules() throws Exception {
        // M3 fails step 3, so NG. M4 at step 4 has step4Res false, so NG, and its true checkMac is
        // listed. M4 at step 3 is OK, so step4Res does not count at step 3.
        String records = "{\"mac\":\"M3\",\"step3Res\":false,\"resetRes\":true}\n"
                + "{\"mac\":\"M4\",\"step3Res\":true,\"resetRes\":true,\"step4Res\":false,\"checkMac\":true}\n";
        assertEquals("NG", badge(check(records, "M3", 3)));
        ServerResultDialogActivity step4 = check(records, "M4", 4);
        assertEquals("NG", badge(step4));
        assertTrue(rows(step4).contains("checkMac: true"));
        assertEquals("OK", badge(check(records, "M4", 3)));
    }

    @Test
    public void noRecordAndServerDown() throws Exception {
        // No record carries M9, so the result text says none was found and the badge is NG.
        ServerResultDialogActivity none = check("{\"mac\":\"M1\",\"step3Res\":true}\n", "M9", 3);
        assertEquals("未查询到相关记录", ((TextView) none.findViewById(R.id.tv_result)).getText().toString());
        assertEquals("NG", badge(none));

        // The second config points at port 1 on loopback with no server started. The fetch must
        // fail with a text starting with the failure prefix, and the badge is NG; this intent
        // carries no step.
        TestHelper.write(folder.getRoot(), "VideoStrong/VsFactoryTest/vs_serverconfig.txt", "ip=127.0.0.1\nport=1\n");
        ShadowUsbStorage.presentUsb(folder.getRoot());
        ServerResultDialogActivity down = screens.start(ServerResultDialogActivity.class, new Intent().putExtra("mac", "M1"));
        TextView text = down.findViewById(R.id.tv_result);
        assertTrue(TestHelper.waitFor(() -> text.getText().toString().startsWith("数据获取失败(")));
        assertEquals("NG", badge(down));
    }
}
