/*
 * Robolectric tests for the shared utility library: MAC string formatting, file-size text, small
 * file reads and writes, reading a system node, folder copying and the activity stack kept by
 * ActivityManager. Each test calls the helpers directly, using files it creates in a temporary
 * folder, and checks the string or boolean they return.
 */
package com.zallalio.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zallalio.commonutilits.ActivityManager;
import com.zallalio.commonutilits.CommonUtilits;
import com.zallalio.commonutilits.DeviceUtils;
import com.zallalio.commonutilits.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilitsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void macRules() {
        // getMac removes the colons and upper-cases the result, and an empty input becomes twelve
        // zeros; convertMacToMacWithColon puts a colon after every two characters.
        assertEquals("AABBCC112233", CommonUtilits.getMac("aa:bb:cc:11:22:33"));
        assertEquals("000000000000", CommonUtilits.getMac(""));
        assertEquals("AA:BB:CC:11:22:33", CommonUtilits.convertMacToMacWithColon("AABBCC112233"));
    }

    @Test
    public void formatFileSizeKeepsTheIntegerPartFirst() {
        // Sizes go up in steps of 1024 and keep two decimals: 4 × 1024³ bytes reads as 4.00 GB,
        // and 100 bytes stays in B.
        assertEquals("4.00 GB", CommonUtilits.formatFileSize(4L * 1024 * 1024 * 1024));
        assertEquals("512.00 MB", CommonUtilits.formatFileSize(512L * 1024 * 1024));
        assertEquals("100.00 B", CommonUtilits.formatFileSize(100));
    }

    @Test
    public void filesReadBackAndAMissingFileReadsEmpty() {
        File file = new File(folder.getRoot(), "node");
        assertTrue(CommonUtilits.writeFile(file.getPath(), "1"));
        assertEquals("1", CommonUtilits.readFile(file.getPath()));
        // A missing file reads as an empty string. A write into a folder that does not exist
        // returns false.
        assertEquals("", CommonUtilits.readFile(new File(folder.getRoot(), "none").getPath()));
        assertFalse(CommonUtilits.writeFile(new File(folder.getRoot(), "no/dir").getPath(), "1"));
    }

    @Test
    public void aShortMacNodeReadsEmptyAndAFolderCopyFailsWithItsSubfolder() throws Exception {
        File node = TestHelper.write(folder.getRoot(), "mac", "abc");
        // A node holding only three characters reads back as empty rather than as a partial MAC.
        assertEquals("", DeviceUtils.readSysByte(node.getPath()));
        File sub = folder.newFolder("from", "sub");
        // The link points at a file that does not exist, so copying the folder that contains sub
        // must return false.
        Files.createSymbolicLink(new File(sub, "gone").toPath(), new File(sub, "missing").toPath());
        assertFalse(Utils.copyFolder(sub.getParent(), new File(folder.getRoot(), "to").getPath()));
    }

    @Test
    public void removeActivityToFinishesEverythingAboveTheLatestOfThatClass() {
        // ActivityManager is a single shared instance. main is never added here, yet
        // removeAllActivity finishes it, so creating TestMainActivity registers it between bottom
        // and dialog.
        ActivityManager manager = ActivityManager.getActivityManager();
        Activity bottom = Robolectric.buildActivity(Activity.class).create().get();
        manager.addActivity(bottom);
        ActivityController<TestMainActivity> mainController = Robolectric.buildActivity(TestMainActivity.class).create();
        Activity main = mainController.get();
        Activity dialog = Robolectric.buildActivity(Activity.class).create().get();
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        manager.addActivity(dialog);
        manager.addActivity(caller);
        // Only the activities above the latest TestMainActivity are finished; that one and
        // everything below it stay open.
        manager.removeActivityTo(TestMainActivity.class);
        assertFalse(bottom.isFinishing());
        assertFalse(main.isFinishing());
        assertTrue(dialog.isFinishing());
        assertTrue(caller.isFinishing());
        manager.removeAllActivity();
        assertTrue(main.isFinishing());
        // The controller is destroyed so the main activity ends its lifecycle before the shared
        // manager is used again.
        mainController.destroy();
    }
}
