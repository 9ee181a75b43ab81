/*
 * An Android factory screen that reads a 12-character MAC from a keyboard-style scanner, checks it
 * and writes it to the device's "mac" sysfs node. On some platforms it then burns a per-MAC key
 * from a USB drive into the "usid" node. onKeyDown turns key codes into characters and collects
 * them in mScan. After twelve characters it validates them and chooses to write, compare or wait
 * for a second scan, then posts a message code to handler. handler updates the status note and
 * calls MACNodeWriteUpdateUI or updateWriteKeyState. updateWriteKeyState appends a record to the
 * USB drive, sets result 1 carrying the MAC and index, and injects a back key that closes the
 * screen.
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
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zallalio.PlatformUtils;
import com.zallalio.commonutilits.ActivityManager;
import com.zallalio.commonutilits.CommonUtilits;
import com.zallalio.commonutilits.DeviceUtils;
import com.zallalio.commonutilits.SystemProperties;
import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.commonutilits.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Screen state lives in fields shared by onKeyDown, the message handler and the write helpers. All
 * of these run on the thread that built the activity, except the key injection in actionKey.
 */
public class ObbMountActivity extends BaseActivity {

    private final static String TAG = "Factory.ObbMountActivity";

    /**
     * Message codes posted by onKeyDown and read by handler. Each code chooses the text and color
     * of the status note and whether the write flow continues.
     */
    private static final int UPDATE_MESSAGE_SN = 30;
    private static final int ERROR_MESSAGE_SN = 31;
    private static final int UPDATE_MESSAGE_MAC = 32;
    private static final int ERROR_MESSAGE_MAC = 33;
    private static final int UPDATE_MESSAGE_MAC_COMPARE = 42;
    private static final int UPDATE_MESSAGE_MAC_COMPARE_NO_MATCH = 43;
    private static final int ERROR_MESSAGE_MAC_COMPARE_MAC_PREFIX = 57;

    /**
     * checkLetterStatus sets this to true before every getInputCode call, so letters always come
     * out uppercase and KEYCODE_MINUS gives '_'.
     */
    private boolean mCaps;
    private TextView mCurrentModelTextView;
    private TextView mCurrentHWTextView;
    private TextView mCurrentBuildDateTextView;
    private TextView mCurrentSNTextView;
    private TextView mCurrentMACTextView;
    private TextView mWriteMac;
    private TextView mSNWrite;
    /**
     * The launching intent's "index" extra, defaulting to 0. It is handed back as "curindex" when
     * the screen ends with a result.
     */
    private int mIndex;
    private TableRow tab_st_burn;
    private TextView txv_st_result;
    private String mRecieveSn = "";
    /**
     * onKeyDown sets the scanned string here before posting a message, because handler reads it
     * later, when the message runs.
     */
    private String mRecieveMac = "";
    private boolean mWriteSnSuccess = false;
    private boolean mWriteMacSuccess = false;
    /**
     * Set when a scanned MAC differs from the stored one, so that the next differing scan is
     * written. Enter, navigation, volume, menu and every error path clear it.
     */
    private boolean mMacUpdate = false;

    private String mCurrentSNStr;
    /**
     * Raw text of the "mac" node, colons included. It keeps its previous value when a read returns
     * null or empty.
     */
    private String mCurrentMACStr = "";
    private TextView mMacBrunNote;
    /**
     * Count and text of the characters collected so far. Both reset after twelve characters, after
     * 500 ms with no key, or on any non-character key except shift.
     */
    private int mScanNum = 0;
    private String mScan = "";
    private TextView mFirmwareVersion;
    private String mSoftVersionStr = "";

