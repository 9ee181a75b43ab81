/*
 * Serves two XML settings files read-only through openFile, picking for each either a copy in the
 * app's data directory or a copy on shared storage, and streams the chosen file to the caller
 * through a pipe. onCreate queues a one-time sync on a single background thread that copies a file
 * to whichever side lacks it, and update queues a copy from shared storage over the internal file.
 * Two volatile flags record a copy in progress, so that openFile can avoid an internal file that
 * is still being written. The query, insert, delete and getType methods throw.
 */
package com.zallalio.qa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LauncherIconContentProvider extends ContentProvider {
    /**
     * Each of the two authorities is registered with one path; any other uri gives NO_MATCH, which
     * openFile rejects with an exception and update ignores.
     */
    private static final UriMatcher sUriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);
    private static final int CONFIGURATION = 1;
    private static final int APP_RECOMMENDATIONS = 2;
    // 1 while copying external -> internal (reads then use the external file), 2 while copying internal -> external
    private volatile int mCopyingConfigFlag = 0;
    /**
     * Same protocol as mCopyingConfigFlag, for the app recommendations file.
     */
    private volatile int mCopyingAppRecsFlag = 0;
    /**
     * A single thread runs the onCreate sync and every queued update copy one at a time, in the
     * order they were submitted, so two copies never overlap.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    static {
        sUriMatcher.addURI(
                "com.zallalio.custom.launcher_config",
                "configuration", CONFIGURATION);
        sUriMatcher.addURI(
                "com.zallalio.custom.launcher_app_recs",
                "app_recommendations", APP_RECOMMENDATIONS);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.d("LauncherContentProvider", "openFile =" + uri.toString() + ""
                        + ", mCopyingConfigFlag: " + mCopyingConfigFlag
                        + ", mCopyingAppRecsFlag: " + mCopyingAppRecsFlag);
        int match = sUriMatcher.match(uri);
        InputStream stream;
        String path;
        switch (match) {
            case CONFIGURATION:
                try {
                    File internalConfig = new File(getContext().getDataDir().getPath() + "/config/launcher_configuration.xml");
                    File externalConfig = new File("/storage/emulated/0/.factorytest/config/launcher_configuration.xml");
                    path = externalConfig.getPath();
                    // The internal file is used only if it exists and is not being filled from
                    // shared storage. For example, with only the external file present at first
                    // start, the flag is 1 during the copy, so reads go to the external file until
                    // the flag returns to 0.
                    if (internalConfig.exists() && mCopyingConfigFlag != 1) {
                        path = internalConfig.getPath();
                    }
                    // The file is opened here, before the pipe is set up, so a missing or
                    // unreadable file is caught below instead of failing later inside the writer.
                    stream = new FileInputStream(path);
                } catch (Exception e) {
                    Log.d("LauncherContentProvider", "return null configuration");
                    // Any exception while picking or opening the file gives the caller null
                    // instead of a descriptor.
                    return null;
                }
                break;

            case APP_RECOMMENDATIONS:
                try {
                    File internalConfig = new File(getContext().getDataDir().getPath() + "/config/launcher_app_recommendations.xml");
                    File externalConfig = new File("/storage/emulated/0/.factorytest/config/launcher_app_recommendations.xml");
                    path = externalConfig.getPath();
                    // Same rule as for the configuration file, using the app recommendations flag.
                    if (internalConfig.exists() && mCopyingAppRecsFlag != 1) {
                        path = internalConfig.getPath();
                    }
                    stream = new FileInputStream(path);
                } catch (Exception e) {
                    Log.d("LauncherContentProvider", "return null app recommendations");
                    return null;
                }
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        Log.d("LauncherContentProvider", "read path : " + path);
        // openPipeHelper returns the read end of a pipe and calls the writer on a background
        // thread to fill the write end. The stream opened above is passed in through the writer's
        // constructor, and the writer closes it.
        return openPipeHelper(uri, "text/xml", null, null,
                new LauncherIconContentProvider.MyPipeDataWriter(stream));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        // Returns true at once while the copy runs later on the executor, so openFile calls that
        // come first see the state before the sync.
        executorService.execute(() -> {
            File internalConfig = new File(getContext().getDataDir().getPath() + "/config/launcher_configuration.xml");
            File internalConfigDir = new File(getContext().getDataDir().getPath() + "/config");
            // mkdir creates only the last directory level, and its result is ignored, so an
            // existing directory is fine.
            internalConfigDir.mkdir();
            File externalConfig = new File("/storage/emulated/0/.factorytest/config/launcher_configuration.xml");
            // A file is copied only when exactly one side has it. If both exist, neither is
            // overwritten, and if neither exists, nothing happens.
            if (!internalConfig.exists() && externalConfig.exists()) {
                mCopyingConfigFlag = 1;
                copyFile(externalConfig, internalConfig);
            } else if (internalConfig.exists() && !externalConfig.exists()) {
                mCopyingConfigFlag = 2;
                copyFile(internalConfig, externalConfig);
            }
            // The flag is reset whether a branch ran or not, so reads go back to preferring the
            // internal file.
            mCopyingConfigFlag = 0;

            File internalAppRecs = new File(getContext().getDataDir().getPath() + "/config/launcher_app_recommendations.xml");
            File externalAppRecs = new File("/storage/emulated/0/.factorytest/config/launcher_app_recommendations.xml");
            if (!internalAppRecs.exists() && externalAppRecs.exists()) {
                mCopyingAppRecsFlag = 1;
                copyFile(externalAppRecs, internalAppRecs);
            } else if (internalAppRecs.exists() && !externalAppRecs.exists()) {
                mCopyingAppRecsFlag = 2;
                copyFile(internalAppRecs, externalAppRecs);
            }
            mCopyingAppRecsFlag = 0;
        });
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The values and selection are ignored. A matching uri queues a copy and returns 0 at once,
     * before the copy has run; an unmatched uri does nothing.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (sUriMatcher.match(uri)) {
            case CONFIGURATION:
                executorService.execute(() -> {
                    File internalConfig = new File(getContext().getDataDir().getPath() + "/config/launcher_configuration.xml");
                    File internalConfigDir = new File(getContext().getDataDir().getPath() + "/config");
                    internalConfigDir.mkdir();
                    File externalConfig = new File("/storage/emulated/0/.factorytest/config/launcher_configuration.xml");
                    // Unlike onCreate, this copy replaces an internal file that already exists,
                    // and it only copies from shared storage inward.
                    if (externalConfig.exists()) {
                        mCopyingConfigFlag = 1;
                        copyFile(externalConfig, internalConfig);
                    }
                    mCopyingConfigFlag = 0;
                });
                break;
            case APP_RECOMMENDATIONS:
                executorService.execute(() -> {
                    File internalConfig = new File(getContext().getDataDir().getPath() + "/config/launcher_app_recommendations.xml");
                    File externalConfig = new File("/storage/emulated/0/.factorytest/config/launcher_app_recommendations.xml");
                    File internalConfig_Dir = new File(getContext().getDataDir().getPath() + "/config");
                    internalConfig_Dir.mkdir();
                    if (externalConfig.exists()) {
                        mCopyingAppRecsFlag = 1;
                        copyFile(externalConfig, internalConfig);
                    }
                    mCopyingAppRecsFlag = 0;
                });
                break;
        }
        return 0;
    }

    /**
     * Copies src to dest in 8 KiB chunks. An IOException is printed and not thrown, so callers go
     * on to reset their flags even when the copy fails.
     */
    private void copyFile(File src, File dest) {
        Log.d("LauncherContentProvider", String.format("copy %s file to %s", src.getPath(), dest.getPath()));
        try {
            // The old destination is removed first, and the FileOutputStream below then creates
            // the file anew.
            if (dest.exists()) {
                dest.delete();
            }
            try (FileInputStream fis = new FileInputStream(src);
                 FileOutputStream fos = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8 * 1024];
                int count;
                while ((count = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                }
                fos.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The writer holds the stream in a field; openFile passes null as the args argument, so that
     * parameter is not read.
     */
    static class MyPipeDataWriter implements PipeDataWriter<InputStream> {
        private InputStream mInputStream = null;

        public MyPipeDataWriter(InputStream is) {
            this.mInputStream = is;
        }

        @Override
        public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType,
                                    Bundle opts, InputStream args) {
            try {
                FileOutputStream outputStream = new FileOutputStream(output.getFileDescriptor());
                byte[] bytes = new byte[8 * 1024];
                int count;
                // The null check means a writer built with a null stream writes nothing and just
                // closes the output, so the reader sees an empty file.
                while ((null != mInputStream) && (count = mInputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, count);
                }
                // Closing the write end is what gives the reader end-of-file.
                outputStream.close();
                if (null != mInputStream) {
                    mInputStream.close();
                }
            } catch (IOException e) {
                Log.e("LauncherContentProvider", "Failed to send file " + uri, e);
            }
        }
    }
}
