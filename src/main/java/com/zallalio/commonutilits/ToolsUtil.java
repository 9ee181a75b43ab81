/*
 * Loads factory-test settings from a key=value tools file and answers property queries by
 * preferring a value found in that file over the matching Android system property. The constructor
 * keeps the WifiManager and calls initFactoryTools, which resets the fields that have defaults,
 * reads the file line by line, marks each pre-registered key it meets in sIsPropExistOnUsbMap,
 * stores boolean values in sPropValueMap and copies other recognised keys into fields. Each getter
 * then checks the presence flag for its key and returns the file value when set, or falls back to
 * SystemProperties with its own default. initPropConfig must run before the constructor, since
 * keys absent from the two maps are never marked present and so always fall back to system
 * properties. Nearly all state is static, so building another instance rewrites the values every
 * caller sees.
 */
package com.zallalio.commonutilits;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.util.Log;

import com.zallalio.PlatformUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ToolsUtil {
    /**
     * Read once at class load; when true, print() and the map dump at the end of initFactoryTools
     * write to the debug log.
     */
    private static boolean DEBUG = SystemProperties.getBoolean("persist.sys.factory.prop", false);

    /**
     * These strings hold the raw, untrimmed text after '=' for their tools-file keys and are null
     * until a file line sets them.
     */
    public static String BURNTIME_UPDATE = null;
    public static String MAC_PREFIX = null;
    public static String SN_PREFIX = null;
    public static String SN_TO_LOWERCASE = null;
    public static String WIFI_2_4G = null;
    public static String WIFI_5G = null;
    public static String MINRSSI = null;
    public static String MAXRSSI = null;
    public static String HWINFO = null;
    public static String CUSTOM_SNPREFIX = null;
    public static String CUSTOM_MACPREFIX = null;


    /**
     * File-sourced values for the getters below; each is returned only when its key is flagged
     * present, otherwise the getter reads the system property instead.
     */
    private static int sEthernetSpeed = 100;
    private static int sSNLength = 0;
    private static String BLE_NAME_ARRAY = null;
    private static String BLE_RSSI_ARRAY = null;
    private static int BLE_SCAN_NUM = 1;
    /**
     * Stored in milliseconds: the file gives seconds and initFactoryTools multiplies by 1000, so 2
     * becomes 2000.
     */
    private static long sWifiRefreshPeriodMillis = 1000;
    private static int sWifiRepeatScan = 2 * 3;
    private static String sOrderNO = "unknown";
    private static boolean sIsThirdApp = false;
    public static boolean USE_COMMAND = false;
    public static String TV_LAUNCHER_PKG = "com.google.android.tvlauncher";
    private static WifiManager sWifiManager = null;
    /**
     * Boolean value for each key in sKeysList, seeded with its default by initPropConfig and
     * overwritten by a tools-file line for that key.
     */
    private static Map<String, Boolean> sPropValueMap = new HashMap<>();
    /**
     * True for a key once a tools-file line names it; only keys put here by initPropConfig can be
     * marked, so this map decides which file values the getters honour.
     */
    public static Map<String, Boolean> sIsPropExistOnUsbMap = new HashMap<>();
    private static List<PropConfig> sKeysList = new ArrayList<>();

    // Boolean props that may be overridden by the tools file, with their default values
    static {
        sKeysList.add(new PropConfig("persist.sys.need.burnkey", false));
        sKeysList.add(new PropConfig("ro.vendor.keyburn.playready", false));
        sKeysList.add(new PropConfig("ro.vendor.keyburn.widevine", false));
        sKeysList.add(new PropConfig("ro.vendor.keyburn.hdcp", false));
        sKeysList.add(new PropConfig("ro.vendor.keyburn.hdcp22", false));
        sKeysList.add(new PropConfig("ro.vendor.keyburn.attestkey", false));
        sKeysList.add(new PropConfig("ro.vendor.keyburn.customer.prime4k", false));
        sKeysList.add(new PropConfig("ro.vendor.keyburn.vsdtv", false));
        sKeysList.add(new PropConfig("ro.vendor.keyburn.audio", false));
        sKeysList.add(new PropConfig("ro.vendor.keyburn.st", false));
        sKeysList.add(new PropConfig("ro.keyburn.provision", false));
        sKeysList.add(new PropConfig("persist.sys.reset.userdata", false));
        sKeysList.add(new PropConfig("persist.sys.test.route", false));
        sKeysList.add(new PropConfig("ro.platform.has.tfcard", false));
        sKeysList.add(new PropConfig("ro.platform.has.recovery_btn", false));
        sKeysList.add(new PropConfig("ro.vendor.vsdtv.tif", false));
        // Only this entry and three others default to true, matching isPropDefaultTrue, which
        // supplies the default when the file does not name the key.
        sKeysList.add(new PropConfig("ro.platform.has.mactest", true));
        sKeysList.add(new PropConfig("th.dtv", false));
        sKeysList.add(new PropConfig("persist.sys.led.test", false));
        sKeysList.add(new PropConfig("ro.platform.has.version", true));
        sKeysList.add(new PropConfig("persist.sys.write.cpumac", false));
        sKeysList.add(new PropConfig("persist.sys.karaoke.test", false));
        sKeysList.add(new PropConfig("ro.wifi.5g.supported", false));
        sKeysList.add(new PropConfig("ro.platform.has.telephone_network", false));
        sKeysList.add(new PropConfig("ro.vendor.wifi.test", true));
        sKeysList.add(new PropConfig("ro.platform.has.bluetooth", true));
        sKeysList.add(new PropConfig("persist.vendor.wifimac", false));
        sKeysList.add(new PropConfig("persist.sys.product.mode.hide", false));
        sKeysList.add(new PropConfig("persist.sys.atv.launcher_config", false));
    }


    /**
     * Stores the WifiManager first because getValueWithoutUsb needs it for the 5 GHz key, then
     * loads toolsPath; instance fields such as TestType are already null here, since field
     * initialisers run before this body.
     */
    public ToolsUtil(Context context, String toolsPath) {
        sWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        initFactoryTools(toolsPath);
    }

    /**
     * Converts the BurnTime hours from the file to milliseconds, e.g. "2" gives 2 * 1000 * 60 * 60
     * = 7,200,000; returns -1 when no BurnTime line was read or its text is not an integer.
     */
    public long getBURNTIME() {
        if (BURNTIME == null) {
            return -1L;
        }
        try {
            return Integer.valueOf(BURNTIME) * 1000 * 60 * 60;
        } catch (Exception e) {
            return -1L;
        }
    }
    /**
     * Pairs a boolean property key with the default used until the tools file supplies a value.
     */
    public static class PropConfig {
        public String key;
        public Boolean value;

        public PropConfig(String key, Boolean value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Registers every key the file may override: boolean keys go into both maps with their
     * defaults, while the keys read by the integer, string and array getters go only into the
     * presence map. Calling it again clears every presence flag and restores boolean defaults, so
     * it also undoes an earlier load.
     */
    public static void initPropConfig() {
        for (PropConfig propConfig : sKeysList) {
            sIsPropExistOnUsbMap.put(propConfig.key, false);
            sPropValueMap.put(propConfig.key, propConfig.value);
        }

        sIsPropExistOnUsbMap.put("ro.vendor.platform.snlength", false);
        sIsPropExistOnUsbMap.put("ro.vendor.platform.ethspeed", false);
        sIsPropExistOnUsbMap.put("ro.platform.ble.names", false);
        sIsPropExistOnUsbMap.put("ro.platform.ble.rssis", false);
        sIsPropExistOnUsbMap.put("ro.platform.ble.num", false);
        sIsPropExistOnUsbMap.put("persist.sys.wifi.period", false);
        sIsPropExistOnUsbMap.put("ro.product.order.no", false);
        sIsPropExistOnUsbMap.put("persist.sys.burntime.hour", false);
        sIsPropExistOnUsbMap.put("persist.sys.wifi.scan.count", false);
        sIsPropExistOnUsbMap.put("is_third_app", false);
    }

    /**
     * Gives the fallback default for system-property reads; the four keys here are the ones listed
     * with true in sKeysList.
     */
    private static boolean isPropDefaultTrue(String key) {
        return "ro.platform.has.version".equals(key)
                || "ro.platform.has.mactest".equals(key)
                || "ro.vendor.wifi.test".equals(key)
                || "ro.platform.has.bluetooth".equals(key);
    }

    /**
     * Resolves a boolean in three steps: keys outside sPropValueMap go straight to the system
     * property; keys the file named return the file value; the rest fall back to the system
     * property with the isPropDefaultTrue default. For example, a file line th.dtv=true returns
     * false when PlatformUtils.isPlatformAllWinner() is true, because isSupportedAllWinner
     * excludes that key, and true otherwise.
     */
    public static boolean checkPropBooleanValue(String key) {
        final boolean defValue = isPropDefaultTrue(key);

        if (!sPropValueMap.containsKey(key)) {
            return getValueWithoutUsb(key, defValue);
        }

        try {
            // Any exception here is logged and the method falls through to the system-property
            // read below.
            if (sIsPropExistOnUsbMap.containsKey(key)
                    && sIsPropExistOnUsbMap.get(key)) {
                if (isSupportedAllWinner(key)) {
					return sPropValueMap.get(key);
                } else {
                    return !PlatformUtils.isPlatformAllWinner() &&
							sPropValueMap.get(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getValueWithoutUsb(key, defValue);
    }

    /**
     * Returns false for four keys; for those, both the file and system-property paths force false
     * when PlatformUtils.isPlatformAllWinner() is true.
     */
    private static boolean isSupportedAllWinner(String key) {
        return !"ro.vendor.keyburn.vsdtv".equals(key) &&
                !"persist.sys.need.burnkey".equals(key) &&
                !"th.dtv".equals(key) &&
                !"persist.sys.karaoke.test".equals(key);
    }


    /**
     * Only the Ethernet speed and SN length keys are handled; any other key returns -1.
     */
    public static int checkPropIntegerValue(String key) {
        print("checkPropIntegerValue, key------> " + key);
        switch (key) {
            case "ro.vendor.platform.ethspeed":
                return getsEthernetSpeed();
            case "ro.vendor.platform.snlength":
                return getsSNLength();
        }
        return -1;
    }


    private static void print(String content) {
        if (DEBUG) {
            Log.d("ToolsUtil", content);
        }
    }

    /**
     * File value when the file named the key, otherwise the system property with default 100; the
     * getters below follow the same preference order.
     */
    private static int getsEthernetSpeed() {
        if (sIsPropExistOnUsbMap.containsKey("ro.vendor.platform.ethspeed")) {
            if (sIsPropExistOnUsbMap.get("ro.vendor.platform.ethspeed")) {
                print("getsEthernetSpeed, get from usb ---> " + sEthernetSpeed);
                return sEthernetSpeed;
            }
        }
        final int defValue = 100;
        int value = SystemProperties.getInt("ro.vendor.platform.ethspeed", defValue);
        print("getsEthernetSpeed, get from SystemProperties ---> " + value);
        return value;
    }

    /**
     * Default 0 on every path: resetToDefaultValue, a non-integer file value and an unset property
     * all give 0.
     */
    private static int getsSNLength() {
        if (sIsPropExistOnUsbMap.containsKey("ro.vendor.platform.snlength")) {
            if (sIsPropExistOnUsbMap.get("ro.vendor.platform.snlength")) {
                print("getsSNLength, get from usb ---> " + sSNLength);
                return sSNLength;
            }
        }

        final int defValue = 0;
        int value = SystemProperties.getInt("ro.vendor.platform.snlength", defValue);
        print("getsSNLength, get from SystemProperties --> " + value);
        return value;
    }

    /**
     * @return milliseconds
     */
    public static long getWifiPeroidMillis() {
        if (sIsPropExistOnUsbMap.containsKey("persist.sys.wifi.period")) {
            if (sIsPropExistOnUsbMap.get("persist.sys.wifi.period")) {
                print("getWifiPeroidMillis, get from usb ---> "
                        + sWifiRefreshPeriodMillis);
                return sWifiRefreshPeriodMillis;
            }
        }

        int defValue = 1; // 1 sec
        int value = SystemProperties.getInt("persist.sys.wifi.period", defValue) * 1000;
        print("getWifiPeroidMillis, get from SystemProperties --> " + value);
        return value;
    }

    /**
     * Defaults to 6 on both the file and property paths.
     */
    public static int getRepeatScanCount() {
        if (sIsPropExistOnUsbMap.containsKey("persist.sys.wifi.scan.count")) {
            if (sIsPropExistOnUsbMap.get("persist.sys.wifi.scan.count")) {
                print("getRepeatScanCount, get from usb ---> " + sWifiRepeatScan);
                return sWifiRepeatScan;
            }
        }

        int defValue = 2 * 3;
        int value = SystemProperties.getInt("persist.sys.wifi.scan.count", defValue);
        print("getRepeatScanCount, get from SystemProperties --> " + value);
        return value;
    }

    /**
     * Only the integer 1 counts as true on both the file and property paths; 0, 2 or any other
     * number gives false.
     */
    public static boolean isThirdApp() {
        if (sIsPropExistOnUsbMap.containsKey("is_third_app")) {
            if (sIsPropExistOnUsbMap.get("is_third_app")) {
                print("isThirdApp, get from usb ---> " + sIsThirdApp);
                return sIsThirdApp;
            }
        }

        int value = SystemProperties.getInt("is_third_app", 0);
        boolean ret = value == 1 ? true : false;
        print("isThirdApp, get from SystemProperties --> " + ret);
        return ret;
    }

    /**
     * Splits the '|'-separated name list; returns null when the value is null or empty, so callers
     * must handle null.
     */
    public static String[] getBleNameArray() {
        if (sIsPropExistOnUsbMap.containsKey("ro.platform.ble.names")) {
            if (sIsPropExistOnUsbMap.get("ro.platform.ble.names")) {
                print("getBleNameArray, get from usb --->" + BLE_NAME_ARRAY);
                return getSplitString(BLE_NAME_ARRAY);
            }
        }

        String value = SystemProperties.get("ro.platform.ble.names", null);
        print("getBleNameArray, get from SystemProperties --->" + value);
        return getSplitString(value);
    }

    /**
     * Same source rules as getBleNameArray, with each piece parsed as a short and null returned
     * for a null or empty value.
     */
    public static short[] getBleRssiArray() {
        if (sIsPropExistOnUsbMap.containsKey("ro.platform.ble.rssis")) {
            if (sIsPropExistOnUsbMap.get("ro.platform.ble.rssis")) {
                print("getBleRssiArray, get from usb --->" + BLE_RSSI_ARRAY);
                return getSplitShort(BLE_RSSI_ARRAY);
            }
        }

        String value = SystemProperties.get("ro.platform.ble.rssis", null);
        print("getBleRssiArray, get from SystemProperties --->" + value);
        return getSplitShort(value);
    }

    /**
     * Default 1 on both paths; a non-integer file value also gives 1.
     */
    public static int getBleTestNum() {
        if (sIsPropExistOnUsbMap.containsKey("ro.platform.ble.num")) {
            if (sIsPropExistOnUsbMap.get("ro.platform.ble.num")) {
                print("getBleTestNum, get from usb --->" + BLE_SCAN_NUM);
                return BLE_SCAN_NUM;
            }
        }

        int defValue = 1;
        int value = SystemProperties.getInt("ro.platform.ble.num", defValue);
        print("getBleTestNum, get from SystemProperties --->" + value);
        return value;
    }

    /**
     * Returns "unknown" when neither the file nor the property gives an order number.
     */
    public static String getOrderNO() {
        if (sIsPropExistOnUsbMap.containsKey("ro.product.order.no")) {
            if (sIsPropExistOnUsbMap.get("ro.product.order.no")) {
                print("getOrderNO, get from usb --->" + sOrderNO);
                return sOrderNO;
            }
        }

        String value = SystemProperties.get("ro.product.order.no", "unknown");
        print("getOrderNO, get from SystemProperties --->" + value);
        return value;
    }

    /**
     * Trims only the whole string, not each piece, so " a | b " yields "a " and " b"; String.split
     * drops trailing empty pieces, so "a|" yields just "a".
     */
    private static String[] getSplitString(String originString) {
        if (originString == null || "".equals(originString)) {
            return null;
        }

        if (originString.contains("|")) {
            return originString.trim().split("\\|");
        }
        return new String[]{originString.trim()};
    }

    /**
     * Pieces are not trimmed, so one with a space fails to parse and becomes 0: "-50|-60" gives
     * {-50, -60}, but "-50| -60" gives {-50, 0}.
     */
    private static short[] getSplitShort(String originString) {
        if (originString == null || "".equals(originString)) {
            return null;
        }

        if (originString.contains("|")) {
            String[] originStrArray = originString.trim().split("\\|");
            short[] destShortArray = new short[originStrArray.length];

            for (int i = 0; i < originStrArray.length; i++) {
                destShortArray[i] = parseString2Short(originStrArray[i]);
            }
            return destShortArray;
        }
        return new short[]{parseString2Short(originString.trim())};
    }

    /**
     * Returns 0 for null, empty, non-numeric or out-of-range text, so a 0 in the result may stand
     * for an unparsable entry.
     */
    private static short parseString2Short(String originString) {
        short ss = 0;
        if (originString == null || "".equals(originString)) {
            return ss;
        }

        try {
            ss = Short.parseShort(originString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return ss;
    }

    /**
     * Get prop info directly.
     *
     * @param key key
     * @param defValue defValue
     * @return boolean
     */
    private static boolean getValueWithoutUsb(String key, boolean defValue) {
        // The 5 GHz key ignores the property and asks the WifiManager stored by the constructor,
        // so a ToolsUtil must have been built first.
        if ("ro.wifi.5g.supported".equals(key)) {
            Log.d("ToolsUtil", "checkPropBooleanValue, supported 5g by wifi manager.");
            return sWifiManager.is5GHzBandSupported();
        }

        // Keys excluded by isSupportedAllWinner read false on that platform whatever the property
        // says.
        if (isSupportedAllWinner(key)) {
            return SystemProperties.getBoolean(key, defValue);
        } else {
            return !PlatformUtils.isPlatformAllWinner() &&
                    SystemProperties.getBoolean(key, defValue);
        }
    }

    /**
     * Case-insensitive match on "true" with no trimming, so "TRUE" is true but " true" or "1" is
     * false.
     */
    private boolean parseString2Boolean(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }

        return value.toLowerCase(Locale.ENGLISH).equals("true");
    }

    /**
     * Falls back to def for null, empty or non-integer text; a leading or trailing space also
     * makes parseInt fail.
     */
    private int parseString2Int(String value, int def) {
        if (value == null || value.isEmpty()) {
            return def;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return def;
    }

    /**
     * Restores the listed fields before each load; others, such as WIFI_5G, USE_COMMAND and the
     * presence flags, keep what an earlier load set.
     */
    private void resetToDefaultValue() {
        MAC_PREFIX = null;
        SN_PREFIX = null;
        HWINFO = null;
        sEthernetSpeed = 100;
        sSNLength = 0;
        BLE_NAME_ARRAY = null;
        BLE_RSSI_ARRAY = null;
        BLE_SCAN_NUM = 1;
        sWifiRefreshPeriodMillis = 1000;
        sOrderNO = "unknown";
    }

    private void initFactoryTools(String toolsPath) {
        resetToDefaultValue();

        File toolsFile = new File(toolsPath);
        // A missing file or a directory skips reading entirely, leaving the reset defaults and any
        // earlier flags.
        if (toolsFile.exists() && toolsFile.isFile()) {
            FileInputStream infis = null;
            BufferedReader bfr = null;
            String temp;
            try {
                infis = new FileInputStream(toolsPath);
                // Decodes the file as GB2312 through a reader with a 1024-character buffer.
                bfr = new BufferedReader(new InputStreamReader(infis, "GB2312"), 1024);
                while ((temp = bfr.readLine()) != null) {
                    // Splits on the first '=' only, so "a=b=c" gives key "a" and value "b=c";
                    // lines without '=' are skipped. Keys are trimmed but values are not.
                    int separatorIndex = temp.indexOf('=');
                    if (separatorIndex < 0) {
                        continue;
                    }
                    String key = temp.substring(0, separatorIndex).trim();
                    try {
                        // Marks presence only for keys registered by initPropConfig; the boolean
                        // value for sKeysList keys is stored just below.
                        if (sIsPropExistOnUsbMap != null && sIsPropExistOnUsbMap.containsKey(key)) {
                            sIsPropExistOnUsbMap.put(key, true);
                        }

                        if (sPropValueMap != null && sPropValueMap.containsKey(key)) {
                            sPropValueMap.put(key, parseString2Boolean(temp.substring(separatorIndex + 1)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Recognised keys are copied into fields; a repeated key keeps the value of
                    // its last line, and unrecognised keys are only logged.
                    if ("BurnTimeUpdate".equals(key)) {
                        BURNTIME_UPDATE = temp.substring(separatorIndex + 1);
                    } else if ("BurnTime".equals(key)) {
                        BURNTIME = temp.substring(separatorIndex + 1);
                    } else if ("MacPrefix".equals(key)) {
                        MAC_PREFIX = temp.substring(separatorIndex + 1);
                    } else if ("SnPrefix".equals(key)) {
                        SN_PREFIX = temp.substring(separatorIndex + 1);
                    } else if ("ro.vendor.platform.snlength".equals(key)) {
                        sSNLength = parseString2Int(temp.substring(separatorIndex + 1), 0);
                    } else if ("SnToLowerCase".equals(key)) {
                        SN_TO_LOWERCASE = temp.substring(separatorIndex + 1);
                    } else if ("TestType".equals(key)) {
                        TestType = temp.substring(separatorIndex + 1);
                    } else if ("ro.vendor.platform.ethspeed".equals(key)) {
                        sEthernetSpeed = parseString2Int(temp.substring(separatorIndex + 1), 100);
                    } else if ("WIFI_2_4G".equals(key)) {
                        WIFI_2_4G = temp.substring(separatorIndex + 1);
                    } else if ("WIFI_5G".equals(key)) {
                        WIFI_5G = temp.substring(separatorIndex + 1);
                    } else if ("MAXRSSI".equals(key)) {
                        MAXRSSI = temp.substring(separatorIndex + 1);
                    } else if ("MINRSSI".equals(key)) {
                        MINRSSI = temp.substring(separatorIndex + 1);
                    } else if ("CUSTOM_SNPREFIX".equals(key)) {
                        CUSTOM_SNPREFIX = temp.substring(separatorIndex + 1);
                    } else if ("CUSTOM_MACPREFIX".equals(key)) {
                        CUSTOM_MACPREFIX = temp.substring(separatorIndex + 1);
                    } else if ("HWINFO".equals(key)) {
                        HWINFO = temp.substring(separatorIndex + 1);
                    } else if ("ro.platform.ble.names".equals(key)) {
                        BLE_NAME_ARRAY = temp.substring(separatorIndex + 1);
                    } else if ("ro.platform.ble.rssis".equals(key)) {
                        BLE_RSSI_ARRAY = temp.substring(separatorIndex + 1);
                    } else if ("ro.platform.ble.num".equals(key)) {
                        BLE_SCAN_NUM = parseString2Int(temp.substring(separatorIndex + 1), 1);
                    } else if ("persist.sys.wifi.period".equals(key)) {
                        // Seconds to milliseconds, e.g. 3 becomes 3000; text that is not an
                        // integer gives 1 second, so 1000.
                        sWifiRefreshPeriodMillis = parseString2Int(temp.substring(separatorIndex + 1), 1) * 1000;
                    } else if ("ro.product.order.no".equals(key)) {
                        sOrderNO = temp.substring(separatorIndex + 1);
                    } else if ("persist.sys.burntime.hour".equals(key)) {
                        parseString2Int(temp.substring(separatorIndex + 1), 2);
                    } else if ("persist.sys.wifi.scan.count".equals(key)) {
                        sWifiRepeatScan = parseString2Int(temp.substring(separatorIndex + 1), 2 * 3);
                    } else if ("is_third_app".equals(key)) {
                        int value = parseString2Int(temp.substring(separatorIndex + 1), 0);
                        sIsThirdApp = value == 1 ? true : false;
                    } else if ("USE_COMMAND".equals(key)) {
                        USE_COMMAND = parseString2Boolean(temp.substring(separatorIndex + 1));
                    } else if ("TV_LAUNCHER_PKG".equals(key)) {
                        TV_LAUNCHER_PKG = temp.substring(separatorIndex + 1);
                    }
                    // Logs every key and raw value at info level, whether or not the key was
                    // recognised.
                    Log.i("ToolsUtil", "ToolsUtil====" + "=====" + key + "===========::::"
                            + temp.substring(separatorIndex + 1));
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the reader before the underlying stream; each close has its own catch, so
                // a failure in one does not stop the other.
                if (bfr != null) {
                    try {
                        bfr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (infis != null) {
                    try {
                        infis.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Dumps both maps after the load so the debug log shows which keys the file set and the
        // resulting boolean values.
        if (DEBUG) {
            Log.d("ToolsUtil", "=======================prop is exit on usb================");
            printProp(sIsPropExistOnUsbMap);
            Log.d("ToolsUtil", "=======================prop value on usb================");
            printProp(sPropValueMap);
        }
    }

    private void printProp(Map<String, Boolean> map) {
        if (map != null
                && map.size() > 0) {
            for (Map.Entry entry : map.entrySet()) {
                Log.d("ToolsUtil", entry.getKey() + "------------------>" + entry.getValue());
            }
        }
    }

    /**
     * Per-instance, unlike most fields: set from the TestType line during this instance's load and
     * read by getTestType.
     */
    private String TestType = null;

    /**
     * Returns -1 when no TestType line was read, otherwise the parsed integer.
     */
    public int getTestType() {
        if (TestType == null) {
            return -1;
        }
        return Integer.valueOf(TestType);
    }

    /**
     * Returns -1 when no BurnTimeUpdate line was read or its text is not an integer.
     */
    public int getBurnTimeUpdate() {
        if (BURNTIME_UPDATE == null) {
            return -1;
        }
        try {
            return Integer.valueOf(BURNTIME_UPDATE);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Raw hours text from the BurnTime line; an instance field read by getBURNTIME and filled only
     * by the load in this instance's constructor.
     */
    public String BURNTIME = null;

}
