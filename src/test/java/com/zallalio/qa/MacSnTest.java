/*
 * Tests the MAC and serial-number scan screens and the key burning they trigger. setUp presents a
 * temporary folder as the USB stick, with a factory-test log folder and a key folder. tearDown
 * deletes the /data path files the screens write and resets ShadowUnifyKeys, whose KEYS map the
 * tests seed and read as the device's stored keys. scan replays a barcode as one key press per
 * character plus ENTER, then advances the looper so the next scan is read on its own. tools writes
 * factory_tools.txt and reloads ToolsUtil, so burn flags and MAC or SN prefixes apply to the next
 * screen started.
 */
package com.zallalio.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.commonutilits.ToolsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MacSnTest {
    /**
     * The base names of the /data/<name>.txt path files that tearDown deletes after each test.
     */
    private static final String[] PATH_FILES = {"provisionkeypath", "widevine", "hdcpkey", "hdcpkey22",
            "attestkey", "customer", "mac", "playready_pub", "playready_priv"};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public Screens screens = new Screens();
    private File stick;

    @Before
    public void setUp() throws Exception {
        stick = folder.newFolder("stick");
        // The log folder receives one file per written MAC, and the Key folder holds the key files
        // to burn.
        new File(stick, "VideoStrong/VsFactoryTest").mkdirs();
        new File(stick, "VideoStrong/Key").mkdirs();
        ShadowUsbStorage.presentUsb(stick);
        // SNActivity hands the key paths to the key library through /data, as on the box.
        new File("/data").mkdirs();
    }

    @After
    public void tearDown() {
        for (String name : PATH_FILES) {
            new File("/data/" + name + ".txt").delete();
        }
        ShadowUnifyKeys.reset();
    }

    /** Types a scan as the scanner does: a key per character, then ENTER. */
    private static void scan(Object target, String text) {
        // Digits map to KEYCODE_0 onward and letters, lower-cased first, to KEYCODE_A onward; for
        // example 'C' becomes KEYCODE_A + 2. No other characters are mapped.
        List<Integer> codes = new ArrayList<>();
        for (char c : text.toCharArray()) {
            codes.add(Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0')
                    : KeyEvent.KEYCODE_A + (Character.toLowerCase(c) - 'a'));
        }
        codes.add(KeyEvent.KEYCODE_ENTER);
        for (int code : codes) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, code);
            // The MAC/SN check is a Dialog rather than an Activity, so both kinds of target are
            // accepted.
            if (target instanceof Activity) {
                ((Activity) target).onKeyDown(code, event);
            } else {
                ((Dialog) target).onKeyDown(code, event);
            }
        }
        // The next scan comes later than the screens' 500 ms clearing of the buffer.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * initPropConfig runs before the constructor reads the new file, so each test starts from the
     * properties it writes.
     */
    private void tools(String text) throws Exception {
        TestHelper.write(stick, "VideoStrong/factory_tools.txt", text);
        ToolsUtil.initPropConfig();
        new ToolsUtil(app, new File(stick, "VideoStrong/factory_tools.txt").getPath());
    }

    @Test
    public void macScreenWritesTheMacBurnsTheKeysAndReturnsIt() throws Exception {
        // Both Widevine and HDCP burning are turned on, but only the Widevine file is provided, so
        // the HDCP result reports the file as missing.
        tools("ro.vendor.keyburn.widevine=true\nro.vendor.keyburn.hdcp=true\n");
        String device = android.os.Build.DEVICE;
        TestHelper.write(stick, "VideoStrong/Key/" + device + "_Widevine.bin", "widevine for AABBCC112233");
        TestMainActivity main = screens.start(TestMainActivity.class, new Intent());
        ListView list = main.findViewById(R.id.test_list);
        // The row just past the regular test items opens the MAC screen, and its intent carries
        // that row as index.
        int row = TestList.getCount();
        list.performItemClick(null, row, row);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(row, opened.getIntExtra("index", -1));

        SNActivity sn = screens.start(SNActivity.class, opened);
        scan(sn, "AABBCC112233");
        assertEquals(sn.getString(R.string.str_mac_write_success), text(sn, R.id.mac_brun_note));
        // The scanned MAC is stored with colons added.
        assertEquals("AA:BB:CC:11:22:33", ShadowUnifyKeys.KEYS.get("mac"));
        // The screen hands the key's path on the stick to the key library through
        // /data/widevine.txt.
        assertEquals(stick + "/VideoStrong/Key/" + device + "_Widevine.bin",
                Files.readString(new File("/data/widevine.txt").toPath()));
        assertEquals("烧录成功", text(sn, R.id.txv_wdburn_result));
        assertEquals("失败，Hdcpkey.bin文件不存在", text(sn, R.id.txv_hdcpburn_result));
        File[] log = new File(stick, "VideoStrong/VsFactoryTest").listFiles();
        assertEquals(1, log.length);
        assertTrue(Files.readString(log[0].toPath()).contains("--AABBCC112233--"));
        // The screen returns result code 1, not RESULT_OK, with the MAC as mac_str.
        assertEquals(1, shadowOf(sn).getResultCode());
        Intent result = shadowOf(sn).getResultIntent();
        assertEquals("AABBCC112233", result.getStringExtra("mac_str"));

        // Feeding the result back shows "PASS" plus the MAC in that row. The last row then starts
        // an activity with the stored MAC as its mac extra.
        shadowOf(main).receiveResult(opened, 1, result);
        TextView state = list.getAdapter().getView(row, null, list).findViewById(android.R.id.text2);
        assertEquals("PASS AABBCC112233", state.getText().toString());
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
        assertEquals("AABBCC112233", shadowOf(main).getNextStartedActivity().getStringExtra("mac"));
    }

    @Test
    public void macScanRules() throws Exception {
        // With the prefix-change property on and prefix D076, the scans run in order: a non-hex G
        // fails, a wrong prefix is refused, and a valid scan is written.
        tools("MacPrefix=D076\n");
        ShadowSystemProperties.override("persist.change.macprefix", "true");
        SNActivity sn = screens.start(SNActivity.class, new Intent());
        scan(sn, "D0761234ABCG");
        assertEquals(sn.getString(R.string.str_mac_write_failed), text(sn, R.id.mac_brun_note));
        scan(sn, "AABBCC112233");
        assertEquals(sn.getString(R.string.str_mac_write_prefix_error), text(sn, R.id.mac_brun_note));
        scan(sn, "D0761234ABCD");
        // The MAC scanned as D0... is stored with C0 as its first octet.
        assertEquals("C0:76:12:34:AB:CD", ShadowUnifyKeys.KEYS.get("mac"));
    }

    @Test
    public void aStoredMacMatchesOrIsReplacedOnlyAfterASecondScan() throws Exception {
        // With a MAC already stored, a matching scan only reports a match. A different scan is
        // reported as not matching and leaves the stored MAC, and only repeating that same scan
        // replaces it.
        ShadowUnifyKeys.KEYS.put("mac", "AA:BB:CC:11:22:33");
        SNActivity sn = screens.start(SNActivity.class, new Intent());
        scan(sn, "AABBCC112233");
        assertEquals(sn.getString(R.string.str_mac_match), text(sn, R.id.mac_brun_note));
        scan(sn, "AABBCC445566");
        assertEquals(sn.getString(R.string.str_mac_notmatch), text(sn, R.id.mac_brun_note));
        assertEquals("AA:BB:CC:11:22:33", ShadowUnifyKeys.KEYS.get("mac"));
        scan(sn, "AABBCC445566");
        assertEquals("AA:BB:CC:44:55:66", ShadowUnifyKeys.KEYS.get("mac"));
    }

    @Test
    public void stKeyForTheScannedMacComesFromTheStick() throws Exception {
        tools("ro.vendor.keyburn.st=true\n");
        // A file holding just "12" has no entry for the scanned MAC, so the ST burn reports a
        // mismatch.
        TestHelper.write(stick, "VideoStrong/Key/st_T10", "12");
        SNActivity shortFile = screens.start(SNActivity.class, new Intent());
        scan(shortFile, "AABBCC445566");
        assertEquals("烧录失败，mac不匹配", text(shortFile, R.id.txv_st_result));
        // The keys are reset so the second screen starts with no stored MAC.
        ShadowUnifyKeys.reset();
        String st = "0123456789abcdef0123456789abcdef";
        // A six-character header, then two entries of a 12-character MAC and a 32-character key;
        // the scanned MAC picks the second entry, and its upper-case key is stored as usid.
        TestHelper.write(stick, "VideoStrong/Key/st_T10", "000002" + "AABBCC112233" + st + "AABBCC445566" + st.toUpperCase());
        SNActivity sn = screens.start(SNActivity.class, new Intent());
        scan(sn, "AABBCC445566");
        assertEquals(st.toUpperCase(), ShadowUnifyKeys.KEYS.get("usid"));
        assertEquals("烧录成功", text(sn, R.id.txv_st_result));
    }

    /**
     * Sets the hardware-check property the screen needs to stay open, and passes row 3 and the
     * wanted SN length.
     */
    private SerialNumberScanActivity startSn(String length) {
        ShadowSystemProperties.override("ro.vshwcheck", "true");
        return screens.start(SerialNumberScanActivity.class, new Intent().putExtra("index", 3).putExtra("snlength", length));
    }

    @Test
    public void snScreenChecksLengthPrefixAndCaseThenWritesAndReturnsTheSn() throws Exception {
        tools("SnPrefix=VS\nSnToLowerCase=yes\n");
        // Without the box's hardware check the screen closes at once.
        assertTrue(screens.start(SerialNumberScanActivity.class, new Intent()).isFinishing());
        // With length 8 and prefix VS, the scans run in order: VS12 is too short and AB123456 has
        // the wrong prefix. The first valid scan is only reported as not matching, and the second
        // one is written in lower case as SnToLowerCase asks.
        SerialNumberScanActivity sn = startSn("8");
        scan(sn, "VS12");
        assertEquals(sn.getString(R.string.str_sn_write_length_error), text(sn, R.id.mac_brun_note));
        scan(sn, "AB123456");
        assertEquals(sn.getString(R.string.str_sn_write_prefix_error), text(sn, R.id.mac_brun_note));
        scan(sn, "VS123456");
        assertEquals(sn.getString(R.string.str_sn_notmatch), text(sn, R.id.mac_brun_note));
        scan(sn, "VS123456");
        assertEquals(sn.getString(R.string.str_serial_number_write_success), text(sn, R.id.mac_brun_note));
        assertEquals("vs123456", ShadowUnifyKeys.KEYS.get("usid"));
        // The result code is 1, and the intent carries the written SN and the row index passed in.
        assertEquals(1, shadowOf(sn).getResultCode());
        assertEquals("vs123456", shadowOf(sn).getResultIntent().getStringExtra("SNNumber"));
        assertEquals(3, shadowOf(sn).getResultIntent().getIntExtra("curindex", -1));
    }

    @Test
    public void macWriteScreenSubmitsAtTheTwelfthCharacterAndRejectsMulticast() throws Exception {
        // This screen takes typed characters without ENTER and acts on each group of 12.
        ObbMountActivity obb = screens.start(ObbMountActivity.class, new Intent().putExtra("index", 7));
        // A multicast MAC, then one whose second character is no hex digit: both refused.
        for (char c : "A1BBCC112233AZBBCC112233".toCharArray()) {
            // Only upper-case letters and digits appear here, so no lower-casing is needed before
            // mapping to key codes.
            int code = Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0') : KeyEvent.KEYCODE_A + (c - 'A');
            obb.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Neither of the first two groups was written, and no result was set, so the result code
        // is RESULT_CANCELED.
        assertEquals(null, ShadowUnifyKeys.KEYS.get("mac"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(obb).getResultCode());
        for (char c : "A0BBCC112233".toCharArray()) {
            int code = Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0') : KeyEvent.KEYCODE_A + (c - 'A');
            obb.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A0 has its lowest bit clear, so the MAC is accepted; it is stored with colons and
        // returned with row 7 as curindex.
        assertEquals("A0:BB:CC:11:22:33", ShadowUnifyKeys.KEYS.get("mac"));
        assertEquals("A0BBCC112233", shadowOf(obb).getResultIntent().getStringExtra("mac_str"));
        assertEquals(7, shadowOf(obb).getResultIntent().getIntExtra("curindex", -1));
        File[] log = new File(stick, "VideoStrong/VsFactoryTest").listFiles();
        assertTrue(log.length == 1 && Files.readString(log[0].toPath()).contains("--A0BBCC112233--"));
    }

    @Test
    public void macSnCheckComparesTheScansWithTheStoredOnes() throws Exception {
        ShadowUnifyKeys.KEYS.put("mac", "AA:BB:CC:11:22:33");
        ShadowUnifyKeys.KEYS.put("usid", "SN12345678");
        // The SN length of 10 matches the stored serial "SN12345678".
        ShadowSystemProperties.override("ro.vendor.platform.snlength", "10");
        TestMainActivity main = screens.start(TestMainActivity.class, new Intent());
        ListView list = main.findViewById(R.id.test_list);
        // Two rows past the regular test items opens the MAC/SN check dialog.
        int row = TestList.getCount() + 2;
        list.performItemClick(null, row, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView tip = dialog.findViewById(R.id.tv_tip_mac_sn);
        // A MAC differing in its last digit is rejected first; the matching scan is then accepted.
        scan(dialog, "AABBCC112234");
        assertEquals("扫描的MAC错误", tip.getText().toString());
        scan(dialog, "AABBCC112233");
        assertEquals("扫描的MAC正确", tip.getText().toString());
        // After the correct MAC, the dialog shows the stored serial as its message before the SN
        // scans are checked.
        assertTrue(TestHelper.waitFor(() -> "SN12345678".equals(
                ((TextView) dialog.findViewById(R.id.tv_mac_sn_message)).getText().toString())));
        scan(dialog, "SN12345679");
        assertEquals("扫描的SN错误", tip.getText().toString());
        scan(dialog, "SN12345678");
        assertEquals("扫描的SN正确", tip.getText().toString());
        // The check reports its results inside the dialog and leaves the main screen open.
        assertFalse(main.isFinishing());
    }
}
