/*
 * Drives a factory station screen that takes a 12-hex-digit MAC typed in key by key, burns it into
 * the device's key storage, and then burns, checks and records the other device keys. onCreate
 * reads build properties and the stored MAC and builds the result table. onKeyDown passes every
 * key to setMac, which collects characters in mScan and, on Enter, validates them and either
 * writes the MAC, reports a match, or waits for a confirming second scan. Outcomes reach the
 * screen through the handler; a write or a match leads into updateWriteKeyStatus, which writes
 * key-path files under /data, calls the native burn and query methods, stores each outcome in
 * preferences, sets the activity result and injects a Back key. mNewLinuxKernel, chosen from
 * ro.board.platform, decides whether MAC reads and writes go through PlatformUtils/unifykeys or
 * through the aml_keys sysfs nodes.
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
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SNActivity extends BaseActivity {
	private static final String TAG = "Factory.SNActivity";

	private TextView mFirmwareVersion;
	private TextView mCurrentModelTextView;
	private TextView mCurrentHWTextView;
	private TextView mCurrentBuildDateTextView;
	private TextView mCurrentMACTextView;
	private TextView mCheckInfoTextView;
	/**
	 * Status line for the MAC step; the handler cases and MACNodeWriteUpdateUI make it visible and
	 * colour it green or red, and updateWriteKeyStatus stores its text as the "mac" result.
	 */
	private TextView mMacBrunNote;
	/**
	 * Shows the last scanned string, including rejected ones, because the failure cases also copy
	 * mRecieveMac into it.
	 */
	private TextView mWriteMac;

	/**
	 * The scan being handled; setMac assigns it before sending a message so the handler displays
	 * the value for that scan.
	 */
	private String mRecieveMac = "";

	/**
	 * Outcome of the last MACNodeWrite; case 32 reads it, and it is assigned on the same thread
	 * just before that message is sent.
	 */
	private boolean mWriteMacSuccess = false;
	/**
	 * Confirmation flag: a valid scan that differs from the stored MAC only sets this, and the
	 * next differing valid scan performs the write. Numpad Enter, navigation keys, invalid scans
	 * and a match all reset it.
	 */
	private boolean mMacUpdate = false;
	/**
	 * MAC last read from the key node; it stays empty when nothing has been read, which setMac
	 * treats as a first write. The new route stores the node text as read; the old route stores
	 * the decoded text.
	 */
	private String mCurrentMACStr = "";
	private String mCurrentReleaseDate;
	private String mSoftVersionStr;
	/**
	 * Lock held around each single access to the aml_keys name, write and read nodes.
	 */
	private final Object mSyncObject = new Object();
	/**
	 * Characters gathered since the last Enter or reset.
	 */
	private String mScan = "";
	/**
	 * Letter case used by getInputCode; checkLetterStatus sets it to true before every conversion,
	 * so letters always come out upper case.
	 */
	private boolean mCaps;
	/**
	 * True selects the _new MAC read/write methods; onCreate sets it to false only for the meson8
	 * and meson8b platforms.
	 */
	private boolean mNewLinuxKernel = false;

	private TableRow tab_customkey_burn = null;
	private TableRow tab_dtv_burn = null;
	private TextView txv_dtv_result;
	private TableRow tab_audio_burn = null;
	private TextView txv_audio_result;
	private boolean isBurnDtv;
	/**
	 * Value of the "index" extra, handed back as "curindex" in the result intent.
	 */
	private int mIndex;

	/**
	 * ro.product.device with spaces removed. It prefixes the key file names in write() and picks
	 * the mac.txt prefix there.
	 */
	String deviceInfo = null;
	/**
	 * Incremented by every match message (case 42).
	 */
	private int matchCount = 0;

	/**
	 * Turns setMac's message codes into UI changes. 33 and 57 show a red failure note with the
	 * rejected scan plus a toast, 43 shows a red not-matching note, 42 shows a green match and
	 * then runs the full key pass, 32 hands the write result to MACNodeWriteUpdateUI, 40 and 41
	 * set the check line to normal or abnormal, and 36 shows a toast. It is created with the
	 * activity, so it runs on the thread that created the activity.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 41:
				if (mCheckInfoTextView != null) {

					mCheckInfoTextView
							.setText(getString(R.string.str_unnormal));
					mCheckInfoTextView.setBackgroundResource(R.color.red);
				}
				break;

			case 40:
				if (mCheckInfoTextView != null) {
					mCheckInfoTextView.setText(getString(R.string.str_normal));
					mCheckInfoTextView.setBackgroundResource(R.color.green);
				}
				break;
			// Sent for a scan of the wrong length or one that is not all hex digits.
			case 33:
				mMacBrunNote.setVisibility(View.VISIBLE);
				mMacBrunNote.setText(R.string.str_mac_write_failed);
				mMacBrunNote.setBackgroundResource(R.color.red);
				mWriteMac.setText(mRecieveMac);
				Toast.makeText(SNActivity.this, R.string.str_mac_error,
						Toast.LENGTH_LONG).show();
				break;

			// Sent for a 12-hex-digit scan that does not start with ToolsUtil.MAC_PREFIX.
			case 57:
				mMacBrunNote.setVisibility(View.VISIBLE);
				mMacBrunNote.setText(R.string.str_mac_write_prefix_error);
				mMacBrunNote.setBackgroundResource(R.color.red);
				mWriteMac.setText(mRecieveMac);
				Toast.makeText(SNActivity.this,
						R.string.str_mac_write_prefix_error, Toast.LENGTH_LONG)
						.show();
				break;
			case 32:
				MACNodeWriteUpdateUI(mRecieveMac, mWriteMacSuccess);
				break;
			// The scanned MAC equals the stored one, so nothing is rewritten, but the whole key
			// pass still runs and finishes the screen.
			case 42:
				mMacBrunNote.setVisibility(View.VISIBLE);
				mMacBrunNote.setText(R.string.str_mac_match);
				mMacBrunNote.setBackgroundResource(R.color.green);
				mWriteMac.setText(mRecieveMac);
				matchCount++;
				updateWriteKeyStatus(mRecieveMac);
				break;
			// First scan of a MAC that differs from the stored one; only a second such scan writes
			// it.
			case 43:
				mMacBrunNote.setVisibility(View.VISIBLE);
				mMacBrunNote.setText(R.string.str_mac_notmatch);
				mMacBrunNote.setBackgroundResource(R.color.red);
				mWriteMac.setText(mRecieveMac);
				break;
			case 36:
				Toast.makeText(SNActivity.this, R.string.str_control_char_error,
						Toast.LENGTH_LONG).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs mClearScanRunnable, which empties mScan, 500 ms after a wrong-length Enter, so
	 * characters typed within that half second of a rejected scan are dropped as well.
	 */
	private Handler mClearScanHandler = new Handler();
	private Runnable mClearScanRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i(TAG,
					"---------onKeyDown-------mClearScanRunnable------------");
			mScan = "";
		}
	};

	/**
	 * The platform check runs before super.onCreate because getSystemInfo, called below, already
	 * reads the MAC through the route the check selects.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityManager.getActivityManager().addActivity(this);
		if (SystemProperties.get("ro.board.platform", "").equals("meson8")) {
			mNewLinuxKernel = false;
		} else if (SystemProperties.get("ro.board.platform", "").equals(
				"meson8b")) {
			mNewLinuxKernel = false;
		} else {
			mNewLinuxKernel = true;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabletest);
		// Falls back to "device" when the property is unset; spaces are stripped because the value
		// becomes part of file names.
		deviceInfo = SystemProperties.get("ro.product.device", "device");
		deviceInfo = deviceInfo.replace(" ", "");
		// Must come before initWriteTestView, which displays mCurrentMACStr and would otherwise
		// show an empty MAC.
		getSystemInfo();
		initWriteTestView();

		mIndex = getIntent().getIntExtra("index", 0);
		Utils.getUsbPaths();
		// The lookup runs after initWriteTestView has replaced the layout, so the view is found
		// only if write_sn_layout contains it, hence the null check.
		TextView tv = (TextView) findViewById(R.id.sn_text_tille);
		if (null != tv) {
			tv.setText(getString(R.string.str_write));
		}
	}

	/**
	 * Returns an empty string when ro.build.display.id is unset.
	 */
	public static String getVersion() {
		return SystemProperties.get("ro.build.display.id", "");
	}

	/**
	 * Walks the USB paths from Utils.getUsbPaths in order and returns the first one that contains
	 * the key folder. It returns null when the list is empty or no drive has the folder, and every
	 * caller treats null as "no key drive".
	 */
	private String getKeyUSB() {
		List<String> ports= Utils.getUsbPaths();
		for (int i = 0; i < ports.size(); i++) {
			String portpath = ports.get(i);
			String fullpath = portpath + "/VideoStrong";
			if(new File(fullpath).exists()) {
				return portpath;
			}
		}
		return null;
	}

	/**
	 * Shows a red row and stores a failure under key_dtv when Utils.getDTVKeyUSB finds no key
	 * path. Otherwise it runs the native write and treats a return of 0 from DTVSecurityKey_Check
	 * as success. The row is made visible on every path, and the boolean result becomes the
	 * key_dtv preference.
	 */
	private boolean burnDTV_Key() {
		String keypath = null;
		keypath = Utils.getDTVKeyUSB();
		if (keypath == null) {
			tab_dtv_burn.setVisibility(View.VISIBLE);
			txv_dtv_result.setBackgroundResource(R.color.red);
			txv_dtv_result.setText("烧录失败，_DTVSecurity文件不存在");
			writeKeyResult("key_dtv", "烧录失败，_DTVSecurity文件不存在");
			return false;
		}

		// The value returned by the native write is not checked; only the separate check call
		// decides the result.
		this.DTVSecurityKey_Write(keypath);
		int ret = DTVSecurityKey_Check();
		if (0 == ret) {
			tab_dtv_burn.setVisibility(View.VISIBLE);
			txv_dtv_result.setBackgroundResource(R.color.green);
			txv_dtv_result.setText("烧录成功");
			writeKeyResult("key_dtv", "烧录成功");
			return true;
		} else {
			tab_dtv_burn.setVisibility(View.VISIBLE);
			txv_dtv_result.setBackgroundResource(R.color.red);
			txv_dtv_result.setText("烧录失败，文件不匹配");
			writeKeyResult("key_dtv", "烧录失败，文件不匹配");
			return false;
		}
	}

	/**
	 * Same flow as burnDTV_Key, but success is decided by DTVSecurityKey_RandomCheck returning 0,
	 * and results go to the audio row and key_audio.
	 */
	private boolean burnAudio_Key() {
		String keypath = null;
		keypath = Utils.getDTVKeyUSB();

		if (keypath == null) {
			tab_audio_burn.setVisibility(View.VISIBLE);
			txv_audio_result.setBackgroundResource(R.color.red);
			txv_audio_result.setText("烧录失败，audio key文件不存在");
			writeKeyResult("key_audio", "烧录失败，audio key文件不存在");
			return false;
		}

		this.DTVSecurityKey_Write(keypath);
		int ret = DTVSecurityKey_RandomCheck();
		if (0 == ret) {
			tab_audio_burn.setVisibility(View.VISIBLE);
			txv_audio_result.setBackgroundResource(R.color.green);
			txv_audio_result.setText("烧录成功");
			writeKeyResult("key_audio", "烧录成功");
			return true;
		} else {
			tab_audio_burn.setVisibility(View.VISIBLE);
			txv_audio_result.setBackgroundResource(R.color.red);
			txv_audio_result.setText("烧录失败，文件不匹配");
			writeKeyResult("key_audio", "烧录失败，文件不匹配");
			return false;
		}
	}

	/**
	 * Replaces the whole file with str and adds no newline, so each /data file holds exactly one
	 * path or value. An IOException propagates to the caller; in write() it ends the remaining
	 * writes.
	 */
	private void writeToFile(String filepath, String str) throws IOException {
		File file = new File(filepath);
		System.out.println("XGUCSwriteToFile:" + filepath + ",str:" + str);

		if (!file.exists()) {
			file.createNewFile();
		}
		FileWriter out = new FileWriter(file, false);
		out.write(str);
		out.close();
	}
	
	/**
	 * Appends str plus CRLF, so repeated calls add one line per device to the same file. flush, fd
	 * sync and CommonUtilits.syncCmd all run before close, so the line is on the storage media
	 * when the method returns.
	 */
	private void writeToFileWrap(String filepath, String str) throws IOException {
		File file = new File(filepath);
		if (!file.exists()) {
			file.createNewFile();
		}

		FileOutputStream fos = new FileOutputStream(file, true);
		fos.write(str.getBytes());
		fos.write("\r\n".getBytes());
		fos.flush();
		fos.getFD().sync();
		CommonUtilits.syncCmd();
		fos.close();
	}

	/**
	 * Writes one small file per key under /data, each holding the full USB path of that key's
	 * file. For deviceInfo X the hdcp file holds <usb>/<key folder>/Key/X_Hdcpkey.bin. It returns
	 * without writing anything when no USB drive has the key folder. A single try wraps every
	 * write, so one IOException skips all later files. updateWriteKeyStatus calls it just before
	 * burnkey().
	 */
	private void write() {
		String keypath = getKeyUSB();
		if (keypath == null) {
			return;
		}
		Log.d("TAG", "usbPath : " + keypath);
		try {
			// With provisioning enabled, the Key folder itself is also recorded in
			// provisionkeypath.txt.
			if (SystemProperties.getBoolean("ro.keyburn.provision", false)) {
				writeToFile("/data/provisionkeypath.txt", keypath + "/VideoStrong/Key");
			} 
			writeToFile("/data/widevine.txt", keypath + "/VideoStrong/Key/" + deviceInfo + "_Widevine.bin");
			writeToFile("/data/hdcpkey.txt", keypath + "/VideoStrong/Key/" + deviceInfo + "_Hdcpkey.bin");
			writeToFile("/data/hdcpkey22.txt",
					keypath + "/VideoStrong/Key/" + deviceInfo + "_Hdcpkey2.bin");
			writeToFile("/data/attestkey.txt",
					keypath + "/VideoStrong/Key/" + deviceInfo + "_attestkey.keybox");
			
			if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.customer.prime4k")) {
				writeToFile("/data/customer.txt",
						keypath + "/VideoStrong/Key/customkey");
			}
			
			// device-specific prefix plus the last 8 MAC digits
			String mac = CommonUtilits.getMac(mCurrentMACStr);
			// With the attestkey property set, mac.txt gets the fixed six-character prefix for the
			// matching deviceInfo plus the last 8 characters of mac; a device missing from the
			// list leaves mac.txt untouched. mac must have at least 8 characters or substring
			// throws, and only IOException is caught here. Example: if getMac returns
			// "AABBCCDDEEFF" and deviceInfo is "KM1", the file holds "ATVKM1CCDDEEFF".
			if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.attestkey")) {
				if ("KM1".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "ATVKM1" + mac.substring(mac.length() - 8, mac.length()));
				} else if("KM3".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "ATVKM3" + mac.substring(mac.length() - 8, mac.length()));
				} else if("KM8".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "ATVKM8" + mac.substring(mac.length() - 8, mac.length()));
				} else if("KM9".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "ATVKM9" + mac.substring(mac.length() - 8, mac.length()));
				} else if("PDB_F2".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "PDBF21" + mac.substring(mac.length() - 8, mac.length()));
				} else if("KM9PRO".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "KM9PRO" + mac.substring(mac.length() - 8, mac.length()));
				} else if("MF8_ATV".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "MF8ATV" + mac.substring(mac.length() - 8, mac.length()));
				} else if("Sparrow".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "MBX4K0" + mac.substring(mac.length() - 8, mac.length()));
				} else if("KD1".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "ATVKD1" + mac.substring(mac.length() - 8, mac.length()));
				} else if("KM6".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "ATVKM6" + mac.substring(mac.length() - 8, mac.length()));
				} else if("RFIP_ST4K_2".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "RFIPST" + mac.substring(mac.length() - 8, mac.length()));
				} else if("KA2".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "ATVKA2" + mac.substring(mac.length() - 8, mac.length()));
				} else if("KA1".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "ATVKA1" + mac.substring(mac.length() - 8, mac.length()));
				} else if("INTV_1000".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "INTV10" + mac.substring(mac.length() - 8, mac.length()));
				} else if("KT1".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "ATVKT1" + mac.substring(mac.length() - 8, mac.length()));
				} else if("KM7".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "ATVKM7" + mac.substring(mac.length() - 8, mac.length()));
				} else if("KD2".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "ATVKD2" + mac.substring(mac.length() - 8, mac.length()));
				} else if("INTV".equals(deviceInfo)) {
					writeToFile("/data/mac.txt", "INTV10" + mac.substring(mac.length() - 8, mac.length()));
				}
			} else {
				Log.d("mop", "writeToFile default");
				// Without that property, the stored MAC is written in whatever form the active
				// read route produced.
				writeToFile("/data/mac.txt", mCurrentMACStr);
			}
			
			writeToFile("/data/playready_pub.txt", keypath + "/VideoStrong/Key/" + deviceInfo + "_PlayreadyPub.dat");
			writeToFile("/data/playready_priv.txt", keypath + "/VideoStrong/Key/" + deviceInfo + "_PlayreadyPri.dat");
		} catch (IOException io) {
			Log.d("Factory.SNActivity", "ioexception = " + io.getMessage());
		}
	}

	/**
	 * Also caches the build date in mCurrentReleaseDate.
	 */
	private String getSoftDate() {
		mCurrentReleaseDate = SystemProperties.get("ro.build.date", "");
		return mCurrentReleaseDate;
	}

	/**
	 * Writes the colon form, for example "AA:BB:CC:DD:EE:FF", through PlatformUtils.writeSysFs. It
	 * returns true unconditionally; the MAC shown afterwards comes from the reread in
	 * MACNodeWriteUpdateUI.
	 */
	private boolean MACNodeWrite_new(String strMac) {
		String value = convertMacToMacWithColon(strMac);
		Log.i(TAG, "value = " + value);
		PlatformUtils.writeSysFs("mac", value);
		return true;
	}

	/**
	 * Two steps on the aml_keys nodes: select the key name "mac", then write the hex-ASCII
	 * encoding. The result is the boolean from CommonUtilits.writeFile, or false if an exception
	 * was logged.
	 */
	private boolean MACNodeWrite_old(String strMac) {
		Log.d("Factory.SNActivity", "********MACNodeWrite_old****");

		String keyId = "mac";
		processCommandKeyName(keyId);
		String value = convertMacToAsciiString(strMac);
		boolean retValue = processCommandKeyWrite(value);
		return retValue;
	}

	private boolean MACNodeWrite(String strMac) {
		Log.d("Factory.SNActivity", "********MACNodeWrite****");
		if (mNewLinuxKernel == true)
			return MACNodeWrite_new(strMac);
		else
			return MACNodeWrite_old(strMac);
	}

	private void MACNodeRead(boolean updateUI) {
		Log.d("Factory.SNActivity", "********MACNodeRead****");
		if (mNewLinuxKernel == true)
			MACNodeRead_new(updateUI);
		else
			MACNodeRead_old(updateUI);
	}

	/**
	 * Serial number read from the usid sysfs key; st_burn and updateWriteKeyStatus compare it with
	 * the expected serial.
	 */
	private String readSN() {
		return PlatformUtils.readSysFs("usid");
	}

	private void writeSN(String value) {
		PlatformUtils.writeSysFs("usid", value);
	}

	/**
	 * Needs at least 12 characters, because each substring call throws on shorter input;
	 * characters past the twelfth are dropped. Example: "AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF"
	 * (17 characters).
	 */
	private String convertMacToMacWithColon(String strMac) {
		String sRet = "";
		Log.d("Factory.SNActivity", "convertMacToMacWithColon strMac= "
				+ strMac + "leng=" + strMac.length());
		sRet = sRet + strMac.substring(0, 2);
		sRet = sRet + ":";
		sRet = sRet + strMac.substring(2, 4);
		sRet = sRet + ":";
		sRet = sRet + strMac.substring(4, 6);
		sRet = sRet + ":";
		sRet = sRet + strMac.substring(6, 8);
		sRet = sRet + ":";
		sRet = sRet + strMac.substring(8, 10);
		sRet = sRet + ":";
		sRet = sRet + strMac.substring(10, 12);
		Log.d("Factory.SNActivity", "convertMacToMacWithColon sRet= " + sRet
				+ "leng=" + sRet.length());
		return sRet;
	}

	/**
	 * Injects the key from a new thread because Instrumentation's synchronous key injection is not
	 * allowed on the main thread. Any exception is only printed. The Back key sent by
	 * updateWriteKeyStatus comes back through onKeyDown.
	 */
	public void actionKey(final int keyCode) {
		new Thread() {
			@Override
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(keyCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Cache of the "key_mac_and_key" result map, loaded lazily by writeKeyResult.
	 */
	private Map<String, String> keyMap;

	/**
	 * Returns the stored map, or a new empty HashMap when nothing has been saved yet.
	 */
	private Map<String, String> getKeyMap() {
		Map<String, String> keyMap = (Map<String, String>) PreferenceUtils
				.getObject(getApplicationContext(), "key_mac_and_key");

		if (keyMap == null) {
			keyMap = new HashMap<String, String>();
		}
		return keyMap;
	}

	/**
	 * Puts the value, or "unknown" when it is null or empty, under the key, then saves the whole
	 * map on every call. A later result for the same key overwrites the earlier one.
	 */
	private void writeKeyResult(String key, String value) {

		if (keyMap == null)
			keyMap = getKeyMap();
		if (!TextUtils.isEmpty(value)) {
			keyMap.put(key, value);
		} else {
			keyMap.put(key, "unknown");
		}
		PreferenceUtils.saveObject(getApplicationContext(),
				"key_mac_and_key", keyMap);

		if (null != key && key.equals("mac")) {

		}
	}

	/**
	 * On success it rereads the MAC so the screen shows what the node now holds, and saves the
	 * scanned MAC and mac_res=true. On failure it saves only mac_res=false. Both paths continue
	 * into updateWriteKeyStatus, so the other keys are processed even after a failed MAC write.
	 */
	private void MACNodeWriteUpdateUI(String strMac, boolean result) {
		Log.d("Factory.SNActivity", "********MACNodeWriteUpdateUI****");
		if (result == true) {

			mMacBrunNote.setVisibility(View.VISIBLE);
			mMacBrunNote.setText(R.string.str_mac_write_success);
			mMacBrunNote.setBackgroundResource(R.color.green);
			MACNodeRead(true);

			PreferenceUtils.setParameter(getApplicationContext(), "mac",
					strMac);
			PreferenceUtils.setParameter(getApplicationContext(),
					"mac_res", true);
		} else {
			mMacBrunNote.setVisibility(View.VISIBLE);
			mMacBrunNote.setText(R.string.str_mac_write_failed);
			mMacBrunNote.setBackgroundResource(R.color.red);
			PreferenceUtils.setParameter(getApplicationContext(),
					"mac_res", false);
		}

		updateWriteKeyStatus(strMac);
	}

	/**
	 * Order matters: the MAC note text is recorded first, write() creates the /data path files,
	 * burnkey() runs, and refreshTab() shows and stores each key's outcome. Only then are the
	 * per-key booleans set and the result returned. It runs on the UI thread from the handler, so
	 * the native calls block the screen while they run.
	 */
	private void updateWriteKeyStatus(String strMac) {
		writeKeyResult("mac", mMacBrunNote.getText().toString());
		write();
		burnkey();
		refreshTab();

		// With vsdtv on, the DTV key is burned and audio counts as passed. Otherwise DTV counts as
		// passed and the audio key is burned only when the audio property is set.
		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.vsdtv")) {
			isBurnDtv = burnDTV_Key();
			PreferenceUtils.setParameter(this, "key_dtv", isBurnDtv);
			PreferenceUtils.setParameter(this, "key_audio", true);
		} else {
			PreferenceUtils.setParameter(this, "key_dtv", true);
			if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.audio")) {
				PreferenceUtils.setParameter(this, "key_audio", burnAudio_Key());
			} else {
				PreferenceUtils.setParameter(this, "key_audio", true);
			}
		}

		Log.i(TAG,"dev -- > MAC = " + strMac);
		mCurrentMACTextView.setText(CommonUtilits.convertMacToMacWithColon(strMac));
		mWriteMac.setText(strMac);
		Intent returnIntent = new Intent();
		returnIntent.putExtra("mac_str", strMac);
		returnIntent.putExtra("curindex", mIndex);
		// Each enabled key's flag is true only when its native write flag returns exactly 1; a key
		// whose property is off is stored as true, so it never counts as a failure.
		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.hdcp")) {
			if (1 != Hdcpkeywriteflag())
				PreferenceUtils.setParameter(this, "key_hdcp", false);
			else
				PreferenceUtils.setParameter(this, "key_hdcp", true);

		} else {
			PreferenceUtils.setParameter(this, "key_hdcp", true);
		}

		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.widevine")) {
			if (1 != Widevinekeywriteflag())
				PreferenceUtils.setParameter(this, "key_widewine", false);
			else
				PreferenceUtils.setParameter(this, "key_widewine", true);
		} else {
			PreferenceUtils.setParameter(this, "key_widewine", true);
		}

		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.hdcp22")) {
			if (1 != Hdcpkeywriteflag22())
				PreferenceUtils.setParameter(this, "key_hdcp22", false);
			else
				PreferenceUtils.setParameter(this,
						"key_hdcp22", true);
		} else {
			PreferenceUtils.setParameter(this, "key_hdcp22", true);
		}

		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.playready")) {
			if (1 != Playreadywriteflag())
				PreferenceUtils
						.setParameter(this, "key_playready", false);
			else
				PreferenceUtils.setParameter(this,
						"key_playready", true);
		} else {
			PreferenceUtils.setParameter(this, "key_playready", true);
		}

		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.attestkey")) {
			if (1 != Attestationwriteflag())
				PreferenceUtils.setParameter(this,
						"key_attestkey", false);
			else
				PreferenceUtils.setParameter(this,
						"key_attestkey", true);
		} else {
			PreferenceUtils
					.setParameter(this, "key_attestkey", true);
		}

		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.customer.prime4k")) {

			if (1 != Customerkeywriteflag())
				PreferenceUtils.setParameter(this, "key_custom", false);
			else
				PreferenceUtils.setParameter(this, "key_custom", true);

		} else {
			PreferenceUtils.setParameter(this, "key_custom", true);
		}
		
		// The st flags are cleared when the MAC has no entry in stMap, or when the device serial
		// differs from the mapped one or that serial is empty. A good match leaves what st_burn
		// stored. stMap is filled by st_burn, which refreshTab ran earlier in this same pass.
		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.st")) {
			if (!stMap.containsKey(strMac)) {
				PreferenceUtils.setParameter(this, "key_st", false);
				PreferenceUtils.setParameter(this, "st_res", "");
			} else {
				String stSn = stMap.get(strMac);
				if (!readSN().equals(stSn) || stSn.length() == 0) {
					PreferenceUtils.setParameter(this, "key_st", false);
					PreferenceUtils.setParameter(this, "st_res", "");
				}
			}
		}
		
		// The result code is always 1 and is passed to setResult below.
		int result = 1;
		Log.i(TAG,"result = " + result);

		// When a key drive is present, appends "chipId--MAC--serial" to a file named by
		// DeviceUtils.createHwBarCode in the factory-test folder; an IOException is silently
		// ignored.
		String path = getKeyUSB();
		if (path != null) {

			try {
				String name = DeviceUtils.createHwBarCode(this);
				String info = DeviceUtils.getchipId()+"--"+strMac+"--"+readSN();
				writeToFileWrap(path + "/VideoStrong/VsFactoryTest/" + name + ".txt", info);
			} catch (IOException e) {
			}
		}
		setResult(result, returnIntent);
		
		// The injected Back reaches setMac's Back branch, which restores the CPU governor and
		// finishes the activity with the result set above.
		actionKey(KeyEvent.KEYCODE_BACK);
	}
	/**
	 * For each key enabled by a ro.vendor.keyburn property, it shows an outcome in the key's row
	 * and, for most keys, records the text with writeKeyResult. With ro.keyburn.provision set,
	 * success means KeyprovisionQuery returns more than 0. Otherwise the native flags are checked
	 * in order: write flag equal to 1 means success; then the file-exist flag equal to 0 means a
	 * missing file, Supportvsplatform equal to 0 means an unsupported platform, and anything else
	 * is a mismatch or a plain failure.
	 */
	private void refreshTab() {			
		String result = "";
		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.widevine")) {
			// keys delivered through provisioning
			if (SystemProperties.getBoolean("ro.keyburn.provision", false)) {
				int ret = KeyprovisionQuery(17);
				if (ret <= 0) {
					result = "烧录失败,Widevine文件不存在";
					txv_wdburn_result.setBackgroundResource(R.color.red);
					txv_wdburn_result.setText("烧录失败,Widevine文件不存在");
				} else {
					result = "烧录成功";
					txv_wdburn_result.setBackgroundResource(R.color.green);
					txv_wdburn_result.setText("烧录成功");
				}
			} else {
				if (1 == Widevinekeywriteflag()) {
					result = "烧录成功";
					txv_wdburn_result.setBackgroundResource(R.color.green);
					txv_wdburn_result.setText("烧录成功");
				} else {
					int fileExist = Widevinekeyfileexist();
					if (0 == fileExist) {
						result = "烧录失败，Widevine.bin文件不存在";
						txv_wdburn_result.setBackgroundResource(R.color.red);
						txv_wdburn_result.setText("烧录失败，Widevine.bin文件不存在");
					} else {

						if (0 == Supportvsplatform()) {
							result = "烧录失败,不支持该平台";
						} else {
							if (0 == Widevinekeymatchflag()) {
								result = "烧录失败，mac不匹配";
							} else {
								result = "烧录失败";
							}
						}
						txv_wdburn_result.setBackgroundResource(R.color.red);
						txv_wdburn_result.setText(result);
					}
				}
			}
		}
		// The custom key row is made visible only here, because its row is not shown by default in
		// this file; a successful burn also appends "chipId--MAC" to vs_factory.txt on the key
		// drive.
		String resultcus;
		resultcus = "";
		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.customer.prime4k")) {

			if (1 == Customerkeywriteflag()) {
				resultcus = "烧录成功";
				tab_customkey_burn.setVisibility(View.VISIBLE);
				txv_customburn_result.setBackgroundResource(R.color.green);
				txv_customburn_result.setText("烧录成功");
				String path = getKeyUSB();
				if (path != null) {
					try {
						writeToFileWrap(path + "/VideoStrong/VsFactoryTest/vs_factory.txt", DeviceUtils.getchipId()+"--"+CommonUtilits.getMac(mCurrentMACStr));
					} catch (IOException io) {
						Log.d("Factory.SNActivity",
								"ioexception = " + io.getMessage());
					}
				}
			} else {
				int fileExist = Cusomerkeyexistflag();
				if (0 == fileExist) {
					resultcus = "失败，customkey文件不存在";
					tab_customkey_burn.setVisibility(View.VISIBLE);
					txv_customburn_result.setBackgroundResource(R.color.red);
					txv_customburn_result.setText("失败，customkey文件不存在");
				} else {
					if (0 == Supportvsplatform()) {
						resultcus = "烧录失败,不支持该平台";
					} else {
						String info1 = "烧录失败";
						if (0 == Customerkeymatchflag()) {
							info1 = "烧录失败，mac不匹配";
						}
						resultcus = info1;
					}
					tab_customkey_burn.setVisibility(View.VISIBLE);
					txv_customburn_result.setBackgroundResource(R.color.red);
					txv_customburn_result.setText(resultcus);
				}
			}
		}

		// The writeKeyResult calls for the custom, hdcp and widevine texts, and the hdcp22 step,
		// sit inside this hdcp branch, so they are recorded only while ro.vendor.keyburn.hdcp is
		// set.
		String resultHDCP;
		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.hdcp")) {
			if (SystemProperties.getBoolean("ro.keyburn.provision", false)) {
				int ret = KeyprovisionQuery(49);
				if (ret > 0) {
					String info = "烧录成功";
					txv_hdcpburn_result.setBackgroundResource(R.color.green);
					txv_hdcpburn_result.setText("烧录成功");
					resultHDCP = info;
				} else {
					String info = "失败，Hdcpkey.bin文件不存在";
					txv_hdcpburn_result.setBackgroundResource(R.color.red);
					txv_hdcpburn_result.setText("失败，Hdcpkey.bin文件不存在");
					resultHDCP = info;
				}
			} else {

				if (1 == Hdcpkeywriteflag()) {
					resultHDCP = "烧录成功";
					txv_hdcpburn_result.setBackgroundResource(R.color.green);
					txv_hdcpburn_result.setText("烧录成功");
				} else {
					int fileExist = Hdcpkeyfileexist();
					if (0 == fileExist) {
						resultHDCP = "失败，Hdcpkey.bin文件不存在";
					} else {
						if (0 == Supportvsplatform()) {
							resultHDCP = "失败，不支持该平台";
						} else {
							// The failure text ends with the number returned by
							// Hdcpkeyopennodeflag, for example "…:-1".
							resultHDCP = "烧录失败:" + Hdcpkeyopennodeflag();
						}
					}
					txv_hdcpburn_result.setBackgroundResource(R.color.red);
					txv_hdcpburn_result.setText(resultHDCP);
				}
			}
			
			writeKeyResult("key_custom", resultcus);

			writeKeyResult("key_hdcp", resultHDCP);

			writeKeyResult("key_widewine",result);

			if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.hdcp22")) {
				Log.i(TAG, "hdcpkey_burn2 run ");
				hdcpkey_burn2();
			}
		}


		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.playready")) {
			Log.i(TAG, "playready_burn run ");
			playready_burn();
		}
		

		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.attestkey")) {
			Log.i(TAG, "attestkey run ");
			attestkey_burn();
		}
		
		if (true == ToolsUtil.checkPropBooleanValue("ro.vendor.keyburn.st")) {
			Log.i(TAG, "stkey run ");
			st_burn();
		}
	}

	/**
	 * Clears key_st and st_res first, so every early return leaves a failed state. It loads the
	 * USB st file into stMap, looks up the raw 12-character scan, writes the mapped serial to
	 * usid, and reports success only when reading usid back gives the same string.
	 */
	private void st_burn() {
		String stPath = getSTKeyUSB();
		PreferenceUtils.setParameter(this, "key_st", false);
		PreferenceUtils.setParameter(this, "st_res", "");
		if (stPath != null) {
			Log.d("st key", "stPath!=null and mac=" + mRecieveMac);
			initStData(stPath);
			if (stMap.containsKey(mRecieveMac)) {
				String st = stMap.get(mRecieveMac);
				if (st == null) {
					txv_st_result.setBackgroundResource(R.color.red);
					txv_st_result.setText("烧录失败，st为空");
					return;
				}
				writeSN(st);
				if (readSN().equals(st)) {
					txv_st_result.setBackgroundResource(R.color.green);
					txv_st_result.setText("烧录成功");
					PreferenceUtils.setParameter(this, "key_st", true);
					PreferenceUtils.setParameter(this, "st_res",st);
				} else {
					txv_st_result.setBackgroundResource(R.color.red);
					txv_st_result.setText("烧录失败");
				}
			} else {
				txv_st_result.setBackgroundResource(R.color.red);
				txv_st_result.setText("烧录失败，mac不匹配");
			}
		} else {
			txv_st_result.setBackgroundResource(R.color.red);
			txv_st_result.setText("烧录失败，st key不存在");
		}
	}

	/**
	 * Result views for each key row, bound in initWriteTestView.
	 */
	private TextView txv_wdburn_result;
	private TextView txv_hdcpburn_result;
	private TextView txv_customburn_result;
	private TextView txv_st_result;
	private TextView txv_hdcpburn_result2;
	private TextView txv_playready_pri_result;
	private TextView txv_attestation_result;

	/**
	 * The text starts as the file-missing message. Without provisioning, a write flag other than 1
	 * keeps that text when Attestationfileexist returns 0. Otherwise it becomes the
	 * unsupported-platform text or "failed:" plus the open-node number. Every branch also stores
	 * the text under key_attestkey.
	 */
	public void attestkey_burn() {
		String info = "Attestation key 文件不存在";
		if (SystemProperties.getBoolean("ro.keyburn.provision", false)) {
			if (KeyprovisionQuery(66) <= 0) {
				info = "Attestation key 文件不存在";
				txv_attestation_result.setBackgroundResource(R.color.red);
				txv_attestation_result.setText(info);
				writeKeyResult("key_attestkey", info);
			} else {
				info = "烧录成功";
				txv_attestation_result.setBackgroundResource(R.color.green);
				txv_attestation_result.setText(info);
				writeKeyResult("key_attestkey", info);
			}
		} else {
			if (1 != Attestationwriteflag()) {
				if (0 != Attestationfileexist()) {
					if (0 == Supportvsplatform()) {
						info = "失败，不支持该平台";
					} else {
						info = "烧录失败:" + Attestationopennodeflag();
					}
				}
				txv_attestation_result.setBackgroundResource(R.color.red);
				txv_attestation_result.setText(info);
				writeKeyResult("key_attestkey", info);
			} else {
				info = "烧录成功";
				txv_attestation_result.setBackgroundResource(R.color.green);
				txv_attestation_result.setText(info);
				writeKeyResult("key_attestkey", info);
			}
		}
	}

	/**
	 * In provisioning mode both queries must return more than 0; the || stops after the first one
	 * fails, so the second query then never runs. Without provisioning it follows the same flag
	 * order as attestkey_burn and keeps the file-missing text when Playreadyfileexist returns 0.
	 */
	public void playready_burn() {
		String info = "失败，PlayreadyPub.dat或者 PlayreadyPri.dat文件不存在";
		if (SystemProperties.getBoolean("ro.keyburn.provision", false)) {
			if (KeyprovisionQuery(33) <= 0 || KeyprovisionQuery(34) <= 0) {
				info = "失败，PlayreadyPub.dat或者 PlayreadyPri.dat文件不存在";
				txv_playready_pri_result.setBackgroundResource(R.color.red);
				txv_playready_pri_result.setText(info);
			} else {
				info = "烧录成功";
				txv_playready_pri_result.setBackgroundResource(R.color.green);
				txv_playready_pri_result.setText(info);
			}
		} else {
			if (1 != Playreadywriteflag()) {
				if (0 != Playreadyfileexist()) {
					if (0 == Supportvsplatform()) {
						info = "失败，不支持该平台";
					} else {
						info = "烧录失败";
					}
				}
				txv_playready_pri_result.setBackgroundResource(R.color.red);
				txv_playready_pri_result.setText(info);
			} else {
				info = "烧录成功";
				txv_playready_pri_result.setBackgroundResource(R.color.green);
				txv_playready_pri_result.setText(info);
			}
		}

		writeKeyResult("key_playready", info);
	}

	/**
	 * Provisioning success means KeyprovisionQuery(50) returns more than 0. Otherwise
	 * Hdcpkeywriteflag22 equal to 1 is success, and the failure text depends on the file-exist
	 * flag and then on Supportvsplatform. The final text is stored under key_hdcp22.
	 */
	public void hdcpkey_burn2() {
		String info = "失败，Hdcpkey2.bin文件不存在";
		if (SystemProperties.getBoolean("ro.keyburn.provision", false)) {
			int ret = KeyprovisionQuery(50);
			if (ret <= 0) {
				info = "失败，Hdcpkey2.bin文件不存在";
				txv_hdcpburn_result2.setBackgroundResource(R.color.red);
				txv_hdcpburn_result2.setText(info);
			} else {
				info = "烧录成功";
				txv_hdcpburn_result2.setBackgroundResource(R.color.green);
				txv_hdcpburn_result2.setText(info);
			}
		} else {
			if (1 == Hdcpkeywriteflag22()) {
				info = "烧录成功";
				txv_hdcpburn_result2.setBackgroundResource(R.color.green);
				txv_hdcpburn_result2.setText(info);
			} else {
				int isFileExist = Hdcpkeyfileexist22();
				if (0 == isFileExist) {
					info = "失败，Hdcpkey2.bin文件不存在";
				} else {
					if (0 == Supportvsplatform()) {
						info = "失败，不支持该平台";
					} else {
						info = "烧录失败";
					}
				}

				txv_hdcpburn_result2.setBackgroundResource(R.color.red);
				txv_hdcpburn_result2.setText(info);
			}
		}
		writeKeyResult("key_hdcp22", info);
	}

	/**
	 * With persist.sys.write.cpumac set, it selects "mac" by writing to the unifykeys name node
	 * and reads the bytes from the read node; otherwise it reads through PlatformUtils. Only a
	 * non-empty value replaces mCurrentMACStr, so a failed read keeps the previous value, which is
	 * "" before any read.
	 */
	private void MACNodeRead_new(boolean updateUI) {
		Log.d("Factory.SNActivity", "********MACNodeRead_new****");
		String value = null;
		if (ToolsUtil.checkPropBooleanValue("persist.sys.write.cpumac")) {
			DeviceUtils
					.writeSysFile("mac", "/sys/class/unifykeys/name");
			value = DeviceUtils
					.readSysByte("/sys/class/unifykeys/read");
		} else {
			value = PlatformUtils.readSysFs("mac");
		}

		Log.i(TAG, "dev--> value = " + value);
		if (value != null && value.length() > 0) {

			mCurrentMACStr = value;
			if (updateUI)
				mCurrentMACTextView.setText(value);
		}
	}

	/**
	 * Selects the "mac" key, reads the hex-ASCII text and decodes it. Because the stored form
	 * includes encoded colons, the decoded value looks like "AA:BB:CC:DD:EE:FF".
	 */
	private void MACNodeRead_old(boolean updateUI) {
		Log.d("Factory.SNActivity", "********MACNodeRead_old****");

		String keyId = "mac";
		processCommandKeyName(keyId);
		String value = processCommandKeyRead();

		if (value != null && value.length() > 0) {
			String strMac = convertAsciiStringToMac(value);
			mCurrentMACStr = strMac;
			if (updateUI)
				mCurrentMACTextView.setText(strMac);
		}
	}

	/**
	 * Ignores the event and always selects upper case.
	 */
	private void checkLetterStatus(KeyEvent event) {
		mCaps = true;
	}

	/**
	 * Relies on KEYCODE_A..KEYCODE_Z and KEYCODE_0..KEYCODE_9 being contiguous. Example: KEYCODE_C
	 * is KEYCODE_A+2, so it gives 'C'; KEYCODE_7 gives '7'. Any other key gives "", which setMac
	 * reads as "not a character".
	 */
	private String getInputCode(KeyEvent event) {

		int keyCode = event.getKeyCode();
		String charCode = "";
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
			char base = mCaps ? 'A' : 'a';
			char inputChar = (char) (base + keyCode - KeyEvent.KEYCODE_A);
			charCode = inputChar + "";
		} else if (keyCode >= KeyEvent.KEYCODE_0
				&& keyCode <= KeyEvent.KEYCODE_9) {
			char inputCode = (char) ('0' + keyCode - KeyEvent.KEYCODE_0);
			charCode = inputCode + "";
		}
		return charCode;
	}

	/**
	 * Every key goes through setMac first and then the default handling. A Back key has already
	 * called finish() in setMac by the time super runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		setMac(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * State machine for one MAC entry. Characters accumulate in mScan; Enter or DPAD center
	 * validates length, then hex, then prefix. A valid scan is compared with the freshly read
	 * stored MAC: no stored MAC means write at once, the same MAC means match, and a different MAC
	 * needs a second scan. Each outcome ends in a handler message.
	 */
	private void setMac(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)// clears the scanned input
		{
			mScan = "";
			mMacUpdate = false;
			return;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
				|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			// Navigation, volume and menu keys drop the partial scan and any pending confirmation.
			mScan = "";
			mMacUpdate = false;
			return;
		} else if (keyCode == KeyEvent.KEYCODE_PROG_GREEN) // opens the burning screen
		{
			mScan = "";
			mMacUpdate = false;
			Intent intent = new Intent(this, VideoBurning.class);
			startActivity(intent);
			finish();
			return;
		}
		else if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			// On Back, the CPU governor is set to "interactive" before the activity finishes.
			CommonUtilits
					.writeFile(
							"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor",
							"interactive");
			finish();
			return;
		}
		else {
			// Letters and digits are appended. Keys that are neither characters nor Enter/center
			// leave mScan unchanged.
			checkLetterStatus(event);
			String charStr = getInputCode(event);
			Log.d("TAG", "mac : " + charStr);
			if (!charStr.equals("")) {
				mScan = mScan + charStr;
				Log.d("TAG", "mScan : " + mScan);
			} else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode
					|| KeyEvent.KEYCODE_ENTER == keyCode) {
				Log.d("TAG", "mScan.length " + mScan.length());
				// Example: an 11-character scan "AABBCCDDEEF" sends 33, resets the state and
				// schedules the delayed clear of mScan.
				if (mScan.length() != 12) {
					mRecieveMac = mScan;
					handler.sendEmptyMessage(33);
					mScan = "";
					mMacUpdate = false;
					mClearScanHandler.removeCallbacks(mClearScanRunnable);
					mClearScanHandler.postDelayed(mClearScanRunnable, 500L);
					return;
				}
				mMacBrunNote.setVisibility(View.INVISIBLE);
				boolean matchHexStr = false;
				// matches() tests the whole string, so only exactly 12 hex digits of either case
				// pass; "AABBCCDDEEGG" fails here and sends 33.
				String patternString = "([A-Fa-f0-9]{12})";

				Pattern p = Pattern.compile(patternString);
				Matcher matcher = p.matcher(mScan);
				matchHexStr = matcher.matches();

				if (!matchHexStr) {
					mRecieveMac = mScan;
					handler.sendEmptyMessage(33);
					mScan = "";
					mMacUpdate = false;

				} else {
					Log.i(TAG, " mac string = " + mScan);
					// The prefix is enforced only when ToolsUtil.MAC_PREFIX is non-empty.
					if (!TextUtils.isEmpty(ToolsUtil.MAC_PREFIX)
							&& !mScan.startsWith(ToolsUtil.MAC_PREFIX)) {
						Log.d("Factory.SNActivity", "MAC 前缀不符");
						mRecieveMac = mScan;
						handler.sendEmptyMessage(57);
						mScan = "";
						mMacUpdate = false;
						return;
					}
					Log.d("Factory.SNActivity", "MAC 前缀校验通过...");
					Log.d("Factory.SNActivity", "特殊情况根据属性改变前缀");
					// With persist.change.macprefix set, a scan starting with D076 has its first
					// character replaced: "D0761122AABB" becomes "C0761122AABB". The prefix check
					// above has already run on the original text.
					if (SystemProperties.getBoolean("persist.change.macprefix", false) && mScan.startsWith("D076"))
					{
						mScan= "C" + mScan.substring(1,mScan.length());
					}
					mRecieveMac = mScan;
					// Rereads the stored MAC without touching the UI, so the comparison uses the
					// node's current value rather than the one read at startup.
					MACNodeRead(false);
					if (null == mCurrentMACStr || mCurrentMACStr.length() == 0) {
						Log.i(TAG, " first write mac");
						mMacUpdate = false;
						mWriteMacSuccess = MACNodeWrite(mRecieveMac);
						handler.sendEmptyMessage(32);
					} else {
						String macStr = mRecieveMac;

						// Colons are removed from the stored value before an exact, case-sensitive
						// comparison, so "aabbccddeeff" does not match a stored
						// "AA:BB:CC:DD:EE:FF".
						if (macStr.equals(mCurrentMACStr.replace(":", ""))) {
							mMacUpdate = false;
							handler.sendEmptyMessage(42);
						} else {
							// a differing MAC is written only when scanned a second time
							if (true == mMacUpdate) {
								mMacUpdate = false;
								mWriteMacSuccess = MACNodeWrite(macStr);
								handler.sendEmptyMessage(32);
							} else {
								mMacUpdate = true;
								handler.sendEmptyMessage(43);
							}
						}
					}
					// Cleared after any hex outcome so the next scan starts empty.
					mScan = "";
				}
			}
		}
	}

	/**
	 * Loads the build date and the stored MAC without updating views, since the views do not exist
	 * yet when onCreate calls this.
	 */
	private void getSystemInfo() {
		getSoftDate();
		MACNodeRead(false);
	}

	/**
	 * Writing the name selects which key the next key_write or key_read access addresses; failures
	 * are only logged.
	 */
	private void processCommandKeyName(String keyId) {
		Log.d("Factory.SNActivity", "*******processCommandKeyName****");
		synchronized (mSyncObject) {
			try {
				String uri = "/sys/class/aml_keys/aml_keys/key_name";
				CommonUtilits.writeFile(uri, keyId);
			} catch (Exception e) {
				Log.i(TAG, "VENDOR func processCommandKeyName error!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns CommonUtilits.writeFile's result, or false when an exception is caught.
	 */
	private boolean processCommandKeyWrite(String value) {
		Log.d("Factory.SNActivity", "*******processCommandKeyWrite****");
		boolean retStatus = false;
		synchronized (mSyncObject) {
			try {

				String uri = "/sys/class/aml_keys/aml_keys/key_write";
				retStatus = CommonUtilits.writeFile(uri, value);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retStatus;
	}

	/**
	 * Returns null when reading throws; MACNodeRead_old treats null and empty the same and leaves
	 * mCurrentMACStr unchanged.
	 */
	private String processCommandKeyRead() {

		Log.d("Factory.SNActivity", "*******processCommandKeyRead****");

		String retVal = null;
		synchronized (mSyncObject) {
			try {
				String uri = "/sys/class/aml_keys/aml_keys/key_read";
				retVal = CommonUtilits.readFile(uri);

			} catch (Exception e) {
				Log.i(TAG, "VENDOR func processCommandKeyRead error!");
				e.printStackTrace();
			}
		}
		return retVal;
	}

	// hex ASCII codes of the 12 MAC characters, pairs separated by "3a"
	private String convertMacToAsciiString(String strMac) {
		// Each of the first 12 characters becomes its code in hex, with "3a" inserted before
		// characters 2, 4, 6, 8 and 10. Example: "AABBCCDDEEFF" gives
		// "41413a42423a43433a44443a45453a4646" (34 characters). Lowercase input gives lowercase
		// codes, for example 'a' gives "61". The string needs at least 12 characters, or charAt
		// throws.
		Log.d("Factory.SNActivity", "*******convertMacToAsciiString****");
		Boolean bFlag = true;
		Integer intSpace = 58;
		String sRet = "";
		String spStr = Integer.toHexString(intSpace);
		int j = 0;
		while (bFlag) {

			if (j > 0 && j % 2 == 0)
				sRet = sRet + spStr;
			sRet = sRet + Integer.toHexString(strMac.charAt(j));
			j++;
			if (j == 12)
				bFlag = false;
		}
		Log.d("Factory.SNActivity", "convertMacToAsciiString sRet= " + sRet);
		return sRet;
	}

	// decodes pairs of lowercase hex digits into characters
	private String convertAsciiStringToMac(String strMac) {
		// Each pair is high digit * 16 + low digit. Example: "41413a4242" decodes to "AA:BB". Only
		// '0'-'9' and lowercase letters are decoded; any other character counts as 0.
		Log.d("Factory.SNActivity", "*******convertAsciiStringToMac****");
		String strAsicc = strMac;
		int length = strAsicc.length();

		Log.i(TAG,"length= " + length + ", src= " + strAsicc);

		// Empty input returns "" at once, so the loop below always has at least one character to
		// read.
		if (length <= 0)
			return "";

		Boolean bFlag = true;
		int iAscii;
		int iMacAscii = 0;
		String sRet = "";

		String sTmp = "";
		int i = 0;
		while (bFlag) {
			sTmp = sTmp + strAsicc.charAt(i);
			i++;
			if (i % 2 == 0 && i != 0) {
				iAscii = sTmp.charAt(0);
				if (iAscii >= 48 && iAscii <= 57) {
					iAscii = iAscii - 48;
					iAscii = iAscii * 16;
				} else if (iAscii >= 97 && iAscii <= 122) {
					iAscii = iAscii - 97;
					iAscii = iAscii + 10;
					iAscii = iAscii * 16;
				} else
					iAscii = 0;

				iMacAscii = sTmp.charAt(1);
				if (iMacAscii >= 48 && iMacAscii <= 57) {
					iMacAscii = iMacAscii - 48;
				} else if (iMacAscii >= 97 && iMacAscii <= 122) {
					iMacAscii = iMacAscii - 97;
					iMacAscii = iMacAscii + 10;
				} else {
					iMacAscii = 0;
				}
				iAscii = iAscii + iMacAscii;
				sRet = sRet + String.valueOf((char) iAscii);
				sTmp = "";
			}
			// The loop stops at the input length, so an odd trailing character is dropped.
			if (i == length)
				bFlag = false;
		}
		Log.i(TAG, "convertAsciiStringToMac ret= " + sRet);
		return sRet;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "-----------onResume()");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()");
		super.onPause();
	}

	/**
	 * Removes the pending handler messages and the scheduled scan clear so none of them runs after
	 * the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		ActivityManager.getActivityManager().removeActivity(this);
		handler.removeMessages(32);
		handler.removeMessages(33);
		handler.removeMessages(42);
		handler.removeMessages(43);
		handler.removeMessages(38);
		handler.removeMessages(36);
		handler.removeMessages(40);
		handler.removeMessages(41);
		mClearScanHandler.removeCallbacks(mClearScanRunnable);
		super.onDestroy();
	}

	/**
	 * Record count declared by the st file, or -1 when the file is rejected; keyNumInFile is the
	 * count of whole 44-character records actually present.
	 */
	private int keyNum = 0;
	private int keyNumInFile = 0;
	/**
	 * Maps a 12-character MAC to its 32-character serial. It is filled by initStData and never
	 * cleared here, so entries from earlier loads stay.
	 */
	private HashMap<String, String> stMap = new HashMap<String, String>();

	/**
	 * Returns the st_T10 file path inside the key drive's Key folder, or null when there is no key
	 * drive or no such file.
	 */
	private String getSTKeyUSB() {
		String keypath = getKeyUSB();
		String fullpath = keypath + "/VideoStrong/Key/st_T10";
		File stfile = null;
		if (keypath != null) {
			stfile = new File(fullpath);

		}
		if (stfile != null && stfile.exists()) {
			return fullpath;
		}
		return null;
	}

	// 6-digit count followed by 44-char records: 12-char MAC then 32-char ST
	private void initStData(String path) {
		// Line breaks are removed after trimming, so records may span lines. Example: "000002"
		// followed by 88 characters gives keyNum 2 and keyNumInFile 88/44 = 2, producing two map
		// entries.
		String runPath = path;
		String content = CommonUtilits.readFile(runPath).trim().replaceAll("\r|\n", "");
		// Without a 6-digit count the file holds no key.
		if (content.length() < 6 || !TextUtils.isDigitsOnly(content.substring(0, 6))) {
			keyNum = -1;
			return;
		}
		keyNum = Integer.parseInt(content.substring(0, 6));
		keyNumInFile = content.substring(6).length() / 44;
		Log.d("st key", "keyNum is " + keyNum + " and keyNumInFile is "
				+ keyNumInFile);
		// The declared count must equal the whole-record count and be non-zero. Leftover
		// characters shorter than 44 do not count as a record; a file failing this check adds
		// nothing to stMap.
		if (keyNum != keyNumInFile || keyNum == 0) {
			keyNum = -1;
		} else {
			for (int i = 0; i < keyNum; i++) {
				// Record i starts at 6 + 44*i. Its first 12 characters are the MAC key and the
				// next 32 are the serial. For i = 1 the MAC is content[50,62) and the serial is
				// content[62,94).
				stMap.put(content.substring(6 + i * 44, 6 + i * 44 + 12),
						content.substring(6 + i * 44 + 12, 6 + i * 44 + 44));
			}
		}
	}

	/**
	 * Replaces the layout set in onCreate, binds the views that the handler, refreshTab and the
	 * burn methods write to, and fills in build and MAC facts. It must run before any key
	 * handling, because those paths use the bound views without null checks.
	 */
	public void initWriteTestView() {
		setContentView(R.layout.write_sn_layout);

		mFirmwareVersion = (TextView) findViewById(R.id.soft_version);

		mMacBrunNote = (TextView) findViewById(R.id.mac_brun_note);
		// The note and the first cell of the MAC row start with the "write" label until the
		// handler replaces them.
		mMacBrunNote.setText(getString(R.string.str_write));

		TableRow v = (TableRow) findViewById(R.id.mac_write_tablerow);
		if (null != v && v.getChildCount() > 0) {
			TextView tvMac = (TextView) v.getChildAt(0);
			if (null != tvMac) {
				tvMac.setText(getString(R.string.str_write));
			}
		}

		mCurrentModelTextView = (TextView) findViewById(R.id.current_model_textview);

		mCurrentHWTextView = (TextView) findViewById(R.id.current_hw_textview);

		mCurrentBuildDateTextView = (TextView) findViewById(R.id.current_builddate_textview);

		TextView mCurrentSNTextView = (TextView) findViewById(R.id.current_sn_textview);

		mCurrentMACTextView = (TextView) findViewById(R.id.current_mac_textview);

		mWriteMac = (TextView) findViewById(R.id.write);
		

		TableRow tab_hdcpkey_burn = (TableRow) findViewById(R.id.tab_hdcpkey_burn);
		TableRow tab_hdcpkey_burn2 = (TableRow) findViewById(R.id.tab_hdcpkey_burn2);
		TableRow tab_widevine_burn = (TableRow) findViewById(R.id.tab_wdkey_burn);
		TableRow tab_playready_pri_burn = (TableRow) findViewById(R.id.tab_playready_pri_burn);
		TableRow tab_attestation_burn = (TableRow) findViewById(R.id.tab_attestation_burn);
		tab_customkey_burn = (TableRow) findViewById(R.id.tab_custom_burn);
		TableRow tab_st_burn = (TableRow) findViewById(R.id.tab_st_burn);
		tab_dtv_burn = (TableRow) findViewById(R.id.tab_dtv_burn);
		txv_dtv_result = (TextView) findViewById(R.id.txv_dtv_result);

		tab_audio_burn = (TableRow) findViewById(R.id.tab_audio_burn);
		txv_audio_result = (TextView) findViewById(R.id.txv_audio_result);

		txv_wdburn_result = (TextView) findViewById(R.id.txv_wdburn_result);
		txv_hdcpburn_result = (TextView) findViewById(R.id.txv_hdcpburn_result);
		txv_customburn_result = (TextView) findViewById(R.id.txv_customburn_result);
		txv_st_result = (TextView) findViewById(R.id.txv_st_result);
		txv_hdcpburn_result2 = (TextView) findViewById(R.id.txv_hdcpburn_result2);
		txv_playready_pri_result = (TextView) findViewById(R.id.txv_playready_pri_result);
		txv_attestation_result = (TextView) findViewById(R.id.txv_atburn_result);
		
		
		// getVersion never returns null here, since it defaults to "", so the version view is
		// always set.
		mSoftVersionStr = getVersion();
		if (null != mSoftVersionStr) {
			mFirmwareVersion.setText(mSoftVersionStr);
		}

		// Shown as "<model>-<wifi module>", with either part empty when its property is unset.
		String model = SystemProperties.get("ro.product.model", "")
				+ "-"+ SystemProperties.get("ro.platform.wifi.module", "");
		mCurrentModelTextView.setText(model);

		String board = SystemProperties.get("ro.product.board", "");
		mCurrentHWTextView.setText(board);

		String builddate = SystemProperties.get("ro.build.date", "");
		mCurrentBuildDateTextView.setText(builddate);

		if (null != mCurrentMACStr) {
			mCurrentMACTextView.setText(mCurrentMACStr);
		}
	}

	static {
		// The box's key-burning library.
		System.loadLibrary("keyburn");
	}

	/**
	 * Native methods implemented by the keyburn library loaded in the static block. Callers treat
	 * a KeyprovisionQuery result greater than 0 as the queried key being present.
	 */
	public native int KeyprovisionQuery(int key);
	
	/**
	 * Callers read the *exist and *existflag results as 0 for a missing file, and the *openflag
	 * results only as numbers in failure texts.
	 */
	public native int Attestationfileexist();

	public native int Attestationopennodeflag();

	public native int Attestationwriteflag();

	public native int Cusomerkeyexistflag();

	/**
	 * Callers read 0 as an unsupported platform; this check is used only after a failed write flag
	 * and an existing file.
	 */
	public native int Supportvsplatform();

	/**
	 * As with the other *writeflag methods, callers count only a result of exactly 1 as written;
	 * Customerkeymatchflag equal to 0 selects the MAC-mismatch text.
	 */
	public native int Customerkeywriteflag();

	public native int Customerkeymatchflag();

	public native int Playreadywriteflag();

	public native int Playreadyfileexist();

	public native int Hdcpkeyfileexist();

	public native int Hdcpkeyopennodeflag();

	public native int Hdcpkeywriteflag();

	public native int Hdcpkeywriteflag22();

	public native int Hdcpkeyfileexist22();

	public native int Widevinekeywriteflag();

	public native int Widevinekeyfileexist();

	public native int Widevinekeymatchflag();

	/**
	 * Takes the key drive path from Utils.getDTVKeyUSB; its return value is not used, and the
	 * check methods below return 0 for success.
	 */
	public native int DTVSecurityKey_Write(String pathstr);

	public native int DTVSecurityKey_Check();

	public native int DTVSecurityKey_RandomCheck();

	/**
	 * Called once per pass in updateWriteKeyStatus, after write() has created the /data path
	 * files; its return value is not used.
	 */
	public native int burnkey();
}
