/*
 * Works out a mobile receive rate from the change in a TrafficStats byte counter between calls.
 * The last count and time are kept as state, and each call replaces them, so every reading covers
 * only the interval since the previous reading or since construction.
 */
package com.zallalio.qa;

import android.net.TrafficStats;
import android.util.Log;

public class MobileNetSpeed {
    private long lastMobileBytes;
    private long lastTimeMillis;

    public MobileNetSpeed() {
        // The first reading measures from here.
        this.lastTimeMillis = System.currentTimeMillis();
        this.lastMobileBytes = TrafficStats.getMobileRxBytes();
    }

    /**
     * Returns the mobile receive rate since the previous call, as "B/s" or "kb/s".
     */
    public String getMobileSpeed(int uid) {
        String netSpeed;
        long bytes = getMobileBytes(uid);
        long nowTimeMillis = System.currentTimeMillis();
        // For example, 3072 bytes over 2000 ms gives 3072 * 1000 / 2000 = 1536 B/s, which the
        // integer division below turns into "1kb/s".
        long speed = (bytes - lastMobileBytes) * 1000 / (nowTimeMillis - lastTimeMillis);
        // If the counter reads lower than last time, the rate is shown as 0B/s.
        if (speed < 0) {
            netSpeed = "0B/s";
        } else {
            if (speed < 1024) {
                netSpeed = speed + "B/s";
            } else {
                netSpeed = (speed / 1024) + "kb/s";
            }
        }
        lastTimeMillis = nowTimeMillis;
        lastMobileBytes = bytes;
        return netSpeed;
    }

    /**
     * The uid's own receive count is only logged; the returned value is the device-wide mobile
     * receive count.
     */
    private long getMobileBytes(int uid) {
        Log.d("netspeed", "TrafficStats.getUidRxBytes" + TrafficStats.getUidRxBytes(uid));
        return TrafficStats.getMobileRxBytes();
    }
}
