package com.zallalio.qa;

import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers the hidden StorageManager.getVolumes() with the folders a test presents as mounted
 * public volumes (a USB stick or an SD card), which Robolectric does not shadow.
 */
@Implements(StorageManager.class)
public class ShadowUsbStorage extends ShadowStorageManager {
    private static final List<VolumeInfo> VOLUMES = new ArrayList<>();

    /** Presents dir as a mounted USB stick with a filesystem UUID. */
    public static VolumeInfo presentUsb(File dir) {
        return present(dir, DiskInfo.FLAG_USB, "1234-ABCD");
    }

    public static VolumeInfo present(File dir, int diskFlags, String fsUuid) {
        return present(dir, VolumeInfo.TYPE_PUBLIC, diskFlags, fsUuid);
    }

    /** A volume of the given type (VolumeInfo.TYPE_PRIVATE for the box's own flash). */
    public static VolumeInfo present(File dir, int type, int diskFlags, String fsUuid) {
        VolumeInfo volume = new VolumeInfo("vol:8," + VOLUMES.size(), type,
                new DiskInfo("disk:8," + VOLUMES.size(), diskFlags), null);
        volume.path = dir.getAbsolutePath();
        volume.state = VolumeInfo.STATE_MOUNTED;
        volume.fsUuid = fsUuid;
        VOLUMES.add(volume);
        return volume;
    }

    @Resetter
    public static void reset() {
        VOLUMES.clear();
    }

    @Implementation
    protected List<VolumeInfo> getVolumes() {
        return new ArrayList<>(VOLUMES);
    }
}
