/*
 * Holds the fixed catalogue of test items and a filtered array of the items that apply to the
 * device. updateItems asks each item isNeedTest twice, once to size the array and once to fill it,
 * keeping catalogue order, and unregisters the receiver of any dropped item that is still
 * registered. getCount, get and getsItems read the filtered array, which stays null until
 * updateItems or setsItems has run.
 */
package com.zallalio.qa;

import android.content.Context;

import com.zallalio.qa.items.A1BoradTest;
import com.zallalio.qa.items.AtvLauncherConfigTest;
import com.zallalio.qa.items.BaseTest;
import com.zallalio.qa.items.BlutoothTest;
import com.zallalio.qa.items.DrmInfoTest;
import com.zallalio.qa.items.DtvTest;
import com.zallalio.qa.items.ExternalSDCardTest;
import com.zallalio.qa.items.FrontPanelTest;
import com.zallalio.qa.items.HdmiInfoTest;
import com.zallalio.qa.items.IMEIBarcode;
import com.zallalio.qa.items.KaraokeTest;
import com.zallalio.qa.items.LedTest;
import com.zallalio.qa.items.RecoveryTest;
import com.zallalio.qa.items.SNScanTest;
import com.zallalio.qa.items.SerialPortTest;
import com.zallalio.qa.items.ShellCommandTest;
import com.zallalio.qa.items.SimNetworkTest;
import com.zallalio.qa.items.USBFlashTest;
import com.zallalio.qa.items.VersionInfoTest;
import com.zallalio.qa.items.VideoOutputTest;
import com.zallalio.qa.items.VirtualSDTest;
import com.zallalio.qa.items.WifiTest;
import com.zallalio.qa.items.WiredNetworkTest;
import com.zallalio.qa.items.WirelessNetwork;

public class TestList {

    /**
     * Each test object is created once when the class loads, so item state, including receiver
     * registration, persists across updateItems calls.
     */
    private static final BaseTest[] ALL_ITEMS = {
            new FrontPanelTest(),
            new WifiTest(),
            new WiredNetworkTest(),
            new WirelessNetwork(),
            new VirtualSDTest(),
            new USBFlashTest(),
            new ExternalSDCardTest(),
            new VideoOutputTest(),
            new BlutoothTest(),
            new RecoveryTest(),
            new SimNetworkTest(),
            new SerialPortTest(),
            new DrmInfoTest(),
            new HdmiInfoTest(),
            new DtvTest(),
            new A1BoradTest(),
            new LedTest(),
            new VersionInfoTest(),
            new SNScanTest(),
            new IMEIBarcode(),
            new KaraokeTest(),
            new AtvLauncherConfigTest(),
            new ShellCommandTest(),
    };

    private static BaseTest[] sItems;

    /**
     * isNeedTest must give the same answer in both passes, because the first pass sizes the array
     * that the second pass fills.
     */
    static void updateItems(Context context) {
        int count = 0;
        for (BaseTest one : ALL_ITEMS) {
            if (one.isNeedTest(context)) {
                count ++;
            } else if (one.isRegistered()) {
                one.unregisterUserReceiver();
            }
        }
        // E.g. if 5 of the 23 catalogue items apply, sItems gets length 5 and holds them in
        // catalogue order.
        sItems = new BaseTest[count];
        int index = 0;
        for (BaseTest one : ALL_ITEMS) {
            if (one.isNeedTest(context)) {
                sItems[index ++] = one;
            }
        }
    }

    /**
     * Replaces the filtered array directly, skipping the isNeedTest filter and the receiver
     * cleanup.
     */
    public static void setsItems(BaseTest[] sItems) {
        TestList.sItems = sItems;
    }

    public static int getCount() {
        return sItems.length;
    }

    static BaseTest[] getsItems() {
        return sItems;
    }

    /**
     * Out-of-range positions return null instead of throwing, e.g. get(5) with five items gives
     * null.
     */
    public static BaseTest get(int position) {
        if (position < 0 || position >= getCount()) {
            return null;
        }
        return sItems[position];
    }

}
