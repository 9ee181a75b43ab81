/*
 * Copies two launcher XML files from the config folder under a given path into the app's data
 * directory and into a fixed folder on shared storage. The copies run on a single background
 * thread, which then sends message 1 on success or 0 on an IOException to a Handler. On success
 * the Handler clears the TV launcher's user data and records that outcome; on failure it records
 * state 0. onDestroy drops pending messages and the context, and the Handler's null check then
 * discards results from copies still running.
 */
package com.zallalio.qa.items;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zallalio.commonutilits.ToolsUtil;
import com.zallalio.qa.R;
import com.zallalio.qa.TestApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AtvLauncherConfigTest extends BaseTest {
    /**
     * A single-thread executor runs queued executeTest copies one at a time, in the order they
     * were submitted.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public String getTestName() {
        return TestApp.getInstances().getResources().getString(R.string.atv_launcher_config_test);
    }

    @Override
    public boolean isNeedTest(Context context) {
        return ToolsUtil.checkPropBooleanValue("persist.sys.atv.launcher_config");
    }

    @Override
    public void onHandleMessage(int arg) {
        Log.d("AtvLauncherConfigTest", "onHandleMessage, ------> " + arg);
    }


    public void executeTest(Context mContext, final String copyPath) {
        // Only the first context is kept in the field. The lambda below uses the mContext
        // parameter, which shadows the field, so each copy works with the context passed to its
        // own call.
        if (this.mContext == null)
        this.mContext = mContext;

        executorService.execute(() -> {
            try {

                File launcherConfiguration = new File(copyPath + "/config/launcher_configuration.xml");
                File launcherAppRecommendations = new File(copyPath + "/config/launcher_app_recommendations.xml");
                File dataLauncherConfiguration = new File(mContext.getDataDir() + "/config/launcher_configuration.xml");

                File copyPathDir = new File(mContext.getDataDir().getPath() + "/config");
                // mkdir creates only the last folder and its result is ignored. An existing folder
                // is fine, and the copy fails later if the parent is absent.
                copyPathDir.mkdir();

                // copyFile returns quietly when a source is missing. A missing source file
                // therefore still ends in message 1.
                copyFile(launcherConfiguration, dataLauncherConfiguration);
                copyFile(launcherAppRecommendations, new File(mContext.getDataDir().getPath() + "/config/launcher_app_recommendations.xml"));

                // mkdirs also creates any missing parent folders of the shared-storage target.
                new File("/storage/emulated/0/.factorytest/config").mkdirs();
                File launcherConfigurationCopyPath = new File("/storage/emulated/0/.factorytest/config/launcher_configuration.xml");
                File launcherAppRecommendationsCopyPath = new File("/storage/emulated/0/.factorytest/config/launcher_app_recommendations.xml");

                launcherConfigurationCopyPath.setReadable(true, false);
                launcherConfigurationCopyPath.setWritable(true, false);

                launcherAppRecommendationsCopyPath.setReadable(true, false);
                launcherAppRecommendationsCopyPath.setWritable(true, false);

                copyFile(launcherConfiguration, launcherConfigurationCopyPath);
                copyFile(launcherAppRecommendations, launcherAppRecommendationsCopyPath);

                // Message 1 reaches the Handler once all four copies have returned without
                // throwing.
                mHandler.sendEmptyMessage(1);

            } catch (IOException e) {
                // The first IOException skips all remaining copies and reports 0, so earlier
                // destinations may already be written.
                e.printStackTrace();
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Streams the file in 8 KB chunks and overwrites the destination. A missing source only logs
     * an error and returns without throwing.
     */
    private void copyFile(File source, File destination) throws IOException {
        Log.d("AtvLauncherConfigTest", String.format("copy %s file to %s", source.getPath(), destination.getPath()));

        if (!source.exists()) {
            Log.e("AtvLauncherConfigTest", source.getPath() + "not exists!");
            return;
        }
        // try-with-resources closes both streams even when read or write throws, and the exception
        // then reaches executeTest.
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
        }
    }

    /**
     * Returns false when no context is stored. Otherwise it returns the immediate result of
     * ActivityManager.clearApplicationUserData; the observer reports the final outcome later and
     * only logs it on the Handler's thread.
     */
    private boolean clearAppData(String packageName) {
        if (mContext == null) {
            Log.d("AtvLauncherConfigTest", "mContext is null ptr");
            return false;
        }
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        boolean success = am.clearApplicationUserData(packageName, new IPackageDataObserver.Stub() {
            @Override
            public void onRemoveCompleted(String s, boolean succeeded) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("AtvLauncherConfigTest", String.format("clear app data succeeded: %b", succeeded));
                    }
                });
            }
        });

        Log.d("AtvLauncherConfigTest", String.format("clear app data success 1: %b", success));

        return success;
    }

    @Override
    public void onDestroy() {
        // Dropping queued messages first keeps a delivered-but-unhandled result from running after
        // teardown.
        this.mHandler.removeCallbacksAndMessages(null);
        this.mContext = null;
    }

    /**
     * A Handler built without a Looper binds to the Looper of the thread that constructs this
     * object, so results are handled there rather than on the copy thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A copy that ends after onDestroy records nothing.
            if (mContext == null) {
                return;
            }
            // Message what 1 is the success signal from executeTest; any other value counts as a
            // copy failure.
            boolean readXmlSuccessful = msg.what == 1;
            Log.d("AtvLauncherConfigTest", "isPassed: " + readXmlSuccessful);

            if (!readXmlSuccessful) {
                setPassed(readXmlSuccessful);
                // A copy failure stores state 0 and passes 20 as the next-test value, and the
                // launcher data is left untouched.
                setTestResult(0, 20);
                return;
            }
            // TextUtils.isEmpty covers both null and "", so either one falls back to the default
            // Google TV launcher package. The boolean becomes 1 or 0 so it can serve both as the
            // pass flag and as the stored state.
            int success = clearAppData(TextUtils.isEmpty(ToolsUtil.TV_LAUNCHER_PKG) ? "com.google.android.tvlauncher" : ToolsUtil.TV_LAUNCHER_PKG) ? 1 : 0;
            setPassed(success != 0);
            setTestResult(success, 20);
            Log.d("AtvLauncherConfigTest", "clear launcher isPassed(): " + isPassed());
            // The toast appears only when clearing failed; a successful clear is just logged.
            if (mContext != null && success == 0) {
                Toast.makeText(mContext, "清除 atv launcher 应用数据失败！", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
