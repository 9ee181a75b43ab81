/*
 * Helpers for locating key files on USB drives, copying folders, changing file modes and reading
 * Ethernet addresses. getDTVKeyUSB builds on getKeyUSB, which builds on getUsbPaths, and
 * getUsbPaths asks StorageManager for the mounted USB volumes. The network helpers work the same
 * way: getEthernetIpAddress uses getFirstEthernet, and both get their system services from the
 * TestApp instance.
 */
package com.zallalio.commonutilits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.util.Log;

import com.zallalio.qa.TestApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {
      // Get Key USB path
    public static String getKeyUSB (){
        String path = null;
        // The first USB root that holds a VideoStrong entry wins, in StorageManager's volume
        // order. The result is null when none does.
        List<String> usbList= getUsbPaths();
        for (int i = 0; i < usbList.size(); i++) {
            String usbPath = usbList.get(i);
            File file = new File(usbPath + "/VideoStrong");
            if (file.exists()){
                path = usbPath;
                break;
            }
        }
        return path;
    }
      //Get DTV Key USB path
    public static String getDTVKeyUSB(){
        String path = null;
        String keyUSB = getKeyUSB();
        // The result is this Key directory with a trailing slash, not the security file itself.
        String usbKeyPath = keyUSB + "/VideoStrong" + "/Key" +"/";
        File fileModel = null;
        if (keyUSB != null) {
            // Spaces are stripped, so model "AB 12" looks for "AB12_DTVSecurity". If that file is
            // absent, the ro.product.device name is tried under the same directory.
            String deviceModel = android.os.SystemProperties.get("ro.product.model.nospace", "device");
            deviceModel = deviceModel.replace(" ","");
            fileModel = new File(usbKeyPath + deviceModel + "_DTVSecurity");
        }
        if (fileModel != null && fileModel.exists()){
            path = usbKeyPath;
        }else {
            String deviceName = android.os.SystemProperties.get("ro.product.device", "device");
            deviceName = deviceName.replace(" ","");
            File fileName = new File(usbKeyPath + deviceName + "_DTVSecurity");
            if (fileName.exists()) {
                path = usbKeyPath;
            }
        }
        return path;
    }

    public static List<String> getUsbPaths() {
        StorageManager storageManager = (StorageManager) TestApp.getInstances().getSystemService(Context.STORAGE_SERVICE);
        List<String> usbUsbPaths = new ArrayList<String>();
        List<VolumeInfo> volumeInfoList = storageManager.getVolumes();
        for (VolumeInfo volumeInfo : volumeInfoList) {
            // Only public volumes that are mounted readable and sit on a USB disk are kept.
            // Internal and SD-only volumes are skipped.
            if(volumeInfo != null &&
                    volumeInfo.isMountedReadable() &&
                    volumeInfo.getType()==VolumeInfo.TYPE_PUBLIC
                    && volumeInfo.getDisk().isUsb()) {
                usbUsbPaths.add(volumeInfo.getPath().getPath());
            }
        }
        return usbUsbPaths;
    }

    //Copy a folder recursively to the new path
    public static boolean copyFolder(String oldPath, String newPath){
        try {
            // 如果文件夹不存在，则创建新的文件夹

            File newFile= new File(newPath);
            // An existing destination is reused. Files in it with the same names are overwritten.
            if (!newFile.exists()){
                if (!newFile.mkdirs()){
                    Log.e("-xyz-", "copyFolder: cannot create directory.");
                    return false;
                }
            }
            // 将文件夹中的文件复制到相应路径下
            File file = new File(oldPath);
            // list returns null when oldPath is not a readable directory. The loop then throws,
            // and the outer catch returns false.
            String[] fileList = file.list();
            File temp = null;
            for (String fileName : fileList) {
                // 路径不以文件分隔符(/或\)结尾，自己补上
                if (oldPath.endsWith(File.separator)){  // File.separator为系统对应的文件分隔符
                    temp = new File(oldPath + fileName);
                }else{
                    temp = new File(oldPath + File.separator + fileName);
                }

                if (temp.isDirectory()){  // 若文件是文件夹，则递归复制
                    // Recursion stops at the first failing subfolder. Files already copied stay in
                    // place.
                    if (!copyFolder(oldPath + "/" + fileName, newPath + "/" + fileName)) {
                        return false;
                    }
                }else {
                    if(!temp.exists()) {
                        Log.e("-xyz-", "copyFolder:  oldFile not exist.");
                        return false;
                    }
                    if(!temp.isFile()) {
                        Log.e("-xyz-", "copyFolder:  oldFile not file.");
                        return false;
                    }
                    if(!temp.canRead()) {
                        Log.e("-xyz-", "copyFolder:  oldFile cannot read.");
                        return false;
                    }

                    // try-with-resources closes both streams even when a read or write throws. The
                    // exception then reaches the outer catch and the method returns false.
                    try (FileInputStream fileInputStream = new FileInputStream(temp);  // 读取文件
                         FileOutputStream fileOutputStream = new FileOutputStream(newPath + "/" + (temp).getName())) {  // 将文件复制到新文件夹
                        byte[] buffer = new byte[1024];
                        int byteRead;
                        while ((byteRead = fileInputStream.read(buffer)) != -1){
                            fileOutputStream.write(buffer, 0, byteRead);
                        }
                        fileOutputStream.flush();

                        // Forces the written bytes to the storage device before the stream closes,
                        // so a drive removed right after the copy keeps the file.
                        fileOutputStream.getFD().sync();
                    }

                    CommonUtilits.syncCmd();
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs chmod 777 as a separate process and waits for it. A nonzero exit or an exec failure is
     * only logged, so callers get no result.
     */
    public static void setFileRW(File file){
        String command;
        command = "chmod 777 " + file.getAbsolutePath();

        try{
            Process process = Runtime.getRuntime().exec(command);
            process.waitFor();
            if(process.exitValue() != 0){
                Log.e("Utils", "Change file permission failed.");
            }
        }catch (Exception e){
            Log.e("Utils", "Command execute failed.");
            e.printStackTrace();
        }
    }

    /**
     * Returns the first network whose NetworkInfo type is Ethernet, in getAllNetworks order, or
     * null when there is none.
     */
    public static Network getFirstEthernet() {
        ConnectivityManager cm = (ConnectivityManager) TestApp.getInstances().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (Network net : networks)
        {
            NetworkInfo netInfo = cm.getNetworkInfo(net);
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                return net;
        }

        return null;
    }

    public static String  getEthernetIpAddress(){
        ConnectivityManager cm = (ConnectivityManager) TestApp.getInstances().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network eth0Net = getFirstEthernet();
        if (eth0Net == null) {
            return null;
        }

        LinkProperties linkProperties = cm.getLinkProperties(eth0Net);
        List<LinkAddress> addresses = linkProperties.getLinkAddresses();

        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Every address on the link is included, one per line. For example, an IPv4 and an IPv6
        // address give two lines.
        for (LinkAddress linkAddr : addresses) {
            if (!first)
                result.append("\n");
            first = false;

            result.append(linkAddr.getAddress().getHostAddress());
        }

        // first is still true only when the link had no addresses, and null is returned in that
        // case.
        if (!first)
            return result.toString();
        return null;
    }
}
