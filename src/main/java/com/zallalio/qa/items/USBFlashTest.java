/*
 * Reports how many USB storage volumes are present as this test's result. The count comes from
 * getUsbPaths, which reads the platform's volume list through reflection and keeps the USB-backed
 * ones. onHandleMessage checks once, and the receiver set up in setReceiver checks again whenever
 * media is mounted, ejected or unmounted. Both paths pass the count straight to setTestResult.
 */
package com.zallalio.qa.items;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.storage.StorageManager;
import android.util.Log;

import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class USBFlashTest  extends BaseTest {

    @Override
    public String getTestName() {
        return TestApp.getInstances().getResources().getString(R.string.str_usb_title);
    }

    @Override
    public void setReceiver(int index) {
        super.setReceiver(index);

        // Runs on each matching media broadcast; every handled action re-counts the volumes
        // instead of reading the intent, so the result follows the current state.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                if (Intent.ACTION_MEDIA_EJECT.equals(action)
                        || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                    getUSBStatus();
                    Log.e("USBFlashTest","soft14 udisk eject or unmount");

                } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                    getUSBStatus();
                }
            }
        };
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        localIntentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        localIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        localIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI as their data, so without this scheme the filter
        // would match none of the actions above.
        localIntentFilter.addDataScheme("file");
        mContext.registerReceiver(mReceiver, localIntentFilter);
    }

    /**
     * Counts USB volumes after a media change; an exception is only logged, and no result is set
     * for that event.
     */
    public void getUSBStatus() {
        try {
            List<String> usbPaths = getUsbPaths();
            for (String path : usbPaths) {
                Log.d("USBFlashTest", "path = " + path);
            }

            setTestResult(getUsbPaths().size(), 2);
        } catch (Exception e) {
            Log.e("USBFlashTest", "getUSBStatus error");
        }
    }

    @Override
    public void onHandleMessage(int msg) {
        List<String> usbPaths = getUsbPaths();
        for (String path : usbPaths) {
            Log.d("USBFlashTest", "path = " + path);
        }
        setTestResult(getUsbPaths().size(), 20);
    }

    /**
     * Calls the hidden StorageManager.getVolumes and collects the mount path of each volume that
     * has a filesystem UUID and whose DiskInfo reports isUsb. Any reflection or invocation failure
     * is printed and ends the scan, so the list holds only the paths found before it. With no USB
     * stick the list is empty; one stick gives a single path and a count of 1.
     */
    private List<String> getUsbPaths() {
        List<String> usbPaths = new ArrayList<>();
        StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        Class<?> smClazz = storageManager.getClass();
        try {
            Method getVolumes = smClazz.getMethod("getVolumes");
            List<Object/*VolumeInfo*/> volumes = (List<Object>) getVolumes.invoke(storageManager);

            Class<?> vClazz = Class.forName("android.os.storage.VolumeInfo");
            Method getFsUuid = vClazz.getMethod("getFsUuid");
            Method getPath = vClazz.getMethod("getPath");

            Class<?> diClazz = Class.forName("android.os.storage.DiskInfo");
            Method getDisk = vClazz.getMethod("getDisk");
            Method isUsb = diClazz.getMethod("isUsb");

            if (volumes != null) {
                for (Object volume : volumes) {
                    // A null UUID skips the volume before its disk is queried.
                    if (getFsUuid.invoke(volume) != null) {
                        boolean usb = (boolean) isUsb.invoke(getDisk.invoke(volume));
                        if (usb) {
                            String path = ((File) getPath.invoke(volume)).getPath();
                            Log.d("USBFlashTest", "path: " + path);
                            usbPaths.add(path);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usbPaths;
    }

    @Override
    public boolean isNeedTest(Context context) {

        return true;
    }
}
