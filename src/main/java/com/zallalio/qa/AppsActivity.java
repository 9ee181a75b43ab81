/*
 * Lists installed apps in a five-column grid and starts the chosen one on click. onCreate fills
 * appInfos in three passes. The first pass adds launcher activities for the current user, the
 * second adds packages with a leanback launch intent, and the third adds activities answering
 * LEANBACK_SETTINGS or HOME. Only the later two passes call filterPackage, which skips this app's
 * package and any package already in appInfos. A package found by the first pass is therefore not
 * added again. The list then backs an AppsAdapter.
 */
package com.zallalio.qa;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class AppsActivity extends Activity {
    private static final String TAG = AppsActivity.class.getSimpleName();

    /**
     * Packages the leanback and settings/HOME passes never add; the launcher pass does not consult
     * this list.
     */
    private static final String[] FILTER_PACKAGES = {"com.zallalio.qa"};

    /**
     * Grid click positions index straight into this list.
     */
    private ArrayList<AppInfo> appInfos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);
        appInfos.clear();
        LauncherApps mLauncherApps = (LauncherApps) getSystemService(Context.LAUNCHER_APPS_SERVICE);
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Entries from this pass get their own activity's intent, as a package may list several.
        List<LauncherActivityInfo> lanchers = mLauncherApps.getActivityList(null, Process.myUserHandle());
        // Density for large launcher icons, used when loading each badged icon.
        int icondpi = mActivityManager.getLauncherLargeIconDensity();
        if (null != lanchers) {
            for (int i = 0; i < lanchers.size(); i++) {
                LauncherActivityInfo lancher = lanchers.get(i);
                String appName = lancher.getLabel().toString();
                Log.d(TAG, "appName : " + appName);
                String pkgName = lancher.getComponentName().getPackageName();
                Drawable appIcon = lancher.getBadgedIcon(icondpi);
                AppInfo app = new AppInfo();
                app.appName = appName;
                app.appIcon = appIcon;
                app.appPkgName = pkgName;
                app.setActivity(lancher.getComponentName(), Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                appInfos.add(app);
            }
        }

        //get leanback apps
        PackageManager packageManager = this.getPackageManager();
        // Flags 0 returns every installed package with no extra detail.
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (PackageInfo info : packageInfos) {
            try {
                String pkgName = info.packageName;
                // Skips this app and any package already added by the launcher pass or an earlier
                // iteration, so a package with both kinds of entry appears once.
                if (filterPackage(pkgName)) continue;
                Intent lanuchIntent = packageManager.getLeanbackLaunchIntentForPackage(pkgName);
                // Packages with no leanback launch activity are left out.
                if (lanuchIntent == null) {
                    continue;
                }
                AppInfo app = new AppInfo();
                // Throws NameNotFoundException if the package is gone by now; the catch below
                // handles it.
                ApplicationInfo appinfo = packageManager.getApplicationInfo(pkgName, 0);
                CharSequence charSequence = appinfo.loadLabel(packageManager);
                if (charSequence != null) {
                    app.appName = charSequence.toString();
                } else {
                    app.appName = "";
                }
                // The component from the leanback intent is what a click starts.
                app.setActivity(lanuchIntent.getComponent(), Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                app.appIcon = packageManager.getApplicationInfo(pkgName, 0).loadIcon(packageManager);
                app.appPkgName = pkgName;
                appInfos.add(app);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //get other apps
        List<ResolveInfo> reinfos = packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_SETTINGS), PackageManager.GET_RESOLVED_FILTER);
        // These HOME results are appended after the settings results, so settings activities are
        // checked first below.
        reinfos.addAll(packageManager.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), PackageManager.GET_RESOLVED_FILTER));
        for (ResolveInfo info : reinfos) {
            // Entries without activity data cannot give a package or class name.
            if (info == null || info.activityInfo == null) continue;
            try {
                String pkgName = info.activityInfo.packageName;
                String className = info.activityInfo.name;
                // filterPackage also sees entries added earlier in this loop. A package with both
                // a settings and a HOME activity is therefore listed once, under whichever comes
                // first.
                if (filterPackage(pkgName)) continue;
                AppInfo app = new AppInfo();
                // This overload starts the activity in a cleared task.
                app.setActivity(new ComponentName(pkgName, className));
                CharSequence charSequence = info.loadLabel(packageManager);
                if (charSequence != null) {
                    app.appName = charSequence.toString();
                } else {
                    app.appName = "";
                }
                Drawable appBanner = info.activityInfo.loadBanner(packageManager);
                Drawable appIcon = info.loadIcon(packageManager);
                app.appPkgName = pkgName;
                // The banner is used only when no icon loads.
                if (appIcon != null) {
                    app.appIcon = appIcon;
                } else {
                    app.appIcon = appBanner;
                }
                appInfos.add(app);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        GridView gridView = (GridView) this.findViewById(R.id.apps_gridview);
        gridView.setNumColumns(5);
        AppsAdapter adapter = new AppsAdapter(this, appInfos);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                // The package launch intent is looked up on every click, even when the entry's own
                // intent is used.
                AppInfo info = appInfos.get(position);
                // The entry's own activity is started; the package's launch intent serves an
                // entry without one.
                Intent intent = getPackageManager().getLaunchIntentForPackage(
                        info.appPkgName);
                if (info.intent != null) {
                    startActivity(info.intent);
                } else if (intent != null) {
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Returns true for a package in FILTER_PACKAGES or already in appInfos. It scans the whole
     * list on each call, so the cost grows with the number of entries.
     */
    private boolean filterPackage(String packageName) {
        for (String filterPkg : FILTER_PACKAGES) {
            if (filterPkg.equals(packageName)) return true;
        }
        for (AppInfo app : appInfos) {
            if (packageName.equals(app.appPkgName)) {
                return true;
            }
        }
        return false;
    }
}
