/*
 * Holds one install-queue row as plain fields, with accessors that store and return values without
 * checks or derived results.
 */
package com.zallalio.qa.constants;

import android.graphics.drawable.Drawable;

/**
 * One row of the install queue: an APK file, or an installed package to remove. action "+"
 * installs, anything else uninstalls.
 */
public class ApkInfo {
    private String apk_path;
    private Drawable icon_local;
    private String apkName;
    private String packageName;
    /**
     * Version code and version name are set separately, and nothing here keeps them consistent.
     */
    private int versionCode;
    private String versionName;
    /**
     * Progress is stored exactly as given; no range is enforced.
     */
    private int progress;
    /**
     * Size is kept as text rather than as a number.
     */
    private String size;
    private int state;
    /**
     * Only the exact string "+" selects install; a null action falls to the uninstall side.
     */
    private String action;

    public String getApk_path() {
        return apk_path;
    }

    public void setApk_path(String apk_path) {
        this.apk_path = apk_path;
    }

    public Drawable getIcon_local() {
        return icon_local;
    }

    public void setIcon_local(Drawable icon_local) {
        this.icon_local = icon_local;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
