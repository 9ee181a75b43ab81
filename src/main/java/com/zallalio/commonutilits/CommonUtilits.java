/*
 * Static helpers over sysfs nodes and strings: readFile and writeFile sit under the LED and
 * front-panel calls, which report failures only to the log. The LED node and on/off state are
 * static fields shared by every caller, so initLed has to run before the LED calls for meson8
 * boards to reach their own node.
 */
package com.zallalio.commonutilits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * File, LED, network and MAC helpers shared by the test screens.
 */
public class CommonUtilits {
    private static final String TAG = "CommonUtilits";
    /** The box's front-panel display driver takes the text to show. */
    private static final String FRONT_PANEL = "/sys/class/fd650/panel";
    /**
     * The node used on platforms other than meson8 and meson8b; initLed may replace it.
     */
    private static String sLedPath = "/sys/devices/aml_pm/led_test";
    /**
     * The state last asked for through openLed or stopLed, not read back from the node.
     */
    private static boolean sLedOn = false;

    public static void writeLed(String path, String value) {
        writeFile(path, value);
    }

    /** Chooses the LED node of this platform, as LedTest does. */
    public static void initLed() {
        String platform = SystemProperties.get("ro.board.platform", "");
        if ("meson8".equals(platform) || "meson8b".equals(platform)) {
            sLedPath = "/sys/devices/platform/aml_pm_m8/led_test";
        } else {
            sLedPath = "/sys/devices/aml_pm/led_test";
        }
    }

    public static void openLed() {
        sLedOn = true;
        writeLed(sLedPath, "1");
    }

    public static void stopLed() {
        sLedOn = false;
        writeLed(sLedPath, "0");
    }

    public static void toggleLed() {
        // Alternates on the stored state, so two toggles bring the LED back to where it was.
        if (sLedOn) {
            stopLed();
        } else {
            openLed();
        }
    }

    /** Shows a message such as "8888" or "dotall1" on the front-panel display. */
    public static void send_led_msg(String msg) {
        writeFile(FRONT_PANEL, msg);
    }

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The whole text of the file, or "" when it cannot be read. */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Reads in 1 KB chunks until end of stream, then decodes all bytes at once, so a
            // character split across two chunks stays whole.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "readFile " + path + ": " + e.getMessage());
            return "";
        }
    }

    public static boolean writeFile(String path, String value) {
        // Opening the stream truncates the file, so the value replaces whatever it held.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(value.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Log.w(TAG, "writeFile " + path + ": " + e.getMessage());
            return false;
        }
    }

    /** For example 4294967296 gives "4.00 GB". */
    public static String formatFileSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Each loop divides by 1024 and moves one unit up, stopping at TB: 1536 gives "1.50 KB",
        // and values past 1024 TB stay in TB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.2f %s", value, units[unit]);
    }

    public static void syncCmd() {
        try {
            // Waits for sync to end, so the caller returns only after the flush.
            Runtime.getRuntime().exec("sync").waitFor();
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "sync: " + e.getMessage());
        }
    }

    /** The MAC without separators, in upper case, left-padded with 0 to 12 characters. */
    public static String getMac(String mac) {
        // Every non-hex character is dropped first: "a0:b1:c2" becomes "A0B1C2", then
        // "000000A0B1C2"; null gives twelve zeros, and longer input is kept whole.
        StringBuilder digits = new StringBuilder(mac == null ? "" : mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ENGLISH));
        while (digits.length() < 12) {
            digits.insert(0, '0');
        }
        return digits.toString();
    }

    /** "AABBCC112233" gives "AA:BB:CC:11:22:33". */
    public static String convertMacToMacWithColon(String mac) {
        StringBuilder sb = new StringBuilder();
        // Takes at most six whole pairs, so a trailing odd character or anything past 12
        // characters is dropped.
        for (int i = 0; i + 2 <= mac.length() && i < 12; i += 2) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(mac, i, i + 2);
        }
        return sb.toString();
    }
}
