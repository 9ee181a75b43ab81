/*
 * Reads an app's package name, version, label, icon and size, either from an APK file on disk or
 * from an installed package, and answers whether a package is installed and which version code it
 * has. Labels and icons are read through a Resources object built over the APK path with a
 * reflectively created AssetManager. When that cannot be built, the PackageManager's own loadIcon
 * and loadLabel are used instead. A missing or unreadable package yields an ApkInfo with nothing
 * set, false or -1.
 */
package com.zallalio.commonutilits;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zallalio.qa.constants.ApkInfo;

import java.io.File;
import java.lang.reflect.Method;

public class ApkUtils {

    public static final String TAG = ApkUtils.class.getSimpleName();

    /**
     * Fields are filled only when the archive parses; otherwise a fresh ApkInfo with nothing set
     * is returned.
     */
    public static ApkInfo getApkInfo(Context context, String apkPath) {
        ApkInfo appInfo = new ApkInfo();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES);

        if (packageInfo != null) {
            ApplicationInfo appinfo = packageInfo.applicationInfo;

            // Archive info does not know where the file lives, so both source paths are pointed at
            // the APK; the loadIcon and loadLabel fallback below reads resources through them.
            appinfo.sourceDir = apkPath;
            appinfo.publicSourceDir = apkPath;

            appInfo.setApk_path(apkPath);
            Resources resources = getResource(context, apkPath);
            if (resources != null) {

                Log.d(TAG, "publicSourceDir: " + appinfo.publicSourceDir + ", icon: "
                        + appinfo.icon + ", label: " + appinfo.labelRes);

                // A zero resource id means the manifest declares no icon, so the icon stays unset;
                // the label check below works the same way.
                if (appinfo.icon != 0) {
                    Drawable pm = resources.getDrawable(appinfo.icon);
                    appInfo.setIcon_local(pm);
                }

                if (appinfo.labelRes != 0) {
                    String apkName = resources.getString(appinfo.labelRes);
                    appInfo.setApkName(apkName);
                }
                // The Resources object is dropped after this, so its AssetManager is closed once
                // the icon and label have been read.
                AssetManager assetManager = resources.getAssets();
                assetManager.close();
            } else {
                Log.e(TAG, "resources is null");
                // Loading a large icon can run out of memory; the error is logged and only the
                // icon is left unset.
                try {
                    Drawable drawable = appinfo.loadIcon(packageManager);
                    appInfo.setIcon_local(drawable);
                } catch (OutOfMemoryError e) {
                    Log.e("ApkIconLoader", e.toString());
                }
                String apkName = appinfo.loadLabel(packageManager).toString();
                appInfo.setApkName(apkName);
            }

            appInfo.setPackageName(packageInfo.packageName);
            appInfo.setVersionCode(packageInfo.versionCode);
            appInfo.setVersionName(packageInfo.versionName);
            appInfo.setProgress(100);

            File apkFile = new File(apkPath);
            // A size that cannot be read or converted is printed and leaves the size unset,
            // without stopping the rest of the method.
            try {
                appInfo.setSize(FileUitls.convertToSize(FileUitls.getFileSize(apkFile)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            appInfo.setState(1);
        }

        return appInfo;
    }

    /**
     * Works like getApkInfo but for an installed package, whose publicSourceDir already points at
     * its APK; the file size is not filled in. Any exception, including an unknown package name,
     * is logged and whatever was set up to that point is returned.
     */
    public static ApkInfo getApkInfoByPackage(Context context, String packageName) {
        ApkInfo apkInfo = new ApkInfo();
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                ApplicationInfo appinfo = packageInfo.applicationInfo;
                apkInfo.setApk_path(appinfo.publicSourceDir);
                Resources resources = getResource(context, appinfo.publicSourceDir);
                if (resources != null) {
                    if (appinfo.icon != 0) {
                        Drawable pm = resources.getDrawable(appinfo.icon);
                        apkInfo.setIcon_local(pm);
                    }

                    if (appinfo.labelRes != 0) {
                        String apkName = resources.getString(appinfo.labelRes);
                        apkInfo.setApkName(apkName);
                    }
                    AssetManager assetManager = resources.getAssets();
                    assetManager.close();
                } else {
                    Log.e(TAG, "resources is null");
                    try {
                        Drawable drawable = appinfo.loadIcon(packageManager);
                        apkInfo.setIcon_local(drawable);
                    } catch (OutOfMemoryError e) {
                        Log.e("ApkIconLoader", e.toString());
                    }
                    String apkName = appinfo.loadLabel(packageManager).toString();
                    apkInfo.setApkName(apkName);
                }
                apkInfo.setPackageName(packageInfo.packageName);
                apkInfo.setVersionCode(packageInfo.versionCode);
                apkInfo.setVersionName(packageInfo.versionName);
                apkInfo.setProgress(100);
                apkInfo.setState(1);
            }
        } catch (Exception e) {
            Log.w("APK", "Not found name -> " + packageName);
        }
        return apkInfo;
    }

    /**
     * GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, so those count
     * as installed here.
     */
    public static boolean isApkInstalled(Context context,String packageName){
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName,PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns -1 when the package is not installed.
     */
    public static int getInstalledApkVersionCode(Context context,String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi =  pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
            return pi.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Builds Resources over the APK's assets with the caller's display metrics and configuration,
     * so lookups resolve for the current screen and locale; returns null when the AssetManager
     * cannot be created.
     */
    public static Resources getResource(Context context, String apkPath) {
        AssetManager assetManager = createAssetManager(apkPath);
        if (assetManager == null) {
            return null;
        }
        // 创建了资源对象
        Resources resources = new Resources(assetManager, context.getResources().getDisplayMetrics(),
                context.getResources().getConfiguration());
        return resources;
    }

    /**
     * Reflection is used because the no-argument constructor and addAssetPath are not public API;
     * any failure is printed and turned into null.
     */
    private static AssetManager createAssetManager(String dexPath) {
        try {
            AssetManager assetManager = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, dexPath);
            return assetManager;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
