/*
 * Reads text files either whole or as filtered line lists, scans a folder for APKs to build a list
 * of ApkInfo entries, and looks those entries up by package name. getFileWithType builds the list
 * that the two find methods search, and isExistInApkInfoList keeps that list to one entry per
 * package name, keeping the first one found. An entry found as base.apk inside a subfolder stores
 * the subfolder as its path, so a lookup can return a directory rather than an APK file. The
 * remaining helpers format and measure file sizes, and no state is shared beyond the log tag.
 */
package com.zallalio.commonutilits;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zallalio.qa.constants.ApkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUitls {
    private static final String TAG = FileUitls.class.getSimpleName();

    /**
     * 从文件读取String，文件不存在时先新建
     */
    public static String readStringFromFile(String path) {
        // A missing file is created empty first, so a readable path yields "" for an empty file.
        // Null comes back only when reading throws.
        File file = new File(path);
        // 判断文件是否存在，如果不存在则新建文件
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 读取文件
        try {
            FileReader fileReader = new FileReader(file);
            StringBuffer data = new StringBuffer();
            // 读取文件中的数据为String
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line = null;
            // Each line gets "\n" appended, so a file holding "a\nb" with no trailing newline
            // comes back as "a\nb\n".
            while ((line = bufferedReader.readLine()) != null) {
                data.append(line);
                data.append("\n");
            }
            fileReader.close();
            bufferedReader.close();
            return data.toString();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据包名查找apk文件
     */
    public static File findApkFileByPackge(String packageName, List<ApkInfo> apkInfoList) {
        if (TextUtils.isEmpty(packageName)) {
            Log.d(TAG, "package name can not be null.");
            return null;
        }
        if (apkInfoList == null || apkInfoList.size() <= 0) {
            Log.d(TAG, "apk info list is null or size less than 0");
            return null;
        } else {
            // The first entry whose package name matches wins. An empty name, an empty list or no
            // match all give null.
            for (ApkInfo info : apkInfoList) {
                if (packageName.equals(info.getPackageName())) {
                    return new File(info.getApk_path());
                }
            }
        }

        return null;
    }

    /**
     * 根据包名查找apk文件及其versionCode
     */
    public static VersionCodeWithFile findApkFileVersoinCodeByPackge(String packageName, List<ApkInfo> apkInfoList) {
        // Never returns null: every miss gives a holder with a null file and versionCode -1, so
        // callers must test the file field rather than the holder.
        if (TextUtils.isEmpty(packageName)) {
            Log.d(TAG, "package name can not be null.");
            return new VersionCodeWithFile(null, -1);
        }
        if (apkInfoList == null || apkInfoList.size() <= 0) {
            Log.d(TAG, "apk info list is null or size less than 0");
            return new VersionCodeWithFile(null, -1);
        } else {
            for (ApkInfo info : apkInfoList) {
                if (packageName.equals(info.getPackageName())) {
                    return new VersionCodeWithFile(new File(info.getApk_path()), info.getVersionCode());
                }
            }
        }

        return new VersionCodeWithFile(null, -1);
    }

    /**
     * Mutable pair returned by findApkFileVersoinCodeByPackge, where a null file with versionCode
     * -1 marks "not found".
     */
    public static class VersionCodeWithFile {
        public File file;
        public int versionCode;

        public VersionCodeWithFile(File file, int versionCode) {
            this.file = file;
            this.versionCode = versionCode;
        }
    }

    /**
     * 获取apk文件
     */
    public static List<ApkInfo> getFileWithType(Context context, String uri, String suffixName) {
        // Scans one level deep. Files directly in uri are matched by suffix, and each direct
        // subfolder is searched for base.apk only, so deeper folders are ignored. A uri that is
        // not a listable directory gives an empty list.
        List<ApkInfo> mlistDir = new ArrayList<>();
        ApkInfo apkInfo;
        File path = new File(uri);
        File[] filelist = path.listFiles();


        if (filelist != null && filelist.length > 0) {
            for (File file : filelist) {
                if (file.isDirectory()) {
                    // 子目录中查找base.apk
                    File records[] = file.listFiles();
                    // An unreadable subfolder lists as null and is skipped.
                    if (records == null) {
                        continue;
                    }
                    for (File info : records) {
                        String name = info.getName().toLowerCase();
                        Log.d(TAG, "name -> " + name);
                        // base.apk matches case-insensitively because the name was lowercased
                        // above.
                        if ("base.apk".equals(name)) {
                            try {
                                Log.d(TAG, "ready to add ...");
                                apkInfo = ApkUtils.getApkInfo(context, info.getAbsolutePath());
                                // The path is replaced by the folder holding base.apk, so a later
                                // lookup returns that folder, which installSelicent treats as a
                                // folder of split APKs.
                                apkInfo.setApk_path(info.getParent());//多包名时候就是文件路径
                                Log.d(TAG, "update apk path as it's parent -> " + info.getParent());
                                if (!isExistInApkInfoList(mlistDir, apkInfo)) {
                                    mlistDir.add(apkInfo);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "error -> " + e.getMessage());
                            }
                        }
                    }
                } else if (file.getName().toLowerCase().endsWith(suffixName)) {
                    try {
                        Log.e(TAG, "getFileWithType: " + file.getAbsolutePath());
                        apkInfo = ApkUtils.getApkInfo(context, file.getAbsolutePath());
                        if (!isExistInApkInfoList(mlistDir, apkInfo)) {
                            mlistDir.add(apkInfo);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error -> " + e.getMessage());
                    }
                }
            }
        }
        return mlistDir;
    }

    /**
     * 判断apk info是否在apklist中
     */
    public static boolean isExistInApkInfoList(List<ApkInfo> apkInfoList, ApkInfo info) {
        // Duplicates are judged by package name only. A null or empty list, or a null info, counts
        // as not present.
        if (apkInfoList != null && apkInfoList.size() > 0) {
            if (info == null) return false;
            for (ApkInfo listed : apkInfoList) {
                if (listed.getPackageName().equals(info.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the lines of a UTF-8 file without those starting with "#" or "//". A missing path or
     * a directory gives an empty list, never null, and a read error returns the lines read so far.
     */
    public static List<String> readFile(String path) {
        List strList = new ArrayList<String>();
        File file = new File(path);
        //判断文件是否存在
        if (file.exists() && file.isFile()) {
            BufferedReader br = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(path);
                //指定读取文件时以utf-8的格式读取
                br = new BufferedReader(new InputStreamReader(fis, "utf-8"), 1024);
                String line = null;
                while ((line = br.readLine()) != null) {
                    Log.d(TAG, "line -----> " + line);
                    //过滤注释 # //
                    if (!line.startsWith("#") && !line.startsWith("//")) {
                        strList.add(line);
                    }
                }
            } catch (FileNotFoundException e) {
                Log.d(TAG, "FileNotFoundException: " + e.getMessage());
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "UnsupportedEncodingException: " + e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "IOException: " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "Exception: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // br wraps fis, so closing br already closes fis. The second close then has no
                // effect on the already closed stream.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.d(TAG, "File is not matched.");
        }
        return strList;
    }

    //文件大小转换为可读字符串
    public static String convertToSize(int size) {
        // Picks the largest unit whose integer quotient is at least 1. For example, 1536 gives
        // 1536/1048576 = 0 but 1536/1024 = 1, so the result is "1.50KB", while 500 stays "500B".
        // The int parameter caps input just under 2 GB, and negative values fall through to bytes.
        DecimalFormat df = new DecimalFormat("0.00");
        return size / 1073741824 >= 1 ? df.format((float) size / 1073741824) + "GB"
                : size / 1048576 >= 1 ? df.format((float) size / 1048576) + "MB"
                : size / 1024 >= 1 ? df.format((float) size / 1024) + "KB" : size + "B";
    }

    //取得文件大小
    public static int getFileSize(File f) throws Exception {
        // Reports available() of a freshly opened stream as the size. A missing file is created
        // empty and 0 is returned, and open or creation failures propagate to the caller.
        int size = 0;
        if (f.exists()) {
            FileInputStream fis = null;
            fis = new FileInputStream(f);
            size = fis.available();
            fis.close();
        } else {
            f.createNewFile();
            Log.e("File", "获取文件大小不存在!");
        }
        return size;
    }
}
