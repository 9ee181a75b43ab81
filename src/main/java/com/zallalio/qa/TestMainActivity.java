/*
 * Lists TestList's items followed by extra rows for screens no item owns, wires each item to this
 * activity with a receiver and a staggered timer, and starts the IR thread and the network speed
 * timer. A click opens the row's screen for a result, with the row position as request code, or
 * runs the item in place. onActivityResult stores an item's verdict in test_prefs under its
 * class's simple name, which getState reads back, and keeps an extra row's verdict in memory.
 * onDestroy undoes each of these setups.
 */
package com.zallalio.qa;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.ConsumerIrManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.commonutilits.ActivityManager;
import com.zallalio.commonutilits.DeviceUtils;
import com.zallalio.commonutilits.FileUitls;
import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.commonutilits.Utils;
import com.zallalio.qa.items.AtvLauncherConfigTest;
import com.zallalio.qa.items.BaseTest;
import com.zallalio.qa.items.BlutoothTest;
import com.zallalio.qa.items.KaraokeTest;
import com.zallalio.qa.items.LedTest;
import com.zallalio.qa.items.ResultCallback;
import com.zallalio.qa.items.SNScanTest;
import com.zallalio.qa.items.ShellCommandTest;
import com.zallalio.qa.items.VersionInfoTest;
import com.zallalio.qa.items.WifiTest;
import com.zallalio.qa.service.InstallApkService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: lists the items that apply to this box with their states and runs them.
 */
