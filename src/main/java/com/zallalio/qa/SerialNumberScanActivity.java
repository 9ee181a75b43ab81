/*
 * Reads serial-number barcode scans that arrive as key events, checks them against the serial
 * stored in the "usid" sysfs node, and writes a new serial on confirmation. getInputCode turns
 * each key into a character and setSerial appends it to mScan. Enter or D-pad center ends a scan,
 * which is then checked for length and prefix and normalised in case before comparison. A match
 * returns the serial and the launching index with result code 1 and injects a back key. A first
 * mismatch arms mSerialNumUpdate, so the next valid scan is written to the node and, if it reads
 * back, is returned the same way. Outcomes appear in mMacBrunNote and are stored through
 * PreferenceUtils under "sn_res" and "sn".
 */
package com.zallalio.qa;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalio.PlatformUtils;
import com.zallalio.commonutilits.ActivityManager;
import com.zallalio.commonutilits.CommonUtilits;
import com.zallalio.commonutilits.SystemProperties;
import com.zallalio.commonutilits.ToolsUtil;

public class SerialNumberScanActivity extends BaseActivity {

    private static final String TAG = "Factory.SerialNumberScanActivity";

    /**
     * Position passed in by the launcher under "index" and sent back as "curindex" in the result.
     */
    private int mIndex;
    private String mSNLength="";
    /**
     * Last non-empty value read from the usid node; it stays null until a read returns text, and
     * mScan.equals then gives false.
     */
    private String mCurrentSNStr;
    private TextView mCurrentBuildDateTextView;
    private TextView mCurrentHWTextView;
    private TextView mCurrentModelTextView;
    private TextView mCurrentSerialNumTextView;
    private String mSoftVersionStr;
    private TextView mSNWrite;
    private TextView mFirmwareVersion;

    private TextView mWriteMac;
    private TextView mMacBrunNote;
    private String mRecieveMac = "";
    /**
     * Holds the read-back result of the serial write made on a second scan; handler message 32
     * also reads it.
     */
    private boolean mWriteMacSuccess = false;
    private String mCurrentReleaseDate;
    private String mRecieveSn = "";
    private boolean mWriteSnSuccess = false;

    /**
     * Characters gathered since the last reset; cleared by numpad enter, navigation, volume and
     * menu keys, at the end of each completed scan, and by mClearScanRunnable 500 ms later.
     */
    private String mScan = "";
    /**
     * Never changed in this class, so letters come out upper case, minus as '_' and backslash as
     * '|'.
     */
    private boolean mCaps = true;

    /**
     * Dispatches UI updates by message code: 30 and 31 report a serial write, 32 and 33 a MAC
     * write, 36 a control-character toast, and 42 and 43 a MAC match or mismatch banner; 31 and 33
     * always show failure plus a toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 30:
                    SNNodeWriteUpdateUI(mRecieveSn, mWriteSnSuccess);
                    break;
                case 31:
                    SNNodeWriteUpdateUI(mRecieveSn, false);
                    Toast.makeText(SerialNumberScanActivity.this, R.string.str_sn_error, Toast.LENGTH_LONG).show();
                    break;
                case 32:
                    MACNodeWriteUpdateUI(mRecieveMac, mWriteMacSuccess);
                    break;
                case 33:
                    MACNodeWriteUpdateUI(mRecieveMac, false);
                    Toast.makeText(SerialNumberScanActivity.this, R.string.str_mac_error, Toast.LENGTH_LONG).show();
                    break;
                case 36:
                    Toast.makeText(SerialNumberScanActivity.this, R.string.str_control_char_error, Toast.LENGTH_LONG).show();
                    break;
                case 42:
                    mMacBrunNote.setVisibility(View.VISIBLE);
                    mMacBrunNote.setText(R.string.str_mac_match);
                    mMacBrunNote.setBackgroundResource(R.color.green);
                    break;
                case 43:
                    mMacBrunNote.setVisibility(View.VISIBLE);
                    mMacBrunNote.setText(R.string.str_mac_notmatch);
                    mMacBrunNote.setBackgroundResource(R.color.red);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Each post first removes the pending runnable, so only the most recent 500 ms clear timer is
     * live.
     */
    private Handler mClearScanHandler = new Handler();
    private Runnable mClearScanRunnable = new Runnable() {

        @Override
        public void run() {
            mScan = "";
        }
    };

