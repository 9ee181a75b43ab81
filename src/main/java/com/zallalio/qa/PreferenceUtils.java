/*
 * Keeps the factory test's data in one private SharedPreferences file: plain strings and ints,
 * plus two maps stored as Base64 text of Java-serialized objects. setParameter and setTestState
 * each load the whole map, change one entry and write it all back through getObject and
 * saveObject, which wrap String2Object and Object2String. initBaseParams fills the parameter map
 * with device facts gathered by the helpers below, such as total memory read from /proc/meminfo
 * and rounded by formatMemory, and the Wi-Fi and Bluetooth MAC addresses. The static serverMap and
 * tempMap hold the copy last loaded and changed; later reads go back to the stored text.
 */
package com.zallalio.qa;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zallalio.commonutilits.CommonUtilits;
import com.zallalio.commonutilits.DeviceUtils;
import com.zallalio.commonutilits.SystemProperties;
import com.zallalio.commonutilits.ToolsUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PreferenceUtils {
    public static final String TAG = PreferenceUtils.class.getSimpleName();
    /**
     * Reassigned on every setParameter call to the freshly loaded map, or to a new empty one when
     * nothing is stored, before the new entry goes in.
     */
    private static Map<String, Object> serverMap;
    /**
     * Same role for setTestState; its keys are boxed test indexes and its values are state
     * strings.
     */
    static Map<Integer, String> tempMap;

    public static void initBaseParams(Context context) {
        if (context == null) {
            Log.d(TAG, "context cant't be null");
            return;
        }
        // Each setParameter call below does a full load, change and commit of the stored map, so
        // one run writes it thirteen times; every key listed is overwritten, and step3_res and
        // step4_res go back to false.
        setParameter(context, "device", DeviceUtils.getModel());
        setParameter(context, "firmware", SystemProperties.get("ro.product.firmware", "0"));
        setParameter(context, "fingerprint", Build.FINGERPRINT);
        // Example: a MemTotal of 2048000 kB gives 2097152000 bytes, which formatMemory raises to
        // 2147483648 before it is formatted.
        setParameter(context, "ddr", CommonUtilits.formatFileSize(formatMemory(getTotalMemorySize(context))));
        setParameter(context, "flash", DeviceUtils.formatterFlashSize(DeviceUtils.getInternalSize(context)));
        setParameter(context, "chipid", DeviceUtils.getchipId());
        setParameter(context, "step3_res", false);
        setParameter(context, "step4_res", false);
        setParameter(context, "apk_version", DeviceUtils.getVersionName(context));
        setParameter(context, "apk_branch", "unknown");
        setParameter(context, "wifi_mac", getMACAddress("wlan0"));
        setParameter(context, "bt_mac", getBluetoothMacAddress());
        setParameter(context, "order_no", ToolsUtil.getOrderNO());
    }

    /**
     * Returns the empty string when the reflective path fails or the service field is null.
     */
    public static String getBluetoothMacAddress() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String address = "";
        if (Build.VERSION.SDK_INT >= 23) {
            // The adapter's own getAddress() is masked from API 23 on, so ask the hidden service directly
            try {
                // Reads the adapter's private mService field and calls its getAddress by name; any
                // exception on this path, such as a missing field or method, is caught and logged,
                // leaving address empty.
                Field declaredField = bluetoothAdapter.getClass().getDeclaredField("mService");
                declaredField.setAccessible(true);
                Object obj = declaredField.get(bluetoothAdapter);
                if (obj != null) {
                    address = (String) obj.getClass().getMethod("getAddress").invoke(obj);
                }
            } catch (Exception e) {
                Log.e(TAG, "getBluetoothMacAddress error ");
            }
        } else {
            address = bluetoothAdapter.getAddress();
        }
        Log.d(TAG, "getBluetoothMacAddress, bluetoothMacAddress------> " + address);
        return address;
    }

    /**
     * A usable system property for the interface wins; otherwise the matching network interface's
     * hardware bytes are formatted. A null name matches the first interface listed.
     */
    public static String getMACAddress(String name) {
        String mac;
        // Any name other than wlan0 reads the Ethernet property, while the interface scan below
        // still matches the given name.
        if ("wlan0".equals(name)) {
            mac = SystemProperties.get("dev.com.mft.wifimac", "");
        } else {
            mac = SystemProperties.get("dev.com.mft.ethmac", "");
        }
        // An empty value, or one equal to unknown in any letter case, falls through to the
        // interface scan; a usable value is returned upper-cased.
        if (!TextUtils.isEmpty(mac) && !mac.toLowerCase(Locale.ENGLISH).equals("unknown")) {
            return mac.toUpperCase();
        }
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (name == null || networkInterface.getName().equalsIgnoreCase(name)) {
                    byte[] hardwareAddress = networkInterface.getHardwareAddress();
                    if (hardwareAddress == null) {
                        Log.d(TAG, "MAC is null");
                        return "unknown";
                    }
                    Log.d(TAG, "MAC -> " + new String(hardwareAddress));
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < hardwareAddress.length; i++) {
                        // For a Byte argument %X prints the unsigned value, so a byte of -1
                        // becomes FF; each byte adds two hex digits and a colon.
                        builder.append(String.format("%02X:", hardwareAddress[i]));
                    }
                    // Drops the trailing colon, so six bytes give 17 characters.
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    return builder.toString();
                }
            }
            // No interface had the requested name.
            return "unknown";
        } catch (Exception e) {
            Log.e(TAG, "get mac fail -> " + e.getMessage());
            return "unknown";
        }
    }

    /**
     * Only the first line of /proc/meminfo is read, so MemTotal must be on it. An IOException
     * yields 0 bytes, which formatMemory turns into its smallest size.
     */
    private static long getTotalMemorySize(Context context) {
        long memTotalKb;
        try {
            FileReader fileReader = new FileReader("/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 2048);
            String readLine = bufferedReader.readLine();
            String substring = readLine.substring(readLine.indexOf("MemTotal:"));
            Log.i(TAG, "MemTOtal: " + substring);
            bufferedReader.close();
            fileReader.close();
            // Removing every run of non-digits turns a line like MemTotal:  2048000 kB into
            // 2048000, parsed as an int of kilobytes.
            memTotalKb = Integer.parseInt(substring.replaceAll("\\D+", ""));
        } catch (IOException e) {
            e.printStackTrace();
            memTotalKb = 0;
        }
        // memTotalKb is a long, so the multiply by 1024 is done in long arithmetic and does not
        // wrap at the int range.
        return memTotalKb * 1024;
    }

    /**
     * A duplicate key replaces the old value; the value has to be serializable for the map to
     * save.
     */
    public static void setParameter(Context context, String key, Object obj) {
        Object object = getObject(context, "map_for_server");
        if (object != null) {
            serverMap = (Map) object;
        } else {
            serverMap = new HashMap();
        }
        serverMap.put(key, obj);
        saveObject(context, "map_for_server", serverMap);
    }

    /**
     * True only when all three reserve flags are stored as Boolean true; a missing or non-Boolean
     * entry counts as false.
     */
    public static boolean isKaraokePassed(Context context) {
        boolean reserve1 = getBooleanValueFromParameterMap(context, "bolReserve1");
        boolean reserve2 = getBooleanValueFromParameterMap(context, "bolReserve2");
        boolean reserve3 = getBooleanValueFromParameterMap(context, "bolReserve3");
        return reserve1 && reserve2 && reserve3;
    }

    public static boolean getBooleanValueFromParameterMap(Context context, String key) {
        Map parameterMap = getParameterMap(context);
        // A missing map, an empty map, an absent key, a null value or a value of another type all
        // lead to false.
        if (parameterMap != null && parameterMap.size() > 0 && parameterMap.containsKey(key)) {
            Object obj = parameterMap.get(key);
            if (obj != null && (obj instanceof Boolean)) {
                return (Boolean) obj;
            }
        }
        return false;
    }

    /**
     * Null when nothing is stored under map_for_server or the stored text cannot be read back into
     * an object.
     */
    public static Map<String, Object> getParameterMap(Context context) {
        Object object = getObject(context, "map_for_server");
        if (object != null) {
            return (Map) object;
        }
        Log.d(TAG, "obj is null for getParameter");
        return null;
    }

    /**
     * Same load, change and save cycle as setParameter, on the separate key_state entry; a
     * repeated index replaces its earlier state.
     */
    public static void setTestState(Context context, int index, String state) {
        Object object = getObject(context, "key_state");
        if (object != null) {
            tempMap = (Map) object;
        } else {
            tempMap = new HashMap();
        }
        tempMap.put(index, state);
        saveObject(context, "key_state", tempMap);
    }

    private static SharedPreferences getDefaultSharedPreferences(Context context) {
        // The scalar values and both serialized maps share this file, so clearData wipes all of
        // them.
        return context.getSharedPreferences("VS_FACTORY_TEST", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously before returning; its success flag is dropped here and in
        // putInt.
        getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return getDefaultSharedPreferences(context).getString(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getDefaultSharedPreferences(context).getInt(key, defValue);
    }

    /**
     * Returns null if serialization throws. Base64.DEFAULT inserts line breaks; decoding with
     * DEFAULT accepts them.
     */
    public static String Object2String(Object obj) {
        String encoded = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(obj);
            encoded = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public static Object String2Object(String encoded) {
        // Base64 decoding runs before the try, so only stream and class errors inside it become a
        // null result; a null argument is kept out by getObject.
        byte[] decode = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
        Object obj = null;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decode);
        try {
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
            // Returns whatever type was written; callers cast it, for example to Map.
            obj = objectInputStream.readObject();
            objectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static void saveObject(Context context, String key, Object obj) {
        SharedPreferences.Editor edit = getDefaultSharedPreferences(context).edit();
        // When serialization failed the string is null, and SharedPreferences treats putString
        // with null as removing the key.
        edit.putString(key, Object2String(obj));
        edit.commit();
    }

    public static Object getObject(Context context, String key) {
        String string = getDefaultSharedPreferences(context).getString(key, null);
        // A missing key gives null without any decoding.
        return string != null ? String2Object(string) : null;
    }

    public static void clearData(Context context) {
        getDefaultSharedPreferences(context).edit().clear().commit();
    }

    // Rounds the raw memory size up to the nominal module size
    private static long formatMemory(long size) {
        // Each band is (previous power of two, next] in bytes, from 1 GiB (2^30) up to 128 GiB;
        // for example 3000000000 lies in (2^31, 2^32] and becomes 4294967296. Zero, as from a
        // failed read, becomes 1 GiB.
        if (size >= 0 && 1073741824 >= size) {
            return 1073741824;
        }
        if (size > 1073741824 && 2147483648L >= size) {
            return 2147483648L;
        }
        if (size > 2147483648L && 4294967296L >= size) {
            return 4294967296L;
        }
        if (size > 4294967296L && 8589934592L >= size) {
            return 8589934592L;
        }
        if (size > 8589934592L && 17179869184L >= size) {
            return 17179869184L;
        }
        if (size > 17179869184L && 34359738368L >= size) {
            return 34359738368L;
        }
        if (size > 34359738368L && 68719476736L >= size) {
            return 68719476736L;
        }
        if (size > 68719476736L && 137438953472L >= size) {
            return 137438953472L;
        }
        // Any size above 128 GiB maps to 256 GiB.
        return 274877906944L;
    }
}
