/*
 * Turns the APK files and package names passed in the starting intent into one list of install and
 * uninstall entries, shows it in a dialog-sized window and works through it one entry at a time.
 * startInstall hands an entry to InstallForAndroiP and marks it installing. The outcome comes back
 * by broadcast: PackageRecive treats an added or removed package as success, and
 * InstallResultReceiver handles an installer failure; both then call installNext. The list, its
 * views and the current activity sit in static fields so that these static receivers and helpers
 * can update the screen. Once installNext runs past the last entry, it reports RESULT_OK one
 * second later and calls the activity manager's removeActivityTo for TestMainActivity.
 */
package com.zallalio.qa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zallalio.commonutilits.ActivityManager;
import com.zallalio.commonutilits.ApkUtils;
import com.zallalio.commonutilits.DensityUtil;
import com.zallalio.commonutilits.FileUitls;
import com.zallalio.commonutilits.InstallForAndroiP;
import com.zallalio.qa.constants.ApkInfo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InstallApkDialogActivity extends BaseActivity implements View.OnClickListener{

    private final static String LOG_TAG = InstallApkDialogActivity.class.getSimpleName();
    private PackageRecive receiver;
    private List<String> unInstalPackages;
    private List<File> files;
    /**
     * Static, like the adapter, counters and progress bar, because the static receivers and
     * helpers below reach the screen through them; initView and initData fill them in each
     * onCreate.
     */
    private static ListView listview;
    private static InstallApkAdapter adapter;
    private TextView tv_total;
    private static TextView tv_success;
    private static TextView tv_fail;
    private static ProgressBar progressBar;
    private View bottom_action_layout;
    /**
     * Set in onCreate and used by the static methods as the Context for installer calls and as the
     * activity that carries the final result.
     */
    public static InstallApkDialogActivity instance = null;
    private AlertDialog dialog = null;
    /**
     * Number of devices from the intent, 1 when absent; it only decides whether the
     * device-selection button is shown.
     */
    private int device_count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Install", "onCreate");
        ActivityManager.getActivityManager().addActivity(this);
        instance = this;
        // The file list is read before initData, and device_count before initView, because each of
        // those reads the field.
        Serializable serializableExtra = getIntent().getSerializableExtra("files");
        if (serializableExtra != null) {
            files = (List<File>)serializableExtra;
        }
        unInstalPackages = getIntent().getStringArrayListExtra("uninstall_pkgs");
        device_count = getIntent().getIntExtra("device_count", 1);
        // initView must run before initData, which writes the total, the progress maximum and the
        // adapter into the views that initView finds.
        setContentView(R.layout.activity_dialog);
        initView();
        initData();

        WindowManager.LayoutParams dialogWindowAttr = getWindow().getAttributes();
        // The window takes three quarters of the screen width, e.g. 1440 pixels on a
        // 1920-pixel-wide screen, and only the height its content needs.
        dialogWindowAttr.width = (int) (DensityUtil.getScreenWidth(getApplicationContext()) * 0.75);
        dialogWindowAttr.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(dialogWindowAttr);
        // A touch outside the window does not close it, so leaving goes through the back key or
        // the cancel button and the confirmation dialog.
        setFinishOnTouchOutside(false);

        listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the adapter's highlighted row in step with key or remote navigation.
                adapter.setSelectIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A click reruns any entry that has not succeeded, failed ones included, at its position.
        listview.setOnItemClickListener((parent, view, position, id) -> {
            ApkInfo apkInfo = adapter.getDatas().get(position);
            // state 2: installed successfully
            if (null != apkInfo && 2 != apkInfo.getState()) {
                startInstall(position);
                Log.d("Install", " onItemClicked position: " + position);
            }
        });

        // Only the first entry is started here (an empty queue ends as after its last entry). Each
        // later one is started from PackageRecive when the previous package event arrives.
        installNext(-1);
        // Listens for package added and removed events, whose data is a package: URI, to learn
        // that an entry finished.
        receiver = new PackageRecive();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the confirmation dialog instead of leaving, and the event is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            showTipDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the installer helper's permission-request flag each time the window comes back to
        // the front.
        InstallForAndroiP.gIsRequestInstallPermission = false;
        Log.d("Install", "onResume");
    }

    private void initData() {
        List<ApkInfo> apks = new ArrayList<>();
        // Install entries come first, in the order of files, then uninstall entries; positions in
        // this list are the positions the whole queue and the broadcasts use.
        if (this.files != null && this.files.size() > 0) {
            // 处理安装的应用信息
            for (File f : files) {
                // For a directory, each child named base.apk in any letter case is parsed, and the
                // entry's path becomes the directory itself rather than the file. A child that
                // fails to parse is logged and skipped, and an entry already in the list is left
                // out.
                if (f.isDirectory()) {
                    for (File subFile : f.listFiles()) {
                        String name = subFile.getName().toLowerCase();
                        Log.d("Install", "name -> " + name);
                        if ("base.apk".equals(name)) {
                            try {
                                Log.d("Install", "ready to add ...");
                                ApkInfo apkInfo = ApkUtils.getApkInfo(getApplicationContext(), subFile.getAbsolutePath());
                                apkInfo.setApk_path(subFile.getParent());
                                Log.d("Install", "update apk path as it's parent -> " + subFile.getParent());
                                if (!FileUitls.isExistInApkInfoList(apks, apkInfo)) {
                                    apkInfo.setAction("+");
                                    apks.add(apkInfo);
                                }
                            }catch (Exception e) {
                                Log.e("Install", "error -> " + e.getMessage());
                            }
                        }
                    }
                } else {
                    // A plain file is added without the duplicate check, and a parse failure here
                    // is not caught.
                    ApkInfo apkInfo = ApkUtils.getApkInfo(getApplicationContext(), f.getAbsolutePath());
                    apkInfo.setAction("+");
                    apks.add(apkInfo);
                }
            }
        }

        // 处理卸载应用信息
        if (null != this.unInstalPackages && this.unInstalPackages.size() > 0) {
            for (String packageName : unInstalPackages) {
                // Uninstall entries are described from the installed package and get the minus
                // action.
                ApkInfo apkInfo = ApkUtils.getApkInfoByPackage(getApplicationContext(), packageName);
                apkInfo.setAction("-");
                apks.add(apkInfo);
            }
        }

        // Total and progress maximum are both the entry count, so progress set to position+1
        // reaches the maximum at the last entry.
        tv_total.setText("" + apks.size());
        progressBar.setMax(apks.size());
        adapter = new InstallApkAdapter();
        listview.setAdapter(adapter);
        adapter.setDatas(apks);
    }

    /**
     * Marks the entry installing and scrolls to it, then starts it: a plus action installs from
     * the entry's path and passes its position, while any other action, empty included, uninstalls
     * by package name. The outcome arrives later by broadcast, not from these calls.
     */
    private static void startInstall(int position) {
        final String TAG = LOG_TAG;
        // state 4: installing
        setApkItemState(position, adapter.getDatas(), 4);
        ApkInfo apkInfo = adapter.getDatas().get(position);
        if (!TextUtils.isEmpty(apkInfo.getAction()) && "+".equals(apkInfo.getAction())) {
            Log.d(TAG, "install......." + apkInfo.getPackageName());
            InstallForAndroiP.installSelicent(instance, apkInfo.getApk_path(), position);
        } else {
            Log.d(TAG, "uninstall......." + apkInfo.getPackageName());
            InstallForAndroiP.uninstall(instance, apkInfo.getPackageName());
        }
    }

    /**
     * Sets the state on the shared entry, hands the list back to the adapter so the row redraws,
     * scrolls the row into view and returns the entry.
     */
    private static ApkInfo setApkItemState(int i, List<ApkInfo> apks, int state) {
        ApkInfo apkInfo = apks.get(i);
        apkInfo.setState(state);
        adapter.setDatas(apks);
        //让被安装的item显示在 listview上
        listview.setSelection(i);
        return apkInfo;
    }

    private void initView() {
        listview = (ListView) findViewById(R.id.listview);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_success = (TextView) findViewById(R.id.tv_success);
        tv_fail = (TextView) findViewById(R.id.tv_fail);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        bottom_action_layout = findViewById(R.id.bottom_action_layout);
        // The bottom buttons start hidden.
        bottom_action_layout.setVisibility(View.GONE);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        View btn_sel_device = findViewById(R.id.btn_sel_device);
        btn_sel_device.setOnClickListener(this);
        // The device-selection button, which only closes this window, is shown for two or more
        // devices.
        if (device_count >= 2) {
            btn_sel_device.setVisibility(View.VISIBLE);
        } else {
            btn_sel_device.setVisibility(View.GONE);
        }
        findViewById(R.id.btn_ok).requestFocus();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_cancel) {
            showTipDialog();
        } else if (id == R.id.btn_ok) {
            // Starts the first entry again, whatever its state, and hides the bottom buttons.
            startInstall(0);
            bottom_action_layout.setVisibility(View.GONE);
        } else if (id == R.id.btn_sel_device) {
            finish();
        }
    }

    private void showTipDialog() {
        // The dialog is built once and reused; dismissing it before showing keeps repeated back
        // presses from stacking it.
        if (null == dialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Tips");
            builder.setMessage("Canceled the installing app?");
            builder.setCancelable(true);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Log.d("Install", "click ok");
                    // Confirming returns RESULT_OK with the original intent, calls
                    // removeActivityTo for TestMainActivity and finishes this window.
                    Intent data1 = instance.getIntent();
                    instance.setResult(Activity.RESULT_OK, data1);
                    ActivityManager.getActivityManager().removeActivityTo(TestMainActivity.class);
                    InstallApkDialogActivity.this.finish();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
        }
        dialog.dismiss();
        dialog.show();
    }

    /**
     * The installer's verdict on a commit or an uninstall. Success is left to the package
     * broadcast; a failure marks its row failed and moves the queue on; a pending user action
     * starts the confirmation it carries.
     */
    public static class InstallResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a status there is no verdict: the package broadcast decides.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
            // A pending user action carries the system's confirmation screen, which is started as
            // a new task because the receiving context need not be an activity.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else if (status != PackageInstaller.STATUS_SUCCESS && null != adapter) {
                // The row comes from the index extra when present, else from the package name. The
                // bounds check rejects the -1 of a failed lookup, and nothing happens at all
                // before initData has built the adapter.
                int position = intent.getIntExtra("index", findIndexByPackage(
                        intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME), adapter.getDatas()));
                if (position >= 0 && position < adapter.getDatas().size()) {
                    // State 3 marks the row failed; the fail counter is parsed from its own text
                    // and incremented, e.g. 0 becomes 1, and progress moves to position+1 as it
                    // does on success.
                    setApkItemState(position, adapter.getDatas(), 3);
                    tv_fail.setText("" + (Integer.parseInt(tv_fail.getText().toString()) + 1));
                    progressBar.setProgress(position + 1);
                    installNext(position);
                }
            }
        }
    }

    public static class PackageRecive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // In the condition below, && binds tighter than ||, so every added event passes and a
            // removed event passes only when it is not part of a replace.
            final String TAG = "InstallResultReceiver";
            // Both added and removed count as success, because uninstall entries also end in one
            // of these events.
            // An update removes the old package before it adds the new one: only the add counts.
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                    && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // The package name is the part of the package: URI after the scheme, e.g.
                // package:com.example.app gives com.example.app.
                String pacakge = intent.getData().getSchemeSpecificPart();
                Log.d(TAG, "add package by PackageRecive");
                Log.d(TAG, "pacakge= " + pacakge);

                // Events that arrive before the list exists are ignored.
                if (null == adapter) return;
                //获取安装成功后apk在数据中的位置
                int position = findIndexByPackage(pacakge, adapter.getDatas());
                // An event for a package not in the list leaves the queue waiting; when a package
                // appears twice, the first matching row is taken.
                if (position != -1) {
                    //更新安装成功后的图标状态
                    updateSateByInstallSuccess(position, adapter.getDatas());
                    installNext(position);
                } else {
                    Log.d(TAG, "install fail...");
                }
            }
        }
    }

    /**
     * Pre-increments the position, so installNext(-1) starts entry 0 and installNext(2) starts
     * entry 3 when there are at least four entries. Past the end, an empty list included, it waits
     * one second, then sets RESULT_OK with the original intent and calls removeActivityTo for
     * TestMainActivity.
     */
    private static void installNext(int position) {
        //文件安装成功后自动安装下一个
        if (++position < adapter.getDatas().size()) {
            startInstall(position);
        } else {
            Log.e("InstallResultReceiver", "finish all activity from PackageReceive");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent data1 = instance.getIntent();
                    instance.setResult(Activity.RESULT_OK, data1);
                    ActivityManager.getActivityManager().removeActivityTo(TestMainActivity.class);
                }
            }, 1000);
        }
    }

    /**
     * 根据packagename从数据当中查找位置
     */
    private static int findIndexByPackage(String packagename, List<ApkInfo> apks) {
        final String TAG = "InstallResultReceiver";
        // Returns the first row whose package name equals the given one, or -1 for an empty name,
        // an empty list or no match.
        if (TextUtils.isEmpty(packagename)) {
            Log.d(TAG, "packname is null");
            return -1;
        }
        if (apks != null && apks.size() > 0) {
            for (int i = 0; i < apks.size(); i++) {
                String name = apks.get(i).getPackageName();
                if (name.equals(packagename)) {
                    return i;
                }
            }
        } else {
            Log.d(TAG, "data is null or size less than 0");
            return -1;
        }
        return -1;
    }

    /**
     * 安装成功后更新图标状态
     */
    private static void updateSateByInstallSuccess(int position, List<ApkInfo> apks) {
        // State 2 is success; the success counter is parsed from its text and incremented, and
        // progress becomes position+1, e.g. 3 of 5 once row 2 succeeds.
        setApkItemState(position, apks, 2);
        int success = Integer.parseInt(tv_success.getText().toString());
        tv_success.setText("" + (++success));
        //安装进度条进度
        progressBar.setProgress(position + 1);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Install", "onDestroy");
        ActivityManager.getActivityManager().removeActivity(this);
        // The field is cleared after unregistering so the receiver is never unregistered twice.
        if (null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