    /**
     * Expected scan length, taken from ro.vendor.platform.snlength unless the "snlength" extra
     * overrides it.
     */
    private int mSerialNumberCount = 0;
    /**
     * Set after a first mismatching scan; while it is true, the next scan that passes the length
     * and prefix checks and still differs from the stored serial is written instead of only
     * reported.
     */
    private boolean mSerialNumUpdate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (SystemProperties.get("ro.vshwcheck", "false").equals("false")) {
            // Without the hardware check the screen closes at once.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // Registers with the app-wide activity list; onDestroy removes it again.
        ActivityManager.getActivityManager().addActivity(this);
        Intent intent = getIntent();
        mIndex = intent.getIntExtra("index", 0);
        mSNLength = intent.getStringExtra("snlength");
        mSerialNumberCount = ToolsUtil.checkPropIntegerValue("ro.vendor.platform.snlength");
        if (!TextUtils.isEmpty(mSNLength)) {
            // A non-numeric extra such as "abc" makes Integer.parseInt throw NumberFormatException
            // out of onCreate.
            mSerialNumberCount = Integer.parseInt(mSNLength);
        }

        super.onCreate(savedInstanceState);
        // getSystemInfo writes into a view that initWriteTestView looks up, so the two calls must
        // run in this order.
        initWriteTestView();
        getSystemInfo();

    }

    public static String getVersion() {
        return SystemProperties.get("ro.build.display.id", "");
    }

    private String getSoftDate() {
        // Also caches the build date in mCurrentReleaseDate as a side effect.
        mCurrentReleaseDate = SystemProperties.get("ro.build.date", "");
        return mCurrentReleaseDate;
    }


    /**
     * True when the node reads back what was written.
     */
    private boolean SNNodeWrite_new(String str) {
        // The read-back comparison is exact and case-sensitive, and a null read gives false.
        PlatformUtils.writeSysFs("usid", str);
        return str.equals(PlatformUtils.readSysFs("usid"));
    }

    /**
     * Shows the outcome and the attempted string in mSNWrite; on success it also refreshes the
     * displayed serial from the node.
     */
    private void SNNodeWriteUpdateUI(String str, boolean success) {
        if (success) {
            mMacBrunNote.setVisibility(View.VISIBLE);
            mMacBrunNote.setText(R.string.str_sn_write_success);
            mMacBrunNote.setBackgroundResource(R.color.green);
            SNNodeRead_new(true);
        } else {
            mMacBrunNote.setVisibility(View.VISIBLE);
            mMacBrunNote.setText(R.string.str_sn_write_failed);
            mMacBrunNote.setBackgroundResource(R.color.red);
        }
        mSNWrite.setText(str);
    }


    /**
     * Only the banner changes, plus a refresh of the serial display from usid on success; str is
     * not shown.
     */
    private void MACNodeWriteUpdateUI(String str, boolean success) {
        if (success) {
            mMacBrunNote.setVisibility(View.VISIBLE);
            mMacBrunNote.setText(R.string.str_mac_write_success);
            mMacBrunNote.setBackgroundResource(R.color.green);
            SNNodeRead_new(true);
        } else {
            mMacBrunNote.setVisibility(View.VISIBLE);
            mMacBrunNote.setText(R.string.str_mac_write_failed);
            mMacBrunNote.setBackgroundResource(R.color.red);
        }
    }


    /**
     * A null or empty read leaves mCurrentSNStr and the view unchanged, keeping the previous
     * value; with updateText false only the cached string is refreshed, as used just before a
     * comparison.
     */
    private void SNNodeRead_new(boolean updateText) {
        String mac = PlatformUtils.readSysFs("usid");
        if (mac != null && mac.length() > 0) {
            mCurrentSNStr = mac;
            if (updateText)
                mCurrentSerialNumTextView.setText(mac);
        }
    }


    /**
     * Maps one key event to at most one character, or to an empty string for any key other than
     * letters, digits, period, slash, minus and backslash.
     */
    private String getInputCode(KeyEvent event) {
        String inputCode = "";
        int keyCode = event.getKeyCode();
        if ((keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z)) {
            char a = 'a';
            if (mCaps) {
                a = 'A';
            }
            // Letters are offset by keycode distance, e.g. KEYCODE_C is two past KEYCODE_A and
            // gives 'C'.
            inputCode += (char) (a + (keyCode - KeyEvent.KEYCODE_A)) + "";
        } else if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
            // Digits work the same way: KEYCODE_7 minus KEYCODE_0 is 7, giving '7'.
            inputCode += (char) (('0') + (keyCode - KeyEvent.KEYCODE_0)) + "";
        } else {
            switch (keyCode) {
                case KeyEvent.KEYCODE_PERIOD:
                    inputCode += ".";
                    break;
                case KeyEvent.KEYCODE_SLASH:
                    inputCode += "/";
                    break;
                case KeyEvent.KEYCODE_MINUS:
                    char b = '-';
                    if (mCaps) {
                        b = '_';
                    }
                    inputCode += b + "";
                    break;
                case KeyEvent.KEYCODE_BACKSLASH:
                    char c = '\\';
                    if (mCaps) {
                        c = '|';
                    }
                    inputCode += c + "";
                    break;
            }
        }
        return inputCode;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Scan handling never consumes a key; each one also goes through the normal activity
        // handling.
        setSerial(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    private void setSerial(int keyCode, KeyEvent event) {
        // Numpad enter discards the partial scan without completing it.
        if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            mScan = "";
            return;
        }
        // Navigation, volume and menu keys drop a partial scan, so those presses cannot mix into
        // the next barcode.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_MENU) {
            mScan = "";
            return;
        }

