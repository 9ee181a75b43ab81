/*
 * Collects device identity and hardware facts on Android (MAC address, network mode, memory and
 * flash size, build date, serial, chip id, app version) and runs shell commands. getMACAddress
 * asks getNetMode which interface to read. createHwBarCode joins the model, createBuildTime,
 * memory size from getTotalMemorySize rounded by formatMemory, and flash size from getInternalSize
 * formatted by formatterFlashSize into one code string. Flash size comes from StorageStatsManager
 * on Android R and later, and from volume paths before that. Most failures turn into "unknown",
 * zero, null or empty results rather than thrown exceptions.
 */
package com.zallalio.commonutilits;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.VolumeInfo;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.zallalio.qa.CommandResult;
import com.zallalio.qa.TestApp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceUtils {
    public static final String TAG=DeviceUtils.class.getSimpleName();
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(" + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "){3}" + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"
    );

    /**
     * Mode 2 (Wi-Fi) selects wlan0; every other mode, including 0 for no usable network, selects
     * eth0, so the Ethernet MAC is also reported when offline.
     */
    public static String getMACAddress(Context context) {
        int mode= getNetMode(context);
        String interfaceName = mode == 2 ? "wlan0" : "eth0";
        String macaddr="";
        if("wlan0".equals(interfaceName)){
            macaddr= SystemProperties.get("dev.com.mft.wifimac","");
        }else {
            macaddr=SystemProperties.get("dev.com.mft.ethmac","");
        }
        // A property value counts only if it is non-empty and not "unknown" in any letter case; it
        // is then returned uppercased without any interface lookup.
        if(!TextUtils.isEmpty(macaddr)&&!macaddr.toLowerCase(Locale.ENGLISH).equals("unknown")){
            return macaddr.toUpperCase();
        }

        try {
            // If no interface has the chosen name, the loop ends and "unknown" is returned; any
            // exception while listing interfaces also ends in "unknown".
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif
                        .getName()
                        .equalsIgnoreCase(interfaceName)) {
                    continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                // A matching interface without a hardware address returns "unknown" at once; no
                // later interface is examined.
                if (macBytes == null) {
                    Log.d(TAG,"MAC is null");
                    return "unknown";
                }else{
                    Log.d(TAG,"MAC -> "+new String(macBytes));
                }

                StringBuilder res1 = new StringBuilder();
                for (int i = 0; i < macBytes.length; i++) {
                    // Each byte becomes two uppercase hex digits and a colon, negative bytes
                    // included, so {0x00,0x1A,(byte)0xFF} builds "00:1A:FF:".
                    res1.append(String.format("%02X:",macBytes[i]));
                }

                // Drops the trailing colon; the length check keeps an empty address from throwing
                // and yields "".
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }

        } catch (Exception ex) {
            Log.e(TAG,"get mac fail -> "+ex.getMessage());
        }
        return "unknown";
    }

    /**
     * Returns 1 for Ethernet and 2 for Wi-Fi. It returns 0 when there is no active network, when
     * it is not available, or when it is of any other type such as mobile.
     */
    public static int getNetMode(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return 0;
        }

        boolean isConnected = info.isAvailable();
        Log.d(TAG,"网络连接 ="+isConnected+"，连接方式："+info.getType()+" ,"+info.getTypeName());
        if (!isConnected) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_ETHERNET) { // ethernet
            return 1;

        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) { // wifi
            return 2;
        }
        return 0;
    }

    /**
     * Only the first line of /proc/meminfo is read, and it must hold "MemTotal:". All non-digits
     * are stripped and the kB count is turned into bytes, so "MemTotal:  2048000 kB" gives 2048000
     * × 1024 = 2097152000. An IOException leaves the result at 0.
     */
    private static long getTotalMemorySize(Context context) {
        long totalSize=0;
        try {
            FileReader fileReader = new FileReader(
                    "/proc/meminfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader, 2048);
            String meminfo = bufferedReader.readLine();//读取proc/meminfo 中的total memory数值
            String subMeminfo=meminfo.substring(meminfo.indexOf("MemTotal:"));
            Log.i(TAG, "MemTOtal: " + subMeminfo);
            bufferedReader.close();
            fileReader.close();
            //获取数字
            totalSize = Integer.parseInt(subMeminfo.replaceAll("\\D+", "")) * 1024l;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return totalSize;
    }

    /**
     * The code is a six-character model, the build digits from createBuildTime (six characters
     * when found, otherwise "unknown"), then the memory and flash figures. Model "X1", build
     * "20123456", memory "4" and flash "32" give "X1____123456" + "04" + "32" =
     * "X1____1234560432".
     */
    public static String createHwBarCode(Context context){
        // Memory is first lifted to a power-of-two GiB band by formatMemory, so the formatted text
        // reflects the band rather than the raw total.
        String ddrsize_f = CommonUtilits.formatFileSize(formatMemory(getTotalMemorySize(context)));
        String modle = SystemProperties.get("ro.product.model","");
        String buildTime=SystemProperties.get("ro.build.version.incremental","");
        String buildTimes[]=buildTime.split("\\.");
        String ddrsize[]=ddrsize_f.split("\\.");
        String in_size_f=DeviceUtils.formatterFlashSize(DeviceUtils.getInternalSize(context));
        String in_size[]=in_size_f.split("\\.");
        // When the formatted size holds a comma, the split is redone on the comma, so element 0 is
        // always the text before the first separator.
        if(ddrsize_f.contains(",")){
            ddrsize=ddrsize_f.split("\\,");
        }
        if(in_size_f.contains(",")){
            in_size=in_size_f.split("\\,");
        }
        System.out.println("*****currentModle********"+modle);
        System.out.println("*****buildTime********"+buildTime);
        System.out.println("*****ddrsize[]********"+ddrsize_f);
        System.out.println("*****in_size[]********"+in_size_f);
        Log.i(TAG,"ddrsize[0] = "+ddrsize[0]);
        Log.i(TAG,"ddrsize[0] = "+ddrsize[0]);
        String ddrmen=ddrsize[0];
        String temp=in_size[0];
        // The flash figure is cut to at most its first three characters.
        if(temp.length()>=3)
        {
            temp=temp.substring(0,3);
        }
        else{
            temp=in_size[0];
        }
        String short_modle=modle;

        // Models longer than six characters are truncated and shorter ones are padded with '_' to
        // exactly six, e.g. "ABCD" becomes "ABCD__" and "ABCDEFGH" becomes "ABCDEF".
        if(modle.length()>6){
            short_modle=modle.substring(0,6);
        }
        if(short_modle.length()<6){
            int len=short_modle.length();
            for (int i=0;i<(6-len);i++){
                short_modle+="_";
            }
        }
        // memory 长度补齐为2位
        if(ddrmen.length()==1){
            // A one-digit memory figure gets a leading zero, so "2" becomes "02"; longer figures
            // are kept as they are.
            ddrmen="0"+ddrmen.substring(0,1);
        }
        // flash 长度补齐为2位
        if(temp.length()==1){
            temp="0"+temp;
        }
        String Hw_code=new StringBuffer(short_modle).append(createBuildTime()).append(ddrmen).append(temp).toString();
        Log.d(TAG,"Hw_code= "+Hw_code);
        return Hw_code;
    }

    /**
     * Looks for an eight-character token starting with "20" and returns its last six characters.
     * Dotted values are split on '.' first, a whole eight-character value is tried next, and
     * splitting on '_' is the last attempt. It is also reached when no dotted token matched, so
     * "V1.20123456" and "build_20123456" both give "123456". An empty property gives "unknown".
     */
    public static String createBuildTime(){
        String buildTime=SystemProperties.get("ro.build.version.incremental","");
        if(TextUtils.isEmpty(buildTime)){
            Log.d(TAG,"ro.build.version.incremental is null...");
            return "unknown";
        }else if(buildTime.contains(".")){
            String buildTimes[]=buildTime.split("\\.");
            for (String ss:buildTimes){
                if(!TextUtils.isEmpty(ss)&&ss.length()==8){
                    if(ss.startsWith("20")){
                        return ss.substring(2);
                    }
                }
            }
        }else if(buildTime.length()==8&&buildTime.startsWith("20")){
            return buildTime.substring(2);
        }
        String buildTimes[]=buildTime.split("_");
        for (String ss:buildTimes){
            if(!TextUtils.isEmpty(ss)&&ss.length()==8){
                if(ss.startsWith("20")){
                    return ss.substring(2);
                }
            }
        }
        return "unknown";
    }

    public static long getInternalSize(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return getTotalBytesOnR(context);
        } else {
            return getTotalBytesBlewR(context);
        }
    }

    /**
     * Each readable private volume overwrites the total, so the last one listed decides the
     * result. Only a path containing "/data" gets the /system and /cache totals added and is
     * banded.
     */
    private static long getTotalBytesBlewR(Context context){
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        List<VolumeInfo> volumes = storageManager.getVolumes();
        long privateTotalBytes = 0;
        for (VolumeInfo vol : volumes) {
            if (vol.getType() == VolumeInfo.TYPE_PRIVATE) {
                if (vol.isMountedReadable()) {
                    // Following code is used to get volume sizes from StorageManager
                    File file = vol.getPath();
                    // data 分区加上 System、cache 一起统计
                    privateTotalBytes = file.getTotalSpace();
                    if(file.toString().contains("/data")){
                        File system = new File("/system");
                        File cache = new File("/cache");
                        privateTotalBytes = privateTotalBytes+ system.getTotalSpace()+ cache.getTotalSpace();
                        if(privateTotalBytes>0&&privateTotalBytes<=(1024*1024*1024)){
                            privateTotalBytes=1024*1024*1024;
                        }else if(privateTotalBytes>1&&privateTotalBytes<=(2048L*1024*1024)){
                            privateTotalBytes=2048L*1024*1024;
                        }
                        // Totals between 4 GiB and 128 GiB are lifted to the top of their
                        // power-of-two band; for example, 10 GiB becomes 16 GiB. Totals above 128
                        // GiB keep their raw value.
                        if(privateTotalBytes>2&&privateTotalBytes<=(4096L*1024*1024)){
                            privateTotalBytes=4096L*1024*1024;
                        }else if(privateTotalBytes>(4096L*1024*1024)&&privateTotalBytes<=(8192L*1024*1024)){
                            privateTotalBytes=8192L*1024*1024;
                        }else if(privateTotalBytes>(8192L*1024*1024)&&privateTotalBytes<=(16384L*1024*1024)){
                            privateTotalBytes=16384L*1024*1024;
                        }else if(privateTotalBytes>(16384L*1024*1024)&&privateTotalBytes<=(32768L*1024*1024)){
                            privateTotalBytes=32768L*1024*1024;
                        }else if(privateTotalBytes>(32768L*1024*1024)&&privateTotalBytes<=(65536L*1024*1024)){
                            privateTotalBytes=65536L*1024*1024;
                        }else if(privateTotalBytes>(65536L*1024*1024)&&privateTotalBytes<=(131072L*1024*1024)){
                            privateTotalBytes=131072L*1024*1024;
                        }
                    }
                }
            }
        }
        Log.i(TAG, "privateTotalBytes = " + privateTotalBytes);
        return privateTotalBytes;
    }
    /**
     * Queries total bytes for each readable private volume by its filesystem UUID. As below R, the
     * last matching volume wins, and an IOException keeps whatever total was set before (0 if
     * none).
     */
    private static long getTotalBytesOnR(Context context){
        StorageStatsManager storageStatsManager = (StorageStatsManager)context.getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        List<VolumeInfo> volumes = storageManager.getVolumes();
        long privateTotalBytes = 0;
        for (VolumeInfo vol : volumes) {
            if (vol.getType() == VolumeInfo.TYPE_PRIVATE) {
                if (vol.isMountedReadable()) {
                    try {
                        String uuuid = vol.getFsUuid();
                        privateTotalBytes = storageStatsManager.getTotalBytes(uuuid);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The formatted string is only logged; callers receive raw bytes.
        String formmater = Formatter.formatFileSize(context, privateTotalBytes);
        Log.i(TAG, "privateTotalBytes = " + privateTotalBytes + ", formmater = " + formmater);

        return privateTotalBytes;
    }

    /**
     * On R and later it formats with the platform Formatter, using the application context from
     * TestApp.getInstances(); earlier releases use CommonUtilits.formatFileSize. The text
     * createHwBarCode splits therefore depends on the release.
     */
    public static String formatterFlashSize(long size){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Formatter.formatFileSize(TestApp.getInstances(),size);
        } else {
            return CommonUtilits.formatFileSize(size);
        }
    }
    /**
     * Rounds up to the next power-of-two GiB from 1 to 128, e.g. 3,900,000,000 bytes (about 3.63
     * GiB) gives 4 GiB. Zero gives 1 GiB, and anything above 128 GiB gives 256 GiB. The 1 GiB
     * bound still fits in an int, and larger bounds use long literals.
     */
    private static long formatMemory(long size) {
        long rsize = 0;
        if (size >= 0 && size <= 1 * 1024 * 1024 * 1024) {
            rsize = 1 * 1024 * 1024 * 1024;
        } else if (size > 1 * 1024 * 1024 * 1024 && size <= 2L * 1024 * 1024 * 1024) {
            rsize = 2L * 1024 * 1024 * 1024;
        } else if (size > 2L * 1024 * 1024 * 1024 && size <= 4L * 1024 * 1024 * 1024) {
            rsize = 4L * 1024 * 1024 * 1024;
        } else if (size > 4L * 1024 * 1024 * 1024 && size <= 8L * 1024 * 1024 * 1024) {
            rsize = 8L * 1024 * 1024 * 1024;
        }else if (size > 8L * 1024 * 1024 * 1024 && size <= 16L * 1024 * 1024 * 1024) {
            rsize = 16L * 1024 * 1024 * 1024;
        }else if (size > 16L * 1024 * 1024 * 1024 && size <= 32L * 1024 * 1024 * 1024) {
            rsize = 32L * 1024 * 1024 * 1024;
        }else if (size > 32L * 1024 * 1024 * 1024 && size <= 64L * 1024 * 1024 * 1024) {
            rsize = 64L * 1024 * 1024 * 1024;
        }else if (size > 64L * 1024 * 1024 * 1024 && size <= 128L * 1024 * 1024 * 1024) {
            rsize = 128L * 1024 * 1024 * 1024;
        }else {
            rsize = 256L * 1024 * 1024 * 1024;
        }
        return rsize;
    }

    public static String getSerials() {
        String serial = "unknown";
        // Before Android O, Build.SERIAL is returned as is, with no property fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial = Build.SERIAL;
            return serial;
        } else {
            try {
                // Build.getSerial can throw without the needed permission; the exception is logged
                // and serial stays "unknown", which sends control to the property fallback.
                serial = Build.getSerial();
            } catch (Exception e) {
                Log.e(TAG,"getSerials error");
            }
            if (TextUtils.isEmpty(serial) || "unknown".equals(serial)) {
                return SystemProperties.get("dev.com.mft.devicesn","unknown");
            } else {
                return serial;
            }
        }
    }

    public static String getModel(){
        String model=Build.MODEL;
        // Spaces are replaced by underscores, so "Box Pro 2" becomes "Box_Pro_2".
        if(model.contains(" ")){
            model=model.replace(" ","_");
        }
        return model;
    }


    /**
     * Reads at most 99 lines of "cat /proc/cpuinfo" output. The first line containing "Serial"
     * yields the trimmed text after its first colon. End of output, no match within those lines,
     * or any exception returns the fixed zero string.
     */
    public static String getchipId() {
        try {
            Process proc = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(proc.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String str;
            for (int i = 1; i < 100; i++) {
                str = input.readLine();
                if (str != null) {
                    if (str.indexOf("Serial") > -1) {
                        String serial = str.substring(str.indexOf(":") + 1, str.length());
                        return serial.trim();
                    }
                } else {
                    return "0000000000000000";
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "0000000000000000";
    }

    /**
     * 获取应用程序版本名称信息
     *
     * @return 当前应用的版本名称
     */
    public static String getVersionName(Context context) {
        // Returns the versionName of this app's own package; any failure is printed and gives
        // null.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            return packageInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 将内容写入文件
     *
     * @param macs 写入的内容
     * @param macFile 文件路径
     */
    public static void writeSysFile(String macs, String macFile) {
        BufferedWriter bw = null;
        try {
            // FileWriter replaces any existing content of the file. Write errors are only logged,
            // so callers cannot tell whether the write succeeded.
            bw = new BufferedWriter(new FileWriter(new File(macFile)));
            bw.write(macs);
            bw.close();
        } catch (IOException e) {
            Log.d(TAG, "IOException =" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static String readSysByte(String macFile) {
        String mac = "";
        try {
            FileInputStream fis = new FileInputStream(new File(macFile));
            // The buffer is sized by available() and filled by a single read. Its bytes pass
            // through bytes2String, so only the first six become hex and a shorter file yields "".
            // Open or read errors also return "".
            byte[] macByte = new byte[fis.available()];
            fis.read(macByte);
            mac = bytes2String(macByte);
            Log.d(TAG, "get mac byte = " + mac);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mac;
    }

    public static String bytes2String(byte[] bytes) {
        String macBytes = "";
        // Fewer than six bytes hold no MAC.
        if (bytes.length < 6) {
            return macBytes;
        }
        for (int i = 0; i < 6; i++) {
            // Any bytes past the sixth are ignored. For example
            // {0x00,0x1A,0x2B,0x3C,0x4D,0x5E} gives "001A2B3C4D5E", with no separators.
            macBytes += String.format("%02X", bytes[i]);
        }
        return macBytes;
    }

    /**
     * Runtime.exec splits the command on whitespace and runs no shell, so pipes and redirects are
     * not interpreted. Standard output is read to its end before standard error is read.
     */
    public static CommandResult executeCmd(String cmd) {
        String result = "";
        BufferedReader input = null;
        BufferedReader errorInput = null;
        InputStreamReader ir = null;
        InputStreamReader irErr = null;
        StringBuilder strCon = new StringBuilder();
        StringBuilder strErrCon = new StringBuilder();
        CommandResult cmdResult = new CommandResult();
        try {
            Log.d("test","executeCmd: "+cmd);
            Process process = Runtime.getRuntime().exec(cmd);
            ir = new InputStreamReader(process.getInputStream());
            input = new BufferedReader(ir);
            irErr = new InputStreamReader(process.getErrorStream());
            errorInput = new BufferedReader(irErr);
            String line;
            while ((line = input.readLine()) != null) {
                Log.d("test","line: "+line);
                strCon.append(line).append("\n");
            }
            while ((line = errorInput.readLine()) != null) {
                strErrCon.append(line).append("\n");
            }

            result = strCon.toString();
            // Success means no exception and empty error output; the process exit code is not
            // consulted.
            cmdResult.isSuccess = true;

            // Any error output replaces the result text, so callers then see only stderr. After an
            // exception the result stays "".
            if (strErrCon.length() != 0) {
                cmdResult.isSuccess = false;
                result = strErrCon.toString();
            }
            Log.d("test","result: "+result);
        } catch (Exception e) {
            cmdResult.isSuccess = false;
            e.printStackTrace();
        } finally {
            // Each reader is closed in its own try, so a failed close neither stops the others nor
            // escapes the method.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception fe) {
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (Exception fe) {
                }
            }
            if (errorInput != null) {
                try {
                    errorInput.close();
                } catch (Exception fe) {
                }
            }
            if (irErr != null) {
                try {
                    irErr.close();
                } catch (Exception fe) {
                }
            }
        }
        cmdResult.result = result;
        return cmdResult;
    }
}
