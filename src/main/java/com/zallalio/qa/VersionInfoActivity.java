/*
 * Full-screen check screen that shows firmware version, model, Wi-Fi module, build number, flash
 * size and DDR size, and checks a 16-character barcode typed in by a scanner acting as a keyboard.
 * onCreate sets result 0 and finishes when the "vercheck" extra is missing, reads two sysfs files,
 * and fills the views in setVersionInfo. setVersionInfo also keeps the formatted DDR text in strs
 * for later comparison. onKeyDown turns each key into a character through checkLetterStatus and
 * getInputCode, collects the characters in mScan, and on Enter passes them to
 * checkFirmwareSuccessed. When every field matches the device, the code is saved under
 * "key_hardware_info" and the activity finishes with result 1.
 */
package com.zallalio.qa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zallalio.commonutilits.CommonUtilits;
import com.zallalio.commonutilits.DeviceUtils;
import com.zallalio.commonutilits.SystemProperties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class VersionInfoActivity extends BaseActivity  {

    private TextView mCurrentModelTextView;
    private TextView mCurrentBuildDateTextView;
    private TextView mFirmwareVersion;
    private TextView tv_ddrsize;
    private TextView barcode;
    private TextView bt_check;
    private TextView hardware_code;
    private String wifi_type = "";
    private String wifi_sdio = "";
    /**
     * Whether the current letter key should produce uppercase; set by checkLetterStatus before
     * each getInputCode call.
     */
    private boolean mCaps; // 大小写 
    private TextView internal_size;
    String flashSizeDigits = "";
    String ddrSizeDigits = "";
    String buildTimeCode = "";
    String modelCode = "";
    private String strs = "";
    private String scanString = "";
    private String lastString = "";
    private int mScanNum = 0;
    private String mScan = "";
    /**
     * 1 while a Shift press is waiting to apply to the next non-Shift key.
     */
    private int shiftPending = 0;// 是否要大写

    /**
     * Only the one key after a Shift press comes out uppercase. Shift down sets the pending flag,
     * and the next other key reads it and clears it. For example, Shift, A, B yields "Ab".
     */
    private void checkLetterStatus(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT
                || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                shiftPending = 1;
                mCaps = true; // 将键盘状态设置为大写
            } else {
                mCaps = false; // 将键盘状态锁定为小写
            }
        } else {
            if (shiftPending == 1) {
                mCaps = true; // 将键盘状态设置为大写
                shiftPending = 0; // 将大写的标志置0，防止对下一个按键的影响
            } else {
                mCaps = false; // 没有按下Shift时为小写
            }
        }
    }
    
    /**
     * Letters and digits are computed as offsets from KEYCODE_A and KEYCODE_0, e.g. KEYCODE_C with
     * mCaps gives 'A' + 2 = 'C'. A few punctuation keys are mapped one by one. Every other key,
     * such as Enter or Shift, returns "", so it adds nothing to the scan buffer.
     */
    private String getInputCode(KeyEvent event) {
		int keyCode = event.getKeyCode();
		String inputCode = "";
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) { // 按下a-z键时的动作
			// 转成大写或小写
			inputCode += (char) ((mCaps ? 'A' : 'a') + (keyCode - KeyEvent.KEYCODE_A));
		} else if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) { // 按下0-9键时的动作
			inputCode += (char) ('0' + (keyCode - KeyEvent.KEYCODE_0));
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_SLASH:
				inputCode = "/";
				return inputCode;
			case KeyEvent.KEYCODE_BACKSLASH:
				// With mCaps, backslash and minus give their shifted characters, '|' and '_'.
				inputCode = (mCaps ? '|' : '\\') + "";
				break;
			case KeyEvent.KEYCODE_PERIOD:
				inputCode = ".";
				break;
			case KeyEvent.KEYCODE_MINUS:
				inputCode = (mCaps ? '_' : '-') + "";
				break;
			case KeyEvent.KEYCODE_SPACE:
				inputCode = " ";
				break;
			}
		}
		return inputCode; // 返回按下的键
	}
    

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("VersionInfoActivity", "keyCode:" + keyCode);
        checkLetterStatus(event); // 初始化键盘的状态
		String inputCode = getInputCode(event);
		// mScanNum counts the characters collected for the current barcode.
		if (inputCode.length() > 0) {
			mScan += inputCode;
			mScanNum++;
		}
        // Enter or DPAD center ends a barcode: it is shown, checked, and the buffer is reset
        // whether or not the check passed.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
				Log.d("scan code", "mScan" + " : " + mScan);
				barcode.setText(mScan);
				if(checkFirmwareSuccessed(mScan)==1){
					this.setResult(1);
					finish();
				}
				mScan = "";
				mScanNum = 0;
		}
		// Home returns false here without reaching super.onKeyDown.
		if (keyCode==KeyEvent.KEYCODE_HOME) {
			
			return false;
		}
		// Back reports result 1 only if a hardware code was saved by an earlier successful check,
		// then falls through to super.onKeyDown.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			if(PreferenceUtils.getString(this, "key_hardware_info", "").equals("")){
                setResult(0);
            }else{
                setResult(1);
            }
		}
		
		
		// The HDMI 2 input key opens the video burn-in screen.
		if (keyCode == KeyEvent.KEYCODE_TV_INPUT_HDMI_2){
			Intent intent = new Intent(VersionInfoActivity.this,VideoBurning.class);
			startActivity(intent);
		}
		
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("dotest", "VersionInfoActivity--->onCreate:");
        Window window=getWindow();
        // requestWindowFeature must run before setContentView, so the window setup comes first.
        window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
        		WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        if(getIntent().getStringExtra("vercheck")==null){
        	setResult(0);
        	finish();
        }
        setContentView(R.layout.version_test);
        hardware_code = (TextView) findViewById(R.id.hardware_code);
		StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);

		// These sysfs values are shown in the model line built in setVersionInfo.
		wifi_type = CommonUtilits.readFile("/sys/module/gxbb_pm/parameters/wifi_type");
		wifi_sdio = CommonUtilits.readFile("/sys/bus/mmc/devices/sdio:0001/sdio:0001:1/device");
        setVersionInfo();
    }

    /**
     * Looks up the views and fills them. The DDR size comes from MemTotal, is rounded up to a tier
     * by formatMemory and formatted by CommonUtilits. strs and the internal_size text are later
     * split by checkFirmwareSuccessed, and barcode and bt_check must be set here before any key
     * arrives.
     */
    private void setVersionInfo() {
        mCurrentModelTextView = (TextView)findViewById(R.id.current_model_textview);
        mCurrentBuildDateTextView = (TextView)findViewById(R.id.current_builddate_textview);
        mFirmwareVersion = (TextView) findViewById(R.id.soft_version);
        internal_size = (TextView) findViewById(R.id.internal_size);
		tv_ddrsize = (TextView) findViewById(R.id.ddrsize);
        mFirmwareVersion.setText(getVersion());
        // Builds "model-wifimodule type:X device:Y", printing -1 in place of a sysfs value that
        // compares equal to "".
        mCurrentModelTextView.setText(SystemProperties.get("ro.product.model", "")
        		+"-"+SystemProperties.get("ro.platform.wifi.module", "")
        		+ " type:" + ((wifi_type == "") ? -1 : wifi_type)
        		+ " device:" + ((wifi_sdio == "") ? -1 : wifi_sdio));
        mCurrentBuildDateTextView.setText(SystemProperties.get("ro.build.version.incremental", ""));

        hardware_code.setText(PreferenceUtils.getString(this, "key_hardware_info", ""));
		Log.i("VersionInfoActivity", "mCurrentModelTextView.textsize = " + mCurrentModelTextView.getTextSize());
		Log.i("VersionInfoActivity", "mCurrentBuildDateTextView.textsize = " + mCurrentBuildDateTextView.getTextSize());
		long size = DeviceUtils.getInternalSize(this);
		Log.i("VersionInfoActivity", "flash size = " + size);
		String internalsize = DeviceUtils.formatterFlashSize(size);
		internal_size.setText(internalsize);
		Log.i("VersionInfoActivity", "ddr size = " + getTotalMemorySize(this));
		Log.i("VersionInfoActivity", "ddr size format = " + formatMemory(getTotalMemorySize(this)));
		strs = CommonUtilits.formatFileSize(formatMemory(getTotalMemorySize(this)));
		Log.i("VersionInfoActivity", "ddr size file format = " + strs);
		tv_ddrsize.setText(CommonUtilits.formatFileSize(formatMemory(getTotalMemorySize(this))));
		
		barcode = (TextView) findViewById(R.id.edit_text);
		bt_check = (TextView) findViewById(R.id.bt_check);
        
    }


    public static String getVersion() {
        return SystemProperties.get("ro.build.display.id", "");
    }

    /**
     * 获取系统总内存
     * 
     * @param context  可传入应用程序上下文。
     * @return  总内存大单位为B。
     */
	private long getTotalMemorySize(Context context) {
        
    	// Reads the first line of /proc/meminfo from "MemTotal:" on, strips every non-digit and
    	// treats the number as KiB. For example, "MemTotal: 2048000 kB" gives 2048000 × 1024 =
    	// 2097152000 bytes. On IOException it returns 0, which formatMemory turns into the 1G
    	// tier.
    	String dir = "/proc/meminfo";   
        try {    
            FileReader fr = new FileReader(dir);    
            BufferedReader br = new BufferedReader(fr, 2048);   
            String memoryLine = br.readLine();    
            String subMemoryLine = memoryLine.substring(memoryLine.indexOf("MemTotal:"));   
            Log.i("VersionInfoActivity", "MemTOtal: " + subMemoryLine);
            br.close();   
            fr.close();
            return Integer.parseInt(subMemoryLine.replaceAll("\\D+", "")) * 1024l;   
        } catch (IOException e) {    
            e.printStackTrace();   
        }    
        return 0;

    }
    
	/**
	 * Splits a 16-character code from the right: the last 2 characters are flash size, the 2
	 * before are DDR size, the 6 before are build time, and the rest (6) is the model. These are
	 * compared with the device in that order, and the first mismatch writes a red message to
	 * bt_check. An empty bt_check afterwards means every check passed; the code is then saved and
	 * 1 is returned.
	 */
	private int checkFirmwareSuccessed(String scanString) {
		lastString = this.scanString;
		this.scanString = scanString;
		Log.d("VersionInfoActivity", "scanString==:"+ this.scanString);
		// An empty scan (Enter alone) re-checks the previous code and shows it in hardware_code.
		if (this.scanString.isEmpty()) {
			this.hardware_code.setText(lastString);
			this.scanString = lastString;
		}
		bt_check.setText("");
		bt_check.setVisibility(View.INVISIBLE);
		if (this.scanString.isEmpty() || this.scanString.length() != 16) {
			bt_check.setText("条形码长度有误！");
			bt_check.setTextColor(Color.RED);
			}else{
			if (this.scanString != null && !this.scanString.equals("")) {
				// barcode layout: model(6) + build time(6) + DDR size(2) + flash size(2)
				flashSizeDigits = this.scanString.substring(this.scanString.length() - 2, this.scanString.length());
				ddrSizeDigits = this.scanString.substring(this.scanString.length() - 4, this.scanString.length() - 2);
				buildTimeCode = this.scanString.substring(this.scanString.length() - 10, this.scanString.length() - 4);
				modelCode = this.scanString.substring(0, this.scanString.length() - 10);

				String currentModle = SystemProperties.get("ro.product.model","");
				// Splitting on "." or "," keeps the whole-number part of the size text in element
				// 0.
				String[] ddrsize = strs.split("\\.");
				String[] in_size = internal_size.getText().toString().split("\\.");

				if (strs.contains(",")) {
					ddrsize = strs.split("\\,");
				}

				if (internal_size.getText().toString().contains(",")) {
					in_size = internal_size.getText().toString().split("\\,");
				}

				System.out.println("*****currentModle********" + currentModle);
				System.out.println("*****ddrsize[]********" + tv_ddrsize.getText().toString());
				System.out.println("*****in_size[]********" + internal_size.getText().toString());

				Log.i("VersionInfoActivity", "ddrsize[0] = " + ddrsize[0]);
				Log.i("VersionInfoActivity", "bAS = " +ddrSizeDigits);
				Log.i("VersionInfoActivity", "ddrsize[0] = " + ddrsize[0]);
				Log.i("VersionInfoActivity", "aAs = " +flashSizeDigits);

				// The flash integer part is cut to its first two characters when three or more
				// long, e.g. "128" becomes "12", and a single digit is padded later, "8" to "08".
				String asHDigits = in_size[0];
				if(asHDigits.length()>=3){
					asHDigits=asHDigits.substring(0, 2);
				}
				// The device model is forced to exactly 6 characters, cut or padded with "_", e.g.
				// "ABC" becomes "ABC___", to match the model field.
				if (currentModle.length() > 6) {
					currentModle = currentModle.substring(0, 6);
				}
				if(currentModle.length() < 6){
					for (int i = currentModle.length(); i < 6; i++) {
						currentModle = currentModle + "_";
					}
				}

				if (currentModle.equals(modelCode)) {
					String createBuildTime = DeviceUtils.createBuildTime();
					if (!createBuildTime.equals(buildTimeCode)) {
						bt_check.setText("编译时间不对应");
						bt_check.setTextColor(Color.RED);
					} else {
						// A one-digit DDR size is padded to the barcode's two-digit form, e.g. "2"
						// becomes "02".
						if(ddrsize[0].length()==1){
							ddrsize[0]="0"+ddrsize[0].substring(0, 1);
						}
						if (!ddrsize[0].equals(ddrSizeDigits)) {
							bt_check.setText("DDR大小不正确");
							bt_check.setTextColor(Color.RED);
						} else {

							if(asHDigits.length()==1){
								asHDigits="0"+asHDigits;
							}
							if (!asHDigits.equals(flashSizeDigits)) {
								bt_check.setText("FLASH容量不对");
								bt_check.setTextColor(Color.RED);
							}
						}
					}
				} else {
					bt_check.setText("当前型号不匹配");
					bt_check.setTextColor(Color.RED);
				}
			}

		}

		// An empty message means no check failed; the code is kept for the Back result and later
		// runs.
		if(bt_check.getText().toString().isEmpty()){
			hardware_code.setText(this.scanString);
			PreferenceUtils.putString(this, "key_hardware_info", this.scanString);
			return 1;
		}else{
			bt_check.setVisibility(View.VISIBLE);
		}
		return 0;
	}
	
	/**
	 * Rounds a byte count up to a size tier: 1, 2, 4, 8, 16, 32 or 64 GiB, the fixed value for
	 * sizes up to 128 GiB, and 256 GiB above that. For example, 2097152000 is between 1 and 2 GiB,
	 * so it becomes 2147483648. A negative size matches no range and gets the last value.
	 */
	private long formatMemory(long size){
		
		if(size>=0&&size<=1024l*1024l*1024l){
			return 1024l*1024l*1024l;//1G
		}
		if(size>1024l*1024l*1024l&&size<=1024l*1024l*1024l*2l){
			return 1024l*1024l*1024l*2l;//2G
		}
		if(size>1024l*1024l*1024l*2l&&size<=1024l*1024l*1024l*4l){
			return 1024l*1024l*1024l*4l;//4G
		}
		if(size>1024l*1024l*1024l*4l&&size<=1024l*1024l*1024l*8l){
			return 1024l*1024l*1024l*8l;//8G
		}
		if(size>1024l*1024l*1024l*8l&&size<=1024l*1024l*1024l*16l){
			return 1024l*1024l*1024l*16l;//16G
		}
		if(size>1024l*1024l*1024l*16l&&size<=1024l*1024l*1024l*32l){
			return 1024l*1024l*1024l*32l;//32G
		}
		if(size>1024l*1024l*1024l*32l&&size<=1024l*1024l*1024l*64l){
			return 1024l*1024l*1024l*64l;//64G
		}
		if(size>1024l*1024l*1024l*64l&&size<=1024l*1024l*1024l*128l){
			return 135291469824l;//126G
		}
		return 256l*1024l*1024l*1024l;//大于128G暂且算256G
	}
}
