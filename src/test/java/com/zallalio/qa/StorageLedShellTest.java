/*
 * Robolectric tests that drive the factory-test main list and its USB, SD card, LED,
 * video-burning, shell-command and launcher-config items through the app's own code. Each test
 * sets system properties, presents storage volumes or key-stick files under a temporary folder,
 * and starts the main screen. It then polls the main looper with TestHelper.waitFor until the
 * item's row or dialog shows the expected text. Properties must be overridden before startMain so
 * the list refresh sees them, and a media-mounted broadcast makes the app look at volumes
 * presented after start.
 */
package com.zallalio.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ILedpwmService;
import android.os.ParcelFileDescriptor;
import android.os.storage.DiskInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.items.AtvLauncherConfigTest;
import com.zallalio.qa.items.LedTest;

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
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StorageLedShellTest {
    /**
     * A fresh directory per test that JUnit deletes afterwards; tests use it as the root of
     * presented volumes and of the key stick's files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts the activities under test; closeAll is called on it where a screen must be started a
     * second time.
     */
    @Rule
    public Screens screens = new Screens();

    /**
     * Each named property is set to "true" before TestList.updateItems, so items those properties
     * enable are in the list when the main screen is created; with no arguments only the refresh
     * and start happen.
     */
    private TestMainActivity startMain(String... props) {
        for (String prop : props) {
            ShadowSystemProperties.override(prop, "true");
        }
        TestList.updateItems(app);
        return screens.start(TestMainActivity.class, new Intent());
    }

    /**
     * Matches by the item's simple class name and returns -1 when no item matches.
     */
    private static int position(String item) {
        for (int i = 0; i < TestList.getCount(); i++) {
            if (TestList.get(i).getClass().getSimpleName().equals(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a fresh row view from the adapter and clicks it, so the activity's item-click
     * listener runs as for a user; the position is also passed as the row id.
     */
    private static void click(TestMainActivity main, int position) {
        ListView list = main.findViewById(R.id.test_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The Uri names the directory itself, and the tests send it after changing the presented
     * volumes so the app looks at them again.
     */
    private void mediaBroadcast(String action, File dir) {
        app.sendBroadcast(new Intent(action, Uri.fromFile(dir)));
    }

    @Test
    public void usbCountsUsbVolumesWithAUuidAndRecountsOnMount() throws Exception {
        ShadowUsbStorage.presentUsb(folder.newFolder("usb1"));
        // usb2 is a USB disk with a null uuid and sd is an SD disk, so neither should count; after
        // usb3 appears the row must read "2", which leaves usb1 and usb3.
        ShadowUsbStorage.present(folder.newFolder("usb2"), DiskInfo.FLAG_USB, null);
        ShadowUsbStorage.present(folder.newFolder("sd"), DiskInfo.FLAG_SD, "5678-EF01");
        TestMainActivity main = startMain();
        // The item runs on the app's own thread, so the row is polled rather than read once.
        assertTrue(TestHelper.waitFor(() -> "PASS".equals(MainScreenTest.row(main, "USBFlashTest"))));
        ShadowUsbStorage.presentUsb(folder.newFolder("usb3"));
        mediaBroadcast(Intent.ACTION_MEDIA_MOUNTED, folder.getRoot());
        assertTrue(TestHelper.waitFor(() -> "2".equals(MainScreenTest.row(main, "USBFlashTest"))));
    }

    @Test
    public void sdCardPassesOnceAReadableSdVolumeIsMounted() throws Exception {
        // The tfcard property enables the SD item; with no SD volume it first shows FAIL, and the
        // same screen must reach PASS once an SD volume appears and a mount broadcast arrives.
        TestMainActivity main = startMain("ro.platform.has.tfcard");
        assertTrue(TestHelper.waitFor(() -> "FAIL".equals(MainScreenTest.row(main, "ExternalSDCardTest"))));
        ShadowUsbStorage.present(folder.newFolder("sd"), DiskInfo.FLAG_SD, "5678-EF01");
        mediaBroadcast(Intent.ACTION_MEDIA_MOUNTED, folder.getRoot());
        assertTrue(TestHelper.waitFor(() -> "PASS".equals(MainScreenTest.row(main, "ExternalSDCardTest"))));
    }

    @Test
    public void ledItemStartsAndStopsTheLedTest() throws Exception {
        TestMainActivity main = startMain("persist.sys.led.test");
        // LedTest.isContinue is static: the first click on the row sets it to 1 and the second
        // click sets it back to 0.
        click(main, position("LedTest"));
        assertEquals(1, LedTest.isContinue);
        click(main, position("LedTest"));
        assertEquals(0, LedTest.isContinue);
    }

    @Test
    public void videoBurningCountsUpKeepsTheHighestTimeAndRunsTheLedPatterns() throws Exception {
        // The stored time 3,660,000 is above persist.sys.burntime 3,600,000. The timer must move
        // past "01:00:00" while the stored value stays at 3,660,000, so a lower running time does
        // not overwrite a higher stored one.
        ShadowSystemProperties.override("persist.sys.burntime", "3600000");
        ShadowSystemProperties.override("persist.sys.function.led", "true");
        app.getSharedPreferences("factorytest", Context.MODE_PRIVATE).edit()
                .putLong("burn_video_time", 3600000L + 60_000L).commit();
        TextView timer = screens.start(VideoBurning.class, new Intent()).findViewById(R.id.timer);
        assertTrue(TestHelper.waitFor(() -> timer.getText().toString().startsWith("01:00:0")
                && !timer.getText().toString().equals("01:00:00")));
        assertEquals(3600000L + 60_000L, app.getSharedPreferences("factorytest", Context.MODE_PRIVATE)
                .getLong("burn_video_time", 0));
        // Channel 6 of the stubbed LED service reaching 1 shows the LED patterns ran, which needs
        // persist.sys.function.led.
        assertTrue(TestHelper.waitFor(() -> Integer.valueOf(1).equals(ILedpwmService.Stub.CHANNELS.get(6))));

        // With the stored time reset to 0 and the screen started again, the stored value must pass
        // 3,600,000 within ten seconds, so the new run writes its count back once it beats what is
        // stored.
        app.getSharedPreferences("factorytest", Context.MODE_PRIVATE).edit().putLong("burn_video_time", 0).commit();
        screens.closeAll();
        screens.start(VideoBurning.class, new Intent());
        assertTrue(TestHelper.waitFor(() -> app.getSharedPreferences("factorytest", Context.MODE_PRIVATE)
                .getLong("burn_video_time", 0) > 3600000L));
    }

    /**
     * Lays out a key stick under the temp root with USE_COMMAND=true and the command file, then
     * presents that root as a USB volume before the main screen starts.
     */
    private TestMainActivity startWithCommands(String commands) throws Exception {
        TestHelper.write(folder.getRoot(), "VideoStrong/factory_tools.txt", "USE_COMMAND=true\n");
        TestHelper.write(folder.getRoot(), "VideoStrong/config/command.txt", commands);
        ShadowUsbStorage.presentUsb(folder.getRoot());
        return startMain();
    }

    @Test
    public void shellCommandsRunFromTheKeyStickWithSettingsThroughTheSettingsApi() throws Exception {
        // The "#" line must be skipped, so "skipped" stays null. The mixed-case Settings line must
        // go through the Settings API with key and value kept as written, giving "Factory_Flag" =
        // "On". echo succeeds, so the row passes and the dialog shows the completion text.
        TestMainActivity main = startWithCommands("# settings put global skipped 1\nSettings PUT Global Factory_Flag On\necho ok\n");
        assertTrue(TestHelper.waitFor(() -> "PASS".equals(MainScreenTest.row(main, "ShellCommandTest"))));
        assertEquals("On", Settings.Global.getString(app.getContentResolver(), "Factory_Flag"));
        assertNull(Settings.Global.getString(app.getContentResolver(), "skipped"));
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tv_loading_tx);
        assertEquals("Shell命令执行完成!", text.getText().toString());
    }

    @Test
    public void aFailingCommandFailsTheItem() throws Exception {
        // echo succeeds but ls on a missing path fails, so the row is FAIL and the dialog shows
        // the failed command in brackets.
        TestMainActivity main = startWithCommands("echo ok\nls /no/such/path\n");
        assertTrue(TestHelper.waitFor(() -> "FAIL".equals(MainScreenTest.row(main, "ShellCommandTest"))));
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tv_loading_tx);
        assertEquals("[ls /no/such/path]", text.getText().toString());
    }

    /**
     * Robolectric's pipes are files that the provider's writer thread fills: read again until the
     * writer has written, for at most two seconds.
     */
    private String readProvider(String uri) throws Exception {
        String text = "";
        // An empty read keeps the loop going because the writer may not have run yet. Forty rounds
        // of 50 ms bound the wait.
        for (int i = 0; i < 40 && text.isEmpty(); i++) {
            ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            // A null descriptor returns at once; the launcher test uses that to check that nothing
            // is served before the item has run.
            if (fd == null) {
                return null;
            }
            Thread.sleep(50);
            // The stream closes the descriptor when the try block ends.
            try (FileInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return text;
    }

    @Test
    public void launcherConfigIsCopiedClearedAndServedByTheProvider() throws Exception {
        // A file written here after the copy must not change what the provider serves: it must
        // still return the copied "<configuration/>".
        File external = new File("/storage/emulated/0/.factorytest/config");
        TestHelper.write(folder.getRoot(), "VideoStrong/config/launcher_configuration.xml", "<configuration/>");
        TestHelper.write(folder.getRoot(), "VideoStrong/config/launcher_app_recommendations.xml", "<recs/>");
        ShadowUsbStorage.presentUsb(folder.getRoot());
        try {
            assertNull(readProvider("content://com.zallalio.custom.launcher_config/configuration"));
            TestMainActivity main = startMain("persist.sys.atv.launcher_config");
            click(main, position("AtvLauncherConfigTest"));
            assertTrue(TestHelper.waitFor(() -> "PASS".equals(MainScreenTest.row(main, "AtvLauncherConfigTest"))));
            // The copy lands in the config folder under the app's data directory.
            assertTrue(new File(app.getDataDir(), "config/launcher_app_recommendations.xml").isFile());
            TestHelper.write(external, "launcher_configuration.xml", "<external/>");
            assertEquals("<configuration/>", readProvider("content://com.zallalio.custom.launcher_config/configuration"));
            assertEquals("<recs/>", readProvider("content://com.zallalio.custom.launcher_app_recs/app_recommendations"));
        } finally {
            // The external path lies outside the temporary folder, so its files are removed here
            // even when an assertion fails.
            new File(external, "launcher_configuration.xml").delete();
            new File(external, "launcher_app_recommendations.xml").delete();
        }
        // A copy that ends after the item is destroyed records nothing.
        AtvLauncherConfigTest item = new AtvLauncherConfigTest();
        // The item is built by hand, run on the stick root and destroyed at once, so its copy
        // finishes after destruction.
        item.setContext(app);
        item.executeTest(app, folder.getRoot().getPath());
        item.onDestroy();
        // The always-false condition only spins the looper for a second, letting any late result
        // from that copy arrive while the test runs; the return value is ignored.
        TestHelper.waitFor(1_000, () -> false);
    }
}
