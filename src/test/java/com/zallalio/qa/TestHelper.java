package com.zallalio.qa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Waits for the app's own worker threads, and writes files on a presented USB stick. */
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
}
