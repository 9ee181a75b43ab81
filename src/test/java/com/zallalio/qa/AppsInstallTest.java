/*
 * Robolectric tests for the app grid and the APK install queue. Each test fakes packages in the
 * shadowed package manager, the launcher service or a USB stick folder, then starts a screen
 * through the Screens rule and drives it with item clicks and broadcasts. The installed helper is
 * the shared setup step: it writes a test APK and registers a matching PackageInfo, so the app
 * sees that package as present. Install results reach the queue screen in two ways, as system
 * package added or removed broadcasts or as a direct broadcast to its result receiver. The queue
 * test waits for each row to change before it sends the next result, because rows are worked
 * through one at a time.
 */
package com.zallalio.qa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Process;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zallalio.qa.service.InstallApkService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppsInstallTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards; the APKs, the fake
     * stick and the package list all live under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Screens starts the activity under test with a given intent; every screen in these tests is
     * opened through it.
     */
    @Rule
    public Screens screens = new Screens();

    /**
     * Writes a test APK at installed/<pkg>.apk and registers it as an installed package, so code
     * that looks up the package finds it.
     */
    private void installed(String pkg) throws Exception {
        File apk = TestHelper.apk(new File(folder.getRoot(), "installed/" + pkg + ".apk"), pkg);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.name = pkg;
        // Both source paths point at the real file written above, so code that opens an installed
        // package's APK finds one on disk.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Only an activity that answers MAIN with the leanback launcher category is set up, and the
     * grid must list it and launch it when clicked.
     */
    @Test
    public void appsGridShowsTheLeanbackAppsAndLaunchesOne() throws Exception {
        installed("com.example.tv");
        ComponentName tv = new ComponentName("com.example.tv", "com.example.tv.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(tv);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        // Without this filter the activity is known to the package manager but is not a leanback
        // launcher entry.
        pm.addIntentFilterForActivity(tv, filter);

        AppsActivity apps = screens.start(AppsActivity.class, new Intent());
        GridView grid = apps.findViewById(R.id.apps_gridview);
        assertEquals(5, grid.getNumColumns());
        // The grid may also hold other entries, so every item is searched; position stays -1 when
        // the package is missing, and the next assertion then fails.
        int position = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("com.example.tv".equals(((AppInfo) grid.getAdapter().getItem(i)).appPkgName)) {
                position = i;
            }
        }
        assertTrue(position >= 0);
        // A row view built from the adapter with no recycled view must show the same name as the
        // AppInfo behind it.
        TextView label = grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_app_name);
        assertEquals(((AppInfo) grid.getAdapter().getItem(position)).appName, label.getText().toString());
        // The click passes a null view, so the grid's click handling has to work from the position
        // alone.
        grid.performItemClick(null, position, position);
        assertEquals(tv, shadowOf(apps).getNextStartedActivity().getComponent());
    }

    /**
     * Builds a fresh row view from the adapter on each call, so the status read back reflects the
     * adapter's current data.
     */
    private static String status(Activity queue, int row) {
        ListView list = queue.findViewById(R.id.listview);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.tv_status)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A stick with two APKs and one uninstall entry gives a three-row queue that moves on after
     * each install or uninstall result.
     */
    @Test
    public void installQueueFromTheKeyStickMovesOnAtEachResult() throws Exception {
        File stick = folder.newFolder("stick");
        // One APK is a single file and the other sits as base.apk inside its own folder; both
        // count as install entries.
        TestHelper.apk(new File(stick, "VideoStrong/apk/a.apk"), "com.example.a");
        TestHelper.apk(new File(stick, "VideoStrong/apk/b/base.apk"), "com.example.b");
        // The line starting with # is skipped, so the uninstall list adds exactly one row and the
        // total is 2 + 1 = 3.
        TestHelper.write(stick, "VideoStrong/apk/uninstall.txt", "# old tools\ncom.example.c\n");
        // com.example.c is installed first so the uninstall row has a package to remove.
        installed("com.example.c");
        ShadowUsbStorage.presentUsb(stick);
        TestMainActivity main = screens.start(TestMainActivity.class, new Intent());
        ListView list = main.findViewById(R.id.test_list);
        // The last row of the main test list opens the install queue; the intent it starts for a
        // result is reused below to open that screen.
        int row = list.getAdapter().getCount() - 1;
        list.performItemClick(null, row, row);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;

        InstallApkDialogActivity queue = screens.start(InstallApkDialogActivity.class, opened);
        assertEquals("3", text(queue, R.id.tv_total));
        ListView rows = queue.findViewById(R.id.listview);
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            paths.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_path)).getText().toString());
        }
        int a = paths.indexOf(new File(stick, "VideoStrong/apk/a.apk").getPath());
        // The folder-based APK is listed by its folder path, not by base.apk. The two install rows
        // may come in either order, so their indices are looked up.
        int b = paths.indexOf(new File(stick, "VideoStrong/apk/b").getPath());
        assertTrue(a >= 0 && b >= 0);
        // The uninstall entry comes after both installs, and only the first row is active at the
        // start.
        assertEquals("待卸载", status(queue, 2));
        assertEquals("安装中", status(queue, 0));

        // Row 0 holds whichever package was listed first, and its own package name must be
        // broadcast.
        String first = a == 0 ? "com.example.a" : "com.example.b";
        // A REMOVED broadcast with EXTRA_REPLACING is the first half of an update, so after the
        // looper runs the row must still be in progress.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + first))
                .putExtra(Intent.EXTRA_REPLACING, true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("安装中", status(queue, 0));
        // ADDED for the same package completes row 0, raises the success count to 1 and starts row
        // 1.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + first)));
        assertTrue(TestHelper.waitFor(() -> "安装成功".equals(status(queue, 0))));
        assertEquals("1", text(queue, R.id.tv_success));
        assertEquals("安装中", status(queue, 1));

        // An explicit broadcast to the queue's result receiver with STATUS_FAILURE and index 1
        // marks row 1 as failed; the fail count becomes 1 and the uninstall row starts.
        app.sendBroadcast(new Intent(app, InstallApkDialogActivity.InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra("index", 1));
        assertTrue(TestHelper.waitFor(() -> "安装失败".equals(status(queue, 1))));
        assertEquals("1", text(queue, R.id.tv_fail));
        assertEquals("卸载中", status(queue, 2));

        // A plain REMOVED broadcast for com.example.c ends the last row. The queue then finishes
        // with RESULT_OK while the main screen stays open.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.c")));
        assertTrue(TestHelper.waitFor(() -> queue.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(queue).getResultCode());
        assertTrue(!main.isFinishing());
    }

    /**
     * Of the three APKs, only com.example.a is listed, not commented out and not yet installed, so
     * exactly one install session is expected.
     */
    @Test
    public void serviceInstallsTheListedPackagesThatAreMissing() throws Exception {
        File apks = folder.newFolder("apks");
        TestHelper.apk(new File(apks, "a.apk"), "com.example.a");
        TestHelper.apk(new File(apks, "c.apk"), "com.example.c");
        TestHelper.apk(new File(apks, "d.apk"), "com.example.d");
        installed("com.example.c");
        // com.example.d has an APK but its line is commented out, and com.example.c is listed but
        // already installed.
        File list = TestHelper.write(folder.getRoot(), "packages.txt", "com.example.a\n#com.example.d\ncom.example.c\n");
        List<Integer> sessions = new ArrayList<>();
        // The callback runs on the main looper and records each created session; the idle call
        // below delivers it.
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            public void onCreated(int sessionId) {
                sessions.add(sessionId);
            }
            public void onBadgingChanged(int sessionId) {
            }
            public void onActiveChanged(int sessionId, boolean active) {
            }
            public void onProgressChanged(int sessionId, float progress) {
            }
            public void onFinished(int sessionId, boolean success) {
            }
        }, new android.os.Handler(android.os.Looper.getMainLooper()));
        // The APK folder goes in as a string path and the package list as a File extra.
        Robolectric.buildService(InstallApkService.class,
                new Intent().putExtra("path", apks.getPath()).putExtra("config", list)).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, sessions.size());
        // A sticky restart hands the service no intent.
        Robolectric.buildService(InstallApkService.class).create().get().onStartCommand(null, 0, 2);
    }

    @Test
    public void anEmptyInstallQueueHandsBackItsResult() {
        // An intent without extras gives an empty queue. After one second of looper time the
        // screen has already set RESULT_OK.
        InstallApkDialogActivity queue = screens.start(InstallApkDialogActivity.class, new Intent());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(Activity.RESULT_OK, shadowOf(queue).getResultCode());
    }

    /**
     * Two launcher activities of one package must show as two grid entries, and each click must
     * start its own activity.
     */
    @Test
    public void eachLauncherEntryOfAPackageStartsItsOwnActivity() throws Exception {
        installed("com.example.two");
        LauncherApps launcher = (LauncherApps) app.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        for (String name : new String[] {"First", "Second"}) {
            ActivityInfo info = new ActivityInfo();
            info.packageName = "com.example.two";
            info.name = "com.example.two." + name;
            info.applicationInfo = app.getPackageManager().getApplicationInfo("com.example.two", 0);
            // Each LauncherActivityInfo is constructed by reflection from a
            // LauncherActivityInfoInternal that wraps the ActivityInfo and the current user.
            shadowOf(launcher).addActivity(Process.myUserHandle(), ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                    ClassParameter.from(Context.class, app), ClassParameter.from(LauncherActivityInfoInternal.class,
                            new LauncherActivityInfoInternal(info, new IncrementalStatesInfo(false, 1, 0), Process.myUserHandle()))));
        }
        AppsActivity apps = screens.start(AppsActivity.class, new Intent());
        GridView grid = apps.findViewById(R.id.apps_gridview);
        List<String> started = new ArrayList<>();
        // Every entry of the package is clicked and the started class is recorded. The list is
        // sorted before comparing, because the grid order is not checked.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("com.example.two".equals(((AppInfo) grid.getAdapter().getItem(i)).appPkgName)) {
                grid.performItemClick(null, i, i);
                started.add(shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
            }
        }
        Collections.sort(started);
        assertEquals(List.of("com.example.two.First", "com.example.two.Second"), started);
    }
}
