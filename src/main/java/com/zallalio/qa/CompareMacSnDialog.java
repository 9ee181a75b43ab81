/*
 * Checks a scanned MAC address and then, optionally, a scanned serial number against values read
 * from the device's system nodes, showing each result in a coloured tip line. Key presses arrive
 * through onKeyDown. Letter and digit keys become characters appended to the shared buffer mScan,
 * and Enter or D-pad centre submits the buffer for comparison. The MAC step runs first. Once it
 * matches, isMacPass routes later keys to the SN step, and when a nonzero SN length is configured
 * the SN view is set up one second later through mHandler. Every submitted check clears the
 * buffer, whatever its result.
 */
package com.zallalio.qa;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zallalio.PlatformUtils;
import com.zallalio.commonutilits.ToolsUtil;

import java.util.regex.Pattern;

public class CompareMacSnDialog extends Dialog {
    private TextView tvTitle, tvMessage, tvMacOrSn, tvTip;
    /**
     * mScan accumulates characters since the last reset; macFromNode and snFromNode hold the
     * reference values shown in tvMessage.
     */
    private String mScan = "", macFromNode, snFromNode;
    private int mSerialNumberCount;
    /**
     * mCaps picks upper-case letters in getInputCode; isMacPass moves key handling from the MAC
     * step to the SN step once the MAC matches.
     */
    private boolean mCaps = true, isMacPass = false;

