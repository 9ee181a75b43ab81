/*
 * Robolectric tests check which test items the app lists and what each list row shows. Each test
 * starts TestMainActivity through the Screens rule, which closes it afterwards and resets the
 * shared USB volumes and tools settings that the app keeps in statics. The temporary folder stands
 * for USB stick contents. itemNames reads the static TestList, so the items depend on the system
 * properties and on any tools file present when the list is chosen. Row state changes after the
 * screen starts, so tests poll row through TestHelper.waitFor.
 */
package com.zallalio.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.items.BaseTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public Screens screens = new Screens();

    static List<String> itemNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < TestList.getCount(); i++) {
            names.add(TestList.get(i).getClass().getSimpleName());
        }
        return names;
    }

    private TestMainActivity start(ScanResult... scan) {
        ActivityController<TestMainActivity> controller = Robolectric.buildActivity(TestMainActivity.class);
        WifiManager wifi = (WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE);
        // Scan results go on the built controller before Screens.setup runs its lifecycle, so they
        // are in place when the activity first runs.
        shadowOf(wifi).setScanResults(List.of(scan));
        return screens.start(controller);
    }

    /** The state text of the row whose item has the given class name. */
    static String row(TestMainActivity activity, String item) {
        ListView list = activity.findViewById(R.id.test_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            BaseTest test = (BaseTest) list.getAdapter().getItem(i);
            if (test.getClass().getSimpleName().equals(item)) {
                // A null convertView makes the adapter build a fresh row, so the text read is the
                // current state rather than a recycled view's.
                TextView state = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text2);
                return state.getText().toString();
            }
        }
        // Null when no item has that class name, which makes any equality wait keep polling until
        // it times out.
        return null;
    }

    @Test
    public void appStartsWithTheItemsItsPropertiesAskFor() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TestApp);
        assertEquals(List.of("WifiTest", "WiredNetworkTest", "WirelessNetwork", "USBFlashTest",
                "VersionInfoTest"), itemNames());

        // Overrides change nothing until updateItems chooses the items again: Wi-Fi off drops
        // WifiTest and WirelessNetwork, while the TF card and LED properties add
        // ExternalSDCardTest and LedTest.
        ShadowSystemProperties.override("ro.platform.has.tfcard", "true");
        ShadowSystemProperties.override("ro.vendor.wifi.test", "false");
        ShadowSystemProperties.override("persist.sys.led.test", "true");
        TestList.updateItems(RuntimeEnvironment.getApplication());
        assertEquals(List.of("WiredNetworkTest", "USBFlashTest", "ExternalSDCardTest", "LedTest",
                "VersionInfoTest"), itemNames());
    }

    @Test
    public void wifiResultShowsInItsRow() throws Exception {
        TestMainActivity activity = start(
                ShadowScanResult.newInstance("VSWIFI_TEST2.4G", "00:11:22:33:44:55", "", -60, 2412));
        assertEquals(activity.getString(R.string.str_state_not_run), row(activity, "WifiTest"));
        assertTrue(TestHelper.waitFor(() -> "PASS".equals(row(activity, "WifiTest"))));
    }

    @Test
    public void wifiAtTheBoundFailsInItsRow() throws Exception {
        // Same network as the passing case, but at level -70 the row ends in FAIL where -60 gave
        // PASS.
        TestMainActivity activity = start(
                ShadowScanResult.newInstance("VSWIFI_TEST2.4G", "00:11:22:33:44:55", "", -70, 2412));
        assertTrue(TestHelper.waitFor(() -> "FAIL".equals(row(activity, "WifiTest"))));
    }

    @Test
    public void toolsFileOnTheKeyStickChangesTheItems() throws Exception {
        // The stick's tools file turns on the TF card, drops VersionInfoTest through the version
        // flag, and adds ShellCommandTest through USE_COMMAND.
        TestHelper.write(folder.getRoot(), "VideoStrong/factory_tools.txt",
                "ro.platform.has.tfcard=true\nro.platform.has.version=FALSE\nUSE_COMMAND=true\n");
        ShadowUsbStorage.presentUsb(folder.getRoot());
        start();
        assertTrue(ToolsUtil.checkPropBooleanValue("ro.platform.has.tfcard"));
        assertEquals(List.of("WifiTest", "WiredNetworkTest", "WirelessNetwork", "USBFlashTest",
                "ExternalSDCardTest", "ShellCommandTest"), itemNames());
    }

    @Test
    public void usbRowShowsTheStickCount() throws Exception {
        // Two sticks presented before start give a USB row text of "2".
        ShadowUsbStorage.presentUsb(folder.newFolder("a"));
        ShadowUsbStorage.presentUsb(folder.newFolder("b"));
        TestMainActivity activity = start();
        assertTrue(TestHelper.waitFor(() -> "2".equals(row(activity, "USBFlashTest"))));
    }
}