public class TestMainActivity extends BaseActivity implements ResultCallback,
        AdapterView.OnItemClickListener {
    /** The test access points that WifiTest, RssiActivity and RefushService fall back on. */
    public static String test_one = "VSWIFI_TEST2.4G", test_two = "VSWIFI_TEST5G";
    /** The factory tools file on the key USB stick. */
    public static final String TOOLS_FILE = "/VideoStrong/factory_tools.txt";
    /** The key stick's folder of APKs to install (below VideoStrong). */
    public static final String APK_FOLDER = "/apk";

    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return TestList.getCount() + mExtraRows.size();
        }

        @Override
        public BaseTest getItem(int position) {
            return TestList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            BaseTest item = getItem(position);
            // A null item marks an extra row, whose title sits at the position minus the item
            // count: with 8 items, row 9 uses mExtraRows index 1.
            Integer extra = item == null ? mExtraRows.get(position - TestList.getCount()) : null;
            ((TextView) row.findViewById(android.R.id.text1)).setText(
                    item != null ? item.getTestName() : getString(extra));
            ((TextView) row.findViewById(android.R.id.text2)).setText(
                    item != null ? getState(item) : mExtraStates.getOrDefault(extra, ""));
            return row;
        }
    };

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages whose what is 10086 carry the speed in obj; the handler runs on the main
            // looper so the text view can be set, and goes to MobileNetTimer in onCreate.
            if (msg.what == 10086) {
                mNetSpeed.setText(getString(R.string.str_mobile_speed, msg.obj));
            }
        }
    };

    /** Rows for the screens that no item owns: their titles, and what each one recorded. */
    private final List<Integer> mExtraRows = new ArrayList<>();
    /**
     * Keyed by the row's title resource; a row with no entry shows an empty state.
     */
    private final Map<Integer, String> mExtraStates = new HashMap<>();
    private TextView mNetSpeed;
    /** The MAC that the MAC screen wrote, for the factory-server check. */
    private String mMac;
    /** The VideoStrong folder of the key USB stick. */
    private String mKeyPath;
    private IRThread mIRThread;
    private MobileNetTimer mNetTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getActivityManager().addActivity(this);
        setContentView(R.layout.activity_main);
        mNetSpeed = findViewById(R.id.tv_net_speed);
        // Every launch clears the stored states, so items start as not run unless they report
        // passed themselves.
        getSharedPreferences("test_prefs", Context.MODE_PRIVATE).edit().clear().commit();

        String usb = Utils.getKeyUSB();
        mKeyPath = usb + "/VideoStrong";
        // Only a tools file on the key stick loads the property config and the tools and then
        // refreshes TestList's items; without the stick or the file, TestList is not updated.
        if (usb != null && new File(usb + TOOLS_FILE).isFile()) {
            ToolsUtil.initPropConfig();
            new ToolsUtil(this, usb + TOOLS_FILE);
            TestList.updateItems(this);
        }
        // The MAC burn row shows only when the tools property allows it; the next five rows always
        // show.
        if (ToolsUtil.checkPropBooleanValue("ro.platform.has.mactest")) {
            mExtraRows.add(R.string.str_mac_burn);
        }
        mExtraRows.add(R.string.str_mac_write);
        mExtraRows.add(R.string.str_mac_sn_check);
        mExtraRows.add(R.string.str_wifi_overview);
        mExtraRows.add(R.string.str_video_burning);
        mExtraRows.add(R.string.str_server_check);
        // The install row needs the stick's apk folder; a packages.txt inside it also starts
        // InstallApkService at once with the folder and that file, whether or not the row is
        // clicked.
        File apks = new File(mKeyPath + APK_FOLDER);
        if (apks.isDirectory()) {
            mExtraRows.add(R.string.str_install_apks);
        }
        if (new File(apks, "packages.txt").isFile()) {
            startService(new Intent(this, InstallApkService.class).putExtra("path", apks.getPath())
                    .putExtra("config", new File(apks, "packages.txt")));
        }
        ControlListView list = findViewById(R.id.test_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        list.requestFocus();

        // Each item gets this activity as context and result callback, a receiver for its index,
        // and a timer whose second argument grows by 500 per row: 500 for the first row, 1500 for
        // the third.
        for (int i = 0; i < TestList.getCount(); i++) {
            BaseTest item = TestList.get(i);
            item.setContext(this);
            item.setCallback(this);
            item.setReceiver(i);
            item.setTimerTask(i, 500 * (i + 1));
            // A command.txt on the stick makes the shell item run its commands at once, not only
            // on click.
            if (item instanceof ShellCommandTest && new File(mKeyPath + "/config/command.txt").isFile()) {
                ((ShellCommandTest) item).exeCmdTest(this, mKeyPath);
            }
        }

        // Without an IR service the IR thread never starts, and onDestroy checks for that.
        ConsumerIrManager ir = (ConsumerIrManager) getSystemService(Context.CONSUMER_IR_SERVICE);
        if (ir != null) {
            mIRThread = new IRThread(ir);
            mIRThread.setFlag(true);
            mIRThread.start();
        }
        mNetTimer = new MobileNetTimer(this, mHandler, new MobileNetSpeed());
        mNetTimer.startSpeedTimer();
    }

    /** PASS or FAIL, the number an item stored (such as a USB count), or not run. */
    String getState(BaseTest item) {
        SharedPreferences prefs = getSharedPreferences("test_prefs", Context.MODE_PRIVATE);
        String key = item.getClass().getSimpleName();
        int state = prefs.getInt(key, -1);
        // The stored value wins over the item's own flag unless it is above 1: stored 0 gives FAIL
        // even for a passed item, stored 1 gives PASS, stored 3 gives PASS for a passed item and
        // "3" otherwise; with nothing stored (-1), a passed item shows PASS and any other not run.
        if (item.isPassed() && state != 0 || state == 1) {
            return getString(R.string.str_state_pass);
        } else if (state == 0) {
            return getString(R.string.str_state_fail);
        }
        return state > 1 ? String.valueOf(state) : getString(R.string.str_state_not_run);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions past the item count have no item and reach the extra-row branch at the end.
        BaseTest item = TestList.get(position);
        if (item instanceof WifiTest) {
            // Screens started for a result get the row position as request code, which
            // onActivityResult uses when no curindex comes back.
            startActivityForResult(new Intent(this, RssiActivity.class).putExtra("index", position), position);
        } else if (item instanceof VersionInfoTest) {
            startActivityForResult(new Intent(this, VersionInfoActivity.class).putExtra("vercheck", "1"), position);
        } else if (item instanceof KaraokeTest) {
            startActivityForResult(new Intent(this, KaraokeActivity.class), position);
        } else if (item instanceof SNScanTest) {
            startActivityForResult(new Intent(this, SerialNumberScanActivity.class).putExtra("index", position)
                    .putExtra("snlength", String.valueOf(ToolsUtil.checkPropIntegerValue("ro.vendor.platform.snlength"))), position);
        } else if (item instanceof BlutoothTest) {
            showBluetoothDevices();
        } else if (item instanceof LedTest) {
            // A click alternates the LED test, using LedTest's shared isContinue flag to tell
            // whether it runs.
            if (LedTest.isContinue == 1) {
                LedTest.stopLedTest();
            } else {
                LedTest.setContextNew(this);
                LedTest.startLedTest();
            }
        } else if (item instanceof ShellCommandTest) {
            ((ShellCommandTest) item).exeCmdTest(this, mKeyPath);
        } else if (item instanceof AtvLauncherConfigTest) {
            ((AtvLauncherConfigTest) item).executeTest(this, mKeyPath);
        } else if (item == null) {
            int extra = mExtraRows.get(position - TestList.getCount());
            if (extra == R.string.str_mac_burn) {
                startActivityForResult(new Intent(this, SNActivity.class).putExtra("index", position), position);
            } else if (extra == R.string.str_mac_write) {
                startActivityForResult(new Intent(this, ObbMountActivity.class).putExtra("index", position), position);
            } else if (extra == R.string.str_mac_sn_check) {
                // This row and the next three open without expecting a result, so their rows never
                // record a state.
                new CompareMacSnDialog(this).show();
            } else if (extra == R.string.str_wifi_overview) {
                startActivity(new Intent(this, TestWIFIDialogActivity.class));
            } else if (extra == R.string.str_video_burning) {
                startActivity(new Intent(this, VideoBurning.class));
            } else if (extra == R.string.str_install_apks) {
                openInstallQueue();
            } else if (extra == R.string.str_server_check) {
                // The server check uses the last MAC a screen returned, else the device's own MAC.
                startActivity(new Intent(this, ServerResultDialogActivity.class).putExtra("step", 3)
                        .putExtra("mac", mMac != null ? mMac : DeviceUtils.getMACAddress(this)));
            }
        }
    }

    /**
     * Installs the stick's APK files and base.apk folders, and removes the packages that
     * uninstall.txt there lists.
     */
    private void openInstallQueue() {
        // The row exists only when this folder is a directory; any name ending in .apk, in any
        // case, is taken, and so is any entry that holds a base.apk.
        File folder = new File(mKeyPath + APK_FOLDER);
        ArrayList<File> files = new ArrayList<>();
        for (File file : folder.listFiles()) {
            if (file.getName().toLowerCase().endsWith(".apk") || new File(file, "base.apk").isFile()) {
                files.add(file);
            }
        }
        Intent intent = new Intent(this, InstallApkDialogActivity.class).putExtra("files", files);
        File uninstall = new File(folder, "uninstall.txt");
        if (uninstall.isFile()) {
            intent.putStringArrayListExtra("uninstall_pkgs", new ArrayList<>(FileUitls.readFile(uninstall.getPath())));
        }
        // The request code is the install row's own position: with 10 items and that row sixth
        // among the extras, it is 15.
        startActivityForResult(intent, TestList.getCount() + mExtraRows.indexOf(R.string.str_install_apks));
    }

    /** The devices Bluetooth discovery finds, best signal first, and why the check fails. */
    private void showBluetoothDevices() {
        View view = getLayoutInflater().inflate(R.layout.dialog_bluetooth_scan, null);
        TextView reason = view.findViewById(R.id.tv_ble_reason);
        ScanBleListAdapter adapter = new ScanBleListAdapter();
        ((ListView) view.findViewById(R.id.lv_ble)).setAdapter(adapter);
        // The dialog starts from a copy of the last scan; the listener below then replaces its
        // data as discovery reports, clearing the failure text when devices come.
        if (BlutoothTest.sortedBleList != null) {
            adapter.setData(new ArrayList<>(BlutoothTest.sortedBleList));
        }
        reason.setText(BlutoothTest.failedReason);
        BlutoothTest.setOnBletoothFoundListener(new BlutoothTest.OnBletoothFoundListener() {
            @Override
            public void onFoundAction(List<Map.Entry<String, Short>> sortedBleList) {
                adapter.setData(sortedBleList);
                reason.setText("");
            }

            @Override
            public void onFaildReasion(String failedReason) {
                reason.setText(failedReason);
            }
        });
        // Dismissing the dialog clears the listener, so later scan results no longer reach its
        // views.
        new AlertDialog.Builder(this).setTitle(R.string.str_bluetooth_title).setView(view)
                .setOnDismissListener(d -> BlutoothTest.setOnBletoothFoundListener(null)).show();
    }

    /** A screen's result: 1 passes, anything else fails, in the row of "curindex". */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The row is curindex when the screen sends it, otherwise the request code; a screen that
        // returns no data also falls back to the request code.
        int position = data == null ? requestCode : data.getIntExtra("curindex", requestCode);
        BaseTest item = TestList.get(position);
        if (data != null && data.getStringExtra("mac_str") != null) {
            mMac = data.getStringExtra("mac_str");
        }
        // The range check keeps the position within the extra rows, so a curindex from elsewhere
        // cannot index past mExtraRows.
        if (item == null && position >= TestList.getCount() && position < mAdapter.getCount()
                && data != null && data.hasExtra("curindex")) {
            // A MAC screen's verdict, with the MAC it wrote; other screens' results are no verdict.
            String mac = data.getStringExtra("mac_str");
            // Stored as PASS or FAIL followed by the MAC when one came: result 1 with
            // "AABBCC112233" shows PASS and then that MAC.
            mExtraStates.put(mExtraRows.get(position - TestList.getCount()), getString(resultCode == 1
                    ? R.string.str_state_pass : R.string.str_state_fail) + (mac != null ? " " + mac : ""));
        } else if (item != null) {
            // The karaoke screen always answers OK: its three checks keep the verdict.
            boolean passed = item instanceof KaraokeTest ? PreferenceUtils.isKaraokePassed(this) : resultCode == 1;
            item.setPassed(passed);
            // The key is the item's class's simple name, the one getState reads, and commit writes
            // it before the list redraws.
            getSharedPreferences("test_prefs", Context.MODE_PRIVATE).edit()
                    .putInt(item.getClass().getSimpleName(), passed ? 1 : 0).commit();
        }
        // Both branches, and a result that fits neither, end with a redraw so the row shows its
        // new state.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void getResult(int result) {
        // The result itself is not kept: the redraw asks getState for each row's state.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Every item set up in onCreate has its timer cancelled and its receiver unregistered
        // before its own onDestroy.
        for (int i = 0; i < TestList.getCount(); i++) {
            BaseTest item = TestList.get(i);
            item.cancelTimerTask();
            item.unregisterUserReceiver();
            item.onDestroy();
        }
        if (LedTest.isContinue == 1) {
            LedTest.stopLedTest();
        }
        if (mIRThread != null) {
            // Clearing the flag is how the IR thread is told to stop; it is not joined.
            mIRThread.setFlag(false);
        }
        mNetTimer.stopSpeedTimer();
        // Removed from the shared stack last, after everything this screen started is stopped.
        ActivityManager.getActivityManager().removeActivity(this);
        super.onDestroy();
    }
}
