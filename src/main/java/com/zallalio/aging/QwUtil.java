package com.zallalio.aging;

import android.util.Log;

import java.io.IOException;

public class QwUtil {

    /** Runs the command through a shell (globs expand), waits for it and discards its output. */
    public static void execQwCmdSilent(String cmd) {
        try {
            Process process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            Log.w("QwUtil", cmd + ": " + e.getMessage());
        }
    }
}
