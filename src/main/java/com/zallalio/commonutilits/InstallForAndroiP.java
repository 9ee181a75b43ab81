/*
 * Installs single APKs and split-APK folders and uninstalls packages, using either a
 * PackageInstaller session or the system installer screens. installSelicent is the entry point. A
 * folder goes to installSplitApks, which writes every file into one session. A single file goes
 * through the permission check to an ACTION_VIEW intent when ToolsUtil.isThirdApp() holds and the
 * APK is not this app. Otherwise it is copied into a session as base.apk. Commits report to
 * InstallApkDialogActivity.InstallResultReceiver with the caller's index. The static
 * packageInstaller, set in installSelicent, is shared by the session helpers.
 */
package com.zallalio.commonutilits;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zallalio.qa.InstallApkDialogActivity;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InstallForAndroiP {
    public static final String TAG = InstallForAndroiP.class.getSimpleName();
    /**
     * Assigned on every installSelicent call and reused by installSplitApks and doWriteSession,
     * which run only under it.
     */
    private static PackageInstaller packageInstaller;
    private static boolean IS_THIRD_APP = false;//是否用三方应用
    public static boolean gIsRequestInstallPermission = false;

    /**
     * @param path 安装包的路径
     */
    public static void installSelicent(Context context, String path, int index) {
        // The install mode is read again from ToolsUtil.isThirdApp() on every call.
        File file = new File(path);
        packageInstaller = context.getPackageManager().getPackageInstaller();
        IS_THIRD_APP = ToolsUtil.isThirdApp();
        Log.d(TAG, "isThird app: " + IS_THIRD_APP);
        // The package name is used only in the single-file branch. An APK that cannot be parsed
        // yields "", which never equals this app's package, so in third-app mode it goes to the
        // permission flow.
        String packageName = getApkPackageByFile(context, file.getAbsolutePath());
        if (file.isDirectory()) {
            // A trailing separator is added because installSplitApks builds each split path by
            // plain concatenation of folder and file name.
            installSplitApks(context, file.getAbsolutePath() + File.separator, index);
        } else {
            if (IS_THIRD_APP && !context.getPackageName().equals(packageName)) {
                setInstallPermission(file, context);
            } else {
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // The declared total size lets the installer check disk space before data is
                // written.
                params.setSize(file.length());

                int sessionId = createSession(packageInstaller, params);

                // A failed session creation (-1) ends here silently: nothing is written and no
                // result broadcast follows.
                if (sessionId != -1) {
                    boolean copySuccess = copyInstallFile(packageInstaller, sessionId, path);
                    if (copySuccess) {
                        execInstallCommand(index, context, packageInstaller, sessionId);
                    } else {
                        // A failed copy abandons the session, so the partial write is discarded
                        // instead of committed.
                        packageInstaller.abandonSession(sessionId);
                    }
                }
            }
        }
    }

    public static void uninstall(Context context, String packageName) {
        IS_THIRD_APP = ToolsUtil.isThirdApp();
        Log.d(TAG, "isThird app: " + IS_THIRD_APP);

        // Third-app mode opens the system uninstall screen. Otherwise the uninstall runs through
        // PackageInstaller and reports to the same receiver as installs, without an index extra.
        if (IS_THIRD_APP) {
            unInstallApk(context, packageName);
        } else {
            Intent intent = new Intent(context, InstallApkDialogActivity.InstallResultReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            context.getPackageManager().getPackageInstaller().uninstall(packageName, pendingIntent.getIntentSender());
        }
    }

    private static int createSession(PackageInstaller packageInstaller, PackageInstaller.SessionParams params) {
        int sessionId = -1;
        try {
            // -1 is the failure value the callers test, and an IOException here is printed and
            // turned into -1.
            sessionId = packageInstaller.createSession(params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    private static boolean copyInstallFile(PackageInstaller packageInstaller, int sessionId, String file) {
        PackageInstaller.Session session = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            File apkFile = new File(file);
            session = packageInstaller.openSession(sessionId);
            // The single APK is written under the fixed entry name "base.apk", with its file
            // length as the expected size.
            outputStream = session.openWrite("base.apk", 0, apkFile.length());
            inputStream = new FileInputStream(apkFile);
            int total = 0;
            byte[] buffer = new byte[65536];
            int c;
            while ((c = inputStream.read(buffer)) != -1) {
                total += c;
                outputStream.write(buffer, 0, c);
            }
            // Synced before the streams close so the written bytes are on disk when the session is
            // committed.
            session.fsync(outputStream);
            Log.i(TAG, "streamed " + total + " bytes");
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            closeQuietly(session);
        }
    }

    private static void execInstallCommand(int index, Context context, PackageInstaller packageInstaller, int sessionId) {
        Log.d(TAG, "execInstallCommand: " + index);
        PackageInstaller.Session session = null;
        try {
            // The session is reopened by id because copyInstallFile and doWriteSession close their
            // own handles. Closing a handle only releases that object, and the session itself
            // stays alive.
            session = packageInstaller.openSession(sessionId);
            Intent intent = new Intent(context, InstallApkDialogActivity.InstallResultReceiver.class);
            intent.setAction("com.vs.setupcustomizer.ACTION_INSTALL_RESULT");
            // The index extra lets the receiver match the result to the caller's item. With
            // request code 1 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent has its
            // extras replaced by this one's.
            intent.putExtra("index", index);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            session.commit(pendingIntent.getIntentSender());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(session);
        }
    }

    /**
     * Hands the APK to the system installer screen. A missing or zero-length file is only logged.
     */
    private static void installApk(File apkFile, Context context) {
        Log.e(TAG, "isntall:" + apkFile.exists());
        if (apkFile != null && apkFile.exists() && apkFile.length() > 0) {
            Intent localIntent = new Intent(Intent.ACTION_VIEW);
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= 24) {
                localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String auth = context.getPackageName() + ".fileProvider";
                Uri contentUri = FileProvider.getUriForFile(context, auth, apkFile);
                localIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");

            } else {
                localIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }
            // An Activity context starts the installer for a result with request code 0. Other
            // contexts rely on the NEW_TASK flag added above.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(localIntent, 0);
            } else {
                context.startActivity(localIntent);
            }
        } else {
            Log.e(TAG, "isntall fail");
        }
    }

    /**
     * Accepts null and swallows IOException, so a failing close in a finally block cannot mask the
     * real outcome.
     */
    public static void closeQuietly(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Every regular file in the folder, whatever its extension, becomes one split entry named
     * after the file, and subfolders are skipped. The summed length is declared as the session
     * size.
     */
    private static int installSplitApks(Context context, String folderName, int index) {
        Log.d(TAG, "apkFolderPath----> " + folderName);
        HashMap<String, Long> apkInfos = new HashMap<String, Long>();
        File file = new File(folderName);
        File[] files = file.listFiles();
        long totalSize = 0;
        try {
            // If the folder cannot be listed, files is null and the loop throws. The catch turns
            // that into a -1 return before any session exists.
            for (File file2 : files) {
                if (file2.isFile()) {
                    Log.d("AppLog", "installApk: " +file2.getName());
                    apkInfos.put(file2.getName(), file2.length());
                    totalSize += file2.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        //获取PackageInstaller.Session以供后续操作
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(totalSize);
        int sessionId = -1;
        try {
            sessionId = packageInstaller.createSession(params);
            Log.d("AppLog", "sessionId-> " +sessionId);
            if (sessionId == -1) {
                Log.d("AppLog", "sessionId=-1");
                return sessionId;
            }
            Log.d("AppLog", "Success: created install session [$sessionId]");
            Set<Map.Entry<String, Long>> entrySet = apkInfos.entrySet();
            // Write order follows HashMap iteration, which is unspecified. Entry names only need
            // to be distinct within a session, and file names from one folder are.
            for (Map.Entry<String, Long> entry : entrySet) {
                String apkName = entry.getKey();
                Long size = entry.getValue();
                doWriteSession(sessionId, folderName + apkName, size, apkName);
            }
            execInstallCommand(index, context, packageInstaller, sessionId);
            Log.d("AppLog", "Success");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sessionId;
    }

    /**
     * Streams one split file into the session under splitName and returns 0 on success or 1 on an
     * I/O failure. Each call opens and closes its own handle on the session.
     */
    private static int doWriteSession(int sessionId, String inPath, long sizeBytes, String splitName) {
        String splitApkPath = inPath;
        InputStream in = null;
        OutputStream out = null;
        PackageInstaller.Session session = null;
        boolean success = false;
        try {
            if ("-" == inPath) {
                inPath = null;
            } else if (inPath != null) {
                File file = new File(inPath);
                // When the path names a real file, its current length replaces the passed size, so
                // the declared entry size matches what is streamed.
                if (file.isFile())
                    sizeBytes = file.length();
            }

            session = packageInstaller.openSession(sessionId);
            if (inPath != null) {
                in = new FileInputStream(splitApkPath);
            }
            out = session.openWrite(splitName, 0, sizeBytes);

            int total = 0;
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                total += c;
                out.write(buffer, 0, c);
            }
            session.fsync(out);
            Log.d("AppLog", "Success: streamed $total bytes -> " + total);
            success = true;
        } catch (IOException e) {
            Log.e("AppLog", "Error: failed to write; " + e.getMessage());
            success = false;
        } finally {
            // Streams are closed before the session handle, and a close that throws skips the
            // remaining closes and is only printed.
            try {
                if (out != null) out.close();
                if (in != null) in.close();
                if (session != null) session.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success ? 0 : 1;
    }


    // 可以安装第三方应用程序的权限
    public static void setInstallPermission(File apkFile, Context context) {
        // Set while the prompt is shown and cleared by either of its buttons; while set, every call
        // returns here without installing.
        if (gIsRequestInstallPermission) {
            return;
        }
        // Only API 26 and later have the per-app permission to install from unknown sources, so
        // older versions install straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
            if (!hasInstallPermission) {
                gIsRequestInstallPermission = true;
                // Granting the permission in Settings does not resume this install. The caller
                // must invoke it again, when canRequestPackageInstalls() then returns true.
                showAlert(context, "安装权限", "需要打开允许来自此来源，请在设置中开启此权限", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gIsRequestInstallPermission = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            toInstallPermissionSettingIntent(context);
                        }
                    }
                });
            } else {
                gIsRequestInstallPermission = false;
                installApk(apkFile, context);
            }
        } else {
            installApk(apkFile, context);
        }
    }

    // 注意这个权限，是8.0才有的权限
    private static void toInstallPermissionSettingIntent(Context context) {
        try {
            // The "package:" Uri opens the unknown-sources toggle for this app itself, and a
            // failure to start Settings is only logged.
            Uri packageURI = Uri.parse("package:" + context.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "get install permission failed");
        }
    }

    /**
     * Shows a two-button dialog: the given listener handles OK, while Cancel dismisses it and also
     * clears gIsRequestInstallPermission, which ties this helper to the permission flow.
     */
    public static void showAlert(final Context context, String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("确定", listener);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                gIsRequestInstallPermission = false;
            }
        });
        // Not cancelable, so back presses and outside taps cannot close it without a button
        // resetting the flag.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The dialog's buttons exist only after show(), so focus is moved to OK afterwards.
        if (null != alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)) {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        }
    }

    private static void unInstallApk(Context context, String pkgName) {
        // ACTION_DELETE with a "package:" Uri opens the system uninstall confirmation for that
        // package.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + pkgName));
        context.startActivity(intent);
    }

    // 通过apk 获取包名
    private static String getApkPackageByFile(Context context, String apkFileName) {
        // Parses the APK at that path for its declared package name and returns "" when it cannot
        // be parsed.
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkFileName, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            return info.packageName;
        }
        return "";
    }

}
