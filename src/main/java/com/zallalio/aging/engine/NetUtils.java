/*
 * Holds network settings for aging tests and detects a mounted USB disk. The server and port
 * strings are read once from system properties when the class loads, falling back to defaults, and
 * are public mutable statics shared by all callers. isUdiskExist fetches the volume list through
 * getStorageVolumes and scans it for the first readable public volume on a USB disk.
 */
package com.zallalio.aging.engine;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import com.zallalio.commonutilits.SystemProperties;
import com.zallalio.qa.TestApp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

public class NetUtils {

    // The iperf server of the aging line; a setting can point the run at another one.
    public static String server = SystemProperties.get("persist.sys.aging.server", "192.168.1.15");
    public static String port = SystemProperties.get("persist.sys.aging.port", "8080");
    public static String memoryFail = "0";

    // StorageManager.getVolumes() is hidden, so it is called through reflection
    public static List<VolumeInfo> getStorageVolumes(StorageManager storageManager) {
        Method getVolumes = null;
        List<VolumeInfo> list = null;
        try {
            getVolumes = StorageManager.class.getMethod("getVolumes");
            list = (List<VolumeInfo>) getVolumes.invoke(storageManager);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        // Stays null when the reflective lookup or call fails, because each caught exception only
        // prints its stack trace.
        return list;
    }

    public static boolean isUdiskExist() {
        List<VolumeInfo> volumes =getStorageVolumes((StorageManager)TestApp.getInstances().getSystemService(Context.STORAGE_SERVICE));
        // A null list from a failed reflective call counts as no USB disk present.
        if (volumes == null) {
            return false;
        }
        Collections.sort(volumes, VolumeInfo.getDescriptionComparator());
        for (VolumeInfo volume : volumes) {
            // a readable public volume backed by a USB disk
            if (volume != null && volume.isMountedReadable() && volume.getType() == VolumeInfo.TYPE_PUBLIC && volume.getDisk().isUsb()) {
                return true;
            }
        }
        return false;
    }
}