    public CompareMacSnDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_compare_mac_sn);
        setCanceledOnTouchOutside(false);
        initView();
        // initView must run first, because initData writes into tvMessage.
        initData();
    }

    private void initData() {
        macFromNode = PlatformUtils.readSysFs("mac");
        tvMessage.setText(macFromNode);
        // A value of 0 turns the SN step off: onKeyDown skips setSN and setMac never schedules
        // startCheckSn.
        mSerialNumberCount = ToolsUtil.checkPropIntegerValue("ro.vendor.platform.snlength");
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_mac_sn_title);
        tvMessage = findViewById(R.id.tv_mac_sn_message);
        tvMacOrSn = findViewById(R.id.et_mac_sn);
        tvTip = findViewById(R.id.tv_tip_mac_sn);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isMacPass) {
            if (mSerialNumberCount != 0)
                setSN(keyCode, event);
        } else {
            setMac(keyCode, event);
        }
        // The key always goes on to Dialog's default handling as well, whatever the scan step did
        // with it.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unlike setMac, the current key's character is appended before the Enter check; getInputCode
     * returns "" for Enter and D-pad centre, so nothing is added by the submitting key.
     */
    private void setSN(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_NUMPAD_ENTER://小键盘回车键
                // Numpad Enter discards the buffer instead of submitting it.
                mScan = "";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MENU:
                // Navigation, volume and menu keys also discard partial input, so their presses
                // leave no prefix in the next scan.
                mScan = "";
                break;
            default:
                String scanStr = getInputCode(event);
                if (!scanStr.equals("")) {
                    mScan += scanStr;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.d("CompareMacSnDialog", "mScan.length" + mScan.length());
                    tvMacOrSn.setText(mScan);
                    // Length is checked before content; for example, with a configured length of
                    // 16, a 15-character scan reports a length error without being compared.
                    if (mScan.length() != mSerialNumberCount) {
                        tvTip.setText("扫描的长度错误");
                        tvTip.setTextColor(Color.RED);
                        tvTip.setVisibility(View.VISIBLE);
                        mScan = "";
                    } else if (!mScan.equals(snFromNode)) {
                        tvTip.setText("扫描的SN错误");
                        tvTip.setTextColor(Color.RED);
                        tvTip.setVisibility(View.VISIBLE);
                        mScan = "";
                    } else {
                        tvTip.setText("扫描的SN正确");
                        tvTip.setTextColor(Color.GREEN);
                        tvTip.setVisibility(View.VISIBLE);
                        // The SN step stays active after success, so another scan can be checked.
                        mScan = "";
                    }
                }
                break;
        }

    }

    private void setMac(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_NUMPAD_ENTER://小键盘回车键
                mScan = "";
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MENU:
                mScan = "";
                break;
            default:
                String scanStr = getInputCode(event);
                if (!scanStr.equals("")) {
                    mScan += scanStr;
                    Log.d("CompareMacSnDialog", "mScan : " + mScan);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    tvMacOrSn.setText(mScan);
                    // A MAC without separators has 12 hex digits, e.g. "001A2B3C4D5E".
                    if (mScan.length() != 12) {
                        mScan = "";
                        tvTip.setText("扫描的长度不对");
                        tvTip.setTextColor(Color.RED);
                        tvTip.setVisibility(View.VISIBLE);
                    } else if (!Pattern.compile("([A-Fa-f0-9]{12})").matcher(mScan).matches()) {
                        tvTip.setText("MAC格式错误");
                        tvTip.setTextColor(Color.RED);
                        tvTip.setVisibility(View.VISIBLE);
                        mScan = "";
                    } else {
                        // Colons are stripped from the node value, so "00:1A:2B:3C:4D:5E" becomes
                        // "001A2B3C4D5E"; equals is case-sensitive, so scanned upper-case letters
                        // only match upper-case letters in the node.
                        String macWithoutColon = macFromNode.replace(":", "");
                        if (mScan.equals(macWithoutColon)) {
                            tvTip.setText("扫描的MAC正确");
                            tvTip.setTextColor(Color.GREEN);
                            tvTip.setVisibility(View.VISIBLE);
                            mScan = "";
                            // From here onKeyDown sends keys to setSN, or to neither handler when
                            // the SN length is 0; nothing sets it back.
                            isMacPass = true;
                            if (mSerialNumberCount != 0) {
                                // 如果配置了SN长度，在mac对比通过后，1s后去读sn号
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mHandler.sendEmptyMessage(0);
                                    }
                                }, 1000);
                            }
                        } else {
                            tvTip.setText("扫描的MAC错误");
                            tvTip.setTextColor(Color.RED);
                            tvTip.setVisibility(View.VISIBLE);
                            mScan = "";
                        }
                    }
                }
                break;
        }
    }

    /**
     * Reacts only to what == 0, the message posted after the MAC passes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                startCheckSn();
            }
        }
    };

    /**
     * 开启第二步：验证SN
     */
    private void startCheckSn() {
        // Reuses the MAC step's views for the SN step: title, reference value and scanned text are
        // replaced and the old tip is hidden.
        tvTitle.setText("设备SN：");
        snFromNode = PlatformUtils.readSysFs("usid");
        tvMessage.setText(snFromNode);
        tvMacOrSn.setText("");
        tvTip.setVisibility(View.INVISIBLE);
    }

    /**
     * Maps keys A–Z and 0–9 to one character and every other key to "".
     */
    private String getInputCode(KeyEvent event) {
        int keyCode = event.getKeyCode();
        String inputStr = "";

        if (KeyEvent.KEYCODE_A <= keyCode && KeyEvent.KEYCODE_Z >= keyCode) {
            // Letter keycodes are contiguous, so the offset from KEYCODE_A is added to 65 ('A') or
            // 97 ('a'); KEYCODE_C gives 65 + 2 = 'C'.
            inputStr += (char) (((mCaps ? 65 : 97) + keyCode) - KeyEvent.KEYCODE_A);
        } else if (KeyEvent.KEYCODE_0 <= keyCode && KeyEvent.KEYCODE_9 >= keyCode) {
            // KEYCODE_0 is 7, so adding 48 and subtracting 7 yields the digit's character;
            // KEYCODE_5 (12) gives 12 + 48 - 7 = 53, which is '5'.
            keyCode += 48;
            inputStr += (char) (keyCode - 7);
        }
        return inputStr;
    }
}
