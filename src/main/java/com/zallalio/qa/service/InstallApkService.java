/*
 * Installs APKs from a directory for every package named in a config file that is not yet
 * installed, running as a foreground service. The caller starts it with a "path" extra naming the
 * APK directory and a "config" extra holding a serialized File. onStartCommand reads the package
 * names, skips installed ones, matches the rest to APK files and installs each match. Any missing
 * input or empty result stops the service. onCreate puts the service in the foreground and
 * onDestroy takes it out.
 */
package com.zallalio.qa.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zallalio.commonutilits.ApkUtils;
import com.zallalio.commonutilits.FileUitls;
import com.zallalio.commonutilits.InstallForAndroiP;
import com.zallalio.qa.R;
import com.zallalio.qa.constants.ApkInfo;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InstallApkService extends Service {
    public static final String TAG = InstallApkService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // Promotes the service to the foreground as soon as it is created, before any install
        // request arrives.
        setForegroundService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");
        // Passing true also removes the notification posted by setForegroundService.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // A restarted sticky service gets no intent.
        String apkPath = intent == null ? null : intent.getStringExtra("path");
        if (TextUtils.isEmpty(apkPath)) {
            Log.d(TAG, "The path of apk is null");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // The config extra must be a File. Any other Serializable type leaves packageFile null and
        // is rejected below.
        Serializable serializable = intent.getSerializableExtra("config");
        File packageFile = null;
        if (serializable == null) {
            Log.d(TAG, "package list file not found.");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        if (serializable instanceof File) {
            packageFile = (File) serializable;
        }

        if (packageFile == null) {
            Log.d(TAG, "config is not instance of File");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Each entry read from the config file is treated as one package name. An empty or null
        // list means there is nothing left to install.
        List<String> listPkg = FileUitls.readFile(packageFile.getAbsolutePath());
        if (listPkg == null || listPkg.size() <= 0) {
            Log.d(TAG, "ALL apk has install completed!");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Collects candidates ending in ".apk" under apkPath. Packages are matched against this
        // list in the loop below.
        List<ApkInfo> listApks = FileUitls.getFileWithType(getApplicationContext(), apkPath, ".apk");
        if (listApks == null || listApks.size() <= 0) {
            Log.d(TAG, "The apk to install not found in path " + apkPath);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        List<File> files = new ArrayList<>();
        // Installed packages are skipped, and a package with no matching APK is dropped without
        // logging. For example, three listed packages with one installed and one unmatched yield a
        // single file.
        for (String pkg : listPkg) {
            boolean installed = ApkUtils.isApkInstalled(getApplicationContext(), pkg);
            if (installed) {
                Log.d(TAG, "The apk " +  pkg + " has installed");
                continue;
            }

            File mf = FileUitls.findApkFileByPackge(pkg, listApks);
            if (mf != null) {
                files.add(mf);
            }
        }

        if (files.size() <= 0) {
            Log.d(TAG, "Not found the matched file!");
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Installs run in the order of the config file. Unlike the early exits, this path does not
        // call stopSelf.
        for (File file : files) {
            Log.d(TAG, "matched file -> " + file.getAbsolutePath());
            InstallForAndroiP.installSelicent(getApplicationContext(), file.getAbsolutePath(), 0);
        }

        // Every exit returns the base class default, so all paths report the same restart
        // behavior.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 使用NotificationManager必须创建NotificationChannel
     * 提高应用的重要性级别
     *
     */
    private void setForegroundService() {
        Notification.Builder builder = new Notification.Builder(this)
            .setContentTitle("check New Message")
            //内容
            .setContentText("Check you've received new messages.")
            .setSmallIcon(R.drawable.ic_launcher);

        // Notification channels exist only from API 26. On those versions a notification needs a
        // channel id to be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //获取NotificationManager实例
            NotificationManager notificationManager =
                    (NotificationManager)
                            getSystemService(NOTIFICATION_SERVICE);
            String CHANNEL_ONE_ID = "channel_07";
            String CHANNEL_ONE_NAME = "channel name07";
            NotificationChannel notificationChannel =
                    new NotificationChannel(CHANNEL_ONE_ID,
                            CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("channel description07");
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(CHANNEL_ONE_ID);
        }
        // startForeground requires a nonzero notification id.
        int notificationId = 7;

        //前台服务
        startForeground(notificationId, builder.build());
    }

}
