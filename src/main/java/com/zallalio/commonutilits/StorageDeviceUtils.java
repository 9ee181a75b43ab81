/*
 * Tracks USB storage volumes for a caller. A registered receiver turns media mount and unmount
 * broadcasts into queued paths and a refresh. Each refresh rebuilds deviceList from StorageManager
 * on a background thread and drops queued unmounted paths. It then reports the result through
 * OnDeviceStateChange on the main thread. deviceList, the two path sets and mIsUsbMounted are
 * shared between the receiver, the background work and the result callback.
 */
package com.zallalio.commonutilits;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.storage.DiskInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

public class StorageDeviceUtils {
    private Context mContext = null;
    /**
     * A Vector, so single calls are synchronized, while the clear-then-refill in refreshDevice is
     * not atomic against other readers.
     */
    List<StorageInfo> deviceList = new Vector<StorageInfo>();
    private DeviceInfoReceiver receiver;
    /**
     * Paths from unmount and eject broadcasts, waiting for the next refresh. They are cleared
     * after each refresh.
     */
    private Set<String> toRemoveList = new CopyOnWriteArraySet<>();
    private Set<String> toAddList = new CopyOnWriteArraySet<>();

    /**
     * Set by each refresh to false only when the device count dropped, and read in onPostExecute
     * to decide whether to call onUnMount.
     */
    private boolean mIsUsbMounted = false;

    private OnDeviceStateChange mOnDeviceStateChange;
    public StorageDeviceUtils(Context context) {
        this.mContext = context;
    }

    /**
     * Without a listener, refreshes still update deviceList but report nothing.
     */
    public StorageDeviceUtils(Context context,OnDeviceStateChange onDeviceStateChange) {
        this.mContext = context;
        mOnDeviceStateChange = onDeviceStateChange;
    }

    /**
     * Safe to call twice, because receiver is nulled after the first unregister.
     */
    public void unRegistReceiver(Context c) {
        if (receiver != null) {
            c.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * The "file" data scheme is required because media broadcasts carry the volume path as a file
     * URI. Without it the filter would match none of them. Each call creates a new receiver and
     * replaces the field, so only the last one can be unregistered.
     */
    public void regisReceiver(Context c) {
        receiver = new DeviceInfoReceiver();
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        iFilter.addDataScheme("file");

        c.registerReceiver(receiver, iFilter);
    }

    public int getDeviceCount() {
        return deviceList.size();
    }

    /**
     * Volumes are listed through StorageManager and only those on a USB disk are kept. Because of
     * that filter, deviceType is 2 when the disk also reports SD and 1 otherwise. The value 3 is
     * never produced here.
     */
    public List<StorageInfo> getAllStorageDevice(Context c){
        List<StorageInfo>  infos = new ArrayList<>();
        String path = null;
        StorageManager sm = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
        List<VolumeInfo> volumeInfos = sm.getVolumes();

        if(volumeInfos != null){
            String fsType = null;
            for (VolumeInfo volumeInfo : volumeInfos) {
                // Volumes without a file system UUID or a disk are skipped
                if(volumeInfo.getFsUuid() == null || volumeInfo.getDisk() == null){
                    continue;
                }
                DiskInfo diskInfo = volumeInfo.getDisk();
                boolean isUsbStorage = diskInfo.isUsb();
                boolean isSdCard = diskInfo.isSd();
                if(isUsbStorage){
                    StorageInfo storageInfo = new StorageInfo();
                    try {
                        // getPath is called by reflection. If it fails, the entry is still added,
                        // but with a null path.
                        Method method = volumeInfo.getClass().getMethod("getPath");
                        Object object = method.invoke(volumeInfo);
                        path = ((File)object).getPath();
                    } catch (Exception e) {
                        Log.e("StorageDevice", "get volumeInfo failed");
                        path = null;
                    }

                    Log.d("StorageDevice",String.format(" path:%s, fsType: %s",path,fsType));
                    storageInfo.path = path;
                    storageInfo.deviceType = isSdCard ? 2:(isUsbStorage ?  1 : 3);
                    infos.add(storageInfo);
                }


            }
        }

        ((ArrayList<?>) infos).trimToSize();
        return infos;
    }

    public class DeviceInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Uri uri = intent.getData();
            if (uri.getScheme().equals("file")) {
                String path = uri.getPath();
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    Log.d("StorageDevice", "mount path=" + path);
                    // ACTION_MEDIA_REMOVED passes the filter but matches neither branch, so it
                    // triggers no refresh.
                    toAddList.add(path);
                    refreshDevice();
                } else if (action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    Log.d("StorageDevice", "unmount path=" + path);
                    toRemoveList.add(path);
                    refreshDevice();
                }
            }
        }
    }

    /**
     * Each call starts its own AsyncTask, so several broadcasts in a row queue several refreshes.
     * Each refresh rebuilds the list from scratch.
     */
    public void refreshDevice(){
        new AsyncTask<String,Integer,Object>(){

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(String... strings) {
                int lastCounts = deviceList == null? 0 : deviceList.size();
                deviceList.clear();
                // Paths queued for removal are filtered out even if StorageManager still lists the
                // volume when the broadcast arrives.
                deviceList.addAll(getAllStorageDevice(mContext));
                Iterator<StorageInfo> iterator;
                for (String s : toRemoveList) {
                    iterator = deviceList.iterator();
                    while (iterator.hasNext()){
                        StorageInfo info = iterator.next();
                        if (s.equals(info.path)){
                            iterator.remove();
                        }
                    }
                }
                int curCounts = deviceList == null? 0 : deviceList.size();
                // For example, 2 devices before and 1 after gives false, while 1 before and 1
                // after gives true.
                mIsUsbMounted = true;
                if (lastCounts>curCounts){
                    mIsUsbMounted = false;
                }

                Log.e("StorageDevice","toAddList: "+toAddList.toString());
                Log.e("StorageDevice","toRemoveList: "+toRemoveList.toString());
                Log.e("StorageDevice","deviceList: "+ deviceList.toString() );
                // toAddList is only logged and cleared, and it never changes deviceList.
                toRemoveList.clear();
                toAddList.clear();
                return "adc";
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                Log.e("StorageDevice","onPostExecute: "+o);
                // For example, going from 1 device to 0 calls onUnMount once here and skips the
                // else branch. Going from 0 to 0 calls onUnMount through the else branch. Going
                // from 2 to 1 calls onUnMount and then onRefreshEnd.
                if (!mIsUsbMounted && mOnDeviceStateChange != null){
                    mOnDeviceStateChange.onUnMount();
                }
                if (deviceList != null && deviceList.size()>0){
                    if (mOnDeviceStateChange != null){
                        mOnDeviceStateChange.onRefreshEnd(deviceList);
                    }
                }else {
                    if (mOnDeviceStateChange != null && mIsUsbMounted){
                        mOnDeviceStateChange.onUnMount();
                    }
                }
            }
        }.execute();
    }


    /**
     * Both callbacks run on the main thread from onPostExecute. onRefreshEnd receives the shared
     * live deviceList, not a copy.
     */
    public interface OnDeviceStateChange{
        void onRefreshEnd(List<StorageInfo> list);
        void onUnMount();
    }

}
