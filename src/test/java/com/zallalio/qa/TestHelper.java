package com.zallalio.qa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for the app's own worker threads, writes files on a presented USB stick and builds APKs. */
public final class TestHelper {
    private TestHelper() {
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds, with the looper's
     * clock keeping pace with the real one (the app's own threads run in real time).
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(10_000, condition);
    }

    public static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static File write(File dir, String path, String text) throws IOException {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Builds a real (unsigned) APK of the given package with Debian's aapt. */
    public static File apk(File dest, String pkg) throws Exception {
        File manifest = write(Files.createTempDirectory("apk").toFile(), "AndroidManifest.xml",
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"3\" android:versionName=\"1.3\"><application android:label=\""
                + pkg.substring(pkg.lastIndexOf('.') + 1) + "\"/></manifest>");
        dest.getParentFile().mkdirs();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", dest.getPath())
                .redirectErrorStream(true).start();
        String out = new String(aapt.getInputStream().readAllBytes());
        if (aapt.waitFor() != 0) {
            throw new IOException(out);
        }
        return dest;
    }
}
