/*
 * Holds one launchable entry for the app grid: its label, package, icon, banner and the Intent
 * that starts it. Ordering is by label, while equality and hashing use only the package name. Two
 * entries for different activities of one package are therefore equal, yet they may sort apart.
 */
package com.zallalio.qa;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.util.Objects;

public class AppInfo implements Comparable<AppInfo> {
    public String appName; // 应用名
    public String appPkgName; // 应用包名
    public Drawable appIcon;
    public Drawable banner;
    public Intent intent;

    /**
     * Set activity by component name.
     *
     * @param name  the component name to launch
     * @param flags Intent.FLAG_ACTIVITY_NEW_TASK,Intent.FLAG_ACTIVITY_CLEAR_TOP...
     */
    public final void setActivity(ComponentName name, int flags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(name);
        intent.setFlags(flags);
    }

    /**
     * Builds a main-activity intent without the launcher category and clears any existing task of
     * the target.
     */
    public final void setActivity(ComponentName name) {
        intent = Intent.makeMainActivity(name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.removeCategory(Intent.CATEGORY_LAUNCHER);
        
    }

    @Override
    public int compareTo(AppInfo app) {
        // A null label on either side throws NullPointerException.
        return appName.compareTo(app.appName);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        // A non-AppInfo argument throws ClassCastException, which is caught here and yields false.
        try {
            return Objects.equals(appPkgName, ((AppInfo) obj).appPkgName);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(appPkgName);
    }
}
