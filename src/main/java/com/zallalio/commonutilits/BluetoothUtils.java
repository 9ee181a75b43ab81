/*
 * Removes the bond with every device paired to the default Bluetooth adapter, calling the hidden
 * removeBond method on each device by reflection.
 */
package com.zallalio.commonutilits;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothUtils {

    public final static String TAG = BluetoothUtils.class.getSimpleName();

    /**
     * Looked up on first use and then reused; it stays null on devices without Bluetooth, and in
     * that case nothing is done.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;

    public static void removeAllPairDevice(){
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (null == mBluetoothAdapter) {
            return;
        }

        Set<BluetoothDevice> setPairedDevice = mBluetoothAdapter.getBondedDevices();
        if (setPairedDevice == null || setPairedDevice.size() <= 0) {
            return;
        }

        for (BluetoothDevice dev : setPairedDevice) {
            unpairDevice(dev);
        }
    }

    /**
     * A failure is logged per device, so the loop still tries the remaining devices.
     */
    private static void unpairDevice(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e(TAG, "removeBond failed", e);
        }
    }
}
