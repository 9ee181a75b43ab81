/*
 * Fills a static device info page once, during onInitialize. It shows the build description, MAC
 * address, serial, brand and model, chip id, Android release, total RAM and flash size. The
 * lifecycle hooks do nothing. For the flash size, getStorageVolumes checks that a private volume
 * exists and then calls getInternalSize. That method picks an R-and-later path or an older path,
 * and formatterFlashSize picks the matching formatter.
 */
package com.zallalio.aging.engine.testcase;

import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.text.format.Formatter;
import android.widget.TextView;

import com.zallalio.aging.engine.ArmFreqUtils;
import com.zallalio.aging.engine.BaseCase;
import com.zallalio.aging.xml.Node;
import com.zallalio.commonutilits.DeviceUtils;
import com.zallalio.commonutilits.SystemProperties;
import com.zallalio.qa.R;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CaseInfo extends BaseCase {

    private TextView version;
    private TextView mac;
    private TextView sn;
    private TextView brandmodel;
    private TextView bootLoader;
    private TextView androidVersion;
    private TextView ddr;
    private TextView flash;

    @Override
    protected boolean onCaseStarted() {
        return false;
    }

    @Override
    protected void onCaseFinished() {
    }

    @Override
    protected void onRelease() {
    }

    @Override
    protected void onInitialize(Node caseNode) {
        setView(R.layout.case_info);
        initView();
    }

    private void initView() {
        version = (TextView) mView.findViewById(R.id.version);
        mac = (TextView) mView.findViewById(R.id.mac);
        sn = (TextView) mView.findViewById(R.id.sn);
        brandmodel = (TextView) mView.findViewById(R.id.brandmodel);
        bootLoader = (TextView) mView.findViewById(R.id.bootLoader);
        androidVersion = (TextView) mView.findViewById(R.id.androidVersion);
        ddr = (TextView) mView.findViewById(R.id.ddr);
        flash = (TextView) mView.findViewById(R.id.flash);

        // getMemoryInfo fills memInfo in place; totalMem is the total RAM in bytes.
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);

        String version_str = "系统版本号：" + SystemProperties.get("ro.build.description", "version");
        String mac_str = "mac地址：" + DeviceUtils.getMACAddress(mContext);
        String sn_str = "序列号：" + DeviceUtils.getSerials();
        String brandmodel_str = "Brand/Model：" + Build.BRAND + "/" + Build.MODEL;
        String bootLoader_str = "Chipid：" + DeviceUtils.getchipId();
        String androidVersion_str = "Android 版本：" + android.os.Build.VERSION.RELEASE;
        // Dividing by 0x100000 turns bytes into MiB, truncated. For example, 2147483648 bytes is
        // shown as 2048M.
        String ddr_str = "DDR : " + (memInfo.totalMem / 0x100000L) + "M";
        String flash_str = "FLASH：" + getStorageVolumes();

        version.setText(version_str);
        mac.setText(mac_str);
        sn.setText(sn_str);
        brandmodel.setText(brandmodel_str);
        bootLoader.setText(bootLoader_str);
        androidVersion.setText(androidVersion_str);
        ddr.setText(ddr_str);
        flash.setText(flash_str);
    }

    /**
     * Returns "unknown" when either service is missing, when there is no private volume, or when
     * every attempt throws. getInternalSize ignores volumeInfo and scans every volume itself. So
     * this loop only makes sure a private volume exists, and the labelled break stops at the first
     * one that succeeds. An exception moves on to the next private volume.
     */
    public String getStorageVolumes() {
        StorageStatsManager ssm = (StorageStatsManager) mContext.getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        String storage_size = "unknown";
        if (storageManager != null && ssm != null) {
            long fileSize;
            same:
            for (VolumeInfo volumeInfo : storageManager.getVolumes()) {
                if (volumeInfo.type == VolumeInfo.TYPE_PRIVATE) {
                    try {
                        fileSize = getInternalSize(mContext);
                        storage_size = formatterFlashSize(fileSize);
                        break same;
                    } catch (Exception e) {
                    }

                }
            }
        }
        return storage_size;
    }

    /**
     * 获取内部存储空间
     *
     * @param context 上下文环境
     * @return 空间大小
     */
    private long getInternalSize(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getTotalBytesOnR(context);
        } else {
            return getTotalBytesBlewR(context);
        }
    }

    /**
     * Android R 以下版本总存储空间获取
     *
     * @param context 上下文环境
     * @return 空间大小
     */
    private long getTotalBytesBlewR(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<VolumeInfo> storageVolumes = storageManager.getVolumes();
        Collections.sort(storageVolumes, VolumeInfo.getDescriptionComparator());
        long fileSize = 0;
        long size;
        for (VolumeInfo volumeInfo : storageVolumes) {
            if (volumeInfo.getType() == VolumeInfo.TYPE_PRIVATE && volumeInfo.isMountedReadable()) {
                File file = volumeInfo.getPath();
                fileSize = file.getTotalSpace();
                if (file.toString().contains("/data")) {
                    size = fileSize + new File("/system").getTotalSpace() + new File("/cache").getTotalSpace();

                    // Sums up to 1 GiB become 1 GiB, and sums up to 2 GiB become 2 GiB. Anything
                    // larger is kept and then rounded below. A sum of 0 falls through to the last
                    // branch and stays 0.
                    if (size > 0 && size <= 1024 * 1024 * 1024) {
                        fileSize = 1024 * 1024 * 1024; //1G
                    } else if (size > 1 && size <= 2 * 1024 * 1024 * 1024L) {
                        fileSize = 2 * 1024 * 1024 * 1024L;
                    } else {
                        fileSize = size;
                    }

                    // round up to the next common flash capacity
                    if (fileSize > 2 * 1024 * 1024 * 1024L && fileSize <= 4 * 1024 * 1024 * 1024L) {
                        fileSize = 4 * 1024 * 1024 * 1024L;
                    } else if (fileSize > 4 * 1024 * 1024 * 1024L && fileSize <= 8 * 1024 * 1024 * 1024L) {
                        fileSize = 8 * 1024 * 1024 * 1024L;
                    } else if (fileSize > 8 * 1024 * 1024 * 1024L && fileSize <= 16 * 1024 * 1024 * 1024L) {
                        fileSize = 16 * 1024 * 1024 * 1024L;
                    } else if (fileSize > 16 * 1024 * 1024 * 1024L && fileSize <= 32 * 1024 * 1024 * 1024L) {
                        fileSize = 32 * 1024 * 1024 * 1024L;
                    } else if (fileSize > 32 * 1024 * 1024 * 1024L && fileSize <= 64 * 1024 * 1024 * 1024L) {
                        fileSize = 64 * 1024 * 1024 * 1024L;
                    } else if (fileSize > 64 * 1024 * 1024 * 1024L && fileSize <= 128 * 1024 * 1024 * 1024L) {
                        fileSize = 128 * 1024 * 1024 * 1024L;
                    }
                }
            }
        }
        return fileSize;
    }

    /**
     * Reads StorageStatsManager's total bytes for each readable private volume, keyed by its
     * filesystem UUID. The last volume in description order wins. An IOException keeps the
     * previous value, which starts at 0.
     */
    private long getTotalBytesOnR(Context context) {
        StorageStatsManager ssm = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        List<VolumeInfo> storageVolumes = storageManager.getVolumes();
        long fileSize = 0;
        Collections.sort(storageVolumes, VolumeInfo.getDescriptionComparator());
        for (VolumeInfo volumeInfo : storageVolumes) {
            if (volumeInfo.getType() == VolumeInfo.TYPE_PRIVATE && volumeInfo.isMountedReadable()) {
                String uuid;
                try {
                    uuid = volumeInfo.getFsUuid();
                    fileSize = ssm.getTotalBytes(uuid);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Formatter.formatFileSize(context, fileSize);
        return fileSize;
    }

    /**
     * R and later use the platform Formatter, with its own units and rounding. Older versions use
     * the local whole-GB formatter.
     */
    public String formatterFlashSize(long size) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Formatter.formatFileSize(mContext, size);
        } else {
            return formatFileSize(size);
        }
    }

    /**
     * Truncates to whole GiB and always appends ".00". For example, 8589934592 bytes gives "8.00
     * GB", and 1.5 GiB gives "1.00 GB". The older size path already rounds to bucket sizes, so its
     * values come out exact.
     */
    private String formatFileSize(long size) {
        long gb = size / (1024 * 1024 * 1024);
        return "" + gb + ".00" + " GB";
    }
}