        if (keyCode == KeyEvent.KEYCODE_PROG_GREEN) {
            mScan = "";
            return;
        }

        String ch = getInputCode(event);
        if (!ch.equals("")) {
            mScan = mScan + ch;
        }

        // The terminating key adds no character of its own, because getInputCode returns an empty
        // string for it.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // do scan.
            Log.d(TAG, "mScan.length" + mScan.length());
            // Length is checked on the raw characters before the prefix and case steps; e.g. with
            // 12 expected, an 11-character scan shows the length error and leaves mSerialNumUpdate
            // and the preferences unchanged.
            if (mScan.length() != mSerialNumberCount) {
                mMacBrunNote.setVisibility(View.VISIBLE);
                mMacBrunNote.setText(R.string.str_sn_write_length_error);
                mMacBrunNote.setBackgroundResource(R.color.red);
                mWriteMac.setText(mScan);
                mScan = "";
                mClearScanHandler.removeCallbacks(mClearScanRunnable);
                mClearScanHandler.postDelayed(mClearScanRunnable, 500);
                return;
            }
            Log.i(TAG,"----------------onKeyDown------------mSerialNumberCount= "+mSerialNumberCount);

            Log.d(TAG, "ToolsUtil.SN_PREFIX= " + ToolsUtil.SN_PREFIX);
            // An empty SN_PREFIX skips this check, and the prefix is compared before case
            // conversion; a failure records "sn_res" as false along with the scanned text.
            if (!TextUtils.isEmpty(ToolsUtil.SN_PREFIX) && !mScan.startsWith(ToolsUtil.SN_PREFIX)) {
                mMacBrunNote.setVisibility(View.VISIBLE);
                mMacBrunNote.setText(R.string.str_sn_write_prefix_error);
                mMacBrunNote.setBackgroundResource(R.color.red);
                mWriteMac.setText(mScan);
                PreferenceUtils.setParameter(getApplicationContext(), "sn_res", false);
                PreferenceUtils.setParameter(getApplicationContext(), "sn", mScan);

                mScan = "";
                return;
            }
            Log.d(TAG, "Before sn ------> " + mScan);
            Log.d(TAG, "SnToLowerCase= " + ToolsUtil.SN_TO_LOWERCASE);
            // Lower case is used only when SN_TO_LOWERCASE equals "yes" ignoring case; any other
            // value, empty included, gives upper case, so the node value must match that case to
            // compare equal.
            if (!TextUtils.isEmpty(ToolsUtil.SN_TO_LOWERCASE) && ToolsUtil.SN_TO_LOWERCASE.toLowerCase().equals("yes")) {
                if (!TextUtils.isEmpty(mScan)) {
                    mScan = mScan.toLowerCase();
                }
            } else {
                if (!TextUtils.isEmpty(mScan)) {
                    mScan = mScan.toUpperCase();
                }
            }
            Log.d(TAG, "After sn ------> " + mScan);