    /**
     * Bound to the looper of the thread that builds the activity. Each case relies on mRecieveMac
     * and mWriteMacSuccess having been set before the message was posted.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_MESSAGE_SN:
                    SNNodeWriteUpdateUI(mRecieveSn, mWriteSnSuccess);
                    break;
                case ERROR_MESSAGE_SN:
                    SNNodeWriteUpdateUI(mRecieveSn, false);
                    Toast.makeText(ObbMountActivity.this, R.string.str_sn_error, Toast.LENGTH_LONG).show();
                    break;
                case UPDATE_MESSAGE_MAC:
                    MACNodeWriteUpdateUI(mRecieveMac, mWriteMacSuccess);
                    break;
                case ERROR_MESSAGE_MAC:
                    MACNodeWriteUpdateUI(mRecieveMac, false);
                    Toast.makeText(ObbMountActivity.this, R.string.str_mac_error, Toast.LENGTH_LONG).show();
                    break;
                // The stored MAC already equals the scan, so nothing is written and the flow goes
                // straight to the key-burn and result step.
                case UPDATE_MESSAGE_MAC_COMPARE:
                    mMacBrunNote.setVisibility(View.VISIBLE);
                    mMacBrunNote.setText(R.string.str_mac_match);
                    mMacBrunNote.setBackgroundResource(R.color.green);
                    mWriteMac.setText(mRecieveMac);
                    updateWriteKeyState(mRecieveMac);
                    break;
                // Shows the mismatch only. onKeyDown has left mMacUpdate set, so the next
                // 12-character scan that also differs from the stored MAC is written.
                case UPDATE_MESSAGE_MAC_COMPARE_NO_MATCH:
                    mMacBrunNote.setVisibility(View.VISIBLE);
                    mMacBrunNote.setText(R.string.str_mac_notmatch);
                    mMacBrunNote.setBackgroundResource(R.color.red);
                    mWriteMac.setText(mRecieveMac);
                    break;
                case ERROR_MESSAGE_MAC_COMPARE_MAC_PREFIX:
                    mMacBrunNote.setVisibility(View.VISIBLE);
                    mMacBrunNote.setText(R.string.str_mac_write_prefix_error);
                    mMacBrunNote.setBackgroundResource(R.color.red);
                    mWriteMac.setText(mRecieveMac);
                    Toast.makeText(ObbMountActivity.this, R.string.str_mac_write_prefix_error, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Filled by initStData. keyNum becomes -1 when the count in the file disagrees with the number
     * of records. stMap maps each 12-character MAC to its 32-character key.
     */
    private int keyNum = 0;
    private int keyNumInFile = 0;
    private HashMap<String, String> stMap = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityManager.getActivityManager().addActivity(this);
        initView();
        super.onCreate(savedInstanceState);
        getSystemInfo();
        mIndex = getIntent().getIntExtra("index", 0);
        initWriteTestView();
        // Each key flag starts as true. key_st is set only when the platform is not AllWinner. On
        // AllWinner, st_burn clears key_st first and sets it back only on success.
        PreferenceUtils.setParameter(this, "key_hdcp", true);
        PreferenceUtils.setParameter(this, "key_hdcp22", true);
        PreferenceUtils.setParameter(this, "key_dtv", true);
        PreferenceUtils.setParameter(this, "key_playready", true);
        PreferenceUtils.setParameter(this, "key_widewine", true);
        PreferenceUtils.setParameter(this, "key_custom", true);
        PreferenceUtils.setParameter(this, "key_attestkey", true);
        PreferenceUtils.setParameter(this, "key_audio", true);
        if (!PlatformUtils.isPlatformAllWinner()) {
            PreferenceUtils.setParameter(this, "key_st", true);
        }
    }

    private void initView() {
        setContentView(R.layout.tabletest);
    }

    /**
     * Returns the st_T10 path under the first USB root that has a VideoStrong folder. It returns
     * null when there is no such drive or the file is missing.
     */
    private String getSTKeyUSB() {
        File dirFile = null;
        String dirPath;
        String keyUSB = getKeyUSB();
        dirPath = keyUSB + "/VideoStrong/Key/st_T10";
        if (keyUSB != null) {
            dirFile = new File(dirPath);
        }
        if (dirFile == null || !dirFile.exists()) {
            return null;
        }
        return dirPath;
    }

    /**
     * File layout: a 6-digit key count followed by 44-char records,
     * each a 12-char MAC and its 32-char st key.
     */
    private void initStData(String stPath) {
        // Example: "000002" followed by 88 characters gives keyNum 2 and keyNumInFile 2. Record 1
        // then takes its MAC from characters 50 to 62 and its key from 62 to 94. A file shorter
        // than six characters, or a count that is not a number, throws out of here. Nothing in
        // st_burn catches it.
        String st = CommonUtilits.readFile(stPath).trim().replaceAll("\r|\n", "");
        keyNum = Integer.parseInt(st.substring(0, 6));
        // Integer division drops a partial trailing record. For example, 90 characters count as
        // two records.
        keyNumInFile = st.substring(6).length() / 44;
        Log.d("st key", "keyNum is " + keyNum + " and keyNumInFile is " + keyNumInFile);
        // A zero count or a mismatch leaves stMap as it was. st_burn then finds a key only if one
        // is already present for the scanned MAC.
        if (keyNum == keyNumInFile && keyNum != 0) {
            for (int i = 0; i < keyNum; i++) {
                stMap.put(st.substring(6 + i * 44, 18 + i * 44), st.substring(18 + i * 44, 50 + i * 44));
            }
        } else {
            keyNum = -1;
        }
    }

    /**
     * Clears key_st before anything else, so only a full success sets it back to true. The lookup
     * uses the uppercase scanned MAC and must match the file's 12 characters exactly. Every
     * outcome shows the result row, green on success and red with a reason otherwise.
     */
    private boolean st_burn() {
        Log.d(TAG, "st_burn...");
        PreferenceUtils.setParameter(this, "key_st", false);
        String stPath = getSTKeyUSB();
        boolean ret = false;
        if (null != stPath) {
            Log.d("st key", "stPath!=null and mac=" + mRecieveMac);
            initStData(stPath);
            if (stMap.containsKey(mRecieveMac)) {
                String currentSt = stMap.get(mRecieveMac);
                if (null == currentSt) {
                    tab_st_burn.setVisibility(View.VISIBLE);
                    txv_st_result.setBackgroundResource(R.color.red);
                    txv_st_result.setText("烧录失败，st为空");
                } else {
                    PlatformUtils.writeSysFs("usid", currentSt);
                    // Success means the raw "usid" read-back equals the key that was written. The
                    // hex conversion used for display is not applied here.
                    if (readSN().equals(currentSt)) {
                        tab_st_burn.setVisibility(View.VISIBLE);
                        txv_st_result.setBackgroundResource(R.color.green);
                        txv_st_result.setText("烧录成功");
                        PreferenceUtils.setParameter(this, "key_st", true);
                        ret = true;
                    } else {
                        tab_st_burn.setVisibility(View.VISIBLE);
                        txv_st_result.setBackgroundResource(R.color.red);
                        txv_st_result.setText("烧录失败");
                    }
                }
            } else {
                tab_st_burn.setVisibility(View.VISIBLE);
                txv_st_result.setBackgroundResource(R.color.red);
                txv_st_result.setText("烧录失败，mac不匹配");
            }
        } else {
            tab_st_burn.setVisibility(View.VISIBLE);
            txv_st_result.setBackgroundResource(R.color.red);
            txv_st_result.setText("烧录失败，st key不存在");
        }
        return ret;
    }

    public static String getVersion() {
        return SystemProperties.get("ro.build.display.id", "");
    }

    /**
     * On success it rereads "usid" into the SN view. In both cases the write field shows strSN.
     */
    private void SNNodeWriteUpdateUI(String strSN, boolean bRet) {
        if (bRet) {
            mMacBrunNote.setVisibility(View.VISIBLE);
            mMacBrunNote.setText(R.string.str_sn_write_success);
            mMacBrunNote.setBackgroundResource(R.color.green);
            SNNodeRead(true);
        } else {
            mMacBrunNote.setVisibility(View.VISIBLE);
            mMacBrunNote.setText(R.string.str_sn_write_failed);
            mMacBrunNote.setBackgroundResource(R.color.red);

        }
        mSNWrite.setText(strSN);
    }

    /**
     * Writes the colon-separated form to the "mac" node. It returns true in every case, so the
     * handler's success branch follows each write.
     */
    private boolean MACNodeWrite_new(String strMac) {
        String strMACFormat = convertMacToMacWithColon(strMac);
        PlatformUtils.writeSysFs("mac", strMACFormat);
        return true;
    }

    private boolean MACNodeWrite(String strMAC) {
        return MACNodeWrite_new(strMAC);
    }

    private void SNNodeRead(boolean bUpdateUI) {
        SNNodeRead_new(bUpdateUI);
    }

    private void MACNodeRead(boolean bUpdateUI) {
        MACNodeRead_new(bUpdateUI);
    }

    /**
     * On success it rereads the node into the current-MAC view and stores the MAC with mac_res
     * true in preferences. On failure it stores only mac_res false.
     */
    private void MACNodeWriteUpdateUI(String strMAC, boolean bRet) {
        Log.d("xtest", "MACNodeWriteUpdateUI------");
        if (bRet) {
            mMacBrunNote.setVisibility(View.VISIBLE);
            mMacBrunNote.setText(R.string.str_mac_write_success);
            mMacBrunNote.setBackgroundResource(R.color.green);
            MACNodeRead(true);
            PreferenceUtils.setParameter(getApplicationContext(), "mac", strMAC);
            PreferenceUtils.setParameter(getApplicationContext(), "mac_res", true);

        } else {
            mMacBrunNote.setVisibility(View.VISIBLE);
            mMacBrunNote.setText(R.string.str_mac_write_failed);
            mMacBrunNote.setBackgroundResource(R.color.red);
            PreferenceUtils.setParameter(getApplicationContext(), "mac_res", false);
        }
        mWriteMac.setText(strMAC);
        // Only a written MAC goes on to the key state and the screen's passing result.
        if (bRet) {
            updateWriteKeyState(strMAC);
        }
    }

    /**
     * The burn result gates the rest only when the platform is AllWinner and ro.vendor.keyburn.st
     * is true. Otherwise key_st stays true. When a burn fails, the screen stays open with the red
     * result row.
     */
    private void updateWriteKeyState(String strMac) {
        boolean key_st = true;
        if (!PlatformUtils.isPlatformAllWinner() || !ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.st")) {
            key_st = true;
        } else {
            key_st = st_burn();
        }

        if (key_st) {
            String path = getKeyUSB();
            if (path != null) {
                try {
                    // Appends "chipId--MAC--usid" to a file named after the hardware barcode. An
                    // IOException, for example when the VsFactoryTest folder is missing and
                    // createNewFile fails, is swallowed, so the result is still set and the screen
                    // still closes.
                    writeToFileWrap(path + "/VideoStrong/VsFactoryTest/" + DeviceUtils.createHwBarCode(this) + ".txt", DeviceUtils.getchipId() + "--" + strMac + "--" + readSN());
                } catch (IOException e) {
                }
            }
            Log.d("xtest", "success---");
            Intent intent = getIntent();
            intent.putExtra("mac_str", strMac);
            intent.putExtra("curindex", mIndex);
            // The injected back key reaches onKeyDown, which finishes the activity. The caller
            // therefore receives result 1 with mac_str and curindex.
            setResult(1, intent);
            actionKey(KeyEvent.KEYCODE_BACK);
        }
    }

    private String readSN() {
        return PlatformUtils.readSysFs("usid");
    }

    /**
     * Opens the file in append mode and adds CRLF after the content. It flushes, fsyncs the
     * descriptor and then calls syncCmd, so the line reaches the storage device before the method
     * returns.
     */
    private void writeToFileWrap(String path, String content) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            file.createNewFile();
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(content.getBytes());
            out.write("\r\n".getBytes());
            out.flush();
            out.getFD().sync();
            CommonUtilits.syncCmd();
        }
    }

    /**
     * Returns the first entry from Utils.getUsbPaths, in list order, that has a VideoStrong
     * subfolder, or null if none has one.
     */
    private String getKeyUSB() {
        List<String> mUsbPathList;
        String path = null;
        mUsbPathList = Utils.getUsbPaths();
        for (int i = 0; i < mUsbPathList.size(); i++) {
            String newPath = mUsbPathList.get(i);
            File mkeyFile = new File(newPath + "/VideoStrong");
            boolean found = mkeyFile.exists();
            if (found) {
                path = newPath;
                break;
            }
        }
        return path;
    }

    /**
     * Instrumentation's synchronous send methods throw when called on the main thread, hence the
     * new thread. Any exception, such as a refused injection, is only printed.
     */
    public void actionKey(final int key) {
        new Thread() {
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Passes the "usid" text through CHexConver.hexStr2Str before caching and showing it. A null
     * or empty read leaves mCurrentSNStr unchanged.
     */
    private void SNNodeRead_new(boolean bUpdateUI) {
        String str = null;
        String strTmp = null;;
        str = PlatformUtils.readSysFs("usid");

        if (str != null && str.length() > 0) {
            strTmp = CHexConver.hexStr2Str(str);
            mCurrentSNStr = strTmp;
            if (bUpdateUI) {
                mCurrentSNTextView.setText(mCurrentSNStr);
            }
        }

    }

    /**
     * Keeps the node text exactly as read. A null or empty read leaves mCurrentMACStr unchanged.
     */
    private void MACNodeRead_new(boolean bUpdateUI) {
        String strTmp = null;

        strTmp = PlatformUtils.readSysFs("mac");

        if (strTmp != null && strTmp.length() > 0) {
            mCurrentMACStr = strTmp;
            if (bUpdateUI) {
                mCurrentMACTextView.setText(mCurrentMACStr);
            }
        }

    }

    /**
     * Example: KEYCODE_C with mCaps gives 'A' + 2 = "C", and KEYCODE_7 gives "7". Every other key
     * gives "", which onKeyDown treats as a non-character key.
     */
    private String getInputCode(KeyEvent event) {
        int keyCode = event.getKeyCode();
        String str = "";

        if ((keyCode >= KeyEvent.KEYCODE_A) && (keyCode <= KeyEvent.KEYCODE_Z)) {
            str += (char) ((mCaps ? 'A' : 'a') + (keyCode - KeyEvent.KEYCODE_A)) + "";
        } else if ((keyCode >= KeyEvent.KEYCODE_0) && (keyCode <= KeyEvent.KEYCODE_9)) {
            str += ((char) (('0' + (keyCode - KeyEvent.KEYCODE_0)))) + "";
        } else {
            switch (keyCode) {
            case KeyEvent.KEYCODE_MINUS:
                str = (mCaps ? '_' : '-') + "";
                break;
            case KeyEvent.KEYCODE_BACKSLASH:
                str = (mCaps ? '|' : '\\') + "";
                break;
            case KeyEvent.KEYCODE_PERIOD:
                str = ".";
                break;
            case KeyEvent.KEYCODE_SLASH:
                str = "/";
                break;
            default:
                break;
            }
        }

        return str;
    }

    /**
     * Ignores the event and forces uppercase, so the prefix, "D076" and file-key comparisons all
     * see uppercase text.
     */
    private void checkLetterStatus(KeyEvent event) {
        mCaps = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String strTmp = null;
        checkLetterStatus(event);
        strTmp = getInputCode(event);
        Log.d("hyc", "scanStr : " + strTmp);
        if (strTmp.length() > 0) {
            mScan += strTmp;
            mScanNum++;
            if (mScanNum == 12) {
                mMacBrunNote.setVisibility(View.INVISIBLE);
                /*
                *  The second digit is 0, 2, 4, 6, 8, A, C, E; a non-hex one (-1) is refused too
                */
                if (Character.digit(mScan.charAt(1), 16) % 2 == 0) {
                    Log.i(TAG, " mac string = " + mScan);
                    // The prefix check applies only when ToolsUtil.MAC_PREFIX is non-empty. This
                    // branch returns before the 500 ms clear is re-armed.
                    if (!TextUtils.isEmpty(ToolsUtil.MAC_PREFIX) && !mScan.startsWith(ToolsUtil.MAC_PREFIX)) {
                        Log.d(TAG, "MAC 前缀不符");
                        mRecieveMac = mScan;
                        handler.sendEmptyMessage(ERROR_MESSAGE_MAC_COMPARE_MAC_PREFIX);
                        mScan = "";
                        mMacUpdate = false;
                        return true;
                    }
                    Log.d(TAG, "MAC 前缀校验通过...");
                    if (SystemProperties.getBoolean("persist.change.macprefix", false)) {
                        // replace the leading "D" of a D076 address with "C"
                        if (mScan.startsWith("D076")) {
                            // Example: D07612345678 becomes C07612345678, keeping twelve
                            // characters.
                            String sRealMac = mScan.substring(1, mScan.length());
                            mScan = "C" + sRealMac;
                        }
                    }
                    mRecieveMac = mScan;
                    MACNodeRead(false);
                    // A node with nothing in it is written at once, without asking for a second
                    // scan.
                    if (mCurrentMACStr == null || mCurrentMACStr.length() == 0) {
                        Log.i(TAG, " first write mac");
                        mMacUpdate = false;
                        mWriteMacSuccess = MACNodeWrite(mRecieveMac);
                        handler.sendEmptyMessage(UPDATE_MESSAGE_MAC);
                    } else {
                        // The stored form "C0:76:12:34:56:78" becomes C07612345678 once the colons
                        // are removed. The comparison is case-sensitive.
                        if (mRecieveMac.equals(mCurrentMACStr.replace(":", ""))) {
                            mMacUpdate = false;
                            handler.sendEmptyMessage(UPDATE_MESSAGE_MAC_COMPARE);
                        } else {
                            // a differing MAC is only written when scanned a second time
                            if (mMacUpdate) {
                                mMacUpdate = false;
                                mWriteMacSuccess = MACNodeWrite(mRecieveMac);
                                handler.sendEmptyMessage(UPDATE_MESSAGE_MAC);
                            } else {
                                mMacUpdate = true;
                                handler.sendEmptyMessage(UPDATE_MESSAGE_MAC_COMPARE_NO_MATCH);
                            }
                        }
                    }
                    mScan = "";
                    mScanNum = 0;
                } else {
                    Log.i(TAG, "err mac string = " + mScan);
                    mRecieveMac = mScan;
                    handler.sendEmptyMessage(ERROR_MESSAGE_MAC);
                    mScan = "";
                    mScanNum = 0;
                    mMacUpdate = false;
                }
            }
            // Every character re-arms the 500 ms clear, so the characters of one MAC must arrive
            // less than 500 ms apart.
            mClearScanHandler.removeCallbacks(mClearScanRunnable);
            mClearScanHandler.postDelayed(mClearScanRunnable, 500);
        } else {
            // Shift keys are skipped so that a shifted character does not drop the partial scan.
            // Any other non-character key drops it.
            switch (keyCode) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                break;
            default:
                mScan = "";
                mScanNum = 0;
                break;
            }
        }
        // A numpad enter ends the scan, cancels any pending second-scan confirmation and consumes
        // the key.
        if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            mScan = "";
            mScanNum = 0;
            mMacUpdate = false;
            return true;
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_MENU:
            mScan = "";
            mScanNum = 0;
            mMacUpdate = false;
            break;
        // Opens VideoBurning and finishes this screen without setting a result.
        case KeyEvent.KEYCODE_PROG_GREEN:
            Log.d("xtest", "KEYCODE_PROG_GREEN---");
            mScan = "";
            mScanNum = 0;
            mMacUpdate = false;
            Intent intent = new Intent(this, VideoBurning.class);
            startActivity(intent);
            finish();
            return true;
        default:
            break;
        }

        // Back finishes the screen. The caller gets whatever result updateWriteKeyState set
        // earlier, or none if it was never set.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                Log.d("xtest", "KEYCODE_BACK---");
                finish();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The clear resets only the collected characters. mMacUpdate survives, so a pending
     * second-scan confirmation outlasts a pause between scans.
     */
    private Handler mClearScanHandler = new Handler();
    private Runnable mClearScanRunnable = new Runnable() {
        public void run() {
            Log.i(TAG, "---------onKeyDown-------mClearScanRunnable------------");
            mScan = "";
            mScanNum = 0;
        }
    };

    /**
     * Passes false because the views are not bound yet. initWriteTestView shows the cached values
     * afterwards.
     */
    private void getSystemInfo() {
        SNNodeRead(false);
        MACNodeRead(false);
    }

    /**
     * Example: C07612345678 becomes C0:76:12:34:56:78. The input needs at least twelve characters
     * or substring throws. onKeyDown passes only 12-character scans.
     */
    private String convertMacToMacWithColon(String strMac) {
        String sRet = "";
        String dRet = "";
        dRet = Integer.toHexString(0x3a);

        Log.d(TAG, "convertMacToMacWithColon strMac= " + strMac + "leng=" + strMac.length());
        sRet = strMac.substring(0, 2) + ":" + strMac.substring(2, 4) + ":" +
               strMac.substring(4, 6) + ":" + strMac.substring(6, 8) + ":" +
               strMac.substring(8, 10) + ":" + strMac.substring(10, 12);
        Log.d(TAG, "convertMacToMacWithColon sRet= " + sRet + "leng=" + sRet.length());

        return sRet;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ActivityManager.getActivityManager().removeActivity(this);
        // Drops the queued message codes so handler does not update views after the activity is
        // gone.
        handler.removeMessages(UPDATE_MESSAGE_SN);
        handler.removeMessages(ERROR_MESSAGE_SN);
        handler.removeMessages(UPDATE_MESSAGE_MAC);
        handler.removeMessages(ERROR_MESSAGE_MAC);
        handler.removeMessages(UPDATE_MESSAGE_MAC_COMPARE);
        handler.removeMessages(UPDATE_MESSAGE_MAC_COMPARE_NO_MATCH);
        super.onDestroy();
    }

    /**
     * Binds the views and fills the model line as "model-wifi module", followed by board and build
     * date. It then shows the SN and MAC cached by getSystemInfo, so it must run after that call.
     */
    public void initWriteTestView() {
        setContentView(R.layout.write_view_layout);
        mFirmwareVersion = (TextView) findViewById(R.id.soft_version);
        mMacBrunNote = (TextView) findViewById(R.id.mac_brun_note);
        mCurrentModelTextView = (TextView) findViewById(R.id.current_model_textview);
        mCurrentHWTextView = (TextView) findViewById(R.id.current_hw_textview);
        mCurrentBuildDateTextView = (TextView) findViewById(R.id.current_builddate_textview);
        mCurrentSNTextView = (TextView) findViewById(R.id.current_sn_textview);
        mCurrentMACTextView = (TextView) findViewById(R.id.current_mac_textview);
        mWriteMac = (TextView) findViewById(R.id.write);
        mSNWrite = (TextView) findViewById(R.id.sn_write);
        tab_st_burn = (TableRow) findViewById(R.id.tab_st_burn);
        txv_st_result = (TextView) findViewById(R.id.txv_st_result);
        String version = getVersion();
        mSoftVersionStr = version;
        if (version != null) {
            mFirmwareVersion.setText(version);
        }
        mCurrentModelTextView.setText(SystemProperties.get("ro.product.model", "") + "-" +
                                      SystemProperties.get("ro.platform.wifi.module", ""));
        mCurrentHWTextView.setText(SystemProperties.get("ro.product.board", ""));
        mCurrentBuildDateTextView.setText(SystemProperties.get("ro.build.date", ""));

        if (mCurrentSNStr != null) {
            mCurrentSNTextView.setText(mCurrentSNStr);
        }
        if (mCurrentMACStr != null) {
            mCurrentMACTextView.setText(mCurrentMACStr);
        }


    }

}