            mMacBrunNote.setVisibility(View.INVISIBLE);
            // Refreshes mCurrentSNStr from the node without touching the view, so the comparison
            // uses the serial stored right now.
            SNNodeRead_new(false);
            if (mScan.equals(mCurrentSNStr)) {
                // A matching scan still rewrites the node with the same value and clears any armed
                // update.
                SNNodeWrite_new(mScan);
                mSerialNumUpdate = false;
                mMacBrunNote.setVisibility(View.VISIBLE);
                mMacBrunNote.setText(R.string.str_sn_match);
                mMacBrunNote.setBackgroundResource(R.color.green);
                mWriteMac.setText(mScan);
                Intent intent = new Intent();
                intent.putExtra("SNNumber", mScan);
                intent.putExtra("curindex", mIndex);
                PreferenceUtils.setParameter(getApplicationContext(), "sn_res", true);
                PreferenceUtils.setParameter(getApplicationContext(), "sn", mScan);
                // Result code 1 carries the serial and index back, and the injected back key then
                // closes the activity.
                setResult(1, intent);
                actionKey(KeyEvent.KEYCODE_BACK);
            } else if (mSerialNumUpdate) {
                mSerialNumUpdate = false;
                // Reached only on the scan after a mismatch; the flag is cleared first, so a
                // failed write needs another mismatch before a retry.
                mWriteMacSuccess = SNNodeWrite_new(mScan);
                if (mWriteMacSuccess) {
                    mMacBrunNote.setVisibility(View.VISIBLE);
                    mMacBrunNote.setText(R.string.str_serial_number_write_success);
                    mMacBrunNote.setBackgroundResource(R.color.green);
                    mWriteMac.setText(mScan);
                    SNNodeRead_new(true);
                    Intent intent = new Intent();
                    intent.putExtra("SNNumber", mScan);
                    intent.putExtra("curindex", mIndex);
                    PreferenceUtils.setParameter(getApplicationContext(), "sn_res", true);
                    PreferenceUtils.setParameter(getApplicationContext(), "sn", mScan);
                    setResult(1, intent);
                    actionKey(KeyEvent.KEYCODE_BACK);
                } else {
                    // The second scan's serial did not reach the node: no result is returned.
                    SNNodeWriteUpdateUI(mScan, false);
                }
            } else {
                // first mismatch: a second scan of the same length writes the new serial number
                mSerialNumUpdate = true;
                mMacBrunNote.setVisibility(View.VISIBLE);
                mMacBrunNote.setText(R.string.str_sn_notmatch);
                mMacBrunNote.setBackgroundResource(R.color.red);
                mWriteMac.setText(mScan);
                PreferenceUtils.setParameter(getApplicationContext(), "sn_res", false);
                PreferenceUtils.setParameter(getApplicationContext(), "sn", mScan);
            }
            // Restarts the 500 ms clear timer after every completed scan that passes the length
            // and prefix checks.
            mClearScanHandler.removeCallbacks(mClearScanRunnable);
            mClearScanHandler.postDelayed(mClearScanRunnable, 500);
        }
    }

    /**
     * Injects the key from a new thread because Instrumentation's synchronous send methods may not
     * run on the main thread; any exception is only printed.
     */
    public void actionKey(final int keyNum) {
        new Thread () {
            public void run () {
                try {
                    Instrumentation m_Instrumentation = new Instrumentation () ;
                    m_Instrumentation.sendKeyDownUpSync (keyNum) ;
                } catch (Exception e) {
                    e.printStackTrace () ;
                }
            }
        }.start () ;
    }

    private void getSystemInfo() {

        getSoftDate();
        SNNodeRead_new(true);

    }



    @Override
    protected void onStop() {
        // Leaving the screen writes "interactive" to the first CPU's cpufreq scaling_governor
        // file.
        CommonUtilits.writeFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor","interactive");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ActivityManager.getActivityManager().removeActivity(this);
        Log.d(TAG, "onDestroy()---------pre--");
        // Drops pending handler messages and the clear timer so none of them runs against a
        // destroyed activity.
        handler.removeMessages(30);
        handler.removeMessages(31);
        handler.removeMessages(32);
        handler.removeMessages(33);
        handler.removeMessages(42);
        handler.removeMessages(43);
        handler.removeMessages(38);
        handler.removeMessages(36);
        handler.removeMessages(37);
        handler.removeMessages(39);
        handler.removeMessages(40);
        handler.removeMessages(41);
        mClearScanHandler.removeCallbacks(mClearScanRunnable);
        Log.d(TAG, "onDestroy()---------ok--");
        super.onDestroy();
    }

    public void initWriteTestView() {
        Log.d(TAG, "initWriteTestView ");
        // Binds every view field used later, so this must run before any key scan, handler message
        // or getSystemInfo call.
        setContentView(R.layout.serial_number_scanning_layout);
        mFirmwareVersion = (TextView) findViewById(R.id.soft_version);
        mMacBrunNote = (TextView) findViewById(R.id.mac_brun_note);
        mCurrentModelTextView = (TextView) findViewById(R.id.current_model_textview);
        mCurrentHWTextView = (TextView) findViewById(R.id.current_hw_textview);
        mCurrentBuildDateTextView = (TextView) findViewById(R.id.current_builddate_textview);
        mCurrentSerialNumTextView = (TextView) findViewById(R.id.current_mac_textview);
        mWriteMac = (TextView) findViewById(R.id.write);
        mSNWrite = (TextView) findViewById(R.id.sn_write);
        mSoftVersionStr = getVersion();
        if (mSoftVersionStr != null) {
            mFirmwareVersion.setText(mSoftVersionStr);
        }

        // Shows the model and wifi-module properties joined by a dash; the dash appears even when
        // either property is empty.
        mCurrentModelTextView.setText(SystemProperties.get("ro.product.model", "") + "-" + SystemProperties.get("ro.platform.wifi.module", ""));
        mCurrentHWTextView.setText(SystemProperties.get("ro.product.board", ""));
        mCurrentBuildDateTextView.setText(SystemProperties.get("ro.build.date", ""));
    }
}
